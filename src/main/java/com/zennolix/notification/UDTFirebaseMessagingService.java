package com.zennolix.notification;

import app.prefs.UserPreferences;
import app.util.Logger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennolix.activities.feedback.FeedbackFragment;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ActivityParser;
import com.zennolix.common.ESchoolApp;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handling the Services Of the FireBaseMessaging on This Services We Handle Both the Notification App is Visible on the Phone
 * or is in the Background no Matter what Everything is the Same. And All the Incoming Notification and
 * also on the Time of Generating Token of the Device. All the Notification and on the Changing or initialising
 * the Token Will come On This Provider Or the Method
 */
public class UDTFirebaseMessagingService extends FirebaseMessagingService {

    /** Show Notification on the Device As Well as We can also Pass the Broadcast Intent of the any
     * Activity or fragment if the View is Present
     */
    private void showNotification(Map<String,String> data, int type) {
        // do the Broadcast My Fragment When Notification is Received on Device
        if (type == 22) { // do the Broadcast
            // Sent whether or not the payload carries feedbackData, so receivers must handle an
            // intent without that extra.
            Intent broadcastIntent = new Intent(FeedbackFragment.FRAGMENT_ACTION);
            if(data.containsKey("feedbackData")) {
                // A malformed feedbackData string is logged and dropped, and the broadcast still
                // goes out without the extra.
                try {
                    broadcastIntent.putExtra("feedbackData",
                            ActivityParser.parseFeedback(new JSONObject(data.get("feedbackData"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            // For type 22 the system notification appears only when the app is not in the
            // foreground; other types always get one.
            if(ESchoolApp.isAppInForeground(this)) // if app in foreground no need to show notification
                return;
        }
        String title = data.get("title");
        String body = data.get("sub_title");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channel settings are fixed once the channel is created, so its name and description
            // come from the title and sub_title of whichever message creates it first.
            if (mNotificationManager.getNotificationChannel("UDTeSchool01") == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("UDTeSchool01", title, importance);
                long[] pattern = new long[]{1000, 1000, 1000, 1000, 1000};
                mChannel.setVibrationPattern(pattern);
                mChannel.setSound(RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
                mChannel.setDescription(body);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "UDTeSchool01")
                .setContentTitle(title)
                .setContentText(body);

        Intent resultIntent = new Intent(UDTFirebaseMessagingService.this, HomeScreen.class);
        resultIntent.putExtra("type", type);
        resultIntent.putExtra("IS_NOTIFICATION", type);
        // With a fixed request code and FLAG_UPDATE_CURRENT, all notifications share one
        // PendingIntent, and the newest type extras replace those of any notification still on
        // screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(data.get("title")).bigText(data.get("sub_title")));
        mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        mBuilder.setLights(Color.GREEN, 3000, 3000);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        int randomNumberLessThan1k = 1000;
        mNotificationManager.notify(randomNumberLessThan1k, mBuilder.build());
        ((ESchoolApp) getApplication()).getModel().updateProgress(type, data.get("title"), data.get("sub_title"), null);
    }

    /** Handle Notification that we Received on the Device Screen
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            UserPreferences persistence = UserPreferences.getInstance(this);
            // Messages are dropped unless both a user id and a role id are stored.
            if (persistence.getUserId() != 0 && persistence.getRoleId() != 0) { // if user has been logged in
                Map<String,String> data = message.getData();
                Logger.log("" + data.toString());
                // A missing or non-numeric type throws here, and the catch below drops the message
                // without showing anything.
                int type = Integer.parseInt(data.get("type"));
                // Role 4 never sees type 3 messages.
                if (persistence.getRoleId() == 4 && type==3)
                    return;
                showNotification(data, type);
            }
        }catch(Exception exp){
            exp.printStackTrace();
        }
    }

    /**
     * On This Method we get the New Generated or Changed Token Of The the Device On the Firebase
     * If we get Something we store it in the UserPreferences
     **/
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        UserPreferences persistence = UserPreferences.getInstance(this);
        // A null, empty or one-character token is ignored, and the previously stored token stays.
        if (token != null && token.length() > 1) {
            persistence.setDeviceToken(token);
        }
    }
}

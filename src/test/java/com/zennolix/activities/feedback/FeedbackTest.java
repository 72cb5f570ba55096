/*
 * Covers the feedback menu from both sides: a parent's FeedbackFragment thread, and a teacher's
 * ChatUserListFragment with its ReplyFeedback and SelectParent screens. Helpers sign in and wait
 * for the seeded conversations, open a teacher's row by parent name, read saved messages from the
 * backend store by text, and save a staff message over plain HTTP as the server's saveFeedback
 * form. Each test acts in the UI, then checks the stored record and what the screen shows after
 * the save, a refresh or a push.
 */
package com.zennolix.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.ChatUser;
import com.zennolix.models.FeedbackData;
import com.zennolix.notification.UDTFirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import host.HostMedia;

import testutil.AppTest;

/** Feedback (menu 22): the parent's conversation with the school and the staff's chat lists. */
public class FeedbackTest extends AppTest {

    /**
     * The parent's thread holds two seeded messages; the wait ends only once both are loaded.
     */
    private FeedbackFragment parentChat() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        FeedbackFragment chat = (FeedbackFragment) openMenu(home, 22);
        waitFor("conversation", () -> chat.getFeedbackItems().size() == 2);
        return chat;
    }

    /**
     * The teacher starts with two conversations.
     */
    private ChatUserListFragment teacherChats() {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        ChatUserListFragment chats = (ChatUserListFragment) openMenu(home, 22);
        waitFor("conversations", () -> chats.getChatUsers().size() == 2);
        return chats;
    }

    /** Taps the conversation with this parent and returns the reply screen it opens. */
    private static ReplyFeedback open(ChatUserListFragment chats, String parent) {
        // The row is found by exact name; a name not in the list runs past the end and throws
        // IndexOutOfBoundsException.
        int row = 0;
        while (!chats.getChatUsers().get(row).name.equals(parent)) row++;
        RecyclerView rows = chats.getView().findViewById(R.id.updates);
        // The list is measured and laid out at 1080 by 1920 so the found row has a view holder to
        // click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        ReplyFeedback reply = next(chats.getActivity(), ReplyFeedback.class);
        // Waits for at least one message, not for a fixed count.
        waitFor("thread", () -> reply.getFeedbackItems().size() > 0);
        return reply;
    }

    private List<JSONObject> messages(String text) {
        // optString gives an empty string when msg is absent, so such records never match a
        // non-empty text.
        return backend.store().select("feedbacks", m -> text.equals(m.optString("msg")));
    }

    /** The teacher's app saving a message for the parent (what ReplyFeedback sends). */
    private static void teacherWrites(String text) throws Exception {
        // Posts as staff user 101, role 4, to parent 105; the X-School header names the school.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/feedback/saveFeedback").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-School", "dps01");
        try (OutputStream out = c.getOutputStream()) {
            // Only spaces are encoded, as '+'; any '&', '=' or '+' in text would be sent unescaped
            // and change the form.
            out.write(("user_id=101&role_id=4&session_id=2&class_section_id=0&sent_to_user_id=105&comments=" + text.replace(' ', '+')).getBytes(StandardCharsets.UTF_8));
        }
        // Success is judged by the substring in the JSON reply.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":true"));
    }

    @Test
    public void parentSendsAMessageWithAnAttachment() throws Exception {
        FeedbackFragment chat = parentChat();
        HomeScreen home = (HomeScreen) chat.getActivity();
        File image = new File(home.getCacheDir(), "report.jpg");
        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        HostMedia.install();
        // The jpg mapping lets the shadow MimeTypeMap give the picked file a MIME type from its
        // extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chat.getView().findViewById(R.id.ivAttach).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the attach dialog picks from the gallery; performItemClick needs the row view,
        // built here from the adapter.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        // The picker is started for a result and is answered with the image path under
        // SELECTED_PHOTOS.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>(List.of(image.getPath()));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
        shadowOf(Looper.getMainLooper()).idle();
        // The file name shown under the input means the attachment is waiting to be sent.
        assertEquals("report.jpg", text(chat.getView(), R.id.tvFile));
        type(home, R.id.edtMsg, "Please see the attached report");
        chat.getView().findViewById(R.id.ivSend).performClick();
        waitFor("message saved", () -> messages("Please see the attached report").size() == 1);

        JSONObject saved = messages("Please see the attached report").get(0);
        assertEquals(101, saved.getInt("staff_id"));
        String url = saved.getJSONArray("media").getJSONObject(0).getString("file_path");
        // The uploaded path groups images by school and by parent user 105.
        assertTrue(url, url.contains("/dps01/eFeedback/Images/IMG_105_"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        // The sent message is appended as the third item, with the uploaded URL as its attachment.
        waitFor("shown", () -> chat.getFeedbackItems().size() == 3);
        FeedbackData shown = chat.getFeedbackItems().get(2);
        assertEquals("Please see the attached report", shown.description);
        assertEquals(url, shown.attachment.remoteUrl);
    }

    @Test
    public void teacherRepliesFromTheConversationList() throws Exception {
        ChatUserListFragment chats = teacherChats();
        ReplyFeedback reply = open(chats, "Vikram Sharma");
        assertEquals(2, reply.getFeedbackItems().size());
        assertEquals("When is the next parent-teacher meeting?", reply.getFeedbackItems().get(0).description);
        type(reply, R.id.edtMsg, "Please bring the report card.");
        reply.findViewById(R.id.ivSend).performClick();
        waitFor("reply saved", () -> messages("Please bring the report card.").size() == 1);

        JSONObject saved = messages("Please bring the report card.").get(0);
        // The saved reply names parent 105, sender 101 and class section 1.
        assertEquals(105, saved.getInt("parent_id"));
        assertEquals(101, saved.getInt("sender_id"));
        assertEquals(1, saved.getInt("class_section_id"));
        waitFor("reply shown", () -> reply.getFeedbackItems().size() == 3);
        reply.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
    }

    @Test
    public void parentSeesTheReplyOnRefreshAndByPush() throws Exception {
        FeedbackFragment chat = parentChat();
        teacherWrites("Report received");
        // onRefresh is called directly; the teacher's message then appears as the third item with
        // the teacher as createdBy.
        chat.onRefresh();
        waitFor("refreshed", () -> chat.getFeedbackItems().size() == 3);
        assertEquals("Report received", chat.getFeedbackItems().get(2).description);
        assertEquals("Anita Verma", chat.getFeedbackItems().get(2).createdBy);

        // The push the server left for the parent reaches the app's messaging service.
        teacherWrites("See you on Saturday");
        // The last push stored for user 105 is taken, which skips the one left by the first
        // message.
        List<JSONObject> pushes = backend.store().select("pushes", p -> p.optInt("user_id") == 105);
        JSONObject push = pushes.get(pushes.size() - 1);
        // The stored push fields are replayed into the messaging service under the same data keys.
        Robolectric.setupService(UDTFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("udt@fcm.googleapis.com")
                .addData("type", push.getString("type")).addData("title", push.getString("title"))
                .addData("sub_title", push.getString("sub_title")).addData("feedbackData", push.getString("feedbackData")).build());
        // After idling, the open chat has the message as its fourth item without a refresh.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, chat.getFeedbackItems().size());
        assertEquals("See you on Saturday", chat.getFeedbackItems().get(3).description);
    }

    @Test
    public void teacherWritesToAParentPickedFromTheClass() {
        ChatUserListFragment chats = teacherChats();
        chats.getView().findViewById(R.id.ivCreate).performClick();
        SelectParent select = next(chats.getActivity(), SelectParent.class);
        // The class filter starts at the teacher's first class: a row per child with a parent account.
        waitFor("parents", () -> select.getFilteredUserList().size() == 2);
        // The search filters to one row, and the lowercase query shows it ignores case.
        type(select, R.id.edtSearch, "neha");
        assertEquals(1, select.getFilteredUserList().size());
        // The selection callback is called directly, without tapping a row.
        select.onChatUserSelected(select.getFilteredUserList().get(0));
        ReplyFeedback reply = next(select, ReplyFeedback.class);
        // The thread with this parent starts with one message.
        waitFor("thread", () -> reply.getFeedbackItems().size() == 1);
        type(reply, R.id.edtMsg, "Noted, thank you.");
        reply.findViewById(R.id.ivSend).performClick();
        waitFor("saved", () -> messages("Noted, thank you.").size() == 1);
        // The picked parent is user 106, not the 105 of the other tests.
        assertEquals(106, messages("Noted, thank you.").get(0).optInt("parent_id"));
    }

    @Test
    public void openingAConversationMarksItRead() {
        ChatUserListFragment chats = teacherChats();
        ChatUser neha = chats.getChatUsers().get(0);
        assertEquals("Neha Gupta", neha.name);
        // isRead is an int flag: 0 unread, 1 read.
        assertEquals(0, neha.isRead);
        open(chats, "Neha Gupta");
        // After the refresh, the conversation just opened must be read and still first of two.
        chats.onRefresh();
        waitFor("read", () -> chats.getChatUsers().size() == 2 && chats.getChatUsers().get(0).isRead == 1);
    }
}

package com.zennolix.networkOperations;

import app.almanac.AlmanacDatabase;
import app.prefs.UserPreferences;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;

import java.io.File;

/**
 * Intent service that posts a new entry. With "almanac" it uploads the entry's attachments to S3
 * one after another, then posts the entry (homework and diary through postHomework, newsletters
 * and notices through postNewsLetter) and broadcasts progress and the result on
 * "com.zennolix.activities.creation". With "path" it uploads that one e-document image and
 * broadcasts the result on "com.zennolix.activities.attendance".
 */
public class PostingService extends IntentService {

    /**
     * IntentService needs a public no-argument constructor. The name passed here names its worker
     * thread.
     */
    public PostingService() {
        super(PostingService.class.getName());
    }

    UserPreferences prefs;

    /**
     * Sends one broadcast on the creation action, tagged with the entry's log id and type.
     */
    private void broadcast(Almanac almanac, Intent intent) {
        intent.setAction("com.zennolix.activities.creation");
        intent.putExtra("log_id", almanac.logId);
        intent.putExtra("type", almanac.type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uploads the attachments from position on, skipping those that already carry a transfer id
     * (uploaded by an earlier attempt), then posts the entry. Progress is spread over all the
     * attachments; a failed upload ends the attempt as failed.
     */
    private void uploadNext(final Almanac almanac, final int position) {
        if (position >= almanac.getImages().size()) {
            post(almanac);
            return;
        }
        final DiaryAttachment attachment = almanac.getImages().get(position);
        if (attachment.getProgress() > 0) {
            uploadNext(almanac, position + 1);
            return;
        }
        String folder = almanac.type == 9 ? "Diary" : almanac.type == 3 ? "Homework" : "NewsLetter";
        ApiRequest.uploadMediaToS3(this, attachment, folder, (success, progress) -> {
            if (success == 0) {
                broadcast(almanac, new Intent().putExtra("percentage", (position * 100 + progress) / almanac.getImages().size()));
            } else if (success == 1) {
                // The stored row keeps the transfer id and URL, so a later retry skips this file.
                AlmanacDatabase.getInstance(this).updateMediaUpload(attachment);
                broadcast(almanac, new Intent().putExtra("S3_BUCKET_ID", attachment.getProgress()).putExtra("position", position)
                        .putExtra("s3_media_url", attachment.getRemoteUrl()).putExtra("THUMB", attachment.getStorageKey()));
                uploadNext(almanac, position + 1);
            } else {
                finish(almanac, false);
            }
        });
    }

    /**
     * Posts the entry with its uploaded attachments; newsletters (23) and notices (1) go to the
     * news endpoint, every other type to the activity endpoint.
     */
    private void post(final Almanac almanac) {
        ApiRequest.ApiRequestListener listener = (result, data) -> finish(almanac, result);
        if (almanac.type == 23 || almanac.type == 1) {
            ApiRequest.postNewsLetter(almanac, prefs, listener);
        } else {
            ApiRequest.postHomework(almanac, prefs, listener);
        }
    }

    /**
     * A posted entry leaves the local store (the server lists it from now on); a failed one stays
     * there with status -1 so it can be retried. Broadcasts result 1 or -1 with the attachments.
     */
    private void finish(Almanac almanac, boolean posted) {
        if (posted) {
            AlmanacDatabase.getInstance(this).deleteAlmanac(almanac.logId);
        } else {
            AlmanacDatabase.getInstance(this).updateAlmanacStatus(almanac.logId, -1);
        }
        broadcast(almanac, new Intent().putExtra("result", posted ? 1 : -1).putExtra("images", almanac.getImages()));
    }

    /**
     * Uploads the scaled e-document image, then deletes it and broadcasts result 1 with its URL,
     * or -1 with an empty URL.
     */
    private void uploadDocument(final File image) {
        ApiRequest.uploadToS3(this, image, false, (result, url) -> {
            image.delete();
            Intent intent = new Intent("com.zennolix.activities.attendance");
            intent.putExtra("result", result ? 1 : -1);
            intent.putExtra("s3_media_url", (String) url);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });
    }

    /**
     * Runs on the worker thread; the uploads and requests it starts report later on their own
     * threads.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        prefs = UserPreferences.getInstance(this);
        if (intent == null) return;
        if (intent.hasExtra("almanac")) {
            Almanac almanac = (Almanac) intent.getSerializableExtra("almanac");
            AlmanacDatabase.getInstance(this).updateAlmanacStatus(almanac.logId, 0);
            uploadNext(almanac, 0);
        } else if (intent.hasExtra("path")) {
            uploadDocument(new File(intent.getStringExtra("path")));
        }
    }
}

/*
 * Uploads an edited diary entry's media to S3 and then submits the entry, reporting progress and
 * outcome as local broadcasts. onHandleIntent creates the shared state and calls uploadThumbnails,
 * which saves and uploads a 100 by 100 thumbnail for each local, unsent image or video. Once every
 * thumbnail transfer has reported, uploadFiles uploads each local, unsent attachment itself,
 * resizing images first. When those transfers have all reported, submitEdit sends the entry
 * through ApiRequest.editDiary, and both the success and failure paths broadcast a result and
 * delete temporary files. Transfer outcomes are tallied in SparseArrays keyed by transfer id and
 * compared with each stage's task count, while onHandleIntent blocks on a latch until
 * broadcastResult releases it.
 */
package com.zennolix.networkOperations;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.imageio.ImageUtils;
import app.prefs.UserPreferences;
import app.storage.SourceType;
import app.storage.StoragePaths;
import app.util.CloudStorage;
import app.util.Logger;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Intent service that uploads the thumbnails and files of an almanac,
 * then submits the edited almanac to the server.
 */
public class EditDiaryService extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public EditDiaryService() {
        super(EditDiaryService.class.getName());
    }

    /**
     * Loaded for each intent in onHandleIntent; its school code starts every upload key.
     */
    UserPreferences prefs;

    /**
     * Both are keyed by transfer id. uploadProgress holds each file transfer's last percent, and
     * uploadResults holds 1 for a finished transfer and -1 for a failed one. When the size of
     * uploadResults reaches the stage's task count, the stage ends.
     */
    private SparseArray<Integer> uploadProgress, uploadResults;

    /**
     * Set by any failed transfer or missing file; checked when a stage's results are complete, to
     * choose failure over moving on.
     */
    private boolean uploadFailed = false;

    /**
     * Counted down when the edit's result is broadcast. onHandleIntent waits for it, so the next
     * intent's fresh arrays are never written by this edit's transfers.
     */
    private CountDownLatch editEnded;

    /**
     * Averages the per-transfer percentages over all tasks, counting tasks that have not reported
     * yet as 0.
     */
    private int computePercentage(int totalTasks) {
        if(uploadProgress == null || uploadProgress.size() == 0) return 0;
        int percentage = 0;
        for (int i = 0; i < uploadProgress.size(); i++) {
            percentage += uploadProgress.get(uploadProgress.keyAt(i));
        }
        // Integer division: with 4 tasks at 100, 100 and 60 and one not yet reporting, 260 / 4
        // gives 65. totalTasks is the uploadFiles total, which is above 0 wherever this runs.
        percentage = percentage / totalTasks;
        Logger.log("percentage=" + percentage + ", size=" + totalTasks);
        return percentage;
    }

    /**
     * Counts the attachments uploadFiles will try, using the same local and serverId -1 test its
     * loop uses to skip the others; if the two disagreed, the result count could never reach this
     * total.
     */
    private int countUnsentLocal(ArrayList<DiaryAttachment> attachments) {
        int count = 0;
        for (DiaryAttachment attachment : attachments) {
            if (attachment.storage == SourceType.LOCAL && attachment.getServerId() == -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Progress intents carry percentage, log_id and type but no result extra, which is how they
     * differ from broadcastResult's intents on the same action.
     */
    private void broadcastProgress(int almanacType, int logId, int percentage) {
        Intent sEventStatus = new Intent("com.zennolix.activities.creation");
        sEventStatus.putExtra("percentage", percentage);
        sEventStatus.putExtra("log_id", logId);
        sEventStatus.putExtra("type", almanacType);
        LocalBroadcastManager.getInstance(EditDiaryService.this).sendBroadcast(sEventStatus);
    }

    /**
     * A success carries result 1 and the message; a failure carries result -1 and the attachment
     * list, including any remote links and transfer ids set during this run.
     */
    private void broadcastResult(final boolean result, int almanacType, int logId,
                                 final ArrayList<DiaryAttachment> images, String message) {
        Intent sEventStatus = new Intent("com.zennolix.activities.creation");
        if (result) {
            sEventStatus.putExtra("message", message);
            sEventStatus.putExtra("result", 1);
        } else {
            sEventStatus.putExtra("result", -1);
            sEventStatus.putExtra("images", images);
        }
        sEventStatus.putExtra("log_id", logId);
        sEventStatus.putExtra("type", almanacType);
        LocalBroadcastManager.getInstance(EditDiaryService.this).sendBroadcast(sEventStatus);
        // Releases the wait in onHandleIntent, which lets the IntentService move on.
        editEnded.countDown();
    }

    // counts local, unsent images (1) and videos (3)
    private int countMediaToUpload(ArrayList<DiaryAttachment> attachments) {
        int count = 0;
        for (DiaryAttachment attachment : attachments) {
            // This filter must match the skip test in uploadThumbnails, whose result count is
            // compared with this total.
            if (attachment.storage == SourceType.LOCAL
                    && attachment.getServerId() == -1
                    && (attachment.getMediaType() == 1
                    || attachment.getMediaType() == 3)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Second stage, reached from the thumbnail stage, or directly when there were no thumbnails to
     * make.
     */
    private void uploadFiles(final Almanac almanac) {

        // Clears the thumbnail stage's results and flag, so only this stage's transfers count
        // toward total.
        uploadFailed = false;
        uploadResults.clear();
        uploadProgress.clear();

        final ArrayList<DiaryAttachment> entries = almanac.getImages();
        int index = 0;

        TransferUtility transferUtility = CloudStorage.getTransferUtility(this);

        final int total = countUnsentLocal(entries);

        if (total > 0) {
            for (int i = 0; i < entries.size(); i++) {
                DiaryAttachment attachment = entries.get(i);

                // Already uploaded, already started (serverId 0) or not local: such an entry is
                // not part of total, so nothing is recorded for it.
                if (attachment.getServerId() != -1 || attachment.storage != SourceType.LOCAL) {
                    continue;
                }

                if (attachment.getMediaType() == 1) { // resize the image first
                    File image = new File(attachment.getFilePath());
                    File directory = new File(StoragePaths.tempDir);
                    directory.mkdirs();
                    File outputFile = new File(directory, image.getName());
                    if (image.exists()) {
                        // The scaled, rotated copy goes to the temp directory under the original
                        // file name; the attachment switches to it only if saving worked,
                        // otherwise the original file is uploaded.
                        Bitmap bitmap = ImageUtils.loadScaledBitmap(image, 768, 1024);
                        bitmap = app.util.ImageUtils.rotateImage(image.getAbsolutePath(), bitmap);
                        boolean success = ImageUtils.saveBitmap(bitmap, outputFile, EditDiaryService.this);
                        if (success) {
                            attachment.setFilePath(outputFile.getAbsolutePath());
                        }
                    }
                }

                final TransferObserver observer;
                if (attachment.getProgress() < 1) {// Upload hasn't started yet
                    File toUpload = new File(attachment.getFilePath());
                    if (!toUpload.exists())              // skip files that no longer exist
                    {
                        // index counts only entries skipped because their file is missing. Each one
                        // records a failed result under a negative key, which no transfer id uses.
                        uploadFailed = true;
                        uploadResults.put(-1 - index, -1);
                        index++;
                        continue;
                    } else {
                        // 4 other file, 2 audio, 1 image, else video
                        String key = prefs.getSchoolCode() + "/" +
                                (attachment.getMediaType() == 4 ? "Files/" : (
                                        attachment.getMediaType() == 2 ? "Audios/" : (attachment.getMediaType() ==
                                                1 ? "Images/" : "Videos/"))) +
                                attachment.getFileName();
                        // The key is the school code, a folder chosen by media type, then the file
                        // name: a type 2 file a.mp3 gives <school>/Audios/a.mp3, and types other
                        // than 1, 2 and 4 go to Videos/.
                        observer = transferUtility.upload("example-bucket", key, toUpload);
                        String s3Url = CloudStorage.getS3Client(this).getResourceUrl("example-bucket", key);
                        // serverId 0 takes the attachment off -1, so countUnsentLocal and the skip
                        // test no longer treat it as unsent.
                        attachment.setServerId(0);
                        // Stores the transfer id, which the else branch passes to resume.
                        attachment.setProgress(observer.getId());

                        attachment.setRemoteUrl(s3Url);
                    }
                } else {
                    observer = transferUtility.resume(attachment.progress);
                }
                // A transfer that is already complete gets no listener, so its result is recorded
                // here, and this alone may close the stage.
                if (observer.getState() == TransferState.COMPLETED) {
                    uploadResults.put(observer.getId(), 1);
                    if (uploadResults.size() == total) {
                        if (uploadFailed) {
                            finishWithFailure(almanac);
                        } else {
                            submitEdit(almanac);
                        }
                    }
                } else {
                    Logger.log(attachment.getLocalId() + "@@@@==" + observer.getId());
                    final TransferObserver transferObserver = observer;
                    // Each listener records into the shared arrays; whichever callback makes
                    // uploadResults reach total decides between finishWithFailure and submitEdit.
                    observer.setTransferListener(new TransferListener() {

                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            Logger.log(id + "TransferState, " + state);
                            if (TransferState.WAITING_FOR_NETWORK == state) {
                                transferObserver.refresh();
                            } else if (TransferState.COMPLETED == state) {
                                uploadResults.put(id, 1);
                                if (uploadResults.size() == total) {
                                    if (uploadFailed) {
                                        finishWithFailure(almanac);
                                    } else {
                                        submitEdit(almanac);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            Logger.log(String.format("onProgressChanged: %d, total: %d, current: %d",
                                    id, bytesTotal, bytesCurrent));
                            // Converts bytes to a percent: 512 of 2048 bytes gives 25, after which
                            // the overall average is broadcast.
                            uploadProgress.put(id, (int) (bytesCurrent * 100.0f / bytesTotal));
                            broadcastProgress(almanac.type, almanac.logId, computePercentage(total));
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            Logger.log("Error during upload: " + id);
                            // A failed transfer still adds an entry, so the stage can close on
                            // failure once all tasks have reported.
                            uploadFailed = true;
                            uploadResults.put(id, -1);
                            if (uploadResults.size() == total) {
                                finishWithFailure(almanac);
                            }
                        }
                    });
                }
            }
            // Fails here only when every counted entry was skipped for a missing file.
            if (index == total) finishWithFailure(almanac);
        } else {
            submitEdit(almanac);
        }
    }

    /**
     * Last stage: sends the entry, with its remote links, to the server and broadcasts the reply;
     * an exception thrown while sending becomes a failure.
     */
    private void submitEdit(final Almanac almanac) {
        try {
            ApiRequest.editDiary(almanac, prefs, new ApiRequest.ApiRequestListener() {

                @Override
                public void result(boolean result, Object data) {
                    if (result) {
                        broadcastResult(true, almanac.type, almanac.logId, almanac.images, "");
                    } else {
                        finishWithFailure(almanac);
                    }
                    // Runs after both outcomes, so temp files are removed whether or not the
                    // server accepted the edit.
                    deleteLocalFiles(almanac);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finishWithFailure(almanac);
        }
    }

    /**
     * First stage: reads the entry from the "almanac" extra and counts the local, unsent images
     * and videos that need a thumbnail.
     */
    private void uploadThumbnails(Intent intent) {
        final Almanac almanac = (Almanac) intent.getSerializableExtra("almanac");
        ArrayList<DiaryAttachment> entries = almanac.getImages();
        TransferUtility transferUtility = CloudStorage.getTransferUtility(this);
        final int total = countMediaToUpload(entries);

        if (total > 0) {
            for (int i = 0; i < entries.size(); i++) {
                DiaryAttachment attachment = entries.get(i);
                if (attachment.getServerId() != -1 || attachment.storage != SourceType.LOCAL ||
                        (attachment.getMediaType() != 1
                                && attachment.getMediaType() != 3)) {
                    continue;
                }
                final File image = new File(attachment.getFilePath());
                try {
                    // Glide loads the file as a bitmap at 100 by 100; submit(...).get() blocks
                    // this worker thread until the bitmap is ready or loading throws.
                    RequestBuilder<Bitmap> request = Glide.with(getApplicationContext()).asBitmap();
                    request.load(image);
                    request.thumbnail(attachment.getMediaType() == 1 ? 1.0F : 0.5F);
                    Bitmap thumb = request.submit(100, 100).get();
                    // Only images are rotated; for a video, the bitmap is used as Glide returned
                    // it.
                    thumb = attachment.getMediaType() == 1 ?
                            app.util.ImageUtils.rotateImage(image.getAbsolutePath(), thumb) : thumb;
                    File directory = new File(StoragePaths.tempDir);
                    directory.mkdirs();
                    String oldFileName = image.getName();
                    // Swaps the extension for .JPG: IMG_1.png becomes IMG_1.JPG and is saved as
                    // THUMB_IMG_1.JPG; a name with no dot makes substring throw, which the catch
                    // turns into a failure.
                    oldFileName = oldFileName.substring(0, oldFileName.lastIndexOf(".")) + ".JPG";
                    final File outputFile = new File(directory, "THUMB_" + oldFileName);
                    boolean success = ImageUtils.saveBitmap(thumb, outputFile, true);
                    if (success) {
                        // Thumbnails go under Images/Thumb/ or Videos/Thumb/ with the .JPG name,
                        // without the THUMB_ prefix.
                        String key = prefs.getSchoolCode() + "/" +
                                (attachment.getMediaType() == 1 ? "Images/Thumb/" : "Videos/Thumb/") + oldFileName;
                        final TransferObserver observer = transferUtility.upload("example-bucket", key, outputFile);
                        String s3Url = CloudStorage.getS3Client(this).getResourceUrl("example-bucket", key);
                        // storageKey receives the thumbnail's resource URL, not the key itself.
                        attachment.setStorageKey(s3Url);
                        Logger.log(attachment.getLocalId() + "@@@@==" + observer.getId());

                        observer.setTransferListener(new TransferListener() {
                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            }

                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                // Deletes the temp thumbnail and records the result; once all
                                // thumbnail tasks have reported, it moves on to uploadFiles unless
                                // one of them failed.
                                if (TransferState.COMPLETED == state) {
                                    if (outputFile.exists()) outputFile.delete();
                                    uploadResults.put(id, 1);
                                    if (uploadResults.size() == total) {
                                        if (uploadFailed) {
                                            finishWithFailure(almanac);
                                        } else {
                                            uploadFiles(almanac);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                if (outputFile.exists()) outputFile.delete();
                                uploadFailed = true;
                                uploadResults.put(id, -1);
                                if (uploadResults.size() == total) {
                                    finishWithFailure(almanac);
                                }
                            }
                        });
                    } else {
                        // A thumbnail that could not be saved ends the edit at once and stops the
                        // loop.
                        finishWithFailure(almanac);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishWithFailure(almanac);
                    return;
                }
            }
        } else {
            // No images or videos need a thumbnail, so the file stage starts directly.
            uploadFiles(almanac);
        }
    }

    /**
     * Shared failure path: broadcasts result -1 with the attachments, then deletes temp files.
     */
    private void finishWithFailure(final Almanac almanac) {
        broadcastResult(false, almanac.type, almanac.logId, almanac.images, "");
        deleteLocalFiles(almanac);
    }

    /**
     * Deletes an image only when its path lies directly in the temp directory, where uploadFiles
     * puts its resized copies, so files elsewhere on the device are kept. It also removes any temp
     * file named THUMB_ plus the attachment's file name.
     */
    private void deleteLocalFiles(final Almanac almanac) {
        for (DiaryAttachment attachment : almanac.getImages()) {
            File file = new File(attachment.getFilePath());
            File thumb = new File(StoragePaths.tempDir, "THUMB_" + file.getName());
            if (attachment.getMediaType() == 1 && file.exists()
                    && new File(StoragePaths.tempDir).getAbsolutePath().equals(file.getAbsoluteFile().getParent())) {
                file.delete();
            }
            if (thumb.exists()) {
                thumb.delete();
            }
        }
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * When this method returns, IntentService stops the service, as appropriate. It returns once
     * the edit's result has been broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Per-intent state is created here, before any stage runs.
        prefs = UserPreferences.getInstance(this);
        uploadResults = new SparseArray<>();
        uploadProgress = new SparseArray<>();
        editEnded = new CountDownLatch(1);
        // A null intent returns at once, without waiting or broadcasting.
        if (intent != null) {
            uploadThumbnails(intent);
            try {
                // Blocks until broadcastResult counts down; if interrupted, the exception is
                // printed and the method returns without a result.
                editEnded.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

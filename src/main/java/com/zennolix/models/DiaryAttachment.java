package com.zennolix.models;

import app.storage.SourceType;

import java.io.Serializable;

/**
 * Model to hold attachment/file info for diary entries
 */

public class DiaryAttachment implements Serializable {

    public String getCaption() {
        return caption;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setStorage(SourceType storage) {
        this.storage = storage;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String caption;

    public int getLocalId() {
        return localId;
    }

    /**
     * When a transfer is already complete, the edit service records its result under this id. It
     * defaults to 0.
     */
    public int localId = 0;

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setRemoteKey(String remoteKey) {
        this.remoteKey = remoteKey;
    }

    public int getMediaType() {
        return mediaType;
    }

    // media type: 1 image, 2 audio, 3 video, 4 other file
    public int mediaType = 1;


    /**
     * The edit service stores observer ids here and only builds a new upload key while the value
     * is below 1.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    // id of the started transfer; below 1 while no transfer has been started
    public int progress = 0;

    /**
     * Defaults to empty rather than null, unlike the other strings in this class.
     */
    public String remoteKey = "";
    public String getRemoteKey() {
        return this.remoteKey;
    }

    /**
     * The edit service sets this to 0 as soon as it starts a transfer, so later counts of unsent
     * attachments skip it.
     */
    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    // file name, used for the upload key
    public String fileName;

    public String getFilePath() {
        return filePath;
    }

    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
    }

    // path to the file on the device
    public String filePath;

    public int getProgress() {
        return progress;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    // link to the uploaded file
    public String remoteUrl;

    public SourceType getStorage() {
        return storage;
    }

    /**
     * New attachments count as local. The edit service uploads only LOCAL attachments whose
     * serverId is -1.
     */
    public SourceType storage = SourceType.LOCAL;

    public int getServerId() {
        return serverId;
    }

    // online id of the file
    public int serverId = -1;

    // link to the uploaded thumbnail
    public String storageKey;

    public String getStorageKey() {
        return this.storageKey;
    }

    /**
     * Returns the device path, which is null until setFilePath is called.
     */
    @Override
    public String toString() {
        return filePath;
    }
}

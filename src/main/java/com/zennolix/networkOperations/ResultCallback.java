package com.zennolix.networkOperations;

/**
 * Outcome of one ApiClient request. Exactly one of onSuccess or onFailure is called, then
 * onFinished, unless the request was cancelled or its response is ignored, in which case none is.
 */
public interface ResultCallback {

    /**
     * Receives the raw response body as a String.
     */
    void onSuccess(Object response);

    /**
     * Called for a transport error or a non-2xx status.
     */
    void onFailure();

    /**
     * Called once, after onSuccess or onFailure.
     */
    void onFinished();
}

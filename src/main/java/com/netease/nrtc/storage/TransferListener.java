/*
 * Callbacks for a keyed transfer: start, byte progress, success with a URL, or failure.
 */
package com.netease.nrtc.storage;

public interface TransferListener<T> {
    void onStart(T key);

    void onSuccess(T key, String url);

    void onFailure(T key, int errorCode, String errorMsg);

    void onProgress(T key, long bytesRead, long totalBytes);
}

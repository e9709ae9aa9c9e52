/*
 * Receives upload progress and the result: success with a URL, failure with a code and message, or
 * cancellation.
 */
package com.netease.yunxin.nos.sdk;

public interface UploadCallback<T> {

    void onProgress(T tag, long byteUploaded, long byteCount);

    void onSuccess(T tag, String url);

    void onFailure(T tag, int errorCode, String errorMsg);

    void onCanceled(T tag);

}

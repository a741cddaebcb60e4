/*
 * Upload result listener. LogUploader.doUpload calls exactly one of its methods for each post that
 * completes or throws.
 */
package com.brirotro.sdk.log2;

public interface LogCallback {
    void onSuccess();

    void onFailed();
}

/*
 * Callback telling a sender whether one sent message succeeded or failed.
 */
package com.brirotro.sdk.channel;

public interface MessageCallback {
    void onMessageSent();
    void onMessageFailed();
}

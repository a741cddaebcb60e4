package com.brirotro.sdk.common.ble.connect.listener;

import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;

/**
 * Runs requests one at a time; told when the current one has finished.
 */
public interface IBleDispatcher {
    void onRequestFinish(BaseIORequest request);
}

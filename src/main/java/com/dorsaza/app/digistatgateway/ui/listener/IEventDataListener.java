/*
 * Callback for a session outcome: a non-null session id on success, no detail on failure.
 */
package com.dorsaza.app.digistatgateway.ui.listener;

import org.jetbrains.annotations.NotNull;

public interface IEventDataListener {
    void onSuccess(@NotNull String sessionId);
    void onFailure();
}

/*
 * Callback that passes the non-null name of a clicked event.
 */
package com.dorsaza.app.digistatgateway.ui.listener;

import org.jetbrains.annotations.NotNull;

public interface IEventsClickListener {
    void onClick(@NotNull String eventName);
}

/*
 * Receives each non-null Intent that BaseIntentReceiver dispatches.
 */
package com.brirotro.sdk.broadcast;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;

public interface IntentListener {

    void onIntent(@NotNull Intent intent);
}

/*
 * Callback that receives firmware text or an integer code.
 */
package com.brirotro.sdk.callback;

import org.jetbrains.annotations.NotNull;

public interface FirmwareM4Listener {

    void onText(@NotNull String firmwareM4Text);

    void onCode(int code);
}

/*
 * Callback pair for reporting a scanned barcode string or a cancelled scan.
 */
package com.brirotro.sdk.barcode2;

import org.jetbrains.annotations.NotNull;

public interface BarcodeListener {

    void onBarcodeResult(@NotNull String result);

    void onBarcodeCanceled();
}

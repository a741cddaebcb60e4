package com.brirotro.sdk.barcode3;

import android.graphics.Bitmap;

import org.jetbrains.annotations.Nullable;

/**
 * Receives the bitmap that BarcodeGenerator encoded, or null when encoding failed.
 */
public interface BitmapCallback {

    void onCompleted(@Nullable Bitmap bitmap);
}

/*
 * Generates a QR code from the stored preferences, saves it as an app-private file and reads it
 * back. generateBarcode asks BarcodeGenerator for a code of size 256 asynchronously.
 * QrBitmapCallback receives the bitmap, saves it through saveQrBitmap and then runs the caller's
 * callback. loadQrBitmap and hasQrImage use the same QRImage/QR.jpg file, and loadQrBitmap falls
 * back to a bundled drawable when that file is absent.
 */
package com.brirotro.sdk.util5

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.preference.PreferenceManager
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.barcode3.BarcodeGenerator
import com.brirotro.sdk.barcode3.BitmapCallback
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class QrBitmapUtils {
    companion object {
        private val TAG = QrBitmapUtils::class.java.simpleName

        fun generateBarcode(applicationContext: Context, callback: () -> Unit) {
            try {
                val bitmapGenerator = BarcodeGenerator()
                val preferenceHolder = PreferenceManager(applicationContext)
                // Only exceptions thrown while starting generation are caught here, because the
                // result arrives later through QrBitmapCallback.
                bitmapGenerator.generateQrCodeAsync(applicationContext, preferenceHolder.toBarcode(), 256, QrBitmapCallback(applicationContext, callback))
            } catch (e: Exception) {
                Logs.error(TAG, e, "QRBitmapUtils.generateBarcode:: error")
            }
        }

        fun loadQrBitmap(context: Context): Bitmap {
            var bitmap: Bitmap
            try {
                val cw = ContextWrapper(context)
                // getDir creates the private directory when needed, so every method resolves the
                // same path.
                val directory: File = cw.getDir("QRImage", Context.MODE_PRIVATE)
                val myPath = File(directory, "QR.jpg")
                val fis = FileInputStream(myPath)
                // If the file exists but cannot be decoded, decodeStream returns null and !!
                // throws NullPointerException, which the FileNotFoundException handler does not
                // catch.
                bitmap = fis.use { BitmapFactory.decodeStream(it) }!!
            } catch (ex: FileNotFoundException) {
                Logs.error(TAG, ex, "Error loading QR image")
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.empty_qr)
            }
            return bitmap
        }

        fun hasQrImage(context: Context): Boolean {
            try {
                val cw = ContextWrapper(context)
                val directory = cw.getDir("QRImage", Context.MODE_PRIVATE)
                val myPath = File(directory, "QR.jpg")
                return myPath.exists()
            } catch (ex: Exception) {
                Logs.error(TAG, ex, "Error loading QR image")
                return false
            }
        }

        /**
         * Returns false when opening the file, compress or closing fails; each exception is logged.
         */
        fun saveQrBitmap(applicationContext: Context, bitmap: Bitmap): Boolean {
            try {
                val cw = ContextWrapper(applicationContext)
                val directory = cw.getDir("QRImage", Context.MODE_PRIVATE)
                val myPath = File(directory, "QR.jpg")
                // Opening FileOutputStream truncates any earlier QR.jpg, so each save replaces the
                // previous image.
                val fos = FileOutputStream(myPath)
                try {
                    // The data is PNG despite the .jpg name, and BitmapFactory detects the format
                    // from the content; quality 100 has no effect for PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                } catch (ex: Exception) {
                    Logs.error(TAG, ex, "Error saving QR image")
                    return false
                } finally {
                    try {
                        // A failed close also yields false, because a return inside finally
                        // replaces the try's outcome.
                        fos.close()
                    } catch (ex: IOException) {
                        Logs.error(TAG, ex, "Error closing stream when saving QR image")
                        ex.printStackTrace()
                        return false
                    }
                }
            } catch (e: Exception) {
                Logs.error(TAG, e, "QRBitmapUtils.saveQRBitmap:: error")
                return false
            }
            return true
        }
    }

    /**
     * A null bitmap is dropped silently, and in that case the callback never runs.
     */
    class QrBitmapCallback(val context: Context, val callback: () -> Unit) : BitmapCallback {

        override fun onCompleted(bitmap: Bitmap?) {
            if (bitmap != null) {
                try {
                    // The callback runs even when saveQrBitmap returns false, since that result is
                    // not checked.
                    QrBitmapUtils.saveQrBitmap(context, bitmap)
                    callback.invoke()
                } catch (e: Exception) {
                    Logs.error(TAG, e, "QRBitmapUtils.generateBarcode:: error")
                }
            }
        }
    }
}

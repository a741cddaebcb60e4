/*
 * Turns a text payload into a black-and-white QR or Code 128 bitmap without blocking the caller.
 * Each async method runs encodeBitmap on a new thread, logs how many milliseconds encoding took,
 * and then passes the result to the listener through SchedulerHolder.execute. encodeBitmap gets a
 * BitMatrix from ZXing's MultiFormatWriter, maps each module to a white or black pixel, and copies
 * the pixel array into an ARGB_4444 bitmap. A failure at any step is logged, and the listener then
 * gets null.
 */
package com.brirotro.sdk.barcode3

import android.content.Context
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2
import java.util.EnumMap
import kotlin.concurrent.thread

class BarcodeGenerator {

    fun generateQrCodeAsync(
        context: Context,
        barcodeData: String,
        size: Int,
        listener: BitmapCallback
    ) {
        // Each call starts its own thread, so concurrent requests encode in parallel and their
        // callbacks can arrive in any order.
        thread {
            val startMS = TimeUtils2.getNowMillis()
            val bitmap = encodeBitmap(
                context,
                barcodeData,
                size,
                BarcodeFormat.QR_CODE
            )
            val endMS = TimeUtils2.getNowMillis()
            Logs.debug(
                tag, "generateQRCodeImageAsync: " +
                        "time elapsed: ${endMS - startMS} Ms"
            )
            // The listener runs through SchedulerHolder rather than on the worker thread, so
            // callback code runs wherever that scheduler dispatches it; bitmap may be null here.
            SchedulerHolder.execute {
                listener.onCompleted(bitmap)
            }
        }
    }

    fun generateCode128Async(
        context: Context,
        barcodeData: String,
        size: Int,
        listener: BitmapCallback
    ) {
        // This is the same flow as generateQrCodeAsync, with only the format changed to CODE_128.
        thread {
            val startMS = TimeUtils2.getNowMillis()
            val bitmap = encodeBitmap(
                context,
                barcodeData,
                size,
                BarcodeFormat.CODE_128
            )
            val endMS = TimeUtils2.getNowMillis()
            Logs.debug(
                tag, "generateQRCodeImageAsync: " +
                        "time elapsed: ${endMS - startMS} Ms"
            )
            SchedulerHolder.execute {
                listener.onCompleted(bitmap)
            }
        }
    }

    companion object {
        val tag = BarcodeGenerator::class.java.simpleName
    }

    /**
     * This method is public and synchronous, so calling it directly blocks for the whole encode.
     * The context is used only to resolve the two pixel colours.
     */
    fun encodeBitmap(
        context: Context,
        barcodeData: String,
        size: Int,
        format: BarcodeFormat
    ): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            var bitMatrix: BitMatrix? = null
            try {
                val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                    // The quiet zone around the symbol is limited to one module on each side.
                    put(EncodeHintType.MARGIN, 1)
                }
                // Width and height are both size, but the writer may return a larger matrix when
                // the symbol needs more modules than the requested dimensions.
                bitMatrix = MultiFormatWriter().encode(
                    barcodeData,
                    format,
                    size,
                    size,
                    hints
                )
            } catch (e1: IllegalArgumentException) {
                // An encoding failure, such as content the format cannot hold, returns null before
                // any pixel work starts.
                Logs.error(tag, e1, "BarcodeGenerator.generateGenericCodeImage:: error")
                return null
            } catch (e1: WriterException) {
                Logs.error(tag, e1, "BarcodeGenerator.generateGenericCodeImage:: error")
                return null
            } catch (e1: Exception) {
                Logs.error(tag, e1, "BarcodeGenerator.generateGenericCodeImage:: error")
                return null
            }
            // The matrix cannot be null here, because every catch clause above returns.
            val bitMatrixWidth = bitMatrix!!.width
            val bitMatrixHeight = bitMatrix.height
            // Pixels are stored row-major: with a width of 200, the module at x=5, y=2 lands at
            // index 2*200+5 = 405.
            val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
            for (y in 0 until bitMatrixHeight) {
                val offset = y * bitMatrixWidth
                for (x in 0 until bitMatrixWidth) {
                    // Unset modules become white and set modules become black. The colour is
                    // resolved from resources once per pixel.
                    val color = if (!bitMatrix.get(x, y)) {
                        context.resources.getColor(android.R.color.white)
                    } else {
                        context.resources.getColor(android.R.color.black)
                    }
                    pixels[offset + x] = color
                }
            }
            // ARGB_4444 uses two bytes per pixel, so a 300x300 matrix needs about 180 KB.
            bitmap = Bitmap.createBitmap(
                bitMatrixWidth, bitMatrixHeight,
                Bitmap.Config.ARGB_4444
            )
            // The stride equals the row width, so the whole array is copied in a single call.
            bitmap?.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        } catch (e: Exception) {
            // This catches failures in pixel conversion or bitmap creation. Whatever bitmap holds
            // at that point is returned.
            Logs.error(tag, e, "BarcodeGenerator.generateGenericCodeImage:: error")
        }
        return bitmap
    }
}

/*
 * Compresses and decompresses byte arrays in zlib format with java.util.zip, draining output
 * through a 1024-byte buffer into a growing stream. On any exception, both methods print the stack
 * trace and return the input array itself instead of processed bytes. Each method ends its
 * Deflater or Inflater after the try block to release its native memory.
 */
package com.brirotro.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

//压缩方面
public class ZlibUtils {

    public static byte[] compress(byte[] data) {

        byte[] output = data;

        Deflater compresser = new Deflater();
        compresser.reset();
        //使用默认压缩级别
        compresser.setInput(data);
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            // Because finish() was already called, deflate keeps producing output until finished()
            // becomes true. An empty input still yields a short zlib stream with header and
            // checksum.
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on both the success and the failure path, so the native memory is always
        // released.
        compresser.end();
        return output;
    }

    //解压缩
    public static byte[] decompress(byte[] data) {

        byte[] output = data;

        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);

        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                // A zero-byte inflate that needs more input or a dictionary would otherwise loop
                // forever. For example, truncated data lands here, and the input array is returned
                // unchanged.
                if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("incomplete zlib data");
                }
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on every path after the try block, so the Inflater is always ended.
        decompresser.end();
        return output;
    }
}

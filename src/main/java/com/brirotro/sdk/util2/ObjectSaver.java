/*
 * Runnable that uses Java object serialization to write data into fileName plus ".dat" under the
 * app's external files directory "BPData". fileName, data and context must all be set before run
 * is called.
 */
package com.brirotro.sdk.util2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class ObjectSaver implements Runnable {
    public String fileName;
    public Object data;
    public Context context;

    @Override
    public void run() {
        File file = null;
        FileOutputStream fileOutputStream = null;
        // Records success so that the finally block acts only on failure: it closes the stream and
        // deletes the file, so no partial .dat file is left.
        boolean written = false;
        try {
            file = new File(context.getExternalFilesDir("BPData"), fileName + ".dat");
            fileOutputStream = new FileOutputStream(file);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            // data must be Serializable; otherwise NotSerializableException, which is an
            // IOException, is caught and the file is deleted.
            objectOutputStream.writeObject(data);
            objectOutputStream.close();
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (!written && fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
        }
    }
}

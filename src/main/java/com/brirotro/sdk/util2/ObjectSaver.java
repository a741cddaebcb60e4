package com.brirotro.sdk.util2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Fields must be set before run. It writes data by Java serialization to BPData/<fileName>.dat in
 * external files, replacing any existing file. Data that is not Serializable fails as a caught
 * IOException.
 */
public class ObjectSaver implements Runnable {
    public String fileName;
    public Object data;
    public Context context;

    @Override
    public void run() {
        try {
            File file = new File(context.getExternalFilesDir("BPData"), fileName + ".dat");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(data);
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Replays recorded samples from a text file to a DataListener at a fixed pace on its own thread.
 * Each line is parsed into two integers and passed to onSample. Subclasses supply
 * onReplayFinished, which runs once reading stops for any reason.
 */
package com.brirotro.sdk.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class ReplayThread extends Thread {

    public final String filePath;
    public final DataListener dataListener;

    public ReplayThread(DataListener dataListener, String filePath) {
        this.dataListener = dataListener;
        this.filePath = filePath;
    }

    @Override
    public void interrupt() {
        super.interrupt();
    }

    @Override
    public void run() {
        super.run();
        try {
            File file = new File(filePath);
            try (FileInputStream inputStream = new FileInputStream(file)) {
                InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                // Each line holds two comma-separated integers
                while ((line = bufferedReader.readLine()) != null) {
                    String[] split = line.split(",");
                    int value = Integer.parseInt(split[0]);
                    int resp = Integer.parseInt(split[1]);
                    dataListener.onSample(value, resp);
                    // Pauses 7.8125 ms per line, which is 128 lines per second.
                    Thread.sleep(7, 812500);
                }
                bufferedReader.close();
            }
        } catch (Exception ignored) {

        }
        // Runs after normal end of file, and also after a missing file, a malformed line or an
        // interrupt, because the catch swallows all of these.
        onReplayFinished();
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    abstract public void onReplayFinished();
}

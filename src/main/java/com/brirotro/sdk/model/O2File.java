package com.brirotro.sdk.model;

import com.brirotro.sdk.command.checkmeo2.file.FileParser.OperationMode;

import java.io.Serializable;
import java.util.List;

/**
 * One history file of a Checkme O2 oximeter as FileParser reads it: the header's summary of the
 * night and one SpO2/pulse/motion item per record.
 */
public class O2File implements Serializable {

    public String deviceName;
    public String fileName;
    public int fileVersion;
    public OperationMode mode;
    public String fileDate;
    public int totalTime;
    public int totalSleepTime;
    public int avgSpO2;
    public int minSpO2;
    public int drops_below_baseline_3;
    public int drops_below_baseline_4;
    public int lower90Precent;
    public int lower90Time;
    public int lower90Drops;
    public int O2Score;
    public int totalStep;
    public int totalBytes;
    public List<Spo2Item> spo2History;

    /** One record: its time in seconds, SpO2 and pulse rate (-1 when invalid) and motion. */
    public static class Spo2Item implements Serializable {
        public boolean flash;
        public int recordTime;
        public int spo2;
        public int pr;
        public int accVectorSum;
    }
}

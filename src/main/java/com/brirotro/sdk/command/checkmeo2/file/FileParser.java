/*
 * Decodes a recorded oximetry file into an O2File. A fixed 40-byte header holds the start time and
 * summary statistics, and the rest is a run of 5-byte samples of spo2, pulse rate and motion.
 * Sample timestamps come from the date parsed from fileName with O2FileCache's formatter, not from
 * the header date. The spacing between samples depends on the device name prefix.
 */
package com.brirotro.sdk.command.checkmeo2.file;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.O2File;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * 文件解析
 */
public class FileParser {

    /**
     * Log tag for the short-tail warning.
     */
    private static final String TAG = "FileParser";

    public static O2File parseFile(Device device, String fileName, byte[] data) {

        O2File o2File = new O2File();
        // Current time stays the fallback when fileName is empty or fails to parse; the exception
        // is printed and parsing continues.
        Date date = new Date();
        if (!StringUtils.isEmpty(fileName)) {
            try {
                date = O2FileCache.simpleDateFormat.parse(fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        o2File.deviceName = device.getName();
        o2File.fileName = fileName;

        int depth = 0;

        int H_Version = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        o2File.fileVersion = H_Version;
        depth += 1;
        int H_AntiFalg = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        // Codes other than 0 and 1 map to Unknow.
        o2File.mode = OperationMode.valueOf(H_AntiFalg);
        depth += 1;
        int H_year = ByteBuffer.wrap((Arrays.copyOfRange(data, depth, depth + 2))).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        depth += 2;
        int H_month = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        int H_day = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        int H_hour = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        int H_minute = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        int H_seond = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;

        // Calendar.getInstance starts at the current moment, so only year through second are
        // replaced and milliseconds remain from now. The file month is one-based, hence the -1.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, H_year);
        calendar.set(Calendar.MONTH, H_month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, H_day);
        calendar.set(Calendar.HOUR_OF_DAY, H_hour);
        calendar.set(Calendar.MINUTE, H_minute);
        calendar.set(Calendar.SECOND, H_seond);
        o2File.fileDate = O2FileCache.simpleDateFormat.format(calendar.getTime());

        int H_TotalTime = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        depth += 4;
        // After the 4-byte field at 9–12, totalTime comes from bytes 13–14.
        o2File.totalTime = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        depth += 2;
        o2File.totalSleepTime = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        depth += 2;
        o2File.avgSpO2 = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        o2File.minSpO2 = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        o2File.drops_below_baseline_3 = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        o2File.drops_below_baseline_4 = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        o2File.lower90Precent = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        o2File.lower90Time = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        depth += 2;
        o2File.lower90Drops = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        depth += 1;
        o2File.O2Score = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 1)).get() & 0xFF;
        // A raw score of 0xFF becomes -1.
        if (o2File.O2Score == 0xFF) {
            o2File.O2Score = -1;
        }
        depth += 1;

        o2File.totalStep = ByteBuffer.wrap(Arrays.copyOfRange(data, depth, depth + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        depth += 4;
        // 30 - 39 保留
        depth += 10;

        // totalBytes counts the 40 header bytes as well as the samples.
        o2File.totalBytes = data.length;

        int A_TotalIndex = data.length;

        ArrayList<O2File.Spo2Item> spo2Items = new ArrayList<>();

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date);

        // 记录时间
        int recordTime = (int) (calendar1.getTimeInMillis() / 1000);
        // The body advances i by 4 and the loop adds 1, so each pass consumes one 5-byte record.
        for (int i = depth; i < A_TotalIndex; i++) {

            // Only i + 5 > data.length can be true first; with 52 bytes, records start at 40 and
            // 45, and at 50 the loop stops, dropping 2 bytes with a warning.
            if (i + 1 > data.length || i + 2 > data.length || i + 3 > data.length || i + 4 > data.length || i + 5 > data.length) {
                // 剩余数据不足一条记录（5字节）
                LogUtils.w(TAG, "error length: buf.length = " + data.length + ", i = " + i + ", fileName = " + fileName + ", deviceName = " + device.getName());
                break;
            }

            O2File.Spo2Item item = new O2File.Spo2Item();
            item.flash = true;
            if (device.getName().startsWith("O2M")) {
                // 每条记录间隔2秒
                item.recordTime = (i - depth) / 5 * 2 + recordTime;
            } else {
                // 每条记录间隔4秒
                item.recordTime = (i - depth) / 5 * 4 + recordTime;
            }

            // spo2
            int H_Dot = ByteBuffer.wrap(Arrays.copyOfRange(data, i, i + 1)).get() & 0xFF;
            item.spo2 = H_Dot;
            // A spo2 value of 0 or 255 becomes -1.
            if (H_Dot == 0 || H_Dot == 255) {
                // spo2 为无效数据
                item.spo2 = -1;
            }
            i += 1;
            // pr
            int H_PRDot = ByteBuffer.wrap(Arrays.copyOfRange(data, i, i + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
            item.pr = H_PRDot;
            // A pulse rate of 0 or 65535 becomes -1.
            if (H_PRDot == 0 || H_PRDot == 65535) {
                // pr 为无效数据
                item.pr = -1;
            }
            i += 2;
            // acc
            int H_ACCVectorSum = ByteBuffer.wrap(Arrays.copyOfRange(data, i, i + 1)).get() & 0xFF;
            item.accVectorSum = H_ACCVectorSum;
            i += 1;
            spo2Items.add(item);
        }

        o2File.spo2History = spo2Items;
        return o2File;
    }

    public enum OperationMode {
        Unknow(-1), SleepMode(0), MonitorMode(1);
        public int mode;

        OperationMode(int code) {
            mode = code;
        }

        /**
         * This overloads the enum's built-in valueOf(String); a code not listed, such as 2,
         * returns Unknow.
         */
        public static OperationMode valueOf(int mode) {
            for (OperationMode m : values()) {
                if (m.mode == mode) {
                    return m;
                }
            }
            return Unknow;
        }
    }

}

/*
 * Passes each sample's RR-interval array and time through an HRCalculator and replaces the rri
 * entry with the calculator's output array. canProcess lets a sample through only when
 * FirmwareChecker does not report the device firmware as supported, the sample has a time and rri
 * data, and the calculator still exists. When the calculator reports a change, the whole result is
 * logged as JSON. The Gson instance used for that log writes char arrays as lists of numbers.
 */
package com.brirotro.sdk.algo2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.brirotro.sdk.common.utils.ListUtils;
import com.brirotro.sdk.core.hr.HRCalculator;
import com.brirotro.sdk.core.hr.HRResult;
import com.brirotro.sdk.vv330.FirmwareChecker;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.lang.reflect.Type;

public class RriInterceptor extends AbstractSampleInterceptor {
    public static final String TAG = "RRI_Interceptor";

    public HRCalculator hrCalculator;

    public boolean flash;

    public Gson gson;

    public RriInterceptor(Device mDevice, boolean isFlash) {
        super(mDevice, isFlash);
        this.flash = isFlash;
        // The calculator is initialised once here and lives until destroy; its instance id appears
        // in the log lines.
        hrCalculator = new HRCalculator();
        hrCalculator.init();

        GsonBuilder gsonBuilder = new GsonBuilder();
        CharArrayAdapter adapter = new CharArrayAdapter();
        // Registered for char[] so any char array reached while serializing a result is written as
        // numbers.
        gsonBuilder.registerTypeAdapter(char[].class, adapter);
        gson = gsonBuilder.create();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Nulling the calculator makes canProcess return false afterwards, and the null check lets
        // a repeated destroy skip the calculator.
        if (hrCalculator != null) {
            hrCalculator.destroy();
            hrCalculator = null;
        }
    }


    @Override
    public boolean canProcess(SampleData channelData) {
        // Firmware that FirmwareChecker reports as supported for this model causes every sample to
        // be skipped before any field is read.
        if (FirmwareChecker.isFirmwareSupported(DeviceInfoUtils.getFwVersion(device), device.getModel())) {
            return false;
        }
        Long time = channelData.getData(DataType.DataKey.time);
        int[] rri = channelData.getData(DataType.DataKey.rri);
        if (time == null) {
            logD(TAG, "flash:" + flash + ", time is null, ignore HRInterceptor");
            return false;
        }
        if (ListUtils.isEmpty(new int[][]{rri})) {
            logD(TAG, "flash:" + flash + ", rri is empty, ignore HRInterceptor");
            return false;
        }
        if (hrCalculator == null) {
            return false;
        }
        return super.canProcess(channelData);
    }


    /**
     * Expects canProcess to have passed: time and rri go to the calculator unchecked, and
     * hrCalculator must be non-null. The rri entry is overwritten with dest_rri whether or not
     * is_modified is set.
     */
    @Override
    public SampleData analyze(SampleData samples) {
        Long time = samples.getData(DataType.DataKey.time);
        int[] rri = samples.getData(DataType.DataKey.rri);
        HRResult result = hrCalculator.calculate(time, rri);

        samples.putData(DataType.DataKey.rri, result.dest_rri);
        // 当前不对hr值优化不打印
        if (result.is_modified) {
            logD(TAG, "flash:" + flash + ", instanceId(" + hrCalculator.getInstanceId() + "): " + gson.toJson(result));
        }

        return samples;
    }

    /**
     * Gson adapter that maps a char array to and from a JSON array of the chars' numeric values,
     * for example {'A','B'} to [65, 66]; a null array becomes JSON null.
     */
    public static class CharArrayAdapter implements JsonSerializer<char[]>, JsonDeserializer<char[]> {

        @Override
        public JsonElement serialize(char[] src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                return JsonNull.INSTANCE;
            }
            JsonArray array = new JsonArray();
            for (int i = 0; i < src.length; i++) {
                array.add((int) src[i]);
            }

            return array;
        }

        @Override
        public char[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null) {
                return null;
            }
            // getAsJsonArray throws IllegalStateException when the element is not an array. Each
            // number is cast to char, which keeps only its low 16 bits, so 65601 reads back as
            // 'A'.
            JsonArray array = json.getAsJsonArray();
            char[] values = new char[array.size()];
            for (int i = 0; i < array.size(); i++) {
                values[i] = (char) array.get(i).getAsInt();
            }
            return values;
        }
    }
}

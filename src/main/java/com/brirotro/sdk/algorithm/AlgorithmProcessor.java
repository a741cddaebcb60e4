package com.brirotro.sdk.algorithm;

import com.brirotro.sdk.dispatch.DataDispatcher;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import java.util.HashMap;
import java.util.Map;

/**
 * The data handlers' last step: a processed sample goes to the listeners under "data", as the
 * frame receivers deliver their records.
 */
public class AlgorithmProcessor {

    public Device device;
    public DataDispatcher poster;

    public AlgorithmProcessor(Device device, DataDispatcher poster) {
        this.device = device;
        this.poster = poster;
    }

    public void process(SampleData sampleData) {
        Map<String, Object> result = new HashMap<>();
        result.put("data", sampleData);
        poster.onReceiveData(device, result);
    }
}

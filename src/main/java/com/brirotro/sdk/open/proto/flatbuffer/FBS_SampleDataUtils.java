/*
 * Dispatches SampleData FlatBuffers conversion across the schema versions. Each reader tries the
 * V2 decoder, then V1, catching any Throwable and moving on, and lets an exception from V0 reach
 * the caller. Single samples are always written as V2. Arrays are written as V2 and are rewritten
 * as V1 only if V2 throws.
 */
package com.brirotro.sdk.open.proto.flatbuffer;

import com.brirotro.sdk.model.SampleData;

public class FBS_SampleDataUtils {

    public static SampleData deserializeSampleData(byte[] bytes) {
        try {
            return V2_FBS_SampleDataUtils.deserializeSampleData(bytes);
        } catch (Throwable ex) {

        }
        try {
            return V1_FBS_SampleDataUtils.deserializeSampleData(bytes);
        } catch (Throwable ex) {

        }
        return V0_FBS_SampleDataUtils.deserializeSampleData(bytes);
    }

    public static com.brirotro.sdk.model.SampleData[] deserializeSampleDataArray(byte[] bytes) {
        try {
            return V2_FBS_SampleDataUtils.deserializeSampleDataArray(bytes);
        } catch (Throwable ex) {

        }
        try {
            return V1_FBS_SampleDataUtils.deserializeSampleDataArray(bytes);
        } catch (Throwable ex) {

        }
        return V0_FBS_SampleDataUtils.deserializeSampleDataArray(bytes);
    }

    public static byte[] serializeSampleData(SampleData sampleData) {
        return V2_FBS_SampleDataUtils.serializeSampleData(sampleData);
    }

    public static byte[] serializeSampleDataArray(SampleData[] sampleDatas) {
        try {
            return V2_FBS_SampleDataUtils.serializeSampleDataArray(sampleDatas);
        } catch (Throwable ex) {

        }
        // Reached only when the V2 array writer threw; writing has no V0 step.
        return V1_FBS_SampleDataUtils.serializeSampleDataArray(sampleDatas);
    }
}

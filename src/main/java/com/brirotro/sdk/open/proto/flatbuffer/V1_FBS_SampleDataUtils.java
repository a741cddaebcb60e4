/*
 * Converts SampleData records to and from the V1 FlatBuffers layout. serializeSampleDataArray
 * builds each record through serializeSampleDataForOffset, which first creates the record's ETE
 * table, int and motion vectors and strings, then fills one FBS_SampleData table with them and the
 * present scalars, and finally wraps the table offsets in an FBS_SampleDataArray root. Reading
 * runs the other way: deserializeSampleDataArray walks the root's vector, and
 * deserializeSampleData copies each table's header fields onto a new SampleData and every other
 * value, via deserializeExtras, into its extras map under DataType.DataKey keys. Enums travel as
 * numbers (the model's ordinal, the stream mode's getNumber) and motions as bare x/y/z triples. No
 * state is kept between calls; serializeSampleDataArray makes a fresh builder on each call.
 */
package com.brirotro.sdk.open.proto.flatbuffer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.IntVector;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.model.proto.flatbuffer.FBS_ETEResult;
import com.brirotro.sdk.model.proto.flatbuffer.FBS_Motion;
import com.brirotro.sdk.model.proto.flatbuffer.v1.FBS_SampleData;
import com.brirotro.sdk.model.proto.flatbuffer.v1.FBS_SampleDataArray;
import com.brirotro.sdk.vital.ete.ETEResult;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the V1 FlatBuffers layout of SampleData (V0 plus activity state and score, SNR,
 * noise, posture and the raw skin and displayed body temperatures). Writers must create every string,
 * vector and nested table before starting the table that holds them, because a FlatBufferBuilder
 * cannot build one object while a table is open.
 */
public class V1_FBS_SampleDataUtils {

    /**
     * Expects a buffer whose root is a single FBS_SampleData, not the array root. ByteBuffer.wrap
     * shares the byte array without copying and the accessors decode from it, so the bytes must
     * not change until this returns.
     */
    public static SampleData deserializeSampleData(byte[] bytes) {
        return deserializeSampleData(FBS_SampleData.getRootAsFBS_SampleData(ByteBuffer.wrap(bytes)));
    }

    /**
     * Copies id, time and the three device strings onto the new SampleData, turns the stored model
     * number back through DeviceModel.valueOf, and merges everything else from deserializeExtras,
     * so time ends up both in the field and under the time key. The writer stores the model's
     * ordinal, so reordering DeviceModel constants changes which model an existing buffer's number
     * names.
     */
    public static SampleData deserializeSampleData(FBS_SampleData fbsSampleData) {
        SampleData data = new SampleData();
        data.setId(fbsSampleData.id());
        data.setTime(fbsSampleData.time());
        data.deviceID = fbsSampleData.deviceId();
        data.deviceName = fbsSampleData.deviceName();
        data.deviceSN = fbsSampleData.deviceSN();
        data.deviceModel = DeviceModel.valueOf(fbsSampleData.deviceModel());
        Map<String, Object> extras = deserializeExtras(fbsSampleData);
        // putAll replaces any extras entry with the same key that the new SampleData already
        // holds.
        data.extras.putAll(extras);
        return data;
    }

    /**
     * Field-by-field copy of the nested ETE table that mirrors serializeEteResult; a field added
     * to ETEResult needs a line here, a matching argument there and a schema entry, or it is lost
     * on a round trip.
     */
    public static ETEResult deserializeEteResult(FBS_ETEResult fbsETEResult) {
        ETEResult eteResult = new ETEResult();
        eteResult.dataTimeStamp = fbsETEResult.dataTimeStamp();
        eteResult.ETEcorrectedHr = fbsETEResult.etecorrectedHr();
        eteResult.ETEartifactPercent = fbsETEResult.eteartifactPercent();
        eteResult.ETEminimalHr = fbsETEResult.eteminimalHr();
        eteResult.ETEmaximalHr = fbsETEResult.etemaximalHr();
        eteResult.ETEepoc = fbsETEResult.eteepoc();
        eteResult.ETEtrainingLoadPeak = fbsETEResult.etetrainingLoadPeak();
        eteResult.ETEtrainingEffect = fbsETEResult.etetrainingEffect();
        eteResult.ETEenergyExpenditure = fbsETEResult.eteenergyExpenditure();
        eteResult.ETEenergyExpenditureCumulative = fbsETEResult.eteenergyExpenditureCumulative();
        eteResult.ETEmaximalMET = fbsETEResult.etemaximalMet();
        eteResult.ETEmaximalMETminutes = fbsETEResult.etemaximalMetminutes();
        eteResult.ETErelaxStressIntensity = fbsETEResult.eterelaxStressIntensity();
        eteResult.ETEcurrentState = fbsETEResult.etecurrentState();
        eteResult.ETEstressBalance = fbsETEResult.etestressBalance();
        eteResult.ETErespirationRate = fbsETEResult.eterespirationRate();
        eteResult.ETEactivityScore = fbsETEResult.eteactivityScore();
        eteResult.ETEsleepQualityIndex = fbsETEResult.etesleepQualityIndex();
        eteResult.ETEmaxSleepQualityIndex = fbsETEResult.etemaxSleepQualityIndex();
        eteResult.ETEsleepStart = fbsETEResult.etesleepStart();
        eteResult.ETEsleepEnd = fbsETEResult.etesleepEnd();
        eteResult.ETEmaximalMETpercentage = fbsETEResult.etemaximalMetpercentage();
        eteResult.ETEmeanMAD = fbsETEResult.etemeanMad();
        eteResult.ETEsleepEndCandidate = fbsETEResult.etesleepEndCandidate();
        return eteResult;
    }

    /**
     * Only the three axes are carried, as FBS_Motion has no offset, so a Motion read here always
     * has a null offset even if the written one had one.
     */
    public static Motion deserializeMotion(FBS_Motion fbsMotion) {
        return new Motion(fbsMotion.x(), fbsMotion.y(), fbsMotion.z());
    }

    /**
     * Reads the FBS_SampleDataArray root made by serializeSampleDataArray and keeps the written
     * order; a zero-length datas vector yields an empty array, not null.
     */
    public static com.brirotro.sdk.model.SampleData[] deserializeSampleDataArray(byte[] bytes) {
        FBS_SampleDataArray sampleDataArray = FBS_SampleDataArray.getRootAsFBS_SampleDataArray(ByteBuffer.wrap(bytes));
        com.brirotro.sdk.model.SampleData[] sampleDatas = new com.brirotro.sdk.model.SampleData[sampleDataArray.datasLength()];
        for (int i = 0; i < sampleDataArray.datasLength(); i++) {
            sampleDatas[i] = deserializeSampleData(sampleDataArray.datas(i));
        }
        return sampleDatas;
    }

    /**
     * Builds the ETE table in one create call and returns its offset for addEteResult. The
     * arguments are positional, so their order must match the generated createFBS_ETEResult
     * signature field by field, and because it builds a table it must run before the enclosing
     * SampleData table is started.
     */
    public static int serializeEteResult(FlatBufferBuilder fbb, ETEResult eteResult) {
        return FBS_ETEResult.createFBS_ETEResult(fbb, eteResult.dataTimeStamp, eteResult.ETEcorrectedHr,
                eteResult.ETEartifactPercent, eteResult.ETEminimalHr, eteResult.ETEmaximalHr, eteResult.ETEepoc,
                eteResult.ETEtrainingLoadPeak, eteResult.ETEtrainingEffect, eteResult.ETEenergyExpenditure,
                eteResult.ETEenergyExpenditureCumulative, eteResult.ETEmaximalMET, eteResult.ETEmaximalMETminutes,
                eteResult.ETErelaxStressIntensity, eteResult.ETEcurrentState, eteResult.ETEstressBalance,
                eteResult.ETErespirationRate, eteResult.ETEactivityScore, eteResult.ETEsleepQualityIndex,
                eteResult.ETEmaxSleepQualityIndex, eteResult.ETEsleepStart, eteResult.ETEsleepEnd,
                eteResult.ETEmaximalMETpercentage, eteResult.ETEmeanMAD, eteResult.ETEsleepEndCandidate);
    }

    /**
     * Every record is fully built first and its table offset collected; only then is the datas
     * vector made over those offsets in input order and the root started, filled and finished.
     * With two records the builder holds record 0, record 1, the vector of their two offsets and
     * then the root; sizedByteArray returns just the finished bytes. Neither the array nor any
     * element may be null.
     */
    public static byte[] serializeSampleDataArray(com.brirotro.sdk.model.SampleData[] sampleDatas) {
        FlatBufferBuilder fbb = new FlatBufferBuilder();
        int[] sampleDataOffsets = new int[sampleDatas.length];
        for (int i = 0; i < sampleDatas.length; i++) {
            sampleDataOffsets[i] = serializeSampleDataForOffset(fbb, sampleDatas[i]);
        }
        int datasVector = FBS_SampleDataArray.createDatasVector(fbb, sampleDataOffsets);
        FBS_SampleDataArray.startFBS_SampleDataArray(fbb);
        FBS_SampleDataArray.addDatas(fbb, datasVector);
        int sampleDataArrayEnd = FBS_SampleDataArray.endFBS_SampleDataArray(fbb);
        fbb.finish(sampleDataArrayEnd);
        return fbb.sizedByteArray();
    }

    /**
     * Writes one record into the caller's builder and returns its table offset without finishing,
     * so the table can sit inside an array. It works in two phases: first each offset-typed value
     * is created and kept in a nullable Integer, then the table is opened and each present value
     * is added. A present key must hold exactly the type cast to below and, for scalars, a
     * non-null value, or the cast or unboxing throws.
     */
    public static int serializeSampleDataForOffset(FlatBufferBuilder fbb, com.brirotro.sdk.model.SampleData sampleData) {
        // Null means nothing to add: a missing key and a null ETEResult both leave the field out,
        // and the reader then puts no eteResult key.
        Integer eteResult = null;
        if (sampleData.hasData(DataType.DataKey.eteResult)) {
            ETEResult etr = (ETEResult) sampleData.getData(DataType.DataKey.eteResult);
            if (etr != null) {
                eteResult = serializeEteResult(fbb, etr);
            }
        }

        // Null and empty arrays are not written, so after a round trip the key is missing rather
        // than holding a zero-length array; the same holds for each vector below.
        Integer rwlArray = null;
        if (sampleData.hasData(DataType.DataKey.rwl)) {
            int[] rwlIntArray = (int[]) sampleData.getData(DataType.DataKey.rwl);
            if (rwlIntArray != null && rwlIntArray.length > 0) {
                rwlArray = FBS_SampleData.createRwlArrayVector(fbb, rwlIntArray);
            }
        }

        Integer rriArray = null;
        if (sampleData.hasData(DataType.DataKey.rri)) {
            int[] rriIntArray = (int[]) sampleData.getData(DataType.DataKey.rri);
            if (rriIntArray != null && rriIntArray.length > 0) {
                rriArray = FBS_SampleData.createRriArrayVector(fbb, rriIntArray);
            }
        }

        // Per-sample time offsets travel in their own int vector under accOffset, separate from
        // the motion tables, which hold none.
        Integer accTimeOffsetArray = null;
        if (sampleData.hasData(DataType.DataKey.accOffset)) {
            int[] accOffsetIntArray = (int[]) sampleData.getData(DataType.DataKey.accOffset);
            if (accOffsetIntArray != null && accOffsetIntArray.length > 0) {
                accTimeOffsetArray = FBS_SampleData.createAccTimeOffsetArrayVector(fbb, accOffsetIntArray);
            }
        }

        // Each Motion becomes its own small FBS_Motion table, built before the vector that points
        // at them; only x, y and z are kept.
        Integer accMinorArray = null;
        if (sampleData.hasData(DataType.DataKey.accMinor)) {
            Motion[] accMinor = (Motion[]) sampleData.getData(DataType.DataKey.accMinor);
            if (accMinor != null && accMinor.length > 0) {
                int[] accMinorArrayOffset = new int[accMinor.length];
                for (int i = 0; i < accMinor.length; i++) {
                    Motion m = accMinor[i];
                    accMinorArrayOffset[i] = FBS_Motion.createFBS_Motion(fbb, m.getX(), m.getY(), m.getZ());
                }
                accMinorArray = FBS_SampleData.createAccArrayVector(fbb, accMinorArrayOffset);
            }
        }

        Integer accArray = null;
        if (sampleData.hasData(DataType.DataKey.acc)) {
            Motion[] acc = (Motion[]) sampleData.getData(DataType.DataKey.acc);
            if (acc != null && acc.length > 0) {
                int[] accArrayOffset = new int[acc.length];
                for (int i = 0; i < acc.length; i++) {
                    Motion m = acc[i];
                    accArrayOffset[i] = FBS_Motion.createFBS_Motion(fbb, m.getX(), m.getY(), m.getZ());
                }
                accArray = FBS_SampleData.createAccArrayVector(fbb, accArrayOffset);
            }
        }

        Integer ecgArray = null;
        if (sampleData.hasData(DataType.DataKey.ecg)) {
            int[] ecg = (int[]) sampleData.getData(DataType.DataKey.ecg);
            if (ecg != null && ecg.length > 0) {
                ecgArray = FBS_SampleData.createEcgArrayVector(fbb, ecg);
            }
        }

        Integer denoiseEcgArray = null;
        if (sampleData.hasData(DataType.DataKey.denoiseEcg)) {
            int[] denoiseEcg = (int[]) sampleData.getData(DataType.DataKey.denoiseEcg);
            if (denoiseEcg != null && denoiseEcg.length > 0) {
                denoiseEcgArray = FBS_SampleData.createDenoiseEcgArrayVector(fbb, denoiseEcg);
            }
        }

        // The three device strings are encoded unconditionally, so deviceID, deviceName and
        // deviceSN must not be null here.
        int deviceIDOffset = fbb.createString(sampleData.deviceID);
        int deviceNameOffset = fbb.createString(sampleData.deviceName);
        int deviceSNOffset = fbb.createString(sampleData.deviceSN);
        // Optional strings are created only for keys that are present, and each such key must hold
        // a String or the cast throws.
        Integer deviceInfo = null;
        if (sampleData.hasData(DataType.DataKey.deviceInfo)) {
            deviceInfo = fbb.createString((String) sampleData.getData(DataType.DataKey.deviceInfo));
        }
        Integer fwVer = null;
        if (sampleData.hasData(DataType.DataKey.fwVer)) {
            fwVer = fbb.createString((String) sampleData.getData(DataType.DataKey.fwVer));
        }
        Integer hwVer = null;
        if (sampleData.hasData(DataType.DataKey.hwVer)) {
            hwVer = fbb.createString((String) sampleData.getData(DataType.DataKey.hwVer));
        }
        Integer protocol = null;
        if (sampleData.hasData(DataType.DataKey.protocol)) {
            protocol = fbb.createString((String) sampleData.getData(DataType.DataKey.protocol));
        }
        Integer bp = null;
        if (sampleData.hasData(DataType.DataKey.bp)) {
            bp = fbb.createString((String) sampleData.getData(DataType.DataKey.bp));
        }

        // From here until endFBS_SampleData the table is open and only add calls may run; any new
        // string, vector or nested table has to be created above this line.
        FBS_SampleData.startFBS_SampleData(fbb);
        FBS_SampleData.addId(fbb, sampleData.id);
        FBS_SampleData.addTime(fbb, sampleData.time);
        FBS_SampleData.addDeviceId(fbb, deviceIDOffset);
        // The model goes in as its ordinal, which deserializeSampleData hands to
        // DeviceModel.valueOf; a null deviceModel throws here.
        FBS_SampleData.addDeviceModel(fbb, sampleData.deviceModel.ordinal());
        FBS_SampleData.addDeviceName(fbb, deviceNameOffset);
        FBS_SampleData.addDeviceSN(fbb, deviceSNOffset);
        // Scalars are added only when their key is present, with exact casts: receiveTime and
        // sensorBlocks as Long, the temperatures as Float, the flags as Boolean, snr as Double and
        // the rest as Integer. A field left out reads back as its schema default rather than as
        // missing.
        if (sampleData.hasData(DataType.DataKey.receiveTime)) {
            FBS_SampleData.addReceiveTime(fbb, (Long) sampleData.getData(DataType.DataKey.receiveTime));
        }
        if (sampleData.hasData(DataType.DataKey.sensorBlocks)) {
            FBS_SampleData.addSensorBlocks(fbb, (Long) sampleData.getData(DataType.DataKey.sensorBlocks));
        }
        // Both stream-mode keys hold DataStreamMode values and are written as getNumber(), which
        // deserializeExtras maps back with DataStreamMode.forNumber.
        if (sampleData.hasData(DataType.DataKey.dataStreamMode)) {
            FBS_SampleData.addDataStreamMode(fbb,
                    ((DataStreamMode) sampleData.getData(DataType.DataKey.dataStreamMode)).getNumber());
        }
        if (sampleData.hasData(DataType.DataKey.dataMode)) {
            FBS_SampleData.addDataMode(fbb, ((DataStreamMode) sampleData.getData(DataType.DataKey.dataMode)).getNumber());
        }
        if (sampleData.hasData(DataType.DataKey.rssi)) {
            FBS_SampleData.addRssi(fbb, (Integer) sampleData.getData(DataType.DataKey.rssi));
        }
        if (sampleData.hasData(DataType.DataKey.accStepTotal)) {
            FBS_SampleData.addAccStepTotal(fbb, (Integer) sampleData.getData(DataType.DataKey.accStepTotal));
        }
        if (sampleData.hasData(DataType.DataKey.accStepOffset)) {
            FBS_SampleData.addAccStepOffset(fbb, (Integer) sampleData.getData(DataType.DataKey.accStepOffset));
        }
        if (sampleData.hasData(DataType.DataKey.accActivity)) {
            FBS_SampleData.addAccActivity(fbb, (Integer) sampleData.getData(DataType.DataKey.accActivity));
        }
        if (sampleData.hasData(DataType.DataKey.chipTemperature)) {
            FBS_SampleData.addChipTemperature(fbb, (Float) sampleData.getData(DataType.DataKey.chipTemperature));
        }
        if (sampleData.hasData(DataType.DataKey.accTemperature)) {
            FBS_SampleData.addAccTemperature(fbb, (Float) sampleData.getData(DataType.DataKey.accTemperature));
        }
        if (deviceInfo != null) {
            FBS_SampleData.addDeviceInfo(fbb, deviceInfo);
        }
        if (sampleData.hasData(DataType.DataKey.deviceBattery)) {
            FBS_SampleData.addDeviceBattery(fbb, (Integer) sampleData.getData(DataType.DataKey.deviceBattery));
        }
        if (sampleData.hasData(DataType.DataKey.battery)) {
            FBS_SampleData.addBattery(fbb, (Integer) sampleData.getData(DataType.DataKey.battery));
        }
        if (fwVer != null) {
            FBS_SampleData.addFwVer(fbb, fwVer);
        }
        if (hwVer != null) {
            FBS_SampleData.addHwVer(fbb, hwVer);
        }
        if (protocol != null) {
            FBS_SampleData.addProtocol(fbb, protocol);
        }
        if (sampleData.hasData(DataType.DataKey.accFrequency)) {
            FBS_SampleData.addAccFrequency(fbb, (Integer) sampleData.getData(DataType.DataKey.accFrequency));
        }
        if (sampleData.hasData(DataType.DataKey.ecgFrequency)) {
            FBS_SampleData.addEcgFrequency(fbb, (Integer) sampleData.getData(DataType.DataKey.ecgFrequency));
        }
        if (sampleData.hasData(DataType.DataKey.accAccuracy)) {
            FBS_SampleData.addAccAccuracy(fbb, (Integer) sampleData.getData(DataType.DataKey.accAccuracy));
        }
        if (eteResult != null) {
            FBS_SampleData.addEteResult(fbb, eteResult);
        }
        if (sampleData.hasData(DataType.DataKey.temperature)) {
            FBS_SampleData.addTemperature(fbb, (Float) sampleData.getData(DataType.DataKey.temperature));
        }
        if (sampleData.hasData(DataType.DataKey.avRR)) {
            FBS_SampleData.addAvRR(fbb, (Integer) sampleData.getData(DataType.DataKey.avRR));
        }
        if (bp != null) {
            FBS_SampleData.addBp(fbb, bp);
        }
        if (sampleData.hasData(DataType.DataKey.rmssd)) {
            FBS_SampleData.addRmssd(fbb, (Integer) sampleData.getData(DataType.DataKey.rmssd));
        }
        if (sampleData.hasData(DataType.DataKey.hr)) {
            FBS_SampleData.addHr(fbb, (Integer) sampleData.getData(DataType.DataKey.hr));
        }
        if (sampleData.hasData(DataType.DataKey.rr)) {
            FBS_SampleData.addRr(fbb, (Integer) sampleData.getData(DataType.DataKey.rr));
        }
        if (rwlArray != null) {
            FBS_SampleData.addRwlArray(fbb, rwlArray);
        }
        if (rriArray != null) {
            FBS_SampleData.addRriArray(fbb, rriArray);
        }
        if (accTimeOffsetArray != null) {
            FBS_SampleData.addAccTimeOffsetArray(fbb, accTimeOffsetArray);
        }
        if (accMinorArray != null) {
            FBS_SampleData.addAccMinorArray(fbb, accMinorArray);
        }
        if (accArray != null) {
            FBS_SampleData.addAccArray(fbb, accArray);
        }
        if (ecgArray != null) {
            FBS_SampleData.addEcgArray(fbb, ecgArray);
        }
        if (denoiseEcgArray != null) {
            FBS_SampleData.addDenoiseEcgArray(fbb, denoiseEcgArray);
        }
        if (sampleData.hasData(DataType.DataKey.tempCompensation)) {
            FBS_SampleData.addTempCompensation(fbb, (Float) sampleData.getData(DataType.DataKey.tempCompensation));
        }
        if (sampleData.hasData(DataType.DataKey.tempInCompensation)) {
            FBS_SampleData.addTempInCompensation(fbb, (Float) sampleData.getData(DataType.DataKey.tempInCompensation));
        }
        if (sampleData.hasData(DataType.DataKey.magnification)) {
            FBS_SampleData.addMagnification(fbb, (Integer) sampleData.getData(DataType.DataKey.magnification));
        }
        if (sampleData.hasData(DataType.DataKey.activity)) {
            FBS_SampleData.addActivity(fbb, (Boolean) sampleData.getData(DataType.DataKey.activity));
        }
        if (sampleData.hasData(DataType.DataKey.flash)) {
            FBS_SampleData.addFlash(fbb, (Boolean) sampleData.getData(DataType.DataKey.flash));
        }
        if (sampleData.hasData(DataType.DataKey.crc)) {
            FBS_SampleData.addCrc(fbb, (Boolean) sampleData.getData(DataType.DataKey.crc));
        }
        if (sampleData.hasData(DataType.DataKey.leadOn)) {
            FBS_SampleData.addLeadOn(fbb, (Boolean) sampleData.getData(DataType.DataKey.leadOn));
        }
        if (sampleData.hasData(DataType.DataKey.activityState)) {
            FBS_SampleData.addActivityState(fbb, (Integer) sampleData.getData(DataType.DataKey.activityState));
        }
        // Unlike the other scalars this is tested with instanceof instead of hasData, so any
        // Number type is accepted and widened to double, and a missing key or null value just
        // skips the field; an Integer 7 is written as 7.0 and read back as the double 7.0.
        if (sampleData.getData(DataType.DataKey.activityScore) instanceof Number) {
            FBS_SampleData.addActivityScore(fbb, ((Number) sampleData.getData(DataType.DataKey.activityScore)).doubleValue());
        }
        if (sampleData.hasData(DataType.DataKey.snr)) {
            FBS_SampleData.addSnr(fbb, (Double) sampleData.getData(DataType.DataKey.snr));
        }
        if (sampleData.hasData(DataType.DataKey.noise)) {
            FBS_SampleData.addNoise(fbb, (Integer) sampleData.getData(DataType.DataKey.noise));
        }
        if (sampleData.hasData(DataType.DataKey.posture)) {
            FBS_SampleData.addPosture(fbb, (Integer) sampleData.getData(DataType.DataKey.posture));
        }
        if (sampleData.hasData(DataType.DataKey.rawSkinTemperature)) {
            FBS_SampleData.addRawSkinTemperature(fbb, (Float) sampleData.getData(DataType.DataKey.rawSkinTemperature));
        }
        if (sampleData.hasData(DataType.DataKey.displayBodyTemperature)) {
            FBS_SampleData.addDisplayBodyTemperature(fbb, (Float) sampleData.getData(DataType.DataKey.displayBodyTemperature));
        }
        // Returns only the table offset; the caller must still place it in a vector or finish the
        // builder before any bytes exist.
        return FBS_SampleData.endFBS_SampleData(fbb);
    }

    /**
     * Builds a fresh map of every V1 value. Scalars and strings are put unconditionally, so a
     * field the writer skipped still yields a key holding the schema default, or null for a
     * string, while vectors and the ETE table are put only when present and non-empty. A record
     * written with only hr 72 comes back with hr 72, rr at its default, fwVer null and no ecg key.
     */
    public static Map<String, Object> deserializeExtras(FBS_SampleData fbsSampleData) {
        Map<String, Object> extras = new HashMap<>();
        extras.put(DataType.DataKey.time, fbsSampleData.time());
        extras.put(DataType.DataKey.receiveTime, fbsSampleData.receiveTime());
        extras.put(DataType.DataKey.sensorBlocks, fbsSampleData.sensorBlocks());
        extras.put(DataType.DataKey.leadOn, fbsSampleData.leadOn());
        extras.put(DataType.DataKey.crc, fbsSampleData.crc());
        extras.put(DataType.DataKey.flash, fbsSampleData.flash());
        extras.put(DataType.DataKey.activity, fbsSampleData.activity());
        extras.put(DataType.DataKey.magnification, fbsSampleData.magnification());
        // ecg is read through indexed accessors and the other vectors through their Vector views;
        // both copy each element into a new int[], so the map holds no reference into the buffer.
        if (fbsSampleData.ecgArrayLength() > 0) {
            int[] ecg = new int[fbsSampleData.ecgArrayLength()];
            for (int i = 0; i < ecg.length; i++) {
                ecg[i] = fbsSampleData.ecgArray(i);
            }
            extras.put(DataType.DataKey.ecg, ecg);
        }
        // The Vector views return null when the field was never written, hence the null check
        // before the length test.
        IntVector denoiseEcgArray = fbsSampleData.denoiseEcgArrayVector();
        if (denoiseEcgArray != null && denoiseEcgArray.length() > 0) {
            int[] denoiseEcg = new int[denoiseEcgArray.length()];
            for (int i = 0; i < denoiseEcg.length; i++) {
                denoiseEcg[i] = (int) denoiseEcgArray.get(i);
            }
            extras.put(DataType.DataKey.denoiseEcg, denoiseEcg);
        }
        // Motions go through deserializeMotion, so each comes back with a null offset.
        FBS_Motion.Vector accArrayVector = fbsSampleData.accArrayVector();
        if (accArrayVector != null && accArrayVector.length() > 0) {
            Motion[] motions = new Motion[accArrayVector.length()];
            for (int i = 0; i < motions.length; i++) {
                FBS_Motion m = accArrayVector.get(i);
                motions[i] = deserializeMotion(m);
            }
            extras.put(DataType.DataKey.acc, motions);
        }
        FBS_Motion.Vector accMinorArrayVector = fbsSampleData.accMinorArrayVector();
        if (accMinorArrayVector != null && accMinorArrayVector.length() > 0) {
            Motion[] motions = new Motion[accMinorArrayVector.length()];
            for (int i = 0; i < motions.length; i++) {
                FBS_Motion m = accMinorArrayVector.get(i);
                motions[i] = deserializeMotion(m);
            }
            extras.put(DataType.DataKey.accMinor, motions);
        }
        IntVector rriArray = fbsSampleData.rriArrayVector();
        if (rriArray != null && rriArray.length() > 0) {
            int[] rri = new int[rriArray.length()];
            for (int i = 0; i < rri.length; i++) {
                rri[i] = (int) rriArray.get(i);
            }
            extras.put(DataType.DataKey.rri, rri);
        }
        IntVector rwlArray = fbsSampleData.rwlArrayVector();
        if (rwlArray != null && rwlArray.length() > 0) {
            int[] rwl = new int[rwlArray.length()];
            for (int i = 0; i < rwl.length; i++) {
                rwl[i] = (int) rwlArray.get(i);
            }
            extras.put(DataType.DataKey.rwl, rwl);
        }
        IntVector accTimeOffsetArray = fbsSampleData.accTimeOffsetArrayVector();
        if (accTimeOffsetArray != null && accTimeOffsetArray.length() > 0) {
            int[] accOffset = new int[accTimeOffsetArray.length()];
            for (int i = 0; i < accOffset.length; i++) {
                accOffset[i] = (int) accTimeOffsetArray.get(i);
            }
            extras.put(DataType.DataKey.accOffset, accOffset);
        }
        extras.put(DataType.DataKey.rr, fbsSampleData.rr());
        extras.put(DataType.DataKey.hr, fbsSampleData.hr());
        extras.put(DataType.DataKey.rmssd, fbsSampleData.rmssd());
        extras.put(DataType.DataKey.bp, fbsSampleData.bp());
        extras.put(DataType.DataKey.avRR, fbsSampleData.avRR());
        extras.put(DataType.DataKey.temperature, fbsSampleData.temperature());
        // eteResult() is null when no nested table was written, so this key, unlike the scalars
        // around it, exists only for records that carried one.
        if (fbsSampleData.eteResult() != null) {
            ETEResult eteResult = deserializeEteResult(fbsSampleData.eteResult());
            extras.put(DataType.DataKey.eteResult, eteResult);
        }
        extras.put(DataType.DataKey.accAccuracy, fbsSampleData.accAccuracy());
        extras.put(DataType.DataKey.accFrequency, fbsSampleData.accFrequency());
        extras.put(DataType.DataKey.ecgFrequency, fbsSampleData.ecgFrequency());
        extras.put(DataType.DataKey.protocol, fbsSampleData.protocol());
        extras.put(DataType.DataKey.hwVer, fbsSampleData.hwVer());
        extras.put(DataType.DataKey.fwVer, fbsSampleData.fwVer());
        extras.put(DataType.DataKey.battery, fbsSampleData.battery());
        extras.put(DataType.DataKey.deviceBattery, fbsSampleData.deviceBattery());
        extras.put(DataType.DataKey.deviceInfo, fbsSampleData.deviceInfo());
        extras.put(DataType.DataKey.accTemperature, fbsSampleData.accTemperature());
        extras.put(DataType.DataKey.chipTemperature, fbsSampleData.chipTemperature());
        extras.put(DataType.DataKey.accActivity, fbsSampleData.accActivity());
        extras.put(DataType.DataKey.accStepOffset, fbsSampleData.accStepOffset());
        extras.put(DataType.DataKey.accStepTotal, fbsSampleData.accStepTotal());
        extras.put(DataType.DataKey.rssi, fbsSampleData.rssi());
        extras.put(DataType.DataKey.tempCompensation, fbsSampleData.tempCompensation());
        extras.put(DataType.DataKey.tempInCompensation, fbsSampleData.tempInCompensation());
        // The stored numbers go back through DataStreamMode.forNumber, undoing the getNumber() the
        // writer used.
        extras.put(DataType.DataKey.dataStreamMode, DataStreamMode.forNumber(fbsSampleData.dataStreamMode()));
        extras.put(DataType.DataKey.dataMode, DataStreamMode.forNumber(fbsSampleData.dataMode()));
        extras.put(DataType.DataKey.activityState, fbsSampleData.activityState());
        extras.put(DataType.DataKey.activityScore, fbsSampleData.activityScore());
        extras.put(DataType.DataKey.snr, fbsSampleData.snr());
        extras.put(DataType.DataKey.noise, fbsSampleData.noise());
        extras.put(DataType.DataKey.posture, fbsSampleData.posture());
        extras.put(DataType.DataKey.rawSkinTemperature, fbsSampleData.rawSkinTemperature());
        extras.put(DataType.DataKey.displayBodyTemperature, fbsSampleData.displayBodyTemperature());

        return extras;
    }
}

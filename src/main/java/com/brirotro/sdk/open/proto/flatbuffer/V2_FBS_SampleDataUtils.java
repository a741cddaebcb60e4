/*
 * Converts SampleData records, and the ETEResult and Motion values they carry, to and from
 * FlatBuffers bytes using the FBS_SampleData and FBS_SampleDataArray schemas. Serialization works
 * in two phases per record: every string, vector and small wrapper table is built first, then one
 * FBS_SampleData table is opened and the collected offsets and inline numbers are added to it.
 * Optional values are read from the record's data map by DataType.DataKey and written only when
 * present, and most scalars are wrapped in one-field tables so a reader can tell unset from zero.
 * Deserialization reads the root table back and rebuilds the extras map key by key. The array
 * forms put all records into one builder and wrap their offsets in a root vector.
 */
package com.brirotro.sdk.open.proto.flatbuffer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.IntVector;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.model.proto.flatbuffer.FBS_ETEResult;
import com.brirotro.sdk.model.proto.flatbuffer.FBS_Motion;
import com.brirotro.sdk.model.proto.flatbuffer.v2.FBS_Boolean;
import com.brirotro.sdk.model.proto.flatbuffer.v2.FBS_Double;
import com.brirotro.sdk.model.proto.flatbuffer.v2.FBS_Float;
import com.brirotro.sdk.model.proto.flatbuffer.v2.FBS_Integer;
import com.brirotro.sdk.model.proto.flatbuffer.v2.FBS_Long;
import com.brirotro.sdk.model.proto.flatbuffer.v2.FBS_SampleData;
import com.brirotro.sdk.model.proto.flatbuffer.v2.FBS_SampleDataArray;
import com.brirotro.sdk.vital.ete.ETEResult;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static helpers and no fields, so calls share no state; each call either creates its
 * own FlatBufferBuilder or works on one handed in by the caller.
 */
public class V2_FBS_SampleDataUtils {

    /**
     * Expects bytes whose root is FBS_SampleDataArray, as written by serializeSampleDataArray;
     * bytes from serializeSampleData have a different root and would be misread. ByteBuffer.wrap
     * shares buf rather than copying it. Each element is decoded into a new SampleData in vector
     * order, so output index i matches input index i, and an empty vector gives an empty array.
     */
    public static SampleData[] deserializeSampleDataArray(byte[] buf) {
        FBS_SampleDataArray fbsSampleDataArray = FBS_SampleDataArray.getRootAsFBS_SampleDataArray(ByteBuffer.wrap(buf));
        SampleData[] datas = new SampleData[fbsSampleDataArray.datasLength()];
        for (int i = 0; i < fbsSampleDataArray.datasLength(); i++) {
            // datas(i) is an accessor positioned inside buf; deserializeSampleData copies its
            // values out into the model.
            datas[i] = deserializeSampleData(fbsSampleDataArray.datas(i));
        }
        return datas;
    }

    /**
     * Counterpart of serializeSampleData: the root of buf must be a single FBS_SampleData table,
     * not the array wrapper.
     */
    public static SampleData deserializeSampleData(byte[] buf) {
        FBS_SampleData fbsSampleData = FBS_SampleData.getRootAsFBS_SampleData(ByteBuffer.wrap(buf));
        return deserializeSampleData(fbsSampleData);
    }

    /**
     * Copies the identity fields straight onto the model and merges every other value into extras
     * through deserializeExtras.
     */
    public static SampleData deserializeSampleData(FBS_SampleData fbsSampleData) {
        SampleData sampleData = new SampleData();
        sampleData.setId(fbsSampleData.id());
        sampleData.deviceID = fbsSampleData.deviceId();
        sampleData.deviceName = fbsSampleData.deviceName();
        sampleData.deviceSN = fbsSampleData.deviceSn();
        // The writer stores deviceModel.ordinal(), so inserting or reordering DeviceModel
        // constants shifts the numbers written from then on, and bytes written before that change
        // no longer line up with the enum.
        sampleData.deviceModel = DeviceModel.valueOf(fbsSampleData.deviceModel());
        sampleData.setTime(fbsSampleData.time());
        Map<String, Object> extras = deserializeExtras(fbsSampleData);
        // putAll replaces any entries already in extras that share a key with the decoded ones.
        sampleData.extras.putAll(extras);
        return sampleData;
    }

    /**
     * Field-by-field copy from the table into a new ETEResult. It mirrors serializeEteResult, so a
     * field added to one must be added to the other or it silently drops out of the round trip.
     */
    public static ETEResult deserializeEteResult(FBS_ETEResult result) {
        ETEResult eteResult = new ETEResult();
        eteResult.dataTimeStamp = result.dataTimeStamp();
        eteResult.ETEcorrectedHr = result.etecorrectedHr();
        eteResult.ETEartifactPercent = result.eteartifactPercent();
        eteResult.ETEminimalHr = result.eteminimalHr();
        eteResult.ETEmaximalHr = result.etemaximalHr();
        eteResult.ETEepoc = result.eteepoc();
        eteResult.ETEtrainingLoadPeak = result.etetrainingLoadPeak();
        eteResult.ETEtrainingEffect = result.etetrainingEffect();
        eteResult.ETEenergyExpenditure = result.eteenergyExpenditure();
        eteResult.ETEenergyExpenditureCumulative = result.eteenergyExpenditureCumulative();
        eteResult.ETEmaximalMET = result.etemaximalMet();
        eteResult.ETEmaximalMETminutes = result.etemaximalMetminutes();
        eteResult.ETErelaxStressIntensity = result.eterelaxStressIntensity();
        eteResult.ETEcurrentState = result.etecurrentState();
        eteResult.ETEstressBalance = result.etestressBalance();
        eteResult.ETErespirationRate = result.eterespirationRate();
        eteResult.ETEactivityScore = result.eteactivityScore();
        eteResult.ETEsleepQualityIndex = result.etesleepQualityIndex();
        eteResult.ETEmaxSleepQualityIndex = result.etemaxSleepQualityIndex();
        eteResult.ETEsleepStart = result.etesleepStart();
        eteResult.ETEsleepEnd = result.etesleepEnd();
        eteResult.ETEmaximalMETpercentage = result.etemaximalMetpercentage();
        eteResult.ETEmeanMAD = result.etemeanMad();
        eteResult.ETEsleepEndCandidate = result.etesleepEndCandidate();
        return eteResult;
    }

    /**
     * Only x, y and z are carried; the per-sample time offset is not part of FBS_Motion and is
     * attached afterwards by deserializeExtras from the separate offset vector.
     */
    public static Motion deserializeMotion(FBS_Motion motion) {
        return new Motion(motion.x(), motion.y(), motion.z());
    }

    /**
     * All records go into one builder, so the output is a single buffer. Each
     * serializeSampleDataForOffset call closes its own table before returning, which lets the next
     * record start, since FlatBuffers does not allow one object to be built while another is still
     * open. An empty input still yields a valid root holding a zero-length vector.
     */
    public static byte[] serializeSampleDataArray(SampleData[] datas) {
        FlatBufferBuilder fbb = new FlatBufferBuilder();
        int[] offsets = new int[datas.length];
        for (int i = 0; i < datas.length; i++) {
            offsets[i] = serializeSampleDataForOffset(fbb, datas[i]);
        }
        // The offsets vector must exist before the root table is started, for the same no-nesting
        // reason. It keeps the offsets in array order, so the reader sees the records in their
        // original order.
        int datasORC = FBS_SampleDataArray.createDatasVector(fbb, offsets);
        // Create the root
        FBS_SampleDataArray.startFBS_SampleDataArray(fbb);
        FBS_SampleDataArray.addDatas(fbb, datasORC);
        int root = FBS_SampleDataArray.endFBS_SampleDataArray(fbb);
        // finish records where the root table lies. sizedByteArray then copies out only the bytes
        // actually used, because the builder fills its buffer from the end backwards.
        fbb.finish(root);
        return fbb.sizedByteArray();
    }

    /**
     * Writes the ETE values as one table in a single call and returns its offset for the caller to
     * add to the enclosing table. The argument order must follow the createFBS_ETEResult parameter
     * order exactly, because neighbouring parameters of the same numeric type could be swapped
     * without a compile error. Must run before the enclosing table is started, as
     * serializeSampleDataForOffset does.
     */
    public static int serializeEteResult(FlatBufferBuilder builder, ETEResult eteResult) {
        return FBS_ETEResult.createFBS_ETEResult(
                builder,
                eteResult.dataTimeStamp,
                eteResult.ETEcorrectedHr,
                eteResult.ETEartifactPercent,
                eteResult.ETEminimalHr,
                eteResult.ETEmaximalHr,
                eteResult.ETEepoc,
                eteResult.ETEtrainingLoadPeak,
                eteResult.ETEtrainingEffect,
                eteResult.ETEenergyExpenditure,
                eteResult.ETEenergyExpenditureCumulative,
                eteResult.ETEmaximalMET,
                eteResult.ETEmaximalMETminutes,
                eteResult.ETErelaxStressIntensity,
                eteResult.ETEcurrentState,
                eteResult.ETEstressBalance,
                eteResult.ETErespirationRate,
                eteResult.ETEactivityScore,
                eteResult.ETEsleepQualityIndex,
                eteResult.ETEmaxSleepQualityIndex,
                eteResult.ETEsleepStart,
                eteResult.ETEsleepEnd,
                eteResult.ETEmaximalMETpercentage,
                eteResult.ETEmeanMAD,
                eteResult.ETEsleepEndCandidate
        );
    }

    /**
     * Builds one FBS_SampleData table inside fbb and returns its offset without finishing the
     * buffer, so the caller decides whether it becomes a root (serializeSampleData) or a vector
     * element (serializeSampleDataArray). Phase one, up to startTable, creates every string,
     * vector and wrapper table and keeps its offset in a nullable Integer, where null means
     * absent; phase two adds them. Values are cast to an exact boxed type, so a value of another
     * type under a key throws ClassCastException, except for activityScore and rr, which accept
     * two types.
     */
    public static int serializeSampleDataForOffset(FlatBufferBuilder fbb, SampleData data) {
        // deviceID is always written. Name and serial number below are skipped when
        // StringUtils.isEmpty reports them empty, so they read back as absent.
        int deviceId = fbb.createString(data.deviceID);

        Integer deviceName = null;
        if (!StringUtils.isEmpty(data.deviceName)) {
            deviceName = fbb.createString(data.deviceName);
        }
        Integer deviceSn = null;
        if (!StringUtils.isEmpty(data.deviceSN)) {
            deviceSn = fbb.createString(data.deviceSN);
        }

        Integer receiveTime = null;
        if (data.hasData(DataType.DataKey.receiveTime)) {
            // Scalars are not added directly. Each is wrapped in a one-field table so the reader
            // can test the accessor for null and tell a missing value apart from a stored zero;
            // the same pattern repeats for every optional scalar below.
            receiveTime = FBS_Long.createFBS_Long(fbb, (Long) data.getData(DataType.DataKey.receiveTime));
        }
        Integer sensorBlocks = null;
        if (data.hasData(DataType.DataKey.sensorBlocks)) {
            sensorBlocks = FBS_Long.createFBS_Long(fbb, (Long) data.getData(DataType.DataKey.sensorBlocks));
        }
        Integer leadOn = null;
        if (data.hasData(DataType.DataKey.leadOn)) {
            // Boolean flags use FBS_Boolean wrappers in the same way, so a stored false still
            // reads back as present.
            leadOn = FBS_Boolean.createFBS_Boolean(fbb, (Boolean) data.getData(DataType.DataKey.leadOn));
        }
        Integer crc = null;
        if (data.hasData(DataType.DataKey.crc)) {
            crc = FBS_Boolean.createFBS_Boolean(fbb, (Boolean) data.getData(DataType.DataKey.crc));
        }
        Integer flash = null;
        if (data.hasData(DataType.DataKey.flash)) {
            flash = FBS_Boolean.createFBS_Boolean(fbb, (Boolean) data.getData(DataType.DataKey.flash));
        }
        Integer activity = null;
        if (data.hasData(DataType.DataKey.activity)) {
            activity = FBS_Boolean.createFBS_Boolean(fbb, (Boolean) data.getData(DataType.DataKey.activity));
        }

        Integer activityState = null;
        if (data.hasData(DataType.DataKey.activityState)) {
            // activityState and the many Integer keys below expect exactly an Integer; a Long or
            // Short stored under them fails the cast.
            activityState = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.activityState));
        }
        Integer activityScore = null;
        if (data.hasData(DataType.DataKey.activityScore)) {
            // activityScore may arrive as a Double or an Integer. A Double is truncated toward
            // zero by intValue, so 87.9 becomes 87 and -2.7 becomes -2; an Integer is kept as it
            // is. On read it comes back as the integer held by the wrapper.
            Object obj = data.getData(DataType.DataKey.activityScore);
            Integer value = null;
            if (obj instanceof Double) {
                value = ((Double) obj).intValue();
            } else if (obj instanceof Integer) {
                value = (Integer) obj;
            }
            activityScore = FBS_Integer.createFBS_Integer(fbb, value);
        }
        Integer magnification = null;
        if (data.hasData(DataType.DataKey.magnification)) {
            magnification = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.magnification));
        }
        Integer ecgArray = null;
        if (data.hasData(DataType.DataKey.ecg)) {
            int[] ecg = (int[]) data.getData(DataType.DataKey.ecg);
            // A null or zero-length array produces no vector, so an empty ECG array reads back as
            // a missing key rather than an empty array. The same holds for every array key below.
            if (ecg != null && ecg.length > 0) {
                ecgArray = FBS_SampleData.createEcgArrayVector(fbb, ecg);
            }
        }

        Integer accArray = null;
        if (data.hasData(DataType.DataKey.acc)) {
            Motion[] accs = (Motion[]) data.getData(DataType.DataKey.acc);
            if (accs != null && accs.length > 0) {
                // Each Motion becomes its own FBS_Motion table, and the vector stores their
                // offsets, all built before any enclosing table is started. Only x, y and z are
                // written; timing travels through the separate accOffset key.
                int[] offsets = new int[accs.length];
                for (int i = 0; i < accs.length; i++) {
                    Motion item = accs[i];
                    offsets[i] = FBS_Motion.createFBS_Motion(fbb, item.getX(), item.getY(), item.getZ());
                }
                accArray = FBS_SampleData.createAccArrayVector(fbb, offsets);
            }
        }
        Integer accMinorArray = null;
        if (data.hasData(DataType.DataKey.accMinor)) {
            // The minor accelerometer samples are encoded the same way as acc, but on read they
            // get no time offsets.
            Motion[] accMinors = (Motion[]) data.getData(DataType.DataKey.accMinor);
            if (accMinors != null && accMinors.length > 0) {
                int[] offsets = new int[accMinors.length];
                for (int i = 0; i < accMinors.length; i++) {
                    Motion item = accMinors[i];
                    offsets[i] = FBS_Motion.createFBS_Motion(fbb, item.getX(), item.getY(), item.getZ());
                }
                accMinorArray = FBS_SampleData.createAccArrayVector(fbb, offsets);
            }
        }
        Integer accTimeOffsetArray = null;
        if (data.hasData(DataType.DataKey.accOffset)) {
            // The accOffset ints are written as their own vector. deserializeExtras pairs them
            // back with the acc samples by index and does not put this array into extras itself.
            int[] accOffset = (int[]) data.getData(DataType.DataKey.accOffset);
            if (accOffset != null && accOffset.length > 0) {
                accTimeOffsetArray = FBS_SampleData.createAccTimeOffsetArrayVector(fbb, accOffset);
            }
        }

        Integer rriArray = null;
        if (data.hasData(DataType.DataKey.rri)) {
            int[] rri = (int[]) data.getData(DataType.DataKey.rri);
            if (rri != null && rri.length > 0) {
                rriArray = FBS_SampleData.createRriArrayVector(fbb, rri);
            }
        }
        Integer rwlArray = null;
        if (data.hasData(DataType.DataKey.rwl)) {
            int[] rwl = (int[]) data.getData(DataType.DataKey.rwl);
            if (rwl != null && rwl.length > 0) {
                rwlArray = FBS_SampleData.createRwlArrayVector(fbb, rwl);
            }
        }
        Integer rr = null;
        if (data.hasData(DataType.DataKey.rr)) {
            // rr may be an Integer or a Float. The Integer cast is tried first; when it throws,
            // the value is taken as a Float and rounded with Math.round, so 812.5f becomes 813 and
            // 812.4f becomes 812.
            try {
                rr = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.rr));
            } catch (Exception e) {
                rr = FBS_Integer.createFBS_Integer(fbb, Math.round((Float) data.getData(DataType.DataKey.rr)));
            }
        }
        Integer hr = null;
        if (data.hasData(DataType.DataKey.hr)) {
            hr = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.hr));
        }

        Integer rmssd = null;
        if (data.hasData(DataType.DataKey.rmssd)) {
            rmssd = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.rmssd));
        }

        Integer bp = null;
        if (data.hasData(DataType.DataKey.bp)) {
            // bp is stored as a plain string offset rather than a wrapper; on read, a null from
            // the string accessor marks it absent.
            bp = fbb.createString((String) data.getData(DataType.DataKey.bp));
        }
        Integer avRR = null;
        if (data.hasData(DataType.DataKey.avRR)) {
            avRR = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.avRR));
        }

        Integer temperature = null;
        if (data.hasData(DataType.DataKey.temperature)) {
            // Temperatures use FBS_Float and must be stored as Float; a Double such as 36.5 rather
            // than 36.5f fails the cast.
            temperature = FBS_Float.createFBS_Float(fbb, (Float) data.getData(DataType.DataKey.temperature));
        }

        Integer eteResult = null;
        // The ETE result is a nested table, so it has to be built here in phase one; a null value
        // under the key is skipped.
        if (data.hasData(DataType.DataKey.EEAlgo)) {
            ETEResult eteResult1 = (ETEResult) data.getData(DataType.DataKey.EEAlgo);
            if (eteResult1 != null) {
                eteResult = serializeEteResult(fbb, eteResult1);
            }
        }
        Integer accAccuracy = null;
        if (data.hasData(DataType.DataKey.accAccuracy)) {
            accAccuracy = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.accAccuracy));
        }
        Integer ecgFrequency = null;
        if (data.hasData(DataType.DataKey.ecgFrequency)) {
            ecgFrequency = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.ecgFrequency));
        }
        Integer accFrequency = null;
        if (data.hasData(DataType.DataKey.accFrequency)) {
            accFrequency = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.accFrequency));
        }

        Integer protocol = null;
        if (data.hasData(DataType.DataKey.protocol)) {
            // protocol, hwVer, fwVer and deviceInfo are plain strings written only when their key
            // exists. deserializeExtras puts these keys unconditionally, so after a round trip
            // they are present with a null value if they were never set.
            protocol = fbb.createString((String) data.getData(DataType.DataKey.protocol));
        }
        Integer hwVer = null;
        if (data.hasData(DataType.DataKey.hwVer)) {
            hwVer = fbb.createString((String) data.getData(DataType.DataKey.hwVer));
        }
        Integer fwVer = null;
        if (data.hasData(DataType.DataKey.fwVer)) {
            fwVer = fbb.createString((String) data.getData(DataType.DataKey.fwVer));
        }
        Integer battery = null;
        if (data.hasData(DataType.DataKey.battery)) {
            battery = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.battery));
        }
        Integer deviceBattery = null;
        if (data.hasData(DataType.DataKey.deviceBattery)) {
            deviceBattery = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.deviceBattery));
        }
        Integer deviceInfo = null;
        if (data.hasData(DataType.DataKey.deviceInfo)) {
            deviceInfo = fbb.createString((String) data.getData(DataType.DataKey.deviceInfo));
        }
        Integer accTemperature = null;
        if (data.hasData(DataType.DataKey.accTemperature)) {
            accTemperature = FBS_Float.createFBS_Float(fbb, (Float) data.getData(DataType.DataKey.accTemperature));
        }
        Integer chipTemperature = null;
        if (data.hasData(DataType.DataKey.chipTemperature)) {
            chipTemperature = FBS_Float.createFBS_Float(fbb, (Float) data.getData(DataType.DataKey.chipTemperature));
        }
        Integer accActivity = null;
        if (data.hasData(DataType.DataKey.accActivity)) {
            accActivity = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.accActivity));
        }
        Integer accStepOffset = null;
        if (data.hasData(DataType.DataKey.accStepOffset)) {
            accStepOffset = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.accStepOffset));
        }
        Integer accStepTotal = null;
        if (data.hasData(DataType.DataKey.accStepTotal)) {
            accStepTotal = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.accStepTotal));
        }
        Integer rssi = null;
        if (data.hasData(DataType.DataKey.rssi)) {
            rssi = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.rssi));
        }
        // The two stream modes need no object in the buffer. Only the enum reference is kept here,
        // and its getNumber value is added inline as a scalar in phase two.
        DataStreamMode dataStreamMode = null;
        if (data.hasData(DataType.DataKey.dataStreamMode)) {
            dataStreamMode = (DataStreamMode) data.getData(DataType.DataKey.dataStreamMode);
        }
        DataStreamMode dataMode = null;
        if (data.hasData(DataType.DataKey.dataMode)) {
            dataMode = (DataStreamMode) data.getData(DataType.DataKey.dataMode);
        }
        Integer tempCompensation = null;
        if (data.hasData(DataType.DataKey.tempCompensation)) {
            tempCompensation = FBS_Float.createFBS_Float(fbb, (Float) data.getData(DataType.DataKey.tempCompensation));
        }
        Integer tempInCompensation = null;
        if (data.hasData(DataType.DataKey.tempInCompensation)) {
            tempInCompensation = FBS_Float.createFBS_Float(fbb, (Float) data.getData(DataType.DataKey.tempInCompensation));
        }
        Integer denoiseEcgArray = null;
        if (data.hasData(DataType.DataKey.denoiseEcg)) {
            int[] ecg = (int[]) data.getData(DataType.DataKey.denoiseEcg);
            if (ecg != null && ecg.length > 0) {
                denoiseEcgArray = FBS_SampleData.createDenoiseEcgArrayVector(fbb, ecg);
            }
        }

        Integer snr = null;
        if (data.hasData(DataType.DataKey.snr)) {
            // snr is the only value wrapped in FBS_Double, so it must be stored as a Double; a
            // Float under this key fails the cast.
            snr = FBS_Double.createFBS_Double(fbb, (Double) data.getData(DataType.DataKey.snr));
        }
        Integer noise = null;
        if (data.hasData(DataType.DataKey.noise)) {
            noise = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.noise));
        }
        Integer posture = null;
        if (data.hasData(DataType.DataKey.posture)) {
            posture = FBS_Integer.createFBS_Integer(fbb, (Integer) data.getData(DataType.DataKey.posture));
        }
        Integer rawSkinTemperature = null;
        if (data.hasData(DataType.DataKey.rawSkinTemperature)) {
            rawSkinTemperature = FBS_Float.createFBS_Float(fbb, (Float) data.getData(DataType.DataKey.rawSkinTemperature));
        }
        Integer displayBodyTemperature = null;
        if (data.hasData(DataType.DataKey.displayBodyTemperature)) {
            displayBodyTemperature = FBS_Float.createFBS_Float(fbb, (Float) data.getData(DataType.DataKey.displayBodyTemperature));
        }
        // FBS_SampleData table has 55 fields
        fbb.startTable(55);
        // From here until endFBS_SampleData nothing may be created in the builder, only fields
        // added, which is why every offset above was built first. The order in which fields are
        // added does not change how the table is read. id is added unconditionally.
        FBS_SampleData.addId(fbb, data.id);
        FBS_SampleData.addDeviceId(fbb, deviceId);
        if (deviceName != null)
            FBS_SampleData.addDeviceName(fbb, deviceName);
        if (deviceSn != null)
            FBS_SampleData.addDeviceSn(fbb, deviceSn);
        // A null model leaves the field out, so the reader gets the schema default for it.
        DeviceModel deviceModel = data.deviceModel;
        if (deviceModel != null)
            FBS_SampleData.addDeviceModel(fbb, deviceModel.ordinal());
        // A null time leaves the field out. deserializeExtras still puts time into extras, using
        // the schema default returned by the accessor.
        Long time = data.time;
        if (time != null)
            FBS_SampleData.addTime(fbb, time);
        if (receiveTime != null) {
            FBS_SampleData.addReceiveTime(fbb, receiveTime);
        }
        if (sensorBlocks != null) {
            FBS_SampleData.addSensorBlocks(fbb, sensorBlocks);
        }
        if (leadOn != null) {
            FBS_SampleData.addLeadOn(fbb, leadOn);
        }
        if (crc != null) {
            FBS_SampleData.addCrc(fbb, crc);
        }
        if (flash != null) {
            FBS_SampleData.addFlash(fbb, flash);
        }
        if (activity != null) {
            FBS_SampleData.addActivity(fbb, activity);
        }
        if (activityState != null) {
            FBS_SampleData.addActivityState(fbb, activityState);
        }
        if (activityScore != null) {
            FBS_SampleData.addActivityScore(fbb, activityScore);
        }
        if (magnification != null) {
            FBS_SampleData.addMagnification(fbb, magnification);
        }
        if (ecgArray != null) {
            FBS_SampleData.addEcgArray(fbb, ecgArray);
        }
        if (accArray != null) {
            FBS_SampleData.addAccArray(fbb, accArray);
        }
        if (accMinorArray != null) {
            FBS_SampleData.addAccMinorArray(fbb, accMinorArray);
        }
        if (accTimeOffsetArray != null) {
            FBS_SampleData.addAccTimeOffsetArray(fbb, accTimeOffsetArray);
        }
        if (rriArray != null) {
            FBS_SampleData.addRriArray(fbb, rriArray);
        }
        if (rwlArray != null) {
            FBS_SampleData.addRwlArray(fbb, rwlArray);
        }
        if (rr != null) {
            FBS_SampleData.addRr(fbb, rr);
        }
        if (hr != null) {
            FBS_SampleData.addHr(fbb, hr);
        }
        if (rmssd != null) {
            FBS_SampleData.addRmssd(fbb, rmssd);
        }
        if (bp != null) {
            FBS_SampleData.addBp(fbb, bp);
        }
        if (avRR != null) {
            FBS_SampleData.addAvRr(fbb, avRR);
        }
        if (temperature != null) {
            FBS_SampleData.addTemperature(fbb, temperature);
        }
        if (eteResult != null) {
            FBS_SampleData.addEteResult(fbb, eteResult);
        }
        if (accAccuracy != null) {
            FBS_SampleData.addAccAccuracy(fbb, accAccuracy);
        }
        if (ecgFrequency != null) {
            FBS_SampleData.addEcgFrequency(fbb, ecgFrequency);
        }
        if (accFrequency != null) {
            FBS_SampleData.addAccFrequency(fbb, accFrequency);
        }
        if (protocol != null) {
            FBS_SampleData.addProtocol(fbb, protocol);
        }
        if (hwVer != null) {
            FBS_SampleData.addHwVer(fbb, hwVer);
        }
        if (fwVer != null) {
            FBS_SampleData.addFwVer(fbb, fwVer);
        }
        if (battery != null) {
            FBS_SampleData.addBattery(fbb, battery);
        }
        if (deviceBattery != null) {
            FBS_SampleData.addDeviceBattery(fbb, deviceBattery);
        }
        if (deviceInfo != null) {
            FBS_SampleData.addDeviceInfo(fbb, deviceInfo);
        }
        if (accTemperature != null) {
            FBS_SampleData.addAccTemperature(fbb, accTemperature);
        }
        if (chipTemperature != null) {
            FBS_SampleData.addChipTemperature(fbb, chipTemperature);
        }
        if (accActivity != null) {
            FBS_SampleData.addAccActivity(fbb, accActivity);
        }
        if (accStepOffset != null) {
            FBS_SampleData.addAccStepOffset(fbb, accStepOffset);
        }
        if (accStepTotal != null) {
            FBS_SampleData.addAccStepTotal(fbb, accStepTotal);
        }
        if (rssi != null) {
            FBS_SampleData.addRssi(fbb, rssi);
        }
        if (dataStreamMode != null) {
            // Only the number is stored. deserializeExtras treats a stored 0 as absent, so a mode
            // whose getNumber is 0 is written here but produces no key on read; the same applies
            // to dataMode below.
            FBS_SampleData.addDataStreamMode(fbb, dataStreamMode.getNumber());
        }
        if (dataMode != null) {
            FBS_SampleData.addDataMode(fbb, dataMode.getNumber());
        }
        if (tempCompensation != null) {
            FBS_SampleData.addTempCompensation(fbb, tempCompensation);
        }
        if (tempInCompensation != null) {
            FBS_SampleData.addTempInCompensation(fbb, tempInCompensation);
        }
        if (denoiseEcgArray != null) {
            FBS_SampleData.addDenoiseEcgArray(fbb, denoiseEcgArray);
        }
        if (snr != null) {
            FBS_SampleData.addSnr(fbb, snr);
        }
        if (noise != null) {
            FBS_SampleData.addNoise(fbb, noise);
        }
        if (posture != null) {
            FBS_SampleData.addPosture(fbb, posture);
        }
        if (rawSkinTemperature != null) {
            FBS_SampleData.addRawSkinTemperature(fbb, rawSkinTemperature);
        }
        if (displayBodyTemperature != null) {
            FBS_SampleData.addDisplayBodyTemperature(fbb, displayBodyTemperature);
        }
        // Returns the table's offset within fbb. The buffer is not finished, so this offset only
        // has meaning in the same builder.
        return FBS_SampleData.endFBS_SampleData(fbb);
    }

    /**
     * Single-record form: the record's table becomes the root, so these bytes must be read with
     * deserializeSampleData(byte[]), not with the array reader.
     */
    public static byte[] serializeSampleData(SampleData data) {
        FlatBufferBuilder fbb = new FlatBufferBuilder();
        int root = V2_FBS_SampleDataUtils.serializeSampleDataForOffset(fbb, data);
        fbb.finish(root);
        return fbb.sizedByteArray();
    }

    /**
     * Rebuilds the extras map from a decoded table using the same keys the writer read. Wrapper
     * tables are null-checked and unwrapped with value(), so absent values leave no key, while
     * time, protocol, hwVer, fwVer and deviceInfo are put unconditionally. Vectors are copied
     * element by element into fresh Java arrays, so the map holds no views into the buffer.
     */
    public static Map<String, Object> deserializeExtras(FBS_SampleData message) {
        Map<String, Object> extras = new HashMap<>();
        // time is a plain scalar, so a missing value cannot be detected and the schema default is
        // stored instead.
        extras.put(DataType.DataKey.time, message.time());
        if (message.receiveTime() != null) {
            extras.put(DataType.DataKey.receiveTime, message.receiveTime().value());
        }
        if (message.sensorBlocks() != null) {
            extras.put(DataType.DataKey.sensorBlocks, message.sensorBlocks().value());
        }
        if (message.leadOn() != null) {
            extras.put(DataType.DataKey.leadOn, message.leadOn().value());
        }
        if (message.crc() != null) {
            extras.put(DataType.DataKey.crc, message.crc().value());
        }
        if (message.flash() != null) {
            extras.put(DataType.DataKey.flash, message.flash().value());
        }
        if (message.activity() != null) {
            extras.put(DataType.DataKey.activity, message.activity().value());
        }
        if (message.activityState() != null) {
            extras.put(DataType.DataKey.activityState, message.activityState().value());
        }
        if (message.activityScore() != null) {
            extras.put(DataType.DataKey.activityScore, message.activityScore().value());
        }
        if (message.magnification() != null) {
            extras.put(DataType.DataKey.magnification, message.magnification().value());
        }

        // Zero-length vectors are skipped like null ones, matching the writer, which never emits
        // an empty vector.
        IntVector ecgVector = message.ecgArrayVector();
        if (ecgVector != null && ecgVector.length() > 0) {
            int[] ecgArray = new int[ecgVector.length()];
            for (int i = 0; i < ecgVector.length(); i++) {
                ecgArray[i] = ecgVector.get(i);
            }
            extras.put(DataType.DataKey.ecg, ecgArray);
        }
        // Offsets are decoded first so they can be attached to the acc samples below; they are not
        // stored under a key of their own.
        int[] accTimeOffsetArray = null;
        IntVector accTimeOffsetVector = message.accTimeOffsetArrayVector();
        if (accTimeOffsetVector != null && accTimeOffsetVector.length() > 0) {
            accTimeOffsetArray = new int[accTimeOffsetVector.length()];
            for (int i = 0; i < accTimeOffsetVector.length(); i++) {
                accTimeOffsetArray[i] = accTimeOffsetVector.get(i);
            }
        }
        FBS_Motion.Vector accVector = message.accArrayVector();
        if (accVector != null && accVector.length() > 0) {
            Motion[] accArray = new Motion[accVector.length()];
            if (accTimeOffsetArray != null) {
                // Samples and offsets are paired by index up to the shorter length. With 10
                // samples and 8 offsets, samples 0 to 7 get offsets, and samples 8 and 9 keep the
                // offset a freshly built Motion starts with.
                int minLength = Math.min(accArray.length, accTimeOffsetArray.length);
                for (int i = 0; i < accVector.length(); i++) {
                    Motion acc = deserializeMotion(accVector.get(i));
                    accArray[i] = acc;
                    if (i < minLength) {
                        acc.setOffset(accTimeOffsetArray[i]);
                    }
                }
            } else {
                for (int i = 0; i < accVector.length(); i++) {
                    Motion acc = deserializeMotion(accVector.get(i));
                    accArray[i] = acc;
                }
            }
            extras.put(DataType.DataKey.acc, accArray);
        }
        // Minor samples are decoded without offsets, even when an offset vector is present.
        FBS_Motion.Vector accMinorVector = message.accMinorArrayVector();
        if (accMinorVector != null && accMinorVector.length() > 0) {
            Motion[] accMinorArray = new Motion[accMinorVector.length()];
            for (int i = 0; i < accMinorVector.length(); i++) {
                Motion acc = deserializeMotion(accMinorVector.get(i));
                accMinorArray[i] = acc;
            }
            extras.put(DataType.DataKey.accMinor, accMinorArray);
        }

        IntVector rriVector = message.rriArrayVector();
        if (rriVector != null && rriVector.length() > 0) {
            int[] rriArray = new int[rriVector.length()];
            for (int i = 0; i < rriVector.length(); i++) {
                rriArray[i] = rriVector.get(i);
            }
            extras.put(DataType.DataKey.rri, rriArray);
        }
        IntVector rwlVector = message.rwlArrayVector();
        if (rwlVector != null && rwlVector.length() > 0) {
            int[] rwlArray = new int[rwlVector.length()];
            for (int i = 0; i < rwlVector.length(); i++) {
                rwlArray[i] = rwlVector.get(i);
            }
            extras.put(DataType.DataKey.rwl, rwlArray);
        }
        if (message.rr() != null) {
            // rr always reads back as the wrapped integer, even when a Float was written, because
            // the writer rounded it.
            extras.put(DataType.DataKey.rr, message.rr().value());
        }
        if (message.hr() != null) {
            extras.put(DataType.DataKey.hr, message.hr().value());
        }
        if (message.rmssd() != null) {
            extras.put(DataType.DataKey.rmssd, message.rmssd().value());
        }

        // bp is a plain string, so its accessor result is itself the presence test.
        if (message.bp() != null) {
            extras.put(DataType.DataKey.bp, message.bp());
        }
        if (message.avRr() != null) {
            extras.put(DataType.DataKey.avRR, message.avRr().value());
        }
        if (message.temperature() != null) {
            extras.put(DataType.DataKey.temperature, message.temperature().value());
        }
        if (message.eteResult() != null) {
            // The nested ETE table is copied into a new ETEResult rather than kept as an accessor
            // into the buffer.
            extras.put(DataType.DataKey.EEAlgo, deserializeEteResult(message.eteResult()));
        }
        if (message.accAccuracy() != null) {
            extras.put(DataType.DataKey.accAccuracy, message.accAccuracy().value());
        }
        if (message.ecgFrequency() != null) {
            extras.put(DataType.DataKey.ecgFrequency, message.ecgFrequency().value());
        }
        if (message.accFrequency() != null) {
            extras.put(DataType.DataKey.accFrequency, message.accFrequency().value());
        }
        // Put without a presence check. When the field was never written, the string accessor
        // yields null, and HashMap stores the key with a null value, so containsKey is true even
        // though nothing was written. hwVer, fwVer and deviceInfo behave the same way.
        extras.put(DataType.DataKey.protocol, message.protocol());

        extras.put(DataType.DataKey.hwVer, message.hwVer());
        extras.put(DataType.DataKey.fwVer, message.fwVer());
        if (message.battery() != null) {
            extras.put(DataType.DataKey.battery, message.battery().value());
        }
        if (message.deviceBattery() != null) {
            extras.put(DataType.DataKey.deviceBattery, message.deviceBattery().value());
        }
        extras.put(DataType.DataKey.deviceInfo, message.deviceInfo());
        if (message.accTemperature() != null) {
            extras.put(DataType.DataKey.accTemperature, message.accTemperature().value());
        }
        if (message.chipTemperature() != null) {
            extras.put(DataType.DataKey.chipTemperature, message.chipTemperature().value());
        }
        if (message.accActivity() != null) {
            extras.put(DataType.DataKey.accActivity, message.accActivity().value());
        }
        if (message.accStepOffset() != null) {
            extras.put(DataType.DataKey.accStepOffset, message.accStepOffset().value());
        }
        if (message.accStepTotal() != null) {
            extras.put(DataType.DataKey.accStepTotal, message.accStepTotal().value());
        }
        if (message.rssi() != null) {
            extras.put(DataType.DataKey.rssi, message.rssi().value());
        }
        // The stream modes are inline numbers, so 0 is the only absence marker. forNumber maps any
        // other stored number back to a DataStreamMode; dataMode below works the same way.
        if (message.dataStreamMode() != 0) {
            extras.put(DataType.DataKey.dataStreamMode, DataStreamMode.forNumber(message.dataStreamMode()));
        }
        if (message.dataMode() != 0) {
            extras.put(DataType.DataKey.dataMode, DataStreamMode.forNumber(message.dataMode()));
        }
        if (message.tempCompensation() != null) {
            extras.put(DataType.DataKey.tempCompensation, message.tempCompensation().value());
        }
        if (message.tempInCompensation() != null) {
            extras.put(DataType.DataKey.tempInCompensation, message.tempInCompensation().value());
        }
        // Decoded the same way as the raw ECG vector and stored under its own key.
        IntVector denoiseEcgVector = message.denoiseEcgArrayVector();
        if (denoiseEcgVector != null && denoiseEcgVector.length() > 0) {
            int[] denoiseEcgArray = new int[denoiseEcgVector.length()];
            for (int i = 0; i < denoiseEcgVector.length(); i++) {
                denoiseEcgArray[i] = denoiseEcgVector.get(i);
            }
            extras.put(DataType.DataKey.denoiseEcg, denoiseEcgArray);
        }
        if (message.snr() != null) {
            extras.put(DataType.DataKey.snr, message.snr().value());
        }
        if (message.noise() != null) {
            extras.put(DataType.DataKey.noise, message.noise().value());
        }
        if (message.posture() != null) {
            extras.put(DataType.DataKey.posture, message.posture().value());
        }
        if (message.rawSkinTemperature() != null) {
            extras.put(DataType.DataKey.rawSkinTemperature, message.rawSkinTemperature().value());
        }
        if (message.displayBodyTemperature() != null) {
            extras.put(DataType.DataKey.displayBodyTemperature, message.displayBodyTemperature().value());
        }
        return extras;
    }
}

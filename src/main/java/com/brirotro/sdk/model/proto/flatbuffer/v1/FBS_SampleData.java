/*
 * Reads and writes one sample record in FlatBuffers binary form: a table of 53 slots holding
 * scalars, strings, int vectors, two vectors of FBS_Motion tables and one FBS_ETEResult sub-table.
 * Reading starts with getRootAsFBS_SampleData, which points an instance at the root table; each
 * accessor then looks up its slot in that table's vtable and returns a type default when the slot
 * is missing. Writing runs the other way: strings, vectors and sub-tables are built first and
 * yield offsets, then startFBS_SampleData, the add methods and endFBS_SampleData (or
 * createFBS_SampleData in one call) build the table, and a finish method records it as the root.
 * An instance holds only a buffer and a position, so re-assigning it reuses it for another table.
 */
package com.brirotro.sdk.model.proto.flatbuffer.v1;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.IntVector;
import com.google.flatbuffers.Table;
import com.brirotro.sdk.model.proto.flatbuffer.FBS_ETEResult;
import com.brirotro.sdk.model.proto.flatbuffer.FBS_Motion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Table supplies bb, bb_pos and the vtable helpers used below; an instance is a view that reads
 * fields straight from the buffer on each call rather than holding copies of them.
 */
public final class FBS_SampleData extends Table {

    /**
     * Calls a runtime method whose name carries the FlatBuffers version this layout targets; if
     * the library on the classpath lacks that method, the call fails at link time with
     * NoSuchMethodError instead of data being misread later.
     */
    public static void ValidateVersion() {
        Constants.FLATBUFFERS_2_0_8();
    }

    /**
     * Allocates a fresh view on each call; the two-argument form lets a caller reuse one instance
     * across many buffers.
     */
    public static FBS_SampleData getRootAsFBS_SampleData(ByteBuffer _bb) {
        return getRootAsFBS_SampleData(_bb, new FBS_SampleData());
    }

    public static FBS_SampleData getRootAsFBS_SampleData(ByteBuffer _bb, FBS_SampleData obj) {
        // Sets little-endian order on the caller's buffer itself, so the buffer keeps that order
        // after this returns; FlatBuffers data is always little-endian.
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // The 32-bit int at the current position is the root offset, relative to that position:
        // position 16 holding 24 puts the table at 40. A size-prefixed buffer must have its 4-byte
        // prefix skipped first, or the size would be read as the root offset.
        return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb));
    }

    /**
     * Delegates to Table.__reset, which records the buffer and table start and locates the vtable
     * that every later __offset call consults.
     */
    public void __init(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
    }

    /**
     * Returns this so one instance can be re-pointed in a loop without allocating; whatever table
     * it viewed before is forgotten.
     */
    public FBS_SampleData __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    /**
     * The number passed to __offset is 4 plus twice the field index, so 4 is field 0 (matching
     * addId) and 108 further down is field 52. __offset returns 0 when the vtable has no entry,
     * including when the writer skipped a value equal to its default, so an absent id and a stored
     * 0 read the same.
     */
    public long id() {
        int o = __offset(4);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    /**
     * Returns null rather than an empty string when the field is absent; __string follows the
     * stored offset and decodes the bytes as UTF-8.
     */
    public String deviceId() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    /**
     * Gives the string's raw bytes as a buffer slice with element size 1, skipping UTF-8 decoding.
     */
    public ByteBuffer deviceIdAsByteBuffer() {
        return __vector_as_bytebuffer(6, 1);
    }

    /**
     * Fills the buffer passed in instead of allocating a new slice.
     */
    public ByteBuffer deviceIdInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 6, 1);
    }

    public String deviceName() {
        int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer deviceNameAsByteBuffer() {
        return __vector_as_bytebuffer(8, 1);
    }

    public ByteBuffer deviceNameInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 8, 1);
    }

    public String deviceSN() {
        int o = __offset(10);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer deviceSNAsByteBuffer() {
        return __vector_as_bytebuffer(10, 1);
    }

    public ByteBuffer deviceSNInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 10, 1);
    }

    public int deviceModel() {
        int o = __offset(12);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public long time() {
        int o = __offset(14);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public long receiveTime() {
        int o = __offset(16);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    /**
     * Any nonzero byte reads as true; an absent field reads as false, the same as a stored false.
     */
    public boolean leadOn() {
        int o = __offset(18);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    public boolean crc() {
        int o = __offset(20);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    public boolean flash() {
        int o = __offset(22);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    public boolean activity() {
        int o = __offset(24);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    /**
     * Stored as a 16-bit short; masking with 0xFFFF reads it unsigned, so results range from 0 to
     * 65535 and a stored -1 comes back as 65535.
     */
    public int activityState() {
        int o = __offset(26);
        return o != 0 ? bb.getShort(o + bb_pos) & 0xFFFF : 0;
    }

    public double activityScore() {
        int o = __offset(28);
        return o != 0 ? bb.getDouble(o + bb_pos) : 0.0;
    }

    public int magnification() {
        int o = __offset(30);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Element j sits j*4 bytes after the element start returned by __vector; j is not checked
     * against ecgArrayLength here, so callers keep 0 <= j < length. A missing vector gives 0 for
     * every j.
     */
    public int ecgArray(int j) {
        int o = __offset(32);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    /**
     * Returns 0 both for a missing vector and for an empty one, so the two cases look alike to
     * callers.
     */
    public int ecgArrayLength() {
        int o = __offset(32);
        return o != 0 ? __vector_len(o) : 0;
    }

    /**
     * Slice over the vector's raw little-endian ints, 4 bytes per element, without copying them
     * into an int array.
     */
    public ByteBuffer ecgArrayAsByteBuffer() {
        return __vector_as_bytebuffer(32, 4);
    }

    public ByteBuffer ecgArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 32, 4);
    }

    /**
     * Allocates a new FBS_Motion for each call; loops over many elements do better with the
     * overload that takes a reused instance.
     */
    public FBS_Motion accArray(int j) {
        return accArray(new FBS_Motion(), j);
    }

    /**
     * Unlike the int vectors, each 4-byte element here is an offset; __indirect adds it to the
     * element's own position to reach the FBS_Motion table. Returns null when the vector is
     * absent, and obj re-pointed otherwise.
     */
    public FBS_Motion accArray(FBS_Motion obj, int j) {
        int o = __offset(34);
        return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int accArrayLength() {
        int o = __offset(34);
        return o != 0 ? __vector_len(o) : 0;
    }

    public FBS_Motion.Vector accArrayVector() {
        return accArrayVector(new FBS_Motion.Vector());
    }

    /**
     * Wraps the whole vector so elements can be fetched through FBS_Motion.Vector; 4 is the size
     * of each stored offset, not of a motion record.
     */
    public FBS_Motion.Vector accArrayVector(FBS_Motion.Vector obj) {
        int o = __offset(34);
        return o != 0 ? obj.__assign(__vector(o), 4, bb) : null;
    }

    public FBS_Motion accMinorArray(int j) {
        return accMinorArray(new FBS_Motion(), j);
    }

    /**
     * Same layout and rules as accArray, read from slot 36 (field 16) instead of slot 34.
     */
    public FBS_Motion accMinorArray(FBS_Motion obj, int j) {
        int o = __offset(36);
        return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int accMinorArrayLength() {
        int o = __offset(36);
        return o != 0 ? __vector_len(o) : 0;
    }

    public FBS_Motion.Vector accMinorArrayVector() {
        return accMinorArrayVector(new FBS_Motion.Vector());
    }

    public FBS_Motion.Vector accMinorArrayVector(FBS_Motion.Vector obj) {
        int o = __offset(36);
        return o != 0 ? obj.__assign(__vector(o), 4, bb) : null;
    }

    /**
     * Read the same way as ecgArray, from slot 38; j must stay below accTimeOffsetArrayLength.
     */
    public int accTimeOffsetArray(int j) {
        int o = __offset(38);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int accTimeOffsetArrayLength() {
        int o = __offset(38);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector accTimeOffsetArrayVector() {
        return accTimeOffsetArrayVector(new IntVector());
    }

    /**
     * Returns null, not an empty IntVector, when the field is absent, so check for null before
     * asking its length.
     */
    public IntVector accTimeOffsetArrayVector(IntVector obj) {
        int o = __offset(38);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    public ByteBuffer accTimeOffsetArrayAsByteBuffer() {
        return __vector_as_bytebuffer(38, 4);
    }

    public ByteBuffer accTimeOffsetArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 38, 4);
    }

    public int rriArray(int j) {
        int o = __offset(40);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int rriArrayLength() {
        int o = __offset(40);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector rriArrayVector() {
        return rriArrayVector(new IntVector());
    }

    public IntVector rriArrayVector(IntVector obj) {
        int o = __offset(40);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    public ByteBuffer rriArrayAsByteBuffer() {
        return __vector_as_bytebuffer(40, 4);
    }

    public ByteBuffer rriArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 40, 4);
    }

    public int rwlArray(int j) {
        int o = __offset(42);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int rwlArrayLength() {
        int o = __offset(42);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector rwlArrayVector() {
        return rwlArrayVector(new IntVector());
    }

    public IntVector rwlArrayVector(IntVector obj) {
        int o = __offset(42);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    public ByteBuffer rwlArrayAsByteBuffer() {
        return __vector_as_bytebuffer(42, 4);
    }

    public ByteBuffer rwlArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 42, 4);
    }

    public int rr() {
        int o = __offset(44);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int hr() {
        int o = __offset(46);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int rmssd() {
        int o = __offset(48);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Kept as a string rather than a number, so any parsing of it is left to the caller; null when
     * absent.
     */
    public String bp() {
        int o = __offset(50);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer bpAsByteBuffer() {
        return __vector_as_bytebuffer(50, 1);
    }

    public ByteBuffer bpInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 50, 1);
    }

    public int avRR() {
        int o = __offset(52);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * A missing float reads as 0.0f, the same as a stored 0.0f.
     */
    public float temperature() {
        int o = __offset(54);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    public FBS_ETEResult eteResult() {
        return eteResult(new FBS_ETEResult());
    }

    /**
     * A single nested table: __indirect follows the offset stored in the field itself rather than
     * in a vector element. Returns null when absent; otherwise obj is re-pointed and returned.
     */
    public FBS_ETEResult eteResult(FBS_ETEResult obj) {
        int o = __offset(56);
        return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null;
    }

    public int accAccuracy() {
        int o = __offset(58);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int ecgFrequency() {
        int o = __offset(60);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int accFrequency() {
        int o = __offset(62);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public String protocol() {
        int o = __offset(64);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer protocolAsByteBuffer() {
        return __vector_as_bytebuffer(64, 1);
    }

    public ByteBuffer protocolInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 64, 1);
    }

    public String hwVer() {
        int o = __offset(66);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer hwVerAsByteBuffer() {
        return __vector_as_bytebuffer(66, 1);
    }

    public ByteBuffer hwVerInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 66, 1);
    }

    public String fwVer() {
        int o = __offset(68);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer fwVerAsByteBuffer() {
        return __vector_as_bytebuffer(68, 1);
    }

    public ByteBuffer fwVerInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 68, 1);
    }

    public int battery() {
        int o = __offset(70);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int deviceBattery() {
        int o = __offset(72);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public String deviceInfo() {
        int o = __offset(74);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer deviceInfoAsByteBuffer() {
        return __vector_as_bytebuffer(74, 1);
    }

    public ByteBuffer deviceInfoInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 74, 1);
    }

    public float accTemperature() {
        int o = __offset(76);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    public float chipTemperature() {
        int o = __offset(78);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    public int accActivity() {
        int o = __offset(80);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int accStepOffset() {
        int o = __offset(82);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int accStepTotal() {
        int o = __offset(84);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int rssi() {
        int o = __offset(86);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int dataStreamMode() {
        int o = __offset(88);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public float tempCompensation() {
        int o = __offset(90);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    public float tempInCompensation() {
        int o = __offset(92);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    /**
     * Read like ecgArray but from its own slot, 94 (field 45); the two vectors are stored
     * separately, so their lengths need not match.
     */
    public int denoiseEcgArray(int j) {
        int o = __offset(94);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int denoiseEcgArrayLength() {
        int o = __offset(94);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector denoiseEcgArrayVector() {
        return denoiseEcgArrayVector(new IntVector());
    }

    public IntVector denoiseEcgArrayVector(IntVector obj) {
        int o = __offset(94);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    public ByteBuffer denoiseEcgArrayAsByteBuffer() {
        return __vector_as_bytebuffer(94, 4);
    }

    public ByteBuffer denoiseEcgArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 94, 4);
    }

    /**
     * As an 8-byte double, this is among the first values added in createFBS_SampleData.
     */
    public double snr() {
        int o = __offset(96);
        return o != 0 ? bb.getDouble(o + bb_pos) : 0.0;
    }

    public int noise() {
        int o = __offset(98);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int posture() {
        int o = __offset(100);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public float rawSkinTemperature() {
        int o = __offset(102);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    public float displayBodyTemperature() {
        int o = __offset(104);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f;
    }

    public int dataMode() {
        int o = __offset(106);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Highest field, index 52; a buffer whose vtable stops before this slot makes __offset return
     * 0, so this yields 0L.
     */
    public long sensorBlocks() {
        int o = __offset(108);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    /**
     * Builds the whole table in one call. Every offset argument must already exist in the same
     * builder, since the builder can't start a string, vector or table while this one is open.
     * Passing 0 for an offset, or the default for a scalar, leaves that field out, and readers
     * then get null or the default.
     */
    public static int createFBS_SampleData(FlatBufferBuilder builder,
                                           long id,
                                           int deviceIdOffset,
                                           int deviceNameOffset,
                                           int deviceSNOffset,
                                           int deviceModel,
                                           long time,
                                           long receiveTime,
                                           boolean leadOn,
                                           boolean crc,
                                           boolean flash,
                                           boolean activity,
                                           int activityState,
                                           double activityScore,
                                           int magnification,
                                           int ecgArrayOffset,
                                           int accArrayOffset,
                                           int accMinorArrayOffset,
                                           int accTimeOffsetArrayOffset,
                                           int rriArrayOffset,
                                           int rwlArrayOffset,
                                           int rr,
                                           int hr,
                                           int rmssd,
                                           int bpOffset,
                                           int avRR,
                                           float temperature,
                                           int eteResultOffset,
                                           int accAccuracy,
                                           int ecgFrequency,
                                           int accFrequency,
                                           int protocolOffset,
                                           int hwVerOffset,
                                           int fwVerOffset,
                                           int battery,
                                           int deviceBattery,
                                           int deviceInfoOffset,
                                           float accTemperature,
                                           float chipTemperature,
                                           int accActivity,
                                           int accStepOffset,
                                           int accStepTotal,
                                           int rssi,
                                           int dataStreamMode,
                                           float tempCompensation,
                                           float tempInCompensation,
                                           int denoiseEcgArrayOffset,
                                           double snr,
                                           int noise,
                                           int posture,
                                           float rawSkinTemperature,
                                           float displayBodyTemperature,
                                           int dataMode,
                                           long sensorBlocks) {
        // 53 is the slot count, covering field indices 0 through 52; it must exceed the highest
        // index any add call uses.
        builder.startTable(53);
        // Adds run from 8-byte values through 4-byte ints, floats and offsets down to the 2-byte
        // short and 1-byte booleans, which keeps alignment padding low; readers don't depend on
        // this order, because each field is found through its slot.
        addSnr(builder, snr);
        addActivityScore(builder, activityScore);
        addReceiveTime(builder, receiveTime);
        addTime(builder, time);
        addId(builder, id);
        addDataMode(builder, dataMode);
        addDisplayBodyTemperature(builder, displayBodyTemperature);
        addRawSkinTemperature(builder, rawSkinTemperature);
        addPosture(builder, posture);
        addNoise(builder, noise);
        addDenoiseEcgArray(builder, denoiseEcgArrayOffset);
        addTempInCompensation(builder, tempInCompensation);
        addTempCompensation(builder, tempCompensation);
        addDataStreamMode(builder, dataStreamMode);
        addRssi(builder, rssi);
        addAccStepTotal(builder, accStepTotal);
        addAccStepOffset(builder, accStepOffset);
        addAccActivity(builder, accActivity);
        addChipTemperature(builder, chipTemperature);
        addAccTemperature(builder, accTemperature);
        addDeviceInfo(builder, deviceInfoOffset);
        addDeviceBattery(builder, deviceBattery);
        addBattery(builder, battery);
        addFwVer(builder, fwVerOffset);
        addHwVer(builder, hwVerOffset);
        addProtocol(builder, protocolOffset);
        addAccFrequency(builder, accFrequency);
        addEcgFrequency(builder, ecgFrequency);
        addAccAccuracy(builder, accAccuracy);
        addEteResult(builder, eteResultOffset);
        addTemperature(builder, temperature);
        addAvRR(builder, avRR);
        addBp(builder, bpOffset);
        addRmssd(builder, rmssd);
        addHr(builder, hr);
        addRr(builder, rr);
        addRwlArray(builder, rwlArrayOffset);
        addRriArray(builder, rriArrayOffset);
        addAccTimeOffsetArray(builder, accTimeOffsetArrayOffset);
        addAccMinorArray(builder, accMinorArrayOffset);
        addAccArray(builder, accArrayOffset);
        addEcgArray(builder, ecgArrayOffset);
        addMagnification(builder, magnification);
        addDeviceModel(builder, deviceModel);
        addDeviceSN(builder, deviceSNOffset);
        addDeviceName(builder, deviceNameOffset);
        addDeviceId(builder, deviceIdOffset);
        addActivityState(builder, activityState);
        addActivity(builder, activity);
        addFlash(builder, flash);
        addCrc(builder, crc);
        addLeadOn(builder, leadOn);
        // This 8-byte value comes after the booleans, so the builder pads to 8-byte alignment
        // before writing it; it still lands in slot 52.
        addSensorBlocks(builder, sensorBlocks);
        // Closing the table writes its vtable and returns the table's offset, which goes to a
        // finish method or into a parent table.
        return endFBS_SampleData(builder);
    }

    /**
     * Opens the table for the step-by-step form; each add call then writes one field, and
     * endFBS_SampleData must come before any other object is built.
     */
    public static void startFBS_SampleData(FlatBufferBuilder builder) {
        builder.startTable(53);
    }

    /**
     * Each add passes its field index and default; when the value equals the default the builder
     * omits it unless forced defaults are on, and the reader falls back to that same default.
     */
    public static void addId(FlatBufferBuilder builder, long id) {
        builder.addLong(0, id, 0L);
    }

    public static void addDeviceId(FlatBufferBuilder builder, int deviceIdOffset) {
        // The offset comes from createString or another builder call made before the table was
        // opened.
        builder.addOffset(1, deviceIdOffset, 0);
    }

    public static void addDeviceName(FlatBufferBuilder builder, int deviceNameOffset) {
        builder.addOffset(2, deviceNameOffset, 0);
    }

    public static void addDeviceSN(FlatBufferBuilder builder, int deviceSNOffset) {
        builder.addOffset(3, deviceSNOffset, 0);
    }

    public static void addDeviceModel(FlatBufferBuilder builder, int deviceModel) {
        builder.addInt(4, deviceModel, 0);
    }

    public static void addTime(FlatBufferBuilder builder, long time) {
        builder.addLong(5, time, 0L);
    }

    public static void addReceiveTime(FlatBufferBuilder builder, long receiveTime) {
        builder.addLong(6, receiveTime, 0L);
    }

    public static void addLeadOn(FlatBufferBuilder builder, boolean leadOn) {
        // Written as one byte, 1 or 0; false equals the default and is normally left out.
        builder.addBoolean(7, leadOn, false);
    }

    public static void addCrc(FlatBufferBuilder builder, boolean crc) {
        builder.addBoolean(8, crc, false);
    }

    public static void addFlash(FlatBufferBuilder builder, boolean flash) {
        builder.addBoolean(9, flash, false);
    }

    public static void addActivity(FlatBufferBuilder builder, boolean activity) {
        builder.addBoolean(10, activity, false);
    }

    public static void addActivityState(FlatBufferBuilder builder, int activityState) {
        // The cast keeps only the low 16 bits: 70000 is stored as 4464, and activityState() then
        // returns 4464.
        builder.addShort(11, (short) activityState, (short) 0);
    }

    public static void addActivityScore(FlatBufferBuilder builder, double activityScore) {
        builder.addDouble(12, activityScore, 0.0);
    }

    public static void addMagnification(FlatBufferBuilder builder, int magnification) {
        builder.addInt(13, magnification, 0);
    }

    public static void addEcgArray(FlatBufferBuilder builder, int ecgArrayOffset) {
        builder.addOffset(14, ecgArrayOffset, 0);
    }

    /**
     * The builder writes back to front, so elements are pushed from last to first to leave data[0]
     * at index 0: for {5, 6, 7} the pushes are 7, 6, 5 and ecgArray(0) reads 5. startVector gets
     * element size 4, the count and alignment 4; an empty array gives a valid zero-length vector.
     */
    public static int createEcgArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    /**
     * For the manual form: after this, push numElems ints in reverse order and call
     * builder.endVector() to get the offset.
     */
    public static void startEcgArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addAccArray(FlatBufferBuilder builder, int accArrayOffset) {
        builder.addOffset(15, accArrayOffset, 0);
    }

    /**
     * The ints are offsets of FBS_Motion tables ended earlier in the same builder; addOffset turns
     * each into a distance from its own position, which is why addInt would store the wrong values
     * here.
     */
    public static int createAccArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
        return builder.endVector();
    }

    public static void startAccArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addAccMinorArray(FlatBufferBuilder builder, int accMinorArrayOffset) {
        builder.addOffset(16, accMinorArrayOffset, 0);
    }

    /**
     * Same rules as createAccArrayVector: each entry is the offset of a finished FBS_Motion table,
     * pushed in reverse.
     */
    public static int createAccMinorArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
        return builder.endVector();
    }

    public static void startAccMinorArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addAccTimeOffsetArray(FlatBufferBuilder builder, int accTimeOffsetArrayOffset) {
        builder.addOffset(17, accTimeOffsetArrayOffset, 0);
    }

    /**
     * Same reverse push as createEcgArrayVector, producing plain ints rather than offsets.
     */
    public static int createAccTimeOffsetArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    public static void startAccTimeOffsetArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addRriArray(FlatBufferBuilder builder, int rriArrayOffset) {
        builder.addOffset(18, rriArrayOffset, 0);
    }

    public static int createRriArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    public static void startRriArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addRwlArray(FlatBufferBuilder builder, int rwlArrayOffset) {
        builder.addOffset(19, rwlArrayOffset, 0);
    }

    public static int createRwlArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    public static void startRwlArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addRr(FlatBufferBuilder builder, int rr) {
        builder.addInt(20, rr, 0);
    }

    public static void addHr(FlatBufferBuilder builder, int hr) {
        builder.addInt(21, hr, 0);
    }

    public static void addRmssd(FlatBufferBuilder builder, int rmssd) {
        builder.addInt(22, rmssd, 0);
    }

    public static void addBp(FlatBufferBuilder builder, int bpOffset) {
        builder.addOffset(23, bpOffset, 0);
    }

    public static void addAvRR(FlatBufferBuilder builder, int avRR) {
        builder.addInt(24, avRR, 0);
    }

    public static void addTemperature(FlatBufferBuilder builder, float temperature) {
        // The default is the double 0.0 and the float is widened to compare with it, so both 0.0f
        // and -0.0f count as equal and are left out.
        builder.addFloat(25, temperature, 0.0);
    }

    public static void addEteResult(FlatBufferBuilder builder, int eteResultOffset) {
        // One offset per sample; the FBS_ETEResult table must be ended before this table is
        // started.
        builder.addOffset(26, eteResultOffset, 0);
    }

    public static void addAccAccuracy(FlatBufferBuilder builder, int accAccuracy) {
        builder.addInt(27, accAccuracy, 0);
    }

    public static void addEcgFrequency(FlatBufferBuilder builder, int ecgFrequency) {
        builder.addInt(28, ecgFrequency, 0);
    }

    public static void addAccFrequency(FlatBufferBuilder builder, int accFrequency) {
        builder.addInt(29, accFrequency, 0);
    }

    public static void addProtocol(FlatBufferBuilder builder, int protocolOffset) {
        builder.addOffset(30, protocolOffset, 0);
    }

    public static void addHwVer(FlatBufferBuilder builder, int hwVerOffset) {
        builder.addOffset(31, hwVerOffset, 0);
    }

    public static void addFwVer(FlatBufferBuilder builder, int fwVerOffset) {
        builder.addOffset(32, fwVerOffset, 0);
    }

    public static void addBattery(FlatBufferBuilder builder, int battery) {
        builder.addInt(33, battery, 0);
    }

    public static void addDeviceBattery(FlatBufferBuilder builder, int deviceBattery) {
        builder.addInt(34, deviceBattery, 0);
    }

    public static void addDeviceInfo(FlatBufferBuilder builder, int deviceInfoOffset) {
        builder.addOffset(35, deviceInfoOffset, 0);
    }

    public static void addAccTemperature(FlatBufferBuilder builder, float accTemperature) {
        builder.addFloat(36, accTemperature, 0.0);
    }

    public static void addChipTemperature(FlatBufferBuilder builder, float chipTemperature) {
        builder.addFloat(37, chipTemperature, 0.0);
    }

    public static void addAccActivity(FlatBufferBuilder builder, int accActivity) {
        builder.addInt(38, accActivity, 0);
    }

    public static void addAccStepOffset(FlatBufferBuilder builder, int accStepOffset) {
        builder.addInt(39, accStepOffset, 0);
    }

    public static void addAccStepTotal(FlatBufferBuilder builder, int accStepTotal) {
        builder.addInt(40, accStepTotal, 0);
    }

    public static void addRssi(FlatBufferBuilder builder, int rssi) {
        builder.addInt(41, rssi, 0);
    }

    public static void addDataStreamMode(FlatBufferBuilder builder, int dataStreamMode) {
        builder.addInt(42, dataStreamMode, 0);
    }

    public static void addTempCompensation(FlatBufferBuilder builder, float tempCompensation) {
        builder.addFloat(43, tempCompensation, 0.0);
    }

    public static void addTempInCompensation(FlatBufferBuilder builder, float tempInCompensation) {
        builder.addFloat(44, tempInCompensation, 0.0);
    }

    public static void addDenoiseEcgArray(FlatBufferBuilder builder, int denoiseEcgArrayOffset) {
        builder.addOffset(45, denoiseEcgArrayOffset, 0);
    }

    /**
     * Same reverse push as createEcgArrayVector; the result goes to addDenoiseEcgArray or the
     * denoiseEcgArrayOffset argument.
     */
    public static int createDenoiseEcgArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    public static void startDenoiseEcgArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addSnr(FlatBufferBuilder builder, double snr) {
        builder.addDouble(46, snr, 0.0);
    }

    public static void addNoise(FlatBufferBuilder builder, int noise) {
        builder.addInt(47, noise, 0);
    }

    public static void addPosture(FlatBufferBuilder builder, int posture) {
        builder.addInt(48, posture, 0);
    }

    public static void addRawSkinTemperature(FlatBufferBuilder builder, float rawSkinTemperature) {
        builder.addFloat(49, rawSkinTemperature, 0.0);
    }

    public static void addDisplayBodyTemperature(FlatBufferBuilder builder, float displayBodyTemperature) {
        builder.addFloat(50, displayBodyTemperature, 0.0);
    }

    public static void addDataMode(FlatBufferBuilder builder, int dataMode) {
        builder.addInt(51, dataMode, 0);
    }

    public static void addSensorBlocks(FlatBufferBuilder builder, long sensorBlocks) {
        // Although createFBS_SampleData adds this last, it is addressed by index 52 like any other
        // slot.
        builder.addLong(52, sensorBlocks, 0L);
    }

    public static int endFBS_SampleData(FlatBufferBuilder builder) {
        // Must pair with an earlier startFBS_SampleData; the returned offset is the table's
        // position as the builder counts it.
        return builder.endTable();
    }

    public static void finishFBS_SampleDataBuffer(FlatBufferBuilder builder, int offset) {
        // Writes the root offset that getRootAsFBS_SampleData reads back; the finished bytes are
        // then taken from the builder, for example with dataBuffer or sizedByteArray.
        builder.finish(offset);
    }

    public static void finishSizePrefixedFBS_SampleDataBuffer(FlatBufferBuilder builder, int offset) {
        // Also puts the buffer length in front as a 4-byte int; a reader must skip those 4 bytes
        // before calling getRootAsFBS_SampleData.
        builder.finishSizePrefixed(offset);
    }

    /**
     * Views a vector whose elements are offsets to FBS_SampleData tables, handing out one table
     * view per index.
     */
    public static final class Vector extends BaseVector {
        /**
         * Records the element start, the element size (4 for offsets) and the buffer, and returns
         * this for reuse.
         */
        public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) {
            __reset(_vector, _element_size, _bb);
            return this;
        }

        public FBS_SampleData get(int j) {
            return get(new FBS_SampleData(), j);
        }

        public FBS_SampleData get(FBS_SampleData obj, int j) {
            // __element(j) gives the position of element j and __indirect follows its stored
            // offset to the table; obj is re-pointed and returned, so passing one in avoids an
            // allocation per element.
            return obj.__assign(__indirect(__element(j), bb), bb);
        }
    }
}

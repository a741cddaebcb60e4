/*
 * Reads and writes one sample record stored as a FlatBuffers table of 46 slots: strings, 64-bit
 * and 32-bit integers, floats, byte-sized flags, int vectors, vectors of FBS_Motion tables and one
 * nested FBS_ETEResult table. Reading starts at getRootAsFBS_SampleData, which binds an instance
 * to a table position in a buffer. Each accessor then looks up its slot through the table's vtable
 * and returns the stored value, or a fixed default when the slot is absent. Writing runs in the
 * other direction: strings, vectors and nested tables are built first, and their offsets then go
 * into createFBS_SampleData, or into startFBS_SampleData, the add calls and endFBS_SampleData. A
 * finish method then seals the buffer. The nested Vector class reads a vector of these tables
 * stored inside another table.
 */
package com.brirotro.sdk.model.proto.flatbuffer.v0;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.IntVector;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The only state is the buffer and table position inherited from Table, so one instance can be
 * re-pointed at many records through __assign. Slot k sits at vtable offset 4 + 2k. For example,
 * id is slot 0 at offset 4 and sensorBlocks is slot 45 at offset 94, which is why the builder
 * methods open the table with 46 slots.
 */
@SuppressWarnings("unused")
public final class FBS_SampleData extends Table {
    /**
     * Allocates a fresh accessor on every call; code reading many buffers in a loop can pass one
     * reused object to the two-argument overload instead.
     */
    public static FBS_SampleData getRootAsFBS_SampleData(ByteBuffer _bb) {
        return getRootAsFBS_SampleData(_bb, new FBS_SampleData());
    }

    /**
     * Re-points this object at the table starting at absolute index _i of _bb and returns it, so
     * the root lookup and the nested Vector class can reuse an existing instance rather than
     * allocate a new one.
     */
    public FBS_SampleData __assign(int _i, ByteBuffer _bb) {
        __init(_i, _bb);
        return this;
    }

    /**
     * Table.__reset records the buffer and position and locates this table's vtable, which every
     * later __offset lookup reads.
     */
    public void __init(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
    }

    /**
     * Forces little-endian order on the caller's buffer, because FlatBuffers scalars are
     * little-endian, and that order stays set for other users of the same buffer. The position
     * must be at the start of finished data: the int stored there is the root table's offset
     * relative to that position, so a value of 12 at position 100 binds the table at index 112.
     * For size-prefixed data, the position must first be moved past the 4-byte length.
     */
    public static FBS_SampleData getRootAsFBS_SampleData(ByteBuffer _bb, FBS_SampleData obj) {
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    /**
     * __offset returns 0 when this record's vtable has no entry for the slot. The builder also
     * omits a value equal to its default, so both an unwritten id and an id of 0 read back as 0L.
     */
    public long id() {
        int o = __offset(4);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    /**
     * Decodes the UTF-8 bytes into a new String on each call. An absent field gives null, not an
     * empty string, so callers must null-check.
     */
    public String deviceId() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    /**
     * Gives the raw string bytes (element size 1) without decoding them, or null when the field is
     * absent.
     */
    public ByteBuffer deviceIdAsByteBuffer() {
        return __vector_as_bytebuffer(6, 1);
    }

    /**
     * Sets the rewind state, limit and position of the supplied buffer so that it spans this
     * string's bytes. _bb must therefore share content with the buffer this table reads from.
     * Returns null when the field is absent.
     */
    public ByteBuffer deviceIdInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 6, 1);
    }

    /**
     * Same lookup as deviceId on slot 2, and null when absent.
     */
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

    /**
     * Slot 3; null when absent.
     */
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

    /**
     * A plain 32-bit read at the field's position inside the table; reads 0 when absent.
     */
    public int deviceModel() {
        int o = __offset(12);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Slot 5, read as 8 bytes; an absent slot and a stored 0L are indistinguishable.
     */
    public long time() {
        int o = __offset(14);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public long receiveTime() {
        int o = __offset(16);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    /**
     * Stored as one byte, so any nonzero byte reads true. An absent slot reads false, which
     * matches the false default that addLeadOn leaves out.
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

    public int magnification() {
        int o = __offset(26);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Reads element j at a 4-byte stride from the vector's first element. j is not range checked
     * here, so callers must keep 0 <= j < ecgArrayLength(). When the vector is absent, every j
     * returns 0.
     */
    public int ecgArray(int j) {
        int o = __offset(28);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    /**
     * __vector_len reads the 32-bit count stored just before the first element. An absent vector
     * also gives 0, so an empty vector and a missing one look the same here.
     */
    public int ecgArrayLength() {
        int o = __offset(28);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector ecgArrayVector() {
        return ecgArrayVector(new IntVector());
    }

    /**
     * Returns null, not an empty IntVector, when the field is absent, unlike ecgArrayLength, which
     * returns 0 in that case.
     */
    public IntVector ecgArrayVector(IntVector obj) {
        int o = __offset(28);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    /**
     * Spans length × 4 bytes of little-endian ints, or null when absent.
     */
    public ByteBuffer ecgArrayAsByteBuffer() {
        return __vector_as_bytebuffer(28, 4);
    }

    public ByteBuffer ecgArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 28, 4);
    }

    /**
     * Allocates a new FBS_Motion on each call; pass an existing one to the overload to avoid
     * allocation while iterating.
     */
    public FBS_Motion accArray(int j) {
        return accArray(new FBS_Motion(), j);
    }

    /**
     * Each element is a 4-byte offset relative to its own position, and __indirect adds it to
     * reach the FBS_Motion table. For example, if the vector's data starts at 200, element 2 sits
     * at 208; if it holds 40, the table is at 248. The result is null only when the whole vector
     * is absent, and j is not range checked.
     */
    public FBS_Motion accArray(FBS_Motion obj, int j) {
        int o = __offset(30);
        return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    /**
     * Counts the stored table offsets in slot 13; 0 when absent.
     */
    public int accArrayLength() {
        int o = __offset(30);
        return o != 0 ? __vector_len(o) : 0;
    }

    public FBS_Motion.Vector accArrayVector() {
        return accArrayVector(new FBS_Motion.Vector());
    }

    /**
     * The element size of 4 is the width of each stored offset, not the size of an FBS_Motion
     * table.
     */
    public FBS_Motion.Vector accArrayVector(FBS_Motion.Vector obj) {
        int o = __offset(30);
        return o != 0 ? obj.__assign(__vector(o), 4, bb) : null;
    }

    public FBS_Motion accMinorArray(int j) {
        return accMinorArray(new FBS_Motion(), j);
    }

    /**
     * Same indirection as accArray, on slot 14 (vtable offset 32).
     */
    public FBS_Motion accMinorArray(FBS_Motion obj, int j) {
        int o = __offset(32);
        return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int accMinorArrayLength() {
        int o = __offset(32);
        return o != 0 ? __vector_len(o) : 0;
    }

    public FBS_Motion.Vector accMinorArrayVector() {
        return accMinorArrayVector(new FBS_Motion.Vector());
    }

    public FBS_Motion.Vector accMinorArrayVector(FBS_Motion.Vector obj) {
        int o = __offset(32);
        return o != 0 ? obj.__assign(__vector(o), 4, bb) : null;
    }

    /**
     * Int vector in slot 15, read like ecgArray: 4-byte stride, no bounds check, and 0 when
     * absent.
     */
    public int accTimeOffsetArray(int j) {
        int o = __offset(34);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int accTimeOffsetArrayLength() {
        int o = __offset(34);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector accTimeOffsetArrayVector() {
        return accTimeOffsetArrayVector(new IntVector());
    }

    public IntVector accTimeOffsetArrayVector(IntVector obj) {
        int o = __offset(34);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    public ByteBuffer accTimeOffsetArrayAsByteBuffer() {
        return __vector_as_bytebuffer(34, 4);
    }

    public ByteBuffer accTimeOffsetArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 34, 4);
    }

    /**
     * Slot 16, 4-byte stride; j must stay below rriArrayLength().
     */
    public int rriArray(int j) {
        int o = __offset(36);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int rriArrayLength() {
        int o = __offset(36);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector rriArrayVector() {
        return rriArrayVector(new IntVector());
    }

    public IntVector rriArrayVector(IntVector obj) {
        int o = __offset(36);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    public ByteBuffer rriArrayAsByteBuffer() {
        return __vector_as_bytebuffer(36, 4);
    }

    public ByteBuffer rriArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 36, 4);
    }

    /**
     * Slot 17, 4-byte stride; j must stay below rwlArrayLength().
     */
    public int rwlArray(int j) {
        int o = __offset(38);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int rwlArrayLength() {
        int o = __offset(38);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector rwlArrayVector() {
        return rwlArrayVector(new IntVector());
    }

    public IntVector rwlArrayVector(IntVector obj) {
        int o = __offset(38);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    public ByteBuffer rwlArrayAsByteBuffer() {
        return __vector_as_bytebuffer(38, 4);
    }

    public ByteBuffer rwlArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 38, 4);
    }

    /**
     * Slots 18 to 20 are plain ints that read 0 when absent.
     */
    public int rr() {
        int o = __offset(40);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int hr() {
        int o = __offset(42);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int rmssd() {
        int o = __offset(44);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Slot 21 holds a string, not a number, and reads null when absent.
     */
    public String bp() {
        int o = __offset(46);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer bpAsByteBuffer() {
        return __vector_as_bytebuffer(46, 1);
    }

    public ByteBuffer bpInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 46, 1);
    }

    public int avRR() {
        int o = __offset(48);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Reads a 4-byte IEEE float and returns 0 when absent, so a stored 0.0f cannot be told apart
     * from a missing value.
     */
    public float temperature() {
        int o = __offset(50);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0;
    }

    public FBS_ETEResult eteResult() {
        return eteResult(new FBS_ETEResult());
    }

    /**
     * Here the offset is stored inline in the table rather than in a vector, so __indirect starts
     * from o + bb_pos. Returns null when no FBS_ETEResult was written.
     */
    public FBS_ETEResult eteResult(FBS_ETEResult obj) {
        int o = __offset(52);
        return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null;
    }

    public int accAccuracy() {
        int o = __offset(54);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int ecgFrequency() {
        int o = __offset(56);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int accFrequency() {
        int o = __offset(58);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Slots 28 to 30 (vtable offsets 60, 62 and 64) are strings read the same way as deviceId.
     */
    public String protocol() {
        int o = __offset(60);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer protocolAsByteBuffer() {
        return __vector_as_bytebuffer(60, 1);
    }

    public ByteBuffer protocolInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 60, 1);
    }

    public String hwVer() {
        int o = __offset(62);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer hwVerAsByteBuffer() {
        return __vector_as_bytebuffer(62, 1);
    }

    public ByteBuffer hwVerInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 62, 1);
    }

    public String fwVer() {
        int o = __offset(64);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer fwVerAsByteBuffer() {
        return __vector_as_bytebuffer(64, 1);
    }

    public ByteBuffer fwVerInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 64, 1);
    }

    /**
     * Slots 31 and 32 are separate ints, each defaulting to 0.
     */
    public int battery() {
        int o = __offset(66);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int deviceBattery() {
        int o = __offset(68);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Slot 33 string; null when absent.
     */
    public String deviceInfo() {
        int o = __offset(70);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public ByteBuffer deviceInfoAsByteBuffer() {
        return __vector_as_bytebuffer(70, 1);
    }

    public ByteBuffer deviceInfoInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 70, 1);
    }

    /**
     * Slots 34 and 35 are floats that default to 0.
     */
    public float accTemperature() {
        int o = __offset(72);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0;
    }

    public float chipTemperature() {
        int o = __offset(74);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0;
    }

    /**
     * Slots 36 to 40 are ints that each read 0 when absent.
     */
    public int accActivity() {
        int o = __offset(76);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int accStepOffset() {
        int o = __offset(78);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int accStepTotal() {
        int o = __offset(80);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int rssi() {
        int o = __offset(82);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int dataStreamMode() {
        int o = __offset(84);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Slots 41 and 42 are floats that default to 0.
     */
    public float tempCompensation() {
        int o = __offset(86);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0;
    }

    public float tempInCompensation() {
        int o = __offset(88);
        return o != 0 ? bb.getFloat(o + bb_pos) : 0;
    }

    /**
     * Int vector in slot 43, with the same stride and bounds rules as ecgArray.
     */
    public int denoiseEcgArray(int j) {
        int o = __offset(90);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    public int denoiseEcgArrayLength() {
        int o = __offset(90);
        return o != 0 ? __vector_len(o) : 0;
    }

    public IntVector denoiseEcgArrayVector() {
        return denoiseEcgArrayVector(new IntVector());
    }

    public IntVector denoiseEcgArrayVector(IntVector obj) {
        int o = __offset(90);
        return o != 0 ? obj.__assign(__vector(o), bb) : null;
    }

    public ByteBuffer denoiseEcgArrayAsByteBuffer() {
        return __vector_as_bytebuffer(90, 4);
    }

    public ByteBuffer denoiseEcgArrayInByteBuffer(ByteBuffer _bb) {
        return __vector_in_bytebuffer(_bb, 90, 4);
    }

    /**
     * Slot 44. It is an int like dataStreamMode but a separate field.
     */
    public int dataMode() {
        int o = __offset(92);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Slot 45, the last one; 8-byte read that defaults to 0L.
     */
    public long sensorBlocks() {
        int o = __offset(94);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    /**
     * Builds the whole table in one call. Every ...Offset argument must already have been returned
     * by a create or end call on the same builder, because FlatBuffers does not allow strings,
     * vectors or tables to be built while this table is open. Pass 0 to leave an offset field out.
     * Any scalar equal to its default (0, 0L, false or 0f) is not stored, so it reads back the
     * same either way.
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
                                           int dataMode,
                                           long sensorBlocks) {
        // The 46 must cover the highest slot used, which is 45 for sensorBlocks; a smaller count
        // would make that add call fail.
        builder.startTable(46);
        // The add order only decides where bytes land in the table. Readers find each field
        // through its vtable slot, so reordering these calls does not change what the accessors
        // return.
        addReceiveTime(builder, receiveTime);
        addTime(builder, time);
        addId(builder, id);
        // Offset fields store a reference to an object already in the builder, which is why those
        // objects must exist before startTable.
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
        addActivity(builder, activity);
        addFlash(builder, flash);
        addCrc(builder, crc);
        addLeadOn(builder, leadOn);
        addDataMode(builder, dataMode);
        addSensorBlocks(builder, sensorBlocks);
        // endTable writes the vtable, reusing an identical earlier one if present, and returns the
        // offset that finish or a parent table's add call takes.
        return endFBS_SampleData(builder);
    }

    /**
     * Starts the step-by-step form: call any subset of the add methods in any order, then
     * endFBS_SampleData. Nested strings, vectors and tables must be finished before this call.
     */
    public static void startFBS_SampleData(FlatBufferBuilder builder) {
        builder.startTable(46);
    }

    public static void addId(FlatBufferBuilder builder, long id) {
        // The third argument is the default. A value equal to it is skipped unless the builder
        // forces defaults, and id() then reads the same 0L.
        builder.addLong(0, id, 0L);
    }

    public static void addDeviceId(FlatBufferBuilder builder, int deviceIdOffset) {
        // Offset 0 equals the default and is skipped, which is how an absent string is encoded;
        // deviceId() then returns null.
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
        // Written as one byte; false is omitted, so leadOn() reads false either way.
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

    public static void addMagnification(FlatBufferBuilder builder, int magnification) {
        builder.addInt(11, magnification, 0);
    }

    public static void addEcgArray(FlatBufferBuilder builder, int ecgArrayOffset) {
        builder.addOffset(12, ecgArrayOffset, 0);
    }

    public static int createEcgArrayVector(FlatBufferBuilder builder, int[] data) {
        // Element size 4 and alignment 4, the same values the readers assume when they step by j *
        // 4.
        builder.startVector(4, data.length, 4);
        // Elements are added from last to first because the builder fills its buffer from the end
        // toward the front. For data {10, 20, 30} it writes 30, then 20, then 10, so ecgArray(0)
        // reads 10. An empty array yields a valid zero-length vector.
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    /**
     * For streaming: after this call, add exactly numElems ints in reverse order with
     * builder.addInt, then call builder.endVector() to get the offset for addEcgArray.
     */
    public static void startEcgArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addAccArray(FlatBufferBuilder builder, int accArrayOffset) {
        builder.addOffset(13, accArrayOffset, 0);
    }

    public static int createAccArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // Here data holds offsets of FBS_Motion tables already ended on this builder, not sensor
        // values. addOffset turns each one into a relative offset as it is written, in reverse so
        // that index 0 stays first.
        for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
        return builder.endVector();
    }

    /**
     * After this call, the caller adds numElems FBS_Motion offsets in reverse order with
     * builder.addOffset and then calls builder.endVector().
     */
    public static void startAccArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addAccMinorArray(FlatBufferBuilder builder, int accMinorArrayOffset) {
        builder.addOffset(14, accMinorArrayOffset, 0);
    }

    /**
     * Same layout as createAccArrayVector, for slot 14.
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
        builder.addOffset(15, accTimeOffsetArrayOffset, 0);
    }

    public static int createAccTimeOffsetArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // Reverse order again, so index i of data is read back by accTimeOffsetArray(i).
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    public static void startAccTimeOffsetArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addRriArray(FlatBufferBuilder builder, int rriArrayOffset) {
        builder.addOffset(16, rriArrayOffset, 0);
    }

    public static int createRriArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // Same reverse fill; the result goes to addRriArray, slot 16.
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    public static void startRriArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addRwlArray(FlatBufferBuilder builder, int rwlArrayOffset) {
        builder.addOffset(17, rwlArrayOffset, 0);
    }

    public static int createRwlArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // Same reverse fill; the result goes to addRwlArray, slot 17.
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    public static void startRwlArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addRr(FlatBufferBuilder builder, int rr) {
        builder.addInt(18, rr, 0);
    }

    public static void addHr(FlatBufferBuilder builder, int hr) {
        builder.addInt(19, hr, 0);
    }

    public static void addRmssd(FlatBufferBuilder builder, int rmssd) {
        builder.addInt(20, rmssd, 0);
    }

    public static void addBp(FlatBufferBuilder builder, int bpOffset) {
        // Takes a string offset, not an int reading, even though neighbouring fields are ints.
        builder.addOffset(21, bpOffset, 0);
    }

    public static void addAvRR(FlatBufferBuilder builder, int avRR) {
        builder.addInt(22, avRR, 0);
    }

    public static void addTemperature(FlatBufferBuilder builder, float temperature) {
        // Written as a 4-byte float; 0 is the default and is omitted.
        builder.addFloat(23, temperature, 0);
    }

    public static void addEteResult(FlatBufferBuilder builder, int eteResultOffset) {
        // Expects the offset of an FBS_ETEResult table ended earlier on this builder; 0 leaves
        // eteResult() returning null.
        builder.addOffset(24, eteResultOffset, 0);
    }

    public static void addAccAccuracy(FlatBufferBuilder builder, int accAccuracy) {
        builder.addInt(25, accAccuracy, 0);
    }

    public static void addEcgFrequency(FlatBufferBuilder builder, int ecgFrequency) {
        builder.addInt(26, ecgFrequency, 0);
    }

    public static void addAccFrequency(FlatBufferBuilder builder, int accFrequency) {
        builder.addInt(27, accFrequency, 0);
    }

    public static void addProtocol(FlatBufferBuilder builder, int protocolOffset) {
        builder.addOffset(28, protocolOffset, 0);
    }

    public static void addHwVer(FlatBufferBuilder builder, int hwVerOffset) {
        builder.addOffset(29, hwVerOffset, 0);
    }

    public static void addFwVer(FlatBufferBuilder builder, int fwVerOffset) {
        builder.addOffset(30, fwVerOffset, 0);
    }

    public static void addBattery(FlatBufferBuilder builder, int battery) {
        builder.addInt(31, battery, 0);
    }

    public static void addDeviceBattery(FlatBufferBuilder builder, int deviceBattery) {
        builder.addInt(32, deviceBattery, 0);
    }

    public static void addDeviceInfo(FlatBufferBuilder builder, int deviceInfoOffset) {
        builder.addOffset(33, deviceInfoOffset, 0);
    }

    public static void addAccTemperature(FlatBufferBuilder builder, float accTemperature) {
        builder.addFloat(34, accTemperature, 0);
    }

    public static void addChipTemperature(FlatBufferBuilder builder, float chipTemperature) {
        builder.addFloat(35, chipTemperature, 0);
    }

    public static void addAccActivity(FlatBufferBuilder builder, int accActivity) {
        builder.addInt(36, accActivity, 0);
    }

    public static void addAccStepOffset(FlatBufferBuilder builder, int accStepOffset) {
        builder.addInt(37, accStepOffset, 0);
    }

    public static void addAccStepTotal(FlatBufferBuilder builder, int accStepTotal) {
        builder.addInt(38, accStepTotal, 0);
    }

    public static void addRssi(FlatBufferBuilder builder, int rssi) {
        builder.addInt(39, rssi, 0);
    }

    public static void addDataStreamMode(FlatBufferBuilder builder, int dataStreamMode) {
        builder.addInt(40, dataStreamMode, 0);
    }

    public static void addTempCompensation(FlatBufferBuilder builder, float tempCompensation) {
        builder.addFloat(41, tempCompensation, 0);
    }

    public static void addTempInCompensation(FlatBufferBuilder builder, float tempInCompensation) {
        builder.addFloat(42, tempInCompensation, 0);
    }

    public static void addDenoiseEcgArray(FlatBufferBuilder builder, int denoiseEcgArrayOffset) {
        builder.addOffset(43, denoiseEcgArrayOffset, 0);
    }

    public static int createDenoiseEcgArrayVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // Same reverse fill as createEcgArrayVector, for slot 43.
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    public static void startDenoiseEcgArrayVector(FlatBufferBuilder builder, int numElems) {
        builder.startVector(4, numElems, 4);
    }

    public static void addDataMode(FlatBufferBuilder builder, int dataMode) {
        // Slot 44 is written separately from dataStreamMode in slot 40.
        builder.addInt(44, dataMode, 0);
    }

    public static void addSensorBlocks(FlatBufferBuilder builder, long sensorBlocks) {
        // The highest slot, 45; startTable must have reserved at least 46 slots for this to
        // succeed.
        builder.addLong(45, sensorBlocks, 0L);
    }

    public static int endFBS_SampleData(FlatBufferBuilder builder) {
        // Must follow startFBS_SampleData and the add calls. The returned offset is what finish or
        // a parent table's add method takes.
        return builder.endTable();
    }

    public static void finishFBS_SampleDataBuffer(FlatBufferBuilder builder, int offset) {
        // Writes the root offset that getRootAsFBS_SampleData reads at the start of the finished
        // data.
        builder.finish(offset);
    }

    public static void finishSizePrefixedFBS_SampleDataBuffer(FlatBufferBuilder builder, int offset) {
        // Also writes a 4-byte length ahead of the root offset, so readers must skip those 4 bytes
        // before calling getRootAsFBS_SampleData.
        builder.finishSizePrefixed(offset);
    }

    public static void ValidateVersion() {
        // Calls an empty marker method in the runtime library's Constants class, so running
        // against a runtime that lacks it fails at link time instead of misreading buffers later.
        Constants.FLATBUFFERS_2_0_8();
    }

    /**
     * Reads a vector whose elements are offsets to FBS_SampleData tables, as a parent table would
     * store them.
     */
    public static final class Vector extends BaseVector {
        /**
         * _element_size is the 4-byte stride of the stored offsets, not the size of a table.
         */
        public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) {
            __reset(_vector, _element_size, _bb);
            return this;
        }

        public FBS_SampleData get(int j) {
            // Allocates a new accessor per element; use the two-argument get to reuse one.
            return get(new FBS_SampleData(), j);
        }

        public FBS_SampleData get(FBS_SampleData obj, int j) {
            // __element(j) gives the absolute position of element j, and __indirect follows the
            // relative offset stored there to the table's start.
            return obj.__assign(__indirect(__element(j), bb), bb);
        }
    }
}

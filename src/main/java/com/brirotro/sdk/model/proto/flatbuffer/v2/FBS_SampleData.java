/*
 * Reads and writes one sample record in the FlatBuffers binary format: a table of 55 field slots
 * holding ids, timestamps, inline ints, strings, int vectors, vectors of FBS_Motion tables and
 * many small wrapper tables such as FBS_Integer and FBS_Float. Reading starts at
 * getRootAsFBS_SampleData, which finds the table in a ByteBuffer. Each accessor then looks up its
 * slot in the table's vtable and returns 0 or null when the slot is empty. Writing runs the other
 * way: strings, vectors and child tables are built first in a FlatBufferBuilder, then one table is
 * opened, the add methods store fields, endFBS_SampleData closes it and a finish method writes the
 * root offset.
 */
package com.brirotro.sdk.model.proto.flatbuffer.v2;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.IntVector;
import com.google.flatbuffers.Table;
import com.brirotro.sdk.model.proto.flatbuffer.FBS_ETEResult;
import com.brirotro.sdk.model.proto.flatbuffer.FBS_Motion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class FBS_SampleData extends Table {
  /**
   * Calls a marker method of the runtime's Constants class; if the FlatBuffers runtime on the
   * classpath lacks that method, the call fails with a linkage error before any data is read.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  /**
   * Allocates a fresh accessor; use the two-argument form to reuse one object when reading many
   * buffers.
   */
  public static FBS_SampleData getRootAsFBS_SampleData(ByteBuffer _bb) { return getRootAsFBS_SampleData(_bb, new FBS_SampleData()); }
  /**
   * Forces little-endian order on the caller's buffer, which also affects every later user of that
   * buffer, then reads the 32-bit root offset at the current position and adds the position to it.
   * Example: position 8 and a stored root offset of 24 put the table at absolute index 32. The
   * position must be at the start of an unprefixed buffer; for a size-prefixed one the 4-byte
   * length has to be skipped first.
   */
  public static FBS_SampleData getRootAsFBS_SampleData(ByteBuffer _bb, FBS_SampleData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  /**
   * Points this object at the table starting at absolute index _i and returns it, so the same
   * instance can be chained and reused without allocation.
   */
  public FBS_SampleData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Lets Table record the buffer, the table position and the vtable location that every __offset
   * call below looks up.
   */
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  /**
   * Slot n sits at vtable offset 4 + 2n, so id (slot 0) uses 4 and sensorBlocks (slot 54) uses
   * 112. __offset gives 0 when the field was never written or was written with its default, and
   * the getter then returns 0L, so a stored 0 and a missing id read the same.
   */
  public long id() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * String fields hold an offset to a length-prefixed UTF-8 run; __string follows it and decodes a
   * new String on every call, and an absent field yields null rather than an empty string.
   */
  public String deviceId() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns a view over the raw UTF-8 bytes of deviceId without decoding, using element size 1;
   * this avoids the String allocation and gives null when the field is absent.
   */
  public ByteBuffer deviceIdAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  /**
   * Frames the same bytes as the method above by setting position and limit on the caller-supplied
   * ByteBuffer instead of creating a new view, so that buffer has to hold the same data.
   */
  public ByteBuffer deviceIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public String deviceName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer deviceNameAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer deviceNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  public String deviceSn() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer deviceSnAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer deviceSnInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  /**
   * deviceModel is stored inline as a 4-byte int, so unlike the FBS_Integer fields there is no
   * null to tell absence apart from 0.
   */
  public int deviceModel() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public long time() { int o = __offset(14); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * Each call allocates a new FBS_Long; pass an existing one to the overload below to avoid that
   * in loops.
   */
  public FBS_Long receiveTime() { return receiveTime(new FBS_Long()); }
  /**
   * Wrapped fields store an offset to a separate small table, and __indirect adds the relative
   * offset stored at the field to the field's own position to reach it. Returning null for an
   * empty slot lets a reader tell an unset receiveTime from one set to zero, which the inline id
   * and time fields cannot do.
   */
  public FBS_Long receiveTime(FBS_Long obj) { int o = __offset(16); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Boolean leadOn() { return leadOn(new FBS_Boolean()); }
  public FBS_Boolean leadOn(FBS_Boolean obj) { int o = __offset(18); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Boolean crc() { return crc(new FBS_Boolean()); }
  public FBS_Boolean crc(FBS_Boolean obj) { int o = __offset(20); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Boolean flash() { return flash(new FBS_Boolean()); }
  public FBS_Boolean flash(FBS_Boolean obj) { int o = __offset(22); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Boolean activity() { return activity(new FBS_Boolean()); }
  public FBS_Boolean activity(FBS_Boolean obj) { int o = __offset(24); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer activityState() { return activityState(new FBS_Integer()); }
  public FBS_Integer activityState(FBS_Integer obj) { int o = __offset(26); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer activityScore() { return activityScore(new FBS_Integer()); }
  public FBS_Integer activityScore(FBS_Integer obj) { int o = __offset(28); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer magnification() { return magnification(new FBS_Integer()); }
  public FBS_Integer magnification(FBS_Integer obj) { int o = __offset(30); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * Element j lives at the vector's data start plus 4 * j bytes; for example, j = 3 reads the int
   * 12 bytes in. The index is not checked against ecgArrayLength(), so callers must keep j between
   * 0 and length - 1. An absent vector returns 0 for any j.
   */
  public int ecgArray(int j) { int o = __offset(32); return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0; }
  /**
   * Reads the element count stored just before the vector data; 0 covers both an absent vector and
   * an empty one.
   */
  public int ecgArrayLength() { int o = __offset(32); return o != 0 ? __vector_len(o) : 0; }
  public IntVector ecgArrayVector() { return ecgArrayVector(new IntVector()); }
  /**
   * Wraps the whole vector in the given IntVector, or returns null when the field is absent, which
   * separates a missing vector from an empty one.
   */
  public IntVector ecgArrayVector(IntVector obj) { int o = __offset(32); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  /**
   * Element size 4 frames all ecgArray ints as one little-endian byte view of length 4 * count, or
   * null when the field is absent.
   */
  public ByteBuffer ecgArrayAsByteBuffer() { return __vector_as_bytebuffer(32, 4); }
  public ByteBuffer ecgArrayInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 32, 4); }
  public FBS_Motion accArray(int j) { return accArray(new FBS_Motion(), j); }
  /**
   * Unlike the int vectors, each element here is a 4-byte relative offset to an FBS_Motion table.
   * The element position is therefore passed through __indirect before the table is assigned, and
   * j must stay below accArrayLength().
   */
  public FBS_Motion accArray(FBS_Motion obj, int j) { int o = __offset(34); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int accArrayLength() { int o = __offset(34); return o != 0 ? __vector_len(o) : 0; }
  public FBS_Motion.Vector accArrayVector() { return accArrayVector(new FBS_Motion.Vector()); }
  /**
   * The 4 passed as element size is the width of each stored offset, not the size of an FBS_Motion
   * table.
   */
  public FBS_Motion.Vector accArrayVector(FBS_Motion.Vector obj) { int o = __offset(34); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public FBS_Motion accMinorArray(int j) { return accMinorArray(new FBS_Motion(), j); }
  public FBS_Motion accMinorArray(FBS_Motion obj, int j) { int o = __offset(36); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int accMinorArrayLength() { int o = __offset(36); return o != 0 ? __vector_len(o) : 0; }
  public FBS_Motion.Vector accMinorArrayVector() { return accMinorArrayVector(new FBS_Motion.Vector()); }
  public FBS_Motion.Vector accMinorArrayVector(FBS_Motion.Vector obj) { int o = __offset(36); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public int accTimeOffsetArray(int j) { int o = __offset(38); return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0; }
  public int accTimeOffsetArrayLength() { int o = __offset(38); return o != 0 ? __vector_len(o) : 0; }
  public IntVector accTimeOffsetArrayVector() { return accTimeOffsetArrayVector(new IntVector()); }
  public IntVector accTimeOffsetArrayVector(IntVector obj) { int o = __offset(38); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer accTimeOffsetArrayAsByteBuffer() { return __vector_as_bytebuffer(38, 4); }
  public ByteBuffer accTimeOffsetArrayInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 38, 4); }
  public int rriArray(int j) { int o = __offset(40); return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0; }
  public int rriArrayLength() { int o = __offset(40); return o != 0 ? __vector_len(o) : 0; }
  public IntVector rriArrayVector() { return rriArrayVector(new IntVector()); }
  public IntVector rriArrayVector(IntVector obj) { int o = __offset(40); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer rriArrayAsByteBuffer() { return __vector_as_bytebuffer(40, 4); }
  public ByteBuffer rriArrayInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 40, 4); }
  public int rwlArray(int j) { int o = __offset(42); return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0; }
  public int rwlArrayLength() { int o = __offset(42); return o != 0 ? __vector_len(o) : 0; }
  public IntVector rwlArrayVector() { return rwlArrayVector(new IntVector()); }
  public IntVector rwlArrayVector(IntVector obj) { int o = __offset(42); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer rwlArrayAsByteBuffer() { return __vector_as_bytebuffer(42, 4); }
  public ByteBuffer rwlArrayInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 42, 4); }
  public FBS_Integer rr() { return rr(new FBS_Integer()); }
  public FBS_Integer rr(FBS_Integer obj) { int o = __offset(44); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer hr() { return hr(new FBS_Integer()); }
  public FBS_Integer hr(FBS_Integer obj) { int o = __offset(46); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer rmssd() { return rmssd(new FBS_Integer()); }
  public FBS_Integer rmssd(FBS_Integer obj) { int o = __offset(48); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public String bp() { int o = __offset(50); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer bpAsByteBuffer() { return __vector_as_bytebuffer(50, 1); }
  public ByteBuffer bpInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 50, 1); }
  public FBS_Integer avRr() { return avRr(new FBS_Integer()); }
  public FBS_Integer avRr(FBS_Integer obj) { int o = __offset(52); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Float temperature() { return temperature(new FBS_Float()); }
  public FBS_Float temperature(FBS_Float obj) { int o = __offset(54); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_ETEResult eteResult() { return eteResult(new FBS_ETEResult()); }
  public FBS_ETEResult eteResult(FBS_ETEResult obj) { int o = __offset(56); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer accAccuracy() { return accAccuracy(new FBS_Integer()); }
  public FBS_Integer accAccuracy(FBS_Integer obj) { int o = __offset(58); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer ecgFrequency() { return ecgFrequency(new FBS_Integer()); }
  public FBS_Integer ecgFrequency(FBS_Integer obj) { int o = __offset(60); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer accFrequency() { return accFrequency(new FBS_Integer()); }
  public FBS_Integer accFrequency(FBS_Integer obj) { int o = __offset(62); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public String protocol() { int o = __offset(64); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer protocolAsByteBuffer() { return __vector_as_bytebuffer(64, 1); }
  public ByteBuffer protocolInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 64, 1); }
  public String hwVer() { int o = __offset(66); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer hwVerAsByteBuffer() { return __vector_as_bytebuffer(66, 1); }
  public ByteBuffer hwVerInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 66, 1); }
  public String fwVer() { int o = __offset(68); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer fwVerAsByteBuffer() { return __vector_as_bytebuffer(68, 1); }
  public ByteBuffer fwVerInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 68, 1); }
  public FBS_Integer battery() { return battery(new FBS_Integer()); }
  public FBS_Integer battery(FBS_Integer obj) { int o = __offset(70); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer deviceBattery() { return deviceBattery(new FBS_Integer()); }
  public FBS_Integer deviceBattery(FBS_Integer obj) { int o = __offset(72); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public String deviceInfo() { int o = __offset(74); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer deviceInfoAsByteBuffer() { return __vector_as_bytebuffer(74, 1); }
  public ByteBuffer deviceInfoInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 74, 1); }
  public FBS_Float accTemperature() { return accTemperature(new FBS_Float()); }
  public FBS_Float accTemperature(FBS_Float obj) { int o = __offset(76); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Float chipTemperature() { return chipTemperature(new FBS_Float()); }
  public FBS_Float chipTemperature(FBS_Float obj) { int o = __offset(78); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer accActivity() { return accActivity(new FBS_Integer()); }
  public FBS_Integer accActivity(FBS_Integer obj) { int o = __offset(80); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer accStepOffset() { return accStepOffset(new FBS_Integer()); }
  public FBS_Integer accStepOffset(FBS_Integer obj) { int o = __offset(82); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer accStepTotal() { return accStepTotal(new FBS_Integer()); }
  public FBS_Integer accStepTotal(FBS_Integer obj) { int o = __offset(84); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer rssi() { return rssi(new FBS_Integer()); }
  public FBS_Integer rssi(FBS_Integer obj) { int o = __offset(86); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * dataStreamMode, like deviceModel and dataMode, is an inline int that reads as 0 when its slot
   * is empty.
   */
  public int dataStreamMode() { int o = __offset(88); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public FBS_Float tempCompensation() { return tempCompensation(new FBS_Float()); }
  public FBS_Float tempCompensation(FBS_Float obj) { int o = __offset(90); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Float tempInCompensation() { return tempInCompensation(new FBS_Float()); }
  public FBS_Float tempInCompensation(FBS_Float obj) { int o = __offset(92); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * Laid out like ecgArray but in its own slot 45, so writing one vector leaves the other absent.
   */
  public int denoiseEcgArray(int j) { int o = __offset(94); return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0; }
  public int denoiseEcgArrayLength() { int o = __offset(94); return o != 0 ? __vector_len(o) : 0; }
  public IntVector denoiseEcgArrayVector() { return denoiseEcgArrayVector(new IntVector()); }
  public IntVector denoiseEcgArrayVector(IntVector obj) { int o = __offset(94); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer denoiseEcgArrayAsByteBuffer() { return __vector_as_bytebuffer(94, 4); }
  public ByteBuffer denoiseEcgArrayInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 94, 4); }
  /**
   * snr is the one field wrapped as FBS_Double; like the other wrappers it is null when absent.
   */
  public FBS_Double snr() { return snr(new FBS_Double()); }
  public FBS_Double snr(FBS_Double obj) { int o = __offset(96); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer noise() { return noise(new FBS_Integer()); }
  public FBS_Integer noise(FBS_Integer obj) { int o = __offset(98); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Integer posture() { return posture(new FBS_Integer()); }
  public FBS_Integer posture(FBS_Integer obj) { int o = __offset(100); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Float rawSkinTemperature() { return rawSkinTemperature(new FBS_Float()); }
  public FBS_Float rawSkinTemperature(FBS_Float obj) { int o = __offset(102); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public FBS_Float displayBodyTemperature() { return displayBodyTemperature(new FBS_Float()); }
  public FBS_Float displayBodyTemperature(FBS_Float obj) { int o = __offset(104); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public String deviceType() { int o = __offset(106); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer deviceTypeAsByteBuffer() { return __vector_as_bytebuffer(106, 1); }
  public ByteBuffer deviceTypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 106, 1); }
  public String fwError() { int o = __offset(108); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer fwErrorAsByteBuffer() { return __vector_as_bytebuffer(108, 1); }
  public ByteBuffer fwErrorInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 108, 1); }
  public int dataMode() { int o = __offset(110); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public FBS_Long sensorBlocks() { return sensorBlocks(new FBS_Long()); }
  /**
   * sensorBlocks is slot 54, the highest, at vtable offset 112. A further field would need slot
   * 55, vtable offset 114 and a larger slot count in both startTable calls.
   */
  public FBS_Long sensorBlocks(FBS_Long obj) { int o = __offset(112); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }

  /**
   * Builds a complete record in one call. Every offset argument must already exist in the same
   * builder, because a string, vector or child table cannot be built while a table is open.
   * Passing 0 for an offset, or the default 0 for a scalar, leaves that field out unless the
   * builder forces defaults.
   */
  public static int createFBS_SampleData(FlatBufferBuilder builder,
      long id,
      int deviceIdOffset,
      int deviceNameOffset,
      int deviceSnOffset,
      int deviceModel,
      long time,
      int receiveTimeOffset,
      int leadOnOffset,
      int crcOffset,
      int flashOffset,
      int activityOffset,
      int activityStateOffset,
      int activityScoreOffset,
      int magnificationOffset,
      int ecgArrayOffset,
      int accArrayOffset,
      int accMinorArrayOffset,
      int accTimeOffsetArrayOffset,
      int rriArrayOffset,
      int rwlArrayOffset,
      int rrOffset,
      int hrOffset,
      int rmssdOffset,
      int bpOffset,
      int avRrOffset,
      int temperatureOffset,
      int eteResultOffset,
      int accAccuracyOffset,
      int ecgFrequencyOffset,
      int accFrequencyOffset,
      int protocolOffset,
      int hwVerOffset,
      int fwVerOffset,
      int batteryOffset,
      int deviceBatteryOffset,
      int deviceInfoOffset,
      int accTemperatureOffset,
      int chipTemperatureOffset,
      int accActivityOffset,
      int accStepOffsetOffset,
      int accStepTotalOffset,
      int rssiOffset,
      int dataStreamMode,
      int tempCompensationOffset,
      int tempInCompensationOffset,
      int denoiseEcgArrayOffset,
      int snrOffset,
      int noiseOffset,
      int postureOffset,
      int rawSkinTemperatureOffset,
      int displayBodyTemperatureOffset,
      int deviceTypeOffset,
      int fwErrorOffset,
      int dataMode,
      int sensorBlocksOffset) {
    // Opens a table with 55 slots, matching slots 0 to 54 used by the add methods; no other table
    // or vector may be started until endFBS_SampleData closes it.
    builder.startTable(55);
    // The two 8-byte fields go in first and the 4-byte fields after, so the builder needs less
    // padding to keep each long 8-byte aligned. The order of add calls does not change which slot
    // a field lands in.
    FBS_SampleData.addTime(builder, time);
    FBS_SampleData.addId(builder, id);
    FBS_SampleData.addDataMode(builder, dataMode);
    FBS_SampleData.addFwError(builder, fwErrorOffset);
    FBS_SampleData.addDeviceType(builder, deviceTypeOffset);
    FBS_SampleData.addDisplayBodyTemperature(builder, displayBodyTemperatureOffset);
    FBS_SampleData.addRawSkinTemperature(builder, rawSkinTemperatureOffset);
    FBS_SampleData.addPosture(builder, postureOffset);
    FBS_SampleData.addNoise(builder, noiseOffset);
    FBS_SampleData.addSnr(builder, snrOffset);
    FBS_SampleData.addDenoiseEcgArray(builder, denoiseEcgArrayOffset);
    FBS_SampleData.addTempInCompensation(builder, tempInCompensationOffset);
    FBS_SampleData.addTempCompensation(builder, tempCompensationOffset);
    FBS_SampleData.addDataStreamMode(builder, dataStreamMode);
    FBS_SampleData.addRssi(builder, rssiOffset);
    FBS_SampleData.addAccStepTotal(builder, accStepTotalOffset);
    FBS_SampleData.addAccStepOffset(builder, accStepOffsetOffset);
    FBS_SampleData.addAccActivity(builder, accActivityOffset);
    FBS_SampleData.addChipTemperature(builder, chipTemperatureOffset);
    FBS_SampleData.addAccTemperature(builder, accTemperatureOffset);
    FBS_SampleData.addDeviceInfo(builder, deviceInfoOffset);
    FBS_SampleData.addDeviceBattery(builder, deviceBatteryOffset);
    FBS_SampleData.addBattery(builder, batteryOffset);
    FBS_SampleData.addFwVer(builder, fwVerOffset);
    FBS_SampleData.addHwVer(builder, hwVerOffset);
    FBS_SampleData.addProtocol(builder, protocolOffset);
    FBS_SampleData.addAccFrequency(builder, accFrequencyOffset);
    FBS_SampleData.addEcgFrequency(builder, ecgFrequencyOffset);
    FBS_SampleData.addAccAccuracy(builder, accAccuracyOffset);
    FBS_SampleData.addEteResult(builder, eteResultOffset);
    FBS_SampleData.addTemperature(builder, temperatureOffset);
    FBS_SampleData.addAvRr(builder, avRrOffset);
    FBS_SampleData.addBp(builder, bpOffset);
    FBS_SampleData.addRmssd(builder, rmssdOffset);
    FBS_SampleData.addHr(builder, hrOffset);
    FBS_SampleData.addRr(builder, rrOffset);
    FBS_SampleData.addRwlArray(builder, rwlArrayOffset);
    FBS_SampleData.addRriArray(builder, rriArrayOffset);
    FBS_SampleData.addAccTimeOffsetArray(builder, accTimeOffsetArrayOffset);
    FBS_SampleData.addAccMinorArray(builder, accMinorArrayOffset);
    FBS_SampleData.addAccArray(builder, accArrayOffset);
    FBS_SampleData.addEcgArray(builder, ecgArrayOffset);
    FBS_SampleData.addMagnification(builder, magnificationOffset);
    FBS_SampleData.addActivityScore(builder, activityScoreOffset);
    FBS_SampleData.addActivityState(builder, activityStateOffset);
    FBS_SampleData.addActivity(builder, activityOffset);
    FBS_SampleData.addFlash(builder, flashOffset);
    FBS_SampleData.addCrc(builder, crcOffset);
    FBS_SampleData.addLeadOn(builder, leadOnOffset);
    FBS_SampleData.addReceiveTime(builder, receiveTimeOffset);
    FBS_SampleData.addDeviceModel(builder, deviceModel);
    FBS_SampleData.addDeviceSn(builder, deviceSnOffset);
    FBS_SampleData.addDeviceName(builder, deviceNameOffset);
    FBS_SampleData.addDeviceId(builder, deviceIdOffset);
    // sensorBlocks is added last although it has the highest slot; every field after the two longs
    // is 4 bytes wide, so its place in the sequence adds no padding and changes nothing a reader
    // sees.
    FBS_SampleData.addSensorBlocks(builder, sensorBlocksOffset);
    // Returns the table's offset in the builder, which is what finishFBS_SampleDataBuffer or a
    // parent table's add method expects.
    return FBS_SampleData.endFBS_SampleData(builder);
  }

  /**
   * Start of the incremental path: after this call, use any subset of the add methods in any
   * order, then endFBS_SampleData; fields never added read back as 0 or null.
   */
  public static void startFBS_SampleData(FlatBufferBuilder builder) { builder.startTable(55); }
  /**
   * addLong skips the write when id equals the 0L default unless the builder forces defaults,
   * which is why a 0 id and an absent id cannot be told apart on read.
   */
  public static void addId(FlatBufferBuilder builder, long id) { builder.addLong(0, id, 0L); }
  /**
   * An offset of 0 equals the default and is not written, so a missing string can be passed as 0.
   */
  public static void addDeviceId(FlatBufferBuilder builder, int deviceIdOffset) { builder.addOffset(1, deviceIdOffset, 0); }
  public static void addDeviceName(FlatBufferBuilder builder, int deviceNameOffset) { builder.addOffset(2, deviceNameOffset, 0); }
  public static void addDeviceSn(FlatBufferBuilder builder, int deviceSnOffset) { builder.addOffset(3, deviceSnOffset, 0); }
  /**
   * Slot 4 is read back by deviceModel() at vtable offset 4 + 2 * 4 = 12.
   */
  public static void addDeviceModel(FlatBufferBuilder builder, int deviceModel) { builder.addInt(4, deviceModel, 0); }
  public static void addTime(FlatBufferBuilder builder, long time) { builder.addLong(5, time, 0L); }
  public static void addReceiveTime(FlatBufferBuilder builder, int receiveTimeOffset) { builder.addOffset(6, receiveTimeOffset, 0); }
  public static void addLeadOn(FlatBufferBuilder builder, int leadOnOffset) { builder.addOffset(7, leadOnOffset, 0); }
  public static void addCrc(FlatBufferBuilder builder, int crcOffset) { builder.addOffset(8, crcOffset, 0); }
  public static void addFlash(FlatBufferBuilder builder, int flashOffset) { builder.addOffset(9, flashOffset, 0); }
  public static void addActivity(FlatBufferBuilder builder, int activityOffset) { builder.addOffset(10, activityOffset, 0); }
  public static void addActivityState(FlatBufferBuilder builder, int activityStateOffset) { builder.addOffset(11, activityStateOffset, 0); }
  public static void addActivityScore(FlatBufferBuilder builder, int activityScoreOffset) { builder.addOffset(12, activityScoreOffset, 0); }
  public static void addMagnification(FlatBufferBuilder builder, int magnificationOffset) { builder.addOffset(13, magnificationOffset, 0); }
  public static void addEcgArray(FlatBufferBuilder builder, int ecgArrayOffset) { builder.addOffset(14, ecgArrayOffset, 0); }
  /**
   * The builder fills its buffer from the end toward the start, so elements are added last to
   * first and data[0] ends at the lowest address. Example: {7, 8, 9} is added as 9, 8, 7, and
   * ecgArray(0) then reads 7. The trailing 4 is the alignment. An empty array gives a vector of
   * length 0, not an absent field; the returned offset goes to addEcgArray.
   */
  public static int createEcgArrayVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]); return builder.endVector(); }
  /**
   * For streaming writes: after this call the caller must add exactly numElems ints with
   * builder.addInt, last first, then call builder.endVector() to get the offset.
   */
  public static void startEcgArrayVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addAccArray(FlatBufferBuilder builder, int accArrayOffset) { builder.addOffset(15, accArrayOffset, 0); }
  /**
   * data holds offsets of FBS_Motion tables already finished in this builder, not raw numbers;
   * addOffset turns each into an offset relative to its own position.
   */
  public static int createAccArrayVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * The caller follows with numElems builder.addOffset calls, last element first, then
   * builder.endVector().
   */
  public static void startAccArrayVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addAccMinorArray(FlatBufferBuilder builder, int accMinorArrayOffset) { builder.addOffset(16, accMinorArrayOffset, 0); }
  public static int createAccMinorArrayVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startAccMinorArrayVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addAccTimeOffsetArray(FlatBufferBuilder builder, int accTimeOffsetArrayOffset) { builder.addOffset(17, accTimeOffsetArrayOffset, 0); }
  public static int createAccTimeOffsetArrayVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]); return builder.endVector(); }
  public static void startAccTimeOffsetArrayVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addRriArray(FlatBufferBuilder builder, int rriArrayOffset) { builder.addOffset(18, rriArrayOffset, 0); }
  public static int createRriArrayVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]); return builder.endVector(); }
  public static void startRriArrayVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addRwlArray(FlatBufferBuilder builder, int rwlArrayOffset) { builder.addOffset(19, rwlArrayOffset, 0); }
  public static int createRwlArrayVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]); return builder.endVector(); }
  public static void startRwlArrayVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addRr(FlatBufferBuilder builder, int rrOffset) { builder.addOffset(20, rrOffset, 0); }
  public static void addHr(FlatBufferBuilder builder, int hrOffset) { builder.addOffset(21, hrOffset, 0); }
  public static void addRmssd(FlatBufferBuilder builder, int rmssdOffset) { builder.addOffset(22, rmssdOffset, 0); }
  public static void addBp(FlatBufferBuilder builder, int bpOffset) { builder.addOffset(23, bpOffset, 0); }
  public static void addAvRr(FlatBufferBuilder builder, int avRrOffset) { builder.addOffset(24, avRrOffset, 0); }
  public static void addTemperature(FlatBufferBuilder builder, int temperatureOffset) { builder.addOffset(25, temperatureOffset, 0); }
  public static void addEteResult(FlatBufferBuilder builder, int eteResultOffset) { builder.addOffset(26, eteResultOffset, 0); }
  public static void addAccAccuracy(FlatBufferBuilder builder, int accAccuracyOffset) { builder.addOffset(27, accAccuracyOffset, 0); }
  public static void addEcgFrequency(FlatBufferBuilder builder, int ecgFrequencyOffset) { builder.addOffset(28, ecgFrequencyOffset, 0); }
  public static void addAccFrequency(FlatBufferBuilder builder, int accFrequencyOffset) { builder.addOffset(29, accFrequencyOffset, 0); }
  public static void addProtocol(FlatBufferBuilder builder, int protocolOffset) { builder.addOffset(30, protocolOffset, 0); }
  public static void addHwVer(FlatBufferBuilder builder, int hwVerOffset) { builder.addOffset(31, hwVerOffset, 0); }
  public static void addFwVer(FlatBufferBuilder builder, int fwVerOffset) { builder.addOffset(32, fwVerOffset, 0); }
  public static void addBattery(FlatBufferBuilder builder, int batteryOffset) { builder.addOffset(33, batteryOffset, 0); }
  public static void addDeviceBattery(FlatBufferBuilder builder, int deviceBatteryOffset) { builder.addOffset(34, deviceBatteryOffset, 0); }
  public static void addDeviceInfo(FlatBufferBuilder builder, int deviceInfoOffset) { builder.addOffset(35, deviceInfoOffset, 0); }
  public static void addAccTemperature(FlatBufferBuilder builder, int accTemperatureOffset) { builder.addOffset(36, accTemperatureOffset, 0); }
  public static void addChipTemperature(FlatBufferBuilder builder, int chipTemperatureOffset) { builder.addOffset(37, chipTemperatureOffset, 0); }
  public static void addAccActivity(FlatBufferBuilder builder, int accActivityOffset) { builder.addOffset(38, accActivityOffset, 0); }
  public static void addAccStepOffset(FlatBufferBuilder builder, int accStepOffsetOffset) { builder.addOffset(39, accStepOffsetOffset, 0); }
  public static void addAccStepTotal(FlatBufferBuilder builder, int accStepTotalOffset) { builder.addOffset(40, accStepTotalOffset, 0); }
  public static void addRssi(FlatBufferBuilder builder, int rssiOffset) { builder.addOffset(41, rssiOffset, 0); }
  public static void addDataStreamMode(FlatBufferBuilder builder, int dataStreamMode) { builder.addInt(42, dataStreamMode, 0); }
  public static void addTempCompensation(FlatBufferBuilder builder, int tempCompensationOffset) { builder.addOffset(43, tempCompensationOffset, 0); }
  public static void addTempInCompensation(FlatBufferBuilder builder, int tempInCompensationOffset) { builder.addOffset(44, tempInCompensationOffset, 0); }
  public static void addDenoiseEcgArray(FlatBufferBuilder builder, int denoiseEcgArrayOffset) { builder.addOffset(45, denoiseEcgArrayOffset, 0); }
  public static int createDenoiseEcgArrayVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]); return builder.endVector(); }
  public static void startDenoiseEcgArrayVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addSnr(FlatBufferBuilder builder, int snrOffset) { builder.addOffset(46, snrOffset, 0); }
  public static void addNoise(FlatBufferBuilder builder, int noiseOffset) { builder.addOffset(47, noiseOffset, 0); }
  public static void addPosture(FlatBufferBuilder builder, int postureOffset) { builder.addOffset(48, postureOffset, 0); }
  public static void addRawSkinTemperature(FlatBufferBuilder builder, int rawSkinTemperatureOffset) { builder.addOffset(49, rawSkinTemperatureOffset, 0); }
  public static void addDisplayBodyTemperature(FlatBufferBuilder builder, int displayBodyTemperatureOffset) { builder.addOffset(50, displayBodyTemperatureOffset, 0); }
  public static void addDeviceType(FlatBufferBuilder builder, int deviceTypeOffset) { builder.addOffset(51, deviceTypeOffset, 0); }
  public static void addFwError(FlatBufferBuilder builder, int fwErrorOffset) { builder.addOffset(52, fwErrorOffset, 0); }
  public static void addDataMode(FlatBufferBuilder builder, int dataMode) { builder.addInt(53, dataMode, 0); }
  /**
   * Slot 54 is the highest; startTable(55) leaves no room for a slot beyond it.
   */
  public static void addSensorBlocks(FlatBufferBuilder builder, int sensorBlocksOffset) { builder.addOffset(54, sensorBlocksOffset, 0); }
  /**
   * endTable writes the vtable, reusing an identical one already in the buffer when there is one,
   * and returns the table offset. No field is required, so no field is checked here.
   */
  public static int endFBS_SampleData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * Writes the root offset in front of the data so getRootAsFBS_SampleData can find the table;
   * after this the finished bytes can be taken from the builder.
   */
  public static void finishFBS_SampleDataBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * Puts a 4-byte length before the root offset, which helps when several records share one
   * stream; readers must skip those 4 bytes before calling getRootAsFBS_SampleData.
   */
  public static void finishSizePrefixedFBS_SampleDataBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }

  /**
   * Reads a vector of FBS_SampleData tables stored in another table, where each element is a
   * 4-byte offset to one record.
   */
  public static final class Vector extends BaseVector {
    /**
     * Stores the vector start, the element width and the buffer so that get can compute each
     * element's position.
     */
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    /**
     * Allocates a new accessor on every call; prefer the overload taking obj when iterating.
     */
    public FBS_SampleData get(int j) { return get(new FBS_SampleData(), j); }
    /**
     * __element(j) gives the position of entry j, and Table.__indirect follows the relative offset
     * stored there to the record's table; j is not checked against the vector length.
     */
    public FBS_SampleData get(FBS_SampleData obj, int j) {  return obj.__assign(Table.__indirect(__element(j), bb), bb); }
  }
}

/*
 * Reads and writes one ETE result as a FlatBuffers table whose slot 0 is a 64-bit timestamp and
 * whose slots 1 to 23 are ints. Reading starts with getRootAsFBS_ETEResult for a root table, or
 * with __assign when a parent locates the table. From then on each accessor consults the vtable on
 * every call and falls back to 0 for a field that is absent. Writing uses createFBS_ETEResult, or
 * startFBS_ETEResult, the chosen add methods and endFBS_ETEResult, on one builder with nothing
 * else open. The int returned is the offset that a parent table or the builder's finish needs.
 */
package com.brirotro.sdk.model.proto.flatbuffer.v0;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The ETE algorithm result of a sample (vital.ete.ETEResult), in the FlatBuffers sample layout.
 */
@SuppressWarnings("unused")
public final class FBS_ETEResult extends Table {
  /**
   * Touches only a method of the FlatBuffers Constants class, so it fails with a linkage error
   * when the runtime library lacks that method; no data is involved.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_ETEResult getRootAsFBS_ETEResult(ByteBuffer _bb) { return getRootAsFBS_ETEResult(_bb, new FBS_ETEResult()); }
  /**
   * Forces little-endian order on the caller's buffer, then adds the 32-bit root offset stored at
   * the current position to that position: a position of 8 holding 16 puts the table at byte 24.
   * The obj overload avoids a new allocation.
   */
  public static FBS_ETEResult getRootAsFBS_ETEResult(ByteBuffer _bb, FBS_ETEResult obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  /**
   * Points this view at the table at absolute index _i without copying any field, so one instance
   * can be reused across records, and later reads reflect the buffer's bytes at the time of the
   * call.
   */
  public FBS_ETEResult __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * The vtable offset is 4 + 2 × slot; __offset returns 0 for a field that was not written or lies
   * past the end of a shorter vtable, and the accessor then returns the default. Only the
   * timestamp is 8 bytes wide.
   */
  public long dataTimeStamp() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * A 0 that was passed in and a field that was never set cannot be told apart, because each add
   * call drops values equal to its 0 default.
   */
  public int ETEcorrectedHr() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEartifactPercent() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEminimalHr() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEmaximalHr() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEepoc() { int o = __offset(14); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEtrainingLoadPeak() { int o = __offset(16); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEtrainingEffect() { int o = __offset(18); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEenergyExpenditure() { int o = __offset(20); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEenergyExpenditureCumulative() { int o = __offset(22); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEmaximalMET() { int o = __offset(24); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEmaximalMETminutes() { int o = __offset(26); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETErelaxStressIntensity() { int o = __offset(28); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEcurrentState() { int o = __offset(30); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEstressBalance() { int o = __offset(32); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETErespirationRate() { int o = __offset(34); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEactivityScore() { int o = __offset(36); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEsleepQualityIndex() { int o = __offset(38); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEmaxSleepQualityIndex() { int o = __offset(40); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEsleepStart() { int o = __offset(42); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEsleepEnd() { int o = __offset(44); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEmaximalMETpercentage() { int o = __offset(46); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int ETEmeanMAD() { int o = __offset(48); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Slot 23 at vtable offset 50 is the last; data written with fewer slots yields 0 from this
   * accessor.
   */
  public int ETEsleepEndCandidate() { int o = __offset(50); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  public static int createFBS_ETEResult(FlatBufferBuilder builder,
      long dataTimeStamp,
      int ETEcorrectedHr,
      int ETEartifactPercent,
      int ETEminimalHr,
      int ETEmaximalHr,
      int ETEepoc,
      int ETEtrainingLoadPeak,
      int ETEtrainingEffect,
      int ETEenergyExpenditure,
      int ETEenergyExpenditureCumulative,
      int ETEmaximalMET,
      int ETEmaximalMETminutes,
      int ETErelaxStressIntensity,
      int ETEcurrentState,
      int ETEstressBalance,
      int ETErespirationRate,
      int ETEactivityScore,
      int ETEsleepQualityIndex,
      int ETEmaxSleepQualityIndex,
      int ETEsleepStart,
      int ETEsleepEnd,
      int ETEmaximalMETpercentage,
      int ETEmeanMAD,
      int ETEsleepEndCandidate) {
    // The 24 has to be one more than the highest slot index passed to the add methods; the builder
    // throws here if a table or vector is still open.
    builder.startTable(24);
    FBS_ETEResult.addDataTimeStamp(builder, dataTimeStamp);
    FBS_ETEResult.addETEcorrectedHr(builder, ETEcorrectedHr);
    FBS_ETEResult.addETEartifactPercent(builder, ETEartifactPercent);
    FBS_ETEResult.addETEminimalHr(builder, ETEminimalHr);
    FBS_ETEResult.addETEmaximalHr(builder, ETEmaximalHr);
    FBS_ETEResult.addETEepoc(builder, ETEepoc);
    FBS_ETEResult.addETEtrainingLoadPeak(builder, ETEtrainingLoadPeak);
    FBS_ETEResult.addETEtrainingEffect(builder, ETEtrainingEffect);
    FBS_ETEResult.addETEenergyExpenditure(builder, ETEenergyExpenditure);
    FBS_ETEResult.addETEenergyExpenditureCumulative(builder, ETEenergyExpenditureCumulative);
    FBS_ETEResult.addETEmaximalMET(builder, ETEmaximalMET);
    FBS_ETEResult.addETEmaximalMETminutes(builder, ETEmaximalMETminutes);
    FBS_ETEResult.addETErelaxStressIntensity(builder, ETErelaxStressIntensity);
    FBS_ETEResult.addETEcurrentState(builder, ETEcurrentState);
    FBS_ETEResult.addETEstressBalance(builder, ETEstressBalance);
    FBS_ETEResult.addETErespirationRate(builder, ETErespirationRate);
    FBS_ETEResult.addETEactivityScore(builder, ETEactivityScore);
    FBS_ETEResult.addETEsleepQualityIndex(builder, ETEsleepQualityIndex);
    FBS_ETEResult.addETEmaxSleepQualityIndex(builder, ETEmaxSleepQualityIndex);
    FBS_ETEResult.addETEsleepStart(builder, ETEsleepStart);
    FBS_ETEResult.addETEsleepEnd(builder, ETEsleepEnd);
    FBS_ETEResult.addETEmaximalMETpercentage(builder, ETEmaximalMETpercentage);
    FBS_ETEResult.addETEmeanMAD(builder, ETEmeanMAD);
    FBS_ETEResult.addETEsleepEndCandidate(builder, ETEsleepEndCandidate);
    // This offset is measured from the end of the builder's buffer, so it is only valid for
    // references within that same builder.
    return endFBS_ETEResult(builder);
  }

  /**
   * Opens the same 24-slot table when only some fields are to be set; every add must fall between
   * this call and endFBS_ETEResult.
   */
  public static void startFBS_ETEResult(FlatBufferBuilder builder) { builder.startTable(24); }
  /**
   * Because the default is 0L, a timestamp of 0 is left out unless the builder forces defaults;
   * readers get 0 back either way.
   */
  public static void addDataTimeStamp(FlatBufferBuilder builder, long dataTimeStamp) { builder.addLong(0, dataTimeStamp, 0L); }
  public static void addETEcorrectedHr(FlatBufferBuilder builder, int ETEcorrectedHr) { builder.addInt(1, ETEcorrectedHr, 0); }
  public static void addETEartifactPercent(FlatBufferBuilder builder, int ETEartifactPercent) { builder.addInt(2, ETEartifactPercent, 0); }
  public static void addETEminimalHr(FlatBufferBuilder builder, int ETEminimalHr) { builder.addInt(3, ETEminimalHr, 0); }
  public static void addETEmaximalHr(FlatBufferBuilder builder, int ETEmaximalHr) { builder.addInt(4, ETEmaximalHr, 0); }
  public static void addETEepoc(FlatBufferBuilder builder, int ETEepoc) { builder.addInt(5, ETEepoc, 0); }
  public static void addETEtrainingLoadPeak(FlatBufferBuilder builder, int ETEtrainingLoadPeak) { builder.addInt(6, ETEtrainingLoadPeak, 0); }
  public static void addETEtrainingEffect(FlatBufferBuilder builder, int ETEtrainingEffect) { builder.addInt(7, ETEtrainingEffect, 0); }
  public static void addETEenergyExpenditure(FlatBufferBuilder builder, int ETEenergyExpenditure) { builder.addInt(8, ETEenergyExpenditure, 0); }
  public static void addETEenergyExpenditureCumulative(FlatBufferBuilder builder, int ETEenergyExpenditureCumulative) { builder.addInt(9, ETEenergyExpenditureCumulative, 0); }
  public static void addETEmaximalMET(FlatBufferBuilder builder, int ETEmaximalMET) { builder.addInt(10, ETEmaximalMET, 0); }
  public static void addETEmaximalMETminutes(FlatBufferBuilder builder, int ETEmaximalMETminutes) { builder.addInt(11, ETEmaximalMETminutes, 0); }
  public static void addETErelaxStressIntensity(FlatBufferBuilder builder, int ETErelaxStressIntensity) { builder.addInt(12, ETErelaxStressIntensity, 0); }
  public static void addETEcurrentState(FlatBufferBuilder builder, int ETEcurrentState) { builder.addInt(13, ETEcurrentState, 0); }
  public static void addETEstressBalance(FlatBufferBuilder builder, int ETEstressBalance) { builder.addInt(14, ETEstressBalance, 0); }
  public static void addETErespirationRate(FlatBufferBuilder builder, int ETErespirationRate) { builder.addInt(15, ETErespirationRate, 0); }
  public static void addETEactivityScore(FlatBufferBuilder builder, int ETEactivityScore) { builder.addInt(16, ETEactivityScore, 0); }
  public static void addETEsleepQualityIndex(FlatBufferBuilder builder, int ETEsleepQualityIndex) { builder.addInt(17, ETEsleepQualityIndex, 0); }
  public static void addETEmaxSleepQualityIndex(FlatBufferBuilder builder, int ETEmaxSleepQualityIndex) { builder.addInt(18, ETEmaxSleepQualityIndex, 0); }
  public static void addETEsleepStart(FlatBufferBuilder builder, int ETEsleepStart) { builder.addInt(19, ETEsleepStart, 0); }
  public static void addETEsleepEnd(FlatBufferBuilder builder, int ETEsleepEnd) { builder.addInt(20, ETEsleepEnd, 0); }
  public static void addETEmaximalMETpercentage(FlatBufferBuilder builder, int ETEmaximalMETpercentage) { builder.addInt(21, ETEmaximalMETpercentage, 0); }
  public static void addETEmeanMAD(FlatBufferBuilder builder, int ETEmeanMAD) { builder.addInt(22, ETEmeanMAD, 0); }
  /**
   * Slot 23 must keep matching ETEsleepEndCandidate's offset 50; a further field would need slot
   * 24, 25 in both startTable calls and an accessor at offset 52.
   */
  public static void addETEsleepEndCandidate(FlatBufferBuilder builder, int ETEsleepEndCandidate) { builder.addInt(23, ETEsleepEndCandidate, 0); }
  /**
   * Emits the vtable and closes the open table; leaving it out keeps the builder nested, so the
   * next table or vector start throws.
   */
  public static int endFBS_ETEResult(FlatBufferBuilder builder) { return builder.endTable(); }
}

/*
 * Reads and writes one ETE result as a FlatBuffers table of 24 slots: a 64-bit timestamp in slot 0
 * and 23 ints in slots 1 to 23. A reader gets the table at a buffer's root through
 * getRootAsFBS_ETEResult, or a parent points an instance at it with __assign. Each accessor then
 * looks up its slot in the table's vtable on every call and returns 0 when the field was not
 * stored. A writer calls createFBS_ETEResult, or startFBS_ETEResult, the add methods it needs and
 * endFBS_ETEResult, on one builder with no other table or vector open. It then hands the returned
 * offset to a parent table or to the builder's finish.
 */
package com.brirotro.sdk.model.proto.flatbuffer;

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
   * Only references a method of the FlatBuffers Constants class, so a runtime library without that
   * method fails with a linkage error here; nothing is read or written.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_ETEResult getRootAsFBS_ETEResult(ByteBuffer _bb) { return getRootAsFBS_ETEResult(_bb, new FBS_ETEResult()); }
  /**
   * Switches the caller's buffer to little-endian, the layout's byte order, then reads the 32-bit
   * root offset at the current position and adds that position: with position 0 and a stored 12,
   * the table starts at byte 12. Passing obj reuses an instance instead of allocating one.
   */
  public static FBS_ETEResult getRootAsFBS_ETEResult(ByteBuffer _bb, FBS_ETEResult obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  /**
   * Rebinds this view to the table at absolute index _i, so one instance can walk many records; no
   * field is copied, and each read goes to the buffer's current bytes.
   */
  public FBS_ETEResult __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot n is looked up at vtable offset 4 + 2n; __offset gives 0 when the writer skipped the
   * field or its vtable is too short to reach the slot, and the default is returned instead. The
   * timestamp is the only 8-byte field.
   */
  public long dataTimeStamp() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * A stored 0 and a missing field read the same, because the add methods skip any value equal to
   * the default 0.
   */
  public int etecorrectedHr() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int eteartifactPercent() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int eteminimalHr() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etemaximalHr() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int eteepoc() { int o = __offset(14); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etetrainingLoadPeak() { int o = __offset(16); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etetrainingEffect() { int o = __offset(18); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int eteenergyExpenditure() { int o = __offset(20); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int eteenergyExpenditureCumulative() { int o = __offset(22); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etemaximalMet() { int o = __offset(24); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etemaximalMetminutes() { int o = __offset(26); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int eterelaxStressIntensity() { int o = __offset(28); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etecurrentState() { int o = __offset(30); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etestressBalance() { int o = __offset(32); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int eterespirationRate() { int o = __offset(34); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int eteactivityScore() { int o = __offset(36); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etesleepQualityIndex() { int o = __offset(38); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etemaxSleepQualityIndex() { int o = __offset(40); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etesleepStart() { int o = __offset(42); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etesleepEnd() { int o = __offset(44); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etemaximalMetpercentage() { int o = __offset(46); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int etemeanMad() { int o = __offset(48); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * The last slot, 23, is at vtable offset 4 + 2 × 23 = 50; a record written with fewer slots
   * reads 0 here.
   */
  public int etesleepEndCandidate() { int o = __offset(50); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  public static int createFBS_ETEResult(FlatBufferBuilder builder,
      long dataTimeStamp,
      int etecorrectedHr,
      int eteartifactPercent,
      int eteminimalHr,
      int etemaximalHr,
      int eteepoc,
      int etetrainingLoadPeak,
      int etetrainingEffect,
      int eteenergyExpenditure,
      int eteenergyExpenditureCumulative,
      int etemaximalMet,
      int etemaximalMetminutes,
      int eterelaxStressIntensity,
      int etecurrentState,
      int etestressBalance,
      int eterespirationRate,
      int eteactivityScore,
      int etesleepQualityIndex,
      int etemaxSleepQualityIndex,
      int etesleepStart,
      int etesleepEnd,
      int etemaximalMetpercentage,
      int etemeanMad,
      int etesleepEndCandidate) {
    // The 24 must equal one past the highest slot index used by the add methods; startTable throws
    // if another table or vector is still open on this builder.
    builder.startTable(24);
    FBS_ETEResult.addDataTimeStamp(builder, dataTimeStamp);
    FBS_ETEResult.addEtecorrectedHr(builder, etecorrectedHr);
    FBS_ETEResult.addEteartifactPercent(builder, eteartifactPercent);
    FBS_ETEResult.addEteminimalHr(builder, eteminimalHr);
    FBS_ETEResult.addEtemaximalHr(builder, etemaximalHr);
    FBS_ETEResult.addEteepoc(builder, eteepoc);
    FBS_ETEResult.addEtetrainingLoadPeak(builder, etetrainingLoadPeak);
    FBS_ETEResult.addEtetrainingEffect(builder, etetrainingEffect);
    FBS_ETEResult.addEteenergyExpenditure(builder, eteenergyExpenditure);
    FBS_ETEResult.addEteenergyExpenditureCumulative(builder, eteenergyExpenditureCumulative);
    FBS_ETEResult.addEtemaximalMet(builder, etemaximalMet);
    FBS_ETEResult.addEtemaximalMetminutes(builder, etemaximalMetminutes);
    FBS_ETEResult.addEterelaxStressIntensity(builder, eterelaxStressIntensity);
    FBS_ETEResult.addEtecurrentState(builder, etecurrentState);
    FBS_ETEResult.addEtestressBalance(builder, etestressBalance);
    FBS_ETEResult.addEterespirationRate(builder, eterespirationRate);
    FBS_ETEResult.addEteactivityScore(builder, eteactivityScore);
    FBS_ETEResult.addEtesleepQualityIndex(builder, etesleepQualityIndex);
    FBS_ETEResult.addEtemaxSleepQualityIndex(builder, etemaxSleepQualityIndex);
    FBS_ETEResult.addEtesleepStart(builder, etesleepStart);
    FBS_ETEResult.addEtesleepEnd(builder, etesleepEnd);
    FBS_ETEResult.addEtemaximalMetpercentage(builder, etemaximalMetpercentage);
    FBS_ETEResult.addEtemeanMad(builder, etemeanMad);
    FBS_ETEResult.addEtesleepEndCandidate(builder, etesleepEndCandidate);
    // The returned offset is counted from the end of this builder's buffer and only means
    // something within the same builder.
    return endFBS_ETEResult(builder);
  }

  /**
   * Opens the same 24-slot table for callers that set only some fields; every add must come after
   * this and before endFBS_ETEResult.
   */
  public static void startFBS_ETEResult(FlatBufferBuilder builder) { builder.startTable(24); }
  /**
   * With default 0L, a zero timestamp is not written unless the builder forces defaults, and the
   * reader's fallback turns the gap back into 0.
   */
  public static void addDataTimeStamp(FlatBufferBuilder builder, long dataTimeStamp) { builder.addLong(0, dataTimeStamp, 0L); }
  public static void addEtecorrectedHr(FlatBufferBuilder builder, int etecorrectedHr) { builder.addInt(1, etecorrectedHr, 0); }
  public static void addEteartifactPercent(FlatBufferBuilder builder, int eteartifactPercent) { builder.addInt(2, eteartifactPercent, 0); }
  public static void addEteminimalHr(FlatBufferBuilder builder, int eteminimalHr) { builder.addInt(3, eteminimalHr, 0); }
  public static void addEtemaximalHr(FlatBufferBuilder builder, int etemaximalHr) { builder.addInt(4, etemaximalHr, 0); }
  public static void addEteepoc(FlatBufferBuilder builder, int eteepoc) { builder.addInt(5, eteepoc, 0); }
  public static void addEtetrainingLoadPeak(FlatBufferBuilder builder, int etetrainingLoadPeak) { builder.addInt(6, etetrainingLoadPeak, 0); }
  public static void addEtetrainingEffect(FlatBufferBuilder builder, int etetrainingEffect) { builder.addInt(7, etetrainingEffect, 0); }
  public static void addEteenergyExpenditure(FlatBufferBuilder builder, int eteenergyExpenditure) { builder.addInt(8, eteenergyExpenditure, 0); }
  public static void addEteenergyExpenditureCumulative(FlatBufferBuilder builder, int eteenergyExpenditureCumulative) { builder.addInt(9, eteenergyExpenditureCumulative, 0); }
  public static void addEtemaximalMet(FlatBufferBuilder builder, int etemaximalMet) { builder.addInt(10, etemaximalMet, 0); }
  public static void addEtemaximalMetminutes(FlatBufferBuilder builder, int etemaximalMetminutes) { builder.addInt(11, etemaximalMetminutes, 0); }
  public static void addEterelaxStressIntensity(FlatBufferBuilder builder, int eterelaxStressIntensity) { builder.addInt(12, eterelaxStressIntensity, 0); }
  public static void addEtecurrentState(FlatBufferBuilder builder, int etecurrentState) { builder.addInt(13, etecurrentState, 0); }
  public static void addEtestressBalance(FlatBufferBuilder builder, int etestressBalance) { builder.addInt(14, etestressBalance, 0); }
  public static void addEterespirationRate(FlatBufferBuilder builder, int eterespirationRate) { builder.addInt(15, eterespirationRate, 0); }
  public static void addEteactivityScore(FlatBufferBuilder builder, int eteactivityScore) { builder.addInt(16, eteactivityScore, 0); }
  public static void addEtesleepQualityIndex(FlatBufferBuilder builder, int etesleepQualityIndex) { builder.addInt(17, etesleepQualityIndex, 0); }
  public static void addEtemaxSleepQualityIndex(FlatBufferBuilder builder, int etemaxSleepQualityIndex) { builder.addInt(18, etemaxSleepQualityIndex, 0); }
  public static void addEtesleepStart(FlatBufferBuilder builder, int etesleepStart) { builder.addInt(19, etesleepStart, 0); }
  public static void addEtesleepEnd(FlatBufferBuilder builder, int etesleepEnd) { builder.addInt(20, etesleepEnd, 0); }
  public static void addEtemaximalMetpercentage(FlatBufferBuilder builder, int etemaximalMetpercentage) { builder.addInt(21, etemaximalMetpercentage, 0); }
  public static void addEtemeanMad(FlatBufferBuilder builder, int etemeanMad) { builder.addInt(22, etemeanMad, 0); }
  /**
   * Slot 23 pairs with etesleepEndCandidate's vtable offset 50; a new field would take slot 24, a
   * count of 25 in both startTable calls and an accessor at offset 52.
   */
  public static void addEtesleepEndCandidate(FlatBufferBuilder builder, int etesleepEndCandidate) { builder.addInt(23, etesleepEndCandidate, 0); }
  /**
   * Writes the vtable and closes the table opened by startFBS_ETEResult; until this runs the
   * builder stays nested, and any later table or vector start throws.
   */
  public static int endFBS_ETEResult(FlatBufferBuilder builder) { return builder.endTable(); }
}

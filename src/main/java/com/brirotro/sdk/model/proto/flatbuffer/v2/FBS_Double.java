/*
 * Wraps one double in its own one-slot FlatBuffers table, so a parent holds an offset to it. It is
 * built with createFBS_Double or with start, addValue and end, and read through value().
 */
package com.brirotro.sdk.model.proto.flatbuffer.v2;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An optional double field of the V2 sample layout: absent when the table is not written.
 */
@SuppressWarnings("unused")
public final class FBS_Double extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_Double getRootAsFBS_Double(ByteBuffer _bb) { return getRootAsFBS_Double(_bb, new FBS_Double()); }
  public static FBS_Double getRootAsFBS_Double(ByteBuffer _bb, FBS_Double obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FBS_Double __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * The eight bytes are read from slot 0 at vtable offset 4, with 0.0 returned when the slot is
   * absent.
   */
  public double value() { int o = __offset(4); return o != 0 ? bb.getDouble(o + bb_pos) : 0.0; }

  public static int createFBS_Double(FlatBufferBuilder builder,
      double value) {
    builder.startTable(1);
    FBS_Double.addValue(builder, value);
    return endFBS_Double(builder);
  }

  public static void startFBS_Double(FlatBufferBuilder builder) { builder.startTable(1); }
  /**
   * addDouble skips values equal to the 0.0 default; since -0.0 == 0.0 in Java, a negative zero is
   * skipped too and reads back as 0.0, while NaN is stored.
   */
  public static void addValue(FlatBufferBuilder builder, double value) { builder.addDouble(0, value, 0.0); }
  public static int endFBS_Double(FlatBufferBuilder builder) { return builder.endTable(); }
}

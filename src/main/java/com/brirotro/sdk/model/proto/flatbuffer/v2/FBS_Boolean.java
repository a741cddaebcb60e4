/*
 * Wraps one boolean in its own one-slot FlatBuffers table, so a parent holds an offset to it. It
 * is built with createFBS_Boolean or with start, addValue and end, and read back through value().
 */
package com.brirotro.sdk.model.proto.flatbuffer.v2;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An optional boolean field of the V2 sample layout: absent when the table is not written.
 */
@SuppressWarnings("unused")
public final class FBS_Boolean extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_Boolean getRootAsFBS_Boolean(ByteBuffer _bb) { return getRootAsFBS_Boolean(_bb, new FBS_Boolean()); }
  public static FBS_Boolean getRootAsFBS_Boolean(ByteBuffer _bb, FBS_Boolean obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FBS_Boolean __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * The value occupies one byte; any nonzero byte reads as true, and a missing slot reads as
   * false.
   */
  public boolean value() { int o = __offset(4); return o != 0 ? 0 != bb.get(o + bb_pos) : false; }

  public static int createFBS_Boolean(FlatBufferBuilder builder,
      boolean value) {
    builder.startTable(1);
    FBS_Boolean.addValue(builder, value);
    return endFBS_Boolean(builder);
  }

  public static void startFBS_Boolean(FlatBufferBuilder builder) { builder.startTable(1); }
  /**
   * With a default of false, a false value is not stored unless the builder forces defaults, which
   * leaves an empty table whose value() still returns false.
   */
  public static void addValue(FlatBufferBuilder builder, boolean value) { builder.addBoolean(0, value, false); }
  public static int endFBS_Boolean(FlatBufferBuilder builder) { return builder.endTable(); }
}

/*
 * Reads and writes a one-field FlatBuffers table holding an int. It is built with create, or
 * start, addValue and end, and read through getRootAs, the same way as the float and long tables.
 */
package com.brirotro.sdk.model.proto.flatbuffer.v2;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An optional int field of the V2 sample layout: absent when the table is not written.
 */
@SuppressWarnings("unused")
public final class FBS_Integer extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_Integer getRootAsFBS_Integer(ByteBuffer _bb) { return getRootAsFBS_Integer(_bb, new FBS_Integer()); }
  /**
   * Sets little-endian order, then adds the root offset stored at the buffer's position to that
   * position to find the table.
   */
  public static FBS_Integer getRootAsFBS_Integer(ByteBuffer _bb, FBS_Integer obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FBS_Integer __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public int value() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  public static int createFBS_Integer(FlatBufferBuilder builder,
      int value) {
    builder.startTable(1);
    FBS_Integer.addValue(builder, value);
    return endFBS_Integer(builder);
  }

  public static void startFBS_Integer(FlatBufferBuilder builder) { builder.startTable(1); }
  /**
   * Writing 0 leaves the field out by default, so a stored 0 and an absent field read back the
   * same.
   */
  public static void addValue(FlatBufferBuilder builder, int value) { builder.addInt(0, value, 0); }
  public static int endFBS_Integer(FlatBufferBuilder builder) { return builder.endTable(); }
}

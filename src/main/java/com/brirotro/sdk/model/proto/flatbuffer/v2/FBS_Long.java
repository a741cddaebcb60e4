/*
 * Reads and writes a one-field FlatBuffers table holding a long. No other table may be open in the
 * builder when start is called. The caller must finish the returned offset or nest it in another
 * table.
 */
package com.brirotro.sdk.model.proto.flatbuffer.v2;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An optional long field of the V2 sample layout: absent when the table is not written.
 */
@SuppressWarnings("unused")
public final class FBS_Long extends Table {
  /**
   * Calls a runtime constant method, so linking fails if the FlatBuffers library lacks it.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_Long getRootAsFBS_Long(ByteBuffer _bb) { return getRootAsFBS_Long(_bb, new FBS_Long()); }
  public static FBS_Long getRootAsFBS_Long(ByteBuffer _bb, FBS_Long obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FBS_Long __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Reads 8 bytes at the field's position. An absent field gives 0L.
   */
  public long value() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static int createFBS_Long(FlatBufferBuilder builder,
      long value) {
    builder.startTable(1);
    FBS_Long.addValue(builder, value);
    return endFBS_Long(builder);
  }

  public static void startFBS_Long(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addValue(FlatBufferBuilder builder, long value) { builder.addLong(0, value, 0L); }
  public static int endFBS_Long(FlatBufferBuilder builder) { return builder.endTable(); }
}

/*
 * Reads and writes a one-field FlatBuffers table holding a float. Writers call create, or start,
 * addValue and end, then finish the builder themselves. Readers wrap the finished bytes with
 * getRootAs.
 */
package com.brirotro.sdk.model.proto.flatbuffer.v2;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An optional float field of the V2 sample layout: absent when the table is not written.
 */
@SuppressWarnings("unused")
public final class FBS_Float extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_Float getRootAsFBS_Float(ByteBuffer _bb) { return getRootAsFBS_Float(_bb, new FBS_Float()); }
  public static FBS_Float getRootAsFBS_Float(ByteBuffer _bb, FBS_Float obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FBS_Float __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * An offset of 0 from vtable slot 4 means the field was never stored, so 0.0f is returned.
   */
  public float value() { int o = __offset(4); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }

  public static int createFBS_Float(FlatBufferBuilder builder,
      float value) {
    builder.startTable(1);
    FBS_Float.addValue(builder, value);
    return endFBS_Float(builder);
  }

  public static void startFBS_Float(FlatBufferBuilder builder) { builder.startTable(1); }
  /**
   * A value equal to 0.0f is skipped unless the builder forces defaults, and it still reads back
   * as 0.0f.
   */
  public static void addValue(FlatBufferBuilder builder, float value) { builder.addFloat(0, value, 0.0f); }
  public static int endFBS_Float(FlatBufferBuilder builder) { return builder.endTable(); }
}

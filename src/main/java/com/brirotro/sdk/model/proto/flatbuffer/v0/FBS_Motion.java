/*
 * Reads and writes one accelerometer reading as a FlatBuffers table with int slots for x, y and z,
 * each defaulting to 0 when it is absent. A reading is built in one call with createFBS_Motion or
 * in steps with start, add and end. The nested Vector walks a FlatBuffers vector whose 4-byte
 * elements each point to one reading.
 */
package com.brirotro.sdk.model.proto.flatbuffer.v0;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One accelerometer reading (model.Motion) in the FlatBuffers sample layout.
 */
@SuppressWarnings("unused")
public final class FBS_Motion extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_Motion getRootAsFBS_Motion(ByteBuffer _bb) { return getRootAsFBS_Motion(_bb, new FBS_Motion()); }
  public static FBS_Motion getRootAsFBS_Motion(ByteBuffer _bb, FBS_Motion obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FBS_Motion __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * x, y and z use slots 0, 1 and 2, at vtable offsets 4, 6 and 8; writes skip a zero axis by
   * default, and the 0 fallback restores it.
   */
  public int x() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int y() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int z() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  public static int createFBS_Motion(FlatBufferBuilder builder,
      int x,
      int y,
      int z) {
    builder.startTable(3);
    FBS_Motion.addX(builder, x);
    FBS_Motion.addY(builder, y);
    FBS_Motion.addZ(builder, z);
    return endFBS_Motion(builder);
  }

  public static void startFBS_Motion(FlatBufferBuilder builder) { builder.startTable(3); }
  public static void addX(FlatBufferBuilder builder, int x) { builder.addInt(0, x, 0); }
  public static void addY(FlatBufferBuilder builder, int y) { builder.addInt(1, y, 0); }
  public static void addZ(FlatBufferBuilder builder, int z) { builder.addInt(2, z, 0); }
  public static int endFBS_Motion(FlatBufferBuilder builder) { return builder.endTable(); }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public FBS_Motion get(int j) { return get(new FBS_Motion(), j); }
    /**
     * __element(j) finds the j-th 4-byte offset and __indirect jumps to its table; the obj form
     * reuses an instance, whereas get(j) creates a new one on each call.
     */
    public FBS_Motion get(FBS_Motion obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}

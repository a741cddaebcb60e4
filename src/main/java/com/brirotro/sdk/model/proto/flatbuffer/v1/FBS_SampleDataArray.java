/*
 * Holds a batch of this package's own FBS_SampleData tables, which are neither imported nor
 * qualified, in a single vector field in slot 0. The sample tables are built first, then
 * createDatasVector, then the start, addDatas and end of this table. Readers iterate datas(j)
 * below datasLength().
 */
package com.brirotro.sdk.model.proto.flatbuffer.v1;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The root table of a batch of samples: a vector of FBS_SampleData tables, in the order written.
 */
@SuppressWarnings("unused")
public final class FBS_SampleDataArray extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static FBS_SampleDataArray getRootAsFBS_SampleDataArray(ByteBuffer _bb) { return getRootAsFBS_SampleDataArray(_bb, new FBS_SampleDataArray()); }
  public static FBS_SampleDataArray getRootAsFBS_SampleDataArray(ByteBuffer _bb, FBS_SampleDataArray obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FBS_SampleDataArray __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public FBS_SampleData datas(int j) { return datas(new FBS_SampleData(), j); }
  /**
   * The vector holds 4-byte offsets, so entry j is read at the vector start plus j * 4 and
   * followed by __indirect; with no vector stored the result is null.
   */
  public FBS_SampleData datas(FBS_SampleData obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int datasLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }

  public static void startFBS_SampleDataArray(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addDatas(FlatBufferBuilder builder, int datasOffset) { builder.addOffset(0, datasOffset, 0); }
  /**
   * Offsets are pushed from last to first because the builder fills from the back: data {a, b, c}
   * is added as c, b, a, so datas(0) yields a.
   */
  public static int createDatasVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static int endFBS_SampleDataArray(FlatBufferBuilder builder) { return builder.endTable(); }
}

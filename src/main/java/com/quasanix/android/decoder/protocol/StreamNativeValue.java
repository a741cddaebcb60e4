package com.quasanix.android.decoder.protocol;

import java.util.Arrays;

/**
 * A java companion object for native code
 */
public class StreamNativeValue {
	/**
	 * The epoch time stamp
	 */
	private long time;
	/**
	 * Sample number
	 */
	private long count;
	/**
	 * The tag value
	 */
	private int tag;
	/**
	 * The stream type as an integer id
	 */
	private int streamType;
	/**
	 * The values
	 */
	private float[] values;

	/**
	 * constructor setting all fields
	 * @param time the epoch timestamp
	 * @param count sample number
	 * @param tag the value tag
	 * @param streamType the stream type id
	 * @param values the values
	 */
	public StreamNativeValue(long time, long count, int tag, int streamType, float[] values) {
		this.time = time;
		this.count = count;
		this.tag = tag;
		this.streamType = streamType;
		this.values = values;
	}

	/**
	 * Empty constructor
	 */
	public StreamNativeValue() {
		this.time = time;
	}

	private void setCount(long count) {
		this.count = count;
	}

	private void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	private void setTag(int tag) {
		this.tag = tag;
	}

	private void setTime(long time) {
		this.time = time;
	}

	private void setValues(float[] values) {
		this.values = values;
	}

	/**
	 * get the sample count
	 *
	 * @return the sample count
	 */
	public long getCount() {
		return count;
	}

	/**
	 * get the stream type id
	 *
	 * @return the stream type id
	 */
	public int getStreamType() {
		return streamType;
	}

	/**
	 * get the tag value (maps to {@link ValueType})
	 *
	 * @return the tag value (maps to {@link ValueType})
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * get the epoch timestamp
	 *
	 * @return the epoch timestamp
	 */
	public long getTime() {
		return time;
	}

	/**
	 * get the values
	 *
	 * @return the values
	 */
	public float[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "StreamNativeValue{" +
				"time=" + time +
				", count=" + count +
				", tag=" + tag +
				", streamType=" + streamType +
				", values=" + Arrays.toString(values) +
				'}';
	}
}

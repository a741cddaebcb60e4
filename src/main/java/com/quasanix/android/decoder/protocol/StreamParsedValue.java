package com.quasanix.android.decoder.protocol;

import com.quasanix.decoder.types.StreamType;
import com.quasanix.decoder.types.ValueType;

import java.util.Arrays;
import java.util.Objects;

public class StreamParsedValue {
	/**
	 * Epoch timestamp
	 */
	private long time;
	/**
	 * The sample number
	 */
	private long count;
	/**
	 * The value tag {@link ValueType}
	 */
	private ValueType tag;
	/**
	 * The stream type {@link StreamType}
	 */
	private StreamType streamType;
	/**
	 * The values
	 */
	private float[] values;
	/**
	 * The stream id
	 */
	private int streamId;

	/**
	 * Method to produce a {@link StreamParsedValue} from the native parsed result
	 *
	 * @param streamNativeValue the native value
	 * @return the stream parsed value
	 */
	public static StreamParsedValue fromNativeValue(StreamNativeValue streamNativeValue) {
		StreamType streamType = StreamType.findStreamById(streamNativeValue.getStreamType());
		StreamParsedValue streamParsedValue = new StreamParsedValue();
		streamParsedValue.setCount(streamNativeValue.getCount());
		ValueType foundTag = ValueType.findValueByTagAndStream(streamNativeValue.getTag(), streamType.getStreamId());
		streamParsedValue.setStreamType(streamType);
		streamParsedValue.setTag(foundTag);
		streamParsedValue.setStreamId(streamNativeValue.getStreamType());
		streamParsedValue.setTime(streamNativeValue.getTime());
		streamParsedValue.setValues(streamNativeValue.getValues());
		return streamParsedValue;
	}

	private void setCount(long count) {
		this.count = count;
	}

	private void setStreamId(int streamId) {
		this.streamId = streamId;
	}

	private void setStreamType(StreamType streamType) {
		this.streamType = streamType;
	}

	private void setTag(ValueType tag) {
		this.tag = tag;
	}

	private void setTime(long time) {
		this.time = time;
	}

	private void setValues(float[] values) {
		this.values = values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StreamParsedValue that = (StreamParsedValue) o;
		return getTime() == that.getTime() &&
				getCount() == that.getCount() &&
				getStreamId() == that.getStreamId() &&
				getTag() == that.getTag() &&
				getStreamType() == that.getStreamType() &&
				Arrays.equals(getValues(), that.getValues());
	}

	/**
	 * get the sample number
	 *
	 * @return the sample number
	 */
	public long getCount() {
		return count;
	}

	/**
	 * get the stream id
	 *
	 * @return the stream id
	 */
	public int getStreamId() {
		return streamId;
	}

	/**
	 * get the stream type
	 *
	 * @return the stream type
	 */
	public StreamType getStreamType() {
		return streamType;
	}

	/**
	 * get the value tag
	 *
	 * @return the value tag {@link ValueType}
	 */
	public ValueType getTag() {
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
	public int hashCode() {

		int result = Objects.hash(getTime(), getCount(), getTag(), getStreamType(), getStreamId());
		result = 31 * result + Arrays.hashCode(getValues());
		return result;
	}

	@Override
	public String toString() {
		return "StreamParsedValue{" +
				"time=" + time +
				", count=" + count +
				", tag=" + tag +
				", values=" + Arrays.toString(values) +
				'}';
	}
}

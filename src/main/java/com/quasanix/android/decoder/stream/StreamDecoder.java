package com.quasanix.android.decoder.stream;

import androidx.annotation.NonNull;

import ch.sysatec.quasanix.vsm.protocol.stream.StreamValue;
import ch.sysatec.quasanix.vsm.stream.StreamListener;

import com.quasanix.android.decoder.protocol.StreamNativeValue;
import com.quasanix.android.decoder.protocol.StreamParseResult;
import com.quasanix.android.decoder.protocol.StreamParsedValue;
import com.quasanix.decoder.types.ValueType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class implements a {@link StreamListener} and decodes the received stream messages with the native
 * library, passing the parsed values to all registered {@link StreamNativeListener}s
 */
public class StreamDecoder implements StreamListener {
	/**
	 * Load native library where JNI methods are implemented
	 */
	static {
		System.loadLibrary("native-lib");
	}

	/**
	 * Stream version of the device to decode with
	 */
	private int streamVersion = 2;
	/**
	 * Holder for all {@link StreamNativeListener} so they get called when data is parsed
	 */
	private final List<StreamNativeListener> streamListeners = new ArrayList<>();

	/**
	 * java call to decode stream payload in the native library
	 *
	 * @param streamData    the streaming bytes
	 * @param streamVersion stream protocol version
	 * @return the parsing result and return code on error
	 */
	private native StreamParseResult decodeStreamPayload(byte[] streamData, int streamVersion);

	/**
	 * Adds the given {@link StreamNativeListener} to the streamListener list
	 *
	 * @param streamListener the new listener
	 */
	public void addStreamListener(StreamNativeListener streamListener) {
		streamListeners.add(streamListener);
	}

	/**
	 * Removes all StreamListener from the list
	 */
	public void clearListeners() {
		streamListeners.clear();
	}

	@Override
	public void onStreamMessageReceived(@NonNull ByteBuffer packet) {
		StreamParseResult parseResult = decodeStreamPayload(packet.array(), streamVersion);
		List<Map<ValueType, StreamParsedValue>> orderedNativeValues = buildResultMap(parseResult.getStreamNativeValues());
		for (StreamNativeListener streamListener : streamListeners) {
			if (parseResult.getResultCode() > 0) {
				streamListener.onErrorReceived(parseResult.getResultCode());
			}
			if (!orderedNativeValues.isEmpty()) {
				streamListener.onStreamValueReceived(orderedNativeValues);
			}
		}
	}


	@Override
	public void onStreamValueReceived(@NonNull StreamValue streamValue) {

	}

	public boolean removeStreamListener(StreamNativeListener streamListener) {
		return streamListeners.remove(streamListener);
	}

	public void setStreamVersion(int streamVersion) {
		this.streamVersion = streamVersion;
	}

	/**
	 * Sorts the native values by sample number and groups values with the same sample number in one map
	 *
	 * @param nativeValues the native values to group
	 * @return one map of tag to parsed value per sample number
	 */
	public static List<Map<ValueType, StreamParsedValue>> buildResultMap(List<StreamNativeValue> nativeValues) {
		Collections.sort(nativeValues, new Comparator<StreamNativeValue>() {
			@Override
			public int compare(StreamNativeValue lhs, StreamNativeValue rhs) {
				return (int) (rhs.getCount() - lhs.getCount());
			}
		});

		List<Map<ValueType, StreamParsedValue>> results = new ArrayList<>();
		Map<ValueType, StreamParsedValue> resultMap = new HashMap<>();
		StreamNativeValue lastNativeValue = null;
		for (StreamNativeValue nativeValue : nativeValues) {
			StreamParsedValue streamParsedValue = StreamParsedValue.fromNativeValue(nativeValue);
			if (lastNativeValue != null && lastNativeValue.getCount() != nativeValue.getCount()) {
				results.add(resultMap);
				resultMap = new HashMap<>();
			}
			if (resultMap.containsKey(streamParsedValue.getTag())) {
				String tag = Objects.toString(streamParsedValue.getTag());
			}
			if (streamParsedValue.getTag().getTag() == 255) {
				int tag = nativeValue.getTag();
				int stream = streamParsedValue.getStreamType().getStreamId();
			}
			resultMap.put(streamParsedValue.getTag(), streamParsedValue);
			lastNativeValue = nativeValue;
		}
		if (!resultMap.isEmpty()) {
			results.add(resultMap);
		}
		return results;
	}


}

package com.quasanix.android.decoder.stream;

import com.quasanix.android.decoder.protocol.StreamParsedValue;
import com.quasanix.decoder.types.ValueType;

import java.util.List;
import java.util.Map;

/**
 * This interface describes a StreamNativeListener. It is intended to be used to receive decoded stream
 * data. Register with it by calling
 * {@link StreamDecoder#addStreamListener(StreamNativeListener)} remember to unregister with
 * {@link StreamDecoder#removeStreamListener(StreamNativeListener)}
 */
public interface StreamNativeListener {
	/**
	 * The raw parsed values received.
	 *
	 * @param parsedValues list of value groups, one per sample number
	 */
	void onStreamValueReceived(List<Map<ValueType, StreamParsedValue>> parsedValues);

	/**
	 * An error occurred parsing the values from stream data
	 *
	 * @param errorCode the error code
	 */
	void onErrorReceived(int errorCode);
}

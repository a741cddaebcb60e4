package ch.sysatec.quasanix.vsm.stream;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import ch.sysatec.quasanix.vsm.protocol.stream.StreamValue;

/**
 * Receives the STREAM messages of the VSM: the whole payload, then each record decoded from it.
 */
public interface StreamListener {
    void onStreamMessageReceived(@NonNull ByteBuffer packet);

    void onStreamValueReceived(@NonNull StreamValue value);
}

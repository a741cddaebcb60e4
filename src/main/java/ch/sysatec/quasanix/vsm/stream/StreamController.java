/*
 * Observes STREAM messages from the codec and gives each listener first a copy of the raw payload,
 * then every record decoded from it, in order.
 */
package ch.sysatec.quasanix.vsm.stream;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import ch.sysatec.quasanix.vsm.core.VsmDevice;
import ch.sysatec.quasanix.vsm.protocol.VsmHeader;
import ch.sysatec.quasanix.vsm.protocol.VsmMsg;
import ch.sysatec.quasanix.vsm.protocol.codec.VsmCodec;
import ch.sysatec.quasanix.vsm.protocol.codec.VsmCodecObserver;
import ch.sysatec.quasanix.vsm.protocol.stream.StreamValue;

/**
 * Hands each STREAM message to the listeners, as a buffer holding exactly the payload and as the
 * records decoded from it.
 */
public class StreamController extends VsmCodecObserver<StreamListener> {
    public StreamController(@NonNull VsmCodec codec) {
        super(codec, VsmHeader.MessageType.STREAM);
    }

    @Override
    public void onVsmMsgReceived(@NonNull VsmDevice d, @NonNull VsmMsg msg) {
        // Keeps only the first payloadLength bytes of the backing array.
        byte[] payload = Arrays.copyOf(msg.payload.array(), msg.payloadLength());
        for (StreamListener l : mListeners) {
            // Each listener gets its own clone, so changes it makes cannot reach other listeners
            // or the record decoding below.
            l.onStreamMessageReceived(ByteBuffer.wrap(payload.clone()));
        }
        ByteBuffer records = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        StreamValue value;
        while ((value = StreamValue.fromBytes(records)) != null) {
            for (StreamListener l : mListeners) {
                l.onStreamValueReceived(value);
            }
            // A record with no unit or a zero unit length is still delivered, but it ends
            // decoding, so any later bytes are ignored.
            if (value.unit == null || value.unitLength == 0) {
                break;
            }
        }
    }
}

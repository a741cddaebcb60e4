/*
 * Decodes the VSM byte stream received from a device one byte at a time, and encodes outgoing
 * messages into write chunks. decodeBytes walks a state machine through frame number, endpoint,
 * message type, two length bytes and payload. It returns to the frame-number state on any invalid
 * field, and hands each complete message addressed to MONITOR_APP to the listeners registered for
 * its type. sendVsmMsg stamps a frame number from a counter shared by all codec instances, then
 * splits the serialised message into 20-byte writes queued on the device.
 */
package ch.sysatec.quasanix.vsm.protocol.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.sysatec.quasanix.vsm.core.VsmConnectionState;
import ch.sysatec.quasanix.vsm.core.VsmDevice;
import ch.sysatec.quasanix.vsm.core.VsmDeviceListener;
import ch.sysatec.quasanix.vsm.protocol.VsmHeader;
import ch.sysatec.quasanix.vsm.protocol.VsmHeader.Endpoint;
import ch.sysatec.quasanix.vsm.protocol.VsmHeader.MessageType;
import ch.sysatec.quasanix.vsm.protocol.VsmMsg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VsmCodec implements VsmDeviceListener {

  private static final String TAG = VsmCodec.class.getSimpleName();

  public enum DecodingState {
    FrameNumber,
    Endpoint,
    MessageType,
    LengthB0,
    LengthB1,
    Payload
  }

  /**
   * Maximum bytes per queued write; a 120-byte message goes out as 6 writes.
   */
  private static final int ATT_CHUNK_LEN = 20;
  /**
   * Static, so every codec instance draws from the same counter.
   */
  private static int mLastTxFrameNumber = 0;

  @NonNull
  private final VsmDevice mDevice;

  /**
   * Reused for every decoded frame: each message allocated in decodeBytes holds this same object,
   * so its header fields change once the next frame starts decoding.
   */
  private final VsmHeader mHeader;
  /**
   * Listeners are kept per message type and called in registration order; adding the same listener
   * twice makes it called twice.
   */
  private final Map<MessageType, List<VsmCodecListener>> mListeners = new HashMap<>();
  private DecodingState mDecodingState;
  private int mPayloadLen;
  private int mDecodePayloadByteIdx;
  private VsmMsg mMsg;

  public void registerListener(VsmCodecListener listener, MessageType messageType) {
    List<VsmCodecListener> listeners = mListeners.get(messageType);
    if (listeners == null) {
      listeners = new LinkedList<>();
      mListeners.put(messageType, listeners);
    }
    listeners.add(listener);
  }

  public VsmCodec(@NonNull VsmDevice device) {
    mDevice = device;
    mHeader = new VsmHeader();
    resetDecoderState();
    resetCurrentMessage();
  }

  /**
   * The device argument is only passed on to listeners. Any byte arriving in the FrameNumber state
   * begins a new frame, so after an error the decoder resynchronises on the next byte.
   */
  public void decodeBytes(@NonNull VsmDevice device, byte dataByte) {
    switch (mDecodingState) {
      case FrameNumber:
        resetCurrentMessage();
        resetDecoderState();
        // The byte is sign-extended, so frame bytes 0x80..0xff are stored as negative numbers.
        mHeader.frameNumber = dataByte;
        mDecodingState = DecodingState.Endpoint;
        break;
      case Endpoint:
        final Endpoint endpoint = Endpoint.fromByte(dataByte);
        // UNKNOWN is the only endpoint rejected; the bad byte is dropped and the following byte is
        // read as a new frame number.
        if (endpoint == Endpoint.MAIN_MCU || endpoint == Endpoint.BLE_TRANSCEIVER
            || endpoint == Endpoint.MONITOR_APP || endpoint == Endpoint.BROADCAST) {
          mHeader.endpoint = endpoint;
          mDecodingState = DecodingState.MessageType;
          break;
        }
        String.format("Decoding endpoint is unknown, ep=%s", endpoint.name());
        mHeader.endpoint = Endpoint.UNKNOWN;
        resetDecoderState();
        break;
      case MessageType:
        // INVALID covers byte 0 and any value above 6.
        MessageType type = MessageType.fromByte(dataByte);
        if (type != MessageType.INVALID) {
          mHeader.type = type;
          mDecodingState = DecodingState.LengthB0;
          break;
        }
        String.format("Decoding msg type error, mt=%s", type.name());
        resetDecoderState();
        break;
      case LengthB0:
        mDecodingState = DecodingState.LengthB1;
        mPayloadLen = dataByte & 0xff;
        break;
      case LengthB1:
        mPayloadLen += (dataByte & 0xff) * 255;
        // Lengths above 115 are rejected, and decoding restarts with the next byte taken as a
        // frame number.
        if (mPayloadLen >= 0 && mPayloadLen <= VsmMsg.VSM_PAYLOAD_MTU) {
          String.format(Locale.US, "Decoding valid length n=%d", mPayloadLen);
          resetCurrentMessage();
          mMsg = VsmMsg.allocate(mHeader, mPayloadLen);
          mDecodePayloadByteIdx = 0;
          mDecodingState = DecodingState.Payload;
          if (mPayloadLen == 0) {
            // An empty payload is complete now; the Payload step stores no byte for it.
            decodeBytes(device, dataByte);
          }
        } else {
          String.format(Locale.US, "Decoding length error, n=%d", mPayloadLen);
          resetDecoderState();
        }

        break;
      case Payload:
        // Guards against storing more bytes than announced; for a zero-length payload nothing is
        // stored and the message completes at once.
        if (mDecodePayloadByteIdx < mPayloadLen) {
          try {
            mMsg.payload.put(dataByte);
          } catch (Exception e) {
            resetDecoderState();
            break;
          }
          mDecodePayloadByteIdx++;
        }

        if (mDecodePayloadByteIdx >= mPayloadLen) {
          String.format("VSM message decoded, destination endpoint '%s'", mMsg.header.endpoint);
          if (mMsg.header.endpoint == Endpoint.MONITOR_APP) {
            // Only messages addressed to this app are dispatched to the listeners
            List<VsmCodecListener> listeners = mListeners.get(mMsg.header.type);
            if (listeners != null) {
              for (VsmCodecListener listener : listeners) {
                listener.onVsmMsgReceived(device, mMsg);
              }
            }
          }
          // Only the state is reset; mMsg stays set until the next frame-number byte clears it.
          resetDecoderState();
        }
        break;
      default:
        resetDecoderState();
    }
  }

  public final void resetDecoderState() {
    mDecodingState = DecodingState.FrameNumber;
  }

  public final void resetCurrentMessage() {
    mDecodePayloadByteIdx = 0;
    mMsg = null;
  }

  @Override
  public void onVsmDeviceConnecting(@NonNull VsmDevice device) {
  }

  @Override
  public void onVsmDeviceConnected(@NonNull VsmDevice device, boolean hasBackgroundSupport) {
    if (hasBackgroundSupport) {
      // Restarts transmit numbering so the next message sent carries frame number 1; without
      // background support, the counter and the decoder state carry over.
      mLastTxFrameNumber = 0;
      resetDecoderState();
    }
  }

  @Override
  public void onVsmDeviceReady(@NonNull VsmDevice device) {
  }

  @Override
  public void onVsmDeviceConnectionError(@NonNull VsmDevice deviceImp, VsmConnectionState error) {
  }

  @Override
  public void onVsmDeviceDisconnected(@NonNull VsmDevice deviceImp, int reason) {
  }

  /**
   * Advances the shared counter within 1 to 255 and skips 0, so after 255 it wraps to 1.
   */
  private static void setNextFrameNumber(@NonNull VsmMsg msg) {
    ++mLastTxFrameNumber;
    if (mLastTxFrameNumber == 0) {
      ++mLastTxFrameNumber;
    } else if (mLastTxFrameNumber > 0xff) {
      mLastTxFrameNumber = 1;
    }
    msg.header.frameNumber = mLastTxFrameNumber;
  }

  public boolean sendVsmMsg(@Nullable VsmMsg msg) {
    if (msg == null) {
      return false;
    }
    // Messages are sent only in the CONNECTED_READY state, and the frame counter is not advanced
    // when sending is refused.
    if (mDevice.state() != VsmConnectionState.CONNECTED_READY) {
      String.format("Cannot send the VSM message, device state is '%s'", mDevice.state().name());
      return false;
    }
    setNextFrameNumber(msg);
    byte[] srcBytes = msg.bytes();
    String.format("VSM msg to send, len=%d", srcBytes.length);
    // Each chunk covers up to 20 bytes; a 26-byte message becomes one 20-byte write and one 6-byte
    // write, queued in order.
    for (int idx = 0, oldIdx; idx < srcBytes.length; idx += ATT_CHUNK_LEN) {
      oldIdx = idx;
      byte[] chunk = Arrays.copyOfRange(srcBytes, oldIdx, Math.min(srcBytes.length, idx + ATT_CHUNK_LEN));
      mDevice.queueWriteOp(chunk);
    }
    return true;
  }
}

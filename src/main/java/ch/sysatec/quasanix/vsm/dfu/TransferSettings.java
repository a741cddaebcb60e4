/*
 * Immutable settings for one DFU transfer, built through the two factories: an identifier sent
 * with the start request, the retry limit for a chunk, and the number of bytes per data chunk.
 */
package ch.sysatec.quasanix.vsm.dfu;

public class TransferSettings {
    public static final int MAX_BIN_PAYLOAD         = 110;
    public static final int DEFAULT_BIN_PAYLOAD     = MAX_BIN_PAYLOAD;
    public static final int DEFAULT_DATA_RETRY_PACKETS = 3;

    public static TransferSettings customSettings(int identifier, int retryNumber, int payloadLength) {
        return new TransferSettings(identifier, retryNumber, payloadLength);
    }

    public static TransferSettings defaultSettings(int identifier) {
        return new TransferSettings(identifier, DEFAULT_DATA_RETRY_PACKETS, DEFAULT_BIN_PAYLOAD);
    }

    private TransferSettings(int id, int retryNb, int payloadLen) {
        // Only the low eight bits are kept, so an identifier of 300 becomes 44.
        identifier = id & 0xFF;
        retryNumber = retryNb;
        // Lengths from 1 to 109 are kept, while zero, negative values, 110 and above fall back to
        // 110; for example, 200 becomes 110.
        if (payloadLen > 0 && payloadLen < MAX_BIN_PAYLOAD) {
            payloadLength = payloadLen;
        } else {
            payloadLength = DEFAULT_BIN_PAYLOAD;
        }
    }

    protected final int identifier;
    protected final int retryNumber;
    protected final int payloadLength;
}

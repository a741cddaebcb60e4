package ch.sysatec.quasanix.vsm.protocol.parameters;

import ch.sysatec.quasanix.vsm.parameters.Parameter;
import ch.sysatec.quasanix.vsm.protocol.VsmHeader;
import ch.sysatec.quasanix.vsm.protocol.VsmMsg;

/**
 * Parameter read/write message. Payload byte 0 holds the ParamType flag and byte 1 the parameter
 * count.
 */
public class ParamMsg extends VsmMsg
{
    public static final byte STATUS_PARAM_OK = 0x00;
    public static final byte STATUS_PARAM_UNKNOWN = 0x01;
    public static final byte STATUS_PARAM_READ_ONLY = 0x02;
    public static final byte STATUS_PARAM_OUT_OF_RANGE = 0x03;
    public static final byte STATUS_PARAM_INTERNAL_ERROR = 0x10;
    /**
     * Requests built here always carry exactly one parameter, sent as the count byte right after
     * the type flag.
     */
    private static final byte MAX_PARAM_NBR = 1;

    public enum ParamType
    {
        WriteResponse((byte) 0x00),
        WriteRequest((byte) 0x01),
        ReadResponse((byte) 0x02),
        ReadRequest((byte) 0x03),
        Unknown((byte) 0xFF);

        private final byte flags;

        ParamType(int flags)
        {
            this.flags = (byte) flags;
        }

        /**
         * Converts a byte to param enum
         *
         * @param flags should be one of (0x00-0x03)
         * @return corresponding enum param
         */
        public static ParamType fromByte(byte flags)
        {
            // Any byte that matches no entry maps to Unknown instead of throwing, so callers must
            // check for it.
            for (ParamType param : ParamType.values())
            {
                if (param.value() == flags)
                {
                    return param;
                }
            }

            return Unknown;
        }

        /**
         * Returns byte corresponding to that param enum
         *
         * @return byte corresponding to that param enum
         */
        public byte value()
        {
            return flags;
        }
    }

    /**
     * VSM message used to read/write a parameter
     * @param header VSM header
     * @param size payload length of the message
     */
    public ParamMsg(VsmHeader header, int size)
    {
        super(header, size);
    }

    // param methods

    /**
     * Creates a VSM message with the param parameter
     * @param msg the received msg
     * @return the parsed param msg
     */
    public static ParamMsg fromVsmMsg(VsmMsg msg)
    {
        // Builds a new message with the same header and payload length, then copies the raw
        // payload bytes in.
        ParamMsg paramMsg = new ParamMsg(msg.header, msg.payloadLength());
        paramMsg.payload.put(msg.payload.array());
        return paramMsg;
    }

    /**
     * Generates a header with predefined parameter fields
     * @param endpoint the endpoint of where the message should be sent
     * @return the parameter header
     */
    private static VsmHeader prepareHeader(VsmHeader.Endpoint endpoint)
    {
        VsmHeader header = new VsmHeader();
        header.endpoint = endpoint;
        header.type = VsmHeader.MessageType.PARAMETER;
        return header;
    }

    /**
     * Generates a VsmMsg to read a parameter
     * @param endpoint the target endpoint
     * @param paramId the id to read
     * @return the VsmMsg
     */
    public static ParamMsg readRequest(VsmHeader.Endpoint endpoint, int paramId)
    {
        // Payload is 3 bytes: type flag, parameter count and parameter id. Only the id's low 8
        // bits are sent, so 0x1234 goes out as 0x34.
        ParamMsg msg = new ParamMsg(prepareHeader(endpoint), 3);
        msg.payload.put(ParamType.ReadRequest.value());
        msg.payload.put(MAX_PARAM_NBR);
        msg.payload.put((byte)(paramId & 0xff));
        return msg;
    }

    /**
     * Generates a VsmMsg to write a parameter
     * @param endpoint the target endpoint
     * @param paramData the parameter to write
     * @return the VsmMsg
     */
    public static ParamMsg writeRequest(VsmHeader.Endpoint endpoint, Parameter paramData)
    {
        // Payload is 4 leading bytes (type, count, id, length) plus the value bytes, so a 2-byte
        // value gives a 6-byte payload.
        byte paramLength = (byte)(paramData.valueLength() & 0xff);
        ParamMsg msg = new ParamMsg(prepareHeader(endpoint), 4 + paramLength);
        msg.payload.put(ParamType.WriteRequest.value());
        msg.payload.put(MAX_PARAM_NBR);
        msg.payload.put((byte)(paramData.id() & 0xff));
        msg.payload.put(paramLength);
        msg.payload.put(paramData.value());
        return msg;
    }

    public ParamType type()
    {
        // Reads byte 0 by absolute index, so the result does not depend on the buffer position.
        return ParamType.fromByte(payload.get(0));
    }
}

/*
 * Turns parameter read and write requests into messages for the main MCU, and decodes the
 * PARAMETER messages the codec passes back into listener callbacks. A request method only reports
 * whether the codec accepted the message. The result arrives later through onVsmMsgReceived, which
 * reports a read value, a read error, a write success or a write error to every listener.
 */
package ch.sysatec.quasanix.vsm.parameters;

import androidx.annotation.NonNull;

import ch.sysatec.quasanix.vsm.core.VsmDevice;
import ch.sysatec.quasanix.vsm.protocol.VsmHeader;
import ch.sysatec.quasanix.vsm.protocol.VsmMsg;
import ch.sysatec.quasanix.vsm.protocol.codec.VsmCodec;
import ch.sysatec.quasanix.vsm.protocol.codec.VsmCodecObserver;
import ch.sysatec.quasanix.vsm.protocol.parameters.ParamMsg;

public class ParameterController extends VsmCodecObserver<ParameterListener> {
    public ParameterController(@NonNull VsmCodec dev) {
        super(dev, VsmHeader.MessageType.PARAMETER);
    }

    @Override
    public void onVsmMsgReceived(@NonNull VsmDevice d, @NonNull VsmMsg vsm) {
        ParamMsg msg = ParamMsg.fromVsmMsg(vsm);
        if(msg.type() == ParamMsg.ParamType.ReadResponse){
            // Read responses carry the id at payload byte 3, the value length at byte 4 and the
            // value from byte 5 on; a length of 3, for example, needs a limit of at least 8, with
            // the value at bytes 5 to 7.
            byte id=msg.payload.get(3);
            int length= msg.payload.get(4) & 0xFF;
            // An empty value, or one that would run past the payload limit, is reported as a read
            // error instead of being copied.
            if (length==0 || length + 5 > msg.payload.limit()){
                // The id stays a signed byte here, so id 200 reaches onParameterReadError as -56,
                // while Parameter.fromBytes masks it back to 200.
                for (ParameterListener l : mListeners) l.onParameterReadError(this,id);
            } else {
                byte [] temp= new byte[length];
                for(int index= 5; index < length+5;index++){
                    temp[index - 5]=msg.payload.get(index);
                }
                for (ParameterListener l : mListeners) l.onParameterRead(this,Parameter.fromBytes(id,temp));
            }
        }
         if(msg.type() == ParamMsg.ParamType.WriteResponse){
             // Write responses carry the status at byte 3 and the id at byte 4; the error code at
             // byte 5 is read only when the status is not OK.
             byte id = msg.payload.get(4);
             if (msg.payload.get(3) != ParamMsg.STATUS_PARAM_OK) {
                 byte errorCode = msg.payload.get(5);
                 for (ParameterListener l : mListeners) l.onParameterWriteError(this, id, errorCode);
             } else {
                 for (ParameterListener l : mListeners) l.onParameterWritten(this, id);
             }
         }
    }

    public boolean readRequest(int paramId) {
        ParamMsg msg = ParamMsg.readRequest(VsmHeader.Endpoint.MAIN_MCU, paramId);
        return mCodec.sendVsmMsg(msg);
    }

    public boolean writeRequest(Parameter param) {
        ParamMsg msg = ParamMsg.writeRequest(VsmHeader.Endpoint.MAIN_MCU, param);
        return mCodec.sendVsmMsg(msg);
    }
}

/*
 * Sends or decodes a one-byte command code for parameter ID 42, turning it into a Function
 * constant through findByValue and back through getValue.
 */
package com.quasanix.decoder.types.parameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SwitchOffDevice extends Parameter {
    public static final int ID=42;

    private Function function;// Function 0: switch OFF device 1: reset 2: unpair and switch OFF device

    public static SwitchOffDevice fromPayload(byte[] b)
    {
        SwitchOffDevice switchOffDevice=new SwitchOffDevice();
        ByteBuffer byteBuffer= ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);

        // An unknown code, such as 5, leaves function null instead of throwing.
        switchOffDevice.function=Function.findByValue(Parameter.byteFromPayload(byteBuffer, 0));

        return switchOffDevice;
    }

    public final Function getFunction() {
        return function;
    }

    public final void setFunction(Function function) {
        this.function = function;
    }

    @Override public byte[] toPayload()
    {
        ByteBuffer byteBuffer=ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);

        // function must be set first, or this line throws NullPointerException.
        Parameter.byteToPayload(byteBuffer, 0, ((byte)(function.getValue())));
        return byteBuffer.array();
    }

    /**
     * Each constant's value is the byte that toPayload writes.
     */
    public enum Function {
        SWITCH_OFF(0), //0: switch OFF device

        RESET(1), //1: reset

        UNPAIRE_AND_SWITCH_OFF(2); //2: unpair and switch OFF device

        private final int value;

        private Function(int d) {
            value=d;
        }

        /**
         * Searches the three constants in order and returns null when no value matches.
         */
        public static final Function findByValue(int i)
        {
            for(Function s:values())
            {
                if(i==s.getValue()) return s;
            }
            return null;
        }

        public final int getValue() {
            return value;
        }
    }
}

/*
 * Receives the result of a telephony-identifier lookup and hands a serial string to a Kotlin
 * function. On success it takes the first identifier of type SERIAL_NUMBER, stores it through
 * DeviceInfo.setSerial and passes on DeviceInfo.getSerial(); when none matches or the lookup
 * fails, the function gets an empty string, and the failure path also logs an error under
 * DeviceInfo's tag.
 */
package com.brirotro.sdk.telephony;

import com.ralvenex.myco.telephony.TelephonyIdentifier;
import com.ralvenex.myco.telephony.TelephonyIdentifiers;
import com.brirotro.sdk.log.Logs;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * <p> Telephony Identifier Callback.</p>
 */
public final class IdentifierCallback implements TelephonyIdentifiers.Callback {
    public final Function1<String, Unit> callback;

    public IdentifierCallback(Function1<? super String, Unit> callback) {
        // The unchecked cast narrows the wildcard type so invoke can be called with a String
        // argument.
        this.callback = (Function1<String, Unit>) callback;
    }

    @Override
    public void onGetTelephonyIdentifiersSuccessful(List<TelephonyIdentifier> list) {
        Iterator iterator = list.iterator();

        // pick the first identifier whose telephony type is SERIAL_NUMBER
        Object element;
        // The loop ends with element holding the first match, or with element null once the
        // iterator runs out; an empty list gives null on the first check.
        do {
            if (!iterator.hasNext()) {
                element = null;
                break;
            }

            element = iterator.next();
        } while(((TelephonyIdentifier)element).getTelephonyType() != TelephonyIdentifier.Type.SERIAL_NUMBER);

        TelephonyIdentifier identifier = (TelephonyIdentifier)element;
        // When no identifier matches, the listener receives an empty string.
        if (identifier != null) {
            DeviceInfo.setSerial(identifier.getIdentifier());
            // The callback receives the value read back from DeviceInfo after the set, not the raw
            // identifier string.
            this.callback.invoke(DeviceInfo.getSerial());
        } else {
            this.callback.invoke("");
        }

    }

    @Override
    public void onGetTelephonyIdentifiersFailed() {
        Logs.LogDispatcher.error(DeviceInfo.getTag(), "DeviceInfo:: getMyco3Serial:: error");
        this.callback.invoke("");
    }

}

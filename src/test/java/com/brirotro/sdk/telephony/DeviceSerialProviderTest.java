/*
 * Tests DeviceSerialProvider.requestDeviceSerial, which sends a broadcast carrying a
 * TelephonyIdentifiers request; the test rebuilds that request from the last broadcast and answers
 * it. The serial handed back is the SERIAL_NUMBER identifier, or an empty string when the lookup
 * fails or lists none.
 */
package com.brirotro.sdk.telephony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralvenex.myco.telephony.TelephonyIdentifier;
import com.ralvenex.myco.telephony.TelephonyIdentifiers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSerialProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> serials = new ArrayList<>();

    private TelephonyIdentifiers request() {
        DeviceSerialProvider.requestDeviceSerial(app, serial -> {
            serials.add(serial);
            return kotlin.Unit.INSTANCE;
        });
        // Each request adds one broadcast, so the last one belongs to the request just made.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return (TelephonyIdentifiers) TelephonyIdentifiers.createFromIntent(sent.get(sent.size() - 1));
    }

    @Test
    public void theSerialIsTheSerialNumberIdentifierOrEmptyOnFailure() {
        request().sendResultGetAllSuccessful(List.of(
                TelephonyIdentifier.create(TelephonyIdentifier.Type.CELLULAR_NUMBER, "+41000000"),
                TelephonyIdentifier.create(TelephonyIdentifier.Type.SERIAL_NUMBER, "SN123")));
        request().sendResultGetAllFailed();
        // a handset that lists no serial number
        request().sendResultGetAllSuccessful(List.of(
                TelephonyIdentifier.create(TelephonyIdentifier.Type.CELLULAR_NUMBER, "+41000000")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("SN123", "", ""), serials);
        // The two empty answers that follow SN123 do not replace the serial that DeviceInfo keeps.
        assertEquals("SN123", DeviceInfo.getSerial());
    }
}

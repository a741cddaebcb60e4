/*
 * Checks that DeviceEventPublisher turns connection events of a linked demo device into messages
 * on the MessageBus. Each test starts from an empty bus and a device linked with 40% battery, so
 * the only helper can insist on exactly one message after each call. A disconnect leaves an alert.
 * A reconnect leaves a single battery message, whose severity depends on the device's battery
 * against the alarm level in force.
 */
package com.brirotro.sdk.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirotro.sdk.demo.VitalsDemoDevice;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.messages.BatteryMessage;
import com.brirotro.sdk.messages.DeviceAlertMessage;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.message.Message;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.dorsaza.app.digistatgateway.wearable.manager.WearableConfig;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventPublisherTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private VitalsDemoDevice device;

    @Before
    public void linkAnOnlineDevice() {
        // The bus is reached through its companion and outlives a single test, so without clearing
        // it messages from an earlier test would make only() fail.
        MessageBus.Companion.clear();
        device = new VitalsDemoDevice("DEMO_GENERIC_1");
        device.setInfo(DriverInfo.ASCOM_UMS_DEMO_GENERIC);
        device.setLinked(true);
        // 40% lies above the general alarm level of 25 and below the per-model level of 50 set in
        // the second test, so the severity seen depends on which level applies.
        device.setBattery(40);
    }

    private static Message only() {
        List<Message> all = MessageBus.Companion.all();
        // The list's text is the failure message, so an unexpected extra message shows up in the
        // report.
        assertEquals(all.toString(), 1, all.size());
        return all.get(0);
    }

    @Test
    public void aLostLinkedDeviceRaisesAnAlertThatItsReconnectionReplacesWithItsBatteryState() {
        DeviceEventPublisher publisher = new DeviceEventPublisher(ctx, new DeviceRegistry(new WearableConfig(ctx), Map.of()));

        publisher.onDeviceDisconnected(device);
        Message alert = only();
        assertTrue(alert instanceof DeviceAlertMessage);
        // The alert text is the device's target, a colon and space, then the missing-device string
        // resource.
        assertEquals("ASCOM_UMS_DEMO_GENERIC: " + ctx.getString(R.string.missing_device), alert.getText());

        publisher.onDeviceConnected(device);
        // Still exactly one message after reconnecting, so the battery message takes the alert's
        // place instead of joining it.
        Message battery = only();
        assertTrue(battery instanceof BatteryMessage);
        assertEquals(ctx.getString(R.string.device_connected), battery.getText());
        assertEquals(Message.Severity.MESSAGE_SEVERITY_DEFAULT, battery.getSeverity());
    }

    @Test
    public void aModelsOwnBatteryAlarmLevelOverridesTheGeneralOne() {
        DeviceEventPublisher publisher = new DeviceEventPublisher(ctx, new DeviceRegistry(new WearableConfig(ctx), Map.of()));
        // With no per-model entry the general level of 25 applies.
        assertEquals(25, publisher.getBatteryAlarmLevel(device));

        publisher.setBatteryAlarms(Map.of("ASCOM_UMS_DEMO_GENERIC", 50));
        publisher.onDeviceConnected(device);
        // 40% is now below the model's level of 50, so the battery message comes out with high
        // severity.
        assertEquals(Message.Severity.MESSAGE_SEVERITY_HIGH, only().getSeverity());
    }
}

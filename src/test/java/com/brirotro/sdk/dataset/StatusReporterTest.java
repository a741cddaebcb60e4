/*
 * Checks that StatusReporter writes gateway status XML only while a server writer is connected.
 * The XML carries the last battery state it was given. Events before onConnected or after
 * onDisconnected produce no writes.
 */
package com.brirotro.sdk.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirotro.sdk.broadcast.DeviceState;
import com.brirotro.sdk.demo.VitalsDemoDevice;
import com.dorsaza.app.digistatgateway.network.channel.IWriter;
import com.dorsaza.app.digistatgateway.wearable.manager.WearableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusReporterTest {

    @Test
    public void eachEventSendsTheGatewayStatusWhileTheServerLinkIsUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> sent = new ArrayList<>();
        // The fake writer keeps each XML string and never invokes the callback.
        IWriter writer = (xml, callback) -> sent.add(xml);
        StatusReporter reporter = new StatusReporter(ctx, new DeviceRegistry(new WearableConfig(ctx), Map.of()));
        VitalsDemoDevice device = new VitalsDemoDevice("DEMO_GENERIC_1");

        reporter.onDeviceStatusUpdate(device);
        // No writer is connected yet, so the status update is dropped.
        assertTrue(sent.isEmpty());

        reporter.onConnected(writer);
        DeviceState battery = new DeviceState();
        battery.setLevel(80);
        battery.setCharging(true);
        reporter.onState(battery);
        reporter.onDeviceLink(device);
        // Connecting, the battery state and the link together yield two writes.
        assertEquals(2, sent.size());
        // The second write already holds the charging flag and the 80% level from onState. Its
        // Devices element stays empty.
        assertTrue(sent.get(1), sent.get(1).contains("<GatewayStatus charging='true' battery='80'><Devices></Devices></GatewayStatus>"));

        reporter.onDisconnected(writer);
        // After disconnecting, even an explicit update request writes nothing more.
        reporter.requestUpdate();
        assertEquals(2, sent.size());
    }
}

/*
 * Runs Am5Control with its reports wired to the iHealthDevicesManager singleton, and plays the
 * band's side with Band's static event and data calls. A client registered and filtered to the
 * band's address collects every report as mac, type, action and message. The tests cover a queued
 * setting followed by a query, a health sync's states and records, and arguments refused before
 * any band event.
 */
package com.ellelor.communication.control;

import static org.junit.Assert.assertEquals;

import com.brirotro.sdk.callback4.SettingCallbacks;
import com.brirotro.sdk.dispatch.ConfigHandler;
import com.brirotro.sdk.dispatch.HeartRateHandler;
import com.brirotro.sdk.dispatch.StatusHandler;
import com.brirotro.sdk.dispatch.StepHandler;
import com.brirotro.sdk.facade.Band;
import com.brirotro.sdk.facade.DeviceSession;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The AM5 control as iHealthDevicesManager joins it: its reports go to the manager's clients and
 * end the queued command.
 */
@RunWith(RobolectricTestRunner.class)
public class Am5ControlTest {

    private static final String BAND = "A4C138000001";

    private final List<String> notes = new ArrayList<>();
    private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
    private int client;
    private Am5Control control;

    @Before
    public void connected() {
        client = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onDeviceNotify(String mac, String deviceType, String action, String message) {
                notes.add(mac + " " + deviceType + " " + action + " " + message);
            }
        });
        // The client gets notifications for this address only.
        manager.addCallbackFilterForAddress(client, BAND);
        Band.start();
        control = new Am5Control(RuntimeEnvironment.getApplication(), BAND, "AM5", manager::notifyDevice);
    }

    @After
    public void disconnected() {
        // The control is destroyed and the client removed after each test, since the manager
        // outlives the test instance.
        control.destroy();
        manager.unRegisterClientCallback(client);
    }

    @Test
    public void aSettingThenAQueryReachTheBandInTurnAndTheirAnswersTheClient() {
        control.setGoal("8000");
        control.getMacAddress();
        // The query goes to the band only once the goal has its answer.
        Band.event(DeviceSession.SETTING + SettingCallbacks.SettingType.GOAL.ordinal(), 0, 0);
        // The band answers the query with its address as spaced lowercase hex, and the report
        // carries it as twelve uppercase characters.
        Band.data(StatusHandler.MAC_ADDRESS, "a4 c1 38 00 00 01");

        assertEquals(List.of(
                BAND + " AM5 action_set_goal {\"result\":true,\"action\":\"GOAL\"}",
                BAND + " AM5 action_mac_address {\"macAddress\":\"A4C138000001\",\"action\":\"action_mac_address\"}"),
                notes);
    }

    @Test
    public void aHealthSyncReportsItsStatesAndRecords() {
        control.syncHealthData();
        // Each sync state becomes one action_sync_health_data report: SYNC_START gives status 0,
        // SYNC_PROGRESS gives status 2 with its progress of 40, and SYNC_FAILED gives status 4
        // with a description.
        Band.event(StepHandler.SYNC_HEALTH, ConfigHandler.SYNC_START, 0);
        Band.event(StepHandler.SYNC_HEALTH, ConfigHandler.SYNC_PROGRESS, 40);
        // A heart-rate record with no items is still reported, keeping its dataType 61 with the
        // other fields set to 0.
        Band.data(HeartRateHandler.HEART_RATE_DATA, "{\"record\":{\"dataType\":61},\"items\":[]}");
        Band.event(StepHandler.SYNC_HEALTH, ConfigHandler.SYNC_FAILED, 0);

        assertEquals(List.of(
                BAND + " AM5 action_sync_health_data {\"status\":0,\"action\":\"action_sync_health_data\"}",
                BAND + " AM5 action_sync_health_data {\"status\":2,\"progress\":40,\"action\":\"action_sync_health_data\"}",
                BAND + " AM5 action_sync_health_data_heart_rate {\"cardId\":0,\"dataType\":61,\"packetSize\":0,\"byteIndex\":0}",
                BAND + " AM5 action_sync_health_data {\"status\":4,\"description\":\"sync fail\",\"action\":\"action_sync_health_data\"}"),
                notes);
    }

    @Test
    public void argumentsOutOfRangeAreRefusedWithoutReachingTheBand() {
        // Each call is refused with one action_error report carrying error 101, so the two calls
        // give the same note twice without any band event.
        control.setUnit(8, 1);
        control.setTime(2026, 12, 16, 14, 0, 0, 0);

        String invalid = BAND + " AM5 action_error {\"error\":101,\"description\":\"Invalid state.\"}";
        assertEquals(List.of(invalid, invalid), notes);
    }
}

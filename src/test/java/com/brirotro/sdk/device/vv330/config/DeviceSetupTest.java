/*
 * Checks DeviceSetup, a singleton that keeps algorithm flags per device. Setting the ETE flag with
 * a null device applies it to every device, and a device's own setting overrides that.
 */
package com.brirotro.sdk.device.vv330.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.open.VivaLINKMMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    private final Device patchA = new Device("AA:AA:AA:AA:AA:01", "Patch A", -60);
    private final Device patchB = new Device("AA:AA:AA:AA:AA:02", "Patch B", -60);

    @Before
    public void openStore() {
        // The key-value store is opened before each test, ahead of any DeviceSetup call.
        VivaLINKMMKV.initialize(RuntimeEnvironment.getApplication(), "mmkv");
    }

    @Test
    public void algorithmFlagsAreKeptPerDevice() {
        DeviceSetup setup = DeviceSetup.getInstance();
        // Each flag is set on one patch only; the other patch must still read false.
        setup.setAnimalHrAlgoEnable(patchA, true);
        setup.setCloseTenFSInputRRAlgo(patchB, true);

        assertTrue(setup.isAnimalHrAlgoEnable(patchA));
        assertFalse(setup.isAnimalHrAlgoEnable(patchB));
        assertTrue(setup.isCloseTenFSInputRRAlgo(patchB));
        assertFalse(setup.isCloseTenFSInputRRAlgo(patchA));
    }

    @Test
    public void aDeviceWithoutItsOwnEteSettingFollowsTheSettingForAll() {
        DeviceSetup setup = DeviceSetup.getInstance();
        // Null stands for all devices. patchA has no setting of its own and follows the true,
        // while patchB's own false wins.
        setup.setEteResultEnable(null, true);
        setup.setEteResultEnable(patchB, false);

        assertTrue(setup.isEteResultEnable(patchA));
        assertFalse(setup.isEteResultEnable(patchB));
    }
}

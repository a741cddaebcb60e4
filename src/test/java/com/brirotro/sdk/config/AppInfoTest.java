/*
 * Checks that the client-auth request carries the release's version 1 "1.0" and protocol code 1
 * revision 0. It also checks that publishing an auth result from the server moves the runtime
 * protocol code to the server's value while the release protocol stays 1.
 */
package com.brirotro.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.auth.ClientAuthResult;
import com.brirotro.sdk.auth.DeviceSettings;
import com.brirotro.sdk.auth.VersionInfo;
import com.dorsaza.app.digistatgateway.communication.model.ClientAuth_RQ;

import org.junit.Test;

public class AppInfoTest {

    @Test
    public void handshakeCarriesTheReleaseAndTheRuntimeProtocolFollowsTheServer() {
        String xml = new ClientAuth_RQ().toXML();
        assertTrue(xml, xml.contains("<Version code=\"1\" name=\"1.0\" />"));
        assertTrue(xml, xml.contains("<Protocol code=\"1\" revision=\"0\"/>"));

        // The first DeviceSettings argument, 2, is the value the runtime protocol code takes on
        // the next line.
        ClientAuthResult.Companion.publish(new ClientAuthResult(new VersionInfo(7, "7.0"), new DeviceSettings(2, 3)));
        assertEquals(2, AppInfo.Companion.getInstance().getRuntime().getProtocol().getCode());
        assertEquals(1, AppInfo.Companion.getInstance().getRelease().getProtocol().getCode());
    }
}

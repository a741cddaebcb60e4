/*
 * Passes a hex string to InfoParser.onWarning and records each call the parser makes on its
 * listener, through a dynamic proxy that logs the method name with its arguments and returns null.
 * The test expects setVersions with two version strings even though the MCU status byte is 2.
 */
package com.brirotro.sdk.protocol2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InfoParserTest {

    @Test
    public void anInfoPacketWhoseMcuStatusIsTwoStillGivesTheVersions() {
        InfoParser parser = new InfoParser();
        List<String> calls = new ArrayList<>();
        parser.setTransferListener((InfoParser.InfoListener) Proxy.newProxyInstance(
                InfoParser.InfoListener.class.getClassLoader(), new Class<?>[]{InfoParser.InfoListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        // 0x49: status 00, mode 01, MCU status 02, version bytes 12 34 56, boot date 0
        parser.onWarning("AA0C49000102123456" + "00000000");
        // calls.toString() is the failure message, so a failure shows every recorded call.
        assertTrue(calls.toString(), calls.contains("setVersions[1.2.6, 4.3.5]"));
    }
}

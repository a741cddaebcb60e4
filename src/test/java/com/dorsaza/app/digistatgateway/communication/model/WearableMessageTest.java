/*
 * Checks the gateway's XML message envelope in both directions. A request built from a body object
 * carries its command name and the stored gateway serial as attributes. A parsed reply yields its
 * command, status and error, along with a typed body chosen by the command name.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsaza.app.digistatgateway.preference.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearableMessageTest {

    @Test
    public void aRequestCarriesItsCommandAndTheGatewaySerialAndAReplyBodyIsFoundByItsCommand() {
        // The serial is static state read when the envelope is serialised, so it is set before
        // toXML is called.
        PreferenceStore.setSerial("GW-7");
        String request = new WearableMessage(new KeepAlive_RQ()).toXML();
        assertTrue(request, request.startsWith("<WearableMessage command='KeepAlive_RQ' "));
        assertTrue(request, request.contains("serial='GW-7'><Body>"));

        WearableMessage reply = new WearableMessage();
        reply.fromXML("<WearableMessage command='KeepAlive_RS' status='OK' timestamp='5'>"
                + "<Body><Timestamp>1700000000000</Timestamp></Body></WearableMessage>");
        assertEquals("KeepAlive_RS", reply.getCommand());
        // The body is cast to the reply type named by KeepAlive_RS, with the timestamp taken from
        // the Timestamp element.
        assertEquals(1700000000000L, ((KeepAlive_RS) reply.getBody()).getTimestamp());
    }

    @Test
    public void aRefusedReplyKeepsItsErrorAndAnUnknownCommandHasNoBody() {
        WearableMessage reply = new WearableMessage();
        reply.fromXML("<WearableMessage command='Unknown_RS' status='KO' error='denied'>"
                + "<Body><Timestamp>1</Timestamp></Body></WearableMessage>");
        // A status of KO is kept as the KO constant, and the error attribute is carried along with
        // it.
        assertEquals(WearableMessage.KO, reply.getStatus());
        assertEquals("denied", reply.getError());
        // No body type matches Unknown_RS, so the Body element is ignored and the body stays null.
        assertNull(reply.getBody());
    }
}

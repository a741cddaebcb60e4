/*
 * Runs EncryptedSocket against a HospitalServer on the loopback address. The test hands the socket
 * plain XML, the socket and the server exchange ciphered lines, and Receiver gets the server's
 * answer back as plain XML. A separate reader thread feeds Receiver while the test thread blocks
 * in next(), so the events queue is the hand-off between the two threads.
 */
package com.brirotro.sdk.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.channel.ChannelListener;
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RQ;
import com.dorsaza.app.digistatgateway.communication.model.GetSettings_RS;
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.HospitalServer;

@RunWith(RobolectricTestRunner.class)
public class EncryptedSocketTest {

    /** Records the plain lines and the state changes that the socket hands on. */
    static class Receiver implements ChannelListener {
        /**
         * A blocking queue, because the reader thread adds to it while the test thread takes from
         * it.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        public void onConnected() { events.add("connected"); }
        public void onConnecting() { }
        public void onDisconnected() { events.add("disconnected"); }
        public void onMessageReceived(String message) { events.add(message); }
        public void onError(Exception exception) { events.add("error " + exception); }
        public void onConnectFailed(Exception exception) { events.add("failed " + exception); }
        public void onClosed() { }

        /**
         * Waits up to ten seconds and returns null if nothing arrived in that time.
         */
        String next() throws InterruptedException { return events.poll(10, TimeUnit.SECONDS); }
    }

    @Test
    public void exchangesEncryptedLinesWithTheHospitalServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back; the server's log goes
        // to a stream that discards it.
        HospitalServer server = new HospitalServer(0, new File("stubs/server/settings.xml"),
                new PrintStream(OutputStream.nullOutputStream())).start();
        Receiver receiver = new Receiver();
        EncryptedSocket socket = new EncryptedSocket("127.0.0.1", server.getPort(), 5000, receiver);
        try {
            socket.connect();
            assertEquals("connected", receiver.next());
            // startReceiving blocks while it reads, so it runs on its own thread.
            Thread reader = new Thread(socket::startReceiving);
            reader.start();

            socket.send(new WearableMessage(new GetSettings_RQ()).toXML(), null);

            // The server could only answer a line that it deciphered, and the receiver gets the
            // answer in plain XML.
            WearableMessage reply = new WearableMessage();
            reply.fromXML(receiver.next());
            assertEquals("GetSettings_RS", reply.getCommand());
            assertTrue(reply.getBody() instanceof GetSettings_RS);
            assertEquals("20", ((GetSettings_RS) reply.getBody()).getSettings().get("WearableBatteryAlarmLevel"));
            // The server's record of the deciphered request starts with the command name.
            assertTrue(server.received.get(0).startsWith("GetSettings_RQ"));
        } finally {
            // Closed in finally, so a failed assertion leaves neither the socket nor the listening
            // port open.
            socket.close();
            server.close();
        }
    }
}

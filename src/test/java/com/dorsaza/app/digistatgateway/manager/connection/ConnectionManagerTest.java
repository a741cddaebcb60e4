/*
 * Connects the connection manager to a local stub hospital server through the host and port in the
 * stored preferences. It then sends one keep-alive request and checks that the reply reaches the
 * registered channel listener. Listener callbacks arrive on other threads, so they are queued and
 * read with timeouts. The manager is released and the server closed in a finally block whatever
 * the outcome.
 */
package com.dorsaza.app.digistatgateway.manager.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirotro.sdk.channel.ChannelListener;
import com.brirotro.sdk.core3.WakeLockController;
import com.dorsaza.app.digistatgateway.communication.model.KeepAlive_RQ;
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage;
import com.dorsaza.app.digistatgateway.preference.PreferenceStore;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.HospitalServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /**
     * Queues a tag for connect, error, connect failure and close, plus the raw text of each
     * received message, and ignores connecting and disconnected. The queue is thread-safe, so the
     * test thread can wait on it while the manager's threads add to it.
     */
    static class Recorder implements ChannelListener {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        public void onConnected() { events.add("connected"); }
        public void onConnecting() { }
        public void onDisconnected() { }
        public void onMessageReceived(String message) { events.add(message); }
        public void onError(Exception exception) { events.add("error"); }
        public void onConnectFailed(Exception exception) { events.add("failed"); }
        public void onClosed() { events.add("closed"); }
    }

    @Test
    public void connectsToTheConfiguredServerSendsAndDispatchesItsReplies() throws Exception {
        HospitalServer server = new HospitalServer(0, new File("stubs/server/settings.xml"),
                new PrintStream(OutputStream.nullOutputStream())).start();
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceStore prefs = new PreferenceStore(ctx);
        // A host name rather than an address, so the name must resolve before the connection is
        // made.
        prefs.writeString("ServerHost", "localhost");
        prefs.writeInt("ServerPort", server.getPort());
        ConnectionManager manager = new ConnectionManager(ctx, new WakeLockController(ctx));
        Recorder recorder = new Recorder();
        manager.getListeners().addObserver(recorder);
        try {
            manager.start();
            // The first event must be the connection; a failure or error tag fails at once instead
            // of waiting out the timeout.
            assertEquals("connected", recorder.events.poll(10, TimeUnit.SECONDS));

            // The second argument is null because no send callback is needed here; the reply is
            // read from the listener.
            manager.send(new WearableMessage(new KeepAlive_RQ()).toXML(), null);
            String reply = recorder.events.poll(10, TimeUnit.SECONDS);
            assertNotNull(reply);
            // Accepts either quote style for the command attribute.
            assertTrue(reply, reply.contains("command='KeepAlive_RS'") || reply.contains("command=\"KeepAlive_RS\""));
            // The server logs each received message starting with its command name.
            assertTrue(server.received.get(0), server.received.get(0).startsWith("KeepAlive_RQ"));
        } finally {
            manager.release();
            server.close();
        }
    }
}

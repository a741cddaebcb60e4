/*
 * Tests the socket channel writers against a local server socket. A PeriodicChannelWriter thread
 * connects through a SocketClient, exchanges line-terminated messages, connects again after the
 * peer hangs up, and ends its thread on close. A plain ChannelWriter whose client can't reach its
 * port reports the message as not sent. One Recorder serves as both connection listener and
 * message callback, so every assertion reads the next event from a single queue in arrival order.
 */
package com.brirotro.sdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.socket.SocketClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PeriodicChannelWriterTest {

    /** Records the channel's callbacks in arrival order. */
    static class Recorder implements ChannelListener, MessageCallback {
        /**
         * A thread-safe queue, because callbacks come from the writer's threads while the test
         * thread polls.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        public void onConnected() { events.add("connected"); }
        public void onConnecting() { }
        public void onDisconnected() { events.add("disconnected"); }
        public void onMessageReceived(String message) { events.add("received " + message); }
        public void onError(Exception exception) { events.add("error"); }
        public void onConnectFailed(Exception exception) { events.add("failed"); }
        public void onClosed() { }
        public void onMessageSent() { events.add("sent"); }
        public void onMessageFailed() { events.add("not sent"); }

        /**
         * Returns null after five seconds without an event, so a missing callback fails the
         * assertEquals instead of hanging the test.
         */
        String next() throws InterruptedException { return events.poll(5, TimeUnit.SECONDS); }
    }

    @Test
    public void sendsAndReceivesLinesAndReconnectsAfterThePeerHangsUp() throws Exception {
        Recorder recorder = new Recorder();
        // Port 0 lets the system pick a free port, and try-with-resources closes the server even
        // when an assertion fails.
        try (ServerSocket server = new ServerSocket(0)) {
            PeriodicChannelWriter writer = new PeriodicChannelWriter(0,
                    new SocketClient("127.0.0.1", server.getLocalPort(), 2000, recorder));
            writer.start();
            // Blocks until the writer's client connects, which start set going on the writer's own
            // thread.
            Socket peer = server.accept();
            assertEquals("connected", recorder.next());

            writer.send("hello", recorder);
            assertEquals("sent", recorder.next());
            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
            // readLine returns only once a line break arrives, so this shows the writer ends each
            // message with one.
            assertEquals("hello", in.readLine());

            // Auto-flush makes println push "welcome" out at once; the channel reports the line
            // without its terminator.
            new PrintWriter(peer.getOutputStream(), true).println("welcome");
            assertEquals("received welcome", recorder.next());

            // The peer hangs up: the channel closes and the writer connects again.
            peer.close();
            assertEquals("disconnected", recorder.next());
            // A second accept shows the writer opened a new connection on its own after the
            // disconnect.
            Socket second = server.accept();
            assertEquals("connected", recorder.next());

            writer.close();
            // The join is bounded to 5000 ms, so a writer that ignores close fails the isAlive
            // check instead of blocking the test.
            writer.join(5000);
            assertTrue(!writer.isAlive());
            second.close();
        }
    }

    @Test
    public void aMessageOnAClosedChannelIsReportedFailed() throws Exception {
        Recorder recorder = new Recorder();
        // No server is opened on port 1 here, so the client can't connect within its 500 ms and
        // the send is reported through the callback.
        ChannelWriter writer = new ChannelWriter(new SocketClient("127.0.0.1", 1, 500, recorder));
        writer.send("lost", recorder);
        assertEquals("not sent", recorder.next());
    }
}

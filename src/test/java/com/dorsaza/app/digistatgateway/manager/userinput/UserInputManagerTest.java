/*
 * Checks that UserInputManager turns an event and a user alert into XML requests and hands them to
 * the IWriter given to onConnected. After onDisconnected with that writer, a further event must
 * not reach it.
 */
package com.dorsaza.app.digistatgateway.manager.userinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.channel.MessageCallback;
import com.brirotro.sdk.error.ErrorInfo;
import com.dorsaza.app.digistatgateway.network.channel.IWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInputManagerTest {

    /**
     * The bodies are empty because the lambda writer below never invokes the callback it receives.
     */
    static final MessageCallback IGNORED = new MessageCallback() {
        public void onMessageSent() { }
        public void onMessageFailed() { }
    };

    @Test
    public void eventsAndAlertsGoToTheConnectedWriterAndAreDroppedWhenDisconnected() {
        UserInputManager manager = new UserInputManager(RuntimeEnvironment.getApplication());
        List<String> sent = new ArrayList<>();
        IWriter writer = (xml, callback) -> sent.add(xml);
        manager.onConnected(writer);

        manager.sendEvent(new ErrorInfo("Fall"), IGNORED);
        manager.onAlert();
        // One request each for the event and the alert, in call order: SendEvent_RQ first, then
        // UserAlert_RQ.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("command='SendEvent_RQ'"));
        assertTrue(sent.get(0), sent.get(0).contains("<Event code="));
        assertTrue(sent.get(1), sent.get(1).contains("command='UserAlert_RQ'"));

        manager.onDisconnected(writer);
        manager.sendEvent(new ErrorInfo("Fall"), IGNORED);
        // The count stays at 2, so the event sent while disconnected did not reach the writer.
        assertEquals(2, sent.size());
    }
}

/*
 * Tests the message bus kept in a Kotlin companion object. Messages are listed newest first, a
 * push of the same type replaces the older one, and removal goes by type id. A listener records
 * each add, remove and update as text. Before each test the bus is cleared and the listener
 * attached; after it the listener is detached and the bus cleared, so no messages carry over.
 */
package com.brirotro.sdk.message2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirotro.sdk.message3.ExtraMessage;
import com.brirotro.sdk.message5.TimedMessage;
import com.dorsaza.app.digistatgateway.message.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageBusTest {

    private final List<String> events = new ArrayList<>();

    private final MessageListener listener = new MessageListener() {
        @Override
        public void onMessageAdded(Message message) {
            events.add("added " + message.getText());
        }

        @Override
        public void onMessageRemoved(Message message) {
            events.add("removed " + message.getText());
        }

        @Override
        public void onMessageUpdated(Message oldMessage, Message newMessage) {
            events.add("updated " + oldMessage.getText() + " -> " + newMessage.getText());
        }
    };

    @Before
    public void setUp() {
        MessageBus.Companion.clear();
        MessageBus.Companion.addListener(listener);
    }

    @After
    public void tearDown() {
        MessageBus.Companion.removeListener(listener);
        MessageBus.Companion.clear();
    }

    @Test
    public void newestFirstDuplicatesReplacedAndRemovedById() {
        MessageBus.Companion.push(new ExtraMessage("bootstrap failed", "check the server"));
        MessageBus.Companion.push(new TimedMessage(1500L, "slow network"));
        MessageBus.Companion.push(new TimedMessage(2500L, "still slow"));
        // Idling the main looper runs any listener callbacks posted there before events is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        List<Message> all = MessageBus.Companion.all();
        assertEquals(2, all.size());
        // The second TimedMessage took the place of the first, so two messages remain and the
        // detail shows its 2500 as milliseconds.
        assertEquals("still slow", all.get(0).getText());
        assertEquals("2500ms", all.get(0).getDetail());
        assertEquals("bootstrap failed", all.get(1).getText());

        // The first removal finds the timed message and returns true; the second finds none and
        // returns false.
        assertTrue(MessageBus.Companion.removeById(TimedMessage.Companion.getTypeId()));
        assertFalse(MessageBus.Companion.removeById(TimedMessage.Companion.getTypeId()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, MessageBus.Companion.all().size());
        // The replacement is reported as one update rather than a remove and an add.
        assertEquals(List.of("added bootstrap failed", "added slow network",
                "updated slow network -> still slow", "removed still slow"), events);
    }

    @Test
    public void samePushAgainOnlyMovesItToTheFront() {
        ExtraMessage extra = new ExtraMessage("bootstrap failed", "");
        MessageBus.Companion.push(extra);
        MessageBus.Companion.push(new TimedMessage(1L, "slow network"));
        // Pushing the same instance again brings it to the front without an added or updated
        // event.
        MessageBus.Companion.push(extra);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(extra, MessageBus.Companion.all().get(0));
        assertEquals(List.of("added bootstrap failed", "added slow network"), events);
    }
}

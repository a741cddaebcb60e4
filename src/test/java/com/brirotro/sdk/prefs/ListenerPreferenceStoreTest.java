/*
 * Checks how PreferenceStore tells ValueListeners, registered per key or under the "*" wildcard,
 * about a written value. The first test writes through a second store instance and expects the
 * listeners of the first to hear it: the key listener before the wildcard one, with the new value
 * already readable inside the callback, and nothing for a listener on another key. The second test
 * shows that a listener which throws neither undoes the write nor keeps the wildcard listener from
 * hearing it. Both tests remove their listeners in finally, because registrations reach writes
 * made through other instances.
 */
package com.brirotro.sdk.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.dorsaza.app.digistatgateway.preference.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerPreferenceStoreTest {

    @Test
    public void writeIsStoredThenKeyAndWildcardListenersHearIt() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        // Reads the key inside the callback to show the value is stored before the listeners run.
        ValueListener expert = (key, value) -> heard.add("expert " + key + "=" + value + " read " + store.readBool(key, false));
        ValueListener any = (key, value) -> heard.add("any " + key + "=" + value);
        ValueListener other = (key, value) -> heard.add("other " + key);
        store.addListener(PrefKeys.EXPERT_MODE, expert);
        store.addListener("*", any);
        store.addListener(PrefKeys.LOCATION_TRACKER, other);
        try {
            // A fresh instance does the write, so the listeners must outlive the store they were
            // added to.
            new PreferenceStore(RuntimeEnvironment.getApplication()).writeBool(PrefKeys.EXPERT_MODE, true);

            assertEquals(List.of("expert ExpertMode=true read true", "any ExpertMode=true"), heard);
        } finally {
            store.removeListener(PrefKeys.EXPERT_MODE, expert);
            store.removeListener("*", any);
            store.removeListener(PrefKeys.LOCATION_TRACKER, other);
        }
    }

    @Test
    public void aThrowingListenerLeavesTheValueAndTheOtherListeners() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        ValueListener failing = (key, value) -> {
            throw new IllegalStateException("listener fails");
        };
        ValueListener any = (key, value) -> heard.add(key + "=" + value);
        store.addListener(PrefKeys.SERVER_HOST, failing);
        store.addListener("*", any);
        try {
            store.writeString(PrefKeys.SERVER_HOST, "gateway.local");

            assertEquals("gateway.local", store.readString(PrefKeys.SERVER_HOST, ""));
            // The wildcard listener still hears the write although the key listener threw.
            assertTrue(heard.contains(PrefKeys.SERVER_HOST + "=gateway.local"));
        } finally {
            store.removeListener(PrefKeys.SERVER_HOST, failing);
            store.removeListener("*", any);
        }
    }
}

/*
 * Stand-in for androidx.enterprise.feedback.KeyedAppStatesReporter (androidx.enterprise:enterprise-feedback),
 * which no registry available to this build serves. The real reporter hands the states to the
 * device-policy controller that manages the device, a program outside this app; this stand-in keeps
 * the states last reported, per key, and delivers them nowhere.
 */
package androidx.enterprise.feedback;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class KeyedAppStatesReporter {

    public static KeyedAppStatesReporter create(Context context) {
        return new KeyedAppStatesReporter() {
            private final Map<String, KeyedAppState> states = new LinkedHashMap<>();

            @Override
            public void setStatesImmediate(Collection<KeyedAppState> newStates) {
                synchronized (states) {
                    for (KeyedAppState state : newStates) states.put(state.getKey(), state);
                }
            }
        };
    }

    public abstract void setStatesImmediate(Collection<KeyedAppState> states);
}

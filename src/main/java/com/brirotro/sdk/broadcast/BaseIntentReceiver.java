/*
 * Base for receivers that forward each non-null Intent to every live IntentListener observer.
 * Observers are held through weak references, and those already cleared are removed after the
 * pass. An observer that throws is logged without stopping the others, and a null intent
 * dispatches nothing.
 */
package com.brirotro.sdk.broadcast;

import android.content.Intent;

import com.dorsaza.app.digistatgateway.receiver.IntentReceiver;
import com.brirotro.sdk.core3.WeakObserverSet;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.util5.EqualityWeakReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class BaseIntentReceiver extends IntentReceiver<IntentListener> {
    public BaseIntentReceiver() {
    }

    @Override
    public void onIntentReceived(@Nullable Intent intent) {
        if (intent != null) {
            List<EqualityWeakReference<IntentListener>> toRemove = new ArrayList<>();

            for (EqualityWeakReference<IntentListener> ob : getObservers()) {
                final IntentListener item = ob.get();
                try {
                    if (item != null) {
                        item.onIntent(intent);
                    } else {
                        toRemove.add(ob);
                    }
                } catch (Exception e) {
                    Logs.LogDispatcher.error(WeakObserverSet.Companion.getTAG(), e, "error while dispatching event");
                }
            }
            // Removal waits until the loop ends, so the observer collection is not changed while
            // it is being iterated.
            getObservers().removeAll(toRemove);
        }
    }
}

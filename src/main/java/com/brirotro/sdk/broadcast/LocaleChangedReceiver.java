/*
 * Receiver bound to the locale-changed broadcast that notifies every live ActionListener through
 * onAction, without passing the intent on. Observers are weakly held; cleared ones are pruned
 * after each pass, and a throwing one is logged while the rest still run.
 */
package com.brirotro.sdk.broadcast;

import android.content.Intent;

import com.dorsaza.app.digistatgateway.receiver.IntentReceiver;
import com.brirotro.sdk.core3.WeakObserverSet;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.util5.EqualityWeakReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LocaleChangedReceiver extends IntentReceiver<ActionListener> {
    @NotNull
    public final String action = Intent.ACTION_LOCALE_CHANGED;

    public LocaleChangedReceiver() {
    }

    @Override
    @NotNull
    public String getAction() {
        return action;
    }

    @Override
    public void onIntentReceived(@Nullable Intent intent) {
        // The intent is never read, so even a null one triggers a full dispatch.
        List<EqualityWeakReference<ActionListener>> toRemove = new ArrayList<EqualityWeakReference<ActionListener>>();

        for (EqualityWeakReference<ActionListener> ob : getObservers()) {
            final ActionListener item = ob.get();
            try {
                if (item != null) {
                    item.onAction();
                } else {
                    toRemove.add(ob);
                }
            } catch (Exception e) {
                Logs.LogDispatcher.error(WeakObserverSet.Companion.getTAG(), e, "error while dispatching event");
            }
        }
        // Pruning happens only after the loop, which keeps the iterated collection unchanged.
        getObservers().removeAll(toRemove);
    }
}

package com.brirotro.sdk.events;

import android.content.Intent;

import com.dorsaza.app.digistatgateway.receiver.IntentReceiver;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.util5.EqualityWeakReference;
import com.brirotro.sdk.core3.WeakObserverSet;
import com.brirotro.sdk.log.Logs;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to dispatch incoming intents to registered instances of {@link CallListener}.
 * Only instances still holding strong references will receive the broadcasted intents;
 * references that were cleared are removed.
 */
public final class GatewayCallReceiver extends IntentReceiver<CallListener>
{
	@NotNull
	public final String action;

	public GatewayCallReceiver() {
		action = "gatewaycall";
	}

	@NotNull
	@Override
	public String getAction() {
		return action;
	}
	
	@Override
	public void onIntentReceived(@Nullable Intent intent) {
		// Cleared references are removed after iteration, not during it, to avoid
		// ConcurrentModificationException on the listener collection.
		List<EqualityWeakReference<CallListener>> deadRefs = new ArrayList();
		
		for ( EqualityWeakReference<CallListener> ref : getObservers() ) {
			// Per-listener catch keeps one throwing listener from stopping delivery to the others.
			try {
				Intrinsics.checkNotNull(ref);
				
				CallListener observer = ref.get();
				
				if ( observer != null ) {
					// The intent itself is ignored; any matching broadcast calls onCall.
					observer.onCall();
				}
				else {
					deadRefs.add(ref);
				}
			}
			catch ( Exception e ) {
				Logs.LogDispatcher.error(WeakObserverSet.Companion.getTAG(),e,"error while dispatching event");
			}
		}
		
		getObservers().removeAll(deadRefs);
	}
}

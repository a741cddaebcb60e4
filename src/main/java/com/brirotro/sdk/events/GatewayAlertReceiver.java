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
 * Helper class to dispatch incoming intents to registered instances of {@link AlertListener}.
 * Only instances still holding strong references will receive the broadcasted intents;
 * references that were cleared are removed.
 */
public final class GatewayAlertReceiver extends IntentReceiver<AlertListener>
{
	@NotNull
	public final String action;

	public GatewayAlertReceiver() {
		action = "gatewayalert";
	}

	@NotNull
	@Override
	public String getAction() {
		return action;
	}
	
	@Override
	public void onIntentReceived(@Nullable Intent intent) {
		// Cleared references are collected and removed after the loop. Standard collections throw
		// ConcurrentModificationException when changed during a for-each.
		List<EqualityWeakReference<AlertListener>> deadRefs = new ArrayList();
		
		for ( EqualityWeakReference<AlertListener> ref : getObservers() ) {
			// A failure in one listener is logged and the rest still run. That reference is kept
			// for the next broadcast.
			try {
				Intrinsics.checkNotNull(ref);
				
				// The intent's contents are never read; every received broadcast triggers onAlert.
				AlertListener observer = ref.get();
				
				if ( observer != null ) {
					observer.onAlert();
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

/*
 * Passes every broadcast it receives on to BleConnectionManager.handleIntent. registerReceiver
 * creates it and registers it for the found, bond-state and discovery-finished actions.
 */
package com.brirotro.sdk.ble4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver2 extends BroadcastReceiver {
	
	public final BleConnectionManager manager;
	
	public IntentReceiver2(BleConnectionManager manager){
		this.manager = manager;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.manager.handleIntent(intent);
	}
	
	

}

/*
 * Forwards GATT results into a BaseGattHandler: each accepted message is first added to the
 * handler's task queue, then the handler either dispatches its action or updates characteristic
 * state for finished enable, disable or read steps.
 */
package com.brirotro.sdk.gatt2;

import java.util.UUID;

public class GattEventDispatcher implements GattCallback {

	public final BaseGattHandler handler;

	public GattEventDispatcher(BaseGattHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void deliver(GattMessage message) {
		if (message == null)
			return;

		handler.getTaskQueue().add(message);
		handler.dispatchAction(message.getAction(), message);
	}

	@Override
	public void deliverWithFlag(GattMessage message, boolean status) {

		// A false status queues the message, even a null one, and flushes the queue; the null
		// check below applies only to successful results.
		if (status == false) {
			handler.getTaskQueue().add(message);
			handler.flushQueue();
			return;
		}

		if (message == null)
			return;

		UUID characteristic = message.getCharacteristicUuid();
		UUID service = message.getServiceUuid();

		GattOperationType action;
		if (GattOperationType.DisableDone == message.getAction()) {
			action = GattOperationType.DisableDone;
		} else if (GattOperationType.EnableDone == message.getAction()) {
			action = GattOperationType.EnableDone;
		} else if (GattOperationType.ReadDone == message.getAction()) {
			action = GattOperationType.ReadDone;
		} else {
			return;
		}
		handler.getTaskQueue().add(message);
		handler.updateCharacteristicState(action, service, characteristic);
	}

}

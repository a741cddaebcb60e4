/*
 * Runs a one-at-a-time BLE connection queue and acts as the GATT callback for every queued device,
 * routing each event to the DeviceConnection registered for that device's address. A request from
 * requestConnect either starts at once or waits in connectQueue. The head of the queue is
 * currentWorker, and requestNextConnect replaces it once its services are discovered, its gatt
 * cannot be created, or a device change is reported. Connection and service-discovery timeouts
 * share one pending Runnable per device in timeoutMap and run on the background handler thread.
 * Gatt objects, workers and timeouts live in three address-keyed maps that normalise keys
 * differently, so each lookup must use the matching helper.
 */
package com.brirotro.sdk.gatt2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.pridevan.plugin.ble.link.JLinkManager;
import com.brirotro.sdk.ble4.GattListener;
import com.brirotro.sdk.core.SdkManager;
import com.brirotro.sdk.log4.DebugLog;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.ReportCentre;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Keys differ by map: workerMap and timeoutMap strip colons and upper-case, so 'aa:bb' becomes
 * 'AABB', while gattMap only upper-cases and keeps the colons.
 */
@SuppressLint("DefaultLocale")
public class BleConnectionManager extends BluetoothGattCallback implements GattListener {

	/**
	 * async thread name of connecting queue
	 */
	public static final String THREAD_NAME = "vvm";

	/**
	 * connect thread
	 */
	public HandlerThread handlerThread;

	/**
	 * handler with handler thread
	 */
	public Handler handler;

	/**
	 * gatt obj container
	 */
	public Map<String, BluetoothGatt> gattMap;

	/**
	 * current connect device
	 */
	public DeviceConnection currentWorker;

	/**
	 * device workers container
	 */
	public Map<String, DeviceConnection> workerMap;

	/**
	 * connectQueue timeout match queue
	 */
	public Map<String, Runnable> timeoutMap;

	/**
	 * Holds pending and in-progress connections in request order. The head is the device being
	 * connected and stays queued until pollNextWorker removes it, so an empty queue means nothing
	 * is connecting.
	 */
	public Queue<DeviceConnection> connectQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Set only by getInstance, which is synchronized so that concurrent first calls create a
	 * single manager.
	 */
	public static BleConnectionManager instance;

	public synchronized static BleConnectionManager getInstance() {
		if (instance == null) {
			instance = new BleConnectionManager();
		}
		return instance;
	}

	/**
	 * Starts the background looper before any timeout can be posted. ConcurrentSkipListMap rejects
	 * null keys and values, and the put helpers filter these out before inserting.
	 */
	public BleConnectionManager() {
		// All timeouts and delayed connects run on this thread.
		handlerThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		gattMap = new ConcurrentSkipListMap<>();
		workerMap = new ConcurrentSkipListMap<>();
		timeoutMap = new ConcurrentSkipListMap<>();
		// bluetooth adapter state changes are delivered to onBluetoothStateChanged
		JLinkManager.addStateObserver(new BluetoothStateObserver(this));
	}

	/**
	 * Looks up the worker by the gatt's device address, removing colons and upper-casing to match
	 * putWorker's keys; for example 'aa:bb:cc' is looked up as 'AABBCC'. Returns null with a
	 * warning when the address is unknown or no worker is registered.
	 */
	public DeviceConnection getWorker(BluetoothGatt gatt) {
		String address = DeviceUtils.getGattAddress(gatt);
		if (null == address) {
			logEvent(null, EventType.Warning_Message, "failed to get device worker,is null...", 1);
			return null;
		}
		if (workerMap == null || workerMap.size() == 0) {
			String message = String.format("failed to get device worker with mac=[%s],is null", address);
			logEvent(null, EventType.Warning_Message, message, 1);
			return null;
		}
		String finalAddr = new String(address).replace(":", "").toUpperCase();
		return workerMap.get(finalAddr);
	}

	/**
	 * Compares every key case-insensitively but keeps colons, so 'aa:bb' finds a gatt stored under
	 * 'AA:BB' but not one stored under 'AABB'. Returns null for an empty address or an empty map.
	 */
	public BluetoothGatt getGatt(String address) {
		if (TextUtils.isEmpty(address)) {
			return null;
		}
		if (gattMap == null || gattMap.size() == 0) {
			return null;
		}
		Collection<String> keys = gattMap.keySet();
		for (String key : keys) {
			if (key.equalsIgnoreCase(address)) {
				return gattMap.get(key);
			}
		}
		return null;
	}

	/**
	 * Unlike getGatt, strips colons on both sides before comparing, so 'AABB' and 'aa:bb' count as
	 * the same device.
	 */
	public boolean hasGatt(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		if (gattMap == null || gattMap.size() == 0) {
			return false;
		}
		address = DeviceUtils.toUpperOrNull(address).replace(":", "");
		Collection<String> keySet = gattMap.keySet();
		for (String key : keySet) {
			key = DeviceUtils.toUpperOrNull(key).replace(":", "");
			if (key.equalsIgnoreCase(address)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * gatt obj container add
	 */
	public void putGatt(String key, BluetoothGatt gatt) {
		// Stores the gatt under the upper-cased address. An earlier gatt for the same address is
		// only removed from the map with a warning; it is not closed here.
		if (null == gatt || TextUtils.isEmpty(key) || gattMap == null) {
			return;
		}
		String formattedKey = DeviceUtils.toUpperOrNull(key);
		BluetoothGatt oldGatt = getGatt(formattedKey);
		if (oldGatt != null) {
			String message = String.format("not released gatt obj:%s", oldGatt);
			logEvent(key, EventType.Warning_Message, message, 1);
			gattMap.remove(formattedKey);
		}
		gattMap.put(formattedKey, gatt);
	}

	/**
	 * gatt obj container remove
	 */
	public void removeGatt(String key) {
		// Picks the last key that matches case-insensitively, so the stored spelling is the one
		// removed. With no match, removing the raw key changes nothing, and a null or empty key
		// does nothing at all.
		if (!TextUtils.isEmpty(key)) {
			if (gattMap != null && gattMap.size() != 0) {
				String oldKey = key;
				Collection<String> keys = gattMap.keySet();
				for (String string : keys) {
					if (string.equalsIgnoreCase(key)) {
						oldKey = string;
					}
				}
				gattMap.remove(oldKey);
			}
		}
	}

	/**
	 * device workers add
	 */
	public final boolean putWorker(String key, DeviceConnection worker) {
		// Normalises the key the same way getWorker does and replaces any worker already held for
		// that device. Returns false without storing when the key is empty or the worker is null.
		if (TextUtils.isEmpty(key) || worker == null || workerMap == null) {
			return false;
		}
		String finalAddr = new String(key).replace(":", "").toUpperCase();
		if (workerMap.containsKey(finalAddr)) {
			workerMap.remove(finalAddr);
		}
		workerMap.put(finalAddr, worker);
		return true;
	}

	/**
	 * device workers remove
	 */
	public final DeviceConnection removeWorker(String key) {
		// Returns the removed worker, or null when none was stored under the normalised key.
		if (!TextUtils.isEmpty(key) && workerMap != null) {
			String finalAddr = new String(key).replace(":", "").toUpperCase();
			return workerMap.remove(finalAddr);
		}
		return null;
	}

	/**
	 * get current connect interval,unit is milliseconds(ms)
	 */
	public final int getConnectInterval() {
		// -1 means there is no current worker or no connect params. A negative configured interval
		// falls back to 5000 ms, so a setting of -3 yields 5000, while 0 yields 0 and makes
		// requestNextConnect connect at once.
		if (null == currentWorker || currentWorker.getConnectParams() == null) {
			return -1;
		} else {
			int interval = currentWorker.getConnectParams().getConnectInterval();
			if (interval >= 0) {
				return interval;
			} else {
				return 5000;
			}
		}
	}

	/**
	 * Uses the worker's configured connection timeout, or 60000 ms when the gatt maps to no
	 * worker; addConnectionTimeout passes this straight to postDelayed.
	 */
	public final long getConnectTimeout(BluetoothGatt gatt) {
		DeviceConnection worker = getWorker(gatt);
		if (null != worker) {
			return worker.getConfig().getConnectionTimeout();
		} else {
			return 60000L;
		}
	}

	/**
	 * Defaults to 1000 ms without a worker. discoverServices sleeps this long before asking for
	 * discovery, and treats 0 or less as no delay and no discovery timeout.
	 */
	public final long getServiceDiscoveryDelay(BluetoothGatt gatt) {
		DeviceConnection worker = getWorker(gatt);
		if (null != worker) {
			return worker.getConfig().getServiceDiscoveryDelayTime();
		} else {
			return 1000L;
		}
	}

	/**
	 * Defaults to 120000 ms without a worker and is used as the delay of the service-discovery
	 * timeout task.
	 */
	public final long getServiceDiscoveryTimeout(BluetoothGatt gatt) {
		DeviceConnection worker = getWorker(gatt);
		if (null != worker) {
			return worker.getConfig().getServiceDiscoveryTimeout();
		} else {
			return 120000L;
		}
	}

	/**
	 * ready to connect the next device in the queue
	 */
	public boolean requestNextConnect(final String address) {
		// Only the device at the head may advance the queue: a call for any other address, or when
		// nothing is current, returns false and leaves the queue alone. On a match, the finished
		// worker is dropped and the next one is connected now or after the interval. True means a
		// next connect was started or scheduled.
		if (null == handler) {
			return false;
		}
		if (!TextUtils.isEmpty(address)) {
			if (null != currentWorker && !TextUtils.isEmpty(currentWorker.getDeviceAddress())) {
				if (!address.equalsIgnoreCase(currentWorker.getDeviceAddress())) {
					log(String.format("request connect next device from [%s]; current connecting device[%s]",
							address, currentWorker.getDeviceAddress()), 1);
					return false;
				}
				// pollNextWorker already sets currentWorker itself, so this assignment stores the
				// same value.
				currentWorker = pollNextWorker();
				if (null == currentWorker) {
					return false;
				}
				// Zero connects at once. Any other value waits for the configured interval.
				if (getConnectInterval() == 0) {
					String message = "#sendConnectRequest=" + currentWorker.getDeviceAddress()
						+ "; interval=" + getConnectInterval();
					logEvent(currentWorker.getDeviceAddress(), EventType.Operating_Msg, message, 3);
					connectWorker(currentWorker);
				} else {
					// Posted to the handler thread and run after the interval in milliseconds.
					handler.postDelayed(new ConnectRequestTask(), getConnectInterval());
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * connects the current worker from the handler thread.
	 */
	private class ConnectRequestTask implements Runnable {

		@Override
		public void run() {
			// Reads currentWorker when it runs, not when it was posted, so a change in between
			// connects whichever worker is current by then.
			connectWorker(currentWorker);
		}
	}

	/**
	 * Synchronized with requestConnect. Removes the current worker from the queue and peeks at the
	 * next rather than polling it, so the new current worker stays at the head until it too
	 * finishes. Example: queue [A, B] with A current becomes [B] with B current, and queue [A]
	 * becomes empty with currentWorker null.
	 */
	public final synchronized DeviceConnection pollNextWorker() {
		// An empty queue also clears currentWorker, which makes later requestNextConnect calls
		// return false until requestConnect sets a new one.
		if (connectQueue == null || connectQueue.isEmpty()) {
			currentWorker = null;
			log("no next connect bluetooth device,is empty...", 1);
			return null;
		}
		connectQueue.remove(currentWorker);
		DeviceConnection next = connectQueue.peek();
		currentWorker = next;
		if (next == null) {
			currentWorker = null;
			log("no next bluetooth device to connect,is null... ", 1);
			return null;
		}
		String message = String.format("next connect device is[%s]", next.getDeviceAddress());
		logEvent(null, EventType.Warning_Message, message, 3);
		return currentWorker;
	}

	/**
	 * service discovery timeout task.
	 */
	private class ServiceDiscoveryTimeoutTask implements Runnable {

		private String key;

		private BluetoothGatt gatt;

		/**
		 * Keeps the address as read from the gatt, with colons, while timeoutMap uses the
		 * normalised form.
		 */
		public ServiceDiscoveryTimeoutTask(String key, BluetoothGatt gatt) {
			this.key = key;
			this.gatt = gatt;
		}

		@Override
		public void run() {
			// Runs on the handler thread once the discovery timeout elapses, unless
			// removeTimeoutRunnable cancelled it first.
			postServiceDiscoveryTimeout(key, gatt);
		}
	}

	/**
	 * Only logs the gatt. Connection state, the gatt map and the queue are left as they are.
	 */
	public final void postServiceDiscoveryTimeout(String address, BluetoothGatt gatt) {
		log("postServiceDiscoveryTimeout ..." + gatt, 1);
	}

	/**
	 * connection timeout task.
	 */
	private class ConnectionTimeoutTask implements Runnable {

		private String key;

		private BluetoothGatt gatt;

		/**
		 * Keeps the address with colons, like the discovery task; only timeoutMap uses the
		 * normalised key.
		 */
		public ConnectionTimeoutTask(String key, BluetoothGatt gatt) {
			this.key = key;
			this.gatt = gatt;
		}

		@Override
		public void run() {
			postConnectionTimeout(key, gatt);
		}
	}

	/**
	 * Only logs the gatt; nothing is disconnected or released when the connection timeout fires.
	 */
	public final void postConnectionTimeout(String address, BluetoothGatt gatt) {
		log("postConnectionTimeout ..." + gatt, 1);
	}

	/**
	 * connectQueue timeout remove
	 */
	public final void removeTimeoutRunnable(BluetoothGatt gatt) {
		// Cancels whichever timeout is pending for the device, connection or service discovery,
		// since both share one timeoutMap slot. The entry itself stays in the map until the next
		// add for that device replaces it.
		String key = DeviceUtils.getGattAddress(gatt);
		if (key == null) {
			String message = "failed to remove timeout runnable with device,is null.";
			logEvent(null, EventType.Warning_Message, message, 1);
			return;
		}
		key = key.replace(":", "").toUpperCase();
		if (null != timeoutMap.get(key)) {
			handler.removeCallbacks(timeoutMap.get(key));
		}
	}

	/**
	 * handles bluetooth adapter state changes
	 */
	public final void onBluetoothStateChanged(int state) {
		// Only STATE_OFF is handled. Every worker not already Disconnected goes through
		// handleAbnormalDisconnect, so its gatt is released and its state set to Disconnected.
		// Then all workers are forgotten and the SDK is told Bluetooth is off.
		if (state == BluetoothAdapter.STATE_OFF) {
			try {
				if (workerMap != null && !workerMap.isEmpty()) {
					for (String key : workerMap.keySet()) {
						DeviceConnection worker = workerMap.get(key);
						if (worker != null) {
							String message = "#onBluetoothStateChanged=" + state + "; device=" + key
								+ "[" + worker.getConnectionState() + "]";
							logEvent(null, EventType.Warning_Message, message, 1);
							if (worker.getConnectionState() != ConnectionState.Disconnected) {
								handleAbnormalDisconnect(worker.getDeviceAddress(), worker.getGatt(), worker);
							}
						}
					}
					// Cleared after the loop rather than inside it; the connect queue and
					// currentWorker are not reset here.
					workerMap.clear();
				}
				SdkManager.getInstance().onBluetoothDisabled();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Arms the connection timeout for the gatt's device and replaces any timeout still pending for
	 * it; returns false only when the gatt has no address. The task is built before the key is
	 * normalised, so it reports the address with colons.
	 */
	public final boolean addConnectionTimeout(BluetoothGatt gatt) {
		String key = DeviceUtils.getGattAddress(gatt);
		if (null == key) {
			String message = "failed to add connection timeout with device,is null.";
			logEvent(null, EventType.Warning_Message, message, 1);
			return false;
		}
		ConnectionTimeoutTask timeoutTask = new ConnectionTimeoutTask(key, gatt);
		key = key.replace(":", "").toUpperCase();
		if (null != timeoutMap.get(key)) {
			handler.removeCallbacks(timeoutMap.get(key));
		}
		// getConnectTimeout falls back to 60000 ms when no worker is registered for this gatt.
		long timeout = getConnectTimeout(gatt);
		handler.postDelayed(timeoutTask, timeout);
		timeoutMap.put(key, timeoutTask);
		return true;
	}

	/**
	 * Works like addConnectionTimeout but uses the discovery timeout. Because both share the
	 * device's slot, arming this one cancels a connection timeout that is still pending.
	 */
	public final boolean addServiceDiscoveryTimeout(BluetoothGatt gatt) {
		String key = DeviceUtils.getGattAddress(gatt);
		if (null == key) {
			String message = "failed to add service discovery timeout with device,is null.";
			logEvent(null, EventType.Warning_Message, message, 1);
			return false;
		}
		ServiceDiscoveryTimeoutTask timeoutTask = new ServiceDiscoveryTimeoutTask(key, gatt);
		key = key.replace(":", "").toUpperCase();
		if (null != timeoutMap.get(key)) {
			handler.removeCallbacks(timeoutMap.get(key));
		}
		long timeout = getServiceDiscoveryTimeout(gatt);
		handler.postDelayed(timeoutTask, timeout);
		timeoutMap.put(key, timeoutTask);
		return true;
	}

	/**
	 * Scans the queue in order and returns the first worker whose address matches
	 * case-insensitively; colons are compared as written. Entries that are null or have no address
	 * are skipped.
	 */
	public final DeviceConnection findQueuedWorker(String address) {
		if (TextUtils.isEmpty(address)) {
			return null;
		}
		if (null != connectQueue && !connectQueue.isEmpty()) {
			Iterator<DeviceConnection> iterator = connectQueue.iterator();
			DeviceConnection worker;
			while (iterator.hasNext()) {
				worker = iterator.next();
				if (null == worker || null == worker.getDeviceAddress()) {
					continue;
				}
				if (address.equalsIgnoreCase(worker.getDeviceAddress())) {
					return worker;
				}
			}
		}
		return null;
	}

	/**
	 * Removes one queued worker for the address; when none matches, the whole queue is logged
	 * instead. The current worker can be removed as well, and pollNextWorker then finds nothing to
	 * remove and simply peeks at the new head.
	 */
	public final void removeFromConnectQueue(String address) {
		if (null == connectQueue || connectQueue.size() == 0) {
			return;
		}
		DeviceConnection worker = findQueuedWorker(address);
		if (worker != null) {
			connectQueue.remove(worker);
			return;
		}
		String message = "failed to remove device from connecting queue:" + connectQueue.toString() + "; key=" + address;
		logEvent(address, EventType.Warning_Message, message, 3);
	}

	/**
	 * Acts only while a current worker exists and the queue is not empty. Returns true whether it
	 * started a connection or closed a leftover gatt. The worker's gatt callback must be set
	 * first, as requestConnect does.
	 */
	public final boolean connectWorker(DeviceConnection worker) {
		if (null == worker || worker.isCallbackUnset() || currentWorker == null) {
			return false;
		}
		if (null != connectQueue && connectQueue.size() != 0) {
			String address = worker.getDeviceAddress();
			handler.post(new ReleaseTask());
			BluetoothGatt gatt = getGatt(address);
			if (null == gatt) {
				// The worker is registered before connecting, so that callbacks for this address
				// can find it through getWorker.
				putWorker(address, worker);
				// Passes this manager as the GattListener, whose onGattConnectionChanged arms the
				// connection timeout and stores the gatt.
				com.brirotro.sdk.ble4.BleConnectionManager.getInstance().connect(currentWorker, this);
			} else {
				// A gatt is still stored for this address, so instead of connecting again the old
				// gatt is sent for closing and the worker is told the attempt failed, while true
				// is still returned.
				String message = String.format("released gatt obj=%s {%s}", DeviceUtils.gattToString(gatt), address);
				logEvent(address, EventType.Warning_Message, message, 1);
				com.brirotro.sdk.ble4.BleConnectionManager.getInstance().requestGattClose(gatt, address, this);
				worker.onConnectionFailed();
			}
			return true;
		} else {
			return false;
		}
	}

	private class ReleaseTask implements Runnable {
		@Override
		public void run() {
			removeGatt(null);
		}
	}

	/**
	 * Asks for service discovery once per connection. The refresh flag blocks a second attempt and
	 * is cleared in handleAbnormalDisconnect. A user cancel before or after the delay disconnects
	 * and releases the gatt instead. The delay is a Thread.sleep on the calling thread, so the
	 * callback that calls this is held for that long.
	 */
	public final void discoverServices(String address, BluetoothGatt gatt, DeviceConnection worker) {
		String message;
		String addr = DeviceUtils.getGattAddress(gatt);
		if (worker.isUserCancelled()) {
			message = String.format("no permission to discover service,it was cancelled by user=[%s]", addr);
			logEvent(addr, EventType.Warning_Message, message, 3);
			disconnect(gatt, addr, false);
			releaseGatt(addr, gatt, false);
			return;
		}
		if (worker.isRefreshFlag()) {
			message = String.format("no permission to discover service again=[%s]", addr);
			logEvent(addr, EventType.Warning_Message, message, 1);
			return;
		}
		worker.setRefreshFlag(true);
		// Cancels the connection timeout armed in onGattConnectionChanged now that the link is up.
		removeTimeoutRunnable(gatt);
		long serviceDelayTime = getServiceDiscoveryDelay(gatt);
		// With no delay configured, discovery is requested without arming a discovery timeout.
		if (serviceDelayTime <= 0) {
			message = String.format("no service delay time setting,forDevice=[%s]", addr);
			logEvent(addr, EventType.Warning_Message, message, 3);
			com.brirotro.sdk.ble4.BleConnectionManager.getInstance().requestServiceDiscovery(gatt, addr);
		} else {
			try {
				log("try to discover service:" + addr + "; delayTime =" + serviceDelayTime, 3);
				// Example: the 1000 ms default blocks this thread for one second before the cancel
				// check below.
				Thread.sleep(serviceDelayTime);
				if (worker.isUserCancelled()) {
					message = String.format("no permission to discover servie,it was cancelled by user on delay time=[%s]", addr);
					logEvent(addr, EventType.Warning_Message, message, 3);
					disconnect(gatt, addr, false);
					releaseGatt(addr, gatt, false);
					return;
				}
				// Armed just before the request, so the timeout covers only discovery and not the
				// delay.
				addServiceDiscoveryTimeout(gatt);
				com.brirotro.sdk.ble4.BleConnectionManager.getInstance().requestServiceDiscovery(gatt, addr);
			} catch (InterruptedException e) {
				e.printStackTrace();
				String errorTip = "has exception:" + e.toString();
				message = "failed to discover service,"+ errorTip;
				logEvent(null, EventType.Warning_Message, message, 1);
				releaseGatt(addr, gatt, false);
			}

		}
	}

	/**
	 * This and each per-operation callback below follow the same pattern: find the worker by gatt
	 * address and forward to its inner worker, or log a warning when either one is missing.
	 */
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		DeviceConnection worker = getWorker(gatt);
		if (worker == null || worker.getWorker() == null) {
			String address = DeviceUtils.getGattAddress(gatt);
			String message = "failed to invoked onMtuChanged,no worker!" + address;
			logEvent(address, EventType.Warning_Message, message, 1);
		} else {
			worker.getWorker().onMtuChanged(gatt, mtu, status);
		}
	}

	/**
	 * Only GATT_SUCCESS together with STATE_CONNECTED leads on to discovery. Every other pair,
	 * including a disconnect reported with GATT_SUCCESS, is treated as an abnormal disconnect.
	 * Events for devices with no registered worker are logged and dropped.
	 */
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
		DeviceConnection worker = getWorker(gatt);
		if (null == worker) {
			String address = DeviceUtils.getGattAddress(gatt);
			String message = "undefine connection state change event,device=[" + address + "]";
			logEvent(null, EventType.Warning_Message, message, 1);
			return;
		}
		String address = gatt.getDevice().getAddress();
		String description = DeviceUtils.describeGattStatus(gatt, status, newState, gatt.getDevice().getAddress());
		logEvent(address, EventType.Connect_State_Change, description, 1);
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			worker.handleGattState(address, gatt, ConnectionState.ConnectGatt);
			discoverServices(address, gatt, worker);
			return;
		} else {
			this.handleAbnormalDisconnect(address, gatt, worker);
		}
	}

	/**
	 * Reports the event, clears the refresh flag so the next connection may discover services
	 * again, cancels any pending timeout and releases the stored gatt before setting Disconnected,
	 * so the worker sees the new state only after cleanup. The queue is not advanced here.
	 */
	public final void handleAbnormalDisconnect(String address, BluetoothGatt gatt, DeviceConnection worker) {
		ReportCentre.getInstance().postMessage(address, EventType.Abnormal_Disconnect, true, null, null);
		worker.setRefreshFlag(false);
		removeTimeoutRunnable(gatt);
		releaseGatt(address, gatt, false);
		worker.handleGattState(address, gatt, ConnectionState.Disconnected);
	}

	/**
	 * Cancels the discovery timeout first. On success, reports the services, advances the queue so
	 * the next device can start, and hands the result to the worker while keeping the gatt open.
	 * On failure, or when no worker is registered, the gatt is released.
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		String data;
		String address;
		removeTimeoutRunnable(gatt);
		address = DeviceUtils.getGattAddress(gatt);
		GattServices result = new GattServices(gatt, status);
		if (!result.isDiscoveredSucceed()) {
			data = "#onServicesDiscovered.Failed{" + DeviceUtils.describeServices(gatt.getServices()) + "}; status=" + status;
			ReportCentre.getInstance().postMessage(address, EventType.Warning_Message, true, data, null);
		} else {
			logCharacteristics(address, result);
			data = "service{" + DeviceUtils.describeUuidList(result.getServiceUuids()) + "}; status=" + status;
			ReportCentre.getInstance().postMessage(address, EventType.Gatt_Service, true, data, null);
			// Runs before connectWithService, and only advances when this address is the current
			// worker, so a late result for another device leaves the queue alone.
			requestNextConnect(address);
			DeviceConnection worker = getWorker(gatt);
			if (null != worker) {
				worker.connectWithService(address, gatt, result);
				return;
			} else {
				log("failed to invoked onServiceDiscoverResults,unregister.", 3);
			}
		}
		releaseGatt(address, gatt, false);
	}

	/**
	 * Logs each readable, writable and notifiable characteristic at level 3, tagged Read, Write
	 * and Enable; a null result logs nothing.
	 */
	public final void logCharacteristics(String address, GattServices services) {
		String data;
		if (null != services) {
			for (BluetoothGattCharacteristic characteristic : services.getReadableCharacteristics()) {
				data = DeviceUtils.describeCharacteristic(characteristic, "Read");
				logEvent(address, EventType.Gatt_Message, data, 3);
			}
			for (BluetoothGattCharacteristic characteristic : services.getWritableCharacteristics()) {
				data = DeviceUtils.describeCharacteristic(characteristic, "Write");
				logEvent(address, EventType.Gatt_Message, data, 3);
			}
			for (BluetoothGattCharacteristic characteristic : services.getNotifiableCharacteristics()) {
				data = DeviceUtils.describeCharacteristic(characteristic, "Enable");
				logEvent(address, EventType.Gatt_Message, data, 3);
			}
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
										BluetoothGattCharacteristic characteristic) {
		DeviceConnection worker = getWorker(gatt);
		if (worker == null || worker.getWorker() == null) {
			String address = DeviceUtils.getGattAddress(gatt);
			String message = "failed to invoked onCharacteristicChanged,no worker!" + address;
			logEvent(address, EventType.Warning_Message, message, 1);
		} else {
			worker.getWorker().handleCharacteristicChanged(gatt, characteristic);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
									 BluetoothGattCharacteristic characteristic, int status) {
		DeviceConnection worker = getWorker(gatt);
		if (worker == null || worker.getWorker() == null) {
			String address = DeviceUtils.getGattAddress(gatt);
			String message = "failed to invoked onCharacteristicRead,no worker!" + address;
			logEvent(address, EventType.Warning_Message, message, 1);
		} else {
			worker.getWorker().onCharacteristicRead(gatt, characteristic, status);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
									  BluetoothGattCharacteristic characteristic, int status) {
		DeviceConnection worker = getWorker(gatt);
		if (worker == null || worker.getWorker() == null) {
			String address = DeviceUtils.getGattAddress(gatt);
			String message = "failed to invoked onCharacteristicWrite,no worker!" + address;
			logEvent(address, EventType.Warning_Message, message, 1);
		} else {
			worker.getWorker().onCharacteristicWrite(gatt, characteristic, status);
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
								  BluetoothGattDescriptor descriptor, int status) {
		DeviceConnection worker = getWorker(gatt);
		if (worker == null || worker.getWorker() == null) {
			String address = DeviceUtils.getGattAddress(gatt);
			String message = "failed to invoked onDescriptorWrite,no worker!" + address;
			logEvent(address, EventType.Warning_Message, message, 1);
		} else {
			worker.getWorker().onDescriptorWrite(gatt, descriptor, status);
		}
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		DeviceConnection worker = getWorker(gatt);
		if (worker == null || worker.getWorker() == null) {
			String address = DeviceUtils.getGattAddress(gatt);
			String message = "failed to invoked onReadRemoteRssi,no worker!" + address;
			logEvent(address, EventType.Warning_Message, message, 1);
		} else {
			worker.getWorker().onReadRssi(gatt, rssi, status);
		}
	}

	/**
	 * Only two cases act. No gatt with failure drops the worker and moves the queue on. A gatt
	 * with success arms the connection timeout, stores the gatt and marks the worker Connecting. A
	 * gatt with failure, or no gatt with success, is ignored.
	 */
	@Override
	public void onGattConnectionChanged(String address, BluetoothGatt gatt, boolean success) {
		if (null == gatt && !success) {
			removeWorker(address);
			String message = "failed to create gatt obj,is null..." + address;
			logEvent(address, EventType.Warning_Message, message, 1);
			requestNextConnect(address);
			return;
		}
		if (null != gatt && success) {
			// The timeout is armed before the gatt is stored. discoverServices or
			// handleAbnormalDisconnect cancels it later.
			addConnectionTimeout(gatt);
			putGatt(address, gatt);
			DeviceConnection worker = getWorker(gatt);
			if (null == worker) {
				String wording = "failed to callback connecting notify,forDevice=[" + DeviceUtils.getGattAddress(gatt) + "]";
				logEvent(null, EventType.Warning_Message, wording, 1);
				return;
			}
			worker.handleGattState(address, gatt, ConnectionState.Connecting);
		}
	}

	/**
	 * Drops the stored gatt only on disconnect, but tries to advance the queue in both cases;
	 * requestNextConnect ignores any address other than the current one.
	 */
	@Override
	public void onDeviceConnectionChanged(String address, boolean disconnected) {
		if (disconnected) {
			removeGatt(address);
		}
		requestNextConnect(address);
	}

	/**
	 * Removes the device from the queue first so it is not connected again. Without a gatt, the
	 * stored one for the address is released. With one, the ble4 manager cancels the connection
	 * and this method leaves the gatt in the map. Always returns true.
	 */
	public boolean disconnect(BluetoothGatt gatt, String address, boolean UIKilled) {
		removeFromConnectQueue(address);
		if (null == gatt) {
			releaseGatt(address, getGatt(address), true);
			return true;
		}
		com.brirotro.sdk.ble4.BleConnectionManager.getInstance().cancelConnection(gatt, address);
		return true;
	}

	/**
	 * Does nothing unless a gatt is stored for the address, even when a gatt is passed in. A null
	 * gatt is replaced by the stored one. The map entry is removed before the close request, so
	 * later lookups no longer find it.
	 */
	public void releaseGatt(String address, BluetoothGatt gatt, boolean firstPritority) {
		if (getGatt(address) == null) {
			return;
		}
		if (null == gatt) {
			gatt = getGatt(address);
		}
		removeGatt(address);
		com.brirotro.sdk.ble4.BleConnectionManager.getInstance().requestGattClose(gatt, address, this);
	}

	/**
	 * Empties the queue and swaps in a fresh one. currentWorker is not reset, so a
	 * requestNextConnect for its address still matches, finds nothing to poll and returns false.
	 */
	public void clearConnectQueue() {
		if (connectQueue != null && !connectQueue.isEmpty()) {
			connectQueue.clear();
			connectQueue = new ConcurrentLinkedQueue<>();
			logEvent(null, EventType.Operating_Msg, "remove all connection request.", 1);
		}
	}

	/**
	 * request bluetooth to connect device,wait for async latency
	 */
	public synchronized boolean requestConnect(String key, DeviceConnection worker) {
		// Synchronized with pollNextWorker. Returns true only when the queue was empty and
		// connectWorker started. A queued request returns false, as does an address already in the
		// queue. The callback is set before queuing because connectWorker refuses workers without
		// one.
		if (TextUtils.isEmpty(key) || worker == null) {
			String message = "failed to send device connect request,it was null:" + key;
			logEvent(key, EventType.Warning_Message, message, 1);
			return false;
		}
		worker.setGattCallback(this);
		// An empty queue means nothing is in progress, so this worker becomes current and stays at
		// the head while it connects.
		if (connectQueue.isEmpty() || connectQueue.size() == 0) {
			DebugLog.log(this, "connecting device now >> " + key, 1);
			currentWorker = worker;
			connectQueue.add(worker);
			return connectWorker(currentWorker);
		} else {
			if (findQueuedWorker(key) != null) {
				String message = "no permission to add device in queue again,is exist :" + key;
				logEvent(key, EventType.Warning_Message, message, 1);
				return false;
			}
			connectQueue.add(worker);
			String message = "waiting for connect,queue=[" + DeviceUtils.describeConnections(connectQueue) + "]";
			logEvent(key, EventType.Warning_Message, message, 1);
			return false;
		}
	}

	/**
	 * Writes to the debug log only; logEvent below also posts the same text to ReportCentre with
	 * the given address and type.
	 */
	public final void log(String text, int type) {
		DebugLog.log(this, text, type);
	}

	public final void logEvent(String address, EventType type, String content, int logLevel) {
		DebugLog.log(this, content, logLevel);
		ReportCentre.getInstance().postMessage(address, type, true, content, null);
	}


	/**
	 * Static entry points that forward to the given manager instance without adding any checks of
	 * their own.
	 */
	public static void handleConnectionTimeout(BleConnectionManager manager, String address, BluetoothGatt gatt) {
		manager.postConnectionTimeout(address, gatt);
	}

	public static void handleServiceDiscoveryTimeout(BleConnectionManager manager, String address, BluetoothGatt gatt) {
		manager.postServiceDiscoveryTimeout(address, gatt);
	}

	public static DeviceConnection getCurrentWorker(BleConnectionManager manager) {
		return manager.currentWorker;
	}

	public static int getCurrentInterval(BleConnectionManager manager) {
		return manager.getConnectInterval();
	}

	public static void logEventStatic(BleConnectionManager manager, String mac, EventType type, String msg, int level) {
		manager.logEvent(mac, type, msg, level);
	}

	public static boolean tryConnectWorker(BleConnectionManager manager, DeviceConnection worker) {
		return manager.connectWorker(worker);
	}

	public static void handleBluetoothState(BleConnectionManager manager, int state) {
		manager.onBluetoothStateChanged(state);
	}
}

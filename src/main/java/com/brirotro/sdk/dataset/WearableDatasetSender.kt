/*
 * Forwards wearable device measurements, gateway location and a phone number to a remote channel
 * as XML dataset messages, and stores data in a local cache when no writer is present or a send
 * fails. Settings for waveform sending, the periodic sync rate and caching are read from
 * preferences at construction, and later changes arrive through onValueChanged. When the channel
 * is usable and the data rate is positive, online devices send their cacheable parameters at once
 * and keep the full set per serial in paramsByDevice, which a RepeatingCall sends every dataRate
 * seconds. Cached data is replayed by synchronizeCache, followed by a commit request whose session
 * is bound on the commit response or after 60 seconds. Only onAppInitialized sets the connected
 * flag, while both channel callbacks clear it.
 */
package com.brirotro.sdk.dataset

import android.content.Context
import android.location.Location
import com.dorsaza.app.digistatgateway.common.RepeatingCall
import com.dorsaza.app.digistatgateway.communication.model.CachedDatasetCommit_RQ
import com.dorsaza.app.digistatgateway.communication.model.CachedDatasetCommit_RS
import com.dorsaza.app.digistatgateway.communication.model.SendCachedDataset_RQ
import com.dorsaza.app.digistatgateway.communication.model.SendDataset_RQ
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.manager.app.AppManager
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamName
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamsConfiguration
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.app.AppListener
import com.brirotro.sdk.location2.LocationObserver
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.LatitudeParameter
import com.brirotro.sdk.parameter.LongitudeParameter
import com.brirotro.sdk.parameter.PhoneNumberParameter
import com.brirotro.sdk.parameter.RadiusParameter
import com.brirotro.sdk.prefs.ValueListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Receives events from devices, the writer channel, location, preferences, channel responses and
 * the app lifecycle, and all of them share the state held in this one instance.
 */
class WearableDatasetSender(context: Context, val paramsConfig: ParamsConfiguration) : IDeviceListener, WriterListener, LocationObserver, ValueListener, ChannelListener, AppListener {

	companion object {
		val TAG: String = WearableDatasetSender::class.java.simpleName
	}

	/**
	 * Held weakly so this object does not keep the Context alive.
	 */
	private val contextRef = WeakReference<Context>(context)
	private var writer: IWriter? = null
	private var repeatingCall: RepeatingCall? = null
	private val preferences: PreferenceStore = PreferenceStore(context)
	/**
	 * Holds the latest parameters per device serial, keyed by parameter name, so a newer value
	 * with the same name replaces the older one until the device disconnects.
	 */
	private var paramsByDevice = ConcurrentHashMap<String, ConcurrentHashMap<ParamName, Parameter>>()
	private var sendWaveforms: Boolean
	private val dataRate: AtomicInteger
	private val cache: CacheRefresher
	private val connected = AtomicBoolean(false)

	init {
		sendWaveforms = preferences.readBool("SendWaveforms", false)
		// Number of seconds between periodic syncs; 0 means no repeating sync.
		dataRate = AtomicInteger(preferences.readInt("DataRate", 0))
		// The lambda runs synchronizeCache only when a writer exists and the app has been
		// initialized.
		cache = CacheRefresher(
			context,
			preferences.readInt("CachingType", 0),
			preferences.readInt("CachingInterval", 0),
			preferences.readInt("CachingExpiration", 5)
		) {
			if (writer != null && connected.get()) {
				synchronizeCache()
			}
		}
		// No writer is set yet, so syncs that fire before onConnected find writer null and send
		// nothing.
		restartRepeatingSync()

		preferences.addListener("SendWaveforms", this)
		preferences.addListener("DataRate", this)
		preferences.addListener("CachingType", this)
		preferences.addListener("CachingInterval", this)
		preferences.addListener("CachingExpiration", this)
	}

	override fun onConnected(chan: IWriter) {
		// A new channel does not enable live sending by itself; measures keep going to the cache
		// until onAppInitialized sets the flag.
		connected.set(false)
		writer = chan
		restartRepeatingSync()
	}

	override fun onDisconnected(chan: IWriter) {
		connected.set(false)
		writer = null
		repeatingCall?.cancel()
		// Disconnecting stops the periodic sync; the cache keeps its data and marks the sessions
		// not yet committed to be sent again.
		cache.dispatchCallback {
			it.clearStorage()
		}
	}

	fun synchronizeCache() {
		Logs.info(TAG, "WearableDatasetSender:: synchronizing cache..")
		if (!cache.isEnabled) {
			Logs.info(TAG, "WearableDatasetSender:: cache disabled:: clear")
			return
		}

		cache.dispatchCallback {
			// A cached session is replayed if the storage is not empty or still holds data.
			if (!it.isEmpty() || it.hasData()) {
				Logs.info(TAG, "WearableDatasetSender:: fetching..")
				// Each cached dataset is passed to this lambda. Its isValid flags are cleared
				// first so the later send paths do not skip them as duplicates. The result tells
				// fetch whether a writer was present.
				val guid = it.fetch { serial, params ->

					// prepare
					for (p in params)
						p.isValid = false

					sendCachedDataset(serial, params)
					writer != null
				}

				// An empty guid means nothing was fetched, so no commit is sent.
				if (guid.isEmpty()) {
					Logs.warn(TAG, "cannot synchronize data, skip")
					return@dispatchCallback
				}

				// The commit carries the session guid; onSuccess binds that session when a
				// CachedDatasetCommit_RS comes back.
				val rq = WearableMessage(guid, CachedDatasetCommit_RQ())
				val xml = rq.toXML()
				Logs.verbose(TAG, xml)
				writer?.send(xml, object : MessageCallback {
					override fun onMessageSent() {}

					override fun onMessageFailed() {
						Logs.error(TAG, "cannot send $xml")
					}
				})
				// The session is also bound after 60 seconds on a separate thread, whether or not
				// a response arrived, so bindSession can run twice for the same guid.
				SchedulerHolder.executeAfter(60000L) {
					thread {
						it.bindSession(guid)
					}
				}
			}
		}
	}

	private fun sendCachedDataset(serial: String, data: Collection<Parameter>) {
		if (data.isEmpty()) return

		val params = ArrayList<Parameter>()
		for (p in data) {
			// Only the configuration filter applies here; sendDeviceParams also drops parameters
			// whose isValid is set.
			if (paramsConfig.isSupported(p.source, p.name))
				params.add(p)
		}

		if (params.isEmpty()) {
			Logs.debug(TAG, "no data after configuration for device $serial")
			return
		}

		val payload = SendCachedDataset_RQ(serial, params, sendWaveforms)
		val rq = WearableMessage(payload)
		val xml = rq.toXML()
		Logs.verbose(TAG, xml)
		writer?.send(xml, object : MessageCallback {
			override fun onMessageSent() {}

			override fun onMessageFailed() {
				Logs.error(TAG, "cannot send $xml")
			}
		})
	}

	fun sendPhoneNumber(number: String) {
		try {
			if (number.isEmpty()) {
				Logs.info(TAG, "missing phone number data")
				return
			}
			// use gateway's identity
			val store = PreferenceStore
			val serial = store.serial
			val source = store.getDeviceId()
			val pn = PhoneNumberParameter(number, source)

			val payload = SendDataset_RQ(serial, listOf(pn))
			val message = WearableMessage(payload)
			val xml = message.toXML()
			Logs.verbose(TAG, xml)
			writer?.send(xml, object : MessageCallback {
				override fun onMessageSent() {}

				override fun onMessageFailed() {
					Logs.error(TAG, "cannot send $xml")
				}
			})
		} catch (e: Exception) {
			Logs.error(TAG, "cannot send phone number:: err: " + e.message)
		}
	}


	private fun sendAllParams() {
		// Builds a single message whose params map is keyed by device serial and covers every
		// device.
		val payload = SendDataset_RQ(sendWaveforms)
		for (e in paramsByDevice.entries) {
			val params = e.value.values
			if (params.isEmpty()) continue
			val chunk = ArrayList<Parameter>()
			for (p in params) {
				// chunk all entries !duplicate && supported by config file
				if (!p.isValid && paramsConfig.isSupported(p.source, p.name))
					chunk.add(p)
			}
			if (chunk.isEmpty())
				continue

			// For example, if device A has two eligible parameters and device B has only
			// parameters with isValid set, only A's serial is put in the map.
			payload.params[e.key] = chunk
		}

		if (payload.params.isEmpty())
			return

		val rq = WearableMessage(payload)
		val xml = rq.toXML()
		Logs.verbose(TAG, xml)
		writer?.send(xml, object : MessageCallback {
			override fun onMessageSent() {}

			override fun onMessageFailed() {
				Logs.error(TAG, "cannot send $xml")
			}
		})
	}

	/**
	 * Each periodic tick sends the buffered per-device parameters.
	 */
	private fun runSync(): Boolean {
		sendAllParams()
		return true
	}

	fun unregisterPreferences() {
		preferences.removeListener("SendWaveforms", this)
		preferences.removeListener("DataRate", this)
		preferences.removeListener("CachingType", this)
		preferences.removeListener("CachingInterval", this)
		preferences.removeListener("CachingExpiration", this)
	}

	/**
	 * Does nothing when caching is disabled. Waveform values ("WF") are never cached, and each
	 * remaining parameter is handed to the cache separately.
	 */
	fun cacheParameters(serial: String, parameters: Collection<Parameter>) {
		if (cache.isEnabled) {
			for (p in parameters) {
				if (p.valueType != "WF") {
					cache.dispatchCallback {
						it.addParameter(serial, p)
					}
				}
			}
		}
	}

	/**
	 * Device listener
	 */


	override fun onDeviceConnecting(device: Device) {
	}

	override fun onDeviceConnected(device: Device) {
	}

	override fun onDeviceDisconnected(device: Device) {
		// Sends the disconnecting device's buffered parameters once more before its entry is
		// dropped.
		val params = paramsByDevice[device.serial]
		// send data if any
		if (params != null) {
			val serial = device.serial
			val values = params.values
			sendDeviceParams(serial, values)
		}
		paramsByDevice.remove(device.serial)
	}

	override fun onDeviceConnectionError(device: Device, error: Int, msg: String) {
	}

	override fun onDevicePairingStatus(device: Device) {
	}

	override fun onDeviceMeasureStopped(device: Device) {
	}

	override fun onDeviceMeasureStarted(device: Device) {
	}

	override fun onDeviceMeasure(device: Device) {
		// With no writer or before app initialization, every parameter of the measure goes to the
		// cache.
		if (writer != null && connected.get())
			cacheOnlineParams(device)
		else {
			val serial = device.serial
			val values = device.params.values
			cacheParameters(serial, values)
		}
	}

    override fun onDeviceOfflineDataReceived(device: Device, offlineData: Collection<Parameter>) {
		val serial = device.serial
		// Offline data goes straight to the cache, even while connected.
		cacheParameters(serial, offlineData)
	}

	override fun onDeviceStatusUpdate(device: Device) {
	}

	override fun onDeviceMeasureError(device: Device, error: Int, msg: String) {
	}

	/**
	 * Location listener
	 */
	override fun onLocationChanged(location: Location) {
		Logs.info(TAG, "sending position " + location.latitude + " " + location.longitude)
		val store = PreferenceStore
		val lat = LatitudeParameter(location.latitude, store.getDeviceId())
		val lng = LongitudeParameter(location.longitude, store.getDeviceId())
		// Accuracy is truncated to an Int, so 12.7 m becomes 12.
		val radius = RadiusParameter(location.accuracy.toInt(), store.getDeviceId())
		// use gateway's identity
		val serial = store.serial
		val parameters = listOf(lat, lng, radius)
		// Going through sendDeviceParams means the position is cached when there is no writer.
		sendDeviceParams(serial, parameters)
	}

	/**
	 * Property listener
	 */
	override fun onValueChanged(key: String, value: Any) {
		// Each branch casts the value to the type that key is expected to hold; a value of another
		// type throws ClassCastException.
		when (key) {
			"CachingType" -> cache.cacheId = value as Int
			"CachingInterval" -> {
				val i = value as Int
				// Restarts the cache timer only when the interval really changes.
				if (i != cache.intervalSeconds) {
					cache.intervalSeconds = i
					cache.dispatchCallback { it.restartWithInterval(cache.intervalSeconds.toLong()) }
				}
			}
			"CachingExpiration" -> {
				val i = value as Int
				if (i != cache.retentionMinutes) {
					cache.retentionMinutes = i
					// Converts minutes to seconds; a value of 5 gives a threshold of 300.
					cache.dispatchCallback { it.setThreshold(cache.retentionMinutes * 60L) }
				}
			}
			"DataRate" -> {
				dataRate.set(value as Int)
				restartRepeatingSync()
			}
			"SendWaveforms" -> sendWaveforms = value as Boolean
		}
	}

	override fun onSuccess(command: String, msg: WearableMessage) {
		// Only successful commit responses bind a cache session; other responses are ignored.
		if (msg.success && msg.body is CachedDatasetCommit_RS) {
			val guid = msg.guid
			cache.dispatchCallback {
				it.bindSession(guid)
			}
		}
	}

	override fun onFailure(command: String, msg: WearableMessage) {
	}

	override fun onAppInitialized(app: AppManager) {
		// The flag must be set before synchronizeCache so cache callbacks and measures see the
		// channel as usable.
		connected.set(true)
		cache.refreshCache()
		synchronizeCache()
	}

	private fun restartRepeatingSync() {
		val writeFreq = dataRate.get()
		// The old timer is cancelled first, so each instance runs at most one repeating sync.
		repeatingCall?.cancel()
		// start new
		repeatingCall = if (writeFreq > 0) {
			// Converts seconds to milliseconds, so a dataRate of 5 gives a 5000 ms period. The
			// timer is invoked once before it is stored.
			val timer = RepeatingCall(writeFreq * 1000L) { runSync() }
			timer()
			timer
		} else null
	}

	private fun cacheOnlineParams(device: Device) {
		if (dataRate.get() > 0 && device.info.mode == DriverInfo.Mode.ONLINE) {
			val serial = device.serial
			val params = device.params
			// copy the entries whose name is cacheable
			val cloned = LinkedHashMap<ParamName, Parameter>()
			for (e in params.entries) {
				// Only cacheable names are sent right away; non-cacheable ones wait for the
				// periodic sync.
				if (e.key.isCacheable) {
					cloned[e.key] = e.value
				}
			}
			sendDeviceParams(serial, cloned.values)

			// keep the full parameters for the periodic sync
			synchronized(paramsByDevice) {
				if (!paramsByDevice.containsKey(device.serial)) {
					paramsByDevice[device.serial] = ConcurrentHashMap()
				}
				val map = paramsByDevice[device.serial]
				// Every parameter is stored, not only the cacheable ones; a value with the same
				// name overwrites the previous one.
				map?.putAll(device.params)
			}
		} else {
			// When the data rate is 0 or the driver is not online, all parameters are sent
			// immediately with no buffering.
			val serial = device.serial
			val values = device.params.values
			sendDeviceParams(serial, values)
		}
	}

	private fun sendDeviceParams(serial: String, data: Collection<Parameter>) {
		if (data.isEmpty()) return

		val params = ArrayList<Parameter>()
		for (p in data) {
			// chunk all entries !duplicate && supported by config file
			if (!p.isValid && paramsConfig.isSupported(p.source, p.name))
				params.add(p)
		}

		if (params.isEmpty()) {
			Logs.debug(TAG, "no data after configuration for device $serial")
			return
		}

		val payload = SendDataset_RQ(serial, params, sendWaveforms)
		val rq = WearableMessage(payload)
		val xml = rq.toXML()
		Logs.verbose(TAG, xml)
		// A local copy keeps the null check and the send on the same writer even if onDisconnected
		// clears the field in between.
		val writer = this.writer
		if (writer != null) {
			writer.send(xml, object : MessageCallback {
				override fun onMessageSent() {}

				override fun onMessageFailed() {
					Logs.error(TAG, "cannot send $xml")
					// A failed send puts the filtered parameters into the cache, subject to the
					// same caching rules.
					cacheParameters(serial, params)
				}
			})
		} else {
			cacheParameters(serial, params)
		}
	}

}

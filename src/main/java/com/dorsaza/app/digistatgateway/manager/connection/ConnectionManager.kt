/*
 * Keeps one encrypted socket to the configured server, wraps it in a periodic writer, and relays
 * the socket's events to weakly held ChannelListeners and WriterListeners. start() reads host and
 * port from preferences, builds the socket and writer through connectTo, then starts the writer.
 * release() closes the writer, and restart() is release() followed by start(); both tick() and the
 * "ConnectionChange" event trigger it. On a connection the retry count resets, any
 * NetworkUnavailableMessage is cleared from the MessageBus and the connected callback runs. Each
 * close pushes that message again, flagged once the retry count reaches 4.
 */
package com.dorsaza.app.digistatgateway.manager.connection

import android.content.Context
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.channel.Channel
import com.brirotro.sdk.channel.ChannelListener
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.channel.PeriodicChannelWriter
import com.brirotro.sdk.channel.Tickable
import com.brirotro.sdk.channel.WriterListener
import com.brirotro.sdk.core3.WakeLockController
import com.brirotro.sdk.core3.WeakObserverSet
import com.brirotro.sdk.event.EventListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.message4.NetworkUnavailableMessage
import com.brirotro.sdk.socket.EncryptedSocket
import com.brirotro.sdk.util5.EqualityWeakReference
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

class ConnectionManager(ctx: Context, private val wakeLock: WakeLockController) :
    ChannelListener,
    ManagerLifecycle,
    IWriter,
    EventListener,
    Tickable {

    /**
     * This slot holds a single callback; setting it again replaces the old one. It runs last in
     * onConnected, after all listeners.
     */
    private var callback: (() -> Unit)? = null
    lateinit var sock: Channel
    /**
     * The writer is null before connectTo and after release() or disconnect(). While it is null,
     * send() drops messages and writer-listener events are not dispatched.
     */
    var handler: PeriodicChannelWriter? = null
    var preferences: PreferenceStore
    /**
     * Held weakly, so each dispatch loop removes entries whose listener has been collected.
     */
    var listeners: WeakObserverSet<ChannelListener> = WeakObserverSet()
    var stateListeners: WeakObserverSet<WriterListener> = WeakObserverSet()
    /**
     * Counts closes since the last reset. Starting from 0, the first three onClosed calls push
     * false and the fourth and later ones push true, unless connect() or onConnected() sets it
     * back to 0 in between.
     */
    private val retryCount = AtomicInteger(0)
    val contextRef = WeakReference<Context>(ctx)

    // ─────────────────────────────────────────────────────────────────────────
    // Connessione
    // ─────────────────────────────────────────────────────────────────────────

    fun connect() {
        this.retryCount.set(0)
        // An empty default host means no server is configured; the port falls back to 56001.
        val host = preferences.readString("ServerHost", "")
        val port = preferences.readInt("ServerPort", 56001)
        // If building the socket or writer throws, the error is only logged. No listener hears of
        // it, and handler keeps its previous value.
        try {
            if (host.isNotEmpty()) {
                connectTo(host, port)
            } else {
                // A missing host is reported as a close, so listeners hear onClosed and a
                // NetworkUnavailableMessage is pushed.
                this.onClosed()
            }
        } catch (ex: Exception) {
            Logs.error(
                    tag,
                    ex,
                    "cannot update server host:port with $host:$port"
                )
        }
    }

    // Crea la socket e il writer periodico che la usa
    fun connectTo(ip: String, port: Int) {
        // This manager is passed as the socket's listener, so socket events come back through the
        // overrides below.
        sock = EncryptedSocket(ip, port, 10000, this)
        // The writer is only built here; start() is what starts it.
        handler = PeriodicChannelWriter(10, sock)
    }

    // Drops the socket and writer that connect() built without starting them: nothing was opened,
    // so nothing is closed and no listener hears of it.
    fun disconnect() {
        handler = null
    }

    fun setOnConnectedCallback(callback: () -> Unit) {
        this.callback = callback
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Listener callbacks
    // ─────────────────────────────────────────────────────────────────────────

    override fun onConnected() {
        this.retryCount.set(0)

        // Dead references are collected during the loop and removed afterward, so the set is not
        // changed while it is being iterated.
        val failed = ArrayList<EqualityWeakReference<ChannelListener>>()
        for (item in listeners.observers) {
            // Each listener gets its own try, so one throwing listener does not stop the rest from
            // being notified.
            try {
                val listener = item.get()
                if (listener != null) listener.onConnected()
                else failed.add(item)
            } catch (ex: Exception) {
                Logs.error(
                    WeakObserverSet.TAG, ex, "error while dispatching event"
                )
            }
        }
        this.listeners.observers.removeAll(failed)

        // Reading handler once means the null check and the dispatch both see the same writer.
        val h = this.handler
        if (h != null) {
            val failedW = ArrayList<EqualityWeakReference<WriterListener>>()
            for (item in stateListeners.observers) {
                try {
                    val listener = item.get()
                    if (listener != null) listener.onConnected(h)
                    else failedW.add(item)
                } catch (ex: Exception) {
                    Logs.error(
                        WeakObserverSet.TAG, ex, "error while dispatching event"
                    )
                }
            }
            this.stateListeners.observers.removeAll(failedW)
        }

        val context = contextRef.get()
        if (context != null) {
            // A successful connection withdraws the unavailable notice that onClosed pushed.
            MessageBus.removeById(NetworkUnavailableMessage.typeId)
        }

        callback?.invoke()
    }

    override fun onConnecting() {
        val failed = ArrayList<EqualityWeakReference<ChannelListener>>()
        for (item in listeners.observers) {
            try {
                val listener = item.get()
                if (listener != null) listener.onConnecting()
                else failed.add(item)
            } catch (ex: Exception) {
                Logs.error(
                    WeakObserverSet.TAG, ex, "error while dispatching event"
                )
            }
        }
        this.listeners.observers.removeAll(failed)
    }

    override fun onDisconnected() {
        val failed = ArrayList<EqualityWeakReference<ChannelListener>>()
        for (item in listeners.observers) {
            try {
                val listener = item.get()
                if (listener != null) listener.onDisconnected()
                else failed.add(item)
            } catch (ex: Exception) {
                Logs.error(
                    WeakObserverSet.TAG, ex, "error while dispatching event"
                )
            }
        }
        this.listeners.observers.removeAll(failed)
    }

    override fun onEvent(key: String) {
        // Any other key is ignored.
        if (key == "ConnectionChange") restart()
    }

    override fun onMessageReceived(message: String) {
        try {
            // The wake lock is held for the whole dispatch, and finally releases it even if the
            // loop throws.
            wakeLock.acquire()
            val failed = ArrayList<EqualityWeakReference<ChannelListener>>()
            for (item in listeners.observers) {
                try {
                    val listener = item.get()
                    if (listener != null) listener.onMessageReceived(message)
                    else failed.add(item)
                } catch (ex: Exception) {
                    Logs.error(
                        WeakObserverSet.TAG, ex, "error while dispatching event"
                    )
                }
            }
            this.listeners.observers.removeAll(failed)
        } finally {
            wakeLock.release()
        }
    }

    override fun onError(ex: Exception) {
        val failed = ArrayList<EqualityWeakReference<ChannelListener>>()
        for (item in listeners.observers) {
            try {
                val listener = item.get()
                if (listener != null) listener.onError(ex)
                else failed.add(item)
            } catch (e: Exception) {
                Logs.error(
                    WeakObserverSet.TAG, e, "error while dispatching event"
                )
            }
        }
        this.listeners.observers.removeAll(failed)
    }

    override fun tick() {
        // Every tick closes the current writer and builds a new socket and writer from the stored
        // preferences.
        restart()
    }

    override fun send(message: String, listener: MessageCallback?) {
        try {
            wakeLock.acquire()
            val h = this.handler
            // With no writer the message is dropped, and the callback is not called from here.
            if (h != null) h.send(message, listener)
        } finally {
            wakeLock.release()
        }
    }

    override fun onConnectFailed(ex: Exception) {
        val failed = ArrayList<EqualityWeakReference<ChannelListener>>()
        for (item in listeners.observers) {
            try {
                val listener = item.get()
                if (listener != null) listener.onConnectFailed(ex)
                else failed.add(item)
            } catch (e: Exception) {
                Logs.error(
                    WeakObserverSet.TAG, e, "error while dispatching event"
                )
            }
        }
        this.listeners.observers.removeAll(failed)
    }

    override fun onClosed() {
        val failed = ArrayList<EqualityWeakReference<ChannelListener>>()
        for (item in listeners.observers) {
            try {
                val listener = item.get()
                if (listener != null) listener.onClosed()
                else failed.add(item)
            } catch (e: Exception) {
                Logs.error(
                    WeakObserverSet.TAG, e, "error while dispatching event"
                )
            }
        }
        this.listeners.observers.removeAll(failed)

        val h = this.handler
        if (h != null) {
            val failedW = ArrayList<EqualityWeakReference<WriterListener>>()
            for (item in stateListeners.observers) {
                try {
                    val listener = item.get()
                    // Writer listeners hear this as onDisconnected with the current writer, and
                    // only while one exists.
                    if (listener != null) listener.onDisconnected(h)
                    else failedW.add(item)
                } catch (e: Exception) {
                    Logs.error(
                        WeakObserverSet.TAG, e, "error while dispatching event"
                    )
                }
            }
            this.stateListeners.observers.removeAll(failedW)
        }

        val context = contextRef.get()
        if (context != null) {
            // incrementAndGet runs only when the context is still alive, so closes after it has
            // been collected are not counted.
            MessageBus.push(
                NetworkUnavailableMessage(
                    context,
                    this.retryCount.incrementAndGet() >= 4
                )
            )
        } else Unit
    }

    override fun release() {
        handler?.close()
        handler = null
    }

    /**
     * When the host is empty, connectTo does not run and handler keeps its earlier value. After
     * release() that value is null, so nothing starts.
     */
    override fun start() {
        this.connect()
        handler?.start()
    }

    fun restart() {
        release()
        start()
    }

    companion object {
        val tag: String = ConnectionManager::class.java.simpleName
    }

    init {
        // preferences has no initializer, so it must be assigned here before connect() can read
        // host and port.
        preferences = PreferenceStore(ctx)
    }
}

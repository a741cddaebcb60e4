package com.dorsaza.app.digistatgateway.manager.connection

import android.content.Context
import com.dorsaza.app.digistatgateway.network.channel.IWriter
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.message2.vvo
import com.brirotro.sdk.channel.vvb
import com.brirotro.sdk.channel.vvc
import com.brirotro.sdk.channel.vvd
import com.brirotro.sdk.channel.vve
import com.brirotro.sdk.channel.vvf
import com.brirotro.sdk.channel.vvg
import com.brirotro.sdk.util5.vvq
import com.brirotro.sdk.core3.vvp
import com.brirotro.sdk.core3.vvv
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the socket and its handler and forwards connection events to weakly held listeners. It
 * restarts when the connection preference changes.
 */
class ConnectionManager(ctx: Context, private val wakeLock: vvv) :
    vvd,
    com.brirotro.sdk.i8.vva,
    IWriter,
    com.brirotro.sdk.t8.vva,
    vve {

    private var callback: (() -> Unit)? = null
    lateinit var sock: vvc
    var handler: vvb? = null
    var preferences: PreferenceStore
    var listeners: vvp<vvd> = vvp()
    var stateListeners: vvp<vvf> = vvp()
    private val retryCount = AtomicInteger(0)
    val contextRef = WeakReference<Context>(ctx)

    // ─────────────────────────────────────────────────────────────────────────
    // Connessione
    // ─────────────────────────────────────────────────────────────────────────

    fun connect() {
        // Each explicit connect starts a fresh count of consecutive disconnects.
        this.retryCount.set(0)
        val host = preferences.readString("ServerHost", "")
        val port = preferences.readInt("ServerPort", 56001)
        try {
            // With no host configured, no socket is created and listeners are told the connection
            // is down.
            if (host.isNotEmpty()) {
                connectTo(host, port)
            } else {
                this.vvl()
            }
        } catch (ex: Exception) {
            com.brirotro.sdk.e8.vvd.vva
                .vvf(
                    tag,
                    ex,
                    "cannot update server host:port with $host:$port"
                )
        }
    }

    // Crea la socket e il writer periodico che la usa
    fun connectTo(ip: String, port: Int) {
        sock = com.brirotro.sdk.socket.EncryptedSocket(ip, port, 10000, this)
        // This replaces sock and handler without closing the old ones. restart() closes the
        // previous handler before getting here.
        handler = com.brirotro.sdk.f9.vvh(10, sock)
    }

    fun setOnConnectedCallback(callback: () -> Unit) {
        this.callback = callback
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Listener callbacks
    // ─────────────────────────────────────────────────────────────────────────

    override fun onConnected() {
        this.retryCount.set(0)

        // Listeners whose referent has been collected are gathered and removed after the loop, not
        // while iterating. An exception from one listener is logged and does not stop the others,
        // and that listener stays registered.
        val failed = ArrayList<vvq<vvd>>()
        for (item in listeners.vvm()) {
            try {
                val listener = item.get()
                if (listener != null) listener.onConnected()
                else failed.add(item)
            } catch (ex: Exception) {
                Logs.error(
                    vvp.vvb.vva(), ex, "error while dispatching event"
                )
            }
        }
        this.listeners.vvm().removeAll(failed)

        val h = this.handler
        // State listeners hear the event only while a handler exists. With no handler their list
        // is left untouched, stale entries included.
        if (h != null) {
            val failedW = ArrayList<vvq<vvf>>()
            for (item in stateListeners.vvm()) {
                try {
                    val listener = item.get()
                    if (listener != null) listener.onConnected(h)
                    else failedW.add(item)
                } catch (ex: Exception) {
                    Logs.error(
                        vvp.vvb.vva(), ex, "error while dispatching event"
                    )
                }
            }
            this.stateListeners.vvm().removeAll(failedW)
        }

        val context = contextRef.get()
        if (context != null) {
            vvo.vva.vvc(
                com.brirotro.sdk.q8.vva.vvj.vva()
            )
        }

        // The one-shot callback runs after every listener has been notified.
        callback?.invoke()
    }

    override fun onConnecting() {
        val failed = ArrayList<vvq<vvd>>()
        for (item in listeners.vvm()) {
            try {
                val listener = item.get()
                if (listener != null) listener.onConnecting()
                else failed.add(item)
            } catch (ex: Exception) {
                Logs.error(
                    vvp.vvb.vva(), ex, "error while dispatching event"
                )
            }
        }
        this.listeners.vvm().removeAll(failed)
    }

    override fun vva() {
        val failed = ArrayList<vvq<vvd>>()
        for (item in listeners.vvm()) {
            try {
                val listener = item.get()
                if (listener != null) listener.vva()
                else failed.add(item)
            } catch (ex: Exception) {
                Logs.error(
                    vvp.vvb.vva(), ex, "error while dispatching event"
                )
            }
        }
        this.listeners.vvm().removeAll(failed)
    }

    override fun vvb(key: String) {
        // Only the "ConnectionChange" key triggers a restart. Other keys are ignored.
        if (key == "ConnectionChange") restart()
    }

    override fun vvc(message: String) {
        try {
            // The wake lock covers the whole dispatch and is released even if a listener throws.
            wakeLock.acquire()
            val failed = ArrayList<vvq<vvd>>()
            for (item in listeners.vvm()) {
                try {
                    val listener = item.get()
                    if (listener != null) listener.vvc(message)
                    else failed.add(item)
                } catch (ex: Exception) {
                    Logs.error(
                        vvp.vvb.vva(), ex, "error while dispatching event"
                    )
                }
            }
            this.listeners.vvm().removeAll(failed)
        } finally {
            wakeLock.release()
        }
    }

    override fun vvd(ex: Exception) {
        val failed = ArrayList<vvq<vvd>>()
        for (item in listeners.vvm()) {
            try {
                val listener = item.get()
                if (listener != null) listener.vvd(ex)
                else failed.add(item)
            } catch (e: Exception) {
                Logs.error(
                    vvp.vvb.vva(), e, "error while dispatching event"
                )
            }
        }
        this.listeners.vvm().removeAll(failed)
    }

    override fun vvg() {
        restart()
    }

    override fun vvh(message: String, listener: vvg?) {
        try {
            wakeLock.acquire()
            val h = this.handler
            // Without a handler the message is dropped and the listener is never called.
            if (h != null) h.vvh(message, listener)
        } finally {
            wakeLock.release()
        }
    }

    override fun vvj(ex: Exception) {
        val failed = ArrayList<vvq<vvd>>()
        for (item in listeners.vvm()) {
            try {
                val listener = item.get()
                if (listener != null) listener.vvj(ex)
                else failed.add(item)
            } catch (e: Exception) {
                Logs.error(
                    vvp.vvb.vva(), e, "error while dispatching event"
                )
            }
        }
        this.listeners.vvm().removeAll(failed)
    }

    override fun vvl() {
        val failed = ArrayList<vvq<vvd>>()
        for (item in listeners.vvm()) {
            try {
                val listener = item.get()
                if (listener != null) listener.vvl()
                else failed.add(item)
            } catch (e: Exception) {
                Logs.error(
                    vvp.vvb.vva(), e, "error while dispatching event"
                )
            }
        }
        this.listeners.vvm().removeAll(failed)

        val h = this.handler
        if (h != null) {
            val failedW = ArrayList<vvq<vvf>>()
            for (item in stateListeners.vvm()) {
                try {
                    val listener = item.get()
                    if (listener != null) listener.onDisconnected(h)
                    else failedW.add(item)
                } catch (e: Exception) {
                    Logs.error(
                        vvp.vvb.vva(), e, "error while dispatching event"
                    )
                }
            }
            this.stateListeners.vvm().removeAll(failedW)
        }

        val context = contextRef.get()
        if (context != null) {
            // The flag turns true from the fourth disconnect since the last connect or
            // onConnected. Three failures give false, and the fourth gives true.
            vvo.vva.vvh(
                com.brirotro.sdk.q8.vva(
                    context,
                    this.retryCount.incrementAndGet() >= 4
                )
            )
        } else Unit
    }

    override fun vve() {
        // The handler is nulled after closing, so sends and state dispatch skip it until a new one
        // is made.
        handler?.close()
        handler = null
    }

    override fun vvf() {
        this.connect()
        // When the host is empty, connect() creates no handler, so start is skipped.
        handler?.start()
    }

    fun restart() {
        // The old handler must be closed before connect() replaces it.
        vve()
        vvf()
    }

    companion object {
        val tag: String = ConnectionManager::class.java.simpleName
    }

    init {
        // Must be set before connect() runs, since connect() reads host and port from it.
        preferences = PreferenceStore(ctx)
    }
}

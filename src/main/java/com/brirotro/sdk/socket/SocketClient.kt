/*
 * Manages one TCP connection that exchanges text lines, each written with a CRLF ending. connect
 * opens the socket and the writer. startReceiving then blocks its thread and passes each line to
 * the listener until the stream ends, a read fails or close runs, and it always ends by calling
 * close. The running flag ends the read loop, and the closed flag makes close act once per
 * connection. connect resets both flags, so a closed client can connect again with a new socket.
 */
package com.brirotro.sdk.socket

import com.brirotro.sdk.channel.Channel
import com.brirotro.sdk.channel.ChannelListener
import com.brirotro.sdk.channel.MessageCallback
import com.brirotro.sdk.log.Logs
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

open class SocketClient(
    private val address: String,
    private val port: Int,
    private var timeout: Int,
    private var listener: ChannelListener?
) : Channel {

    constructor(address: String, port: Int, timeout: Int) : this(address, port, timeout, null)

    companion object {
        @JvmStatic
        val TAG = Socket::class.java.simpleName
    }


    override fun setListener(listener: ChannelListener?) {
        this.listener = listener
    }

    override fun getListener(): ChannelListener? {
        return listener
    }

    fun getTimeout(): Int {
        return this.timeout
    }

    /**
     * connect reads this value as its timeout in milliseconds, so a change takes effect at the
     * next connect.
     */
    fun setTimeout(timeout: Int) {
        this.timeout = timeout
    }


    /**
     * It is set only by connect, so close and startReceiving throw if connect has never run.
     */
    private lateinit var socket: Socket
    private var writer: BufferedWriter? = null
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    override fun isRunning(): AtomicBoolean {
        return running
    }

    override fun isClosed(): AtomicBoolean {
        return closed
    }

    /**
     * Clearing running does not wake a readLine that is blocked in startReceiving. Closing the
     * socket below makes that read throw, and because closed is already set, the error goes
     * unreported.
     */
    override fun close() {
        // stop the receiving loop
        isRunning().set(false)

        // check if the channel was already closed
        if (isClosed().get()) {
            return
        }

        // mark as closed
        isClosed().set(true)
        getListener()?.onClosed()

        try {
            // Closing the writer also closes the socket, because closing a socket's output stream
            // does. The explicit close below handles a null writer, as after a failed connect.
            writer?.close()
            writer = null
        } catch (e: IOException) {
         Logs.error(TAG, e, "buffer close error")
        }

        if (!socket.isClosed) {
            Logs.info(TAG, "closing..")
            try {
                socket.close()
            } catch (e: IOException) {
              Logs.error(TAG, e, "close error")
            }
        }
        // onClosed fires before the streams are closed, and onDisconnected fires after.
        getListener()?.onDisconnected()
        Logs.info(TAG, "socket closed.")

    }

    override fun connect() {
        try {
            Logs.info(TAG, "socket connecting")
            isRunning().set(true)
            isClosed().set(false)
            getListener()?.onConnecting()
            socket = Socket()
            // Every failure, including a timeout, clears running and calls onError. closed stays
            // false and the unconnected socket stays assigned, so close can still run.
            socket.connect(InetSocketAddress(address, port), timeout)
            writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream()))
            getListener()?.onConnected()
        } catch (e: IOException) {
            Logs.error(TAG, "connection error: ${e.message}")
            isRunning().set(false)
            getListener()?.onError(e)
        } catch (e: IllegalArgumentException) {
            Logs.error(TAG,  "invalid parameters error: ${e.message}")
            isRunning().set(false)
            getListener()?.onError(e)
        } catch (e: Exception) {
            Logs.error(TAG, "error: ${e.message}")
            isRunning().set(false)
            getListener()?.onError(e)
        }
    }

    override fun send(message: String, callback: MessageCallback?) {
        try {
            // writer is null before a successful connect and after close, so both cases fail here
            // without throwing.
            if (isClosed().get() || writer == null) {
               Logs.error(TAG, "writing on closed socket")
                callback?.onMessageFailed()
                return
            }
            val data = message + "\r\n"
            writer?.write(data)
            writer?.flush()
            callback?.onMessageSent()
        } catch (ex: Exception) {
         Logs.error(TAG, ex, "socket send error")
            getListener()?.onConnectFailed(ex)
            callback?.onMessageFailed()
        }
    }

    override fun startReceiving() {
        try {
            BufferedReader(InputStreamReader(socket.getInputStream())).use { reader ->
                Logs.info(TAG, "socket running")
                while (isRunning().get()) {
                    val message = reader.readLine()
                    // null means the peer ended the stream, and the loop stops at its next check.
                    if (message == null) {
                        Logs.info(TAG, "socket: no more data")
                        isRunning().set(false)
                    } else {
                        getListener()?.onMessageReceived(message)
                    }
                }
            }
        } catch (e: IOException) {
            isRunning().set(false)
            if (!isClosed().get()) {
                Logs.error(TAG, "listen error: ${e.message}")
                getListener()?.onConnectFailed(e)
            }
        } finally {
            isRunning().set(false)
            // This runs on every exit path. If close has already run, it returns at once, so
            // onClosed and onDisconnected fire only once.
            close()
        }
    }

}

/*
 * Adds encryption to SocketClient's line-based channel. Outgoing messages are encrypted before
 * they are written, and each received line is decrypted before it reaches the receiver given to
 * the constructor. The socket registers itself as its own listener, so every connection event
 * passes through it and is forwarded unchanged.
 */
package com.brirotro.sdk.socket

import com.ellelor.communication.utils.Log
import com.dorsaza.app.digistatgateway.crypto.CipherHelper
import com.dorsaza.app.digistatgateway.crypto.NativeCryptoDescFactory
import com.brirotro.sdk.channel.ChannelListener
import com.brirotro.sdk.channel.MessageCallback

class EncryptedSocket : SocketClient, ChannelListener {

    companion object {
            @JvmStatic
            val LOG_TAG = EncryptedSocket::class.java.simpleName

    }


    private val crypto = CipherHelper()
    private val receiver: ChannelListener
    constructor(address: String, port: Int, timeout: Int,receiver: ChannelListener) : super(address,port,timeout){
        this.receiver=receiver
        crypto.applyConfig(NativeCryptoDescFactory().params)
        // This must stay: a listener set later would receive raw ciphertext, and decryption would
        // be skipped.
        setListener(this)
    }

    override fun onConnected() {
        receiver.onConnected()
    }

    override fun onConnecting() {
        receiver.onConnecting()
    }

    override fun onDisconnected() {
        receiver.onDisconnected()
    }

    override fun onMessageReceived(message: String) {
        // A line that fails to decrypt is logged and dropped, and the receiver never sees it.
        val plainText: String? = crypto.decrypt(message)
        if(plainText != null){
            receiver.onMessageReceived(plainText)
        }else{
            Log.e(LOG_TAG,"invalid message "+message)
        }
    }

    override fun onError(ex: Exception) {
        receiver.onError(ex)
    }

    override fun send(message: String, callback: MessageCallback?) {
        // Only non-null ciphertext is written; SocketClient then appends the line ending.
        val encryptedMsg: String? = crypto.encrypt(message)
        if(encryptedMsg != null){
            super.send(encryptedMsg, callback)
        }
    }

    override fun onConnectFailed(ex: Exception) {
        receiver.onConnectFailed(ex)
    }

    override fun onClosed() {
        receiver.onClosed()
    }


}

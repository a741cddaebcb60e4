/*
 * Sends device commands: each helper builds a CommandRequest with a type and timeout and passes
 * it, with the device and a callback, to the execute method of the VitalClient singleton.
 */
package com.brirotro.sdk.command

import com.brirotro.sdk.Callback
import com.brirotro.sdk.CommandRequest
import com.brirotro.sdk.VitalClient
import com.brirotro.sdk.model.Device

class CommandClient {
    companion object {
        val TAG = CommandClient::class.java.simpleName

        fun send(dev: Device, type: Int, timeout: Long, callback: Callback) {
            val request = CommandRequest.Builder().setType(type).setTimeout(timeout).build()
            VitalClient.getInstance().execute(dev, request, callback)
        }

        /**
         * Wraps the lambda in a Callback that forwards only the data map from onComplete.
         */
        fun sendForResult(dev: Device, type: Int, timeout: Long, callback: (Map<String, Any>) -> Unit) =
            send(dev, type, timeout, object : Callback {
                override fun onComplete(data: Map<String, Any>) {
                    callback(data)
                }
            })

        fun sendWithDefaultTimeout(dev: Device, type: Int, callback: Callback) {
            // Same as send but with the timeout fixed at 3000L, so any change to how requests are
            // built must be made in both.
            val request = CommandRequest.Builder().setType(type).setTimeout(3000L).build()
            VitalClient.getInstance().execute(dev, request, callback)
        }

        fun sendForResultWithDefaultTimeout(dev: Device, type: Int, callback: (Map<String, Any>) -> Unit) =
            sendWithDefaultTimeout(dev, type, object : Callback {
                override fun onComplete(data: Map<String, Any>) {
                    callback(data)
                }
            })
    }
}

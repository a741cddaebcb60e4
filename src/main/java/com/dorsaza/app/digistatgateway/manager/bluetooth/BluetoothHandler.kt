/*
 * Watches the Bluetooth adapter's state broadcasts and reports them to a BluetoothListener, with
 * onBluetoothReady when the adapter turns on and onBluetoothDown when it turns off. When the
 * adapter turns off it also tries to turn it back on 5 seconds later. On Android 13 and up that
 * attempt opens the system enable request; below that it calls adapter.enable(). The receiver is
 * registered on the application context as soon as the handler is built, and unregister() stops
 * it. reset() either reports the current state straight away (Android 13 and up) or toggles the
 * adapter, so the outcome arrives later through the same broadcast path.
 */
package com.dorsaza.app.digistatgateway.manager.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.bluetooth.BluetoothListener
import com.brirotro.sdk.core3.SchedulerHolder
import java.lang.ref.WeakReference

class BluetoothHandler(ctx: Context, val listener: BluetoothListener) {
    val context: Context = ctx
    /**
     * Only the receiver sets this flag, and it stops repeated STATE_ON broadcasts from calling
     * onBluetoothReady twice; reset() reports readiness without touching it.
     */
    var enabled = false
    /**
     * Registration and unregistration go through this weak reference, so if the context has been
     * collected, both calls are skipped without any error.
     */
    val contextRef = WeakReference<Context>(ctx.applicationContext)
    private val receiver = object : BroadcastReceiver() {
        // If this attempt works, the resulting STATE_ON broadcast leads to onBluetoothReady. If it
        // fails, the failure is only logged and no new attempt is scheduled until another
        // STATE_OFF arrives.
        private fun enableBluetooth(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Logs.info(BluetoothHandler.tag, "BLUETOOTH enabling request")
                val intent = Intent()
                intent.action = BluetoothAdapter.ACTION_REQUEST_ENABLE
                // Android needs NEW_TASK to start an activity from a context that is not an
                // Activity, as the receiver's context is here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                try {
                    val manager =
                        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    Logs.info(BluetoothHandler.tag, "BLUETOOTH enabling")
                    val adapter: BluetoothAdapter? = manager.getAdapter()
                    // With no adapter on the device, this does nothing.
                    adapter?.enable()
                } catch (e: SecurityException) {
                    Logs.info(BluetoothHandler.tag, "BLUETOOTH enabling " + e.message)
                } catch (e: Exception) {
                    Logs.info(BluetoothHandler.tag, "BLUETOOTH enabling " + e.message)
                }
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                // A missing extra gives -1, which matches neither ON nor OFF. Transitional states
                // are ignored as well. A second STATE_ON while enabled is true falls into the else
                // branch, fails the OFF check and does nothing.
                if (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        -1
                    ) == BluetoothAdapter.STATE_ON && !enabled
                ) {

                    Logs.debug(BluetoothHandler.tag, "Bluetooth ON")
                    enabled = true
                    listener.onBluetoothReady()
                } else {
                    if (intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            -1
                        ) == BluetoothAdapter.STATE_OFF
                    ) {
                        Logs.debug(BluetoothHandler.tag, "Bluetooth OFF")
                        enabled = false
                        listener.onBluetoothDown()
                        // First, we want to re-enable the bluetooth
                        SchedulerHolder.executeAfter(5000L) { this.enableBluetooth(context) }
                    }
                }
            }
        }
    }

    /**
     * Listening starts at construction. RECEIVER_NOT_EXPORTED exists only from Android 13, hence
     * the version split.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            contextRef.get()?.registerReceiver(
                receiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            contextRef.get()
                ?.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        }
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, for example on a second call;
     * that case is caught and logged here.
     */
    fun unregister() {
        try {
            contextRef.get()?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Logs.info(BluetoothHandler.tag, "bluetooth unregistering failed")
        }
    }

    fun reset() {
        val context = contextRef.get() ?: return
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter? = manager.getAdapter()
        if (adapter != null) {
            if (adapter.isEnabled) {
                // Above S_V2 the current state goes straight to the listener. Below it the adapter
                // is flipped: disabling leads to STATE_OFF, then onBluetoothDown, then a re-enable
                // after 5 s, then STATE_ON, then onBluetoothReady.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    listener.onBluetoothReady()
                } else {
                    try {
                        adapter.disable()
                    } catch (e: SecurityException) {
                        Logs.info(BluetoothHandler.tag, "BLUETOOTH reset disable " + e.message)
                    } catch (e: Exception) {
                        Logs.info(BluetoothHandler.tag, "BLUETOOTH reset disable " + e.message)
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    listener.onBluetoothDown()
                } else {
                    try {
                        adapter.enable()
                    } catch (e: SecurityException) {
                        Logs.info(BluetoothHandler.tag, "BLUETOOTH reset enable " + e.message)
                    } catch (e: Exception) {
                        Logs.info(BluetoothHandler.tag, "BLUETOOTH reset enable " + e.message)
                    }
                }
            }
        } else {
            // A device with no adapter is reported as down.
            listener.onBluetoothDown()
        }
    }

    companion object {
        val tag: String = BluetoothHandler::class.java.simpleName
    }
}

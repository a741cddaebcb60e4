package com.brirotro.sdk.bootstrap

import android.os.Handler
import android.os.Looper
import com.brirotro.sdk.core3.ResourceLock

/**
 * Runs a chain of [AuthCallback] steps, holding [lock] until the chain ends. The chain fails when
 * a step reports a failure or when it has not ended within [timeoutMillis]; after [cancel], or once
 * it has ended, the steps' reports are ignored.
 */
class Bootstrap(private val timeoutMillis: Long, private val lock: ResourceLock) : AuthListener {

    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { finish(false) }
    private var listener: BootstrapListener? = null

    var running = false
        private set

    fun begin(listener: BootstrapListener) {
        this.listener = listener
        running = true
        lock.acquire()
        handler.postDelayed(timeout, timeoutMillis)
    }

    fun attachAuth(first: AuthCallback) {
        if (running) first.start(this)
    }

    fun cancel() {
        if (!running) return
        running = false
        handler.removeCallbacks(timeout)
        lock.release()
    }

    override fun onSuccess(step: AuthCallback) {
        if (!running) return
        val next = step.next
        if (next == null) finish(true) else next.start(this)
    }

    override fun onFailure(step: AuthCallback) = finish(false)

    override fun onStepDone(step: AuthCallback) = finish(true)

    private fun finish(ok: Boolean) {
        if (!running) return
        cancel()
        if (ok) listener?.onBootstrapCompleted(this) else listener?.onBootstrapFailed(this)
    }
}

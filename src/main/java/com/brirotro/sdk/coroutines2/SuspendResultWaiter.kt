/*
 * Lets a thread block until a suspended call resumes this continuation. resumeWith stores the
 * result under the object's monitor and wakes all waiters. await then returns, or rethrows the
 * failure held in that result.
 */
package com.brirotro.sdk.coroutines2

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class SuspendResultWaiter : Continuation<Unit> {

  var result: Result<Unit>? = null

  override val context: CoroutineContext
    get() = EmptyCoroutineContext

  override fun resumeWith(result: Result<Unit>) {
    synchronized(this@SuspendResultWaiter) {
      this@SuspendResultWaiter.result = result
      (this@SuspendResultWaiter as Object).notifyAll()
    }
  }

  @Throws(InterruptedException::class)
  fun await() {
    synchronized(this@SuspendResultWaiter) {
      var result: Result<Unit>?
      while (true) {
        result = this@SuspendResultWaiter.result
        if (result == null) {
          (this@SuspendResultWaiter as Object).wait()
        } else {
          break
        }
      }
      result!!.getOrThrow()
    }
  }

}

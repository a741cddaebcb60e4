/*
 * Turns a suspending awaitValue into a continuation-style call. await starts computing the value
 * and returns the wrapped continuation's result, while resumeWithException lets other code fail
 * that continuation directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brirotro.sdk.coroutines

import kotlin.PublishedApi
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

@PublishedApi
internal class ContinuationAwaiter<R>(
        continuation: Continuation<R>
) : AwaiterBase<R>(continuation.context) {

    /**
     * Wrapping the intercepted continuation means a resume goes through the caller's dispatcher,
     * and isCompleted and getResult can be read here.
     */
    private val continuation = CancellableContinuationImpl(continuation.intercepted(), 1)

    @PublishedApi
    internal fun resumeWithException(exception: Throwable) {
        continuation.resumeWithException(exception)
    }

    @PublishedApi
    internal fun await(): Any? {
        // If the continuation was already completed, for example by resumeWithException,
        // awaitValue is never started.
        if (!continuation.isCompleted) {
            // UNDISPATCHED runs awaitValue on the calling thread until it first suspends, so a
            // value that is ready at once resumes the continuation before getResult is read.
            CoroutineScope(this.context).launch(start = CoroutineStart.UNDISPATCHED) {
                val value = try {
                    this@ContinuationAwaiter.awaitValue()
                } catch (exception: Throwable) {
                    resumeWithError(continuation, exception)
                    return@launch
                }
                resumeWithValue(continuation, value)
            }
        }
        return continuation.getResult()
    }
}

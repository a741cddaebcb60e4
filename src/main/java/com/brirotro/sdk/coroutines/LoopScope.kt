package com.brirotro.sdk.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.selects.SelectBuilder

/** The scope in which one pass of [repeatWhileTrue] registers its clauses on [selection]. */
interface LoopScope<in R> {
    val selection: SelectBuilder<R>
}

/** Runs the clauses registered in one pass; [await] returns the result of the selected one. */
@PublishedApi
internal class LoopScopeImpl<R>(context: CoroutineContext) : AwaiterBase<R>(context), LoopScope<R> {

    @PublishedApi
    internal suspend fun await(): R = awaitValue()
}

/** Resumes [continuation] with [value], on this thread when it runs on a dispatcher. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T> resumeWithValue(continuation: CancellableContinuation<T>, value: T) {
    val dispatcher = continuation.context[CoroutineDispatcher]
    if (dispatcher != null) with(continuation) { dispatcher.resumeUndispatched(value) } else continuation.resume(value)
}

/** Resumes [continuation] with the failure [error], on this thread when it runs on a dispatcher. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T> resumeWithError(continuation: CancellableContinuation<T>, error: Throwable) {
    val dispatcher = continuation.context[CoroutineDispatcher]
    if (dispatcher != null) with(continuation) { dispatcher.resumeUndispatchedWithException(error) }
    else continuation.resumeWith(Result.failure(error))
}

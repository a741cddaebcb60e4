package com.brirotro.sdk.coroutines

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Repeats the selection built by [block] as long as it yields `true`.
 */
@ExperimentalCoroutinesApi
suspend inline fun repeatWhileTrue(block: LoopScope<Boolean>.() -> Unit) {
    do {
        // A fresh scope on every pass keeps selections from the previous iteration out; the loop
        // stops once await yields false.
        val scope = LoopScopeImpl<Boolean>(coroutineContext)
        scope.block()
    } while (scope.await())
}

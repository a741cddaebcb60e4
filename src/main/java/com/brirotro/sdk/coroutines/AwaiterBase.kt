@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brirotro.sdk.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.selects.SelectBuilder
import kotlinx.coroutines.selects.SelectImplementation

/**
 * A one-shot selection: the clauses registered on [selection] are raced and [awaitValue] yields
 * the result of the first one that is selected.
 */
@PublishedApi
internal abstract class AwaiterBase<R>(val context: CoroutineContext) {

    val selection: SelectBuilder<R> = SelectImplementation<R>(context)

    @PublishedApi
    internal suspend fun awaitValue(): R = (selection as SelectImplementation<R>).doSelect()
}

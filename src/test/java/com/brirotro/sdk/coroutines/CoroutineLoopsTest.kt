/*
 * Checks repeatWhileTrue: each pass sets up a select through selection, and the loop ends when the
 * chosen clause returns false. Trace: passes one and two receive 1 and 2 and return true, leaving
 * sum at 3. Pass three gets the closed result, whose getOrNull is null, so it returns false and
 * passes stays at 3.
 */
package com.brirotro.sdk.coroutines

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class CoroutineLoopsTest {

    @Test
    fun theLoopRunsOnePassPerSelectedValueUntilAClauseYieldsFalse() = runBlocking {
        // Capacity 3 lets both sends finish before anything receives, inside the single
        // runBlocking coroutine.
        val channel = Channel<Int>(3)
        channel.send(1)
        channel.send(2)
        channel.close()
        var sum = 0
        var passes = 0
        repeatWhileTrue {
            passes++
            selection.apply {
                channel.onReceiveCatching { result ->
                    val value = result.getOrNull()
                    if (value != null) sum += value
                    // Only a received value keeps the loop going; a closed channel ends it.
                    value != null
                }
            }
        }
        assertEquals(3, sum)
        assertEquals(3, passes)
    }
}

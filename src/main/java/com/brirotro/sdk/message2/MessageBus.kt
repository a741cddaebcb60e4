/*
 * Exposes one process-wide message queue through companion calls, each delegating to a single
 * ObservableMessageStore. Listeners registered here observe that same queue, and sendDelayed shows
 * a message only for a time by pushing it and scheduling its removal.
 */
package com.brirotro.sdk.message2

import com.dorsaza.app.digistatgateway.message.Message
import com.brirotro.sdk.core3.SchedulerHolder

internal class MessageBus {

    companion object: MessageStore {

        /**
         * The only store behind the companion; every caller in the process shares it.
         */
        private val defaultQueue = ObservableMessageStore()


        override fun all(): List<Message> {
            return defaultQueue.all()
        }

        override fun remove(message: Message): Boolean {
            return defaultQueue.remove(message)
        }

        override fun removeById(id: Long): Boolean {
            return defaultQueue.removeById(id)
        }

        fun anyMatch(predicate: (Message) -> Boolean): Boolean {
            return defaultQueue.anyMatch(predicate)
        }

        fun clear() {
            defaultQueue.clear()
        }

        fun addListener(listener: MessageListener) {
            defaultQueue.addObserver(listener)
        }

        fun removeListener(listener: MessageListener) {
            defaultQueue.removeObserver(listener)
        }

        override fun push(message: Message) {
            defaultQueue.push(message)
        }

        // Pushes the message now and removes it again once the delay has passed
        fun sendDelayed(message: Message, delay: Long) {
            push(message)

            // The removal is scheduled only after the push, and its Boolean result is discarded.
            SchedulerHolder.executeAfter(delay) { remove(message) }
        }

    }

}

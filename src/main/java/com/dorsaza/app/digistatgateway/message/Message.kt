package com.dorsaza.app.digistatgateway.message

import java.util.concurrent.atomic.AtomicLong

/**
 * A user-visible entry of the message area. The id names the kind of message: every instance of
 * one kind passes the same id, so the store can replace or remove them by id.
 */
abstract class Message(open var text: String, val id: Long) {

    enum class Severity { MESSAGE_SEVERITY_DEFAULT, MESSAGE_SEVERITY_HIGH, MESSAGE_SEVERITY_CALL }

    open var extra: String = ""

    open var detail: String = ""

    var severity: Severity = Severity.MESSAGE_SEVERITY_DEFAULT

    var active: Boolean = false

    var important: Boolean = false

    /** The time shown with the message, as text; empty for most messages. */
    var timestamp: String = ""

    open var dismissible: Boolean = true

    /** Set by the messages that stay in the list until they are replaced or removed. */
    var sticky: Boolean = false

    /** Higher first in the message list: call before high severity before default. */
    val priority: Int
        get() = severity.ordinal

    val typeId: Long
        get() = id

    open fun isSameAs(other: Message): Boolean = typeId == other.typeId

    fun isDuplicateOf(other: Message): Boolean = other.javaClass == javaClass && isSameAs(other)

    fun describe(): String = "${javaClass.simpleName}[$id] $text"

    companion object {
        private const val FIRST_ID = 1000L
        private const val RESERVED_IDS = 100L

        // The block [FIRST_ID, FIRST_ID + RESERVED_IDS) is left to the notification messages.
        private val nextId = AtomicLong(FIRST_ID + RESERVED_IDS + 1000L)

        /** A new id for a kind of message. */
        @JvmStatic
        fun nextTypeId(): Long = nextId.getAndIncrement()

        @JvmStatic
        fun firstMessageId(): Long = FIRST_ID

        @JvmStatic
        fun reservedIdCount(): Long = RESERVED_IDS
    }
}

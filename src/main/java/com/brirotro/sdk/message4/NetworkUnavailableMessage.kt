/*
 * Builds the network-unavailable message with localized text and a check-configuration hint, and
 * picks high or default severity from the constructor flag.
 */
package com.brirotro.sdk.message4

import android.content.Context
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.message.Message

class NetworkUnavailableMessage(ctx: Context, highSeverity: Boolean) :
    Message(ctx.getString(R.string.network_unavailable), typeId) {
    init {
        severity = if (highSeverity) {
            Severity.MESSAGE_SEVERITY_HIGH
        } else {
            Severity.MESSAGE_SEVERITY_DEFAULT
        }
        extra = ctx.getString(R.string.check_configuration)
    }

    /**
     * Two instances are equal when their severities match, whatever their other fields hold.
     * Comparisons with any other type fall back to Message's equals.
     */
    override fun equals(other: Any?): Boolean =
        if (other is NetworkUnavailableMessage) this.severity == other.severity
        else super.equals(other)

    companion object {
        val typeId = Message.nextTypeId()
    }
}

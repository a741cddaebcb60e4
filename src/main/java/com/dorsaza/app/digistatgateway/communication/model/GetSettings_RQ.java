/*
 * Payload-free message that inherits the empty parse and empty serialization of EmptyMessage.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.communication.EmptyMessage;

public final class GetSettings_RQ extends EmptyMessage {
}

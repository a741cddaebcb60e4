/*
 * An IOException for PEM handling that can carry an underlying cause, which it keeps in its own
 * field and returns from getCause. With the message-only constructor, the cause is null.
 */
package com.brirotro.sdk.pem;

import java.io.IOException;

public class PemException extends IOException {
    public Throwable cause;

    public PemException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public PemException(String message) {
        super(message);
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}

package com.brirotro.sdk.serial;

/**
 * Unchecked exception, optionally carrying a {@link BindingException} as its cause.
 */
public class SerializationException
    extends RuntimeException
{
    public SerializationException(String msg) {
        super(msg);
    }

    /**
     * The message becomes cause.toString(), or null when cause is null, as
     * RuntimeException(Throwable) does.
     */
    public SerializationException(BindingException cause) {
        super(cause);
    }

    public SerializationException(String msg, BindingException cause) {
        super(msg, cause);
    }
}

/*
 * No-op handler whose two entry points take a type, a code or payload, and discard them.
 */
package com.brirotro.sdk.dispatch;

public final class EmptyHandler {

    public static void handleEvent(final int type, final int errorCode, final int wave) {
    }

    public static void handleData(final int type, final byte[] data, final int wave) {
    }
}

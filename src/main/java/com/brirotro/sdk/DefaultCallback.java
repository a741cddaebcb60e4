package com.brirotro.sdk;

/**
 * A {@link Callback} that ignores every step, for commands whose result nobody waits for.
 */
public class DefaultCallback implements Callback {
}

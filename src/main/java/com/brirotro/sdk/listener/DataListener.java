package com.brirotro.sdk.listener;

/**
 * Listener type the health monitor accepts; no method of it is called by this program.
 */
public interface DataListener {
}

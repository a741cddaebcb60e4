/*
 * Holds a single public string constant shared through static access.
 */
package com.brirotro.sdk.config;

public class ConnectionConstants {
	public static final String CUSTOM_NO_CONNECT = "custom_no_connect";
}

package com.brirotro.sdk.util2;

/**
 * Mark Class
 *
 *
 * 空标记类
 */

public class EmptyMarkerC {}

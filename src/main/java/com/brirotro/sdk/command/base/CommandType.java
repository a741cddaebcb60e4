package com.brirotro.sdk.command.base;

/**
 * Base of CommandAllType, which holds the patch's command type ids. The callers build their
 * requests with raw ids, so this base declares no constant of its own.
 */
public class CommandType {
}

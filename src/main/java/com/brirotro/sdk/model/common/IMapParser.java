package com.brirotro.sdk.model.common;

/**
 * Tells a JSON map parser the value type stored under each key.
 */
public interface IMapParser {

    Class getDataType(String key);
}

/*
 * A named container of string-keyed values carried on the event bus; the key stays "Event" until
 * setKey changes it.
 */
package com.brirotro.sdk.common.ble.connect.event.base;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private String key = "Event";
    private Map<String, Object> datas = new HashMap<>();
    public Event() {

    }

    public void addData(String key, Object value) {
        datas.put(key, value);
    }

    /**
     * Returns null for a missing key or a stored null; otherwise returns the stored object, cast
     * to whatever type the caller assigns it to.
     */
    public <T> T getData(String key) {
        T t = null;
        if (datas.get(key) != null) {
            try{
                t = (T) datas.get(key);
            }catch (Exception e) {
            }
        }
        return t;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

/*
 * Holds the settings for one BLE connection: retry counts and millisecond timeouts for connecting
 * and for service discovery, an auto-connect flag, an RSSI threshold and a free-form map of
 * extras. Values are gathered in the nested Builder, which starts from the DEFAULT_ constants, and
 * build() copies them field by field into a new options object. The extras map is handed over by
 * reference, so every options object built from one Builder shares that map with it.
 */
package com.brirotro.sdk.common.ble.connect;

import com.brirotro.sdk.utils.GSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BleConnectOptions implements Serializable {

    /**
     * Only Builder.build() reaches this constructor; the primitive fields are copied, while extras
     * keeps pointing at the Builder's own map.
     */
    private BleConnectOptions(Builder builder) {
        connectRetry = builder.connectRetry;
        serviceDiscoverRetry = builder.serviceDiscoverRetry;
        connectTimeout = builder.connectTimeout;
        serviceDiscoverTimeout = builder.serviceDiscoverTimeout;
        autoConnect = builder.autoConnect;
        rssiThreshold = builder.rssiThreshold;
        extras = builder.extras;
    }

    public static final int DEFAULT_CONNECT_RETRY = 6;
    public static final long DEFAULT_CONNECT_TIMEOUT = 30000;

    public static final int DEFAULT_SERVICE_DISCOVER_RETRY = 3;
    public static final long DEFAULT_SERVICE_DISCOVER_TIMEOUT = 30000;

    public static final int CONNECT_RETRY_INFINITY = -1;


    private int connectRetry;
    private int serviceDiscoverRetry;
    private long connectTimeout;
    private long serviceDiscoverTimeout;
    private boolean autoConnect;
    private int rssiThreshold;
    private Map<String, Object> extras;

    public int getConnectRetry() {
        return connectRetry;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * The cast to T is unchecked, so a wrong T does not fail here but with a ClassCastException
     * where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtra(String key) {
        // Gives null both for an absent key and for a key stored with a null value.
        if (extras.get(key) == null) {
            return null;
        }
        return (T) extras.get(key);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public int getRSSIThreshold() {
        return rssiThreshold;
    }

    public int getServiceDiscoverRetry() {
        return serviceDiscoverRetry;
    }

    public long getServiceDiscoverTimeout() {
        return serviceDiscoverTimeout;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Writes into the map shared with the Builder, so later build() calls on that Builder also see
     * this entry.
     */
    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    @Override
    public String toString() {
        // Delegates to the toJson method of the GSON helper, so the output holds every field,
        // extras included.
        return GSON.toJson(this);
    }

    /**
     * Being a compile-time constant, options can be read as BleConnectOptions.Keys.options without
     * any instance, even though Keys is a non-static inner class.
     */
    public class Keys {
        public static final String options = "options";
    }

    public static class Builder {
        private int connectRetry;
        private int serviceDiscoverRetry;
        private long connectTimeout;
        private long serviceDiscoverTimeout;
        private boolean autoConnect;
        private int rssiThreshold;
        private Map<String, Object> extras;

        /**
         * Defaults: 6 connect retries with a 30000 ms timeout, 3 discovery retries with a 30000 ms
         * timeout, auto-connect on, RSSI threshold -95 and an empty extras map.
         */
        public Builder() {
            connectRetry = DEFAULT_CONNECT_RETRY;
            this.serviceDiscoverRetry = DEFAULT_SERVICE_DISCOVER_RETRY;
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
            this.serviceDiscoverTimeout = DEFAULT_SERVICE_DISCOVER_TIMEOUT;
            autoConnect = true;
            rssiThreshold = -95;
            extras = new HashMap<>();
        }

        /**
         * 设置是否自动重连
         *
         * @param autoConnect 是: 当外设掉线时会自动重连，设置有效的重连次数和重连超时时间
         * @return this
         * @see Builder#setConnectRetry(int)
         * @see Builder#setConnectTimeout(long)
         */
        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /**
         * 设置断开重连错误次数
         *
         * @param retry 重连次数
         * @return this
         */
        public Builder setConnectRetry(int retry) {
            // No range check, so negative values are stored as given.
            connectRetry = retry;
            return this;
        }

        /**
         * 连接超时时间,单位毫秒
         *
         * @param timeout 超时时间
         * @return this
         */
        public Builder setConnectTimeout(long timeout) {
            connectTimeout = timeout;
            return this;
        }

        /**
         * 设置RSSI阈值
         *
         * @param rssiThreshold RSSI阈值
         * @return this
         */
        public Builder setRSSIThreshold(int rssiThreshold) {
            this.rssiThreshold = rssiThreshold;
            return this;
        }

        /**
         * 设置发现服务尝试的错误次数
         *
         * @param retry 重试次数
         * @return this
         */
        public Builder setServiceDiscoverRetry(int retry) {
            this.serviceDiscoverRetry = retry;
            return this;
        }

        /**
         * 设置发现服务超时时间
         *
         * @param timeout 超时时间
         * @return this
         */
        public Builder setServiceDiscoverTimeout(long timeout) {
            this.serviceDiscoverTimeout = timeout;
            return this;
        }

        /**
         * Same map as putExtra uses later on the built options; a repeated key overwrites the
         * earlier value.
         */
        public Builder addParam(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        /**
         * Each call creates a new options object, but all of them share this Builder's extras map.
         */
        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }

}

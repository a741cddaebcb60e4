/*
 * Timing and refresh settings for one GATT client, all in milliseconds. The defaults are 1000
 * before service discovery, 120000 for the discovery timeout, 60000 for the connection timeout and
 * 5000 between reconnects, with gatt refresh on. The public fields are not range-checked, and the
 * getters return them as stored.
 */
package com.brirotro.sdk.gatt2;

public class GattClientConfig {
    public static final int DEFAULT_SERVICE_DISCOVERY_DELAY = 1000;
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    public static final int DEFAULT_SERVICE_DISCOVERY_TIMEOUT = 2 * 60 * 1000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60 * 1000;
    public static final int DEFAULT_RECONNECT_TIME = 5 * 1000;

    public int serviceDiscoveryDelayTime = DEFAULT_SERVICE_DISCOVERY_DELAY;
    public int serviceDiscoveryTimeout = DEFAULT_SERVICE_DISCOVERY_TIMEOUT;
    public int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    /**
     * DeviceConnection.scheduleReconnect uses this as the delay for every retry after the first;
     * it does not grow with the retry count.
     */
    public int reconnectTime = DEFAULT_RECONNECT_TIME;

    /**
     * DeviceConnection.isRefreshGatt returns this value whenever a config is present.
     */
    public boolean refreshGatt = true;

    @Override
    public String toString() {
        return "IBGattClientConfig{" +
                "serviceDiscoveryDelayTime=" + serviceDiscoveryDelayTime +
                ", serviceDiscoveryTimeout=" + serviceDiscoveryTimeout +
                ", connectionTimeout=" + connectionTimeout +
                ", reconnectTime=" + reconnectTime +
                ", isRefreshGatt=" + refreshGatt +
                '}';
    }

    /**
     * delay before service discovery
     *
     * @return delay
     */
    public int getServiceDiscoveryDelayTime() {
        return serviceDiscoveryDelayTime;
    }

    /**
     * connection timeout
     *
     * @return timeout
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * delay before trying reconnection (in milliseconds)
     *
     * @return delay
     */
    public int getReconnectTime() {
        return reconnectTime;
    }

    /**
     * whether the gatt should be refreshed
     *
     * @return is refresh
     */
    public boolean isRefreshGatt() {
        return refreshGatt;
    }

    public int getServiceDiscoveryTimeout() {
        return serviceDiscoveryTimeout;
    }
}

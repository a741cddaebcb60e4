/*
 * Holds one command's settings: type, target device, key/value params, timeout, retry limit and
 * logging flag. They are set through the nested Builder, whose defaults are type TYPE_5000_ALT,
 * the shared default timeout, logging on and three retries. The request keeps the builder's params
 * map itself rather than a copy. Params added later through either object therefore show up in
 * both, and two requests built from one builder share one map. The timeout default and floor come
 * from the static defaultTimeout, so changing it affects only builders created, or setTimeout
 * calls made, afterwards.
 */
package com.brirotro.sdk.command4;

import com.brirotro.sdk.model.Device;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AojCommandRequest implements Serializable {

    /**
     * Mutable and shared by every request; it is read when a Builder is created and on each
     * setTimeout call.
     */
    public static int defaultTimeout = 5000; // 默认命令超时时间

    public static  int getDefaultTimeout() {
        return defaultTimeout;
    }

    public final int type;
    public Device device;
    public final Map<String, Object> params;
    public final long timeout;
    public final boolean loggable;
    public final int retryCount;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void putParam(String key, Object param) {
        params.put(key, param);
    }

    public AojCommandRequest(Builder builder) {
        this.type = builder.type;
        this.device = builder.device;
        this.params = builder.params;
        this.timeout = builder.timeout;
        this.retryCount = builder.retryCount;
        this.loggable = builder.loggable;
    }

    @Override
    public String toString() {
        // getTypeName yields null when the type matches no CommandType constant, which prints as
        // type=null; the device is not included.
        return "AOJCommandRequest{" +
                "type=" + getTypeName() +
                ", params=" + params +
                ", timeout=" + timeout +
                ", loggable=" + loggable +
                ", retryCount=" + retryCount +
                '}';
    }

    public Device getDevice() {
        return device;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return CommandType.nameOf(type);
    }

    public boolean isLoggable() {
        return loggable;
    }

    public static final class Builder {

        public int type = CommandType.TYPE_5000_ALT;
        public Device device;
        public Map<String, Object> params = new HashMap<>();
        public long timeout = getDefaultTimeout();
        public boolean loggable = true;
        public int retryCount = 3;

        public Builder() {
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setTimeout(long timeout) {
            // Clamps to at least the default. With a default of 5000, setTimeout(2000) stores 5000
            // and setTimeout(8000) stores 8000, so this setter can only lengthen the timeout.
            this.timeout = Math.max(timeout, getDefaultTimeout());
            return this;
        }

        public Builder setLoggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder putParam(String key, Object param) {
            this.params.put(key, param);
            return this;
        }

        public Builder putAllParams(Map<String, Object> params) {
            this.params.putAll(params);
            return this;
        }

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public AojCommandRequest build() {
            return new AojCommandRequest(this);
        }
    }
}

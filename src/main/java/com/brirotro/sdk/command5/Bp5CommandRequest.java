/*
 * Holds an immutable description of one command (type, parameters, timeout, retry count and
 * logging flag) built through the nested builder. The builder starts from defaults: type
 * CMD_DEFAULT, an empty parameter map, the default timeout, logging on and 3 retries. Only the
 * device can be changed after building.
 */
package com.brirotro.sdk.command5;

import com.brirotro.sdk.model.Device;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Bp5CommandRequest implements Serializable {

    /**
     * This is not final, so changing it alters the timeout floor for every builder created or set
     * afterwards.
     */
    public static int DEFAULT_TIMEOUT = 5 * 1000;
    public final int type;
    /**
     * This is the same map object the builder filled, so putParam on the builder after build also
     * changes this request's parameters.
     */
    public final Map<String, Object> params;
    public final long timeout;
    public final boolean loggable;
    public final int retryCount;
    public Device device;

    public static int getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Bp5CommandRequest(CommandRequestBuilder builder) {
        this.type = builder.type;
        this.device = builder.device;
        this.params = builder.params;
        this.timeout = builder.timeout;
        this.retryCount = builder.retryCount;
        this.loggable = builder.loggable;
    }

    @Override
    public String toString() {
        // The type name comes from CommandType.nameOfType, so an unknown type prints as null.
        return "BP5CommandRequest{" +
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
        return CommandType.nameOfType(type);
    }

    public boolean isLoggable() {
        return loggable;
    }

    public static final class CommandRequestBuilder {

        public int type;
        public Device device;
        public Map<String, Object> params;
        public long timeout;
        public boolean loggable;
        public int retryCount;

        public CommandRequestBuilder() {
            this.type = CommandType.CMD_DEFAULT;
            this.params = new HashMap<>();
            this.timeout = getDefaultTimeout();
            this.loggable = true;
            this.retryCount = 3;
        }

        public CommandRequestBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public CommandRequestBuilder setTimeout(long timeout) {
            // A timeout is clamped up to the default: setTimeout(2000) stores 5000, while
            // setTimeout(8000) stores 8000.
            this.timeout = Math.max(timeout, getDefaultTimeout());
            return this;
        }

        public CommandRequestBuilder setLoggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public CommandRequestBuilder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public CommandRequestBuilder putParam(String key, Object value) {
            this.params.put(key, value);
            return this;
        }

        /**
         * Entries from the given map overwrite earlier parameters that have the same keys.
         */
        public CommandRequestBuilder putParams(Map<String, Object> params) {
            this.params.putAll(params);
            return this;
        }

        public CommandRequestBuilder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public Bp5CommandRequest build() {
            return new Bp5CommandRequest(this);
        }
    }

}

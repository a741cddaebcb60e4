/*
 * Describes one device command, built step by step with the nested Builder, which starts from the
 * default timeout, logging on, zero retries and an empty parameter map. After building, only the
 * target device can be reassigned, through its setter.
 */
package com.brirotro.sdk;

import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * One command for a device: its type, parameters, timeout and how often it is resent after a
 * timeout. Built with {@link Builder}.
 */
public class CommandRequest {

    public static final long DEFAULT_TIMEOUT = 5000;

    private final int type;
    private final Map<String, Object> params;
    private final long timeout;
    private final boolean loggable;
    private final int retryCount;
    /**
     * This is not final: it is the only field that can be set again after building.
     */
    private Device device;

    private CommandRequest(Builder builder) {
        this.type = builder.type;
        // The request holds the builder's own map, so parameters added to that builder later also
        // appear here and in any other request built from it.
        this.params = builder.params;
        this.timeout = builder.timeout;
        this.loggable = builder.loggable;
        this.retryCount = builder.retryCount;
        this.device = builder.device;
    }

    public int getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isLoggable() {
        return loggable;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public String toString() {
        // Leaves out loggable and device.
        return "CommandRequest{type=" + type + ", params=" + params + ", timeout=" + timeout + ", retryCount=" + retryCount + '}';
    }

    public static class Builder {
        private int type;
        private final Map<String, Object> params = new HashMap<>();
        /**
         * Each builder starts from DEFAULT_TIMEOUT, so setTimeout is needed only to change it.
         */
        private long timeout = DEFAULT_TIMEOUT;
        private boolean loggable = true;
        private int retryCount;
        private Device device;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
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

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public Builder addParam(String key, Object value) {
            // A repeated key replaces the earlier value.
            this.params.put(key, value);
            return this;
        }

        public Builder addParams(Map<String, Object> params) {
            // Entries are copied into the builder's map, and keys already present take the given
            // map's values.
            this.params.putAll(params);
            return this;
        }

        public CommandRequest build() {
            return new CommandRequest(this);
        }
    }
}

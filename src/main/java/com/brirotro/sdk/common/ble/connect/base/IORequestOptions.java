/*
 * Per-request settings that cannot change once built: a timeout in milliseconds and a logging
 * flag. Only Builder creates them, and BaseIORequest reads them.
 */
package com.brirotro.sdk.common.ble.connect.base;

import java.io.Serializable;

public class IORequestOptions implements Serializable {

  final long timeout;
  final boolean loggable;

  private IORequestOptions(Builder builder) {
    timeout = builder.timeout;
    loggable = builder.loggable;
  }

  public long getTimeout() {
    return timeout;
  }

  public boolean isLoggable() {
    return loggable;
  }

  public static class Builder {

    public static final long DEFAULT_TIME_OUT = 30 * 1000L;

    private long timeout = DEFAULT_TIME_OUT;
    private boolean loggable = false;

    public IORequestOptions build() {
      return new IORequestOptions(this);
    }

    public Builder setLoggable(boolean loggable) {
      this.loggable = loggable;
      return this;
    }

    /**
     * No check is made on the value; 0 makes the timeout message due at once after
     * startRequestTiming.
     */
    public Builder setTimeout(long timeout) {
      this.timeout = timeout;
      return this;
    }
  }
}

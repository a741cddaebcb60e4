/*
 * Switches logging on or off; enabled is false until setEnabled is called.
 */
package com.brirotro.sdk.bluetooth3;

public class LoggerConfig extends TimeoutConstants {

    public boolean enabled; //默认关闭

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "LSLoggerConfig{" +
                "enable=" + enabled +
                '}';
    }
}

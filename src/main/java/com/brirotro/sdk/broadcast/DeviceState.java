package com.brirotro.sdk.broadcast;

/**
 * Phone battery state: level and charging now, lastLevel and lastCharging at the last report;
 * valid tells whether the state was read at all. Plain mutable holder. Fields start at 0 and false, so hasChanged is false for a new instance.
 */
public final class DeviceState {

    public int level;
    public int lastLevel;
    public boolean valid;
    public boolean charging;
    public boolean lastCharging;

    public DeviceState() {
    }

    public final int getLevel() {
        return level;
    }

    public final int getLastLevel() {
        return lastLevel;
    }

    public final boolean isCharging() {
        return charging;
    }

    public final boolean isValid() {
        return valid;
    }

    public final boolean isLastCharging() {
        return lastCharging;
    }

    /**
     * valid plays no part here. Example: level 3, lastLevel 3, charging true and lastCharging false
     * give true.
     */
    public final boolean hasChanged() {
        return level != lastLevel || charging != lastCharging;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setLastLevel(int lastLevel) {
        this.lastLevel = lastLevel;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    public final void setCharging(boolean charging) {
        this.charging = charging;
    }

    public final void setLastCharging(boolean lastCharging) {
        this.lastCharging = lastCharging;
    }
}

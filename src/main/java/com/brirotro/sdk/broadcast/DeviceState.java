package com.brirotro.sdk.broadcast;

/**
 * Phone battery state: level and charging now (valueA, flagB) and at the last report (valueB,
 * flagC); flagA tells whether the state was read at all. Plain mutable holder. Fields start at 0 and false, so hasChanged is false for a new instance.
 */
public final class DeviceState {

    public int valueA;
    public int valueB;
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;

    public DeviceState() {
    }

    public final int getValueA() {
        return valueA;
    }

    public final int getValueB() {
        return valueB;
    }

    public final boolean isFlagB() {
        return flagB;
    }

    public final boolean isFlagA() {
        return flagA;
    }

    public final boolean isFlagC() {
        return flagC;
    }

    /**
     * flagA plays no part here. Example: valueA 3, valueB 3, flagB true and flagC false give true.
     */
    public final int getLevel() {
        return valueA;
    }

    public final boolean isCharging() {
        return flagB;
    }

    public final boolean isValid() {
        return flagA;
    }

    public final boolean hasChanged() {
        return valueA != valueB || flagB != flagC;
    }

    public final void setValueA(int valueA) {
        this.valueA = valueA;
    }

    public final void setValueB(int valueB) {
        this.valueB = valueB;
    }

    public final void setFlagA(boolean flagA) {
        this.flagA = flagA;
    }

    public final void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    public final void setFlagC(boolean flagC) {
        this.flagC = flagC;
    }
}

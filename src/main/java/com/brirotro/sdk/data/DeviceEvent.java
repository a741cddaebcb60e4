package com.brirotro.sdk.data;

/**
 * One measurement record read from the device: its three values and the time it was taken.
 */
public class DeviceEvent {

    public int valueA;
    public int valueB;
    public int valueC;
    public String time;

    public void setValueA(int valueA) {
        this.valueA = valueA;
    }

    public void setValueB(int valueB) {
        this.valueB = valueB;
    }

    public void setValueC(int valueC) {
        this.valueC = valueC;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

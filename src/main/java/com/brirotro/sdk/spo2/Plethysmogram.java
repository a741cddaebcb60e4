/*
 * Turns one notification payload into a waveform and a battery level. Every byte but the last
 * becomes an unsigned sample (0–255), and the last byte becomes the battery value. The raw array
 * is kept in the inherited data field, and toString shows the samples as a semicolon-joined
 * string.
 */
package com.brirotro.sdk.spo2;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Plethysmogram extends BaseRecord {
    public int[] items;
    public int battery;

    public Plethysmogram(byte[] value) {
        this.data = value;
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        // The array must hold at least one byte, because the battery needs the final slot. A
        // 5-byte payload gives 4 samples and then the battery; an empty payload would ask for a
        // length of -1.
        items = new int[value.length - 1];// last is battery

        for (int i = 0; i < items.length; i++) {
            items[i] = unsignedByte(bb.get());
        }
        // After the loop the buffer sits on the last byte, so this read always takes the trailing
        // battery byte.
        battery = unsignedByte(bb.get());
    }

    @Override
    public String toString() {
        return "AHPlethysmogram{" +
                ", items=" + formatItems() +
                ", battery=" + battery +
                '}';
    }

    public final String formatItems() {
        // Null or empty gives "[]". Otherwise there are no brackets and every value ends in ';',
        // so {3, 7} becomes "3;7;".
        if (items == null || items.length <= 0) {
            return "[]";
        }
        StringBuffer string = new StringBuffer();
        for (int item : items) {
            string.append(item + ";");
        }
        return string.toString();
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int[] getItems() {
        return items;
    }

    public void setItems(int[] items) {
        this.items = items;
    }
}

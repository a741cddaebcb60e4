package com.brirotro.sdk.model;

import java.io.Serializable;

/**
 * One accelerometer sample: the acceleration on the x, y and z axes, and its time offset in the
 * packet when the packet gives one (null otherwise).
 */
public class Motion implements Serializable {

    private final int x;
    private final int y;
    private final int z;
    private Integer offset;

    public Motion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Motion(int x, int y, int z, Integer offset) {
        this(x, y, z);
        this.offset = offset;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Motion && ((Motion) o).x == x && ((Motion) o).y == y && ((Motion) o).z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "[" + x + "," + y + "," + z + "]";
    }
}

/*
 * Concatenates two byte, char or int arrays into a new array of their combined length, with the
 * first array's items followed by the second's. Neither input is changed.
 */
package com.brirotro.sdk.arrays;

/**
 * Joins two arrays into a new one, the first array's items first.
 */
public final class ArrayUtils2 {

    private ArrayUtils2() {
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        // copyOf copies first and pads the array with zeros up to the full length, so only second
        // needs copying afterwards. For example, {1,2} and {3} give {1,2,3}. A null argument
        // throws NullPointerException when its length is read.
        byte[] joined = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    public static char[] concatChars(char[] first, char[] second) {
        char[] joined = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    public static int[] concat(int[] first, int[] second) {
        int[] joined = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}

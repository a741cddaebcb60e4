/*
 * Static helpers that thin out sampled numeric arrays and cut lists or arrays into consecutive
 * fixed-size chunks, with the last chunk holding whatever remains. The chunking overloads share
 * one scheme: they count chunks by rounding the size up, then copy each run of indices into a
 * fresh container. A null input or a chunk length below 1 yields null, and an empty input yields
 * an empty list.
 */
package com.brirotro.sdk.common.utils;

import kotlin.collections.ArraysKt;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class ArrayUtils extends com.brirotro.sdk.utils.ArrayUtils {
    /**
     * Keeps size evenly spaced samples, taking every step-th element from the start. With 10
     * inputs and a target of 3, size is 3 and step is 10/3 = 3, giving indices 0, 3 and 6; a
     * target above the length keeps every element.
     */
    public static int[] downgradeFrequency(int[] inputData, int targetFrequency) {
        int size = Math.min(targetFrequency, inputData.length);
        int step = inputData.length / size;
        int[] newData = new int[size];
        for (int i = 0; i < size; i++) {
            newData[i] = inputData[i * step];
        }
        return newData;
    }

    public static <T> List<List<T>> spliceArrays(List<T> list, int size) {
        if (list != null && size >= 1) {
            List<List<T>> arrayList = null;
            int dataSize = list.size();
            // Rounds the chunk count up: 7 items in chunks of 3 give 7/3 = 2, plus one for the
            // remainder 1, so three lists of 3, 3 and 1 items.
            int length = dataSize % size;
            int count;
            if (length == 0) {
                count = dataSize / size;
            } else {
                count = dataSize / size + 1;
            }

            arrayList = new ArrayList<>();
            for (int k = 0; k < count; ++k) {
                int index = k * size;
                List<T> newList = new ArrayList<>();
                // Stops at the end of the data, which only the last chunk reaches when the size
                // does not divide evenly.
                for (int j = index; j < index + size; ++j) {
                    if (j >= dataSize) {
                        break;
                    }
                    newList.add(list.get(j));
                }
                arrayList.add(newList);
            }
            return arrayList;
        } else {
            return null;
        }
    }

    /**
     * 将非byte类型切割
     */
    public static <T> List<T[]> spliceArrays(T[] originArray, int splitLength) {
        if (originArray == null || splitLength < 1) {
            return null;
        }
        int dataSize = originArray.length;
        int count;
        if (dataSize % splitLength == 0) {
            count = dataSize / splitLength;
        } else {
            count = dataSize / splitLength + 1;
        }
        List<T[]> splitList = new ArrayList<>();
        for (int k = 0; k < count; ++k) {
            int index = k * splitLength;
            T[] splitArray = null;
            for (int j = index; j < index + splitLength; ++j) {
                if (j >= dataSize) {
                    break;
                }
                // The first element is copied with copyOfRange so the chunk keeps the input
                // array's runtime element type. Each later element is appended with ArraysKt.plus,
                // which returns a new array one element longer.
                splitArray = splitArray == null ? Arrays.copyOfRange(originArray, j, j + 1) : ArraysKt.plus(splitArray, originArray[j]);
            }
            splitList.add(splitArray);
        }
        return splitList;
    }

    /**
     * byte类型的切割
     */
    public static List<byte[]> spliceArrays(byte[] originByteArray, int splitLength) {
        if (originByteArray == null || splitLength < 1) {
            return null;
        }

        int dataSize = originByteArray.length;
        int count;
        if (dataSize % splitLength == 0) {
            count = dataSize / splitLength;
        } else {
            count = dataSize / splitLength + 1;
        }

        List<byte[]> splitArrayList = new ArrayList<>();
        for (int k = 0; k < count; ++k) {
            int index = k * splitLength;
            List<Byte> tempList = new ArrayList<>();
            for (int j = index; j < index + splitLength; ++j) {
                if (j >= dataSize) {
                    break;
                }
                tempList.add(originByteArray[j]);
            }
            // Collects the chunk as boxed values first, then unboxes them into an array sized to
            // exactly the elements taken, so the final chunk can be shorter than splitLength.
            int tempLength = tempList.size();
            byte[] tempArray = new byte[tempLength];
            for (int n = 0; n < tempLength; ++n) {
                tempArray[n] = (Byte) tempList.get(n);
            }
            splitArrayList.add(tempArray);
        }
        return splitArrayList;
    }

    /**
     * char类型的切割
     */
    public static List<char[]> spliceArrays(char[] originCharArray, int splitLength) {
        if (originCharArray == null || splitLength < 1) {
            return null;
        }

        int dataSize = originCharArray.length;
        int count;
        if (dataSize % splitLength == 0) {
            count = dataSize / splitLength;
        } else {
            count = dataSize / splitLength + 1;
        }

        List<char[]> splitArrayList = new ArrayList<>();
        for (int k = 0; k < count; ++k) {
            int index = k * splitLength;
            List<Character> tempList = new ArrayList<>();
            for (int j = index; j < index + splitLength; ++j) {
                if (j >= dataSize) {
                    break;
                }
                tempList.add(originCharArray[j]);
            }
            // As in the byte overload, the array is sized to the characters actually collected.
            int tempLength = tempList.size();
            char[] tempArray = new char[tempLength];
            for (int n = 0; n < tempLength; ++n) {
                tempArray[n] = (Character) tempList.get(n);
            }
            splitArrayList.add(tempArray);
        }
        return splitArrayList;
    }

    /**
     * Uses the same sampling as the int overload: index i*step, with step = length / size.
     */
    public static float[] downgradeFrequency(float[] inputData, int targetFrequency) {
        int size = Math.min(targetFrequency, inputData.length);
        int step = inputData.length / size;
        float[] newData = new float[size];
        for (int i = 0; i < size; i++) {
            newData[i] = inputData[i * step];
        }
        return newData;
    }

    /**
     * Uses the same sampling as the int overload, for doubles.
     */
    public static double[] downgradeFrequency(double[] inputData, int targetFrequency) {
        int size = Math.min(targetFrequency, inputData.length);
        int step = inputData.length / size;
        double[] newData = new double[size];
        for (int i = 0; i < size; i++) {
            newData[i] = inputData[i * step];
        }
        return newData;
    }
}

package com.brirotro.sdk.arrays;

/**
 * Convert between byte arrays and short or int array data.
 */
public class ArrayConverter {
  public ArrayConverter() {
  }

  /**
   * Convert array of shorts to array of bytes, truncates off the high order byte.
   */
  public static byte[] shortsToBytes(short[] arr) {
    // The (byte) cast keeps only the low 8 bits, so 300 (0x12C) becomes 44 and 200 becomes -56.
    byte bt[] = new byte[arr.length];
    for (int i = 0; i < arr.length; i++) {
      bt[i] = (byte) (arr[i]);
    }
    return bt;
  }

  /**
   * Convert byte array to short array.
   */
  public static short[] bytesToShorts(byte[] bt) {
    short[] mat = new short[bt.length];
    for (int i = 0; i < bt.length; i++) {
      // Masking with 0xFF yields 0..255 instead of a sign-extended value, so -56 becomes 200.
      // Values 0..255 survive a round trip through shortsToBytes.
      mat[i] = (short) (bt[i] & 0xFF);
    }
    return mat;
  }

  /**
   * Convert 2D Array of shorts to 2D Array of bytes
   */
  public static byte[][] shorts2DToBytes (short[][] shorts) {
    final int rows = shorts.length;
    // All rows must have the length of row 0. An empty outer array throws
    // ArrayIndexOutOfBoundsException here.
    final int cols = shorts[0].length;

    final byte[][] bytes = new byte[rows][cols];

    for(int i = 0; i < shorts.length; i++){
      for(int j = 0; j < shorts[0].length; j++) {
          bytes[i][j] = (byte) (shorts[i][j]);
      }
    }
    return bytes;
  }

  /**
   * Convert 2D array of bytes to 2D array of shorts
   */
  public static short[][] bytes2DToShorts (byte[][] bytes) {
    final int rows = bytes.length;
    // Same shape rule as shorts2DToBytes: rows sized by row 0, and an empty outer array throws.
    final int cols = bytes[0].length;

    short[][] shorts = new short[rows][cols];

    for(int i = 0; i < bytes.length; i++) {
      for(int j = 0; j < bytes[0].length; j++) {
        shorts[i][j] = (short)(bytes[i][j] & 0xFF);
      }
    }
    return shorts;
  }

  /**
   * Convert 3D Array of shorts to 3D Array of bytes
   */
  public static byte[][][] shorts3DToBytes (short[][][] shorts) {
    final int rows = shorts.length;
    final int cols = shorts[0].length;
    // Every row and channel array is sized from index [0][0]. An empty outer or first-row array
    // throws here.
    final int chnls = shorts[0][0].length;

    final byte[][][] bytes = new byte[rows][cols][chnls];

    for(int i = 0; i < shorts.length; i++){
      for(int j = 0; j < shorts[0].length; j++) {
        for (int k = 0; k < shorts[0][0].length; k++) {
          bytes[i][j][k] = (byte) (shorts[i][j][k]);
        }
      }
    }
    return bytes;
  }

  /**
   * Convert 3D array of bytes to 3D array of shorts
   */
  public static short[][][] bytes3DToShorts (byte[][][] bytes) {
    final int rows = bytes.length;
    final int cols = bytes[0].length;
    final int chnls = bytes[0][0].length;

    short[][][] shorts = new short[rows][cols][chnls];

    for(int i = 0; i < bytes.length; i++) {
      for(int j = 0; j < bytes[0].length; j++) {
        for (int k = 0; k < bytes[0][0].length; k++) {
          shorts[i][j][k] = (short) (bytes[i][j][k] & 0xFF);
        }
      }
    }

    return shorts;
  }

  /**
   * Convert byte array to integer array.
   */
  public static int[] bytesToInts(byte[] bt) {
    int[] mat = new int[bt.length];
    for (int i = 0; i < bt.length; i++) {
      mat[i] = (int) (bt[i] & 0xFF);
    }
    return mat;
  }

  /**
   * Convert int array to bytes array.
   */
  public static byte[] intsToBytes(int[] arr) {
    byte bt[] = new byte[arr.length];
    for (int i = 0; i < arr.length; i++) {
      bt[i] = (byte) (arr[i]);
    }
    return bt;
  }


  /**
   * Helper to compare short arrays
   * @return true if both arrays have the same length and elements
   */
  public static boolean shortArraysEqual(short[] arr1, short[] arr2 ) {

    if(arr1.length != arr2.length){
      return false;
    }

    boolean result = true;

    // There is no early exit, so every element is compared even after a mismatch.
    for ( int i = arr1.length - 1; i >= 0; i-- ){
      result &= (arr1[i] == arr2[i]);
    }

    return  result;

  }

  /**
   * True when both have the same row count and each row pair is equal. Rows may differ in length
   * between positions.
   */
  public static boolean shortMatricesEqual(short[][] arr1, short[][] arr2){

    if(arr1.length != arr2.length){
      return false;
    }

    boolean result = true;

    int rows = arr1.length;

    for (int i = rows - 1 ; i >= 0 ; i --){
      result &= shortArraysEqual(arr1[i], arr2[i]);
    }

    return result;
  }

  /**
   * Equal when the outer lengths match and every matrix pair passes shortMatricesEqual.
   */
  public static boolean shortCubesEqual(short[][][] arr1, short[][][] arr2) {

    if(arr1.length != arr2.length){
      return false;
    }


    boolean result = true;

    int rows = arr1.length;

    for (int i = rows - 1; i >= 0; i--) {
      result &= shortMatricesEqual(arr1[i], arr2[i]);
    }

    return result;
  }

}

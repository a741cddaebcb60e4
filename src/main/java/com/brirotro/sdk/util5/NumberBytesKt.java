/*
 * Packs integers to bytes, unpacks them, and widens half-precision float bits to a float. The
 * readers take bytes lowest first (little-endian) and mask each with 255 so a negative byte does
 * not sign-extend into the higher bits. The to-bytes writers put the most significant byte first
 * (big-endian), the opposite order from the readers.
 */
package com.brirotro.sdk.util5;

import org.jetbrains.annotations.NotNull;

public final class NumberBytesKt {
   /**
    * b1 is the low byte and b2 the high byte: (0x34, 0x12) gives 0x1234, and the result always
    * lies in 0 to 65535.
    */
   public static final int bytesToUnsignedShortLe(byte b1, byte b2) {
      int unsignedB2 = b2 & 255;
      int unsignedB1 = b1 & 255;
      return unsignedB2 << 8 | unsignedB1;
   }

   /**
    * b1 is lowest and b4 highest: (0x78, 0x56, 0x34, 0x12) gives 0x12345678, and a b4 of 0x80 or
    * more gives a negative int.
    */
   public static final int bytesToIntLe(byte b1, byte b2, byte b3, byte b4) {
      int unsignedB4 = b4 & 255;
      int unsignedB3 = b3 & 255;
      int unsignedB2 = b2 & 255;
      int unsignedB1 = b1 & 255;
      return unsignedB4 << 24 | unsignedB3 << 16 | unsignedB2 << 8 | unsignedB1;
   }

   /**
    * Same little-endian order over eight bytes; + acts like | because the shifted bytes never
    * overlap, and a b8 of 0x80 or more gives a negative long.
    */
   public static final long bytesToLong(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8) {
      long unsignedB8 = b8 & 255L;
      long unsignedB7 = b7 & 255L;
      long unsignedB6 = b6 & 255L;
      long unsignedB5 = b5 & 255L;
      long unsignedB4 = b4 & 255L;
      long unsignedB3 = b3 & 255L;
      long unsignedB2 = b2 & 255L;
      long unsignedB1 = b1 & 255L;
      return (unsignedB8 << 56) + (unsignedB7 << 48) + (unsignedB6 << 40) + (unsignedB5 << 32) + (unsignedB4 << 24) + (unsignedB3 << 16) + (unsignedB2 << 8) + unsignedB1;
   }

   /**
    * Reads bytes[0] to bytes[3] little-endian like bytesToIntLe; an array shorter than 4 throws
    * ArrayIndexOutOfBoundsException and bytes past index 3 are ignored.
    */
   public static final int byteArrayToInt(@NotNull byte[] bytes) {
      int byte3 = bytes[3] & 255;
      int byte2 = bytes[2] & 255;
      int byte1 = bytes[1] & 255;
      int byte0 = bytes[0] & 255;
      return byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
   }

   @NotNull
   public static final byte[] intToBytes(int value) {
      // Fills from index 3 downward while shifting value right by 8, so the highest byte lands at
      // index 0: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
      byte[] output = new byte[4];
      int i = 3;

      while(-1 < i) {
         output[i] = (byte)(value & 255);
         --i;
         value >>= 8;
      }

      return output;
   }

   @NotNull
   public static final byte[] longToBytes(long value) {
      // Same big-endian layout over eight bytes, index 0 holding the highest byte.
      byte[] output = new byte[8];
      int i = 7;

      while(-1 < i) {
         output[i] = (byte)(value & 255L);
         --i;
         value >>= 8;
      }

      return output;
   }

   @NotNull
   public static final byte[] shortToBytes(int value) {
      // Keeps only the low 16 bits of value: 0x1234 gives {0x12, 0x34}, while 0x12345 gives {0x23,
      // 0x45}.
      byte[] output = new byte[2];
      int i = 1;

      while(-1 < i) {
         output[i] = (byte)(value & 255);
         --i;
         value >>= 8;
      }

      return output;
   }

   /**
    * Converts the bits of a 16-bit half-precision float to a float.
    */
   public static final float halfBitsToFloat(int bits) {
      // Bits 0–9 hold the mantissa and bits 10–14 the exponent; shifting (mant | exp) left by 13
      // at the end puts the mantissa in float bits 13–22 and the exponent in bits 23–30.
      int mant = bits & 0x3ff;
      int exp = bits & 0x7c00;
      if (exp == 0x7c00) {
         // infinity or NaN
         exp = 0x3fc00;
      } else {
         int e = 0x1c400;
         if (exp != 0) {
            // normal value: rebias the exponent
            exp += 0x1c000;
            if (mant == 0 && exp > 0x1c400) {
               // With a zero mantissa this early return yields the same bits the final line would.
               return Float.intBitsToFloat((bits & 0x8000) << 16 | exp << 13);
            }
         } else if (mant != 0) {
            // subnormal value: normalise the mantissa
            do {
               // Shifts until the leading bit reaches 0x400, lowering e by one exponent step
               // (1024) each time: bits 0x0001 need 10 shifts, e ends at 0x19c00, and the result
               // 0x33800000 is 2^-24.
               mant <<= 1;
               e -= 1024;
            } while ((mant & 0x400) == 0);

            // Drops that leading bit, which the float format implies.
            mant &= 0x3ff;
            exp = e;
         }
      }

      // A zero, with exp and mant both 0, reaches here and keeps only its sign, giving +0.0f or
      // -0.0f.
      return Float.intBitsToFloat((bits & 0x8000) << 16 | (mant | exp) << 13);
   }

   /**
    * Same conversion for a short; the short sign-extends to an int, but the masks still pick out
    * the same 16 bits, sign included.
    */
   public static final float halfBitsToFloatShort(short bits) {
      int mant = bits & 0x3ff;
      int exp = bits & 0x7c00;
      if (exp == 0x7c00) {
         // infinity or NaN
         exp = 0x3fc00;
      } else {
         int e = 0x1c400;
         if (exp != 0) {
            // normal value: rebias the exponent
            exp += 0x1c000;
            if (mant == 0 && exp > 0x1c400) {
               return Float.intBitsToFloat((bits & 0x8000) << 16 | exp << 13);
            }
         } else if (mant != 0) {
            // subnormal value: normalise the mantissa
            do {
               mant <<= 1;
               e -= 1024;
            } while ((mant & 0x400) == 0);

            mant &= 0x3ff;
            exp = e;
         }
      }

      return Float.intBitsToFloat((bits & 0x8000) << 16 | (mant | exp) << 13);
   }
}

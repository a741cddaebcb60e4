/*
 * Runs the iterative extended Euclidean algorithm on BigIntegers and returns gcd(a, b) with
 * coefficients x and y such that a*x + b*y = gcd. For example, a = 240 and b = 46 give gcd 2 with
 * x = -9 and y = 47. When b is zero the loop is skipped, giving gcd a with x = 1 and y = 0.
 */
package com.brirotro.sdk.crypto;

import java.math.BigInteger;

public class BigIntegerGcdResult {
	
	//扩展欧几里得法的二元一次不定方程 ax + by = gcd(a, b)
	public BigInteger gcd;
	public BigInteger coefficientX;
	public BigInteger coefficientY;
	
	/**
	 * a * x + b * y = gcd
	 */

	public static BigIntegerGcdResult extendedGcd(BigInteger a, BigInteger b) {
		BigInteger lastX = BigInteger.ONE;
		BigInteger x = BigInteger.ZERO;
		BigInteger lastY = BigInteger.ZERO;
		BigInteger y = BigInteger.ONE;
		BigInteger lastR = a;
		BigInteger r = b;
		while (!r.equals(BigInteger.ZERO)) {
			BigInteger[] rs = lastR.divideAndRemainder(r);
			BigInteger q = rs[0];
			// Each step keeps a*lastX + b*lastY = lastR, so once r reaches zero the last pair
			// holds the coefficients for the gcd.
			BigInteger nextX = lastX.subtract(q.multiply(x));
			BigInteger nextY = lastY.subtract(q.multiply(y));
			lastR = r;
			r = rs[1];
			lastY = y;
			y = nextY;
			
			lastX = x;
			x = nextX;
		}
		BigIntegerGcdResult result = new BigIntegerGcdResult();
		result.coefficientX = lastX;
		result.coefficientY = lastY;
		result.gcd = lastR;
		return result;
	}
}

/*
 * Computes gcd(a, b) with int coefficients satisfying a*x + b*y = gcd, using the iterative
 * extended Euclidean method. For example, a = 30 and b = 12 give gcd 6, x = 1 and y = -2.
 */
package com.brirotro.sdk.crypto;

public class IntGcdResult {
	
	public int gcd;
	public int coefficientX;
	public int coefficientY;
	
	public static IntGcdResult extendedGcd(int a, int b) {
		int x = 0;
		int y = 1;
		int lastY = 0;
		int lastX = 1;
		while (b != 0) {
			// a and b are reused as the running remainders, so a holds the gcd when b reaches
			// zero.
			int q = a / b;
			int tempB = a % b;
			a = b;
			b = tempB;
			int nextX = lastX - q * x;
			lastX = x;
			x = nextX;
			
			int nextY = lastY - q * y;
			lastY = y;
			y = nextY;
		}
		IntGcdResult result = new IntGcdResult();
		result.coefficientX = lastX;
		result.coefficientY = lastY;
		result.gcd = a;
		return result;
	}
}

/*
 * Holds the public matrix with its code length and error capacity, passing false to the superclass
 * where PrivateKeyParameters passes true; getRank asks the matrix for its rank.
 */
package com.brirotro.sdk.cipher;

import com.brirotro.sdk.math.Matrix2;

public class PublicKeyParameters extends AsymmetricKeyParameters {

    public Matrix2 publicMatrix;
    public int errorCapacity;
    public int codeLength;

    public PublicKeyParameters(int codeLen, int errCap, Matrix2 matrix) {
        super(false, null);
        this.codeLength = codeLen;
        this.errorCapacity = errCap;
        this.publicMatrix = new Matrix2(matrix);
    }

    public Matrix2 getMatrix() {
        return this.publicMatrix;
    }

    public int getRank() {
        return this.publicMatrix.getRank();
    }

    public int getCodeLength() {
        return this.codeLength;
    }

    public int getErrorCapacity() {
        return this.errorCapacity;
    }
}

/*
 * Holds private key material: code length, error capacity, public key data, a Goppa polynomial, a
 * permutation, two field elements, a sigma matrix and a polynomial array. It can be built from
 * live objects, where sigma and the polynomials are derived from the public data and the Goppa
 * polynomial. It can also be built from byte encodings, where every part is decoded directly. Both
 * constructors pass true to the superclass, where PublicKeyParameters passes false.
 */
package com.brirotro.sdk.cipher;

import com.brirotro.sdk.math.BasisBuilder;
import com.brirotro.sdk.math.CodeMatrices;
import com.brirotro.sdk.math.FieldElement;
import com.brirotro.sdk.math.Matrix2;
import com.brirotro.sdk.math.Polynomial;
import com.brirotro.sdk.math.PublicKeyData;

public class PrivateKeyParameters extends AsymmetricKeyParameters {
    public int errorCapacity;
    public int codeLength;
    public PublicKeyData publicKeyData;
    public Polynomial goppaPolynomial;
    public Matrix2 permutation;
    public FieldElement firstElement;
    public FieldElement secondElement;
    public Matrix2 sigma;
    public Polynomial[] polynomials;
    public String oid;

    public PrivateKeyParameters(int codeLength, int errorCapacity, PublicKeyData publicData,
                                Polynomial goppaPolynomial, FieldElement firstElement,
                                FieldElement secondElement, Matrix2 permutation) {
        super(true, null);
        this.errorCapacity = errorCapacity;
        this.codeLength = codeLength;
        this.publicKeyData = publicData;
        this.goppaPolynomial = goppaPolynomial;
        this.permutation = permutation;
        this.firstElement = firstElement;
        this.secondElement = secondElement;
        // Sigma and the polynomial array are computed here rather than passed in, so they follow
        // from the publicData and goppaPolynomial given to this constructor.
        this.sigma = CodeMatrices.computeSigma(publicData, goppaPolynomial);
        BasisBuilder builder = new BasisBuilder(publicData, this.goppaPolynomial);
        this.polynomials = builder.build();
    }

    /**
     * Decodes each part from its encoding and recomputes nothing, so sigma and the polynomials
     * must be the encodings that belong with the given polynomial.
     */
    public PrivateKeyParameters(int codeLength, int errorCapacity, byte[] encPublicKeyData,
                                byte[] encGoppaPolynomial, byte[] encPermutation, byte[] encFirstElement,
                                byte[] encSecondElement, byte[] encSigma, byte[][] encPolynomials) {
        super(true, null);
        this.codeLength = codeLength;
        this.errorCapacity = errorCapacity;
        // Decoded first because the Goppa polynomial and every entry of polynomials are decoded
        // against it.
        this.publicKeyData = new PublicKeyData(encPublicKeyData);
        this.goppaPolynomial = new Polynomial(this.publicKeyData, encGoppaPolynomial);
        this.permutation = new Matrix2(encPermutation);
        this.firstElement = new FieldElement(encFirstElement);
        this.secondElement = new FieldElement(encSecondElement);
        this.sigma = new Matrix2(encSigma);
        // An empty encPolynomials gives an empty array.
        this.polynomials = new Polynomial[encPolynomials.length];

        for (int i = 0; i < encPolynomials.length; ++i) {
            this.polynomials[i] = new Polynomial(this.publicKeyData, encPolynomials[i]);
        }

    }

    public PublicKeyData getPublicKeyData() {
        return this.publicKeyData;
    }

    public Polynomial getGoppaPolynomial() {
        return this.goppaPolynomial;
    }

    public Matrix2 getSigma() {
        return this.sigma;
    }

    public int getErrorCapacity() {
        return this.errorCapacity;
    }

    public int getCodeLength() {
        return this.codeLength;
    }

    public FieldElement getFirstElement() {
        return this.firstElement;
    }

    public FieldElement getSecondElement() {
        return this.secondElement;
    }

    public Polynomial[] getPolynomials() {
        return this.polynomials;
    }

    public Matrix2 getPermutation() {
        return this.permutation;
    }
}

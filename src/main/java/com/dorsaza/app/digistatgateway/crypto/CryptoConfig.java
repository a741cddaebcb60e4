/*
 * Holds the settings a concrete subclass supplies through getParams, as one mutable Params object.
 * Params is an inner class, not a static nested one, so every instance is tied to an enclosing
 * CryptoConfig and can only be created through one. Its fields are public and also reachable
 * through final getters and setters that store and return values as given, with no checks, so null
 * arrays, a zero key size or zero iterations pass through unchanged.
 */
package com.dorsaza.app.digistatgateway.crypto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class CryptoConfig {
    @NotNull
    public abstract Params getParams();

    public final class Params {
        @Nullable
        public byte[] key;
        public int keySize;
        @Nullable
        public byte[] iv;
        @Nullable
        public byte[] salt;
        public int iterations;
        @Nullable
        public String transformation;
        @Nullable
        public String algorithm;
        @Nullable
        public String alias;
        @Nullable
        public String provider;

        @Nullable
        public final byte[] getKey() {
            return this.key;
        }

        @Nullable
        public final byte[] getIv() {
            return this.iv;
        }

        @Nullable
        public final byte[] getSalt() {
            return this.salt;
        }

        public final int getKeySize() {
            return this.keySize;
        }

        public final int getIterations() {
            return this.iterations;
        }

        @Nullable
        public final String getTransformation() {
            return this.transformation;
        }

        @Nullable
        public final String getAlgorithm() {
            return this.algorithm;
        }

        @Nullable
        public final String getAlias() {
            return this.alias;
        }

        @Nullable
        public final String getProvider() {
            return this.provider;
        }

        public final void setKey(@Nullable byte[] key) {
            this.key = key;
        }

        public final void setIv(@Nullable byte[] iv) {
            this.iv = iv;
        }

        public final void setSalt(@Nullable byte[] salt) {
            this.salt = salt;
        }

        public final void setKeySize(int keySize) {
            this.keySize = keySize;
        }

        public final void setIterations(int iterations) {
            this.iterations = iterations;
        }

        public final void setTransformation(@Nullable String transformation) {
            this.transformation = transformation;
        }

        public final void setAlgorithm(@Nullable String algorithm) {
            this.algorithm = algorithm;
        }

        public final void setAlias(@Nullable String alias) {
            this.alias = alias;
        }

        public final void setProvider(@Nullable String provider) {
            this.provider = provider;
        }
    }
}

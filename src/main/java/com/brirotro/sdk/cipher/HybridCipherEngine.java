/*
 * Encrypts a message by deriving a fixed-weight error vector from a digest of the message plus
 * fresh random seed bytes. It encodes that vector with a separate random vector through
 * PayloadSplitter and the public key, then masks message and seed with a SHA-1 keystream seeded
 * from the random vector. Decryption reverses this with the private key: it recovers the random
 * vector and the error, strips the mask, rehashes, and rejects the ciphertext if the recomputed
 * error differs. init must run first, since it sets the mode flag and copies blockBits, seedBits,
 * weight and the digest from the key.
 */
package com.brirotro.sdk.cipher;

import java.security.SecureRandom;

import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.prng.DigestRandomGenerator;

import com.brirotro.sdk.crypto.BlockCipher;
import com.brirotro.sdk.math.BitVector;
import com.brirotro.sdk.math.ByteArrayUtils;

public class HybridCipherEngine implements BlockCipher {
    public static final String oid = "1.3.6.1.4.1.8301.3.1.3.4.2.2";
    /**
     * Length in bits of the encoded block; decrypt reads (blockBits + 7) >> 3 leading bytes, so
     * 1030 bits take 129 bytes.
     */
    public int blockBits;
    public SecureRandom random;
    public int weight;
    /**
     * Seed length in bits; only whole bytes are appended to the message, so 260 bits gives 32
     * bytes.
     */
    public int seedBits;
    public boolean forEncryption;
    /**
     * Shared across calls; each encrypt or decrypt runs a full update and doFinal, which leaves it
     * ready for the next message.
     */
    public Digest digest;
    public KeySpec params;

    @Override
    public void init(boolean forEncryption, CipherParameters params) {
        this.forEncryption = forEncryption;
        if (forEncryption) {
            if (params instanceof ParametersWithRandom) {
                ParametersWithRandom withRandom = (ParametersWithRandom) params;
                this.random = withRandom.getRandom();
                // The inner parameters must be a PublicKeySpec; any other type fails the cast with
                // ClassCastException.
                PublicKeySpec publicKey = (PublicKeySpec) withRandom.getParameters();
                this.params = publicKey;
                this.initPublic(publicKey);
            } else {
                this.random = new SecureRandom();
                PublicKeySpec publicKey = (PublicKeySpec) params;
                this.params = publicKey;
                this.initPublic(publicKey);
            }
        } else {
            PrivateKeySpec privateKey = (PrivateKeySpec) params;
            this.params = privateKey;
            this.initPrivate(privateKey);
        }

    }

    @Override
    public byte[] encrypt(byte[] input) {
        if (!this.forEncryption) {
            throw new IllegalStateException("cipher initialised for decryption");
        } else {
            // These nBytes random bytes are appended to the message before hashing, so equal
            // messages hash to different error vectors.
            int nBytes = seedBits >> 3;
            byte[] seed = new byte[nBytes];
            this.random.nextBytes(seed);
            // This random vector is separate from seed; its bytes seed the keystream and it
            // travels inside the encoded block, which is how decrypt recovers the same keystream.
            BitVector s = new BitVector(seedBits, random);
            byte[] seedBytes = s.toByteArray();
            byte[] mt = ByteArrayUtils.concat(input, seed);

            // the error vector is derived from the hash of message and seed
            digest.update(mt, 0, mt.length);
            byte[] c = new byte[digest.getDigestSize()];
            digest.doFinal(c, 0);

            BitVector mtPrime = FixedWeightVectors.create(blockBits, weight, c);
            // The encoded block carries both s and mtPrime and becomes the leading part of the
            // ciphertext.
            byte[] cryptExp0Bytes = PayloadSplitter.split((PublicKeySpec) this.params, s, mtPrime).toByteArray();

            // mask message and seed with a keystream seeded by the random vector
            DigestRandomGenerator gen = new DigestRandomGenerator(new SHA1Digest());
            gen.addSeedMaterial(seedBytes);

            // The keystream covers message plus seed, so a 10-byte input with a 32-byte seed gives
            // 42 masked bytes.
            byte[] out = new byte[input.length + nBytes];
            gen.nextBytes(out);

            int i;
            for (i = 0; i < input.length; ++i) {
                out[i] = (byte) (out[i] ^ input[i]);
            }

            for (int i1 = 0; i1 < nBytes; ++i1) {
                out[input.length + i1] = (byte) (out[input.length + i1] ^ seed[i1]);
            }
            return ByteArrayUtils.concat(cryptExp0Bytes, out);
        }
    }

    @Override
    public byte[] decrypt(byte[] input) throws InvalidCipherTextException {
        if (this.forEncryption) {
            throw new IllegalStateException("cipher initialised for decryption");
        } else {
            int nBytes = (this.blockBits + 7) >> 3;
            // The bytes after the leading block are the masked message followed by the masked
            // seed.
            int cLen = input.length - nBytes;
            byte[][] splittedBytes = ByteArrayUtils.split(input, nBytes);
            byte[] cryptExp0Bytes = splittedBytes[0];
            byte[] message = splittedBytes[1];
            BitVector mtPrime = BitVector.fromBytes(this.blockBits, cryptExp0Bytes);
            // join gives back the random vector at index 0 and the error vector at index 1.
            BitVector[] splitted = PayloadSplitter.join((PrivateKeySpec) this.params, mtPrime);

            byte[] seedBytes = splitted[0].toByteArray();
            BitVector error = splitted[1];
            DigestRandomGenerator gen = new DigestRandomGenerator(new SHA1Digest());
            gen.addSeedMaterial(seedBytes);
            byte[] out = new byte[cLen];
            gen.nextBytes(out);

            int i;
            for (i = 0; i < cLen; ++i) {
                out[i] = (byte) (out[i] ^ message[i]);
            }

            // recompute the error vector and compare it with the decoded one
            this.digest.update(out, 0, out.length);
            byte[] code = new byte[this.digest.getDigestSize()];
            this.digest.doFinal(code, 0);
            // A match shows the unmasked message and seed are the ones the error vector was
            // derived from; any other result is rejected.
            if (!FixedWeightVectors.create(this.blockBits, this.weight, code).equals(error)) {
                throw new InvalidCipherTextException("Bad Padding: Invalid ciphertext.");
            } else {
                // Drops the trailing seedBits >> 3 bytes that encrypt appended, leaving the
                // plaintext.
                byte[][] splitted2 = ByteArrayUtils.split(out, out.length - (seedBits >> 3));
                return splitted2[0];
            }
        }
    }

    public int getInputBlockSize(int in) {
        return 0;
    }

    public int getOutputBlockSize(int in) {
        return 0;
    }

    public int getKeyBitLength(KeySpec keySpec) throws IllegalArgumentException {
        if (keySpec instanceof PublicKeySpec) {
            return ((PublicKeySpec) keySpec).getBlockBits();
        } else if (keySpec instanceof PrivateKeySpec) {
            return ((PrivateKeySpec) keySpec).getBlockBits();
        } else {
            throw new IllegalArgumentException("unsupported type");
        }
    }

    public void initPrivate(PrivateKeySpec key) {
        this.digest = DigestFactory.createDigest(key.getDigestName());
        this.blockBits = key.getBlockBits();
        this.seedBits = key.getSeedBits();
        this.weight = key.getWeight();
    }

    public void initPublic(PublicKeySpec key) {
        // Keeps a random source passed in through ParametersWithRandom and creates one only when
        // none is set.
        this.random = this.random == null ? new SecureRandom() : this.random;
        this.digest = DigestFactory.createDigest(key.getDigestName());
        this.blockBits = key.getBlockBits();
        this.seedBits = key.getSeedBits();
        this.weight = key.getWeight();
    }
}

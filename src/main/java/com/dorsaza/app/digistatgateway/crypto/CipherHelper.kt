/*
 * Encrypts and decrypts strings with a password-derived key, and hashes strings to SHA-1 hex
 * through its companion. applyConfig must run before encrypt or decrypt. It stores the params and
 * derives secretKey, which both methods combine with the params' transformation and an IV built
 * from the params' key field. With no params set, both pass text through unchanged, and on failure
 * they return null. Ciphertext is single-line Base64 of the UTF-8 bytes.
 */
package com.dorsaza.app.digistatgateway.crypto

import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class CipherHelper {
    /**
     * Null means passthrough mode for encrypt and decrypt.
     */
    var config: CryptoConfig.Params? = null
    var secretKey: SecretKey? = null

    fun encrypt(strMessage: String): String? {
        if (config == null)
            return strMessage
        try {
            val byteContent = strMessage.toByteArray(charset("UTF-8"))
            val cipher = Cipher.getInstance(config!!.transformation)
            cipher.init(
                Cipher.ENCRYPT_MODE,
                secretKey,
                IvParameterSpec(config!!.key)
            )
            val encodeValue = Base64.encode(cipher.doFinal(byteContent), Base64.NO_WRAP)
            return String(encodeValue, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun decrypt(strMessage: String): String? {
        if (config == null)
            return strMessage
        try {
            var byteDecodeValue = Base64.decode(strMessage, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(config!!.transformation)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey,
                IvParameterSpec(config!!.key)
            )
            val decodeValue = cipher.doFinal(byteDecodeValue)
            return String(decodeValue, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns true when params is null or the key was derived, and false on any exception; params
     * is stored first, so it stays set even after a false result.
     */
    fun applyConfig(params: CryptoConfig.Params?): Boolean {
        config = params
        if (config != null) {
            try {
                // Derives the secret key from the password with the configured key factory.
                val skf = SecretKeyFactory.getInstance(config!!.algorithm)
                // PBEKeySpec takes the iteration count before the key length in bits, so the
                // keySize field is passed as the count and iterations as the length.
                val tmpKey = skf.generateSecret(
                    PBEKeySpec(
                        config!!.alias?.toCharArray(),
                        config!!.salt,
                        config!!.keySize,
                        config!!.iterations
                    )
                )
                // Keeps only as many bytes as the requested key length.
                val finalKey = ByteArray(config!!.iterations / 8)
                // Example: a key length of 256 bits keeps the first 32 bytes; the provider field
                // then names the key algorithm given to SecretKeySpec.
                System.arraycopy(tmpKey.encoded, 0, finalKey, 0, config!!.iterations / 8)
                secretKey = SecretKeySpec(finalKey, config!!.provider)
            } catch (e: Exception) {
                return false
            }
        }
        return true
    }

    companion object HashUtil {
        fun toHex(bytes: ByteArray): String {
            val sb = StringBuilder()
            for (c in bytes) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
                // "ffffffff"; a single digit such as "a" gets a leading zero, giving "0A" after
                // upper-casing.
                var hex = Integer.toHexString(0xFF and c.toInt())
                if (hex.length == 1)
                    sb.append('0')
                sb.append(hex)
            }
            return sb.toString().toUpperCase(Locale.ROOT)
        }

        /**
         * Returns 40 uppercase hex characters, or null if hashing fails.
         */
        fun sha1(strInput: String): String? {
            try {
                val digest = MessageDigest.getInstance("SHA-1")
                val resultBytes = digest.digest(strInput.toByteArray(charset("UTF-8")))
                return toHex(resultBytes)
            } catch (e: Exception) {
            }
            return null
        }
    }
}

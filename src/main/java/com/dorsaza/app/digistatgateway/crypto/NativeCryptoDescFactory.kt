/*
 * Supplies CryptoConfig parameters from JNI functions in the gatewaynativelib library, which the
 * companion's init loads. getParams fills nine Params fields from one native getter each, crossing
 * keySize with iterations and key with iv. As a result, getIterations feeds PBEKeySpec's iteration
 * count and getIV feeds IvParameterSpec in CipherHelper.
 */
package com.dorsaza.app.digistatgateway.crypto

class NativeCryptoDescFactory : CryptoConfig() {
    external fun getCipher(): String
    external fun getIV(): ByteArray
    external fun getIterations(): Int
    external fun getKey(): ByteArray
    external fun getKeyFactoryInstance(): String
    external fun getKeySize(): Int
    external fun getPassword(): String
    external fun getSalt(): ByteArray
    external fun getSecretKeyType(): String

    override fun getParams(): Params {
        val pbParams = Params()
        pbParams.keySize = getIterations()
        pbParams.iterations = getKeySize()
        pbParams.transformation = getCipher()
        pbParams.provider = getSecretKeyType()
        pbParams.algorithm = getKeyFactoryInstance()
        pbParams.alias = getPassword()
        pbParams.salt = getSalt()
        pbParams.key = getIV()
        pbParams.iv = getKey()
        return pbParams
    }

    companion object {
        // Loads the native library that supplies the crypto parameters.
        init {
            System.loadLibrary("gatewaynativelib")
        }
    }
}

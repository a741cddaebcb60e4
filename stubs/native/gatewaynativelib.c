/*
 * Stand-in for the native library "gatewaynativelib", which the program loads but does not
 * hold. It hands NativeCryptoDescFactory the parameters of the gateway's line encryption. These
 * are this stand-in's own values (PBKDF2 key derivation, AES in CBC mode), not the product's; the
 * hospital server's stand-in (stubs/src/main/java/stubs/server) reads them through the same class,
 * so both ends speak the same encrypted lines.
 */
#include <jni.h>

#define FACTORY(name) Java_com_dorsaza_app_digistatgateway_crypto_NativeCryptoDescFactory_##name

static jbyteArray bytes(JNIEnv *env, const char *value, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) value);
    return array;
}

JNIEXPORT jstring JNICALL FACTORY(getCipher)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "AES/CBC/PKCS5Padding");
}

/* The initialization vector of the cipher: 16 bytes for AES. */
JNIEXPORT jbyteArray JNICALL FACTORY(getIV)(JNIEnv *env, jobject self) {
    return bytes(env, "stand-in-iv-0016", 16);
}

JNIEXPORT jint JNICALL FACTORY(getIterations)(JNIEnv *env, jobject self) {
    return 1000;
}

JNIEXPORT jbyteArray JNICALL FACTORY(getKey)(JNIEnv *env, jobject self) {
    return bytes(env, "stand-in-key-016", 16);
}

JNIEXPORT jstring JNICALL FACTORY(getKeyFactoryInstance)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "PBKDF2WithHmacSHA1");
}

/* The derived key length in bits. */
JNIEXPORT jint JNICALL FACTORY(getKeySize)(JNIEnv *env, jobject self) {
    return 128;
}

JNIEXPORT jstring JNICALL FACTORY(getPassword)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in gateway line password");
}

JNIEXPORT jbyteArray JNICALL FACTORY(getSalt)(JNIEnv *env, jobject self) {
    return bytes(env, "stand-in-salt-16", 16);
}

JNIEXPORT jstring JNICALL FACTORY(getSecretKeyType)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "AES");
}

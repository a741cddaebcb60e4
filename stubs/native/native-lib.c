/*
 * Stand-in for the Everion's native stream decoder "native-lib", which the program loads
 * (com.quasanix.android.decoder.stream.StreamDecoder) but does not hold. It decodes a STREAM
 * message payload into StreamNativeValue objects (time, sample counter, value tag, stream id,
 * values) inside a StreamParseResult, as StreamDecoder and its listeners read them.
 *
 * The layout is written from the callers, to be checked against the device. Stream version 2
 * (StreamDecoder's default) only. Little-endian, as the VSM frames and parameter payloads:
 *   record := stream id (1 byte, StreamType) | sample counter (4) | epoch seconds (4)
 *             | number of values (1) | value...
 *   value  := tag (1 byte, ValueType) | n (1) | n float32 samples
 * The 9-byte record header is the one of the VSM stream records (StreamValue), with the stream id
 * in the type byte as in GapRecordRequest. A payload holds records one after another.
 * Result codes: 0 decoded, 1 unsupported stream version (no values), 2 payload ends inside a
 * record (the complete records before it are kept).
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define SUPPORTED_STREAM_VERSION 2
#define RESULT_UNSUPPORTED_VERSION 1
#define RESULT_TRUNCATED 2
#define RECORD_HEADER_LENGTH 10

static uint32_t u32(const jbyte *p) {
    const uint8_t *b = (const uint8_t *) p;
    return b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24;
}

/* Checks a whole record's length; returns its length, or 0 when the payload ends inside it. */
static jsize record_length(const jbyte *data, jsize left) {
    if (left < RECORD_HEADER_LENGTH) {
        return 0;
    }
    jsize pos = RECORD_HEADER_LENGTH;
    for (int value = 0; value < (uint8_t) data[9]; value++) {
        if (left < pos + 2 || left < pos + 2 + 4 * (uint8_t) data[pos + 1]) {
            return 0;
        }
        pos += 2 + 4 * (uint8_t) data[pos + 1];
    }
    return pos;
}

JNIEXPORT jobject JNICALL Java_com_quasanix_android_decoder_stream_StreamDecoder_decodeStreamPayload(
        JNIEnv *env, jobject self, jbyteArray streamData, jint streamVersion) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jclass valueClass = (*env)->FindClass(env, "com/quasanix/android/decoder/protocol/StreamNativeValue");
    jmethodID newValue = (*env)->GetMethodID(env, valueClass, "<init>", "(JJII[F)V");
    int resultCode = 0;

    if (streamVersion != SUPPORTED_STREAM_VERSION) {
        resultCode = RESULT_UNSUPPORTED_VERSION;
    } else {
        jsize length = (*env)->GetArrayLength(env, streamData);
        jbyte *data = (*env)->GetByteArrayElements(env, streamData, NULL);
        jsize pos = 0;
        while (pos < length) {
            jsize record = record_length(data + pos, length - pos);
            if (record == 0) {
                resultCode = RESULT_TRUNCATED;
                break;
            }
            jint streamId = (uint8_t) data[pos];
            jlong counter = u32(data + pos + 1);
            jlong time = u32(data + pos + 5);
            jsize at = pos + RECORD_HEADER_LENGTH;
            for (int value = 0; value < (uint8_t) data[pos + 9]; value++) {
                jint tag = (uint8_t) data[at];
                jsize count = (uint8_t) data[at + 1];
                jfloatArray values = (*env)->NewFloatArray(env, count);
                for (jsize i = 0; i < count; i++) {
                    uint32_t bits = u32(data + at + 2 + 4 * i);
                    jfloat sample;
                    memcpy(&sample, &bits, sizeof sample);
                    (*env)->SetFloatArrayRegion(env, values, i, 1, &sample);
                }
                jobject nativeValue = (*env)->NewObject(env, valueClass, newValue, time, counter, tag, streamId, values);
                (*env)->CallBooleanMethod(env, list, add, nativeValue);
                (*env)->DeleteLocalRef(env, nativeValue);
                (*env)->DeleteLocalRef(env, values);
                at += 2 + 4 * count;
            }
            pos += record;
        }
        (*env)->ReleaseByteArrayElements(env, streamData, data, JNI_ABORT);
    }

    jclass resultClass = (*env)->FindClass(env, "com/quasanix/android/decoder/protocol/StreamParseResult");
    jobject result = (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, resultClass, "setStreamNativeValues", "(Ljava/util/ArrayList;)V"), list);
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, resultClass, "setResultCode", "(I)V"), resultCode);
    return result;
}

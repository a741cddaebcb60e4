/*
 * Stand-in for the native protocol library "VeryFitMulti", which the first commit loads
 * (facade/SdkApp, dispatch/Tracker) but does not hold. It takes the events that Tracker hands it
 * and keeps the last value of each event type, as the library's state; it speaks no watch protocol.
 * Of the watch's GPS it keeps whether the SDK turned it on (the start control) or off (reset, stop), and
 * takes the GPS commands; no watch is connected, so it holds no GPS data and a GPS data sync can't run.
 */
#include <jni.h>

#define EVENT_TYPES 64

static jint event_types[EVENT_TYPES];
static jint event_values[EVENT_TYPES];
static int event_count;

/* Keeps the value under its type; 0 when taken, -1 when the table of types is full. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_track(JNIEnv *env, jclass cls, jint type, jint value) {
    for (int i = 0; i < event_count; i++) {
        if (event_types[i] == type) {
            event_values[i] = value;
            return 0;
        }
    }
    if (event_count == EVENT_TYPES) {
        return -1;
    }
    event_types[event_count] = type;
    event_values[event_count++] = value;
    return 0;
}

#define GPS_CONTROL 9472
#define GPS_START 312
#define GPS_COMMAND_FIRST 155
#define GPS_COMMANDS 4

static int gps_on;

/* 0 when taken, -1 for no payload or an id that is no GPS command. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_sendCommand(JNIEnv *env, jclass cls, jbyteArray payload, jint id) {
    if (payload == NULL || id < GPS_COMMAND_FIRST || id >= GPS_COMMAND_FIRST + GPS_COMMANDS) {
        return -1;
    }
    return 0;
}

/* A GPS control turns it on (start) or off (reset, stop); other types are kept as events. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_sendControl(JNIEnv *env, jclass cls, jint type, jint value) {
    if (type == GPS_CONTROL) {
        gps_on = value == GPS_START;
    }
    return Java_com_brirotro_sdk_dispatch_Tracker_track(env, cls, type, value);
}

JNIEXPORT jboolean JNICALL Java_com_brirotro_sdk_dispatch_Tracker_isGpsEnabled(JNIEnv *env, jclass cls) {
    return gps_on ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_getGpsStatus(JNIEnv *env, jclass cls) {
    return gps_on;
}

/* No watch: nothing to sync (nonzero). */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_getGpsSyncState(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_getGpsDataLength(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_getGpsRecordCount(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_getGpsFrameCount(JNIEnv *env, jclass cls) {
    return 0;
}

/* The library's own scaling of a GPS value is not known here: the value is returned as it is. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_convertValue(JNIEnv *env, jclass cls, jint value) {
    return value;
}

/* The little-endian 32-bit value at offset; 0 past the end. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_readInt(JNIEnv *env, jclass cls, jbyteArray data, jint offset) {
    if (data == NULL || offset < 0 || offset + 4 > (*env)->GetArrayLength(env, data)) {
        return 0;
    }
    jbyte b[4];
    (*env)->GetByteArrayRegion(env, data, offset, 4, b);
    return (jint) ((unsigned char) b[0] | ((unsigned char) b[1] << 8) | ((unsigned char) b[2] << 16) | ((unsigned int) (unsigned char) b[3] << 24));
}

/*
 * Stand-in for the native protocol library "VeryFitMulti", which the program loads
 * (facade/SdkApp, dispatch/Tracker) but does not hold. It takes the events that Tracker hands it
 * and keeps the last value of each event type, as the library's state.
 * Of the watch's GPS it keeps whether the SDK turned it on (the start control) or off (reset, stop), and
 * takes the GPS commands; no watch is connected, so it holds no GPS data and a GPS data sync can't run.
 *
 * The watch's own protocol is not known here, so the stand-in speaks a plain framing of its own, as
 * the counterpart of the Java side (dispatch.Dispatcher and its handlers):
 * - a command (sendCommand) goes to the watch as [id low byte, id high byte, payload...], handed to
 *   Dispatcher.bindBytes, which writes it; one frame at a time, the next once the last write completed
 *   (onWriteComplete); a disconnect drops the frames not yet written, and data not yet whole;
 * - a packet that the watch notifies (onNotify) is [code low, code high, kind, ...]: kind 0 is an
 *   event, arg1 = byte 3 (signed: 0 success, else an error), arg2 = byte 4; kind 1 is data of the
 *   length in bytes 3-4 (little-endian), its bytes from byte 5 on and on in the packets that follow
 *   until that length is reached. Each is posted to Dispatcher (postEvent, device id 0; postData);
 * - once tracking started, the watch's connection (track 9216: 1 connected, 2 disconnected) is handed
 *   back as a state event (device id 9728, the state as the code).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define EVENT_TYPES 64

static jint event_types[EVENT_TYPES];
static jint event_values[EVENT_TYPES];
static int event_count;

#define CONNECTION 9216
#define STATE_EVENT 9728

static int tracking;

static jclass dispatcher(JNIEnv *env) {
    return (*env)->FindClass(env, "com/brirotro/sdk/dispatch/Dispatcher");
}

static void post_event(JNIEnv *env, jint device_id, jint code, jint arg1, jint arg2) {
    jclass cls = dispatcher(env);
    if (cls == NULL) {
        return;
    }
    jmethodID post = (*env)->GetStaticMethodID(env, cls, "postEvent", "(IIII)V");
    if (post != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, post, device_id, code, arg1, arg2);
    }
}

static void drop_frames(void);
static void drop_data(void);

/* Keeps the value under its type; 0 when taken, -1 when the table of types is full. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_track__II(JNIEnv *env, jclass cls, jint type, jint value) {
    if (type == CONNECTION) {
        if (value == 2) {
            drop_frames();
            drop_data();
        }
        if (tracking) {
            post_event(env, STATE_EVENT, value, 0, 0);
        }
    }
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

static int gps_on;

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_track__I(JNIEnv *env, jclass cls, jint type) {
    return Java_com_brirotro_sdk_dispatch_Tracker_track__II(env, cls, type, 0);
}

static int bound;

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_sendInit(JNIEnv *env, jclass cls, jboolean write, jboolean combined, jbyteArray settings) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_startTracking(JNIEnv *env, jclass cls) {
    tracking = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_sendStatus(JNIEnv *env, jclass cls, jint value) {
    bound = value;
    return 0;
}

/* The frames waiting for the watch, oldest first, and whether one is being written. */
struct frame {
    struct frame *next;
    jsize length;
    jbyte bytes[];
};

static struct frame *first_frame, *last_frame;
static int writing;

static void drop_frames(void) {
    while (first_frame != NULL) {
        struct frame *f = first_frame;
        first_frame = f->next;
        free(f);
    }
    last_frame = NULL;
    writing = 0;
}

/* Hands the oldest frame to Dispatcher.bindBytes, which writes it to the watch. */
static void write_next(JNIEnv *env) {
    struct frame *f = first_frame;
    if (writing || f == NULL) {
        return;
    }
    first_frame = f->next;
    if (first_frame == NULL) {
        last_frame = NULL;
    }
    writing = 1;
    jclass cls = dispatcher(env);
    jmethodID bind = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, "bindBytes", "([B)I");
    jbyteArray bytes = (*env)->NewByteArray(env, f->length);
    if (bind != NULL && bytes != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, f->length, f->bytes);
        (*env)->CallStaticIntMethod(env, cls, bind, bytes);
    }
    free(f);
}

/* 0 when queued for the watch, -1 for no payload or an id past two bytes. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_sendCommand(JNIEnv *env, jclass cls, jbyteArray payload, jint id) {
    if (payload == NULL || id < 0 || id > 0xFFFF) {
        return -1;
    }
    jsize length = (*env)->GetArrayLength(env, payload);
    struct frame *f = malloc(sizeof(struct frame) + length + 2);
    if (f == NULL) {
        return -1;
    }
    f->next = NULL;
    f->length = length + 2;
    f->bytes[0] = (jbyte) (id & 0xFF);
    f->bytes[1] = (jbyte) (id >> 8);
    (*env)->GetByteArrayRegion(env, payload, 0, length, f->bytes + 2);
    if (last_frame == NULL) {
        first_frame = f;
    } else {
        last_frame->next = f;
    }
    last_frame = f;
    write_next(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_onWriteComplete(JNIEnv *env, jclass cls) {
    writing = 0;
    write_next(env);
    return 0;
}

/* The data being received: its type, length, and the bytes so far. */
static jint data_type;
static jsize data_length, data_received;
static jbyte *data_bytes;

static void drop_data(void) {
    free(data_bytes);
    data_bytes = NULL;
}

static void post_data(JNIEnv *env) {
    jclass cls = dispatcher(env);
    jmethodID post = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, "postData", "([BII)V");
    jbyteArray bytes = (*env)->NewByteArray(env, data_length);
    if (post != NULL && bytes != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, data_length, data_bytes);
        (*env)->CallStaticVoidMethod(env, cls, post, bytes, data_type, data_length);
    }
    drop_data();
}

static void take_data(JNIEnv *env, const jbyte *bytes, jsize count) {
    if (count > data_length - data_received) {
        count = data_length - data_received;
    }
    memcpy(data_bytes + data_received, bytes, count);
    data_received += count;
    if (data_received == data_length) {
        post_data(env);
    }
}

/* 0 when read, -1 before tracking started or for a packet too short to read. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_onNotify(JNIEnv *env, jclass cls, jbyteArray packet) {
    jsize length = packet == NULL ? 0 : (*env)->GetArrayLength(env, packet);
    if (!tracking || length < 5) {
        return -1;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, packet, NULL);
    if (data_bytes != NULL) {
        take_data(env, b, length);
    } else {
        jint code = (unsigned char) b[0] | ((unsigned char) b[1] << 8);
        if (b[2] == 0) {
            post_event(env, 0, code, b[3], (unsigned char) b[4]);
        } else {
            data_type = code;
            data_length = (unsigned char) b[3] | ((unsigned char) b[4] << 8);
            data_received = 0;
            data_bytes = malloc(data_length + 1);
            if (data_bytes != NULL) {
                take_data(env, b + 5, length - 5);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, packet, b, JNI_ABORT);
    return 0;
}

/* A GPS control turns it on (start) or off (reset, stop); other types are kept as events. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_dispatch_Tracker_sendControl(JNIEnv *env, jclass cls, jint type, jint value) {
    if (type == GPS_CONTROL) {
        gps_on = value == GPS_START;
    }
    return Java_com_brirotro_sdk_dispatch_Tracker_track__II(env, cls, type, value);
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

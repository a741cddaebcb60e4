/*
 * Stand-in for the native protocol library "VeryFitMulti", which the first commit loads
 * (facade/SdkApp, dispatch/Tracker) but does not hold. It takes the events that Tracker hands it
 * and keeps the last value of each event type, as the library's state; it speaks no watch protocol.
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

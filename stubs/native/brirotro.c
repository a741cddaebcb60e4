/*
 * Stand-in for the SDK's native library "brirotro", which the first commit loads (loader/NativeLoader,
 * called by command/checkmeo2/utils/CRC8 before its CRC, and by core/rr/NewRR) but does not hold.
 * The Checkme O2 CRC-8 runs in Java (CRC8Java), so loading is all that CRC8 needs of it.
 *
 * core/rr/NewRR's respiration rate (breaths a minute): each call brings one second of the patch's
 * ECG, R-wave locations and acceleration (5 or 10 points). This stand-in counts the breaths in the
 * chest's movement alone: over the last 30 s of acceleration it takes the axis that moves most,
 * and counts its rises through the mean (with a margin against noise) as breaths. ECG and R waves
 * are taken and not used. Results as NewRR reads them: the rate, or an error code less 10000
 * (-2: fewer than 30 s held yet, 4: no breathing movement found, -1: no such handle).
 */
#include <jni.h>
#include <string.h>

#define NEWRR_HANDLES 16
#define NEWRR_SECONDS 30
#define NEWRR_MAX_ACC 10
#define NEWRR_AVERAGE 10
#define NEWRR_ERROR 10000.0

struct newrr {
    int used, hz, cal_rwl, acc_hz, count;
    double axes[3][NEWRR_SECONDS * NEWRR_MAX_ACC];
    double rates[NEWRR_AVERAGE];
    int rate_count, rate_next;
};

static struct newrr newrr_handles[NEWRR_HANDLES];

static struct newrr *newrr_get(jint handle) {
    if (handle < 0 || handle >= NEWRR_HANDLES || !newrr_handles[handle].used) {
        return NULL;
    }
    return &newrr_handles[handle];
}

/* A free handle, or -1 when all are taken. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_core_rr_NewRR_newrr_1new(JNIEnv *env, jclass cls) {
    for (int i = 0; i < NEWRR_HANDLES; i++) {
        if (!newrr_handles[i].used) {
            memset(&newrr_handles[i], 0, sizeof(struct newrr));
            newrr_handles[i].used = 1;
            return i;
        }
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_rr_NewRR_newrr_1release(JNIEnv *env, jclass cls, jint handle) {
    struct newrr *rr = newrr_get(handle);
    if (rr != NULL) {
        memset(rr, 0, sizeof(struct newrr));
    }
}

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_rr_NewRR_newrr_1set_1cal_1rwl(JNIEnv *env, jclass cls, jint handle, jint cal) {
    struct newrr *rr = newrr_get(handle);
    if (rr != NULL) {
        rr->cal_rwl = cal;
    }
}

/* 0 when set, -1 for no such handle. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_core_rr_NewRR_newrr_1set_1hz(JNIEnv *env, jclass cls, jint handle, jint hz) {
    struct newrr *rr = newrr_get(handle);
    if (rr == NULL) {
        return -1;
    }
    rr->hz = hz;
    return 0;
}

/* Breaths in the held window: rises of the most moving axis through its mean. */
static double newrr_count(struct newrr *rr) {
    int n = rr->count, best = 0;
    double mean[3] = {0, 0, 0}, var[3] = {0, 0, 0};
    for (int a = 0; a < 3; a++) {
        for (int i = 0; i < n; i++) {
            mean[a] += rr->axes[a][i];
        }
        mean[a] /= n;
        for (int i = 0; i < n; i++) {
            double d = rr->axes[a][i] - mean[a];
            var[a] += d * d;
        }
        var[a] /= n;
        if (var[a] > var[best]) {
            best = a;
        }
    }
    /* A margin of half the deviation: a rise counts once the signal went below -m and then above +m. */
    double margin2 = var[best] / 4;
    int below = 0, first = -1, last = -1, rises = 0;
    for (int i = 0; i < n; i++) {
        double d = rr->axes[best][i] - mean[best];
        if (d < 0 && d * d >= margin2) {
            below = 1;
        } else if (below && d > 0 && d * d >= margin2) {
            below = 0;
            if (first < 0) {
                first = i;
            } else {
                rises++;
            }
            last = i;
        }
    }
    if (var[best] < 1 || rises == 0) {
        return 4 - NEWRR_ERROR;
    }
    return rises * 60.0 * rr->acc_hz / (last - first);
}

JNIEXPORT jdouble JNICALL Java_com_brirotro_sdk_core_rr_NewRR_newrr_1append_1ecg(JNIEnv *env, jclass cls, jint handle,
        jdoubleArray ecg, jint ecg_length, jintArray rwl, jint rwl_length, jint acc_hz,
        jintArray acc_x, jintArray acc_y, jintArray acc_z) {
    struct newrr *rr = newrr_get(handle);
    if (rr == NULL || acc_hz <= 0 || acc_hz > NEWRR_MAX_ACC) {
        return -1 - NEWRR_ERROR;
    }
    /* A change of the acceleration rate starts the window anew. */
    if (acc_hz != rr->acc_hz) {
        rr->acc_hz = acc_hz;
        rr->count = 0;
    }
    int size = NEWRR_SECONDS * acc_hz;
    jintArray arrays[3] = {acc_x, acc_y, acc_z};
    for (int a = 0; a < 3; a++) {
        jint values[NEWRR_MAX_ACC];
        (*env)->GetIntArrayRegion(env, arrays[a], 0, acc_hz, values);
        /* Full: the oldest second leaves the window. */
        int keep = rr->count + acc_hz > size ? size - acc_hz : rr->count;
        memmove(rr->axes[a], rr->axes[a] + rr->count - keep, keep * sizeof(double));
        for (int i = 0; i < acc_hz; i++) {
            rr->axes[a][keep + i] = values[i];
        }
    }
    rr->count = rr->count + acc_hz > size ? size : rr->count + acc_hz;
    if (rr->count < size) {
        return -2 - NEWRR_ERROR;
    }
    double rate = newrr_count(rr);
    if (rate > 0) {
        rr->rates[rr->rate_next] = rate;
        rr->rate_next = (rr->rate_next + 1) % NEWRR_AVERAGE;
        if (rr->rate_count < NEWRR_AVERAGE) {
            rr->rate_count++;
        }
    }
    return rate;
}

/* The mean of the last ten rates, 0 before the first. */
JNIEXPORT jdouble JNICALL Java_com_brirotro_sdk_core_rr_NewRR_newrr_1get_1moving_1average(JNIEnv *env, jclass cls, jint handle) {
    struct newrr *rr = newrr_get(handle);
    if (rr == NULL || rr->rate_count == 0) {
        return 0;
    }
    double sum = 0;
    for (int i = 0; i < rr->rate_count; i++) {
        sum += rr->rates[i];
    }
    return sum / rr->rate_count;
}

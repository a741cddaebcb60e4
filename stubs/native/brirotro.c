/*
 * Stand-in for the ECG patch SDK's native algorithm library "brirotro", which the program loads
 * (loader/NativeLoader) but does not hold. Plain working logic for what the Java callers read:
 * - core/qrs/QRSDetector: R peaks as the highest points of the baseline-removed ECG over half its
 *   maximum, their R-R intervals and heart rate (QrsManager, DenoiseTool, QrsInterceptor);
 * - core/baseline/BaselineFilter: baseline wander removed from three seconds of ECG (BaseLineRemover);
 * - core/hr/HRCalculator: the patch's own R-R intervals checked against the heartbeat range (RriInterceptor);
 * - core/activity/ActivityDetector: movement level of the acceleration (ActivityHandler, ActivityDetector2,
 *   ActivityCalibrationHelper);
 * - core/posture/PostureDetector: posture from the direction of gravity against the calibrated sitting
 *   and lying directions (PostureHandler, PostureCalibrationHelper);
 * - core/ecg/KalmanFilter: a scalar Kalman smoother of the ECG in millivolts (EcgSampleProcessor, ECGFragment);
 * - core/battery/BatteryUtils: charge from the cell voltage by a linear map (battery parsers, DataHandler);
 * - core/crypt/EcgCryptor: the frame key from serial and hardware version, laid out as FrameCrypto.buildKey;
 * - core/rr/NewRR: respiration rate (below);
 * - fi/lorvonix/ete/ETEc: the SDK's ETE engine, a closed engine, as a plain stand-in that never has a result.
 * The Checkme O2 CRC-8 runs in Java (CRC8Java), so loading is all that command/checkmeo2/utils/CRC8 needs.
 * Left out: AES128, reached only for encrypted patches whose firmware the SDK does not support, with a
 * cipher that its callers do not show; and, as no started part of the program calls them, AfibDetector
 * (the afib processor is never built; its models' scores are closed), AlgoDetector (AlgoInterceptor is
 * never built), BloodPressure, HighPassFilter and Acc/EcgCompression (no callers).
 *
 * core/rr/NewRR's respiration rate (breaths a minute): each call brings one second of the patch's
 * ECG, R-wave locations and acceleration (5 or 10 points). This stand-in counts the breaths in the
 * chest's movement alone: over the last 30 s of acceleration it takes the axis that moves most,
 * and counts its rises through the mean (with a margin against noise) as breaths. ECG and R waves
 * are taken and not used. Results as NewRR reads them: the rate, or an error code less 10000
 * (-2: fewer than 30 s held yet, 4: no breathing movement found, -1: no such handle).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NEWRR_HANDLES 16
#define NEWRR_SECONDS 30
#define NEWRR_MAX_ACC 10
#define NEWRR_AVERAGE 10
#define NEWRR_ERROR 10000.0

/* A handle names its slot and its allocation, so a handle released twice (a chain is destroyed when
 * it stops and again when it is reset) cannot release the slot's next owner. */
struct newrr {
    int used, handle, hz, cal_rwl, acc_hz, count;
    double axes[3][NEWRR_SECONDS * NEWRR_MAX_ACC];
    double rates[NEWRR_AVERAGE];
    int rate_count, rate_next;
};

static struct newrr newrr_handles[NEWRR_HANDLES];

static int newrr_allocations;

static struct newrr *newrr_get(jint handle) {
    if (handle < 0 || !newrr_handles[handle % NEWRR_HANDLES].used || newrr_handles[handle % NEWRR_HANDLES].handle != handle) {
        return NULL;
    }
    return &newrr_handles[handle % NEWRR_HANDLES];
}

/* A free handle, or -1 when all are taken. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_core_rr_NewRR_newrr_1new(JNIEnv *env, jclass cls) {
    for (int i = 0; i < NEWRR_HANDLES; i++) {
        if (!newrr_handles[i].used) {
            memset(&newrr_handles[i], 0, sizeof(struct newrr));
            newrr_handles[i].used = 1;
            newrr_handles[i].handle = ++newrr_allocations % (0x7fffffff / NEWRR_HANDLES) * NEWRR_HANDLES + i;
            return newrr_handles[i].handle;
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

/* ---- core/qrs/QRSDetector ------------------------------------------------------------------------
 * Each call brings one second of ECG (size points, so size is the rate). The detector holds the
 * second before and finds the R peaks of that second, looking into the new one: the highest points
 * of the baseline-removed signal that reach half the window's highest, at least a refractory time
 * (250 ms, 125 ms with double_growth) apart. rwl: their places in that second (-1 after the last);
 * rri: the intervals (ms) that end at them (0 after the last, none across a gap over 2.5 s); HR: 60000
 * over the mean of the last eight intervals (-401 before the first); rMSSD over the same intervals;
 * ecg: the new second denoised. snr and noise are not measured (0). code -1: no detector or no data. */

#define QRS_MAX 1024
#define QRS_SLOTS 5
#define QRS_KEPT 8

/* A detector's handle is its address: QrsInterceptor keeps a detector that has worked, a new one
 * comes with each chain. */
struct qrs {
    int count;
    int prev[QRS_MAX];
    long long base, last_peak;
    double intervals[QRS_KEPT];
    int interval_count;
};

static struct qrs *qrs_get(jlong handle) {
    return handle > 0 ? (struct qrs *) (intptr_t) handle : NULL;
}

static jlong qrs_new(void) {
    struct qrs *q = calloc(1, sizeof(struct qrs));
    if (q == NULL) {
        return -1;
    }
    q->last_peak = -1;
    return (jlong) (intptr_t) q;
}

JNIEXPORT jlong JNICALL Java_com_brirotro_sdk_core_qrs_QRSDetector_hr_1create(JNIEnv *env, jobject obj) {
    return qrs_new();
}

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_qrs_QRSDetector_hr_1destroy(JNIEnv *env, jobject obj, jlong handle) {
    free(qrs_get(handle));
}

/* Forgets the held second, the last peak and the intervals; with no detector, a new one. */
JNIEXPORT jlong JNICALL Java_com_brirotro_sdk_core_qrs_QRSDetector_hr_1clear(JNIEnv *env, jobject obj, jlong handle) {
    struct qrs *q = qrs_get(handle);
    if (q == NULL) {
        return qrs_new();
    }
    memset(q, 0, sizeof(struct qrs));
    q->last_peak = -1;
    return handle;
}

/* A three-point mean; the ends stay. */
static void qrs_denoise(const jint *in, jint *out, int n) {
    for (int i = 0; i < n; i++) {
        out[i] = (i == 0 || i == n - 1) ? in[i] : (in[i - 1] + in[i] + in[i + 1]) / 3;
    }
}

JNIEXPORT jintArray JNICALL Java_com_brirotro_sdk_core_qrs_QRSDetector_hr_1denoise(JNIEnv *env, jobject obj, jlong handle,
        jintArray raw, jint size) {
    int n = size < (*env)->GetArrayLength(env, raw) ? size : (*env)->GetArrayLength(env, raw);
    if (n < 0) {
        n = 0;
    }
    jint *in = (*env)->GetIntArrayElements(env, raw, NULL);
    jint *out = malloc((n + 1) * sizeof(jint));
    qrs_denoise(in, out, n);
    (*env)->ReleaseIntArrayElements(env, raw, in, JNI_ABORT);
    jintArray result = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, result, 0, n, out);
    free(out);
    return result;
}

static jintArray qrs_ints(JNIEnv *env, const jint *values, int n) {
    jintArray array = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, array, 0, n, values);
    return array;
}

JNIEXPORT jobject JNICALL Java_com_brirotro_sdk_core_qrs_QRSDetector_hr_1calculate(JNIEnv *env, jobject obj, jlong handle,
        jintArray raw, jint double_growth, jint size) {
    jclass cls = (*env)->FindClass(env, "com/brirotro/sdk/core/qrs/QRSResult");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), 0);
    struct qrs *q = qrs_get(handle);
    int n = size < (*env)->GetArrayLength(env, raw) ? size : (*env)->GetArrayLength(env, raw);
    if (q == NULL || n <= 0 || n > QRS_MAX) {
        (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "code", "I"), -1);
        return result;
    }
    jint cur[QRS_MAX], denoised[QRS_MAX], rwl[QRS_SLOTS], rri[QRS_SLOTS];
    (*env)->GetIntArrayRegion(env, raw, 0, n, cur);
    for (int i = 0; i < QRS_SLOTS; i++) {
        rwl[i] = -1;
        rri[i] = 0;
    }
    if (q->count == n) {
        /* The two seconds, less their mean over 100 ms on each side. */
        double h[2 * QRS_MAX], max = 0;
        int w = 2 * n, r = n / 10 > 0 ? n / 10 : 1, refractory = double_growth ? n / 8 : n / 4;
        for (int i = 0; i < w; i++) {
            double sum = 0;
            int from = i - r < 0 ? 0 : i - r, to = i + r >= w ? w - 1 : i + r;
            for (int j = from; j <= to; j++) {
                sum += j < n ? q->prev[j] : cur[j - n];
            }
            h[i] = (i < n ? q->prev[i] : cur[i - n]) - sum / (to - from + 1);
            if (h[i] > max) {
                max = h[i];
            }
        }
        int found = 0;
        for (int i = 0; i < n && max > 0; i++) {
            int peak = h[i] >= max / 2;
            for (int j = i - refractory; peak && j <= i + refractory; j++) {
                if (j >= 0 && j < w && j != i && (h[j] > h[i] || (h[j] == h[i] && j < i))) {
                    peak = 0;
                }
            }
            if (!peak || (q->last_peak >= 0 && q->base + i - q->last_peak < refractory)) {
                continue;
            }
            if (q->last_peak >= 0) {
                double interval = (q->base + i - q->last_peak) * 1000.0 / n;
                if (interval <= 2500) {
                    if (found < QRS_SLOTS) {
                        int k = 0;
                        while (k < QRS_SLOTS && rri[k] != 0) {
                            k++;
                        }
                        if (k < QRS_SLOTS) {
                            rri[k] = (jint) lround(interval);
                        }
                    }
                    if (q->interval_count == QRS_KEPT) {
                        memmove(q->intervals, q->intervals + 1, (QRS_KEPT - 1) * sizeof(double));
                        q->interval_count--;
                    }
                    q->intervals[q->interval_count++] = interval;
                }
            }
            if (found < QRS_SLOTS) {
                rwl[found++] = i;
            }
            q->last_peak = q->base + i;
        }
    } else {
        /* A first second, or a new rate: nothing held to look at yet. */
        q->last_peak = -1;
        q->interval_count = 0;
    }
    memcpy(q->prev, cur, n * sizeof(jint));
    q->count = n;
    q->base += n;

    jint hr = -401, rmssd = 0;
    if (q->interval_count > 0) {
        double sum = 0, squares = 0;
        for (int i = 0; i < q->interval_count; i++) {
            sum += q->intervals[i];
            if (i > 0) {
                squares += (q->intervals[i] - q->intervals[i - 1]) * (q->intervals[i] - q->intervals[i - 1]);
            }
        }
        hr = (jint) lround(60000.0 * q->interval_count / sum);
        if (q->interval_count > 1) {
            rmssd = (jint) lround(sqrt(squares / (q->interval_count - 1)));
        }
    }
    qrs_denoise(cur, denoised, n);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "HR", "I"), hr);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "rMSSD", "I"), rmssd);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "rwl", "[I"), qrs_ints(env, rwl, QRS_SLOTS));
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "rri", "[I"), qrs_ints(env, rri, QRS_SLOTS));
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "ecg", "[I"), qrs_ints(env, denoised, n));
    return result;
}

/* ---- core/baseline/BaselineFilter ----------------------------------------------------------------
 * Three seconds of ECG in; the middle second out, less its mean over one second around each point. */
JNIEXPORT jdoubleArray JNICALL Java_com_brirotro_sdk_core_baseline_BaselineFilter_filter(JNIEnv *env, jclass cls, jdoubleArray ecg) {
    int length = (*env)->GetArrayLength(env, ecg), n = length / 3;
    jdouble *in = (*env)->GetDoubleArrayElements(env, ecg, NULL);
    jdouble *out = malloc((n + 1) * sizeof(jdouble));
    for (int i = 0; i < n; i++) {
        double sum = 0;
        for (int j = n + i - n / 2; j <= n + i + n / 2; j++) {
            sum += in[j];
        }
        out[i] = in[n + i] - sum / (2 * (n / 2) + 1);
    }
    (*env)->ReleaseDoubleArrayElements(env, ecg, in, JNI_ABORT);
    jdoubleArray result = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, result, 0, n, out);
    free(out);
    return result;
}

/* ---- core/hr/HRCalculator ------------------------------------------------------------------------
 * The patch's R-R intervals (ms) back, each one outside a heartbeat's range (250 to 2500 ms, 24 to 240
 * beats a minute) set to 0; is_modified when any was. An instance keeps its last result. */

#define HR_HANDLES 16

static struct {
    int used;
    jint rri[64];
    int count, modified;
} hr_handles[HR_HANDLES];

static jobject hr_result(JNIEnv *env, int h) {
    jclass cls = (*env)->FindClass(env, "com/brirotro/sdk/core/hr/HRResult");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    int count = h >= 0 ? hr_handles[h].count : 0;
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "dest_rri", "[I"),
            qrs_ints(env, h >= 0 ? hr_handles[h].rri : NULL, count));
    (*env)->SetBooleanField(env, result, (*env)->GetFieldID(env, cls, "is_modified", "Z"), h >= 0 && hr_handles[h].modified);
    return result;
}

static int hr_get(jlong handle) {
    return handle >= 0 && handle < HR_HANDLES && hr_handles[handle].used ? (int) handle : -1;
}

JNIEXPORT jlong JNICALL Java_com_brirotro_sdk_core_hr_HRCalculator_newInstance(JNIEnv *env, jobject obj) {
    for (int i = 0; i < HR_HANDLES; i++) {
        if (!hr_handles[i].used) {
            memset(&hr_handles[i], 0, sizeof(hr_handles[i]));
            hr_handles[i].used = 1;
            return i;
        }
    }
    return -1;
}

JNIEXPORT jobject JNICALL Java_com_brirotro_sdk_core_hr_HRCalculator_calculate_1hr_1from_1rri(JNIEnv *env, jobject obj,
        jlong handle, jintArray rri) {
    int h = hr_get(handle);
    if (h < 0) {
        return hr_result(env, -1);
    }
    int count = (*env)->GetArrayLength(env, rri);
    hr_handles[h].count = count < 64 ? count : 64;
    hr_handles[h].modified = 0;
    (*env)->GetIntArrayRegion(env, rri, 0, hr_handles[h].count, hr_handles[h].rri);
    for (int i = 0; i < hr_handles[h].count; i++) {
        jint value = hr_handles[h].rri[i];
        if (value != 0 && (value < 250 || value > 2500)) {
            hr_handles[h].rri[i] = 0;
            hr_handles[h].modified = 1;
        }
    }
    return hr_result(env, h);
}

static void hr_clear(jlong handle) {
    int h = hr_get(handle);
    if (h >= 0) {
        hr_handles[h].count = 0;
        hr_handles[h].modified = 0;
    }
}

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_hr_HRCalculator_clear_1inst_1params(JNIEnv *env, jobject obj, jlong handle) {
    hr_clear(handle);
}

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_hr_HRCalculator_clear_1inst_1next_1time(JNIEnv *env, jobject obj, jlong handle) {
    hr_clear(handle);
}

JNIEXPORT jobject JNICALL Java_com_brirotro_sdk_core_hr_HRCalculator_getCurrentResult(JNIEnv *env, jobject obj, jlong handle) {
    return hr_result(env, hr_get(handle));
}

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_hr_HRCalculator_releaseInstance(JNIEnv *env, jobject obj, jlong handle) {
    int h = hr_get(handle);
    if (h >= 0) {
        hr_handles[h].used = 0;
    }
}

/* ---- core/activity/ActivityDetector --------------------------------------------------------------
 * Movement: the standard deviation of the acceleration's magnitude (in g) over the window. */

#define ACTIVITY_REST 0.006 /* ActivityDetector2.DEFAULT_CALIBRATION, the rest level when none is set */

static double activity_movement(const double *x, const double *y, const double *z, int n) {
    double sum = 0, squares = 0;
    for (int i = 0; i < n; i++) {
        double m = sqrt(x[i] * x[i] + y[i] * y[i] + z[i] * z[i]);
        sum += m;
        squares += m * m;
    }
    double mean = n > 0 ? sum / n : 0, var = n > 0 ? squares / n - mean * mean : 0;
    return var > 0 ? sqrt(var) : 0;
}

static double *activity_doubles(JNIEnv *env, jarray array, int n, int is_float) {
    double *values = malloc((n + 1) * sizeof(double));
    if (is_float) {
        jfloat *f = (*env)->GetFloatArrayElements(env, array, NULL);
        for (int i = 0; i < n; i++) {
            values[i] = f[i];
        }
        (*env)->ReleaseFloatArrayElements(env, array, f, JNI_ABORT);
    } else {
        (*env)->GetDoubleArrayRegion(env, array, 0, n, values);
    }
    return values;
}

static double activity_of(JNIEnv *env, jarray ax, jarray ay, jarray az, int n, int is_float) {
    double *x = activity_doubles(env, ax, n, is_float), *y = activity_doubles(env, ay, n, is_float),
            *z = activity_doubles(env, az, n, is_float);
    double movement = activity_movement(x, y, z, n);
    free(x);
    free(y);
    free(z);
    return movement;
}

/* Activity when the window moves more than the rest level; the ECG is taken and not used. */
JNIEXPORT jboolean JNICALL Java_com_brirotro_sdk_core_activity_ActivityDetector_detectActivity(JNIEnv *env, jclass cls,
        jfloatArray x, jfloatArray y, jfloatArray z, jshortArray ecg) {
    return activity_of(env, x, y, z, (*env)->GetArrayLength(env, x), 1) > ACTIVITY_REST;
}

/* score: the movement in rest levels (the calibration); level No up to 1, Low up to 4, High above. */
JNIEXPORT jobject JNICALL Java_com_brirotro_sdk_core_activity_ActivityDetector_detectActivityNew(JNIEnv *env, jclass cls,
        jdouble calibration, jdoubleArray x, jdoubleArray y, jdoubleArray z, jint count, jint acc_hz) {
    int n = count < (*env)->GetArrayLength(env, x) ? count : (*env)->GetArrayLength(env, x);
    double movement = activity_of(env, x, y, z, n, 0);
    double score = calibration > 0 ? movement / calibration : (movement > 0 ? 100 : 0);
    const char *level = score <= 1 ? "No" : (score <= 4 ? "Low" : "High");
    jclass result_cls = (*env)->FindClass(env, "com/brirotro/sdk/core/activity/ActivityResult");
    jclass level_cls = (*env)->FindClass(env, "com/brirotro/sdk/core/activity/ActivityResult$Level");
    jobject result = (*env)->NewObject(env, result_cls, (*env)->GetMethodID(env, result_cls, "<init>", "()V"));
    jobject level_value = (*env)->GetStaticObjectField(env, level_cls,
            (*env)->GetStaticFieldID(env, level_cls, level, "Lcom/brirotro/sdk/core/activity/ActivityResult$Level;"));
    (*env)->SetBooleanField(env, result, (*env)->GetFieldID(env, result_cls, "activity", "Z"), score > 1);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, result_cls, "level",
            "Lcom/brirotro/sdk/core/activity/ActivityResult$Level;"), level_value);
    (*env)->SetDoubleField(env, result, (*env)->GetFieldID(env, result_cls, "score", "D"), score);
    return result;
}

/* The rest level of a still wearer: half as much again as the most movement of any ten seconds. */
JNIEXPORT jdouble JNICALL Java_com_brirotro_sdk_core_activity_ActivityDetector_calibration(JNIEnv *env, jclass cls,
        jdoubleArray ax, jdoubleArray ay, jdoubleArray az, jint count, jint acc_hz) {
    int n = count < (*env)->GetArrayLength(env, ax) ? count : (*env)->GetArrayLength(env, ax);
    int window = acc_hz > 0 && 10 * acc_hz < n ? 10 * acc_hz : n, step = acc_hz > 0 ? acc_hz : window;
    double *x = activity_doubles(env, ax, n, 0), *y = activity_doubles(env, ay, n, 0), *z = activity_doubles(env, az, n, 0);
    double most = 0;
    for (int start = 0; window > 0 && start + window <= n; start += step) {
        double movement = activity_movement(x + start, y + start, z + start, window);
        if (movement > most) {
            most = movement;
        }
    }
    free(x);
    free(y);
    free(z);
    return most * 1.5;
}

/* ---- core/posture/PostureDetector ----------------------------------------------------------------
 * Gravity is the window's mean acceleration; calibrations hold its direction (a unit vector x, y, z)
 * while sitting and while lying. Results are PostureState ordinals: 0 (calculating) while no sitting
 * direction is known, else 3 (sitting) or 4 (lying), whichever calibrated direction is nearer; with the
 * sitting one alone, sitting within 45 degrees of it. */

#define POSTURE_HANDLES 32
#define POSTURE_CALCULATING 0
#define POSTURE_SITTING 3
#define POSTURE_LYING 4

static struct {
    int used, has_sitting, has_lying;
    double sitting[3], lying[3];
} posture_handles[POSTURE_HANDLES];

static int posture_get(jlong handle) {
    return handle >= 0 && handle < POSTURE_HANDLES && posture_handles[handle].used ? (int) handle : -1;
}

JNIEXPORT jlong JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_create_1posture_1instance(JNIEnv *env, jclass cls) {
    for (int i = 0; i < POSTURE_HANDLES; i++) {
        if (!posture_handles[i].used) {
            memset(&posture_handles[i], 0, sizeof(posture_handles[i]));
            posture_handles[i].used = 1;
            return i;
        }
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_destroy_1posture_1instance(JNIEnv *env, jclass cls, jlong handle) {
    int h = posture_get(handle);
    if (h >= 0) {
        posture_handles[h].used = 0;
    }
}

/* The unit direction of the mean acceleration; 0 when there is none. */
static int posture_gravity(JNIEnv *env, jintArray ax, jintArray ay, jintArray az, int len, double *g) {
    jintArray axes[3] = {ax, ay, az};
    double norm = 0;
    for (int a = 0; a < 3; a++) {
        int n = len < (*env)->GetArrayLength(env, axes[a]) ? len : (*env)->GetArrayLength(env, axes[a]);
        jint *values = (*env)->GetIntArrayElements(env, axes[a], NULL);
        g[a] = 0;
        for (int i = 0; i < n; i++) {
            g[a] += values[i];
        }
        g[a] = n > 0 ? g[a] / n : 0;
        norm += g[a] * g[a];
        (*env)->ReleaseIntArrayElements(env, axes[a], values, JNI_ABORT);
    }
    if (norm <= 0) {
        return 0;
    }
    for (int a = 0; a < 3; a++) {
        g[a] /= sqrt(norm);
    }
    return 1;
}

static jobject posture_param(JNIEnv *env, const char *name, const double *v) {
    jclass cls = (*env)->FindClass(env, name);
    jobject param = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetDoubleField(env, param, (*env)->GetFieldID(env, cls, "x", "D"), v[0]);
    (*env)->SetDoubleField(env, param, (*env)->GetFieldID(env, cls, "y", "D"), v[1]);
    (*env)->SetDoubleField(env, param, (*env)->GetFieldID(env, cls, "z", "D"), v[2]);
    return param;
}

static void posture_read(JNIEnv *env, jobject param, double *v, int *has) {
    if (param == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, param);
    v[0] = (*env)->GetDoubleField(env, param, (*env)->GetFieldID(env, cls, "x", "D"));
    v[1] = (*env)->GetDoubleField(env, param, (*env)->GetFieldID(env, cls, "y", "D"));
    v[2] = (*env)->GetDoubleField(env, param, (*env)->GetFieldID(env, cls, "z", "D"));
    *has = 1;
}

#define POSTURE_SITTING_CLASS "com/brirotro/sdk/core/posture/ParamSitting"
#define POSTURE_LYING_CLASS "com/brirotro/sdk/core/posture/ParamLying"

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_init_1sitting_1param(JNIEnv *env, jclass cls, jlong handle, jobject param) {
    int h = posture_get(handle);
    if (h >= 0) {
        posture_read(env, param, posture_handles[h].sitting, &posture_handles[h].has_sitting);
    }
}

JNIEXPORT void JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_init_1lying_1param(JNIEnv *env, jclass cls, jlong handle, jobject param) {
    int h = posture_get(handle);
    if (h >= 0) {
        posture_read(env, param, posture_handles[h].lying, &posture_handles[h].has_lying);
    }
}

JNIEXPORT jobject JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_update_1sitting_1calibration(JNIEnv *env, jclass cls,
        jlong handle, jintArray x, jintArray y, jintArray z, jint len, jint accuracy) {
    int h = posture_get(handle);
    double g[3];
    if (h < 0 || !posture_gravity(env, x, y, z, len, g)) {
        return NULL;
    }
    memcpy(posture_handles[h].sitting, g, sizeof(g));
    posture_handles[h].has_sitting = 1;
    return posture_param(env, POSTURE_SITTING_CLASS, g);
}

JNIEXPORT jobject JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_update_1lying_1calibration(JNIEnv *env, jclass cls,
        jlong handle, jintArray x, jintArray y, jintArray z, jint len, jint accuracy) {
    int h = posture_get(handle);
    double g[3];
    if (h < 0 || !posture_gravity(env, x, y, z, len, g)) {
        return NULL;
    }
    memcpy(posture_handles[h].lying, g, sizeof(g));
    posture_handles[h].has_lying = 1;
    return posture_param(env, POSTURE_LYING_CLASS, g);
}

JNIEXPORT jobject JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_get_1sitting_1param(JNIEnv *env, jclass cls, jlong handle) {
    int h = posture_get(handle);
    return h >= 0 && posture_handles[h].has_sitting ? posture_param(env, POSTURE_SITTING_CLASS, posture_handles[h].sitting) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_get_1lying_1param(JNIEnv *env, jclass cls, jlong handle) {
    int h = posture_get(handle);
    return h >= 0 && posture_handles[h].has_lying ? posture_param(env, POSTURE_LYING_CLASS, posture_handles[h].lying) : NULL;
}

JNIEXPORT jint JNICALL Java_com_brirotro_sdk_core_posture_PostureDetector_detect_1posture(JNIEnv *env, jclass cls,
        jlong handle, jintArray x, jintArray y, jintArray z, jint len, jint accuracy) {
    int h = posture_get(handle);
    double g[3];
    if (h < 0 || !posture_handles[h].has_sitting || !posture_gravity(env, x, y, z, len, g)) {
        return POSTURE_CALCULATING;
    }
    double *s = posture_handles[h].sitting, *l = posture_handles[h].lying;
    double to_sitting = g[0] * s[0] + g[1] * s[1] + g[2] * s[2];
    if (posture_handles[h].has_lying) {
        return to_sitting >= g[0] * l[0] + g[1] * l[1] + g[2] * l[2] ? POSTURE_SITTING : POSTURE_LYING;
    }
    return to_sitting >= sqrt(0.5) ? POSTURE_SITTING : POSTURE_LYING;
}

/* ---- core/ecg/KalmanFilter -----------------------------------------------------------------------
 * A scalar Kalman smoother (random walk, process and measurement variance 0.01 mV^2). The estimate
 * carries on from the last call while the flag says the data go on; else it starts at the first point. */

static double kalman_estimate, kalman_variance;
static int kalman_started;

JNIEXPORT jfloatArray JNICALL Java_com_brirotro_sdk_core_ecg_KalmanFilter_filterEcg(JNIEnv *env, jclass cls, jfloatArray series,
        jboolean go_on) {
    int n = (*env)->GetArrayLength(env, series);
    jfloat *values = (*env)->GetFloatArrayElements(env, series, NULL);
    jfloat *out = malloc((n + 1) * sizeof(jfloat));
    if (!go_on || !kalman_started) {
        kalman_started = 0;
    }
    for (int i = 0; i < n; i++) {
        if (!kalman_started) {
            kalman_estimate = values[i];
            kalman_variance = 0.01;
            kalman_started = 1;
        } else {
            kalman_variance += 0.01;
            double gain = kalman_variance / (kalman_variance + 0.01);
            kalman_estimate += gain * (values[i] - kalman_estimate);
            kalman_variance *= 1 - gain;
        }
        out[i] = (jfloat) kalman_estimate;
    }
    (*env)->ReleaseFloatArrayElements(env, series, values, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, result, 0, n, out);
    free(out);
    return result;
}

/* ---- core/battery/BatteryUtils -------------------------------------------------------------------
 * Charge in percent from the cell voltage (mV): 3400 mV empty to 4200 mV full (dataparser.battery.Battery's
 * range), linear between; a finished charge is full. Temperature or product type is taken and not used. */
JNIEXPORT jint JNICALL Java_com_brirotro_sdk_core_battery_BatteryUtils_calculatePercentage(JNIEnv *env, jclass cls, jint voltage,
        jobject status, jint temperature) {
    if (status != NULL) {
        jclass status_cls = (*env)->GetObjectClass(env, status);
        jstring name = (*env)->CallObjectMethod(env, status, (*env)->GetMethodID(env, status_cls, "name", "()Ljava/lang/String;"));
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        int complete = strcmp(chars, "INCHARGING_COMPLETE") == 0;
        (*env)->ReleaseStringUTFChars(env, name, chars);
        if (complete) {
            return 100;
        }
    }
    if (voltage <= 3400) {
        return 0;
    }
    return voltage >= 4200 ? 100 : (voltage - 3400) * 100 / 800;
}

/* ---- core/crypt/EcgCryptor -----------------------------------------------------------------------
 * The 16-byte frame key: the serial's first 14 bytes (0-padded) and the 2-byte hardware version ("0" as
 * "00"), the layout of FrameCrypto.buildKey. */
JNIEXPORT jbyteArray JNICALL Java_com_brirotro_sdk_core_crypt_EcgCryptor_getKeyBytes(JNIEnv *env, jclass cls, jstring sn, jstring hw) {
    jbyte key[16];
    memset(key, 0, sizeof(key));
    if (sn != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, sn, NULL);
        size_t length = strlen(chars);
        memcpy(key, chars, length < 14 ? length : 14);
        (*env)->ReleaseStringUTFChars(env, sn, chars);
    }
    if (hw != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, hw, NULL);
        if (strcmp(chars, "0") == 0) {
            key[14] = key[15] = '0';
        } else {
            size_t length = strlen(chars);
            memcpy(key + 14, chars, length < 2 ? length : 2);
        }
        (*env)->ReleaseStringUTFChars(env, hw, chars);
    }
    jbyteArray result = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, result, 0, 16, key);
    return result;
}

/* ---- fi/lorvonix/ete/ETEc ------------------------------------------------------------------------
 * The ETE energy and training engine that the SDK's ETEManager drives, a closed engine: this stand-in
 * takes the parameters and the input (1, done) and never has a result (GetResult 0), which the
 * manager reads as nothing to hand on. */
static jlong ete_instances;

JNIEXPORT jlong JNICALL Java_fi_lorvonix_ete_ETEc_createInstance(JNIEnv *env, jclass cls) {
    return ++ete_instances;
}

JNIEXPORT jint JNICALL Java_fi_lorvonix_ete_ETEc_AnalyzerStruct(JNIEnv *env, jclass cls, jobject input, jlong instance) {
    return 1;
}

JNIEXPORT jint JNICALL Java_fi_lorvonix_ete_ETEc_SetParameters(JNIEnv *env, jclass cls, jobject vars, jint mode, jlong instance) {
    return 1;
}

JNIEXPORT jint JNICALL Java_fi_lorvonix_ete_ETEc_GetResult(JNIEnv *env, jclass cls, jobject results, jlong instance) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_fi_lorvonix_ete_ETEc_ETEVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in");
}

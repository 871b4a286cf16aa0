/*
 * Stand-in for libocal_camera, the native library behind NativeUsbBridge, and for the camera it
 * drives. The real library sends UVC requests, decodes frames and draws them into the Surface; this
 * one simulates a single camera so that the app runs off a device: it checks its inputs, keeps the
 * stream's size and start time, and holds the values of the controls that the camera supports.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#define CONTROL_COUNT 5

/* Indexed by control id - 1, in NativeUsbBridge's numbering; the focus slot is unsupported. */
static const struct {
    int supported;
    int minimum;
    int maximum;
} controls[CONTROL_COUNT] = {
    {1, -64, 64},   /* brightness */
    {1, 0, 100},    /* contrast */
    {1, 1, 5000},   /* exposure, in 100 microsecond units */
    {1, 0, 100},    /* gain */
    {0, 0, 0},      /* focus: this camera has a fixed focus */
};

static int values[CONTROL_COUNT] = {0, 32, 156, 0, 0};
static int streaming;
static int streamWidth;
static int streamHeight;
static struct timespec streamStart;

static jstring text(JNIEnv *env, const char *format, int first, int second, int third) {
    char line[160];
    snprintf(line, sizeof line, format, first, second, third);
    return (*env)->NewStringUTF(env, line);
}

/* Answers the index of a control that can be read or written now, or -1. */
static int usableControl(jint control) {
    if (!streaming || control < 1 || control > CONTROL_COUNT || !controls[control - 1].supported) {
        return -1;
    }
    return control - 1;
}

JNIEXPORT jstring JNICALL Java_com_eldefen_camera_NativeUsbBridge_nativeBuildInfo(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "ocal_camera stand-in (stubs/ocal_camera.c), built " __DATE__ " " __TIME__);
}

JNIEXPORT jstring JNICALL Java_com_eldefen_camera_NativeUsbBridge_probeAuthorizedDevice(
        JNIEnv *env, jclass type, jint fileDescriptor) {
    if (fileDescriptor < 0) {
        return NULL;
    }
    return text(env, "simulated UVC camera on fd %d, %d controls", fileDescriptor, CONTROL_COUNT, 0);
}

JNIEXPORT jstring JNICALL Java_com_eldefen_camera_NativeUsbBridge_startPreview(
        JNIEnv *env, jclass type, jint fileDescriptor, jobject surface, jint width, jint height) {
    if (fileDescriptor < 0) {
        return text(env, "invalid file descriptor %d", fileDescriptor, 0, 0);
    }
    if (surface == NULL) {
        return (*env)->NewStringUTF(env, "no surface to draw into");
    }
    if (width <= 0 || height <= 0) {
        return text(env, "invalid stream size %dx%d", width, height, 0);
    }
    streamWidth = width;
    streamHeight = height;
    clock_gettime(CLOCK_MONOTONIC, &streamStart);
    streaming = 1;
    return NULL;
}

JNIEXPORT void JNICALL Java_com_eldefen_camera_NativeUsbBridge_stopPreview(JNIEnv *env, jclass type) {
    streaming = 0;
}

JNIEXPORT jstring JNICALL Java_com_eldefen_camera_NativeUsbBridge_previewStats(JNIEnv *env, jclass type) {
    if (!streaming) {
        return (*env)->NewStringUTF(env, "no preview stream");
    }
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return text(env, "streaming %dx%d for %d s", streamWidth, streamHeight, (int) (now.tv_sec - streamStart.tv_sec));
}

JNIEXPORT jintArray JNICALL Java_com_eldefen_camera_NativeUsbBridge_controlInfo(JNIEnv *env, jclass type, jint control) {
    int index = usableControl(control);
    if (index < 0) {
        return NULL;
    }
    jint info[3] = {controls[index].minimum, controls[index].maximum, values[index]};
    jintArray result = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, result, 0, 3, info);
    return result;
}

JNIEXPORT jint JNICALL Java_com_eldefen_camera_NativeUsbBridge_setControl(
        JNIEnv *env, jclass type, jint control, jint value) {
    if (!streaming) {
        return -3;
    }
    int index = usableControl(control);
    if (index < 0) {
        return -1;
    }
    if (value < controls[index].minimum || value > controls[index].maximum) {
        return -2;
    }
    values[index] = value;
    return 0;
}

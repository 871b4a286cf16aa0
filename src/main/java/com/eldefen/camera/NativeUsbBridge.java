/*
 * Declares static native entry points into the "ocal_camera" library, plus integer identifiers for
 * the image controls passed to `controlInfo` and `setControl`. The library loads in the static
 * initializer, so it is in place before any native method runs.
 */
package com.eldefen.camera;

import android.view.Surface;

/** JNI boundary for the native camera library. */
public final class NativeUsbBridge {
    public static final int CONTROL_BRIGHTNESS = 1;
    public static final int CONTROL_CONTRAST = 2;
    public static final int CONTROL_EXPOSURE = 3;
    public static final int CONTROL_GAIN = 4;
    public static final int CONTROL_FOCUS = 5;

    static {
        // Throws `UnsatisfiedLinkError` if the library is absent, which fails class initialization
        // and every later use of this class.
        System.loadLibrary("ocal_camera");
    }

    private NativeUsbBridge() {
    }

    public static native String nativeBuildInfo();

    public static native String probeAuthorizedDevice(int fileDescriptor);

    public static native String startPreview(int fileDescriptor, Surface surface, int width, int height);

    public static native void stopPreview();

    public static native String previewStats();

    public static native int[] controlInfo(int control);

    public static native int setControl(int control, int value);
}

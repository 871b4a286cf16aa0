/*
 * Drives MainActivity under Robolectric, with USB devices, permissions, the SurfaceTexture and the
 * native bridge supplied by SimulatedSystem, and asserts on the status line, the views and the
 * stored preferences. Each test starts from a freshly set-up activity and destroys it afterwards.
 * Views are found by their index in the layout built by onCreate: root children 0 to 3 are
 * picture, marker, gesture layer and bar, and bar children 0 to 3 are status, Connect, Controls
 * and Marker, so any change to that order must be mirrored here.
 */
package com.eldefen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Runs each job of the camera screen as a user meets it, with the system simulated. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * A video-class device with no serial, whose product resolves to the 3840x2160 profile.
     */
    private final UsbDevice ocal3 = SimulatedSystem.device("/dev/bus/usb/001/002", "Ocal3", null, UsbConstants.USB_CLASS_VIDEO);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;
    private ViewGroup bar;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the USB manager is already started and the
        // CAMERA permission already requested.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bar = (ViewGroup) root.getChildAt(3);
    }

    @After
    public void destroy() {
        // Destroying the activity runs onDestroy, which stops any preview and closes the USB
        // manager between tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void launchReportsCamerasAndAsksForCameraPermission() {
        assertEquals(activity.getString(R.string.usb_monitor_started, 0), status());
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] permissions = {Manifest.permission.CAMERA};
        // 1 is CAMERA_PERMISSION_REQUEST; both answers reuse it so each status message is checked.
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.camera_permission_granted), status());
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.camera_permission_denied), status());
    }

    @Test
    public void attachedCameraStreamsAtItsProfileSize() {
        SimulatedSystem.attach(ocal3);
        assertEquals(activity.getString(R.string.requesting_usb_permission, UsbCameraManager.describe(ocal3)), status());
        SimulatedSystem.answerPermission(ocal3, true);
        // No SurfaceTexture yet: the stream waits for it.
        assertTrue(status().startsWith(activity.getString(R.string.camera_authorized, "simulated UVC camera")));
        TextureView picture = (TextureView) root.getChildAt(0);
        // Handing over the surface fires onSurfaceTextureAvailable, which starts the stream now
        // that a profile exists.
        SimulatedSystem.handSurface(picture);
        assertEquals("streaming 3840x2160 for 0 s", status());
        // The picture keeps its aspect inside the view, as the marker overlay maps it.
        float[] values = new float[9];
        picture.getTransform(null).getValues(values);
        // fitPicture applies one factor to both axes, so MSCALE_X·width / (MSCALE_Y·height) equals
        // the frame's own 3840 / 2160 ≈ 1.78, whatever the view size.
        assertEquals(3840f / 2160f, values[Matrix.MSCALE_X] * picture.getWidth()
                / (values[Matrix.MSCALE_Y] * picture.getHeight()), 0.01f);
    }

    @Test
    public void unsupportedCameraFromConnectButtonStartsNothing() {
        UsbDevice webcam = SimulatedSystem.device("/dev/bus/usb/001/004", "Webcam", null, UsbConstants.USB_CLASS_VIDEO);
        // The webcam is listed without permission, so clicking Connect (bar child 1) goes through
        // the permission request answered below.
        shadowOf(SimulatedSystem.usbManager()).addOrUpdateUsbDevice(webcam, false);
        bar.getChildAt(1).performClick();
        SimulatedSystem.answerPermission(webcam, true);
        SimulatedSystem.handSurface((TextureView) root.getChildAt(0));
        // Even with a surface available, no stream starts for a device without a profile.
        assertEquals(activity.getString(R.string.unsupported_camera_name, "Webcam"), status());
        assertEquals("no preview stream", NativeUsbBridge.previewStats());
    }

    @Test
    public void detachStopsOnlyTheCameraInUse() {
        stream();
        // A different device, so onDetached ignores it and the stream keeps running.
        SimulatedSystem.detach(SimulatedSystem.device("/dev/bus/usb/001/003", "Keyboard", null, UsbConstants.USB_CLASS_HID));
        assertEquals("streaming 3840x2160 for 0 s", NativeUsbBridge.previewStats());
        SimulatedSystem.detach(ocal3);
        assertEquals(activity.getString(R.string.usb_device_detached, UsbCameraManager.describe(ocal3)), status());
        assertEquals("no preview stream", NativeUsbBridge.previewStats());
    }

    @Test
    public void zoomMovesPictureAndMarkerTogetherAndTapTogglesTheBar() {
        // Calls the listener directly to check that both views receive identical values.
        activity.onTransform(2f, 50f, -30f);
        for (View view : new View[] {root.getChildAt(0), root.getChildAt(1)}) {
            assertEquals(2f, view.getScaleY(), 0f);
            assertEquals(50f, view.getTranslationX(), 0f);
            assertEquals(-30f, view.getTranslationY(), 0f);
        }
        View gestures = root.getChildAt(2);
        // Down and up at the same point count as a tap, so two taps hide the bar and then show it
        // again.
        tap(gestures);
        assertEquals(View.GONE, bar.getVisibility());
        tap(gestures);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void backAsksBeforeExiting() {
        activity.onBackPressed();
        // The negative button has a null listener, so the dialog only closes.
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogsRefuseWithoutAStream() {
        // Bar child 2 is Controls and child 3 is Marker; without a stream neither may open a
        // dialog.
        bar.getChildAt(2).performClick();
        assertEquals(activity.getString(R.string.camera_must_be_running), status());
        bar.getChildAt(3).performClick();
        assertEquals(activity.getString(R.string.marker_camera_required), status());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void markerDialogSavesResetsAndCancels() {
        stream();
        // The empty centre Y tests read's fallback to the stored value.
        editMarker("100", "", AlertDialog.BUTTON_POSITIVE);
        MarkerSettings stored = MarkerSettings.load(prefs(), 3840, 2160);
        assertEquals(100, stored.centerX);
        // The empty field keeps the stored value.
        assertEquals(1080, stored.centerY);
        // The overlay's private settings field, read by reflection, shows that Save also redraws
        // with the new value.
        MarkerSettings drawn = ReflectionHelpers.getField(root.getChildAt(1), "settings");
        assertEquals(100, drawn.centerX);

        // Cancel leaves the stored 100 untouched.
        editMarker("5", "5", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(100, MarkerSettings.load(prefs(), 3840, 2160).centerX);

        editMarker("5", "5", AlertDialog.BUTTON_NEUTRAL);
        // Reset stores the defaults, whose centre X for a 3840-wide frame is half of it, 1920.
        assertEquals(1920, MarkerSettings.load(prefs(), 3840, 2160).centerX);
        drawn = ReflectionHelpers.getField(root.getChildAt(1), "settings");
        assertEquals(1920, drawn.centerX);
    }

    @Test
    public void movedControlReadsBackAndFocusIsLeftOut() {
        stream();
        bar.getChildAt(2).performClick();
        List<SeekBar> seekBars = viewsOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), SeekBar.class);
        // Five controls are requested and the simulated camera reports no focus, so four bars
        // appear.
        assertEquals(4, seekBars.size());
        seekBars.get(0).setProgress(10);
        // setProgress fires onProgressChanged, which writes through setControl; reading
        // controlInfo back shows the new current value.
        assertEquals(10, NativeUsbBridge.controlInfo(NativeUsbBridge.CONTROL_BRIGHTNESS)[2]);
    }

    private void stream() {
        // Surface first, then authorization: this takes the path where onAuthorized finds the view
        // available and starts the stream at once.
        SimulatedSystem.handSurface((TextureView) root.getChildAt(0));
        SimulatedSystem.attach(ocal3);
        SimulatedSystem.answerPermission(ocal3, true);
    }

    private void editMarker(String centerX, String centerY, int button) {
        bar.getChildAt(3).performClick();
        List<EditText> fields = viewsOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(centerX);
        fields.get(1).setText(centerY);
        clickLatestDialog(button);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("marker_settings", Context.MODE_PRIVATE);
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Runs whatever the click posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up use the same coordinates, so the gesture layer sees no movement.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private String status() {
        return ((TextView) bar.getChildAt(0)).getText().toString();
    }

    private static <T extends View> List<T> viewsOf(View view, Class<T> type) {
        // Searches depth-first in child order and does not look inside a matching view, so the
        // list follows the order of the form.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(viewsOf(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}

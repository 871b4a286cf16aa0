/*
 * Tests UsbCameraManager, with the test itself as the listener. Each callback is appended to
 * events as a string, so assertions check order and content. Before each test, a video-class
 * camera and an HID keyboard are registered without permission and the manager is started. The
 * simulated system's broadcasts then drive attach, detach and permission answers.
 */
package com.eldefen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Checks device listing, the permission answers and attach and detach handling. */
@RunWith(RobolectricTestRunner.class)
public final class UsbCameraManagerTest implements UsbCameraManager.Listener {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbDevice camera = SimulatedSystem.device("/dev/bus/usb/001/002", "Ocal3", null, UsbConstants.USB_CLASS_VIDEO);
    private final UsbDevice keyboard = SimulatedSystem.device("/dev/bus/usb/001/003", "Keyboard", null, UsbConstants.USB_CLASS_HID);
    /**
     * Holds callbacks in arrival order: status messages as given, device callbacks as a verb
     * followed by the product name.
     */
    private final List<String> events = new ArrayList<>();
    private UsbCameraManager manager;

    @Before
    public void start() {
        // Both devices are added before start, so the device count at start sees them.
        shadowOf(SimulatedSystem.usbManager()).addOrUpdateUsbDevice(camera, false);
        shadowOf(SimulatedSystem.usbManager()).addOrUpdateUsbDevice(keyboard, false);
        manager = new UsbCameraManager(app, this);
        manager.start();
    }

    @After
    public void close() {
        manager.close();
    }

    @Test
    public void startReportsTheNumberOfUvcCameras() {
        // The count is 1 because only the camera exposes the video interface class.
        assertEquals(app.getString(R.string.usb_monitor_started, 1), events.get(0));
    }

    @Test
    public void deviceWithoutVideoInterfaceIsNotRequested() {
        manager.requestPermission(keyboard);
        // The keyboard is rejected with a status message instead of starting a permission request.
        assertEquals(app.getString(R.string.not_uvc_camera), last());
    }

    @Test
    public void deniedOrDevicelessAnswerIsADenial() {
        SimulatedSystem.answerPermission(camera, false);
        assertEquals(app.getString(R.string.usb_permission_denied), last());
        // Clearing events makes the next assertion check that the deviceless answer produces
        // exactly one message.
        events.clear();
        // A granted answer without the device extra must still count as a denial.
        SimulatedSystem.answerPermission(null, true);
        assertEquals(List.of(app.getString(R.string.usb_permission_denied)), events);
    }

    @Test
    public void grantedAnswerOrHeldPermissionOpensTheCamera() {
        manager.requestPermission(camera);
        assertEquals(app.getString(R.string.requesting_usb_permission, UsbCameraManager.describe(camera)), last());
        // This answer also marks the camera as permitted in the shadow manager, which the
        // follow-up request relies on.
        SimulatedSystem.answerPermission(camera, true);
        assertEquals("authorized " + camera.getProductName(), last());
        // With the permission held, a new request opens the camera at once.
        events.clear();
        manager.requestPermission(camera);
        // Exactly one event is expected: no requesting message, only the authorization.
        assertEquals(List.of("authorized Ocal3"), events);
    }

    @Test
    public void onlyUvcAttachesAreReportedButEveryDetachIs() {
        // Attaching the keyboard must produce no attached event, but its detach is reported later.
        SimulatedSystem.attach(keyboard);
        SimulatedSystem.attach(camera);
        assertEquals("attached Ocal3", last());
        assertTrue(events.stream().noneMatch(event -> event.equals("attached Keyboard")));
        SimulatedSystem.detach(keyboard);
        assertEquals("detached Keyboard", last());
        SimulatedSystem.detach(camera);
        assertEquals("detached Ocal3", last());
    }

    private String last() {
        // Assumes at least one event has been recorded; an empty list throws.
        return events.get(events.size() - 1);
    }

    @Override
    public void onStatus(String message) {
        events.add(message);
    }

    @Override
    public void onAttached(UsbDevice device) {
        events.add("attached " + device.getProductName());
    }

    @Override
    public void onDetached(UsbDevice device) {
        events.add("detached " + device.getProductName());
    }

    @Override
    public void onAuthorized(UsbDevice device, UsbDeviceConnection connection) {
        events.add("authorized " + device.getProductName());
    }
}

/*
 * Simulates the Android side of USB camera tests using Robolectric's shadow UsbManager. It builds
 * fake devices, registers or removes them in the shadow manager, and broadcasts attach, detach and
 * permission intents. It also hands a SurfaceTexture to a TextureView. Each broadcast and surface
 * hand-off ends by idling the main looper, so receivers and listeners have already run when the
 * caller continues.
 */
package com.eldefen.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;

/** Plays the Android system's part in tests: USB devices, attach, detach, permission answers and the surface. */
final class SimulatedSystem {
    /**
     * Permission answers are broadcast with this action, limited to the app's own package in
     * answerPermission.
     */
    static final String ACTION_USB_PERMISSION = "com.eldefen.camera.USB_PERMISSION";

    private SimulatedSystem() {
    }

    /**
     * Each device has one configuration holding one interface whose class is interfaceClass, so a
     * test decides whether the device looks like a video camera. Vendor and product ids are fixed,
     * and the serial reader returns the given serial whatever package asks.
     */
    static UsbDevice device(String name, String product, String serial, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "stream", interfaceClass, 2, 0)});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0xEF, 2, 1, "Maker", product, "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    static void attach(UsbDevice device) {
        // The device is registered without permission before the broadcast goes out, so a receiver
        // that lists devices already sees it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static void detach(UsbDevice device) {
        // The device is removed first, so a receiver sees it gone when the detach intent arrives.
        shadowOf(usbManager()).removeUsbDevice(device);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Answers the permission dialog; a null device sends the answer without its device extra. */
    static void answerPermission(UsbDevice device, boolean granted) {
        Intent intent = new Intent(ACTION_USB_PERMISSION)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        if (device != null) {
            // Records the answer on the shadow manager so its permission state agrees with the
            // broadcast.
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        send(intent);
    }

    /** Gives the TextureView the SurfaceTexture that its hardware layer would get on a device. */
    static void handSurface(TextureView view) {
        // Texture name 0 is enough because nothing renders in the test.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The view must already have a surface listener, or this call fails.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the looper runs the queued receivers before returning, so tests can assert right
        // after a call.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

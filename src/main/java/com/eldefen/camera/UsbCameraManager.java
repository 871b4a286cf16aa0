/*
 * Finds attached USB devices with a video-class interface, obtains permission for one, opens it
 * and hands the connection to the `Listener`. `start` registers one receiver for permission,
 * attach and detach broadcasts. `requestPermission` opens at once when permission is already held;
 * otherwise the user's answer arrives as an `ACTION_USB_PERMISSION` broadcast and the device opens
 * there. At most one connection is held: opening another closes the previous one, and detaching
 * the active device closes it. `close` releases the connection and unregisters the receiver, and
 * `start` may then register it again.
 */
package com.eldefen.camera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Enumerates UVC peripherals and owns the Android USB permission lifecycle. */
public final class UsbCameraManager implements AutoCloseable {
    /**
     * Custom action for the permission result, delivered only within this package.
     */
    private static final String ACTION_USB_PERMISSION = "com.eldefen.camera.USB_PERMISSION";

    public interface Listener {
        void onStatus(String message);
        void onAttached(UsbDevice device);
        void onDetached(UsbDevice device);
        void onAuthorized(UsbDevice device, UsbDeviceConnection connection);
    }

    private final Context context;
    private final UsbManager usbManager;
    private final Listener listener;
    /**
     * `activeConnection` and `activeDevice` are set together in `openAuthorizedDevice` and cleared
     * together in `closeActiveConnection`.
     */
    private UsbDeviceConnection activeConnection;
    private UsbDevice activeDevice;
    /**
     * Guards against registering the receiver twice or unregistering it when it is not registered.
     */
    private boolean registered;

    public UsbCameraManager(Context context, Listener listener) {
        // Uses the application context, so registration does not tie this manager to the passed
        // component's lifetime.
        this.context = context.getApplicationContext();
        this.usbManager = Objects.requireNonNull(
                (UsbManager) context.getSystemService(Context.USB_SERVICE),
                "UsbManager unavailable");
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    public void start() {
        // A repeated `start` is ignored and does not report the device count again.
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From Android 13 the export flag must be given. Not-exported stops other apps from
        // sending these actions, while system USB broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
        listener.onStatus(context.getString(R.string.usb_monitor_started, listUvcDevices().size()));
    }

    public List<UsbDevice> listUvcDevices() {
        List<UsbDevice> result = new ArrayList<>();
        // Only devices with at least one video-class interface are kept.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (hasVideoInterface(device)) {
                result.add(device);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public void requestPermission(UsbDevice device) {
        // A null or non-video device only produces a status message.
        if (device == null || !hasVideoInterface(device)) {
            listener.onStatus(context.getString(R.string.not_uvc_camera));
            return;
        }
        if (usbManager.hasPermission(device)) {
            openAuthorizedDevice(device);
            return;
        }
        // The system adds the device and grant extras to this intent, so from Android 12 it must
        // be mutable or those extras are lost.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with `FLAG_UPDATE_CURRENT` means repeated requests reuse the same
        // `PendingIntent`.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                flags);
        listener.onStatus(context.getString(R.string.requesting_usb_permission, describe(device)));
        usbManager.requestPermission(device, pendingIntent);
    }

    private void openAuthorizedDevice(UsbDevice device) {
        // The previous connection is closed first, even for the same device. If opening then
        // fails, no connection remains active.
        closeActiveConnection();
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            listener.onStatus(context.getString(R.string.usb_open_failed, describe(device)));
            return;
        }
        activeDevice = device;
        activeConnection = connection;
        // The listener receives the live connection, but this manager closes it on detach, on the
        // next open or on `close`.
        listener.onAuthorized(device, connection);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = getUsbDevice(intent);
            if (ACTION_USB_PERMISSION.equals(action)) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // A denial, or a grant without a device extra, reports permission denied and opens
                // nothing.
                if (granted && device != null) {
                    openAuthorizedDevice(device);
                } else {
                    listener.onStatus(context.getString(R.string.usb_permission_denied));
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Only video-class devices are reported as attached.
                if (device != null && hasVideoInterface(device)) {
                    listener.onStatus(context.getString(R.string.uvc_device_attached, describe(device)));
                    listener.onAttached(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Closes the connection only when the detached device is the one currently open.
                if (device != null && device.equals(activeDevice)) {
                    closeActiveConnection();
                }
                // Every detached device is passed on, video-class or not.
                if (device != null) {
                    listener.onDetached(device);
                }
            }
        }
    };

    private static boolean hasVideoInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Checks each interface's class, not the device-level class.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    public static String describe(UsbDevice device) {
        String product = device.getProductName();
        // Example: a null product with vendor 255 and product 1 gives "UVC camera [00FF:0001]".
        return (product == null ? "UVC camera" : product)
                + String.format(" [%04X:%04X]", device.getVendorId(), device.getProductId());
    }

    private static UsbDevice getUsbDevice(Intent intent) {
        // On Android 13 and later the typed overload is used; older versions only have the untyped
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private void closeActiveConnection() {
        if (activeConnection != null) {
            activeConnection.close();
        }
        // Both fields are cleared even when nothing was open.
        activeConnection = null;
        activeDevice = null;
    }

    @Override
    public void close() {
        closeActiveConnection();
        // Unregisters only if `start` registered, so `close` can run more than once without error.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}

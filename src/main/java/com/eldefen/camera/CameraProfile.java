/*
 * Maps a USB camera's product name and serial number to one of three fixed camera families, each
 * with a preview width and height. The `UsbDevice` overload reads both strings and still matches
 * on the product alone if the serial throws `SecurityException`. It passes them to the string
 * overload, which trims and lowercases them and tests the families in a fixed order. A null result
 * means nothing matched.
 */
package com.eldefen.camera;

import android.hardware.usb.UsbDevice;

import java.util.Locale;

/** Resolves the camera family from the USB product exposed by the peripheral. */
public final class CameraProfile {
    public final String family;
    public final int width;
    public final int height;

    /**
     * Instances come only from `resolve`, so every profile carries one of the three hard-coded
     * family and size pairs.
     */
    private CameraProfile(String family, int width, int height) {
        this.family = family;
        this.width = width;
        this.height = height;
    }

    public static CameraProfile resolve(UsbDevice device) {
        String product = normalize(device.getProductName());
        String serial = "";
        try {
            serial = normalize(device.getSerialNumber());
        } catch (SecurityException ignored) {
            // The serial number may be unreadable without permission; match on the product alone.
        }
        return resolve(product, serial);
    }

    /**
     * Normalizes again, so callers may pass raw or null strings directly; the first family test
     * that succeeds wins.
     */
    static CameraProfile resolve(String productName, String serialNumber) {
        String product = normalize(productName);
        String serial = normalize(serialNumber);

        // Substring match on the product only, checked before the other families, so a product
        // string that also holds another family's text still resolves here.
        if (product.contains("ocal3") || product.contains("mg-x16") || product.contains("ocal3.5")) {
            return new CameraProfile("Ocal 3 / MG-X16", 3840, 2160);
        }
        // Exact match, on either the product or the serial. For example, a product of " OCAL2.0 "
        // normalizes to "ocal2.0" and yields 3264x2448.
        if (isOcal2(product) || isOcal2(serial)) {
            return new CameraProfile("Ocal 2", 3264, 2448);
        }
        if (product.contains("ocal4.0") || product.contains("ocal4.1") || product.contains("4k hd camera")) {
            return new CameraProfile("Ocal 4", 4000, 3000);
        }
        // No family matched; callers must handle null.
        return null;
    }

    public String resolutionLabel() {
        // For example, the 3264x2448 family gives "3264x2448", the same form `MarkerSettings` uses
        // for its key prefix.
        return width + "x" + height;
    }

    private static boolean isOcal2(String value) {
        return value.equals("ocal2") || value.equals("ocal2.0");
    }

    private static String normalize(String value) {
        // Null becomes "", so the `contains` and `equals` calls never throw. `Locale.ROOT` keeps
        // lowercasing independent of the device language.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}

/*
 * Holds the marker geometry in integer source pixels: centre, three circle radii, cross length,
 * style and angle, stroke width, and an optional offset. Each resolution's values are persisted in
 * `SharedPreferences` under keys prefixed "WIDTHxHEIGHT.". `load` builds the defaults first. If
 * the stored `configVersion` is below `CONFIG_VERSION`, including when it is absent, `load` writes
 * those defaults back and returns them. Otherwise it reads each key, falling back to the default
 * value. `save` writes every field plus the version through `apply`.
 */
package com.eldefen.camera;

import android.content.SharedPreferences;

/** Per-resolution marker state stored in shared preferences. */
public final class MarkerSettings {
    /**
     * Raising this value makes `load` reset every stored resolution to defaults the next time it
     * is read.
     */
    private static final int CONFIG_VERSION = 2;

    public int centerX;
    public int centerY;
    public int blueRadius;
    public int redRadius;
    public int greenRadius;
    public int crossLength;
    /**
     * 0 draws a rotated cross and 1 draws three spokes; `load` clamps stored values into 0..1.
     */
    public int bracketStyle;
    public int strokeWidth;
    /**
     * Tenths of a degree, as interpreted by `MarkerOverlayView`.
     */
    public int crossAngle;
    public int offsetX;
    public int offsetY;
    public boolean offsetEnabled;

    public static MarkerSettings defaults(int width, int height) {
        MarkerSettings value = new MarkerSettings();
        // The default center is the frame's center, capped at (2000,1500). A 4000x3000 source gives
        // (2000,1500), while 1920x1080 gives (960,540).
        value.centerX = Math.min(2000, width / 2);
        value.centerY = Math.min(1500, height / 2);
        // Radii, cross length and stroke width are fixed source-pixel values and do not scale with
        // the frame size.
        value.blueRadius = 600;
        value.redRadius = 500;
        value.greenRadius = 400;
        value.crossLength = 600;
        value.bracketStyle = 0;
        value.strokeWidth = 5;
        value.crossAngle = 0;
        value.offsetX = 0;
        value.offsetY = 0;
        value.offsetEnabled = false;
        return value;
    }

    public static MarkerSettings load(SharedPreferences prefs, int width, int height) {
        MarkerSettings value = defaults(width, height);
        // For example, 3840x2160 gives keys such as "3840x2160.centerX", so each resolution keeps
        // its own settings.
        String prefix = width + "x" + height + ".";
        // A missing version reads as 0, so the first load for a new resolution also stores the
        // defaults.
        if (prefs.getInt(prefix + "configVersion", 0) < CONFIG_VERSION) {
            // Settings from an older config version are replaced with the defaults.
            value.save(prefs, width, height);
            return value;
        }
        value.centerX = prefs.getInt(prefix + "centerX", value.centerX);
        value.centerY = prefs.getInt(prefix + "centerY", value.centerY);
        value.blueRadius = prefs.getInt(prefix + "blueRadius", value.blueRadius);
        value.redRadius = prefs.getInt(prefix + "redRadius", value.redRadius);
        value.greenRadius = prefs.getInt(prefix + "greenRadius", value.greenRadius);
        value.crossLength = prefs.getInt(prefix + "crossLength", value.crossLength);
        // Out-of-range stored values are pulled back: 5 becomes 1 and -3 becomes 0.
        value.bracketStyle = Math.max(0, Math.min(1, prefs.getInt(prefix + "bracketStyle", value.bracketStyle)));
        value.strokeWidth = prefs.getInt(prefix + "strokeWidth", value.strokeWidth);
        // The literal 0 and false fallbacks match what `defaults` sets for these fields.
        value.crossAngle = prefs.getInt(prefix + "crossAngle", 0);
        value.offsetX = prefs.getInt(prefix + "offsetX", 0);
        value.offsetY = prefs.getInt(prefix + "offsetY", 0);
        value.offsetEnabled = prefs.getBoolean(prefix + "offsetEnabled", false);
        return value;
    }

    public void save(SharedPreferences prefs, int width, int height) {
        String prefix = width + "x" + height + ".";
        // `apply` updates the in-memory preferences at once and writes to disk in the background,
        // so a `load` right after sees the new values.
        prefs.edit()
                .putInt(prefix + "configVersion", CONFIG_VERSION)
                .putInt(prefix + "centerX", centerX)
                .putInt(prefix + "centerY", centerY)
                .putInt(prefix + "blueRadius", blueRadius)
                .putInt(prefix + "redRadius", redRadius)
                .putInt(prefix + "greenRadius", greenRadius)
                .putInt(prefix + "crossLength", crossLength)
                .putInt(prefix + "bracketStyle", bracketStyle)
                .putInt(prefix + "strokeWidth", strokeWidth)
                .putInt(prefix + "crossAngle", crossAngle)
                .putInt(prefix + "offsetX", offsetX)
                .putInt(prefix + "offsetY", offsetY)
                .putBoolean(prefix + "offsetEnabled", offsetEnabled)
                .apply();
    }
}

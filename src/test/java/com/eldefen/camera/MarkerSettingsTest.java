/*
 * Checks the defaults of MarkerSettings and its storage in a plain SharedPreferences file, reading
 * raw keys where the storage format matters. Keys take the form "WxH.name", so values saved for
 * one frame size do not appear for another.
 */
package com.eldefen.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Checks the marker defaults and their storage per resolution. */
@RunWith(RobolectricTestRunner.class)
public final class MarkerSettingsTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);

    @Test
    public void defaultCentreIsTheFrameCentreCappedAt2000x1500() {
        // 1920x1080 stays under the cap, so the centre is simply half of each side.
        MarkerSettings hd = MarkerSettings.defaults(1920, 1080);
        assertEquals(960, hd.centerX);
        assertEquals(540, hd.centerY);
        // 4000x3000 halves to exactly 2000x1500, the cap values.
        MarkerSettings large = MarkerSettings.defaults(4000, 3000);
        assertEquals(2000, large.centerX);
        assertEquals(1500, large.centerY);
    }

    @Test
    public void firstLoadWritesTheDefaultsBackWithTheVersion() {
        MarkerSettings.load(prefs, 1920, 1080);
        // The first load writes the defaults back with configVersion 2, so the keys exist after a
        // single read.
        assertEquals(2, prefs.getInt("1920x1080.configVersion", 0));
        assertEquals(960, prefs.getInt("1920x1080.centerX", 0));
    }

    @Test
    public void savedValuesComeBackForTheirResolutionOnly() {
        MarkerSettings value = MarkerSettings.defaults(3840, 2160);
        value.centerX = 100;
        value.crossAngle = 450;
        value.offsetY = -20;
        value.offsetEnabled = true;
        value.save(prefs, 3840, 2160);

        MarkerSettings loaded = MarkerSettings.load(prefs, 3840, 2160);
        assertEquals(100, loaded.centerX);
        assertEquals(450, loaded.crossAngle);
        assertEquals(-20, loaded.offsetY);
        assertEquals(true, loaded.offsetEnabled);
        // Nothing was saved for 4000x3000, so it gets its default centre 2000.
        assertEquals(2000, MarkerSettings.load(prefs, 4000, 3000).centerX);
    }

    @Test
    public void storedBracketStyleIsClampedTo0Or1() {
        MarkerSettings.defaults(1920, 1080).save(prefs, 1920, 1080);
        // Out-of-range values are written directly into the preferences, bypassing save. load
        // brings 7 down to 1 and -3 up to 0, which keeps the dialog's index into its two radio
        // buttons in range.
        prefs.edit().putInt("1920x1080.bracketStyle", 7).commit();
        assertEquals(1, MarkerSettings.load(prefs, 1920, 1080).bracketStyle);
        prefs.edit().putInt("1920x1080.bracketStyle", -3).commit();
        assertEquals(0, MarkerSettings.load(prefs, 1920, 1080).bracketStyle);
    }
}

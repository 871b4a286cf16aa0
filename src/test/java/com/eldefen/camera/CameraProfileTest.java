/*
 * Checks CameraProfile.resolve(product, serial) against the family name and frame size it reports.
 * Matching ignores case and surrounding spaces, a serial alone identifies only Ocal 2, Ocal 3
 * takes precedence over Ocal 2 and Ocal 2 over Ocal 4, and a name matching nothing gives null.
 */
package com.eldefen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Checks which family and frame size each USB product name resolves to. */
public final class CameraProfileTest {
    @Test
    public void eachFamilyResolvesWithItsSize() {
        assertProfile("Ocal 3 / MG-X16", "3840x2160", CameraProfile.resolve(" MG-X16 Scope ", null));
        assertProfile("Ocal 2", "3264x2448", CameraProfile.resolve("OCAL2.0", ""));
        assertProfile("Ocal 4", "4000x3000", CameraProfile.resolve("4K HD Camera", null));
    }

    @Test
    public void ocal2IsFoundByItsSerialAlone() {
        // The product "USB Camera" matches nothing, so the padded serial alone selects Ocal 2.
        assertProfile("Ocal 2", "3264x2448", CameraProfile.resolve("USB Camera", " Ocal2 "));
        // Ocal 2 needs an exact match: a product that only contains the name is not one.
        assertNull(CameraProfile.resolve("ocal2 pro", "123"));
    }

    @Test
    public void ocal3WinsOverOcal2AndOcal2OverOcal4() {
        // The product names both Ocal 3 and Ocal 4 and the serial names Ocal 2, yet Ocal 3 is
        // chosen.
        assertProfile("Ocal 3 / MG-X16", "3840x2160", CameraProfile.resolve("ocal3 ocal4.0", "ocal2"));
        assertProfile("Ocal 2", "3264x2448", CameraProfile.resolve("4k hd camera", "ocal2"));
    }

    @Test
    public void noMatchIsNull() {
        // An Ocal 3 name in the serial does not count; only the product is checked for it.
        assertNull(CameraProfile.resolve("Webcam", "ocal3"));
        assertNull(CameraProfile.resolve(null, null));
    }

    private static void assertProfile(String family, String resolution, CameraProfile profile) {
        assertEquals(family, profile.family);
        assertEquals(resolution, profile.resolutionLabel());
    }
}

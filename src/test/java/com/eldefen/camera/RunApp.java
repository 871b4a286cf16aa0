package com.eldefen.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric with a simulated camera plugged in, prints the status line and
 * saves the screen: {@code mvn -q test -Dtest=RunApp -Dcamera=Ocal3}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public final class RunApp {
    @Test
    public void run() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String product = System.getProperty("camera", "Ocal3");
        UsbDevice camera = SimulatedSystem.device("/dev/bus/usb/001/002", product, null, UsbConstants.USB_CLASS_VIDEO);
        SimulatedSystem.attach(camera);
        SimulatedSystem.answerPermission(camera, true);
        SimulatedSystem.handSurface((TextureView) root.getChildAt(0));
        System.out.println(((TextView) ((ViewGroup) root.getChildAt(3)).getChildAt(0)).getText());

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        // A software canvas leaves the TextureView's area clear; black stands in behind it for the
        // picture, which the system composes there and the stand-in does not draw.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OVER);
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}

/*
 * Builds the camera screen in code and drives it from callbacks: USB events from UsbCameraManager
 * lead to permission requests, an authorized device is resolved to a CameraProfile, and the native
 * preview starts once both a profile and the TextureView's SurfaceTexture exist, whichever arrives
 * last. The fields profile, activeDevice, fileDescriptor, surface and streaming are state shared
 * by these callbacks; streaming becomes true only after startPreview succeeds, and every teardown
 * path goes through stopStreaming. Gestures from PreviewGestureView pan and zoom the picture and
 * the marker overlay as one, and a tap hides or shows the bottom bar. The marker and
 * camera-control dialogs open only while streaming: marker settings are stored per frame size in
 * SharedPreferences, and control changes are written through NativeUsbBridge.setControl.
 */
package com.eldefen.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/** Camera screen: joins USB monitoring, the native preview, gestures, the marker and the dialogs. */
public final class MainActivity extends Activity
        implements UsbCameraManager.Listener, PreviewGestureView.Listener, TextureView.SurfaceTextureListener {
    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    /**
     * Parallel with CONTROL_LABELS: index i of one names the control and index i of the other
     * names its label, so both arrays must keep the same order and length.
     */
    private static final int[] CONTROLS = {
            NativeUsbBridge.CONTROL_BRIGHTNESS, NativeUsbBridge.CONTROL_CONTRAST, NativeUsbBridge.CONTROL_EXPOSURE,
            NativeUsbBridge.CONTROL_GAIN, NativeUsbBridge.CONTROL_FOCUS};
    private static final int[] CONTROL_LABELS = {
            R.string.brightness, R.string.contrast, R.string.exposure, R.string.gain, R.string.focus};

    /**
     * Bound to the main looper, so statsUpdater updates the status view on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private UsbCameraManager usbCameraManager;
    private TextureView textureView;
    private MarkerOverlayView overlay;
    private LinearLayout bar;
    private TextView status;
    private Surface surface;
    private UsbDevice activeDevice;
    private CameraProfile profile;
    /**
     * Descriptor of the authorized USB connection, passed to the native side on each startPreview;
     * it belongs to the connection, which the manager owns.
     */
    private int fileDescriptor;
    /**
     * True only between a successful startPreview and the next stopStreaming. Both dialogs check
     * it, and while it is true profile is non-null.
     */
    private boolean streaming;

    /**
     * Re-posts itself once a second. startStreaming posts the first run and stopStreaming removes
     * it, so the status line stops refreshing when the preview stops.
     */
    private final Runnable statsUpdater = new Runnable() {
        @Override
        public void run() {
            status.setText(NativeUsbBridge.previewStats());
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tests open the same file name; MarkerSettings keys the values in it by resolution.
        prefs = getSharedPreferences("marker_settings", MODE_PRIVATE);
        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        overlay = new MarkerOverlayView(this);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.argb(160, 0, 0, 0));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The status takes the leftover width (width 0, weight 1), and the three buttons added
        // next follow it, so bar child 0 is the status and children 1 to 3 are Connect, Controls
        // and Marker.
        bar.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        addButton(R.string.connect_camera, v -> connectFirstCamera());
        addButton(R.string.camera_controls_button, v -> showCameraControls());
        addButton(R.string.marker_setup, v -> showMarkerSettings());

        // Child order is the z-order: the picture at the bottom, the marker over it, the gesture
        // layer above both, and the bar last so its buttons receive touches before the gesture
        // layer. The tests look children up by these indices.
        FrameLayout root = new FrameLayout(this);
        root.addView(textureView);
        root.addView(overlay);
        root.addView(new PreviewGestureView(this, this));
        root.addView(bar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        // Shown only until the USB manager reports; start() below replaces it with the manager's
        // own status, as the launch test expects.
        status.setText(NativeUsbBridge.nativeBuildInfo());
        usbCameraManager = new UsbCameraManager(this, this);
        usbCameraManager.start();
        // Android grants no USB permission for a video-class device without the CAMERA permission.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    private void addButton(int label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(action);
        bar.addView(button);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            onStatus(getString(granted ? R.string.camera_permission_granted : R.string.camera_permission_denied));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the preview and releases the Surface before the manager is closed.
        stopStreaming();
        usbCameraManager.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_confirmation_title)
                .setMessage(R.string.exit_confirmation_message)
                .setPositiveButton(R.string.exit_app, (dialog, which) -> finish())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void connectFirstCamera() {
        List<UsbDevice> devices = usbCameraManager.listUvcDevices();
        // With no camera, the manager itself answers that there is no UVC camera.
        usbCameraManager.requestPermission(devices.isEmpty() ? null : devices.get(0));
    }

    @Override
    public void onStatus(String message) {
        status.setText(message);
    }

    @Override
    public void onAttached(UsbDevice device) {
        // Every attached device reported here gets a permission request; whether it is usable is
        // decided only in onAuthorized.
        usbCameraManager.requestPermission(device);
    }

    @Override
    public void onDetached(UsbDevice device) {
        // When no camera is active, activeDevice is null and equals returns false. Detaching any
        // other device leaves the stream running.
        if (device.equals(activeDevice)) {
            stopStreaming();
            activeDevice = null;
            profile = null;
            onStatus(getString(R.string.usb_device_detached, UsbCameraManager.describe(device)));
        }
    }

    @Override
    public void onAuthorized(UsbDevice device, UsbDeviceConnection connection) {
        // The manager has already closed the previous camera's connection, so its stream ends too.
        stopStreaming();
        // resolve returns null for a product it does not know, e.g. "Webcam", and then nothing
        // streams.
        profile = CameraProfile.resolve(device);
        if (profile == null) {
            activeDevice = null;
            onStatus(getString(R.string.unsupported_camera_name, device.getProductName()));
            return;
        }
        activeDevice = device;
        fileDescriptor = connection.getFileDescriptor();
        onStatus(getString(R.string.camera_authorized, NativeUsbBridge.probeAuthorizedDevice(fileDescriptor)));
        // The source size is set first, then the settings stored for that size are loaded, so the
        // overlay places the marker in frame pixels of this profile.
        overlay.setSourceSize(profile.width, profile.height);
        overlay.setSettings(MarkerSettings.load(prefs, profile.width, profile.height));
        // Without a SurfaceTexture yet, onSurfaceTextureAvailable starts the stream.
        if (textureView.isAvailable()) {
            startStreaming();
        }
    }

    private void startStreaming() {
        // Fitting happens before the Surface exists because the transform depends only on the view
        // size and the profile.
        fitPicture();
        surface = new Surface(textureView.getSurfaceTexture());
        // A non-null result is an error text. In that case streaming stays false and the stats
        // loop is not posted, but surface stays set until stopStreaming releases it.
        String error = NativeUsbBridge.startPreview(fileDescriptor, surface, profile.width, profile.height);
        if (error != null) {
            onStatus(error);
            return;
        }
        streaming = true;
        handler.post(statsUpdater);
    }

    private void stopStreaming() {
        // Removed first so no refresh runs against a stream that is being stopped.
        handler.removeCallbacks(statsUpdater);
        // Can be called with nothing running: stopPreview runs only after a successful start, and
        // the Surface is released even when startPreview failed.
        if (streaming) {
            NativeUsbBridge.stopPreview();
            streaming = false;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /** Fits the whole frame, centred, into the TextureView, as MarkerOverlayView maps its layer. */
    private void fitPicture() {
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        // Before layout the view is 0x0, and without a profile there is no frame size;
        // onSurfaceTextureSizeChanged fits the picture again later.
        if (profile == null || width == 0 || height == 0) {
            return;
        }
        // Example: a 1000x1000 view and a 3840x2160 frame give scale min(0.260, 0.463) = 0.260, so
        // the frame fills the width and is 2160 × 0.260 ≈ 563 px tall.
        float scale = Math.min(width / (float) profile.width, height / (float) profile.height);
        Matrix matrix = new Matrix();
        // The TextureView stretches the frame over the whole view; this scales it back to its aspect.
        matrix.setScale(profile.width * scale / width, profile.height * scale / height, width / 2f, height / 2f);
        // With those numbers the matrix scales x by 1.0 and y by 0.5625 about (500, 500), leaving
        // bands of about 219 px above and below.
        textureView.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Covers a camera authorized before the SurfaceTexture existed. The !streaming check stops
        // a second Surface from being created over a running stream.
        if (profile != null && !streaming) {
            startStreaming();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        fitPicture();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the SurfaceTexture itself, so the stream and
        // the Surface that wraps it are stopped first.
        stopStreaming();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void onTransform(float scale, float translateX, float translateY) {
        // Both views scale about their centre, as PreviewGestureView's formulas assume, so the
        // marker stays on the same source pixels of the picture.
        for (View view : new View[] {textureView, overlay}) {
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(translateX);
            view.setTranslationY(translateY);
        }
    }

    @Override
    public void onTap() {
        // GONE takes the bar out of the layout; the tests expect exactly GONE and VISIBLE.
        bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void showMarkerSettings() {
        // streaming is only true while a profile is set, so the code below reads a non-null
        // profile.
        if (!streaming) {
            onStatus(getString(R.string.marker_camera_required));
            return;
        }
        // Copied to locals so Save and Reset store under the size the dialog opened with, even if
        // another camera is authorized while it is open.
        int width = profile.width;
        int height = profile.height;
        // Save edits this object in place; Cancel drops it and leaves the preferences as they
        // were.
        MarkerSettings value = MarkerSettings.load(prefs, width, height);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Fields are added in this order, so the first two EditTexts in the form are centre X and
        // centre Y, which the tests rely on.
        EditText centerX = addField(form, R.string.center_x, value.centerX);
        EditText centerY = addField(form, R.string.center_y, value.centerY);
        EditText blueRadius = addField(form, R.string.blue_radius, value.blueRadius);
        EditText redRadius = addField(form, R.string.red_radius, value.redRadius);
        EditText greenRadius = addField(form, R.string.green_radius, value.greenRadius);
        EditText crossLength = addField(form, R.string.cross_length, value.crossLength);
        EditText strokeWidth = addField(form, R.string.line_width, value.strokeWidth);
        EditText crossAngle = addField(form, R.string.cross_angle, value.crossAngle);
        addLabel(form, getText(R.string.bracket_style));
        RadioGroup bracketStyle = new RadioGroup(this);
        for (int label : new int[] {R.string.bracket_cross, R.string.bracket_three_vane}) {
            RadioButton option = new RadioButton(this);
            option.setText(label);
            bracketStyle.addView(option);
        }
        // The options stand in bracketStyle order, 0 then 1.
        ((RadioButton) bracketStyle.getChildAt(value.bracketStyle)).setChecked(true);
        form.addView(bracketStyle);
        EditText offsetX = addField(form, R.string.offset_x, value.offsetX);
        EditText offsetY = addField(form, R.string.offset_y, value.offsetY);
        CheckBox offsetEnabled = new CheckBox(this);
        offsetEnabled.setText(R.string.enable_center_offset);
        offsetEnabled.setChecked(value.offsetEnabled);
        form.addView(offsetEnabled);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.marker_settings_title, profile.resolutionLabel()))
                .setView(scroll)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Each read falls back to the value loaded when the dialog opened, so a blank
                    // field stores that value again.
                    value.centerX = read(centerX, value.centerX);
                    value.centerY = read(centerY, value.centerY);
                    value.blueRadius = read(blueRadius, value.blueRadius);
                    value.redRadius = read(redRadius, value.redRadius);
                    value.greenRadius = read(greenRadius, value.greenRadius);
                    value.crossLength = read(crossLength, value.crossLength);
                    value.strokeWidth = read(strokeWidth, value.strokeWidth);
                    value.crossAngle = read(crossAngle, value.crossAngle);
                    // The second option stores 1; the first option, or no checked option, stores
                    // 0.
                    value.bracketStyle = ((RadioButton) bracketStyle.getChildAt(1)).isChecked() ? 1 : 0;
                    value.offsetX = read(offsetX, value.offsetX);
                    value.offsetY = read(offsetY, value.offsetY);
                    value.offsetEnabled = offsetEnabled.isChecked();
                    applyMarkerSettings(value, width, height);
                })
                .setNeutralButton(R.string.reset,
                        (dialog, which) -> applyMarkerSettings(MarkerSettings.defaults(width, height), width, height))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private TextView addLabel(LinearLayout form, CharSequence label) {
        TextView view = new TextView(this);
        view.setText(label);
        form.addView(view);
        return view;
    }

    /**
     * The signed number input allows negative values such as offsets. The returned field is what
     * Save reads back.
     */
    private EditText addField(LinearLayout form, int label, int value) {
        addLabel(form, getText(label));
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setText(String.valueOf(value));
        form.addView(field);
        return field;
    }

    /** A field left empty or not a number keeps the stored value. */
    private static int read(EditText field, int stored) {
        try {
            // Example: " 42 " gives 42, while "", "-" or "99999999999" (beyond int) throw and
            // return stored.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return stored;
        }
    }

    private void applyMarkerSettings(MarkerSettings value, int width, int height) {
        // Stored under the given WxH resolution, then drawn. Reset sends fresh defaults through
        // this same path, so they are stored as well.
        value.save(prefs, width, height);
        overlay.setSettings(value);
    }

    private void showCameraControls() {
        if (!streaming) {
            onStatus(getString(R.string.camera_must_be_running));
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < CONTROLS.length; i++) {
            int control = CONTROLS[i];
            // info holds the minimum, maximum and current value at indices 0, 1 and 2, as the
            // SeekBar setup below uses them.
            int[] info = NativeUsbBridge.controlInfo(control);
            // A control that the camera does not support is reported as null and left out.
            if (info == null) {
                continue;
            }
            String name = getString(CONTROL_LABELS[i]);
            TextView label = addLabel(form, getString(R.string.control_value, name, info[2]));
            SeekBar seekBar = new SeekBar(this);
            seekBar.setMin(info[0]);
            seekBar.setMax(info[1]);
            seekBar.setProgress(info[2]);
            // The listener is attached after setProgress, so building the dialog writes nothing.
            // From then on every change, by touch or from code, is sent to the camera, since
            // fromUser is not checked.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                    label.setText(getString(R.string.control_value, name, progress));
                    // A negative result means the write failed; the label already shows the new
                    // position either way.
                    if (NativeUsbBridge.setControl(control, progress) < 0) {
                        onStatus(getString(R.string.control_write_failed, name));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar view) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar view) {
                }
            });
            form.addView(seekBar);
        }
        // Each supported control adds a label and a bar, so zero children means every controlInfo
        // call returned null.
        if (form.getChildCount() == 0) {
            onStatus(getString(R.string.no_supported_controls));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.camera_controls_title)
                .setView(form)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}

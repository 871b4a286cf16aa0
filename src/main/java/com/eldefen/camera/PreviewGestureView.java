/*
 * Tracks a zoom scale between 1 and 8 and a pan offset measured from the view centre, driven by
 * pinch and one-finger drag. After each change it constrains the pan and reports scale and offset
 * through `onTransform`. Every touch event goes first to the `ScaleGestureDetector`, whose
 * callback handles pinch zoom around the focus point. The action switch then handles down, drag,
 * lift and pointer-lift bookkeeping. A gesture that neither pinches nor drags beyond 12 pixels
 * ends in `onTap` when the finger lifts.
 */
package com.eldefen.camera;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/** Turns pinch and drag gestures into a zoom/pan transform and reports taps. */
public final class PreviewGestureView extends View {
    public interface Listener {
        void onTransform(float scale, float translateX, float translateY);

        void onTap();
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 8f;

    private final Listener listener;
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float translationX;
    private float translationY;
    /**
     * Last position of the dragging pointer, updated on each drag step and when a second pointer
     * lifts.
     */
    private float lastX;
    private float lastY;
    /**
     * Position at touch down, used to measure total drag distance for tap detection.
     */
    private float downX;
    private float downY;
    /**
     * Set by any pinch or a drag over 12 pixels and cleared on touch down; it decides whether
     * lifting counts as a tap.
     */
    private boolean moved;

    public PreviewGestureView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float previous = scale;
                // Clamped to 1..8; at scale 7 a detector factor of 1.5 gives 8, not 10.5.
                scale = clamp(scale * detector.getScaleFactor(), MIN_SCALE, MAX_SCALE);
                // The ratio actually applied, which is 1 when the scale is already at a limit,
                // leaving the pan unchanged.
                float factor = scale / previous;
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // Keeps the content under the focus point fixed. For example, width 1000, focus x
                // 700, translation 0 and factor 2 give 200 - 200×2 = -200.
                translationX = focusX - getWidth() / 2f - ((focusX - getWidth() / 2f - translationX) * factor);
                translationY = focusY - getHeight() / 2f - ((focusY - getHeight() / 2f - translationY) * factor);
                // A pinch never ends in a tap.
                moved = true;
                constrainAndNotify();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector must see every event, including down and up, to track pinches.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = event.getX();
                lastY = downY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Drags only when no pinch is running and one finger is down, so two-finger moves
                // are not applied twice.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();
                    translationX += x - lastX;
                    translationY += y - lastY;
                    lastX = x;
                    lastY = y;
                    // Drags within 12 pixels still pan, but the gesture can still end as a tap.
                    if (Math.hypot(x - downX, y - downY) > 12) {
                        moved = true;
                    }
                    constrainAndNotify();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    listener.onTap();
                }
                performClick();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting pointer is still in this event. If index 0 lifts, tracking continues
                // from index 1, otherwise from index 0, so the next drag step does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                if (remaining < event.getPointerCount()) {
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            default:
                // A cancel, or any other action, is consumed without producing a tap.
                return true;
        }
    }

    private void constrainAndNotify() {
        // Panning is limited so the zoomed content always covers the view.
        float maxX = getWidth() * (scale - 1f) / 2f;
        float maxY = getHeight() * (scale - 1f) / 2f;
        translationX = clamp(translationX, -maxX, maxX);
        translationY = clamp(translationY, -maxY, maxY);
        if (scale == 1f) {
            translationX = 0f;
            translationY = 0f;
        }
        // Called after every pinch step and drag step, even when clamping left the values
        // unchanged.
        listener.onTransform(scale, translationX, translationY);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}

/*
 * Sends single-finger touch sequences to PreviewGestureView on a 1000x1000 layout and records what
 * it reports through its Listener, which this test class implements. Each drag is a down, a move
 * and an up along the horizontal line y = 500.
 */
package com.eldefen.camera;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Checks panning limits and what counts as a tap. */
@RunWith(RobolectricTestRunner.class)
public final class PreviewGestureViewTest implements PreviewGestureView.Listener {
    private PreviewGestureView view;
    private int taps;
    /**
     * Stays NaN until onTransform first runs, so the assertion against 0 also fails if no
     * transform was reported.
     */
    private float lastTranslateX = Float.NaN;

    @Before
    public void layOut() {
        view = new PreviewGestureView(RuntimeEnvironment.getApplication(), this);
        // Gives the view a 1000x1000 size, as a real layout would.
        view.layout(0, 0, 1000, 1000);
    }

    @Test
    public void dragAtScale1StaysAtTranslation0() {
        drag(300);
        // A 300 px drag at scale 1 is reported, but with translation 0.
        assertEquals(0f, lastTranslateX, 0f);
    }

    @Test
    public void smallMoveIsATapAndLongOneIsNot() {
        // A 10 px move still counts as a tap; the 300 px drag does not, so the count stays at 1.
        drag(10);
        assertEquals(1, taps);
        drag(300);
        assertEquals(1, taps);
    }

    private void drag(float distance) {
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 100 + distance);
        touch(MotionEvent.ACTION_UP, 100 + distance);
    }

    private void touch(int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 500, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Override
    public void onTransform(float scale, float translateX, float translateY) {
        lastTranslateX = translateX;
    }

    @Override
    public void onTap() {
        taps++;
    }
}

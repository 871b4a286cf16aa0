/*
 * Draws three concentric circles and either a cross or a three-spoke marker, all given in
 * source-frame pixels by a `MarkerSettings`. A single matrix scales the layer uniformly to fit the
 * view and centres it. `setSourceSize` and `onSizeChanged` both rebuild that matrix, while
 * `setSettings` only swaps the values and redraws. `onDraw` wraps its drawing in `save`/`restore`,
 * so the matrix and any cross rotation never carry over to the next frame.
 */
package com.eldefen.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws marker geometry in source-frame coordinates, then maps that layer onto
 * the view using CENTER_INSIDE-style bounds.
 */
public final class MarkerOverlayView extends View {
    private static final int PINK = Color.rgb(246, 4, 244);

    /**
     * One stroke-only paint is reused for every shape, so colour and width are set again before
     * each one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix sourceToView = new Matrix();
    /**
     * Source size used until `setSourceSize` supplies the real frame size.
     */
    private int sourceWidth = 1920;
    private int sourceHeight = 1080;
    /**
     * Starts from the defaults for the initial 1920x1080 size, a centre of (960,540).
     */
    private MarkerSettings settings = MarkerSettings.defaults(sourceWidth, sourceHeight);

    public MarkerOverlayView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    public void setSourceSize(int width, int height) {
        // Non-positive sizes are ignored and the previous size is kept, which also keeps the
        // division on the scale line from dividing by zero.
        if (width <= 0 || height <= 0) {
            return;
        }
        sourceWidth = width;
        sourceHeight = height;
        updateTransform();
    }

    public void setSettings(MarkerSettings value) {
        settings = value;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateTransform();
    }

    private void updateTransform() {
        // Before layout the view has no size; `onSizeChanged` calls this again once it does.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 3840x2160 source in a 1920x1200 view gives scale min(0.5, 0.556) = 0.5, a
        // 1920x1080 layer, offsetX 0 and offsetY 60.
        float scale = Math.min(getWidth() / (float) sourceWidth, getHeight() / (float) sourceHeight);
        float offsetX = (getWidth() - sourceWidth * scale) / 2f;
        float offsetY = (getHeight() - sourceHeight * scale) / 2f;
        // Scale first, then translate, so the centring offsets are in view pixels.
        sourceToView.setScale(scale, scale);
        sourceToView.postTranslate(offsetX, offsetY);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The offset shifts the marker only while `offsetEnabled` is set; the stored offset values
        // survive being disabled.
        float centerX = settings.centerX + (settings.offsetEnabled ? settings.offsetX : 0);
        float centerY = settings.centerY + (settings.offsetEnabled ? settings.offsetY : 0);

        canvas.save();
        // After this, centres, radii, lengths and stroke widths are all in source pixels. A stroke
        // of 5 at scale 0.5 shows as 2.5 view pixels.
        canvas.concat(sourceToView);

        // Drawn in order blue, red, green, so a later circle covers an earlier one where they
        // coincide.
        drawCircle(canvas, Color.BLUE, settings.blueRadius, settings.strokeWidth, centerX, centerY);
        drawCircle(canvas, Color.RED, settings.redRadius, settings.strokeWidth, centerX, centerY);
        drawCircle(canvas, Color.GREEN, settings.greenRadius, settings.strokeWidth, centerX, centerY);

        paint.setColor(PINK);
        paint.setStrokeWidth(settings.strokeWidth);
        float half = settings.crossLength / 2f;
        if (settings.bracketStyle == 1) {
            // `crossAngle` is in tenths of a degree: 450 means 45°.
            double baseAngle = Math.toRadians(settings.crossAngle / 10f);
            for (int i = 0; i < 3; i++) {
                // Three spokes 120° apart, each half of `crossLength` long. Using sin for x and
                // cos for y makes angle 0 point straight down on the canvas, where y grows
                // downward.
                double angle = baseAngle + i * 2.0 * Math.PI / 3.0;
                float endX = centerX + (float) Math.sin(angle) * half;
                float endY = centerY + (float) Math.cos(angle) * half;
                canvas.drawLine(centerX, centerY, endX, endY, paint);
            }
        } else {
            // Rotates the canvas about the marker centre; the `restore` below undoes this along
            // with the matrix.
            canvas.rotate(settings.crossAngle / 10f, centerX, centerY);
            canvas.drawLine(centerX - half, centerY, centerX + half, centerY, paint);
            canvas.drawLine(centerX, centerY - half, centerX, centerY + half, paint);
        }
        canvas.restore();
    }

    private void drawCircle(Canvas canvas, int color, float radius, float stroke, float x, float y) {
        paint.setColor(color);
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(x, y, radius, paint);
    }
}

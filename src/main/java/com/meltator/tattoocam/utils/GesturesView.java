package com.meltator.tattoocam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A placed design. The view takes all the room its parent offers and draws the design, centred at
 * first; while enabled, one finger drags the design and two fingers pinch to scale it. Once
 * disabled it keeps its place and lets touches through.
 */
public class GesturesView extends View {

    private Bitmap tattoo;
    private ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float centerX, centerY;
    private float lastX, lastY;
    private boolean placed = false;

    public GesturesView(Context context, Bitmap tattoo) {
        super(context);
        this.tattoo = tattoo;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinch steps multiply the scale; the result stays between a tenth and ten times
                // the bitmap's size.
                scale = Math.max(0.1f, Math.min(scale * detector.getScaleFactor(), 10f));
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Added with WRAP_CONTENT, it still spreads over its parent so the design can go anywhere.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size centres the design; later size changes keep it where the user moved
        // it.
        if (!placed) {
            centerX = w / 2f;
            centerY = h / 2f;
            placed = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tattoo == null) {
            return;
        }
        canvas.save();
        // Moving to the centre and drawing the bitmap around the origin makes the scaling grow
        // about the design's centre.
        canvas.translate(centerX, centerY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(tattoo, -tattoo.getWidth() / 2f, -tattoo.getHeight() / 2f, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the first touch hands the whole gesture to the views underneath.
        if (!isEnabled()) {
            return false;
        }
        // The detector must see every event, downs included, to follow a pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Two fingers or a running pinch only scale. The last position still updates, so a
                // later drag doesn't jump.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    centerX += event.getX() - lastX;
                    centerY += event.getY() - lastY;
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays on the screen goes on dragging from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            default:
                // A down resets the drag origin, so the first move starts from the finger.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }
}

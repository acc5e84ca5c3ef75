package com.ixdevik.blockid.drivinglicencescanning.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View drawn over the camera preview of the licence front scan; it holds the graphics of the
 * latest detection and draws them in preview coordinates.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Every access takes this list's lock, because add and clear may come from threads other than
     * the one that draws.
     */
    private final List<T> mGraphics = new ArrayList<>();

    /**
     * One item drawn on the overlay; coordinates given in the detector's frame are mapped to the
     * overlay with translateX/translateY.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public abstract boolean contains(float x, float y);

        /**
         * Returns x unchanged; any scaling is left to the graphic itself.
         */
        public float translateX(float x) {
            return x;
        }

        public float translateY(float y) {
            return y;
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mGraphics) {
            mGraphics.clear();
        }
        // postInvalidate, not invalidate, so clear and add may be called off the UI thread.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (mGraphics) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mGraphics) {
            // Graphics are drawn in the order added, under the lock, so the list cannot change
            // during a draw.
            for (T graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}

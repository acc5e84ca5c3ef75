/*
 * Draws one recognised text block on the camera overlay: a white stroked box around the whole
 * block, then each component line's string at the bottom-left of its own box. Detection
 * coordinates are divided by the activity's static width and height factors before
 * translateX/translateY map them to the view. Both paints are static, built by the first instance
 * and shared by every instance. The constructor posts an invalidate, so the overlay redraws once
 * the graphic exists.
 */
package com.ixdevik.blockid.drivinglicencescanning;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.ixdevik.blockid.drivinglicencescanning.camera.GraphicOverlay;
import com.ixdevik.blockid.drivinglicencescanning.ui.OcrCaptureActivity;

import java.util.List;

/**
 * Graphic instance for rendering TextBlock position and size within an associated graphic
 * overlay view.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {

    /**
     * Stays 0 until setId is called; nothing in this class reads it.
     */
    private int mId;

    private static final int TEXT_COLOR = Color.WHITE;

    /**
     * Shared by every graphic, so a change to one paint shows up in all of them; draw rewrites the
     * text size for each line.
     */
    private static Paint sRectPaint;
    private static Paint sTextPaint;


    /**
     * When null, contains reports no hit and draw paints nothing.
     */
    private final TextBlock mText;

    public OcrGraphic(GraphicOverlay overlay, TextBlock text) {

        super(overlay);

        mText = text;
        // Only the first construction allocates the paints; later instances reuse them unchanged.
        if (sRectPaint == null) {
            sRectPaint = new Paint();
            sRectPaint.setColor(TEXT_COLOR);
            sRectPaint.setStyle(Paint.Style.STROKE);
            sRectPaint.setStrokeWidth(4.0f);
        }

        if (sTextPaint == null) {
            sTextPaint = new Paint();
            sTextPaint.setColor(TEXT_COLOR);
             sTextPaint.setTextSize(54.0f);
        }

        // Redraw the overlay, as this graphic has been added.
        postInvalidate();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public TextBlock getTextBlock() {
        return mText;
    }


    /**
     * Hit test against the block's box: each edge is divided by its factor, translated, then
     * divided again before it is compared with the touch point.
     */
    @Override
    public boolean contains(float x, float y) {
        TextBlock text = mText;
        if (text == null) {
            return false;
        }
        RectF rect = new RectF(text.getBoundingBox());
        rect.left = translateX(rect.left / OcrCaptureActivity.widthFactor);
        rect.top = translateY(rect.top / OcrCaptureActivity.heightFactor);
        rect.right = translateX(rect.right / OcrCaptureActivity.widthFactor);
        rect.bottom = translateY(rect.bottom / OcrCaptureActivity.heightFactor);
        return ((rect.left / OcrCaptureActivity.widthFactor) < x && (rect.right / OcrCaptureActivity.widthFactor) > x && (rect.top / OcrCaptureActivity.heightFactor) < y && (rect.bottom / OcrCaptureActivity.heightFactor) > y);
    }

    @Override
    public void draw(Canvas canvas) {

        TextBlock text = mText;
        if (text == null) {
            return;
        }

        // Draws the bounding box around the TextBlock.
        RectF rect = new RectF(text.getBoundingBox());
        // Edges are scaled by three times the factor here. For example, left 300 with widthFactor
        // 2 becomes 50 before translateX.
        rect.left = translateX(rect.left / (OcrCaptureActivity.widthFactor * 3f));
        rect.top = translateY(rect.top / (OcrCaptureActivity.heightFactor * 3f));
        rect.right = translateX(rect.right / (OcrCaptureActivity.widthFactor * 3f));
        rect.bottom = translateY(rect.bottom / (OcrCaptureActivity.heightFactor * 3f));
        canvas.drawRect(rect, sRectPaint);

        // Break the text into multiple lines and draw each one according to its own bounding box.
        List<? extends Text> textComponents = text.getComponents();
        for (Text currentText : textComponents) {
            float left = translateX(currentText.getBoundingBox().left / (OcrCaptureActivity.widthFactor * 3f));
            float bottom = translateY(currentText.getBoundingBox().bottom / (OcrCaptureActivity.heightFactor * 3f));
            // The line height is divided by the plain factor, without the ×3. For example, height
            // 60 with heightFactor 2 gives size 30; this changes the shared paint for later draws
            // too.
            sTextPaint.setTextSize(currentText.getBoundingBox().height() / (OcrCaptureActivity.heightFactor));
            canvas.drawText(currentText.getValue(), left, bottom, sTextPaint);
        }
    }
}

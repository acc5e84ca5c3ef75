/*
 * Draws a pill-shaped on/off switch itself: onMeasure asks for 64 by 28 dp, and onDraw paints a
 * track coloured by isOn, a white thumb at one end and the label at the other. A tap goes through
 * the click listener set in the constructor, which flips the state through setOn and then calls
 * the OnToggledListener; calling setOn directly only repaints and never calls the listener.
 */
package com.pelvatix.verizonidauth.helper.toggleButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch with an "ON"/"OFF" label. A tap flips it and tells the OnToggledListener;
 * setOn only shows a state. The state is also the view's activated state.
 */
public class LabeledSwitch extends View {

    private static final int COLOR_ON = 0xFF2E7D32;
    private static final int COLOR_OFF = 0xFF9E9E9E;

    /**
     * Reused by every onDraw so drawing allocates nothing; its colour is reset before each shape.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean isOn;
    private OnToggledListener onToggledListener;

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // The listener is called after setOn, so it sees the new state; a disabled view never runs
        // this click listener, which is how setEnable blocks taps.
        setOnClickListener(v -> {
            setOn(!isOn);
            if (onToggledListener != null) {
                onToggledListener.onSwitched(this, isOn);
            }
        });
    }

    public void setOn(boolean on) {
        isOn = on;
        setActivated(on);
        invalidate();
    }

    /**
     * A disabled switch ignores taps and is drawn faded.
     */
    public void setEnable(boolean enable) {
        setEnabled(enable);
        setAlpha(enable ? 1f : 0.5f);
    }

    public void setOnToggledListener(OnToggledListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the 64 by 28 dp default unless the parent's spec is EXACTLY or a
        // smaller AT_MOST; at density 2 it asks for 128 by 56 px.
        setMeasuredDimension(resolveSize((int) (64 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the height, so the track ends are semicircles and the thumb (radius
        // 0.8 r) sits centred in one end.
        float w = getWidth(), h = getHeight(), r = h / 2f;
        track.set(0, 0, w, h);
        paint.setColor(isOn ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, r, r, paint);
        paint.setColor(Color.WHITE);
        // On puts the thumb at the right end (x = w - r) and the label in the left part; off
        // mirrors this, so for w = 128 and h = 56 the ON label is centred at x = 36 and the OFF
        // label at x = 92.
        float thumbX = isOn ? w - r : r;
        canvas.drawCircle(thumbX, r, r * 0.8f, paint);
        paint.setTextSize(h * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits 0.14 h below the centre so the 0.4 h text looks vertically centred;
        // for h = 56 it lands at y = 35.84.
        canvas.drawText(isOn ? "ON" : "OFF", isOn ? (w - h) / 2f : (w + h) / 2f, r + h * 0.14f, paint);
    }
}

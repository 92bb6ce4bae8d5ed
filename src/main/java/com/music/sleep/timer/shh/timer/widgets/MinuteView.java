/*
 * Draws a circular minute dial of tick marks and lets the user pick a minute by touching around
 * it. onTouch turns the angle from getTouchPointAlpha into a minute, stores it in mCurrentVal,
 * tells the listener and requests a redraw. onDraw then colours ticks up to that minute and marks
 * the chosen one. Both drawing and touch mapping use the size captured in onLayout.
 */
package com.music.sleep.timer.shh.timer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class MinuteView
        extends View
        implements View.OnTouchListener
{
    private int ACTIVE_COLOR = Color.rgb(255, 255, 255);
    private int PASSIVE_COLOR = Color.rgb(70, 70, 70);
    private float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
    /**
     * Guards onLayout so only the first layout's size is stored; later resizes keep the old width
     * and height.
     */
    private boolean isLayouted = false;
    private boolean isEnabled = true;
    private int width = 0;
    private int height = 0;
    private int mCurrentVal = 0;
    private OnMinuteViewChangeListener mListener;

    public MinuteView(Context context)
    {
        super(context);
    }

    public MinuteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The touch listener is registered only in this constructor, so a view built with the
        // one-argument constructor does not react to touches.
        setOnTouchListener(this);
    }

    public void setEnabled(boolean isEnabled)
    {
        // Kept in this class's own field, which onTouch checks before accepting input; drawing
        // ignores it.
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setOnMinuteValueChangeListener(OnMinuteViewChangeListener listener)
    {
        mListener = listener;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (!isLayouted)
        {
            width = Math.abs(right - left);
            height = Math.abs(top - bottom);
            isLayouted = true;
            invalidate();
        }
    }

    protected void onDraw(Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        for (int i = 0; i <= 60; i++)
        {
            // Tick i is drawn at i * 6 degrees from 3 o'clock; its minute value counts from 12 o'clock
            int value;
            int selected;
            // Ticks 45 to 60 run from 12 o'clock to 3 o'clock and map to minutes 0 to 15; the rest
            // map to 15 to 59, e.g. i = 30 (9 o'clock) gives 45.
            if ((45 <= i) && (i <= 60))
            {
                value = i - 45;
                if (value <= mCurrentVal) {
                    paint.setColor(ACTIVE_COLOR);
                } else {
                    paint.setColor(PASSIVE_COLOR);
                }
                if (value != mCurrentVal) {
                    selected = 0;
                } else {
                    selected = 1;
                }
            }
            else
            {
                value = i + 15;
                if (value <= mCurrentVal) {
                    paint.setColor(ACTIVE_COLOR);
                } else {
                    paint.setColor(PASSIVE_COLOR);
                }
                if (value != mCurrentVal) {
                    selected = 0;
                } else {
                    selected = 1;
                }
            }
            // The tick at 6 o'clock is always drawn in the active colour, whatever the current
            // value.
            if (i == 15) {
                paint.setColor(ACTIVE_COLOR);
            }
            float centerX = width / 2;
            float centerY = height / 2;
            float outerRadius = width / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45.0F, getResources().getDisplayMetrics());
            // At 12 o'clock the line starts 30dp closer to the centre, making the zero tick longer
            // than the rest.
            if (i == 45) {
                outerRadius -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, getResources().getDisplayMetrics()) * 3.0F;
            }
            double angle = i * 2 * Math.PI / 60.0D;
            float startX = (float)(Math.cos(angle) * outerRadius + centerX);
            float startY = (float)(outerRadius * Math.sin(angle) + centerY);
            // Ticks end 30dp inside the edge, or 20dp for the selected one; no tick has value 60,
            // so at 60 every tick is active and none is selected.
            double innerRadius = width / 2 - (selected == 0
                    ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0F, getResources().getDisplayMetrics())
                    : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, getResources().getDisplayMetrics()));
            canvas.drawLine(startX, startY, (float)(centerX + Math.cos(angle) * innerRadius), (float)(innerRadius * Math.sin(angle) + centerY), paint);
            if (selected != 0)
            {
                double dotRadius = width / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, getResources().getDisplayMetrics());
                canvas.drawCircle((float)(centerX + Math.cos(angle) * dotRadius), (float)(centerY + dotRadius * Math.sin(angle)), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0F, getResources().getDisplayMetrics()), paint);
            }
        }
    }

    public int getMinutesValue()
    {
        return mCurrentVal;
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        if (!isEnabled()) {
            return false;
        }
        // The cast applies to the angle before scaling, so the arithmetic is integer: 95.5 degrees
        // gives 95 * 60 / 360 = 15.
        int touchedMinute = (int) getTouchPointAlpha(event) * 60 / 360;
        // A jump of more than 40 minutes is read as dragging past 12 o'clock: from 55, a touch at
        // 5 clamps to 60; both clamp paths return false instead of true.
        if (touchedMinute - mCurrentVal < -40)
        {
            mCurrentVal = 60;
            invalidate();
            if (mListener != null) {
                mListener.onMinuteViewValueChanged(60);
            }
            return false;
        }
        else
        {
            // From 5, a touch at 55 clamps to 0.
            if (touchedMinute - mCurrentVal > 40)
            {
                mCurrentVal = 0;
                invalidate();
                if (mListener != null) {
                    mListener.onMinuteViewValueChanged(0);
                }
                return false;
            }
            // The listener is called on every accepted touch event, even if the minute did not
            // change.
            mCurrentVal = touchedMinute;
            if (mListener != null)
            {
                mListener.onMinuteViewValueChanged(mCurrentVal);
            }
        }
        invalidate();
        return true;
    }

    private double getTouchPointAlpha(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        float centerX = width / 2;
        float dy = y - height / 2;
        float dx = x - centerX;
        // atan gives -90 to 90 degrees for the right half; adding 180 for the left half and then
        // 90 makes a clockwise angle from 12 o'clock, e.g. a touch left of centre gives 0 + 180 +
        // 90 = 270.
        double d = Math.atan(dy / dx) * 2.0D / Math.PI * 90.0D;
        if (dx < 0.0F) {
            d = d + 180.0D;
        }
        return d + 90.0D;
    }

    public interface OnMinuteViewChangeListener
    {
        void onMinuteViewValueChanged(int minutes);
    }
}

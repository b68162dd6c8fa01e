// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.0.x API): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.Set;
import java.util.TreeSet;

/**
 * A chart with x and y axes. It maps entry positions into the content rectangle, draws the axis
 * lines, grid lines and labels, and leaves the entries themselves to its subclasses.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected float mMinX, mMaxX, mMinY, mMaxY;
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Extra x range around the entries (bars need half a bar on each side). */
    protected float xPadding() {
        return 0f;
    }

    protected void calcRange() {
        mMinX = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : mData.getXMin() - xPadding();
        mMaxX = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : mData.getXMax() + xPadding();
        if (mMaxX <= mMinX) {
            mMaxX = mMinX + 1f;
        }
        YAxis axis = mAxisLeft.isEnabled() || !mAxisRight.isEnabled() ? mAxisLeft : mAxisRight;
        // With no custom minimum, the bottom of the y range is zero, or the data minimum if lower,
        // whereas MPAndroidChart's YAxis takes the data minimum less its space-bottom percentage
        // of the range.
        mMinY = axis.isAxisMinCustom() ? axis.getAxisMinimum() : Math.min(0f, mData.getYMin());
        float max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : mData.getYMax();
        float range = max - mMinY;
        if (range <= 0f) {
            range = 1f;
        }
        mMaxY = axis.isAxisMaxCustom() ? max : mMinY + range * (1f + axis.getSpaceTop() / 100f);
    }

    protected float toPixelX(float x, float left, float right) {
        return left + (x - mMinX) / (mMaxX - mMinX) * (right - left);
    }

    protected float toPixelY(float y, float top, float bottom) {
        return bottom - (y - mMinY) / (mMaxY - mMinY) * (bottom - top);
    }

    @Override
    protected void drawData(Canvas canvas, float left, float top, float right, float bottom) {
        calcRange();
        float labelHeight = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? mTextPaint.getTextSize() * 1.5f : 0f;
        float axisWidth = mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()
                ? mTextPaint.measureText(mAxisLeft.getFormattedLabel(mMaxY)) + dp(6f) : 0f;
        float l = left + axisWidth;
        float b = bottom - labelHeight;
        if (b <= top || right <= l) {
            return;
        }
        drawAxes(canvas, l, top, right, b);
        drawEntries(canvas, l, top, right, b);
    }

    private void drawAxes(Canvas canvas, float left, float top, float right, float bottom) {
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStrokeWidth(dp(1f));
        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
        if (mAxisLeft.isEnabled()) {
            canvas.drawLine(left, top, left, bottom, mAxisPaint);
            float step = niceStep(mMaxY - mMinY, mAxisLeft.getGranularity());
            for (float y = (float) Math.ceil(mMinY / step) * step; y <= mMaxY; y += step) {
                float py = toPixelY(y, top, bottom);
                if (mAxisLeft.isDrawGridLinesEnabled()) {
                    mAxisPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(left, py, right, py, mAxisPaint);
                    mAxisPaint.setColor(Color.GRAY);
                }
                if (mAxisLeft.isDrawLabelsEnabled()) {
                    String label = mAxisLeft.getFormattedLabel(y);
                    canvas.drawText(label, left - mTextPaint.measureText(label) - dp(3f), py, mTextPaint);
                }
            }
        }
        if (mAxisRight.isEnabled()) {
            // The right axis gets only its line here, with no labels or grid lines, whereas
            // MPAndroidChart draws both for an enabled right axis.
            canvas.drawLine(right, top, right, bottom, mAxisPaint);
        }
        if (mXAxis.isEnabled()) {
            Set<Float> positions = new TreeSet<>();
            for (IDataSet<? extends Entry> set : mData.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    // Labels go at each distinct entry x, floored when centring, whereas
                    // MPAndroidChart's XAxis spaces labels evenly over the axis range by its label
                    // count and granularity.
                    positions.add(mXAxis.isCenterAxisLabelsEnabled() ? (float) Math.floor(e.getX()) : e.getX());
                }
            }
            for (float x : positions) {
                float px = toPixelX(mXAxis.isCenterAxisLabelsEnabled() ? x + 0.5f : x, left, right);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mAxisPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(px, top, px, bottom, mAxisPaint);
                    mAxisPaint.setColor(Color.GRAY);
                }
                if (mXAxis.isDrawLabelsEnabled()) {
                    String label = mXAxis.getFormattedLabel(x);
                    float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? top - dp(2f) : bottom + mTextPaint.getTextSize() * 1.2f;
                    canvas.drawText(label, px - mTextPaint.measureText(label) / 2f, y, mTextPaint);
                }
            }
        }
    }

    private static float niceStep(float range, float granularity) {
        float step = Math.max(granularity, range / 5f);
        if (granularity > 0f) {
            step = (float) Math.ceil(step / granularity) * granularity;
        }
        return step <= 0f ? 1f : step;
    }

    /** Draws the entries inside the area between the axes. */
    protected abstract void drawEntries(Canvas canvas, float left, float top, float right, float bottom);
}

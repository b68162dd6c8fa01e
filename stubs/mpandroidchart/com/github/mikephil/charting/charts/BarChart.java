// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.0.x API): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Draws each entry as a plain rectangle from zero to its value. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BarData getBarData() {
        return mData;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Places the i-th bars of every data set side by side; see BarData.groupBars. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mData == null) {
            throw new RuntimeException("You need to set data for the chart before grouping bars.");
        }
        mData.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    @Override
    protected float xPadding() {
        // Here the x range always gets half a bar width on each side, whereas MPAndroidChart's
        // BarChart pads it only after setFitBars(true), which is off by default.
        return mData.getBarWidth() / 2f;
    }

    @Override
    protected void drawEntries(Canvas canvas, float left, float top, float right, float bottom) {
        float half = mData.getBarWidth() / 2f;
        float zero = toPixelY(Math.max(0f, mMinY), top, bottom);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setColor(set.getValueTextColor());
            valuePaint.setTextSize(dp(set.getValueTextSize()));
            valuePaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = toPixelX(e.getX() - half, left, right);
                float r = toPixelX(e.getX() + half, left, right);
                float t = toPixelY(e.getY(), top, bottom);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(l, Math.min(t, zero), r, Math.max(t, zero), mPaint);
                if (set.isDrawValuesEnabled()) {
                    float y = mDrawValueAboveBar ? t - dp(3f) : t + valuePaint.getTextSize();
                    canvas.drawText(formatValue(set, e, s), (l + r) / 2f, y, valuePaint);
                }
            }
        }
    }
}

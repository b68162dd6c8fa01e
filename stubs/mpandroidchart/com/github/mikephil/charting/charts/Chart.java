// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.0.x API): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that holds the data it is given and draws it plainly in onDraw: subclasses draw the
 * entries, this class draws the legend and the description.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTap = true;
    protected float mDragDecelerationFrictionCoef = 0.9f;
    protected float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    protected Highlight[] mIndicesToHighlight;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(10f * getResources().getDisplayMetrics().density);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTap;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        // The value is stored as given, while MPAndroidChart clamps it, turning negatives into 0
        // and values of 1 or more into 0.999.
        mDragDecelerationFrictionCoef = coef;
    }

    /** Extra space around the drawing, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    /** Sets the highlighted values; null clears every highlight. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Text for one entry's value: the set's formatter, or the number itself. */
    protected String formatValue(IDataSet<?> set, Entry e, int dataSetIndex) {
        IValueFormatter f = set.getValueFormatter();
        if (f != null) {
            return f.getFormattedValue(e.getY(), e, dataSetIndex, mViewPortHandler);
        }
        return String.valueOf(e.getY());
    }

    /** The legend's rows: a colour and a label each. */
    protected List<Object[]> legendEntries() {
        List<Object[]> result = new ArrayList<>();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            result.add(new Object[]{set.getColor(), set.getLabel()});
        }
        return result;
    }

    /** Height kept free at the bottom for the legend. */
    protected float legendHeight() {
        return mLegend.isEnabled() && mData != null ? mTextPaint.getTextSize() * 1.8f : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + dp(mExtraLeft);
        float top = getPaddingTop() + dp(mExtraTop);
        float right = getWidth() - getPaddingRight() - dp(mExtraRight);
        float bottom = getHeight() - getPaddingBottom() - dp(mExtraBottom) - legendHeight();
        mViewPortHandler.setContentRect(left, top, right, bottom);
        // With no data this stub draws nothing, while MPAndroidChart draws its no-data text in the
        // middle of the view.
        if (mData == null) {
            return;
        }
        if (right > left && bottom > top) {
            drawData(canvas, left, top, right, bottom);
        }
        if (mLegend.isEnabled()) {
            drawLegend(canvas, left, getHeight() - getPaddingBottom() - dp(mExtraBottom));
        }
        if (mDescription.isEnabled() && mDescription.getText() != null && !mDescription.getText().isEmpty()) {
            float w = mTextPaint.measureText(mDescription.getText());
            // The description ignores its own offsets, text size and colour, which MPAndroidChart
            // applies when it places and paints the text.
            canvas.drawText(mDescription.getText(), right - w, bottom - dp(2f), mTextPaint);
        }
    }

    private void drawLegend(Canvas canvas, float x, float baseline) {
        float box = mTextPaint.getTextSize();
        for (Object[] row : legendEntries()) {
            String label = (String) row[1];
            if (label == null || label.isEmpty()) {
                continue;
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor((Integer) row[0]);
            canvas.drawRect(x, baseline - box, x + box, baseline, mPaint);
            x += box + dp(4f);
            canvas.drawText(label, x, baseline - dp(1f), mTextPaint);
            // The gap never drops below 6 dp here, unlike MPAndroidChart, which uses the legend's
            // x entry space as set.
            x += mTextPaint.measureText(label) + dp(Math.max(mLegend.getXEntrySpace(), 6f));
        }
    }

    /** Draws the entries inside the given content rectangle. */
    protected abstract void drawData(Canvas canvas, float left, float top, float right, float bottom);
}

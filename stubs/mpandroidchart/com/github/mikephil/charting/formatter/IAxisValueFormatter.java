// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.0.x API): only the members this app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis position into the label drawn at it. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}

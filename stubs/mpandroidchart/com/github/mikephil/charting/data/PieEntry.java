// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.0.x API): only the members this app calls.
package com.github.mikephil.charting.data;

/** One slice of a pie: its value and label. */
public class PieEntry extends Entry {
    private String label;

    public PieEntry(float value, String label, Object data) {
        super(0f, value);
        this.label = label;
        setData(data);
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

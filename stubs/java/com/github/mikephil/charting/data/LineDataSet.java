// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data), written for this
// project from its callers: the entries of one line (its label is not drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {

    private final List<Entry> values;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
    }

    public List<Entry> getValues() {
        return values;
    }
}

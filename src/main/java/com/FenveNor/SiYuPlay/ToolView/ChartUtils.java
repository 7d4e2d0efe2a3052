/*
 * Keeps one LineChart and appends live points to its only data set, scrolling so the newest point
 * stays in view. initStateChart() must run before addEntry(), since addEntry reads the chart and
 * its data.
 */
package com.FenveNor.SiYuPlay.ToolView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

/**
 * 实时折线图：一条曲线，新点加在末尾，窗口跟随最新的 50 个 x。
 */
public class ChartUtils {

    private LineChart chart;

    public ChartUtils() {
    }

    public void initStateChart(LineChart chart) {
        this.chart = chart;
        // One empty data set at index 0, which addEntry writes to.
        chart.setData(new LineData(new LineDataSet(new ArrayList<Entry>(), "")));
    }

    public void addEntry(int x, int y) {
        LineData data = chart.getData();
        data.addEntry(new Entry(x, y), 0);
        data.notifyDataChanged();
        chart.notifyDataSetChanged();
        // The range is re-applied after each change, so at most 50 x units are visible while the
        // view follows the newest x.
        chart.setVisibleXRangeMaximum(50);
        chart.moveViewToX(x);
    }
}

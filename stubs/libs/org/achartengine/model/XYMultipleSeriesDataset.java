/*
 * Stand-in for the achartengine library (org.achartengine), which no package registry serves:
 * the series a chart draws, paired by index with the renderer's series renderers.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public void removeSeries(XYSeries series) {
        mSeries.remove(series);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}

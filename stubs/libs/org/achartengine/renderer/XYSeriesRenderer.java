/*
 * Stand-in for the achartengine library (org.achartengine), which no package registry serves:
 * how one series is drawn.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    int mColor = 0xFF0000FF;
    PointStyle mPointStyle = null;
    boolean mFillPoints = false;
    boolean mDisplayChartValues = false;
    int mDisplayChartValuesDistance = 100;
    float mLineWidth = 1f;

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Null draws the line alone.
     */
    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    /**
     * Writes each point's y value above it.
     */
    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    /**
     * The least distance in pixels between two written values.
     */
    public void setDisplayChartValuesDistance(int distance) {
        mDisplayChartValuesDistance = distance;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }
}

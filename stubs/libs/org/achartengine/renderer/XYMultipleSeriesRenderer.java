/*
 * Stand-in for the achartengine library (org.achartengine), which no package registry serves:
 * how a line chart is laid out and drawn. It has no titles, legend, zoom or pan: their setters
 * are kept for the callers and change nothing.
 */
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the chart settings and also draws the chart itself in draw(), which GraphicalView.onDraw
 * calls with its dataset, unlike achartengine, where a chart class such as LineChart does the
 * drawing. Axis bounds left as NaN are widened point by point over every series by fit before
 * anything is placed.
 */
public class XYMultipleSeriesRenderer {
    private static final int AXES_COLOR = 0xFF9E9E9E;

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private final Map<Double, String> mXTextLabels = new LinkedHashMap<>();
    private final Map<Double, String> mYTextLabels = new LinkedHashMap<>();
    private boolean mApplyBackgroundColor = false;
    private int mBackgroundColor = 0xFF000000;
    private int mMarginsColor = 0xFF000000;
    private boolean mShowLabels = true;
    private float mLabelsTextSize = 10f;
    private float mYLabelsPadding = 0f;
    private int mXLabelsColor = AXES_COLOR;
    private int mYLabelsColor = AXES_COLOR;
    /**
     * Top, left, bottom, right.
     */
    private int[] mMargins = {20, 30, 10, 20};
    private float mPointSize = 3f;
    private double mXMin = Double.NaN;
    private double mXMax = Double.NaN;
    private double mYMin = Double.NaN;
    private double mYMax = Double.NaN;
    private int mXLabels = 5;
    private int mYLabels = 5;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setLegendTextSize(float size) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    /**
     * The chart has one y scale, the one of index 0.
     */
    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor = color;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public void setXAxisMin(double min) {
        mXMin = min;
    }

    public void setXAxisMax(double max) {
        mXMax = max;
    }

    public void setYAxisMin(double min) {
        mYMin = min;
    }

    public void setYAxisMax(double max) {
        mYMax = max;
    }

    /**
     * How many evenly spread numbers the x axis shows; 0 leaves only the text labels.
     */
    public void setXLabels(int count) {
        mXLabels = count;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public void addYTextLabel(double y, String text) {
        mYTextLabels.put(y, text);
    }

    /**
     * Draws the dataset as a line chart of width by height: series i with renderer i. An axis
     * range that was not set is fitted to the data.
     */
    public void draw(Canvas canvas, XYMultipleSeriesDataset dataset, int width, int height) {
        double[] range = {mXMin, mXMax, mYMin, mYMax};
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                fit(range, 0, series.getX(j), Double.isNaN(mXMin), Double.isNaN(mXMax));
                fit(range, 2, series.getY(j), Double.isNaN(mYMin), Double.isNaN(mYMax));
            }
        }
        float left = mMargins[1];
        float top = mMargins[0];
        float right = width - mMargins[3];
        float bottom = height - mMargins[2];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mApplyBackgroundColor) {
            canvas.drawColor(mMarginsColor);
            paint.setColor(mBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setColor(AXES_COLOR);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        if (mShowLabels) {
            paint.setTextSize(mLabelsTextSize);
            paint.setColor(mXLabelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            Map<Double, String> xLabels = labels(mXTextLabels, mXLabels, range[0], range[1]);
            for (Map.Entry<Double, String> label : xLabels.entrySet()) {
                canvas.drawText(label.getValue(), at(label.getKey(), range[0], range[1], left, right),
                        bottom + mLabelsTextSize * 1.2f, paint);
            }
            paint.setColor(mYLabelsColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            Map<Double, String> yLabels = labels(mYTextLabels, mYLabels, range[2], range[3]);
            for (Map.Entry<Double, String> label : yLabels.entrySet()) {
                canvas.drawText(label.getValue(), left - mYLabelsPadding / 2,
                        at(label.getKey(), range[2], range[3], bottom, top) + mLabelsTextSize / 3, paint);
            }
        }

        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < dataset.getSeriesCount() && i < mRenderers.size(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer renderer = mRenderers.get(i);
            paint.setColor(renderer.mColor);
            paint.setStrokeWidth(renderer.mLineWidth);
            Path path = new Path();
            float lastValueX = -Float.MAX_VALUE;
            for (int j = 0; j < series.getItemCount(); j++) {
                float x = at(series.getX(j), range[0], range[1], left, right);
                float y = at(series.getY(j), range[2], range[3], bottom, top);
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                if (renderer.mPointStyle == PointStyle.POINT) {
                    paint.setStyle(renderer.mFillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, y, mPointSize, paint);
                }
                if (renderer.mDisplayChartValues && x - lastValueX >= renderer.mDisplayChartValuesDistance) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(String.valueOf(series.getY(j)), x, y - mPointSize * 2, paint);
                    lastValueX = x;
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
    }

    private static void fit(double[] range, int at, double value, boolean fitMin, boolean fitMax) {
        if (fitMin && (Double.isNaN(range[at]) || value < range[at])) {
            range[at] = value;
        }
        if (fitMax && (Double.isNaN(range[at + 1]) || value > range[at + 1])) {
            range[at + 1] = value;
        }
    }

    /**
     * The text labels, and count numbers spread from min to max.
     */
    private static Map<Double, String> labels(Map<Double, String> texts, int count, double min, double max) {
        Map<Double, String> labels = new LinkedHashMap<>(texts);
        for (int i = 0; i < count && !Double.isNaN(min); i++) {
            // Numbers are spread evenly from min to max, both ends included, and rounded to two
            // decimals, unlike achartengine, which picks round steps near the asked count: count 5
            // over 0 to 10 gives 0, 2.5, 5, 7.5 and 10, shown as 0.0, 2.5, 5.0, 7.5 and 10.0.
            double value = count == 1 ? min : min + i * (max - min) / (count - 1);
            labels.put(value, String.valueOf(Math.round(value * 100) / 100.0));
        }
        return labels;
    }

    /**
     * Where value lies between from and to, on a screen axis that runs from start to end.
     */
    private static float at(double value, double min, double max, float start, float end) {
        double share = max > min ? (value - min) / (max - min) : 0;
        return (float) (start + share * (end - start));
    }
}

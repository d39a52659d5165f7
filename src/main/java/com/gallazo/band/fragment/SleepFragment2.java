/*
 * Draws a line chart of sleep stages across the night using AChartEngine. onCreateView inflates
 * the layout and sets up a fresh dataset and a renderer with fixed axes and text labels; onResume
 * then builds the chart view on the first resume of each layout, adding a single series, and
 * refills that series with ten points. buildChart must run before updateChart, because the series
 * and chart view it creates are what updateChart fills and repaints.
 */
package com.gallazo.band.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gallazo.band.R;

import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SleepFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SleepFragment2 extends Fragment {

    private static final String TAG = "SleepFragment2";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View mView = null;
    private Activity mActivity = null;
    private LinearLayout mChartLayout;
    private GraphicalView mChartView;
    /**
     * Replaced by fresh instances in onCreateView before any chart is built from them.
     */
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    /**
     * The one series drawn; set by newSeries and refilled on every resume.
     */
    private XYSeries mCurrentSeries;
    private int mSeriesIndex = 0;

    /**
     * X positions 0 to 9 match the ten hour labels, and Y positions 0 to 3 match the four stage
     * labels.
     */
    private static final int CHART_X_MAX = 9;
    private static final int CHART_Y_MAX = 3;

    public SleepFragment2() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SleepFragment2.
     */
    public static SleepFragment2 newInstance(String param1, String param2) {
        SleepFragment2 fragment = new SleepFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_sleep2, container, false);
        // Kept for ChartFactory, which needs a Context when the chart view is built in onResume.
        mActivity = getActivity();
        // A new layout gets a chart of its own, with a new dataset and renderer.
        mDataset = new XYMultipleSeriesDataset();
        mRenderer = new XYMultipleSeriesRenderer();
        mChartView = null;

        initRenderer();

        return mView;
    }

    @Override
    public void onResume() {
        // Order matters: buildChart creates mCurrentSeries on the first resume of a layout, and
        // updateChart dereferences it.
        buildChart();
        updateChart();
        super.onResume();
    }

    private void updateChart() {
        // Taking the series out while it is refilled and adding it back keeps the dataset at
        // exactly one series.
        mDataset.removeSeries(mCurrentSeries);
        mCurrentSeries.clear();
        // Seed 0 yields the same ten values on every resume; nextInt(CHART_Y_MAX + 1) gives 0 to
        // 3, one per stage label, placed at x = 0 to 9.
        Random random = new Random(0);
        for (int i = 0; i < 10; i++) {
            mCurrentSeries.add(i, random.nextInt(CHART_Y_MAX + 1));
        }
        mDataset.addSeries(mCurrentSeries);
        mChartView.repaint();
    }

    private void buildChart() {
        // The chart view is created on the first resume of each layout; later calls repaint it.
        if (null == mChartView) {
            mChartLayout = (LinearLayout) mView.findViewById(R.id.chart);
            // The view draws from this dataset and renderer, so later changes to them appear after
            // repaint without rebuilding it.
            mChartView = ChartFactory.getLineChartView(mActivity, mDataset, mRenderer);
            mChartLayout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // add default series
            newSeries();
        } else {
            mChartView.repaint();
        }
    }

    private void initRenderer() {
        // Dimension resources come back in pixels; padding is cast to int for the margins and
        // label padding.
        float labelSize = getResources().getDimension(R.dimen.text_chart_label);
        int padding = (int) getResources().getDimension(R.dimen.chart_padding);
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(getResources().getColor(R.color.white));
        mRenderer.setMarginsColor(getResources().getColor(R.color.white));
        mRenderer.setAxisTitleTextSize(labelSize);
        mRenderer.setChartTitleTextSize(labelSize);
        mRenderer.setShowLabels(true);
        mRenderer.setLabelsTextSize(labelSize);
        mRenderer.setLegendTextSize(labelSize);
        mRenderer.setYLabelsPadding(padding);
        mRenderer.setXLabelsColor(getResources().getColor(R.color.blue));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.blue));
        // Margins in order: top, left, bottom, right
        mRenderer.setMargins(new int[]{padding, padding * 2, padding, padding});
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setPointSize(5f);
        mRenderer.setShowLegend(false);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setXAxisMax(CHART_X_MAX);
        mRenderer.setXAxisMin(0);
        mRenderer.setYAxisMax(CHART_Y_MAX);
        mRenderer.setYAxisMin(0);
        // Zero automatic labels on each axis, so only the text labels added below appear.
        mRenderer.setXLabels(0);
        mRenderer.setYLabels(0);
        // Ten hour labels from 23 through 08 at x = 0 to 9, one per axis unit.
        mRenderer.addXTextLabel(0, "23" + getString(R.string.hour));
        mRenderer.addXTextLabel(1, "00" + getString(R.string.hour));
        mRenderer.addXTextLabel(2, "01" + getString(R.string.hour));
        mRenderer.addXTextLabel(3, "02" + getString(R.string.hour));
        mRenderer.addXTextLabel(4, "03" + getString(R.string.hour));
        mRenderer.addXTextLabel(5, "04" + getString(R.string.hour));
        mRenderer.addXTextLabel(6, "05" + getString(R.string.hour));
        mRenderer.addXTextLabel(7, "06" + getString(R.string.hour));
        mRenderer.addXTextLabel(8, "07" + getString(R.string.hour));
        mRenderer.addXTextLabel(9, "08" + getString(R.string.hour));
        // Stage labels from bottom to top, so a higher y value stands for deeper sleep.
        mRenderer.addYTextLabel(0, getString(R.string.wakeup));
        mRenderer.addYTextLabel(1, getString(R.string.sleep));
        mRenderer.addYTextLabel(2, getString(R.string.shallow_sleep));
        mRenderer.addYTextLabel(3, getString(R.string.deep_sleep));
    }

    private void newSeries() {
        // Empty title; the legend is hidden, so it never appears.
        XYSeries series = new XYSeries("");
        mDataset.addSeries(series);

        mCurrentSeries = series;

        // 创建一个RenderContext用于渲染此项目
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        // Added right after its series so both sit at the same index, since AChartEngine pairs
        // series renderers with series by position.
        mRenderer.addSeriesRenderer(renderer);

        renderer.setColor(getResources().getColor(R.color.blue));
        renderer.setPointStyle(PointStyle.POINT);
        renderer.setFillPoints(true);
        renderer.setDisplayChartValues(false);
        renderer.setDisplayChartValuesDistance(10);
        renderer.setLineWidth(1.8f);

        mChartView.repaint();
    }
}

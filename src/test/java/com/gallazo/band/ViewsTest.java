/*
 * Tests the app's own views on real screens. They are the adapter that pads short page lists, the
 * endless pager on the sport tab, setting items, attributes read from layouts, the title bar, the
 * popup menu, the bouncy list, the grid that sizes to all its rows and the sleep chart. Views
 * built by hand are put on the About screen by showItems and then measured and laid out
 * explicitly. The chart is drawn onto a canvas whose shadow records each draw call.
 */
package com.gallazo.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallazo.band.activity.AboutActivity;
import com.gallazo.band.activity.RemindActivity;
import com.gallazo.band.activity.SportActivity;
import com.gallazo.band.fragment.SleepFragment;
import com.gallazo.band.fragment.SleepFragment2;
import com.gallazo.band.fragment.SportFragment;
import com.gallazo.band.view.BouncyListView;
import com.gallazo.band.view.CustomPopupWindow;
import com.gallazo.band.view.InfiniteViewPager;
import com.gallazo.band.view.MinFragmentPagerAdapter;
import com.gallazo.band.view.NoScrollGridView;
import com.gallazo.band.view.SettingItemView;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own views, and the rules in them that its screens rest on.
 */
public class ViewsTest extends AppTest {

    /**
     * Adapter of count plain fragments, each carrying its position as the "page" argument, so
     * every padded page can be traced back to the real page it repeats.
     */
    private static FragmentPagerAdapter pages(SportActivity host, final int count) {
        return new FragmentPagerAdapter(host.getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment page = new Fragment();
                Bundle args = new Bundle();
                args.putInt("page", position);
                page.setArguments(args);
                return page;
            }
        };
    }

    @Test
    public void minAdapterPadsOneToThreePagesWithRepeats() {
        SportActivity host = Robolectric.buildActivity(SportActivity.class).setup().get();
        // Expected counts for 0 to 5 real pages. 0 stays 0; 1 to 3 pages are repeated up to 4 or 6
        // (1 gives 0,0,0,0; 2 gives 0,1,0,1; 3 gives 0,1,2,0,1,2); 4 and 5 pass through unchanged.
        int[] counts = {0, 4, 4, 6, 4, 5};
        for (int real = 0; real < counts.length; real++) {
            MinFragmentPagerAdapter adapter = new MinFragmentPagerAdapter(host.getSupportFragmentManager());
            adapter.setAdapter(pages(host, real));
            assertEquals(counts[real], adapter.getCount());
            for (int position = 0; position < adapter.getCount(); position++) {
                int page = adapter.getItem(position).getArguments().getInt("page");
                // With 0 real pages the loop never runs, so position % real is never taken with a
                // zero divisor.
                assertEquals(real == 1 ? 0 : real <= 3 ? position % real : position, page);
            }
        }
    }

    /**
     * The sport tab's two real pages are padded to four: steps at 0 and 2, sleep at 1 and 3.
     * Setting items 1 to 5 lands on item % 4, so 4 wraps to 0 and 5 to 1, and the fragment there
     * must be resumed and of the alternating class.
     */
    @Test
    public void infinitePagerMapsEveryPageToARealOneBothWays() {
        SportActivity sport = Robolectric.buildActivity(SportActivity.class).setup().get();
        phone.settle();
        InfiniteViewPager pager = sport.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(sport, 3)
                instanceof SleepFragment);
        for (int item = 1; item < 6; item++) {
            pager.setCurrentItem(item);
            phone.settle();
            assertEquals(item % 4, pager.getCurrentItem());
            Fragment shown = page(sport, item % 4);
            assertTrue(shown.isResumed());
            assertEquals(item % 2 == 0 ? SportFragment.class : SleepFragment.class, shown.getClass());
        }
    }

    /**
     * One click on the switch reaches the item's listener as (item, switch) and turns the check
     * state on, the single change seen.
     */
    @Test
    public void settingItemPassesItselfAndItsSwitch() {
        RemindActivity remind = Robolectric.buildActivity(RemindActivity.class).setup().get();
        SettingItemView item = remind.findViewById(R.id.item_sms);
        final List<View> clicked = new ArrayList<>();
        final List<Boolean> checked = new ArrayList<>();
        item.setSwitchButtonOnClickListener(new SettingItemView.OnClickListener() {
            @Override
            public void onClick(View parent, View view) {
                Collections.addAll(clicked, parent, view);
            }
        });
        item.setOnCheckedChangeListener((button, isChecked) -> checked.add(isChecked));
        View button = item.findViewById(R.id.btn_switch);
        button.performClick();

        assertSame(item, clicked.get(0));
        assertSame(button, clicked.get(1));
        assertEquals(List.of(true), checked);
        // A switch item hides its sub text; the others hide the switch.
        assertEquals(View.GONE, item.findViewById(R.id.layout_sub).getVisibility());
        assertEquals(View.GONE, remind.findViewById(R.id.item_alarm).findViewById(R.id.btn_switch).getVisibility());
    }

    /**
     * Values set in the layouts come through. These are the distance item's title and km unit, and
     * the sleep quality value at 20 sp, found as text size in pixels divided by scaledDensity. The
     * step count must also use the very typeface object held in BandApplication's static field.
     */
    @Test
    public void viewsReadTheirAttributesByIndex() {
        SportActivity sport = Robolectric.buildActivity(SportActivity.class).setup().get();
        phone.settle();
        View steps = page(sport, 0).getView();
        View distance = steps.findViewById(R.id.item_distance);
        assertEquals(sport.getString(R.string.distance), ((TextView) distance.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(sport.getString(R.string.km), ((TextView) distance.findViewById(R.id.tv_unit)).getText().toString());
        View sleep = page(sport, 1).getView();
        TextView quality = sleep.findViewById(R.id.item_sleep_quality).findViewById(R.id.tv_value);
        assertEquals(20, quality.getTextSize() / sport.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertSame(BandApplication.sMIUIBoldTextType, ((TextView) steps.findViewById(R.id.tv_sport_count)).getTypeface());
    }

    /**
     * A left listener takes the place of the default finish, and setting it back to null brings
     * the finish back. The About bar also hides its right group.
     */
    @Test
    public void titleBarLeftFinishesUnlessSomeoneListens() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        com.gallazo.band.view.TitleBar bar = about.findViewById(R.id.title_bar);
        final List<View> left = new ArrayList<>();
        bar.setLeftOnClickListener(left::add);
        about.findViewById(R.id.group_left).performClick();
        assertEquals(1, left.size());
        assertTrue(!about.isFinishing());
        bar.setLeftOnClickListener(null);
        about.findViewById(R.id.group_left).performClick();
        assertTrue(about.isFinishing());
        assertEquals(View.GONE, about.findViewById(R.id.group_right).getVisibility());
    }

    /**
     * Empty and null labels hide buttons 2 and 3. The one listener gets clicks from both a
     * labelled button and cancel, told apart by view id.
     */
    @Test
    public void popupShowsOnlyItsLabelledButtons() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        final List<Integer> clicked = new ArrayList<>();
        CustomPopupWindow popup = new CustomPopupWindow(about, "Camera", "", null, "Album", v -> clicked.add(v.getId()));
        View menu = popup.getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_popup_1).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_popup_2).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_popup_3).getVisibility());
        assertEquals("Album", ((TextView) menu.findViewById(R.id.btn_popup_4)).getText().toString());
        menu.findViewById(R.id.btn_popup_4).performClick();
        menu.findViewById(R.id.cancelBtn).performClick();
        assertEquals(List.of(R.id.btn_popup_4, R.id.cancelBtn), clicked);
    }

    /**
     * Fills the list with count rows and puts it on the About screen.
     */
    private static void showItems(AboutActivity about, AbsListView list, int count) {
        // Every row holds the same text, so rows are equally tall, which the grid test relies on
        // when it multiplies one row's height.
        String[] items = new String[count];
        java.util.Arrays.fill(items, "item");
        list.setAdapter(new ArrayAdapter<>(about, android.R.layout.simple_list_item_1, items));
        ((ViewGroup) about.findViewById(R.id.tv_version).getParent()).addView(list);
    }

    /**
     * The list is measured at 400 by 600 and laid out first so it has rows and a size to take
     * touches. It scrolls by half the travel between the two moves: (300 - 150) / 2 = 75 px
     * upward, read as -75. The up brings it back to 0.
     */
    @Test
    public void bouncyListFollowsHalfAPullFromTheTopAndComesBack() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        BouncyListView list = new BouncyListView(about);
        showItems(about, list, 20);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 600);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertEquals(-75, list.getScrollY());
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(0, list.getScrollY());
    }

    @Test
    public void noScrollGridTakesTheHeightOfAllItsRows() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        NoScrollGridView grid = new NoScrollGridView(about, null);
        grid.setNumColumns(2);
        showItems(about, grid, 10);
        // Ten items in two columns make five rows. The 10 px at-most limit does not cut the grid
        // short: it measures to five full rows, each row measured alone at half the 400 px width.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.AT_MOST));
        View row = grid.getAdapter().getView(0, null, grid);
        row.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(5 * row.getMeasuredHeight(), grid.getMeasuredHeight());
    }

    /**
     * Draws the chart's first child at 400 by 300 into a new bitmap canvas and returns that
     * canvas's shadow. Because each call uses a new canvas, the counts of circles, paths and texts
     * cover one draw only.
     */
    private static ShadowLegacyCanvas drawChart(SportActivity host) {
        GraphicalView view = (GraphicalView) ((LinearLayout) host.findViewById(R.id.chart)).getChildAt(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 400, 300);
        view.draw(canvas);
        return (ShadowLegacyCanvas) Shadow.extract(canvas);
    }

    /**
     * A SleepFragment2 added over the content view draws ten points, one path and fourteen texts,
     * the last being the deep sleep label. The counts must stay the same after a pause and resume,
     * and after a detach and attach that rebuild its view. That shows neither step adds a second
     * series or more points.
     */
    @Test
    public void sleepChartDrawsItsSeries() {
        ActivityController<SportActivity> controller = Robolectric.buildActivity(SportActivity.class).setup();
        SportActivity host = controller.get();
        SleepFragment2 chart = SleepFragment2.newInstance("", "");
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, chart, "chart").commitNow();
        ShadowLegacyCanvas drawn = drawChart(host);
        // Ten points on one line, under the ten hour and four state labels.
        assertEquals(10, drawn.getCirclePaintHistoryCount());
        assertEquals(1, drawn.getPathPaintHistoryCount());
        assertEquals(14, drawn.getTextHistoryCount());
        assertEquals(host.getString(R.string.deep_sleep), drawn.getDrawnTextEvent(13).text);

        // Resumed again, then shown in a new layout: still the one line of ten points.
        controller.pause().resume();
        assertEquals(10, drawChart(host).getCirclePaintHistoryCount());
        host.getSupportFragmentManager().beginTransaction().detach(chart).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(chart).commitNow();
        drawn = drawChart(host);
        assertEquals(10, drawn.getCirclePaintHistoryCount());
        assertEquals(1, drawn.getPathPaintHistoryCount());
    }
}

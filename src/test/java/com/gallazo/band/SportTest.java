/*
 * Drives the sport tab's step and sleep pages against days that were stored or synced from the
 * band. Helpers write SportData and SleepData rows through DBManager and read texts and the
 * donut's progress off a page's view. Each test seeds the database or phone's band before the app
 * starts on the sport tab. It then clicks the previous and next buttons, picks a date in the
 * dialog or refreshes, and checks what is shown and what is stored.
 */
package com.gallazo.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.gallazo.band.activity.ShareActivity;
import com.gallazo.band.activity.SportActivity;
import com.gallazo.band.data.SleepData;
import com.gallazo.band.data.SportData;
import com.gallazo.band.db.DBManager;
import com.gallazo.band.fragment.SleepFragment;
import com.gallazo.band.fragment.SportFragment;
import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The sport tab's step and sleep days, their sync and sharing.
 */
public class SportTest extends AppTest {

    /**
     * Today's date moved by offset days (negative for the past) in yyyy-MM-dd form. This is the
     * text the pages show in tv_date and the date rows are saved and read under, so day(-1) is
     * yesterday.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * Saves one day of steps, kilocalories, distance and active time. The page shows the distance
     * divided by 1000, so 4500 reads as 4.5.
     */
    private static void storeSport(DBManager db, String date, int steps, int kcal, int distance, int active) {
        SportData data = new SportData();
        data.mDate = date;
        data.mSportCount = steps;
        data.mCalory = kcal;
        data.mDistance = distance;
        data.mAcitiveTime = active;
        db.saveSportData(data);
    }

    /**
     * Saves one night as minutes of deep sleep, shallow sleep and waking. The hour figure counts
     * only deep plus shallow, so 120 + 240 = 360 minutes shows as 6 hours and 0 minutes, with the
     * 15 waking minutes left out.
     */
    private static void storeSleep(DBManager db, String date, int deep, int shallow, int wakeup) {
        SleepData data = new SleepData();
        data.mDate = date;
        data.mDeepSleep = deep;
        data.mShallowSleep = shallow;
        data.mWakeup = wakeup;
        db.saveSleepData(data);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Reads the tv_value text inside one of the page's item rows, such as item_calory.
     */
    private static String value(View page, int item) {
        return text(page.findViewById(item), R.id.tv_value);
    }

    private static int progress(View page) {
        return ((DonutProgress) page.findViewById(R.id.donut_progress)).getProgress();
    }

    /**
     * Opens the date dialog from layout_date, sets its DatePicker and confirms. DatePicker months
     * count from 0, so a month part of 03 is passed as 2.
     */
    private void pick(View page, String date) {
        click(page.findViewById(R.id.layout_date));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] parts = date.split("-");
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * The three stored days leave a gap at day -2, and the buttons move one calendar day at a
     * time. From today, pre reaches day -1: 9000 steps fill the ring to 100, where 6000 gave 75.
     * Pre again finds no row, toasts no_more_data and stays. Two nexts return to today and then
     * find nothing after it, which is the second toast. Only the dialog can jump the gap to day
     * -3.
     */
    @Test
    public void sportDayShowsItsFiguresAndWalksTheStoredDays() {
        DBManager db = new DBManager(phone.app);
        storeSport(db, day(0), 6000, 250, 4500, 50);
        storeSport(db, day(-1), 9000, 400, 7000, 80);
        storeSport(db, day(-3), 3000, 120, 2000, 20);
        SportActivity sport = tab(startApp(), "tab_sport", SportActivity.class);
        View page = page(sport, 0).getView();

        assertEquals(day(0), text(page, R.id.tv_date));
        assertEquals("6000", text(page, R.id.tv_sport_count));
        assertEquals("6000", value(page, R.id.item_sport_count));
        assertEquals("250", value(page, R.id.item_calory));
        assertEquals("4.5", value(page, R.id.item_distance));
        assertEquals("50", value(page, R.id.item_acitive_time));
        assertEquals(75, progress(page));

        click(page.findViewById(R.id.btn_pre));
        assertEquals(day(-1), text(page, R.id.tv_date));
        assertEquals(100, progress(page));
        click(page.findViewById(R.id.btn_pre));
        assertEquals(sport.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
        assertEquals(day(-1), text(page, R.id.tv_date));
        click(page.findViewById(R.id.btn_next));
        click(page.findViewById(R.id.btn_next));
        assertEquals(day(0), text(page, R.id.tv_date));
        assertEquals(2, ShadowToast.shownToastCount());

        pick(page, day(-3));
        assertEquals(day(-3), text(page, R.id.tv_date));
        assertEquals("3000", text(page, R.id.tv_sport_count));
    }

    /**
     * The band holds yesterday and today. One refresh sends a single payload under 0x05, 0x01,
     * stops the spinner, shows today's 7000 steps and also stores yesterday's figures.
     */
    @Test
    public void pullToRefreshSyncsTheBandsDays() {
        phone.band.setSportDay(day(-1), 40000, 1500, 30000, 240);
        phone.band.setSportDay(day(0), 7000, 300, 5000, 60);
        SportActivity sport = tab(startBonded(), "tab_sport", SportActivity.class);
        SportFragment fragment = (SportFragment) page(sport, 0);
        SwipeRefreshLayout refresh = fragment.getView().findViewById(R.id.graphRefresh);
        // onRefresh is called directly rather than through a swipe, so the spinner is switched on
        // by hand and the test checks that the sync clears it.
        refresh.setRefreshing(true);
        fragment.onRefresh();
        phone.settle();

        assertEquals(1, phone.band.payloads(0x05, 0x01).size());
        assertFalse(refresh.isRefreshing());
        assertEquals("7000", text(fragment.getView(), R.id.tv_sport_count));
        SportData stored = new DBManager(phone.app).getSportData(day(-1));
        assertEquals(40000, stored.mSportCount);
        assertEquals(30000, stored.mDistance);

        // A reply of the wrong length is ignored; no reply at all stops the spinner after 10 s.
        sport.response((byte) 5, (byte) 2, new byte[10]);
        // With the link dropped, the next refresh gets no reply, so only the timeout can end the
        // spinner.
        phone.band.dropLink();
        refresh.setRefreshing(true);
        fragment.onRefresh();
        // The spinner must still run at 9 s, which proves it stops at the next second and not
        // earlier; the page keeps its last count of 7000.
        phone.later(9000);
        assertTrue(refresh.isRefreshing());
        phone.later(1000);
        assertFalse(refresh.isRefreshing());
        assertEquals("7000", text(fragment.getView(), R.id.tv_sport_count));
    }

    /**
     * Only yesterday is stored and only today is on the band, so the page opens at 0 hours and
     * shows 6 hours after a sync. Yesterday's 300 + 240 = 540 minutes read as 9 hours and a full
     * ring, where 6 hours gives 75.
     */
    @Test
    public void sleepDayWalksItsDaysAndSyncs() {
        DBManager db = new DBManager(phone.app);
        storeSleep(db, day(-1), 300, 240, 30);
        phone.band.setSleepDay(day(0), 120, 240, 15);
        SportActivity sport = tab(startBonded(), "tab_sport", SportActivity.class);
        SleepFragment fragment = (SleepFragment) page(sport, 1);
        View page = fragment.getView();
        assertEquals("0", text(page, R.id.tv_hour));

        fragment.onRefresh();
        phone.settle();
        assertEquals("6", text(page, R.id.tv_hour));
        assertEquals("0", text(page, R.id.tv_min));
        assertEquals("120", value(page, R.id.item_deep_sleep));
        assertEquals("15", value(page, R.id.item_wakeup));
        assertEquals(75, progress(page));

        click(page.findViewById(R.id.btn_pre));
        assertEquals("9", text(page, R.id.tv_hour));
        assertEquals(100, progress(page));
        // Two days back has no row, so the button toasts and stays on yesterday; the dialog then
        // goes straight back to today.
        click(page.findViewById(R.id.btn_pre));
        assertEquals(sport.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
        pick(page, day(0));
        assertEquals("6", text(page, R.id.tv_hour));
    }

    /**
     * Sharing from the steps page opens ShareActivity with that day's figures, the finish line
     * being the sport_finish text followed by the donut's 75%. Its own share button writes the
     * picture to a file and starts a chooser around an ACTION_SEND whose stream names that
     * non-empty file.
     */
    @Test
    public void shareSavesAPictureOfTheCardAndOpensTheChooser() {
        storeSport(new DBManager(phone.app), day(0), 6000, 250, 4500, 50);
        SportActivity sport = tab(startApp(), "tab_sport", SportActivity.class);
        click(page(sport, 0).getView().findViewById(R.id.btn_share));
        ShareActivity share = phone.open(ShareActivity.class);
        assertEquals("6000", text(share, R.id.tv_sport_count));
        assertEquals("4.5", text(share, R.id.tv_distance));
        assertEquals(sport.getString(R.string.sport_finish) + "75%", text(share, R.id.tv_process));

        click(share, R.id.btn_share);
        Intent chooser = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /**
     * Same lookup as the View overload but over a whole activity; used for ShareActivity's texts.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

package com.gallazo.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallazo.band.activity.AboutActivity;
import com.gallazo.band.activity.FindWatchActivity;
import com.gallazo.band.activity.HeightWeightSettingActivity;
import com.gallazo.band.activity.MainActivity;
import com.gallazo.band.activity.MyselfActivity;
import com.gallazo.band.activity.SetSportTargetActivity;
import com.gallazo.band.activity.SexSettingActivity;
import com.gallazo.band.activity.ThemeActivity;
import com.gallazo.band.activity.WebViewActivity;
import com.gallazo.band.utils.AppUtils;
import com.gallazo.band.utils.SPUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.qindachang.widget.RulerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * What the Myself tab offers.
 */
public class MyselfTest extends AppTest {

    /**
     * Each call starts the app anew with a bonded, logged-in band and opens the Myself tab.
     */
    private MyselfActivity myself() {
        return tab(startBonded(), "tab_myself", MyselfActivity.class);
    }

    /**
     * Clicks a button of the dialog shown last and settles, so work queued by the click has run
     * before the next assertion.
     */
    private void answer(int which) {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    /**
     * Rows share one layout, so the switch is looked up by the same id inside the row's view.
     */
    private View switchOf(Activity activity, int item) {
        return activity.findViewById(item).findViewById(R.id.btn_switch);
    }

    /**
     * Drags the ruler by steps of 12 px, to the left for positive steps.
     */
    private void drag(RulerView ruler, int steps) {
        // The down, move and up events share one timestamp and differ only in x, starting at 300.
        long now = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300 - steps * 12, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300 - steps * 12, 10, 0));
    }

    @Test
    public void unbindSendsTheFrameThenDropsTheBond() {
        MyselfActivity myself = myself();
        click(myself, R.id.item_unbind);
        // The band forgets its uid as soon as the unbind is confirmed; the bond and the link are
        // dropped only after the later call.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(phone.band.boundUid);

        phone.later(1000);
        assertFalse(AppUtils.isBond());
        assertFalse(phone.service.isConnected());
        assertEquals(myself.getString(R.string.device_disconnect),
                ((TextView) myself.findViewById(R.id.tv_connect_status)).getText().toString());
        assertEquals(View.VISIBLE, myself.findViewById(R.id.tv_add_watch).getVisibility());
        assertEquals(myself.getString(R.string.unbind_success_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brightScreenSwitchIsSentAndSaved() {
        MyselfActivity myself = myself();
        // The first click saves true; the second saves false and also sends it, turning the band's
        // bright flag off.
        click(switchOf(myself, R.id.item_bright_screen));
        assertTrue(SPUtils.Instance(myself).getData(SPUtils.KEY_BRIGHT, false));
        click(switchOf(myself, R.id.item_bright_screen));
        assertFalse(phone.band.bright);
        assertFalse(SPUtils.Instance(myself).getData(SPUtils.KEY_BRIGHT, true));
    }

    @Test
    public void powerOffOnlyWhenConfirmed() {
        MyselfActivity myself = myself();
        // Cancelling the dialog leaves the band powered and sets the switch back to unchecked.
        click(switchOf(myself, R.id.item_power_off));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(phone.band.poweredOn);
        assertFalse(((SwitchButton) switchOf(myself, R.id.item_power_off)).isChecked());

        // This time the row is clicked instead of its switch; confirming sends one 0xD8/0x88
        // payload, and the band powering off shows as a dropped link.
        click(myself, R.id.item_power_off);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, phone.band.payloads(0xD8, 0x88).size());
        assertFalse(phone.band.poweredOn);
        assertEquals(myself.getString(R.string.device_disconnect),
                ((TextView) myself.findViewById(R.id.tv_connect_status)).getText().toString());
    }

    @Test
    public void findWatchMakesTheBandVibrate() {
        click(myself(), R.id.item_find_watch);
        click(phone.open(FindWatchActivity.class), R.id.btn_find);
        assertEquals(1, phone.band.finds);
    }

    @Test
    public void profileIsSavedAndSentAndBothStepsClose() {
        MyselfActivity myself = myself();
        click(myself, R.id.item_userinfo);
        SexSettingActivity sex = phone.open(SexSettingActivity.class);
        // The girl button gives sex 0, passed to the next screen as the "sex" extra.
        click(sex, R.id.btn_girl);
        click(sex, R.id.btn_next);
        ShadowActivity.IntentForResult next = shadowOf(sex).getNextStartedActivityForResult();
        assertEquals(0, next.intent.getIntExtra("sex", -1));
        HeightWeightSettingActivity heightWeight = Robolectric.buildActivity(HeightWeightSettingActivity.class,
                next.intent).setup().get();
        // Each 12 px step moves a ruler by one unit: 170 + 5 = 175 cm, 60 − 2 = 58 kg.
        drag((RulerView) heightWeight.findViewById(R.id.rulerView_height), 5);
        drag((RulerView) heightWeight.findViewById(R.id.rulerView_weight), -2);
        assertEquals("175", ((TextView) heightWeight.findViewById(R.id.tv_height)).getText().toString());
        click(heightWeight, R.id.btn_finish);

        SPUtils sp = SPUtils.Instance(phone.app);
        assertEquals(0, sp.getData(SPUtils.KEY_PROFILE_SEX, 1));
        assertEquals(175f, sp.getData(SPUtils.KEY_PROFILE_HEIGHT, 0f), 0);
        assertEquals(58f, sp.getData(SPUtils.KEY_PROFILE_WEIGHT, 0f), 0);
        assertArrayEquals(new byte[]{0, 20, (byte) 175, 58}, phone.band.profile);
        assertTrue(heightWeight.isFinishing());
        // The height screen's result code, passed back by hand, is what makes the sex screen close
        // as well.
        shadowOf(sex).receiveResult(next.intent, shadowOf(heightWeight).getResultCode(), null);
        assertTrue(sex.isFinishing());
    }

    @Test
    public void sportTargetIsSentAndSavedWhileConnected() {
        MyselfActivity myself = myself();
        click(myself, R.id.item_sport_target);
        SetSportTargetActivity target = phone.open(SetSportTargetActivity.class);
        phone.settle();
        // From the default 8000, four steps reach 10000, so one step here is 500.
        drag((RulerView) target.findViewById(R.id.rulerView_target), 4);
        assertEquals("10000", ((TextView) target.findViewById(R.id.tv_target)).getText().toString());
        click(target, R.id.btn_finish);

        // 10000 is 0x2710, sent high byte first.
        assertArrayEquals(new byte[]{0x27, 0x10}, phone.band.target);
        assertTrue(target.isFinishing());
        assertEquals(10000, SPUtils.Instance(phone.app).getData(SPUtils.KEY_SPORT_TARGET, 0));
        // A fresh Myself screen reads the saved target and shows it with the step unit.
        MyselfActivity shown = Robolectric.buildActivity(MyselfActivity.class).setup().get();
        assertEquals("10000" + myself.getString(R.string.sport_step),
                ((TextView) shown.findViewById(R.id.item_sport_target).findViewById(R.id.tv_sub)).getText().toString());
    }

    @Test
    public void sportTargetIsNotSavedWhileDisconnected() {
        startApp();
        SetSportTargetActivity target = Robolectric.buildActivity(SetSportTargetActivity.class).setup().get();
        phone.settle();
        drag((RulerView) target.findViewById(R.id.rulerView_target), 4);
        click(target, R.id.btn_finish);
        // With no link, finishing saves nothing, so the 8000 read back is the default passed to
        // getData.
        assertEquals(8000, SPUtils.Instance(phone.app).getData(SPUtils.KEY_SPORT_TARGET, 8000));
    }

    @Test
    public void themePickIsSavedAndMainComesBackInIt() {
        click(myself(), R.id.item_theme);
        ThemeActivity themes = phone.open(ThemeActivity.class);
        // Before the pick, the light theme is the one marked.
        assertEquals(View.VISIBLE, themes.findViewById(R.id.theme_light).findViewById(R.id.focus).getVisibility());
        click(themes, R.id.theme_night);

        assertEquals(SPUtils.THEME_TYPE_NIGHT, SPUtils.Instance(phone.app).getData(SPUtils.KEY_THEME, 0));
        assertTrue(themes.isFinishing());
        // Main is restarted with FLAG_ACTIVITY_CLEAR_TASK, so it is created anew in the night
        // theme.
        Intent intent = shadowOf(phone.app).peekNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity main = phone.open(MainActivity.class);
        assertEquals("AppThemeNight", main.getResources().getResourceEntryName(shadowOf(main).callGetThemeResId()));
    }

    @Test
    public void helpShowsThePageOfTheLanguage() throws Exception {
        MyselfActivity myself = myself();
        Locale locale = Locale.getDefault();
        try {
            // The default locale decides which help page loads; opening the asset proves the page
            // exists.
            for (String language : new String[]{"en", "de"}) {
                Locale.setDefault(new Locale(language));
                click(myself, R.id.item_helper);
                WebViewActivity help = phone.open(WebViewActivity.class);
                String page = "help/help" + (language.equals("en") ? "-en" : "-de") + ".html";
                assertEquals("file:///android_asset/" + page,
                        shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
                assertEquals(myself.getString(R.string.more_item_help),
                        ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
                help.getAssets().open(page).close();
            }
        } finally {
            // The default locale is process-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        click(myself(), R.id.item_about);
        AboutActivity about = phone.open(AboutActivity.class);
        // The version label is the string resource followed by a space and "1.0".
        assertEquals(about.getString(R.string.version) + " 1.0",
                ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }
}

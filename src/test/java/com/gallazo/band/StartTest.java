/*
 * Starts the app as the launcher does and checks what follows. That covers the main screen's three
 * tabs and the activities behind them, the saved theme, the notification service, and the dialogs
 * shown when Bluetooth LE is missing or notification access is off. Tests that expect no access
 * dialog call phone.allowNotificationAccess before startApp.
 */
package com.gallazo.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;

import com.gallazo.band.activity.MainActivity;
import com.gallazo.band.activity.MyselfActivity;
import com.gallazo.band.activity.RemindActivity;
import com.gallazo.band.activity.SplashActivity;
import com.gallazo.band.activity.SportActivity;
import com.gallazo.band.service.NotifyService;
import com.gallazo.band.utils.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start from the launcher, and the tabs.
 */
public class StartTest extends AppTest {

    /**
     * Resource entry name of the theme the activity was given, so themes are compared by names
     * such as AppThemeLight.
     */
    private String themeOf(MainActivity main) {
        return main.getResources().getResourceEntryName(shadowOf(main).callGetThemeResId());
    }

    /**
     * With notification access granted, the start creates the service, enables the NotifyService
     * component and opens on tab_sport. With no theme saved, it uses the light theme.
     */
    @Test
    public void startOpensMainWithThreeTabsAndTheService() {
        phone.allowNotificationAccess();
        MainActivity main = startApp();

        assertNotNull(phone.service);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, phone.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(phone.app, NotifyService.class)));
        assertEquals("tab_sport", main.getTabHost().getCurrentTabTag());
        assertEquals(SportActivity.class.getName(), shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tab_sport"))
                .getContentAsIntent().getComponent().getClassName());
        assertEquals(RemindActivity.class.getName(), shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tab_remind"))
                .getContentAsIntent().getComponent().getClassName());
        assertEquals(MyselfActivity.class.getName(), shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tab_myself"))
                .getContentAsIntent().getComponent().getClassName());
        assertEquals("AppThemeLight", themeOf(main));
        // Notification access is on: no dialog; the runtime permissions are asked under code 100.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    /**
     * Saved codes 0 to 5 give Light, Light, Night, Pink, Gold and Light, so code 5 falls back to
     * the light theme just as 0 does. A new MainActivity is built after each save so it starts
     * with that code.
     */
    @Test
    public void savedThemeAndUnknownCodes() {
        String[] expected = {"AppThemeLight", "AppThemeLight", "AppThemeNight", "AppThemePink", "AppThemeGold", "AppThemeLight"};
        for (int code = 0; code <= 5; code++) {
            SPUtils.Instance(phone.app).saveData(SPUtils.KEY_THEME, code);
            assertEquals(expected[code], themeOf(Robolectric.buildActivity(MainActivity.class).setup().get()));
        }
    }

    /**
     * Without the BLE feature, the splash screen has started neither a service nor the next
     * activity after 1 s. It stays open under the dialog, and only the dialog's positive button
     * finishes it.
     */
    @Test
    public void withoutBleTheDialogIsTheOnlyWayOut() {
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        phone.later(1000);

        assertNull(shadowOf(phone.app).getNextStartedService());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(splash.isFinishing());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(splash.isFinishing());
    }

    /**
     * Notification access is not granted here, so startApp shows the dialog, and its positive
     * button opens the notification listener settings screen.
     */
    @Test
    public void notificationAccessOffAsksForIt() {
        MainActivity main = startApp();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void radioButtonsSwitchTabsAndOneStaysChecked() {
        phone.allowNotificationAccess();
        MainActivity main = startApp();
        // The order ends on sport, so the tab shown first is also left and clicked back to. After
        // each click only the clicked button may be checked.
        int[] buttons = {R.id.main_tab_remind, R.id.main_tab_myself, R.id.main_tab_sport};
        String[] tags = {"tab_remind", "tab_myself", "tab_sport"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
            for (int other : buttons) {
                assertEquals(other == buttons[i], ((RadioButton) main.findViewById(other)).isChecked());
            }
        }
    }
}

package com.gallazo.band;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.gallazo.band.activity.MainActivity;
import com.gallazo.band.activity.SplashActivity;
import com.gallazo.band.activity.SportActivity;
import com.gallazo.band.db.DBHelper;
import com.gallazo.band.service.MsgQueue;
import com.gallazo.band.utils.AppUtils;
import com.gallazo.band.utils.BleUtils;
import com.gallazo.band.utils.SPUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.Phone;

/**
 * Runs each test on a new phone with BLE and the band in reach, the app's singletons made anew as
 * a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;

    @Before
    public void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{SPUtils.class, DBHelper.class, MsgQueue.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        phone = new Phone(true);
        AppUtils.init(phone.app);
    }

    /**
     * From the launcher to MainActivity, with the service running.
     */
    protected MainActivity startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        phone.runStartedServices();
        phone.later(1);
        MainActivity main = phone.open(MainActivity.class);
        while (shadowOf(phone.app).getNextStartedActivity() != null) {
            // the permission screen MainActivity opened
        }
        return main;
    }

    /**
     * The app started with the band bound earlier, linked and logged in.
     */
    protected MainActivity startBonded() {
        SPUtils.Instance(phone.app).saveData(SPUtils.KEY_DEVICE_MAC, standin.Band.ADDRESS);
        AppUtils.setBond(phone.app, true);
        phone.band.boundUid = BleUtils.genUid(phone.app);
        MainActivity main = startApp();
        phone.band.advertise();
        phone.later(1000);
        return main;
    }

    /**
     * The screen a tab of MainActivity shows.
     */
    protected <T extends Activity> T tab(MainActivity main, String tag, Class<T> type) {
        TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tag);
        T activity = Robolectric.buildActivity(type, shadowOf(spec).getContentAsIntent()).setup().get();
        phone.settle();
        return activity;
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        phone.settle();
    }

    protected void click(View view) {
        view.performClick();
        phone.settle();
    }

    /**
     * Settles until the condition holds, for work on threads of the app's own, 5 s at most.
     */
    protected void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.settle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /**
     * The message of the dialog shown last.
     */
    protected static String dialogMessage() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    /**
     * The sport tab's page for pager item 0 (steps) or 1 (sleep), or their repeats 2 and 3.
     */
    protected static Fragment page(SportActivity sport, int item) {
        return sport.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + item);
    }

    /**
     * The first view of the type in the tree, depth first.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

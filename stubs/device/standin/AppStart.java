/*
 * The start: runs the app under Robolectric as a user starts it, from the launcher's
 * SplashActivity, on a phone with BLE, the band stand-in in reach and the upgrade server stand-in
 * running, and prints what came up. Run it with: mvn -q test -Dtest=AppStart
 * (it is not one of the tests: surefire runs it only when named).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.gallazo.band.R;
import com.gallazo.band.activity.MainActivity;
import com.gallazo.band.activity.MyselfActivity;
import com.gallazo.band.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone(true);
        phone.allowNotificationAccess();
        try (UpgradeServer server = UpgradeServer.start()) {
            Robolectric.buildActivity(SplashActivity.class).setup();
            phone.runStartedServices();
            phone.later(1);
            MainActivity main = phone.open(MainActivity.class);
            TabHost tabs = main.getTabHost();
            ShadowTabHost shadowTabs = shadowOf(tabs);
            System.out.println("MainActivity is up in theme "
                    + main.getResources().getResourceEntryName(shadowOf(main).callGetThemeResId()));
            for (String tag : new String[]{"tab_sport", "tab_remind", "tab_myself"}) {
                System.out.println("  tab " + tag + " shows "
                        + shadowOf(shadowTabs.getSpecByTag(tag)).getContentAsIntent().getComponent().getShortClassName());
            }
            System.out.println("  current tab: " + tabs.getCurrentTabTag());
            System.out.println("BluetoothLeService running: " + (phone.service != null));

            MyselfActivity myself = Robolectric.buildActivity(MyselfActivity.class,
                    shadowOf(shadowTabs.getSpecByTag("tab_myself")).getContentAsIntent()).setup().get();
            View redDot = myself.findViewById(R.id.item_firmware_upgrade).findViewById(R.id.iv_red);
            for (int i = 0; i < 50 && redDot.getVisibility() != View.VISIBLE; i++) {
                phone.settle();
            }
            System.out.println("Myself tab: band " + ((TextView) myself.findViewById(R.id.tv_connect_status)).getText()
                    + ", firmware upgrade offered: " + (redDot.getVisibility() == View.VISIBLE));
            System.out.println("Band " + Band.NAME + " (" + Band.ADDRESS + ") in reach, linked: " + phone.band.isLinked());
        }
    }
}

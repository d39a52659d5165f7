/*
 * Runs the firmware upgrade from end to end against an upgrade server. It covers the check from
 * the Myself tab, the offer dialog in DfuActivity, the band's switch to upgrade mode, and the
 * start of the DFU library's service with the band's DFU address and the downloaded zip. It then
 * checks the progress the service broadcasts back. Every server is opened in a try-with-resources
 * block so it closes within its test. check() wraps FirmwareUpgradeManager's callbacks so the
 * version lookup can be tested on its own.
 */
package com.gallazo.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gallazo.band.dfu.DfuActivity;
import com.gallazo.band.dfu.DfuService;
import com.gallazo.band.activity.MyselfActivity;
import com.gallazo.band.upgrade.BaseUpgradeManager;
import com.gallazo.band.upgrade.FirmwareUpgradeManager;
import com.gallazo.band.view.CustomDialog;
import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.Band;
import standin.UpgradeServer;

/**
 * The firmware upgrade, from the check on the server to the start of Nordic's DFU service.
 */
public class UpgradeTest extends AppTest {
    /**
     * Holds a hand-written descriptor that a second server serves in place of the usual files, for
     * versions that must not be offered.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checkDownloadAndStartTheDfuService() throws Exception {
        try (UpgradeServer server = UpgradeServer.start()) {
            MyselfActivity myself = tab(startBonded(), "tab_myself", MyselfActivity.class);
            View redDot = myself.findViewById(R.id.item_firmware_upgrade).findViewById(R.id.iv_red);
            // The check runs by itself after the bonded start; the red dot on the upgrade item
            // appears once it finds 2.6.
            until(() -> redDot.getVisibility() == View.VISIBLE);

            click(myself, R.id.item_firmware_upgrade);
            DfuActivity dfu = phone.open(DfuActivity.class);
            until(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("2.6", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
            assertEquals("Counts steps more exactly and lasts longer on a charge.",
                    ((TextView) dialog.findViewById(R.id.tv_intro)).getText().toString());

            TextView version = dfu.findViewById(R.id.item_version).findViewById(R.id.tv_sub);
            assertEquals("New version 2.6", version.getText().toString());

            // Accepting the offer puts the band in upgrade mode and drops its link. The test waits
            // 5 s and only then lets the band advertise, after which the DFU service is started.
            click(dialog.findViewById(R.id.btn_positive));
            until(() -> phone.band.upgradeMode);
            assertFalse(phone.band.isLinked());
            phone.later(5000);
            phone.band.advertise();
            phone.settle();

            // The zip handed to the DFU service must be as large as the served file, so the
            // download is whole.
            Intent start = phone.otherServices.get(0);
            assertEquals(DfuService.class.getName(), start.getComponent().getClassName());
            assertEquals(Band.DFU_ADDRESS, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            File zip = new File(start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
            assertEquals(Files.size(new File(UpgradeServer.FILES, "upgrade/band_firmware_2.6.zip").toPath()), zip.length());

            // What the DFU service reports shows on the screen.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(dfu).sendBroadcast(
                    new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42)
                            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Band.DFU_ADDRESS));
            phone.settle();
            assertEquals(42, ((DonutProgress) dfu.findViewById(R.id.donut_progress)).getProgress());
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(dfu).sendBroadcast(
                    new Intent(DfuBaseService.BROADCAST_PROGRESS)
                            .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Band.DFU_ADDRESS));
            phone.settle();
            // PROGRESS_COMPLETED turns the item's sub text from "New version 2.6" into the bare
            // version.
            assertEquals("2.6", version.getText().toString());
        }
    }

    /**
     * Here the band enters upgrade mode but never advertises. After 5 s and then 10 more with
     * nothing to connect to, the screen shows the not-connect error, hides the spinner and enables
     * the version item again.
     */
    @Test
    public void aBootLoaderOutOfReachEndsTheUpgradeWithAnError() throws Exception {
        try (UpgradeServer server = UpgradeServer.start()) {
            startBonded();
            // Clears any dialog left over from the start, so that only the offer from this
            // DfuActivity can end the wait below.
            ShadowDialog.reset();
            DfuActivity dfu = Robolectric.buildActivity(DfuActivity.class).setup().get();
            until(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
            click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));
            until(() -> phone.band.upgradeMode);
            phone.later(5000);
            phone.later(10000);

            assertEquals(dfu.getString(R.string.dfu_status_error) + dfu.getString(R.string.dfu_not_connect_dfu),
                    ((TextView) dfu.findViewById(R.id.tv_upgrade_status)).getText().toString());
            assertEquals(View.GONE, dfu.findViewById(R.id.spin_kit).getVisibility());
            assertTrue(dfu.findViewById(R.id.item_version).isEnabled());
        }
    }

    /**
     * Runs one check and blocks until a callback fires. It returns "version|notes|url" for a found
     * version or "none"; the list gets one entry per callback.
     */
    private List<String> check(FirmwareUpgradeManager manager) {
        final List<String> found = new ArrayList<>();
        manager.check(new BaseUpgradeManager.OnFoundNewVersionInterface() {
            @Override
            public void onFoundNewVersion(String versionName, String releaseNotes, String downloadUrl) {
                found.add(versionName + "|" + releaseNotes + "|" + downloadUrl);
            }

            @Override
            public void onNotFoundNewVersion() {
                found.add("none");
            }
        });
        until(() -> !found.isEmpty());
        return found;
    }

    /**
     * The served descriptor yields 2.6. Three cases each yield none: the same descriptor with
     * versionCode 2 lowered to 1, a descriptor holding only versionCode 3, and no server at all.
     * One manager runs all four checks, so it can check again after both a hit and a miss.
     */
    @Test
    public void onlyANewerVersionOnAReachableServerIsOffered() throws Exception {
        FirmwareUpgradeManager manager = new FirmwareUpgradeManager(phone.app);
        try (UpgradeServer server = UpgradeServer.start()) {
            assertEquals("2.6|Counts steps more exactly and lasts longer on a charge."
                    + "|https://upgrade.example/upgrade/band_firmware_2.6.zip", check(manager).get(0));
        }
        File descriptor = new File(folder.getRoot(), "upgrade/description_firmware.json");
        descriptor.getParentFile().mkdirs();
        String served = new String(Files.readAllBytes(new File(UpgradeServer.FILES,
                "upgrade/description_firmware.json").toPath()), "UTF-8");
        String[] others = {served.replace("\"versionCode\": 2", "\"versionCode\": 1"), "{\"versionCode\": 3}"};
        for (String other : others) {
            Files.write(descriptor.toPath(), other.getBytes("UTF-8"));
            try (UpgradeServer server = UpgradeServer.start(folder.getRoot())) {
                assertEquals("none", check(manager).get(0));
            }
        }
        // The last server has closed by now, so this check has none to reach.
        assertEquals("none", check(manager).get(0));
    }
}

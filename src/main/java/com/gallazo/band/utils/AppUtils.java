/*
 * Static helpers for the app: a persisted bound flag mirrored in memory, package version, network
 * and MAC lookups, screen size, sound and vibration playback, front-camera detection and
 * contact-name lookup. Most getters fill a static cache field on first use and return it
 * afterwards. They treat -1 or an empty string as not yet loaded, so a failed lookup is tried
 * again on the next call. The bound flag is read from SPUtils by init and written back by setBond,
 * so init should run before isBond is relied on.
 */
package com.gallazo.band.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class AppUtils {
    private static final String TAG = "AppUtils";

    private static int mVersionCode = -1;
    private static String mVersionName = "";
    private static int mScreenWidth = -1;
    private static int mScreenHeight = -1;
    private static String mEth0Mac = "";
    private static String mWifiMac = "";
    /**
     * In-memory copy of the KEY_BIND preference; it stays false until init or setBond runs.
     */
    private static boolean sBond;

    public static void init(Context context) {
        sBond = SPUtils.Instance(context).getData(SPUtils.KEY_BIND, false);
    }

    public static boolean isBond() {
        return sBond;
    }

    public static void setBond(Context context, boolean bond) {
        sBond = bond;
        SPUtils.Instance(context).saveData(SPUtils.KEY_BIND, bond);
    }

    /**
     * Both version getters load versionName and versionCode together, so a call to either fills
     * the cache for the other. If the package lookup fails, the sentinels stay and the next call
     * tries again.
     */
    public static String getVersionName(Context context) {
        if (TextUtils.isEmpty(mVersionName)) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = null;
            try {
                packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                mVersionName = packInfo.versionName;
                mVersionCode = packInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return mVersionName;
    }

    public static int getVersionCode(Context context) {
        if (-1 == mVersionCode) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = null;
            try {
                packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                mVersionName = packInfo.versionName;
                mVersionCode = packInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return mVersionCode;
    }

    /**
     * Returns true only when an active network exists and is connected; with no active network the
     * first check short-circuits to false.
     */
    public static boolean isConnNetWork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Reads the eth0 address file in 1024-char chunks and caches the text exactly as read, without
     * trimming. On an IOException the field stays empty, so later calls read the file again.
     */
    public static String getEth0MacAddress(Context context) {
        if (TextUtils.isEmpty(mEth0Mac)) {
            try {
                String str = "/sys/class/net/eth0/address";
                char buffer[] = new char[1024];
                StringBuffer sb = new StringBuffer(1000);
                BufferedReader fr = new BufferedReader(new FileReader(str));

                int num;
                while ((num = fr.read(buffer)) != -1) {
                    sb.append(String.valueOf(buffer, 0, num));
                }
                mEth0Mac = sb.toString();
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "getEth0MacAddress, mac=" + mEth0Mac);

        return mEth0Mac;
    }

    /**
     * Caches the MAC from the Wi-Fi connection info; a null or empty result leaves the cache
     * empty, so the lookup repeats. BleUtils.genUid hashes this value.
     */
    public static String getWifiMacAddr(Context context) {
        if (TextUtils.isEmpty(mWifiMac)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mWifiMac = wifiInfo.getMacAddress();
        }
        Log.d(TAG, "getWifiMacAddr, mac=" + mWifiMac);
        return mWifiMac;
    }

    /**
     * Width and height are each measured once from the given activity's default display and kept
     * for the process, so later calls ignore the activity passed in.
     */
    public static int getScreenWidth(Activity activity) {
        if (-1 == mScreenWidth) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            mScreenWidth = display.getWidth();
        }

        return mScreenWidth;
    }

    public static int getScreenHeight(Activity activity) {
        if (-1 == mScreenHeight) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            mScreenHeight = display.getHeight();
        }

        return mScreenHeight;
    }

    /**
     * The player is returned so the caller can stop and release it; it is null if it could not be
     * created, or if creation threw one of the caught exceptions.
     */
    public static MediaPlayer ring(Context context, int resourceId, boolean isLooping) {
        MediaPlayer player= null;
        try {
            player = MediaPlayer.create(context,resourceId);
            if (player != null) {
                player.setLooping(isLooping);
                player.start();
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return player;
    }

    /**
     * The first pattern entry is the delay before starting, and the rest alternate on and off, all
     * 1000 ms. A repeat index of 1 loops from the second entry until cancelled, while -1 plays
     * once. The Vibrator is returned so the caller can cancel it.
     */
    public static Vibrator vibrate(Context context, boolean isRepeated) {
        Vibrator mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        mVibrator.vibrate(new long[]{1000, 1000, 1000, 1000, 1000}, isRepeated ? 1 : -1);

        return mVibrator;
    }

    /**
     * Gives a folder path under external storage only when that storage is mounted, and an empty
     * string otherwise.
     */
    private static String getRootDir() {
        String rootDir = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "com.gallazo.band";
        }
        return rootDir;
    }

    /**
     * Stops at the first front-facing camera; below Gingerbread the query is skipped and the
     * answer is false.
     */
    public static boolean hasFrontCamera() {
        boolean hasFront = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasFront = true;
                    break;
                }
            }
        }
        return hasFront;
    }

    /**
     * Looks the number up through the contacts phone-lookup filter and returns the first match's
     * display name. It returns null when there is no match or the query throws, and the cursor is
     * closed in every case. BleUtils.remindCall uses this.
     */
    public static String getDisplayNameByNumber(Context context, String number) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon().appendPath(number).build(),
                    new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Lowercase language code of the default locale, for example en.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }
}

/*
 * Wraps one private SharedPreferences file named band behind a lazily created singleton. Values
 * are stored under the key constants declared here, through saveData and getData overloads for
 * string, boolean, int and float. Every save commits synchronously, so the write reaches storage
 * before the call returns.
 */
package com.gallazo.band.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    /**
     * Preference key names; each value must be read with the overload matching the type it was
     * saved with.
     */
    public static final String VERSION_KEY = "version_code";
    public static final String KEY_DEBUG = "debug";
    public static final String KEY_UID = "uid";
    public static final String KEY_DEVICE_MAC = "device_mac";
    public static final String KEY_BIND = "bind";
    public static final String KEY_SPORT_TARGET = "sport_target";
    public static final String KEY_PROFILE_SEX = "profile_sex";
    public static final String KEY_PROFILE_AGE = "profile_age";
    public static final String KEY_PROFILE_HEIGHT = "profile_height";
    public static final String KEY_PROFILE_WEIGHT = "profile_weight";
    public static final String KEY_BRIGHT = "bright";
    public static final String KEY_THEME = "theme";
    public static final String KEY_POWER_OFF = "power_off";
    public static final String KEY_REMIND_LOSE = "remind_lose";
    public static final String KEY_REMIND_OUTSIT = "remind_outsit";
    public static final String KEY_REMIND_QQ = "remind_qq";
    public static final String KEY_REMIND_WEICHAT = "remind_weichat";
    public static final String KEY_REMIND_SMS = "remind_sms";
    public static final String KEY_REMIND_EMAIL = "remind_email";
    public static final String KEY_REMIND_EMAILMASTER = "remind_email_master";
    public static final String KEY_REMIND_CALL = "remind_call";
    public static final String KEY_REMIND_FACEBOOK = "remind_facebook";
    public static final String KEY_REMIND_WHATSAPP = "remind_whatsapp";
    public static final String KEY_REMIND_LINE = "remind_line";
    public static final String KEY_REMIND_TWITTER = "remind_twitter";

    public static final int THEME_TYPE_LIGHT = 1;
    public static final int THEME_TYPE_NIGHT = 2;
    public static final int THEME_TYPE_PINK = 3;
    public static final int THEME_TYPE_GOLD = 4;

    private static SPUtils instance;
    /**
     * Static, so the single instance and its callers share one preferences handle; it is set when
     * the constructor runs.
     */
    private static SharedPreferences mSp;
    public static final String SP = "band";

    private SPUtils(Context context) {
        mSp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call using that call's context; later calls return the
     * same instance and ignore their context argument.
     */
    public static SPUtils Instance(Context context) {
        if (instance == null) {
            instance = new SPUtils(context);
        }
        return instance;
    }

    /**
     * Each overload opens its own editor and commits one key, so saving several values writes
     * storage once per value.
     */
    public void saveData(String key, String value) {
        SharedPreferences.Editor editor = mSp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveData(String key, boolean value) {
        SharedPreferences.Editor editor = mSp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveData(String key, int value) {
        SharedPreferences.Editor editor = mSp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveData(String key, float value) {
        SharedPreferences.Editor editor = mSp.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Each getter returns defValue when the key is absent. Reading a key with a different type
     * than it was saved with makes SharedPreferences throw ClassCastException.
     */
    public String getData(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public boolean getData(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }

    public int getData(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public float getData(String key, float defValue) {
        return mSp.getFloat(key, defValue);
    }
}

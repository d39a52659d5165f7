/*
 * Checks for firmware updates and downloads them through BaseUpgradeManager. It supplies a fixed
 * descriptor URL, a JSON parser for that descriptor and a fixed download file name. check hands
 * the parser and the caller's listener to the base check. download hands FILE_NAME and the
 * listener to the base download.
 */
package com.gallazo.band.upgrade;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件OTA升级管理类
 */

public class FirmwareUpgradeManager extends BaseUpgradeManager {

    private static final String FILE_NAME = "upgrade_firmware.zip";
    private static final String REQUEST_DESCRIPTOR_URL = "https://upgrade.example/upgrade/description_firmware.json";

    public FirmwareUpgradeManager(Context context) {
        super(context);
    }

    public void check(OnFoundNewVersionInterface listener) {
        super.check(REQUEST_DESCRIPTOR_URL, new OnParseDescriptionInterface() {

            @Override
            public DescriptionData onParse(String content) {
                DescriptionData data = new DescriptionData();
                // Null or empty content returns a DescriptionData with no fields assigned.
                if (!TextUtils.isEmpty(content)) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // The app name and package name come from the application context, not
                        // from the descriptor JSON.
                        data.appName = mContext.getApplicationInfo().name;
                        data.packageName = mContext.getPackageName();
                        data.channel = jsonObject.getString("channel");
                        data.subDescriptionUrl = jsonObject.getString("subDescriptionUrl");
                        data.newVersionCode = jsonObject.getInt("versionCode");
                        // The current version code is always set to 1, whatever the content says.
                        data.curVersionCode = 1;
                        data.versionName = jsonObject.getString("versionName");
                        data.updateType = jsonObject.getInt("updateType");
                        data.fileSize = jsonObject.getInt("fileSize");
                        data.md5 = jsonObject.getString("md5");
                        data.releaseDate = jsonObject.getString("releaseDate");
                        data.releaseNotes = jsonObject.getString("releaseNotes");
                        data.downloadUrl = jsonObject.getString("downloadUrl");

                    } catch (JSONException e) {
                        // Each getter throws if its key is missing or has the wrong type. Fields
                        // assigned before the failure stay set, and the partly filled data is
                        // still returned. For example, if "md5" is absent, channel through
                        // fileSize are set and md5 onward are not.
                        e.printStackTrace();
                    }
                }

                return data;
            }
        }, listener);
    }

    public void download(OnDownloadCompleteInterface listener) {
        super.download(FILE_NAME, listener);
    }

}

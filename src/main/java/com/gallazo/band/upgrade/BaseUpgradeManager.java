package com.gallazo.band.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gallazo.band.http.RequestTaskInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds and fetches upgrades: the descriptor and the file are read over HTTP off the main thread,
 * and every listener is called on the main thread.
 */
public abstract class BaseUpgradeManager {
    private static final String TAG = "BaseUpgradeManager";
    private static final int TIME_OUT = 10000;

    protected Context mContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The descriptor of the last newer version found; download fetches its file.
     */
    private DescriptionData mNewVersion = null;

    public BaseUpgradeManager(Context context) {
        mContext = context;
    }

    /**
     * What a descriptor tells of a version, as the parser fills it.
     */
    public static class DescriptionData {
        public String appName = "";
        public String packageName = "";
        public String channel = "";
        public String subDescriptionUrl = "";
        public int newVersionCode = 0;
        public int curVersionCode = 0;
        public String versionName = "";
        public int updateType = 0;
        public int fileSize = 0;
        public String md5 = "";
        public String releaseDate = "";
        public String releaseNotes = "";
        public String downloadUrl = "";
    }

    public interface OnParseDescriptionInterface {
        /**
         * content is empty when the descriptor could not be read.
         */
        DescriptionData onParse(String content);
    }

    public interface OnFoundNewVersionInterface {
        void onFoundNewVersion(String versionName, String releaseNotes, String downloadUrl);

        void onNotFoundNewVersion();
    }

    public interface OnDownloadCompleteInterface {
        void onDownloadComplete(String path);
    }

    /**
     * Reads the descriptor at url and parses it; a version newer than the current one is reported
     * by onFoundNewVersion, anything else, an unreachable server too, by onNotFoundNewVersion.
     */
    public void check(String url, final OnParseDescriptionInterface parser,
                      final OnFoundNewVersionInterface listener) {
        request(url, new RequestTaskInterface() {
            @Override
            public void postExecute(String response) {
                DescriptionData data = parser.onParse(response == null ? "" : response);
                if (data.newVersionCode > data.curVersionCode) {
                    mNewVersion = data;
                    listener.onFoundNewVersion(data.versionName, data.releaseNotes, data.downloadUrl);
                } else {
                    listener.onNotFoundNewVersion();
                }
            }
        });
    }

    /**
     * Fetches the file of the version check found into the app's files under fileName, and
     * reports its path. Nothing is reported when no newer version was found or the fetch fails.
     */
    public void download(final String fileName, final OnDownloadCompleteInterface listener) {
        if (mNewVersion == null) {
            Log.w(TAG, "download, no new version");
            return;
        }
        final String url = mNewVersion.downloadUrl;
        final File file = new File(mContext.getFilesDir(), fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        fetch(url, out);
                    } finally {
                        out.close();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete(file.getAbsolutePath());
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "download, " + url + " failed: " + e);
                }
            }
        }, "download").start();
    }

    /**
     * GETs url and hands its body, or null when it could not be read, to the callback.
     */
    private void request(final String url, final RequestTaskInterface callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    fetch(url, out);
                    body = out.toString("UTF-8");
                } catch (IOException e) {
                    Log.w(TAG, "request, " + url + " failed: " + e);
                }
                final String response = body;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.postExecute(response);
                    }
                });
            }
        }, "request").start();
    }

    private static void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIME_OUT);
        connection.setReadTimeout(TIME_OUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
        } finally {
            connection.disconnect();
        }
    }
}

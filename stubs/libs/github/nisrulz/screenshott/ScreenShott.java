/*
 * Stand-in for the ScreenShott library (github.nisrulz.screenshott), which no package registry
 * serves: draws a view into a bitmap and saves a bitmap as a JPEG in the Pictures folder.
 */
package github.nisrulz.screenshott;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShott {
    private static final String TAG = "ScreenShott";
    private static final ScreenShott INSTANCE = new ScreenShott();

    public static ScreenShott getInstance() {
        return INSTANCE;
    }

    /**
     * Null for a view that has not been laid out yet.
     */
    public Bitmap takeScreenShotOfView(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves fileName.jpg in the public Pictures folder; null when it cannot be written.
     */
    public File saveScreenshotToPicturesFolder(Context context, Bitmap bitmap, String fileName) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(folder, fileName + ".jpg");
        try {
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            Log.w(TAG, "saveScreenshotToPicturesFolder, " + file + ": " + e);
            return null;
        }
    }
}

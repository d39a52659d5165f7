/*
 * The phone under the app, played by Robolectric: it does the host's part that Robolectric leaves
 * to a run. BLE is present and on, the band stand-in is in reach, the services the app starts are
 * built, started and handed to the screens that bind them, and started screens are opened.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.gallazo.band.service.BluetoothLeService;
import com.gallazo.band.service.MsgQueue;
import com.gallazo.band.service.NotifyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    public final Application app;
    public final Band band;
    /**
     * Null until the app starts it; screens bind it before that.
     */
    public BluetoothLeService service = null;
    /**
     * The services the app started that the phone does not run, DfuService among them.
     */
    public final List<Intent> otherServices = new ArrayList<>();

    private final BluetoothLeService mCreated;
    private int mStartId = 0;
    private int mBinds = 0;

    public Phone(boolean ble) {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        band = new Band(app);
        // A screen's bindService (BIND_AUTO_CREATE) creates the service: every screen gets this one.
        mCreated = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent bind = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), mCreated.onBind(bind));
    }

    /**
     * What the user does in the notification listener settings.
     */
    public void allowNotificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyService.class).flattenToString());
    }

    /**
     * Runs the services the app started since the last call, as the system would. Robolectric
     * records each bind among them too, which a phone does not start.
     */
    public void runStartedServices() {
        int binds = shadowOf(app).getBoundServiceConnections().size()
                + shadowOf(app).getUnboundServiceConnections().size();
        int newBinds = binds - mBinds;
        mBinds = binds;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(BluetoothLeService.class.getName()) && newBinds > 0) {
                newBinds--;
            } else if (name.equals(BluetoothLeService.class.getName())) {
                service = mCreated;
                service.onStartCommand(intent, 0, ++mStartId);
            } else if (name.equals(BluetoothLeService.GrayInnerService.class.getName())) {
                Robolectric.buildService(BluetoothLeService.GrayInnerService.class, intent).create().startCommand(0, 1);
            } else {
                otherServices.add(intent);
            }
        }
    }

    /**
     * Opens the screen the app started last, which must be of this type.
     */
    public <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new IllegalStateException("started: " + intent + ", not " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Lets the app, its message queue thread and the band run until all is quiet.
     */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 1000 && quiet < 5; round++) {
            int frames = band.frames.size();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = frames == band.frames.size() && shadowOf(Looper.getMainLooper()).isIdle() && queueIdle()
                    ? quiet + 1 : 0;
        }
        runStartedServices();
    }

    /**
     * The app's message queue is empty and its thread waits for the next event.
     */
    private static boolean queueIdle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("mMsgQueueThread") && thread.getState() != Thread.State.WAITING) {
                return false;
            }
        }
        try {
            Field head = MsgQueue.class.getDeclaredField("head");
            head.setAccessible(true);
            return head.get(MsgQueue.getInstance()) == null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets the given time pass on the app's clock, then settles.
     */
    public void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}

/*
 * The phone's part, for starting the app here (the README's start command): it gives the phone
 * Bluetooth LE with Bluetooth on, launches HRLog from the manifest's launcher entry, answers the
 * permission request as a user tapping Allow, creates the HRService that the activity started and
 * prints what the screen and the foreground notification show. Surefire's default patterns do not
 * pick it up; the tests use its two steps.
 */
package timo.home.hrLog;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import timo.home.hrLog.hr.HRService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static ActivityController<HRLog> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildActivity(HRLog.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    public static ServiceController<HRService> allow(HRLog activity) {
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(201, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return Robolectric.buildService(HRService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void start() {
        HRLog activity = launch().get();
        Notification notification = shadowOf(allow(activity).get()).getLastForegroundNotification();
        Spinner spinner = activity.findViewById(R.id.mBT);
        for (int id : new int[]{R.id.value_read, R.id.dev_type, R.id.mLogButton, R.id.mShutdown}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        System.out.println("mBT: " + spinner.getCount() + " entries");
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
    }
}

/*
 * Robolectric tests of how HRLog starts up: the BLE and GPS checks, the battery-optimisation
 * exemption request, the permission request with code 201 and its answers, and the Bluetooth
 * enable request whose result decides whether HRService is started. Each activity is built through
 * Launcher.launch, which turns Bluetooth LE and Bluetooth on first. The tests then call the
 * activity's callbacks directly and read back what the shadows recorded: started activities and
 * services, toasts, registered receivers and finishing state.
 */
package timo.home.hrLog;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HRLogTest {

    /**
     * The order matters: assertArrayEquals compares it with the requested array, and each grant
     * array below gives storage at index 0 and location at index 1.
     */
    private static final String[] PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsScreenAsksExemptionThenPermissions() {
        HRLog activity = Launcher.launch().get();

        assertEquals(R.id.value_read, activity.findViewById(R.id.value_read).getId());
        // The first started activity is skipped; the exemption request is expected as the second
        // one.
        shadowOf(activity).getNextStartedActivity();
        Intent exemption = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        // The data URI is "package:" followed by the app's package name.
        assertEquals("package:timo.home.hrLog", exemption.getDataString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same code 201 is passed back to onRequestPermissionsResult in the other tests.
        assertEquals(201, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchRefusesWithoutBleOrGpsAndSkipsExemptionWhenExempt() {
        // Marking the app as already exempt before launch is what lets the check below find no
        // exemption request.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HRLog noGps = Launcher.launch().get();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(noGps).getNextStartedActivity().getAction());
        // Nothing follows the location settings screen, so an exempt app is not asked again.
        assertNull(shadowOf(noGps).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.try_again)));
        assertTrue(noGps.isFinishing());

        // The feature is switched off after the first launch, and the activity is built directly
        // rather than through Launcher.launch, which would set BLE back to true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        HRLog noBle = Robolectric.buildActivity(HRLog.class).setup().get();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ble_not_supported)));
        assertTrue(noBle.isFinishing());
    }

    @Test
    public void bothPermissionsGrantedPrepareUiAndStartService() {
        HRLog activity = Launcher.launch().get();
        activity.onRequestPermissionsResult(201, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});

        // Before any scan result, the list holds only the placeholder entry.
        assertEquals(Collections.singletonList("Select service"), activity.serverNames);
        // The action string is matched exactly as the activity registers it, hgLog included.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("timo.home.hgLog.util.Constants.SCAN")));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("timo.home.hrLog.hr.HRService", start.getComponent().getClassName());
        assertEquals("timo.home.hgLog.START_SERVICE", start.getAction());
    }

    @Test
    public void refusedPermissionFinishes() {
        HRLog noStorage = Launcher.launch().get();
        // Index 0 is storage, so this denies storage and grants location.
        noStorage.onRequestPermissionsResult(201, PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast(app.getString(R.string.write_permission_required)));
        assertTrue(noStorage.isFinishing());
        // An empty list shows the UI was not prepared after a refusal.
        assertTrue(noStorage.serverNames.isEmpty());

        HRLog noLocation = Launcher.launch().get();
        noLocation.onRequestPermissionsResult(201, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast(app.getString(R.string.location_permission_required)));
        assertTrue(noLocation.isFinishing());
        assertTrue(noLocation.serverNames.isEmpty());
    }

    @Test
    public void bluetoothEnableAnswerStartsServiceOrFinishes() {
        HRLog refused = Launcher.launch().get();
        // Bluetooth is turned off after launch, which had turned it on, but before the grant, so
        // the grant path has to ask for it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        refused.onRequestPermissionsResult(201, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        ShadowActivity.IntentForResult ask = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // Request code 1 is the code that routes the answer back to onActivityResult.
        assertEquals(1, ask.requestCode);
        // No service starts while the enable answer is pending.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());

        HRLog accepted = Launcher.launch().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        accepted.onRequestPermissionsResult(201, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // A fresh intent with the same action is enough for receiveResult to find the pending
        // request.
        shadowOf(accepted).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        assertFalse(accepted.isFinishing());
        // The service is started only once the user accepts.
        assertEquals("timo.home.hgLog.START_SERVICE", shadowOf(app).getNextStartedService().getAction());
    }
}

/*
 * Robolectric tests of HRService, driven through the real HRLog screen: @Before launches the
 * activity, grants its permissions and creates the service it started, all via Launcher. The tests
 * then play a heart-rate strap through the shadow LE scanner and GATT objects. Helpers name
 * devices, feed results into the running scan, add discoverable services, connect and push
 * characteristic values, idling the main looper after each callback so that posted work runs.
 * Assertions read the spinner and text views, the notification with id 109, sent broadcasts, and
 * the files written under dataLogger on external storage.
 */
package timo.home.hrLog.hr;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Environment;
import android.os.ParcelUuid;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import timo.home.hrLog.HRLog;
import timo.home.hrLog.Launcher;
import timo.home.hrLog.R;
import timo.home.hrLog.util.Constants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HRServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The controllers are kept so the shutdown test can deliver the stop intent and destroy both
     * components.
     */
    private ActivityController<HRLog> activityController;
    private ServiceController<HRService> serviceController;
    private HRLog activity;
    private HRService service;
    /**
     * Set by connect() and used by the notify tests to push values.
     */
    private BluetoothGattCharacteristic hrMeasurement;
    private BluetoothGattCharacteristic activityData;

    @Before
    public void launch() {
        activityController = Launcher.launch();
        activity = activityController.get();
        // This must follow launch, because allow reads the activity's last permission request and
        // answers it.
        serviceController = Launcher.allow(activity);
        service = serviceController.get();
    }

    private List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        // This is the shadow's list of scans still running; stopping a scan removes it from the
        // list.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    private BluetoothDevice strap(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name is set through the shadow because the scan results built here carry no
        // advertisement record.
        shadowOf(device).setName(name);
        return device;
    }

    private void advertise(BluetoothDevice device) {
        // Results go only to the first running scan: a result with a null scan record, RSSI -60
        // and timestamp 0.
        activeScans().get(0).scanCallback().onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        // The idle lets the spinner update that the service posts to the main thread run.
        ShadowLooper.idleMainLooper();
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID[] ids) {
        // The ids array is read as service UUID at [0], characteristic at [1] and client
        // configuration descriptor at [2].
        BluetoothGattService gattService = new BluetoothGattService(ids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                ids[1], BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The service writes ENABLE_NOTIFICATION_VALUE into this descriptor, which the tests check
        // afterwards.
        characteristic.addDescriptor(new BluetoothGattDescriptor(ids[2], BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(characteristic);
        // Discoverable services are returned when the service runs discovery after the connection.
        shadowOf(gatt).addDiscoverableService(gattService);
        return characteristic;
    }

    /** Lists a strap, picks it in the spinner and lets the strap connect with both services. */
    private BluetoothGatt connect() {
        BluetoothDevice device = strap("00:11:22:33:44:55", "Polar H7");
        advertise(device);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ((Spinner) activity.findViewById(R.id.mBT)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Picking the strap makes the service call connectGatt, which the device shadow records.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Services are added after connectGatt but before the connection is reported, so discovery
        // finds both.
        hrMeasurement = characteristic(gatt, service.hrIds);
        activityData = characteristic(gatt, service.customIds);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int... bytes) {
        // Taking ints lets bytes such as 0xFF be written without casts; values above 127 wrap into
        // negative bytes.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        // This calls the callback given to connectGatt directly, as the stack does when a
        // notification arrives.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        ShadowLooper.idleMainLooper();
    }

    private Notification notification() {
        // Id 109 is the foreground notification id; this returns the latest version the service
        // posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(109);
    }

    private List<String> logged(String dir) throws Exception {
        // Only the first listed file is read, so each test leaves one file per folder.
        File[] files = new File(Environment.getExternalStorageDirectory(), "dataLogger/" + dir).listFiles();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(files[0].toPath())) {
            // The first tab-separated column is dropped so the assertions compare only the value
            // columns, header included.
            lines.add(line.substring(line.indexOf('\t') + 1));
        }
        return lines;
    }

    @Test
    public void startHoldsWakeLockScansAndShowsReadyNotification() {
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The scan at start is filtered on the heart-rate service UUID, hrIds[0].
        assertEquals(new ParcelUuid(service.hrIds[0]), activeScans().get(0).scanFilters().get(0).getServiceUuid());
        assertEquals(109, shadowOf(service).getLastForegroundNotificationId());
        Notification ready = shadowOf(service).getLastForegroundNotification();
        assertEquals("HR Logger", ready.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", ready.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_name),
                app.getSystemService(NotificationManager.class).getNotificationChannel(ready.getChannelId()).getName());
        // Tapping the notification opens HRLog.
        assertEquals(HRLog.class.getName(), shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Exit", ready.actions[0].title);
        // The Exit action sends STOP_SERVICE back to the service.
        assertEquals("timo.home.hgLog.STOP_SERVICE", shadowOf(ready.actions[0].actionIntent).getSavedIntent().getAction());

        // By 30 s the scan started at launch has ended by itself.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(activeScans().isEmpty());

        // a scan stopped by hand and started again runs its own full period
        BT21Scanner scanner = new BT21Scanner(adapter, service, service.hrIds);
        scanner.scanLeDevice(true);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Stopped at 20 s and restarted; 20 s later, 40 s after the first start, the scan is still
        // running, so the stop cancelled the first timeout.
        scanner.scanLeDevice(false);
        scanner.scanLeDevice(true);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(1, activeScans().size());
    }

    @Test
    public void scanResultsListedOnceByName() {
        // A device without a name is not listed.
        advertise(adapter.getRemoteDevice("00:11:22:33:44:88"));
        advertise(strap("00:11:22:33:44:55", "Polar H7"));
        // A second strap with the same name adds no entry, because entries are keyed by name.
        advertise(strap("00:11:22:33:44:66", "Polar H7"));
        advertise(strap("00:11:22:33:44:77", "TICKR"));

        Spinner spinner = activity.findViewById(R.id.mBT);
        // Three entries: the placeholder, "Polar H7" and "TICKR".
        assertEquals(3, spinner.getCount());
        assertEquals("Polar H7", spinner.getItemAtPosition(1));
        assertEquals("TICKR", spinner.getItemAtPosition(2));
    }

    @Test
    public void olderReleasesListStrapsFromStartLeScan() {
        // BT18Scanner uses the adapter's startLeScan, whose callbacks the shadow keeps in
        // getLeScanCallbacks instead of the LE scanner's list.
        BT18Scanner scanner = new BT18Scanner(adapter, service, service.hrIds);
        scanner.scanLeDevice(true);
        // The result arrives after 20 s, while the scan is still running.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(strap("00:11:22:33:44:55", "Polar H7"), -60, new byte[0]);
        ShadowLooper.idleMainLooper();

        assertEquals("Polar H7", ((Spinner) activity.findViewById(R.id.mBT)).getItemAtPosition(1));
        scanner.scanLeDevice(false);
        // Stopping unregisters the callback at once.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        scanner.scanLeDevice(true);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // A restart also gets a full period: after another 20 s the callback is still registered.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void choosingStrapConnectsAndEnablesNotifications() {
        connect();

        assertEquals("Polar H7", ((TextView) activity.findViewById(R.id.dev_type)).getText().toString());
        // Scanning stops once a strap is picked.
        assertTrue(activeScans().isEmpty());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, hrMeasurement.getDescriptor(service.hrIds[2]).getValue());
        // Right after connecting, only the heart-rate descriptor is written; the custom one
        // follows 500 ms later.
        assertEquals(null, activityData.getDescriptor(service.customIds[2]).getValue());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, activityData.getDescriptor(service.customIds[2]).getValue());
    }

    @Test
    public void disconnectClosesAndReconnects() throws Exception {
        BluetoothGatt gatt = connect();
        BluetoothDevice device = gatt.getDevice();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // the link drops: the shadow goes disconnected without a callback, then the drop is reported once
        shadowOf(gatt).setGattCallback(null);
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        shadowOf(gatt).setGattCallback(callback);
        // reported on a binder thread, as on a phone, before the custom characteristic's 500 ms are up
        Thread binder = new Thread(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        binder.start();
        // The pause gives the binder thread time to report the drop before the looper runs the 500
        // ms write.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        binder.join();

        // The dropped GATT is closed, and a second connectGatt call starts a new connection.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void heartRateShownInNotificationAndScreen() {
        BluetoothGatt gatt = connect();
        // Flags 0x00 mean an 8-bit heart rate with no contact sensor, so the value is 72.
        notify(gatt, hrMeasurement, 0x00, 72);

        assertEquals("HR 72", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("72", ((TextView) activity.findViewById(R.id.value_read)).getText().toString());
    }

    @Test
    public void loggingWritesHrRrAndActivityFiles() throws Exception {
        BluetoothGatt gatt = connect();
        Button log = activity.findViewById(R.id.mLogButton);
        log.performClick();
        ShadowLooper.idleMainLooper();
        // The button label flips while logging.
        assertEquals("Stop Logging", log.getText().toString());
        assertEquals(Constants.colours[2], notification().color);

        // Flags 0x16 mean 8-bit HR 72, contact detected (1) and one RR of 0x0400 = 1024.
        notify(gatt, hrMeasurement, 0x16, 72, 0x00, 0x04);
        // Flags 0x0D mean 16-bit HR 0x012C = 300, contact supported but not detected (0) and
        // energy 0x0010 skipped, then RR 0x0320 = 800.
        notify(gatt, hrMeasurement, 0x0D, 0x2C, 0x01, 0x10, 0x00, 0x20, 0x03);
        // Flags 0x00 have no contact bits, so contact is logged as -1.
        notify(gatt, hrMeasurement, 0x00, 60);
        // Read little-endian, the byte pairs 0x10,0x00 and 0x20,0x01 give the logged 16 and 288.
        notify(gatt, activityData, 0x01, 0x10, 0x00, 0x20, 0x01);
        // The text shows the latest heart rate with a logging prefix.
        assertEquals("Logging HR 60", notification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "timo.home.hgLog.SERVICE_LOGGING".equals(intent.getAction())));
        // A second click stops logging and returns the notification to the idle colour.
        log.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Constants.colours[5], notification().color);

        assertEquals(Arrays.asList("HR [bps]\tcontact [-1 not measured 0 no 1 yes]", "72\t1", "300\t0", "60\t-1"), logged("hrLog"));
        assertEquals(Arrays.asList("RR interval [1/1024 s]\tcontact [-1 not measured 0 no 1 yes]", "1024\t1", "800\t0"), logged("rrLog"));
        assertEquals(Arrays.asList("Activity value [index]\tMax acceleration [cg]", "16\t288"), logged("actLog"));
    }

    @Test
    public void startLoggingNeedsWritableStorage() throws Exception {
        // Without the storage permission, the click leaves the label unchanged and creates no
        // folder.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Button log = activity.findViewById(R.id.mLogButton);
        log.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Start Logging", log.getText().toString());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dataLogger").exists());

        // a file stands where the HR log folder goes, so the HR log can't be created
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "dataLogger").mkdirs();
        // A plain file named hrLog takes the path where the HR log folder goes.
        new File(Environment.getExternalStorageDirectory(), "dataLogger/hrLog").createNewFile();
        log.performClick();
        ShadowLooper.idleMainLooper();
        // A failed start keeps the idle colour and reports the failure in the notification.
        assertEquals(Constants.colours[5], notification().color);
        assertEquals("Logging failed", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void shutdownStopsServiceAndFinishesActivity() {
        activity.findViewById(R.id.mShutdown).performClick();
        // Robolectric only records started services, so the stop intent is delivered to the
        // service by hand.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("timo.home.hgLog.STOP_SERVICE", stop.getAction());
        serviceController.withIntent(stop).startCommand(0, 2);
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        // Destroying both components runs their cleanup; the checks after this need it.
        serviceController.destroy();
        activityController.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(activeScans().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("timo.home.hgLog.START_LOGGING")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("timo.home.hgLog.util.Constants.SCAN")));
    }

    @Test
    public void bindingGivesTheService() {
        // The binder returns the same service instance that the controller created.
        assertSame(service, ((HRService.LocalBinder) service.onBind(new Intent(app, HRService.class))).getService());
    }
}

/*
 * Runs the app's single screen: it checks for BLE and GPS, asks for a battery-optimization
 * exemption and for storage and location permission, and only after permission is granted builds
 * the UI and starts HRService as a foreground service. Control flows onCreate, then
 * onRequestPermissionsResult, then prepUI, then either startHRService or the Bluetooth enable
 * dialog and onActivityResult. Afterwards everything goes through package-scoped broadcasts:
 * hrReceiver shows heart rate, the chosen device name and scanned devices, and the buttons and
 * spinner send logging, shutdown and device-choice intents. The `logging` flag and the parallel
 * name and device lists are the state these callbacks share.
 */
package timo.home.hrLog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import timo.home.hrLog.hr.HRService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HRLog extends Activity {

    private static final String TAG = "HRLog";
    private static final int REQUEST_FILE_WRITING_PERMISSION = 201;
    private boolean permissionToWriteAccepted = false;
    /**
     * The order matters, because onRequestPermissionsResult reads the write result at index 0 and
     * the location result at index 1 by position.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Spinner btSpinner;
    private Button shutdownButton;
    private Button logButton;
    /**
     * The spinner adapter is rebuilt over `serverNames` every time addDevice adds an entry.
     */
    ArrayAdapter<String> spinnerAdapter;
    /**
     * `serverNames` and `serverDevices` are parallel: prepUI puts the "Select service"/null pair
     * at index 0, and addDevice appends to both, so a spinner position is also the index of its
     * device.
     */
    List<String> serverNames = new ArrayList<String>();
    List<BluetoothDevice> serverDevices = new ArrayList<BluetoothDevice>();

    private int REQUEST_ENABLE_BT = 1;

    /**
     * Drives the log button's text and which action logListener sends; SERVICE_LOGGING broadcasts
     * can also set it to true.
     */
    boolean logging = false;

    View.OnClickListener shutdownListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // Goes to HRService through startService rather than as a broadcast; the activity
            // itself finishes only when a STOP_SERVICE broadcast reaches hrReceiver.
            Intent shutdown = new Intent(HRLog.this, HRService.class).setAction("timo.home.hgLog.STOP_SERVICE");

            startService(shutdown);
        }
    };

    View.OnClickListener logListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // Limiting the broadcast to this package keeps logging commands inside the app.
            Intent setLogging = new Intent().setPackage(getPackageName());

            if(!logging) {
                // If storage permission is missing, `logging` and the button stay as they are and
                // the intent is broadcast with no action set.
                if(ContextCompat.checkSelfPermission(HRLog.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    logging = true;
                    logButton.setText("Stop Logging");
                    setLogging = setLogging.setAction("timo.home.hgLog.START_LOGGING");
                }
            } else {
                logging = false;
                logButton.setText("Start Logging");
                setLogging = setLogging.setAction("timo.home.hgLog.STOP_LOGGING");
            }

            sendBroadcast(setLogging);
        }
    };

    /**
     * Each action is checked on its own, and each matching block updates one view or piece of
     * state on the main thread.
     */
    private BroadcastReceiver hrReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("timo.home.hgLog.util.Constants.HR")) {
                // Shows 0 when the broadcast carries no HR extra.
                int hr = intent.getIntExtra("timo.home.hgLog.util.Constants.HR", 0);
                ((TextView) findViewById(R.id.value_read)).setText(String.format("%d", hr));
            }

            if (intent.getAction().equals("timo.home.hgLog.util.Constants.DEVICE")) {
                // DEVICE broadcasts include the one btListener sends from this activity, so a
                // spinner choice also updates the device-name label here.
                BluetoothDevice device = intent.getParcelableExtra("timo.home.hgLog.util.Constants.DEVICE");
                ((TextView) findViewById(R.id.dev_type)).setText(device.getName());
            }

            if (intent.getAction().equals("timo.home.hgLog.util.Constants.SCAN")) {
                BluetoothDevice device = intent.getParcelableExtra("timo.home.hgLog.util.Constants.SCAN");
                // SCAN broadcasts come from BTScanner.sendDevice, once for every advertisement the
                // scan reports.
                addDevice(device);
            }

            if(intent.getAction().equals("timo.home.hgLog.STOP_SERVICE")) {
                finish();
            }

            if(intent.getAction().equals("timo.home.hgLog.SERVICE_LOGGING")) {

                // Changes the text only on a false-to-true change, so the button matches a service
                // that is already logging.
                if(!logging)
                    logButton.setText("Stop Logging");
                logging = true;
            }
        }
    };

    AdapterView.OnItemSelectedListener btListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

            // For an ArrayAdapter the id equals the position, so position 0 gets the null
            // placeholder and choosing "Select service" sends nothing.
            if(serverDevices.get((int)id) != null)
            {
                Intent intent = new Intent().setPackage(getPackageName());
                // Sends the chosen BluetoothDevice as a parcelable extra to every receiver in this
                // package.
                intent = intent.setAction("timo.home.hgLog.util.Constants.DEVICE").putExtra("timo.home.hgLog.util.Constants.DEVICE", serverDevices.get((int)id));
                sendBroadcast(intent);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Devices without BLE are told so and the activity is closed.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the location settings screen opens and the activity closes, so the user
        // has to start the app again after turning it on.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 156);
            Toast.makeText(this, R.string.try_again, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The battery-optimization exemption request exists only from API 23, so older releases
        // skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + packageName)), 158);
            }
        }

        // The UI is not set up here; setup waits for the result in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_FILE_WRITING_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_FILE_WRITING_PERMISSION:
                // Index 0 is WRITE_EXTERNAL_STORAGE and index 1 is ACCESS_COARSE_LOCATION,
                // matching the `permissions` array; an interrupted request delivers empty arrays
                // and counts as refused.
                permissionToWriteAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(!permissionToWriteAccepted) {
                    Toast.makeText(this, R.string.write_permission_required, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
                if(grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.location_permission_required, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else
                {
                    // Views, the receiver and the service are set up only here, once both
                    // permissions have been granted.
                    prepUI();
                }
                break;
        }
    }

    private void prepUI()
    {
        // The placeholder pair at index 0 keeps names and devices at the same indexes before any
        // scan result arrives.
        serverNames.add("Select service");
        serverDevices.add(null);
        btSpinner = findViewById(R.id.mBT);

        shutdownButton = findViewById(R.id.mShutdown);
        shutdownButton.setOnClickListener(shutdownListener);

        logButton = findViewById(R.id.mLogButton);
        logButton.setOnClickListener(logListener);

        if(hrReceiver != null) {
            IntentFilter mIntentFilter = new IntentFilter("timo.home.hgLog.util.Constants.HR");
            mIntentFilter.addAction("timo.home.hgLog.util.Constants.DEVICE");
            mIntentFilter.addAction("timo.home.hgLog.util.Constants.SCAN");
            mIntentFilter.addAction("timo.home.hgLog.STOP_SERVICE");
            mIntentFilter.addAction("timo.home.hgLog.SERVICE_LOGGING");

            // The receiver is registered here, after permissions, rather than in onCreate, which
            // is why onDestroy has to handle the case where it was never registered.
            registerReceiver(hrReceiver, mIntentFilter);
        }

        // Asks the user to turn Bluetooth on if it is off, otherwise starts the service.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        else
        {
            // With Bluetooth already on, the service starts at once; otherwise onActivityResult
            // starts it once the user agrees.
            startHRService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if(requestCode == REQUEST_ENABLE_BT) {
            // If the user declines, the activity closes and returns before calling super.
            if(resultCode == Activity.RESULT_CANCELED) {
                finish();
                return;
            }
            else
            {
                // Bluetooth is now on, so the same start path as in prepUI is used.
                startHRService();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startHRService() {

        Intent start = new Intent(this, HRService.class).setAction("timo.home.hgLog.START_SERVICE");

        // ContextCompat chooses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, start);
    }

    @Override
    protected void onDestroy() {

        try {
            unregisterReceiver(hrReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver is only registered once setup has completed.
        }

        super.onDestroy();
    }

    private void addDevice(BluetoothDevice device) {

        // Duplicates are removed by name, so if two devices both advertise as "HRM" only the first
        // one found is listed and can be selected; a device that advertises no name is not listed.
        if(device.getName() != null && !serverNames.contains(device.getName()))
        {
            serverNames.add(device.getName());
            serverDevices.add(device);

            // The listener is taken off before setAdapter, so the selection callbacks that follow
            // the adapter swap don't broadcast a device the user did not pick.
            btSpinner.setOnItemSelectedListener(null);
            spinnerAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, serverNames);

            spinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);



            //Applying spinner adapter on spinner object
            btSpinner.setAdapter(spinnerAdapter);

            // After 500 ms on the main looper the listener is attached again, once the new
            // adapter's first selection has passed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    btSpinner.setOnItemSelectedListener(btListener);
                }

            }, 500);


        }

    }
}

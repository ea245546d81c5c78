/*
 * Scans for BLE devices with the BluetoothLeScanner API from API 21, in low-latency mode and
 * filtered on the service UUID hr[0]. The constructor builds the scanner, settings and filter
 * once, and scanLeDevice reuses them on every start. Each single result is passed to sendDevice,
 * and a delayed runnable stops the scan after SCAN_PERIOD.
 */
package timo.home.hrLog.hr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BT21Scanner extends BTScanner {

    private static final String TAG = "BT21Scanner";

    BluetoothLeScanner mLEScanner;
    ScanSettings settings;
    List<ScanFilter> filters;

    public BT21Scanner(BluetoothAdapter ba, Context p, UUID[] hr)
    {
        super(ba, p, hr);
        // The scanner is fetched once at construction and kept for every later start and stop
        // call.
        mLEScanner = ba.getBluetoothLeScanner();
        // Low-latency mode scans most often and finds devices sooner, at the cost of more power.
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<ScanFilter>();
        // Only devices that advertise the first UUID in `hr` pass the filter; an empty array
        // throws ArrayIndexOutOfBoundsException here.
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(hr[0])).build());
    }

    @Override
    public void scanLeDevice(final boolean enable) {
        // A stop still pending from an earlier scan would end this one early.
        mHandler.removeCallbacksAndMessages(null);
        if (enable) {

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    mLEScanner.stopScan(mScanCallback);
                }
            }, SCAN_PERIOD);

            // Uses the filter list and settings built in the constructor, so changing the filter
            // means rebuilding `filters`.
            mLEScanner.startScan(filters, settings, mScanCallback);
        } else {
            // Stopping needs the same mScanCallback instance that started the scan.
            mLEScanner.stopScan(mScanCallback);
        }
    }

    // Device scan callback.
    private ScanCallback mScanCallback =
        new ScanCallback() {

            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                // Each matching advertisement is broadcast, so one device can be sent many times
                // during a single scan.
                sendDevice(result.getDevice());
            }

            @Override
            public void onBatchScanResults(final List<ScanResult> results) {
                for (ScanResult sr : results) {
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        };
}

/*
 * Scans for BLE devices with the older BluetoothAdapter.startLeScan API, filtered on the first
 * UUID in hrIds. Every device the callback reports is passed to sendDevice, and a delayed runnable
 * on the base class's handler ends the scan after SCAN_PERIOD.
 */
package timo.home.hrLog.hr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

public class BT18Scanner extends BTScanner{

    private static final String TAG = "BT18Scanner";

    public BT18Scanner(BluetoothAdapter ba, Context p, UUID[] hr)
    {
        super(ba, p, hr);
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
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            // Only hrIds[0] is used as the filter, so the array must have at least one element or
            // an ArrayIndexOutOfBoundsException is thrown; the same device can be reported many
            // times, and HRLog.addDevice removes repeats by name.
            mBluetoothAdapter.startLeScan(new UUID[] {hrIds[0]}, mLeScanCallback);
        } else {
            // The scan is identified by its callback, so stopping needs the same mLeScanCallback
            // instance that was used to start it.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    sendDevice(device);
                }
            };
}

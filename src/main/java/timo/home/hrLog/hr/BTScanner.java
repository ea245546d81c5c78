/*
 * Holds what both scanner versions share: the Bluetooth adapter, a handler for timing the scan's
 * end, the Context used to broadcast, and the service UUIDs to filter on. Subclasses implement
 * scanLeDevice with their own API and pass each found device to sendDevice, which broadcasts it to
 * the activity's receiver.
 */
package timo.home.hrLog.hr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.UUID;

public abstract class BTScanner {

    // Stops scanning after 30 seconds.
    protected static final long SCAN_PERIOD = 30000;
    protected int REQUEST_ENABLE_BT = 1;

    protected BluetoothAdapter mBluetoothAdapter;
    protected Handler mHandler;
    protected Context context;

    /**
     * Subclasses read only hrIds[0] as their scan filter.
     */
    protected UUID[] hrIds = null;

    public BTScanner(BluetoothAdapter ba, Context p, UUID[] hr)
    {
        // A Handler created with no arguments binds to the looper of the calling thread, so the
        // scanner must be built on a thread that has one, and the stop runnables run there.
        mHandler = new Handler();
        mBluetoothAdapter = ba;
        context = p;
        hrIds = hr;
    }

    protected void sendDevice(BluetoothDevice device)
    {
        // Packaging the intent to this app means only the app's own receivers, such as HRLog's
        // hrReceiver, get scan results.
        Intent intent = new Intent().setPackage(context.getPackageName());
        intent = intent.setAction("timo.home.hgLog.util.Constants.SCAN").putExtra("timo.home.hgLog.util.Constants.SCAN", device);
        context.sendBroadcast(intent);
    }

    public abstract void scanLeDevice(final boolean enable);
}

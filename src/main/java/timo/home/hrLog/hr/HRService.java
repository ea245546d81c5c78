/*
 * Runs as a foreground Android service that finds a Bluetooth LE heart rate sensor, connects to it
 * and turns its notifications into notification text, broadcasts and, while logging is on,
 * tab-separated text files. onCreate takes a wake lock, registers a receiver and starts a scan. A
 * DEVICE broadcast then supplies the device to connect to, the GATT callback enables notifications
 * once services are discovered, and onCharacteristicChanged parses each value. START_LOGGING opens
 * three files (HR, RR, activity) through startLogging and createOutput, and STOP_LOGGING or
 * onDestroy closes them with closeOutput. The logging flag, the writers and the shared
 * notification builder tie these paths together, and a START_SERVICE command must have built the
 * notification before HR values or logging broadcasts update it.
 */
package timo.home.hrLog.hr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import timo.home.hrLog.HRLog;
import timo.home.hrLog.R;
import timo.home.hrLog.util.Constants;

public class HRService extends Service {
    private final static String TAG = "HRService";
    /**
     * Built by createInitNotification and then reused for every update of notification 109. It
     * stays null until a START_SERVICE command arrives while logging is off.
     */
    private NotificationCompat.Builder initBuilder=null;
    /**
     * Set by the START_LOGGING broadcast and cleared by STOP_LOGGING. createOutput also clears it
     * when an output file can't be opened. The HR and activity handlers write to files only while
     * it is set.
     */
    boolean logging = false;

    private BluetoothAdapter mBluetoothAdapter;
    private BTScanner btScanner=null;


    /**
     * Non-null from connectToDevice until the disconnect handler clears it, so connectToDevice
     * opens at most one connection at a time.
     */
    private BluetoothGatt mGatt = null;
    /**
     * Last device received through the DEVICE broadcast, kept so the disconnect handler can
     * reconnect to the same sensor.
     */
    BluetoothDevice connectedDevice = null;
    Handler mHandler = new Handler();
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock wl = null;
    /**
     * Index 0 is the standard Heart Rate service, 1 its Heart Rate Measurement characteristic, and
     * 2 the client configuration descriptor written to turn notifications on. The whole array is
     * also handed to the scanner.
     */
    public final UUID[] hrIds = new UUID[]{
            UUID.fromString("0000180d-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("00002a37-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    };

    /**
     * Same index layout as hrIds, for an optional service whose characteristic carries the
     * activity values.
     */
    public final UUID[] customIds = new UUID[]{
            UUID.fromString("BEFDFF10-C979-11E1-9B21-0800200C9A66"),
            UUID.fromString("BEFDFF11-C979-11E1-9B21-0800200C9A66"),
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    };
    IntentFilter intentFilter;



    String date;
    TimeZone tz;
    Locale defaultLocale;
    /**
     * Milliseconds added to UTC timestamps so the files hold local wall-clock time. It is taken
     * once per logging session, so a zone or daylight-saving change during a session isn't
     * reflected.
     */
    long tStampOffset;
    File myHRFile, myRRFile, myACTFile;
    FileOutputStream fHROut = null;
    OutputStreamWriter myHROutWriter = null;
    FileOutputStream fRROut = null;
    OutputStreamWriter myRROutWriter = null;
    FileOutputStream fACTOut = null;
    OutputStreamWriter myACTOutWriter = null;

    /**
     * Sets the file-name suffix and the time-zone offset, both of which createOutput needs, so it
     * has to run before any file is opened. The kk pattern gives hours 1 to 24, and the per-second
     * stamp puts sessions started in different seconds into separate files.
     */
    public void startLogging() {

        date = new SimpleDateFormat("yyyy-MM-dd_kkmmss").format(new Date());
        tz = TimeZone.getDefault();
        tStampOffset = tz.getOffset(System.currentTimeMillis());
        createOutput();
    }

    /**
     * Builds the path external storage/dataLogger/dirName/fileName_date.txt, creating the
     * directories if needed. date must already be set by startLogging.
     */
    private File getOutputFile(String dirName, String fileName){
        File dir = new File(
                Environment.getExternalStorageDirectory(),
                "dataLogger" + File.separator + dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName + "_" + date + ".txt");
    }

    protected void createOutput() {
        // HR, RR and activity data each go to their own file.
        myHRFile = getOutputFile("hrLog","HRs");
        myRRFile = getOutputFile("rrLog","RRs");
        myACTFile = getOutputFile("actLog","Acts");

        // create and open the output files; a header line is written to new files only, and a
        // file that can't be opened switches logging off
        String hrHeader = "TStamp " +
                tz.getID()+"\t" +
                "HR [bps]\t" +
                "contact [-1 not measured 0 no 1 yes]";
        // Marks a file as created in this call, so only that file gets a header line. It is reset
        // before each of the three blocks.
        boolean initialised=false;
        try {
            if (!myHRFile.exists()) {
                initialised=true;
                myHRFile.createNewFile();
            }
            // Opening without the append flag starts writing at the beginning of the file.
            fHROut = new FileOutputStream(myHRFile);
            myHROutWriter = new OutputStreamWriter(fHROut);

            if (initialised)   myHROutWriter.append(hrHeader + "\n");

        } catch (Exception e) {
            // A failure switches logging off but still lets the other two files be tried. The
            // START_LOGGING handler then shows "Logging failed".
            logging = false;
        }
        initialised=false;

        // RR values are written as they arrive from the sensor, in 1/1024 s units, one line per
        // interval.
        String rrHeader = "TStamp " +
                tz.getID()+"\t" +
                "RR interval [1/1024 s]\t" +
                "contact [-1 not measured 0 no 1 yes]";
        try {
            if (!myRRFile.exists()) {
                initialised=true;
                myRRFile.createNewFile();
            }
            fRROut = new FileOutputStream(myRRFile);
            myRROutWriter = new OutputStreamWriter(fRROut);
            if (initialised)   myRROutWriter.append(rrHeader + "\n");

        } catch (Exception e) {
            logging = false;
        }

        initialised=false;
        String actHeader = "TStamp " +
                tz.getID()+"\t" +
                "Activity value [index]\t" +
                "Max acceleration [cg]";
        try {
            if (!myACTFile.exists()) {
                initialised=true;
                myACTFile.createNewFile();
            }
            fACTOut = new FileOutputStream(myACTFile);
            myACTOutWriter = new OutputStreamWriter(fACTOut);
            if (initialised)   myACTOutWriter.append(actHeader + "\n");

        } catch (Exception e) {
            logging = false;
        }
    }

    /**
     * For each open file, closes the writer and then its stream and nulls both, so a second call,
     * such as onDestroy after STOP_LOGGING, does nothing. Closing the writer pushes any text it
     * still holds into the file. An exception stops the remaining closes and is ignored.
     */
    public void closeOutput() {
        try {
            if (myHROutWriter != null) {
                myHROutWriter.close();
                fHROut.close();
                myHROutWriter = null;
                fHROut = null;
            }
            if (myRROutWriter != null) {
                myRROutWriter.close();
                fRROut.close();
                myRROutWriter = null;
                fRROut = null;
            }

            if (myACTOutWriter != null) {
                myACTOutWriter.close();
                fACTOut.close();
                myACTOutWriter = null;
                fACTOut = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Taken first, so the CPU keeps running with the screen off for the service's whole life.
        getWakeLock();
        // Field initialisers have already run when onCreate is called, so the receiver is
        // registered here for the device-choice and the two logging actions.
        if (serviceReceiver != null)  {
            intentFilter = new IntentFilter("timo.home.hgLog.util.Constants.DEVICE");
            intentFilter.addAction("timo.home.hgLog.START_LOGGING");
            intentFilter.addAction("timo.home.hgLog.STOP_LOGGING");
            registerReceiver(serviceReceiver, intentFilter);
        }

        defaultLocale = Locale.getDefault();

        final BluetoothManager mBluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // The scanner class is chosen by API level, because the LE scanning API changed with
        // Lollipop. Older releases get BT18Scanner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            btScanner = new BT18Scanner(mBluetoothAdapter, this, hrIds);
        } else {
            btScanner = new BT21Scanner(mBluetoothAdapter, this, hrIds);
        }
        // Scanning starts as soon as the service is created; connectToDevice switches it off
        // again.
        btScanner.scanLeDevice(true);
    }


    /*
            Service should be started with an Intent, which is needed to specify the action for the Service
            The following actions are accepted:
            * START_SERVICE starts the service (obviously)
            * STOP_SERVICE stops the service
            The returning int is to indicate that the service shouldn't be restarted if it's terminated.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Rebroadcasts the stop action so other components can react, then removes the foreground
        // notification and ends the service. This is the path taken by the notification's Exit
        // action.
        if (intent.getAction().equals("timo.home.hgLog.STOP_SERVICE")){
            Intent filterIntent = new Intent();
            filterIntent.setAction("timo.home.hgLog.STOP_SERVICE");
            sendBroadcast(filterIntent);
            stopForeground(true);
            this.stopSelf();
        }
        // The builder is rebuilt only when not logging, so an active logging notification keeps
        // its text and colour. Notification id 109 is the same one that all later updates reuse.
        if (intent.getAction().equals("timo.home.hgLog.START_SERVICE")){
            if (!logging) {
                createInitNotification();
            }
            startForeground(109,initBuilder.build());
        }
        // START_NOT_STICKY: the system won't recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }


    /**
     * Tapping the notification opens HRLog as a fresh task. The Exit button sends STOP_SERVICE
     * back to onStartCommand.
     */
    private void createInitNotification() {
        createNotificationChannel();
        Intent hrAppII = new Intent(this, HRLog.class);
        hrAppII.setAction("HRLogNotification");
        hrAppII.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent hrAppIntent =
                PendingIntent.getActivity(this,
                        0, hrAppII, 0);

        Intent stopSII = new Intent(this, HRService.class);
        stopSII.setAction("timo.home.hgLog.STOP_SERVICE");
        PendingIntent stopServiceII =
                PendingIntent.getService(this,
                        0, stopSII, 0);

        Bitmap icon = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.ic_launcher);

        // The channel id must match the one created in createNotificationChannel.
        initBuilder = new NotificationCompat.Builder(this, "timo.home.hrLog.utils.Constants.CAPTURE_NOTIFICATION_CHANNEL_ID")
                .setContentTitle("HR Logger")
                .setContentText("Ready")
                .setContentIntent(hrAppIntent)
                .setTicker("HR Logger")
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setColor(Constants.colours[5])
                .setOngoing(true)
                .addAction(new NotificationCompat.Action.Builder(
                        R.drawable.ic_close,
                        "Exit",
                        stopServiceII).build());
    }
    private void createNotificationChannel() {
        // Channels exist only from Android O on. Creating a channel with an id that already exists
        // doesn't add a second one, and the null sound keeps the frequent HR updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "timo.home.hrLog.utils.Constants.CAPTURE_NOTIFICATION_CHANNEL_ID",
                            getResources().getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = getSystemService(
                    NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Ignored while a GATT object exists. Scanning stops before connecting.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            btScanner.scanLeDevice(false);
            // autoConnect false makes a direct connection attempt. The gatt callback handles all
            // results.
            mGatt = device.connectGatt(this, false, gattCallback);
        }
    }


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch( newState ) {
                // Closes and drops the old GATT object so connectToDevice's null check passes,
                // waits 500 ms on the callback thread, then reconnects to connectedDevice. Each
                // disconnect starts a new attempt.
                case BluetoothProfile.STATE_DISCONNECTED: if (mGatt!=null) {
                    mGatt.disconnect();
                    mGatt.close();
                }
                    mGatt =null;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e){}
                    connectToDevice(connectedDevice);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // Results arrive in onServicesDiscovered.
                    gatt.discoverServices();
                    break;
                default:

            }


        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // setCharacteristicNotification only enables local delivery. Writing
            // ENABLE_NOTIFICATION_VALUE to the descriptor is what asks the sensor to start
            // sending.
            mGatt = gatt;
            BluetoothGattCharacteristic characteristic =
                    gatt.getService(hrIds[0])
                            .getCharacteristic(hrIds[1]);
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(hrIds[2]);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);

            // The Android GATT client handles one request at a time, so the second descriptor
            // write is posted 500 ms later on the main looper rather than issued straight after
            // the first.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 500 ms enable notifications on the custom characteristic, if the sensor has it
                    BluetoothGattService accService = gatt.getService(customIds[0]);
                    if (accService != null) {
                        BluetoothGattCharacteristic customCharacteristic =
                                accService.getCharacteristic(customIds[1]);
                        gatt.setCharacteristicNotification(customCharacteristic, true);
                        BluetoothGattDescriptor customDescriptor =
                                customCharacteristic.getDescriptor(customIds[2]);
                        customDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(customDescriptor);
                    }
                }
            }, 500);
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            if (characteristic.getUuid().equals(hrIds[1]))
                try {
                    // One arrival timestamp is shared by the HR line and all RR lines of this
                    // value. Flag bit 0 picks the HR format: flags 0x01 with bytes 0x48 0x00 give
                    // the 16-bit little-endian value 72, and flags 0x00 with byte 0x48 also give
                    // 72.
                    long tStampMillis = System.currentTimeMillis();
                    // This is where we get the HR
                    byte HRs[] = characteristic.getValue();
                    // This line of code figures out depending on flags
                    // which heart rate format we got
                    int hr = ((HRs[0] & 0x01) == 1) ?
                            ((HRs[2] & 0xFF) << 8) | (HRs[1] & 0xFF) :
                            (HRs[1] & 0xFF);

                    // The notification text follows every HR value, whether or not logging is on.
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    if (logging) {
                        initBuilder.setContentText(String.format(
                                defaultLocale, "Logging HR %d", hr));
                    } else {
                        initBuilder.setContentText(String.format(
                                defaultLocale, "HR %d", hr));
                    }
                    // This is were the notification line is updated
                    mNotificationManager.notify(109, initBuilder.build());
                    // Broadcast the HR for display
                    Intent intent = new Intent().setAction("timo.home.hgLog.util.Constants.HR")
                            .putExtra("timo.home.hgLog.util.Constants.HR", hr);
                    sendBroadcast(intent);
                    if (logging) {
                        // This is where we make the output string for HR logging
                        // First the time stamp and the HR:
                        String HRStr = String.format(defaultLocale, "%d\t%d\t",
                                ((tStampMillis + tStampOffset)), hr);

                        // Then we look at the sensor contact status bits
                        // it tells if the sensor configuration could tell whether the sensor was in
                        // contact with the skin during the measurement or not
                        int hrContactInformation=-1;
                        // Flag bit 2 means contact detection is supported and bit 1 means contact
                        // was found. So flags 0x04 give 0, flags 0x06 give 1, and without bit 2
                        // the value stays -1.
                        if ((HRs[0] & 0x04) == 0x04) hrContactInformation = 0;
                        if ((HRs[0] & 0x06) == 0x06) hrContactInformation = 1;
                        HRStr = HRStr + String.format(defaultLocale, "%d", hrContactInformation);
                        // RR intervals start after the flags byte and the 8- or 16-bit HR value
                        // (flag bit 0), followed by the 2-byte energy expended field if flag bit 3
                        // is set; every remaining pair of bytes is one RR interval
                        int iTRR = 2 + (HRs[0] & 0x01);
                        // The energy-expended flag 0x08 shifted right by 2 adds 2 bytes. Example:
                        // flags 0x09 give 2 + 1 + 2 = 5, so RR data starts after the flags byte,
                        // two HR bytes and two energy bytes.
                        iTRR += (HRs[0] & 0x8) >> 2;

                        // iT < length - 1 keeps both bytes of a pair in range, so a trailing odd
                        // byte is skipped. Each interval is little-endian: bytes 0x00 0x04 give
                        // 1024, which is one second.
                        for (int iT = iTRR; iT < HRs.length - 1; iT += 2) {
                            int rr_int = (HRs[iT + 1] & 0xFF) << 8 | (HRs[iT] & 0xFF);
                            String RRStr =
                            String.format(defaultLocale, "%d\t%d\t%d",
                                    (tStampMillis + tStampOffset),
                                    rr_int, hrContactInformation);
                            writeStringData(myRROutWriter, RRStr);
                        }

                        // The RR lines of a value are written before its HR line.
                        writeStringData(myHROutWriter, HRStr);

                        // Sent once for each logged HR value, so listeners can tell that logging
                        // is live.
                        Intent loggingIntent = new Intent();
                        loggingIntent.setAction("timo.home.hgLog.SERVICE_LOGGING");
                        sendBroadcast(loggingIntent);
                    }
                } catch (Exception e) {
                }

            // Activity values are parsed only while logging. Any exception, for example from a
            // null writer, drops the value silently.
            if (characteristic.getUuid().equals(customIds[1]))
                try {
                    long tStampMillis = System.currentTimeMillis();
                    // This is where we get the activity data
                    byte Accs[] = characteristic.getValue();
                    if (logging) {
                        String Acts = String.format("%d",
                                (tStampMillis + tStampOffset));
                        // Every pair of bytes after the first byte is one 16-bit value
                        for (int iT = 1; iT < Accs.length - 1; iT += 2) {
                            // The first byte is skipped. Example: bytes 0x10 0x00 0x2C 0x01 after
                            // it give the values 16 and 300, appended as tab-separated columns
                            // after the timestamp.
                            int acc_int = (Accs[iT + 1] & 0xFF) << 8 | (Accs[iT] & 0xFF);
                            Acts = Acts + String.format(defaultLocale,"\t%d",acc_int);
                        }
                        writeStringData(myACTOutWriter, Acts);
                    }

                } catch (Exception e) {
                }
        }
    };

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("timo.home.hgLog.util.Constants.DEVICE")) {
                BluetoothDevice device =
                        intent.getParcelableExtra("timo.home.hgLog.util.Constants.DEVICE");
                // The device is stored before connecting so the disconnect handler can reuse it.
                connectedDevice = device;
                connectToDevice(connectedDevice);
            }

            // logging is set before startLogging so that createOutput can clear it on failure. The
            // ternaries then show the outcome as colour 2 with "Logging", or colour 5 with
            // "Logging failed".
            if (intent.getAction().equals("timo.home.hgLog.START_LOGGING")) {
                logging = true;
                startLogging();
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                initBuilder.setColor(Constants.colours[logging ? 2 : 5]).setContentText(logging ? "Logging" : "Logging failed");
                mNotificationManager.notify(109, initBuilder.build());
            }

            if (intent.getAction().equals("timo.home.hgLog.STOP_LOGGING")) {
                // Clears the flag, closes the files and resets the notification to colour 5 with
                // empty text. The next HR value writes the text again.
                logging = false;
                closeOutput();
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                initBuilder.setColor(Constants.colours[5]).setContentText("");
                mNotificationManager.notify(109, initBuilder.build());
            }
        }
    };

    /**
     * Adds the newline for each record. An I/O error or a null writer is swallowed, so that line
     * is lost without notice.
     */
    private void writeStringData(OutputStreamWriter outWriter, String st) {
        try {
            outWriter.append(st + "\n");
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Files are closed first so buffered text reaches them. The scanner stop, disconnect and
        // close each have their own try, so one failure doesn't skip the later steps.
        closeOutput();
        try{
            btScanner.scanLeDevice(false);
        } catch (Exception e){}
        try {
            mGatt.disconnect();
        } catch (Exception e){}
        try {
            mGatt.close();
        } catch (Exception e){}
        // Releases the lock acquired in onCreate, then unregisters the receiver registered there.
        wl.release();
        unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }
    /**
     * A partial lock keeps only the CPU awake. Its tag is the class's TAG.
     */
    private void getWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, which gives callers in the same process direct
        // access to this instance.
        return mBinder;
    }

    // Binder class
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service instance this way.
         */
        HRService getService() {
            return HRService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
}

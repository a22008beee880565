/*
 * Lists BLE devices found by scanning, connects to a tapped one through SPPoverBLE, sends the
 * typed text and shows received data. Scan results arrive through mLeScanCallback and grow mRows
 * and mDevices in step. SPPoverBLE reports its progress as Messages to mAppHandler, and show turns
 * each one into a row status, the Scan button's state or the received text. mSPP is built in
 * onCreate with both callbacks and closed in onDestroy.
 */
package com.dorvoto.eggzact_v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The device list: scans, connects to a tapped device over SPPoverBLE, sends typed text and shows
 * what comes in.
 */
public class MainActivity extends Activity {
    private final static String TAG = MainActivity.class.getSimpleName();
    // How long a scan runs before EasyBLE stops it.
    static final long SCAN_PERIOD_MS = 10000;
    /**
     * Built in onCreate right after the permission request is made, without waiting for its
     * answer.
     */
    private SPPoverBLE mSPP;
    // mRows and mDevices run in parallel: row i shows device i.
    private final ArrayList<ListItemDetails> mRows = new ArrayList<>();
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Set only when discovery ends while still connected and never cleared, so onRowClick also
     * checks isConnected.
     */
    private BluetoothDevice mConnectedDevice;
    private CustomAdapter mAdapter;
    private Button mScanButton;
    private TextView mReceived;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        mScanButton = findViewById(R.id.scan);
        mReceived = findViewById(R.id.received);
        mInput = findViewById(R.id.input);
        mAdapter = new CustomAdapter(mRows, this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        // The row position indexes mDevices directly; this holds because a row is only ever
        // appended together with its device.
        list.setOnItemClickListener((parent, view, position, id) -> onRowClick(mDevices.get(position)));

        // From Android 12 (S) on, both runtime Bluetooth permissions are requested, but only while
        // connect is not yet granted; request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }
        mSPP = new SPPoverBLE(this, mLeScanCallback, mAppHandler);

        mScanButton.setOnClickListener(v -> mSPP.scanStart(SCAN_PERIOD_MS));
        // getBytes uses the platform default charset, so typing "hello" sends those 5 bytes.
        findViewById(R.id.send).setOnClickListener(v -> mSPP.send(mInput.getText().toString().getBytes()));
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        mSPP.close();
        super.onDestroy();
    }

    private void onRowClick(BluetoothDevice device) {
        Log.i(TAG, "onRowClick " + device.getAddress());
        // A tap on the ready device disconnects it; a tap on any other row, or on that row once
        // the link is down, starts a new connect.
        if (mSPP.isConnected() && device.equals(mConnectedDevice)) {
            mSPP.disconnect();
        } else if (mSPP.connect(device)) {
            setStatus(device, R.string.status_connecting);
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(() -> {
                // BluetoothDevice equality goes by address, so a device seen again with another
                // RSSI adds no second row.
                if (mDevices.contains(device)) {
                    return;
                }
                Log.i(TAG, "onLeScan new device " + device.getAddress());
                String name = device.getName();
                mDevices.add(device);
                // A device without a name is listed by its address, e.g. 66:77:88:99:AA:BB.
                mRows.add(new ListItemDetails(R.drawable.ic_device, name != null ? name : device.getAddress(),
                        getString(R.string.status_found)));
                mAdapter.notifyDataSetChanged();
            });
        }
    };

    // EasyBLE queues GATT callbacks on the main looper, so these messages arrive on the UI thread.
    @SuppressLint("HandlerLeak")
    private final Handler mAppHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            show(msg);
        }
    };

    private void show(Message msg) {
        // msg.what is used as an index into MsgType.values(), which works because each constant's
        // value equals its ordinal.
        MsgType msgType = MsgType.values()[msg.what];
        Log.i(TAG, "show " + msgType);
        switch (msgType) {
            // An arg1 of 1 means a scan is running: the button reads scanning and stays disabled
            // until a SCAN_STATUS with another value.
            case SCAN_STATUS:
                mScanButton.setText(msg.arg1 == 1 ? R.string.scanning : R.string.scan);
                mScanButton.setEnabled(msg.arg1 != 1);
                break;
            case CONN_STATUS:
                setStatus((BluetoothDevice) msg.obj, R.string.status_connected);
                break;
            case DSCOV_STATUS:
                // Only a peer still connected after discovery becomes mConnectedDevice and reads
                // ready; otherwise its row reads no SPP.
                if (mSPP.isConnected()) {
                    mConnectedDevice = (BluetoothDevice) msg.obj;
                    setStatus(mConnectedDevice, R.string.status_ready);
                } else {
                    setStatus((BluetoothDevice) msg.obj, R.string.status_no_spp);
                }
                break;
            case WRITEDSC_STATUS:
                setStatus((BluetoothDevice) msg.obj, R.string.status_indicating);
                break;
            case DISC_STATUS:
                setStatus((BluetoothDevice) msg.obj, R.string.status_disconnected);
                break;
            case SEND_STATUS:
                setStatus((BluetoothDevice) msg.obj, R.string.status_sent);
                break;
            // The message brings no payload here; the bytes are read back from mSPP. READ_STATUS
            // has no case and changes nothing.
            case RCVD_STATUS:
                mReceived.setText(new String(mSPP.getData()));
                break;
        }
    }

    private void setStatus(BluetoothDevice device, int statusId) {
        // A status for a device that was never listed (index -1) is dropped.
        int row = mDevices.indexOf(device);
        if (row >= 0) {
            mRows.get(row).sub = getString(statusId);
            mAdapter.notifyDataSetChanged();
        }
    }
}

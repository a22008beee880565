package com.dorvoto.eggzact_v2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

/*
 * Public APIs for BLE as per Android BLE SDK.
 */
public class EasyBLE {

    private final static String TAG = EasyBLE.class.getSimpleName();
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn on indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;
    private Handler mHandler;
    private Handler mRcvUIHandler = null;

    public EasyBLE(Activity context, BluetoothAdapter.LeScanCallback leScanCallback, Handler UIHandler) {

        Log.i(TAG, "EasyBLE Constructor ");
        mHandler = new Handler();
        mRcvUIHandler = UIHandler;
        mLeScanCallback = leScanCallback;
        mContext = context;

        // Initialise required BT stack pointers
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        Log.i(TAG, "Confirm if Bluetooth Radio is ON within Handset ");
        // Asks the user to enable Bluetooth but does not wait; the adapter may still be off or
        // null after this returns.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivityForResult(enableBtIntent, 1);
        }

    }

    // Implements callback methods for GATT events that the app cares about.
    // For example,connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Message msg = Message.obtain();
            // Only a clean connect starts service discovery; DSCOV_STATUS follows later through
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                msg.what = MsgType.CONN_STATUS.getValue();
                msg.arg1 = BtResult.SUCCESS.getValue();

                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            }
            else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                msg.what = MsgType.DISC_STATUS.getValue();
                msg.arg1 = BtResult.SUCCESS.getValue();
            }
            else {
                Log.w(TAG, "onConnectionStateChange: -status"+ status + "-newState: "+newState);
                gatt.disconnect();
                msg.what = MsgType.DISC_STATUS.getValue();
                msg.arg1 = BtResult.FAILED.getValue();
            }
            msg.obj = gatt.getDevice();
            // dispatch to UI. Update attributes.
            mRcvUIHandler.sendMessage(msg);
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered. ");
            // A failed discovery sends no message, so the upper layer gets no profile state
            // change.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message msg = Message.obtain();
                msg.what = MsgType.DSCOV_STATUS.getValue();
                msg.arg1 = BtResult.SUCCESS.getValue();
                msg.obj = gatt.getDevice();
                // dispatch to UI. Update attributes. Indicate the end of discovery
                mRcvUIHandler.sendMessage(msg);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The read value is not attached; the receiver only learns which device answered.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message msg = Message.obtain();
                msg.what = MsgType.READ_STATUS.getValue();
                msg.obj = gatt.getDevice();
                mRcvUIHandler.sendMessage(msg);
            } else {
                Log.e(TAG, "onCharacteristicRead: ERROR:"+status );
            }
        }

        // Notification and indication.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged: (NOTIFICATION) ");
            Message msg = Message.obtain();
            msg.what = MsgType.RCVD_STATUS.getValue();

            // Reads byte 0, so an empty notification value throws here.
            Log.i(TAG, "onCharacteristicChanged: (NOTIFICATION/INDICATION): value: "+Byte.toString(characteristic.getValue()[0]));
            // arg1 is left at its default and the raw value array is passed on; obj is the data,
            // not the device.
            msg.obj = characteristic.getValue();
            mRcvUIHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A write message is sent whatever the status.
            Log.i(TAG, "onCharacteristicWrite: " + status);
            Message msg = Message.obtain();
            msg.what = MsgType.SEND_STATUS.getValue();
            msg.obj = gatt.getDevice();
            mRcvUIHandler.sendMessage(msg);
        }
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt,
                                      final BluetoothGattDescriptor descriptor,
                                      final int status) {
            Message msg = Message.obtain();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onDescriptorWrite: SUCCESS ");
            }
            else{
                Log.e(TAG, "onDescriptorWrite FAILED: " + status);
            }
            // Reported on success and failure alike; only the log line differs.
            msg.what = MsgType.WRITEDSC_STATUS.getValue();
            msg.obj = gatt.getDevice();
            mRcvUIHandler.sendMessage(msg);
        }
    };

    // Connects to the GATT server hosted on the Bluetooth LE device, selected by the app
    public boolean connect(final BluetoothDevice device) {
        Log.i(TAG, "connect ");
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Bluetooth Gatt pointer. Creates connection
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        Log.i(TAG, "Trying to create a new connection.");
        return true;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID srvcUUID, UUID charUUID)
    {
        Log.i(TAG, "getCharacteristic ");
        BluetoothGattService srv;
        // Needs a prior connect; if mBluetoothGatt is null this throws.
        srv = mBluetoothGatt.getService(srvcUUID);
        // Peer does not offer the service
        if (srv == null)
            return null;
        return srv.getCharacteristic(charUUID);
    }

    // enable characteristic value change indication
    public void enableCharacIndication(boolean enable, UUID srvc_uuid, UUID value_char_uuid)
    {
        Log.i(TAG, "enableCharacIndication ");
        BluetoothGattCharacteristic ch;

        // A missing service or characteristic gives null here; then nothing is set or written.
        ch = getCharacteristic(srvc_uuid, value_char_uuid);
        if(ch != null && setCharacteristicNotification(ch, enable)) {
            Log.i(TAG, "setCharacteristicNotification enabled");
            // Find the CCCD and set the proper value to indicate
            BluetoothGattDescriptor cccd;
            cccd = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESC_UUID);
            // Writes the indication value, or turns indications off when enable is false.
            cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Write the value to dsc
            if(mBluetoothGatt.writeDescriptor(cccd)){
                Log.i(TAG, "Notification enabled!");
            }
            else
                Log.e(TAG, "write Client Char Config. Descriptor FAILED");
        }
        else
            Log.e(TAG, "setCharacteristicNotification FAILED");
    }

    // Disconnects an existing connection. The disconnection result is reported asynchronously through the
    // BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int) callback.
    public void disconnect() {
        Log.i(TAG, "disconnect");
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /*After using a given BLE device, the app must call this method to ensure resources are released properly.*/
    public void close() {
        Log.i(TAG, "close");
        if (mBluetoothGatt == null) {
            return;
        }
        // Releases the client; later reads and writes return false until connect is called again.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    // Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the
    // {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        boolean status;
        Log.i(TAG, "readCharacteristic");
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized !!!");
            return false;
        }
        status = mBluetoothGatt.readCharacteristic(characteristic);
        if(status == false)
            Log.e(TAG, "readCharacteristic FAILED!!! (Maybe Not Readable)");
        return status;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean status;
        Log.i(TAG, "writeCharacteristic");
        // A null characteristic is not checked and throws in setValue.
        if (mBluetoothAdapter == null || mBluetoothGatt == null || data == null) {
            Log.w(TAG, "writeCharacteristic - Pointer not initialized !!!");
            return false;
        }
        characteristic.setValue(data);
        // completion is notified in callback onCharacteristicWrite()
        status = mBluetoothGatt.writeCharacteristic(characteristic);
        if(status == false)
            Log.e(TAG, "readCharacteristic FAILED!!! (Maybe Not Readable)");
        return status;
    }

    // Enables or disables notification on a give characteristic.
    //@param characteristic Characteristic to act on. @param enabled If true, enable notification. False otherwise.
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.i(TAG, "setCharacteristicNotification");
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    // Starts a scan that stops after ms_until_stop, or stops the scan right away.
    public void scanLeDevice(final boolean enable, long ms_until_stop) {
        Log.i(TAG, "scanLeDevice");
        Message msg = Message.obtain();

        if (enable) {
                // The stop runnable is queued before the scan starts, so a timeout of 0 still
                // stops after startLeScan. A second enable call queues a second stop.
                if(mHandler.postDelayed(new Runnable() {
                    // The message is made once per runnable, when it is created, and reused when
                    // it runs.
                    Message msg = Message.obtain();
                    @Override
                    public void run()
                {
                    Log.i(TAG, "stopLeScan");
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    msg.what = MsgType.SCAN_STATUS.getValue();
                    // arg1 1 means scanning, 0 means stopped.
                    msg.arg1 = 0;
                    mRcvUIHandler.dispatchMessage(msg);
                }
            }, ms_until_stop)) Log.i(TAG, "Placed on queue");
            Log.i(TAG, "startLeScan");
            mBluetoothAdapter.startLeScan(mLeScanCallback);

            msg.what = MsgType.SCAN_STATUS.getValue();
            msg.arg1 = 1;
            mRcvUIHandler.dispatchMessage(msg);
        }
        else {
            Log.i(TAG, "USER stopLeScan");
            // Drops the pending stop, so it cannot cut short a scan started later.
            mHandler.removeCallbacksAndMessages(null);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

            msg.what = MsgType.SCAN_STATUS.getValue();
            msg.arg1 = 0;
            mRcvUIHandler.dispatchMessage(msg);
        }
    }
}

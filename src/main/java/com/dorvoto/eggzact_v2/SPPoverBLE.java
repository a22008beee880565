/*
 * Exchanges raw bytes with a BLE peer through one buffer characteristic, on top of EasyBLE.
 * EasyBLE reports GATT events to mBLEHandler, which updates the profile state and then hands every
 * message on to the app handler. Once service discovery finds the buffer characteristic, the state
 * turns connected and indications are enabled; send writes bytes to it, and each notification
 * replaces the stored received bytes. The order of use is scanStart, connect, wait for discovery,
 * then send or getData.
 */
package com.dorvoto.eggzact_v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

public class SPPoverBLE {
    private final static String TAG = SPPoverBLE.class.getSimpleName();
    private EasyBLE mBluetooth;
    public final static UUID SPPoverLE_SERVICE_UUID =
            UUID.fromString("e079c6a0-aa8b-11e3-a903-0002a5d5c51b");
    public final static UUID SPPoverLE_BUFFER_CHAR_UUID =
            UUID.fromString("b38312c0-aa89-11e3-9cef-0002a5d5c51b");
    /**
     * Null until service discovery finds it.
     */
    private BluetoothGattCharacteristic mBufferCharacteristic;
    private Handler mAppHandler;
    /**
     * Turns connected only in onSrvcDiscoveredHandler; send and enableReceive do nothing in any
     * other state.
     */
    private int mConnState;
    /**
     * Holds just the latest notification value; each new one replaces it, and it is null until the
     * first arrives.
     */
    private byte[] mRxData;

    private static final int STATE_PROFILE_DISCONNECTED = 0;
    private static final int STATE_PROFILE_CONNECTED = 1;

    public SPPoverBLE(Activity activity, BluetoothAdapter.LeScanCallback leScanCallback, Handler appHandler)
    {
        Log.i(TAG, "SPPoverBLE Constructor");
        mConnState = STATE_PROFILE_DISCONNECTED;
        mRxData = null;
        // EasyBLE handles BLE comm and registers callbacks
        mBluetooth = new EasyBLE(activity, leScanCallback, mBLEHandler);
        // handle profile specific events. Final interface to application
        mAppHandler = appHandler;
    }

    //-------------------------HANDLER FOR BLE EVENTS----------------------------------------------
    private void onConnectHandler(Message msg)
    {
        Log.i(TAG, "onConnectHandler");
        // A live link alone does not count as connected; the state waits for service discovery.
        if(msg.arg1 == BtResult.SUCCESS.getValue())
        {
        }
        else // Something went wrong with connection attempt
        {
            mConnState = STATE_PROFILE_DISCONNECTED;
        }
    }

    private void onDisconnectHandler(Message msg)
    {
        Log.i(TAG, "onDisconnectHandler");
        // Runs for clean and failed disconnects alike and releases the GATT object, so a fresh
        // connect is needed afterwards.
        mBluetooth.close();
        mConnState = STATE_PROFILE_DISCONNECTED;
    }

    private void onSrvcDiscoveredHandler(Message msg)
    {
        Log.i(TAG, "onSrvcDiscoveredHandler");
        mBufferCharacteristic = mBluetooth.getCharacteristic(SPPoverLE_SERVICE_UUID, SPPoverLE_BUFFER_CHAR_UUID);

        if(mBufferCharacteristic == null)
        {
            Log.w(TAG, "SPPoverLE_BUFFER_CHAR NOT FOUND");
            mConnState = STATE_PROFILE_DISCONNECTED;
            // Dropping the link leads to a disconnect report, which then closes the GATT object in
            // onDisconnectHandler.
            mBluetooth.disconnect();
        }
        else
        {
            Log.i(TAG, "SPPoverLE_BUFFER_CHAR FOUND");
            mConnState = STATE_PROFILE_CONNECTED;
            enableReceive(true);
        }
    }

    private void onReceivedCharHandler(Message msg)
    {
        Log.i(TAG, "onReceivedCharHandler");
        mRxData = (byte[])msg.obj;
    }

    /**
     * Built as a field initializer, so it already exists when the constructor hands it to EasyBLE.
     */
    @SuppressLint("HandlerLeak")
    private Handler mBLEHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Assumes each MsgType value equals its position in values(); a value out of range
            // would throw here.
            MsgType msgType = MsgType.values()[msg.what];
            switch (msgType){
                case CONN_STATUS:
                    Log.i(TAG, "handleMessage CONN_STATUS" );
                    onConnectHandler(msg);
                    break;
                case DISC_STATUS:
                    Log.i(TAG, "handleMessage DISC_STATUS" );
                    onDisconnectHandler(msg);
                    break;
                case DSCOV_STATUS:
                    Log.i(TAG, "handleMessage DSCOV_STATUS" );
                    onSrvcDiscoveredHandler(msg);
                    break;
                case RCVD_STATUS: // data received from peer
                    Log.i(TAG, "handleMessage RCVD_STATUS" );
                    onReceivedCharHandler(msg);
                    break;
                // SEND_STATUS only logs; it and any type with no case, such as scan status, reach
                // the app unchanged.
                case SEND_STATUS:
                    Log.i(TAG, "handleMessage SEND_STATUS" );
            }
            // dispatch message to application Handler
            mAppHandler.dispatchMessage(msg);
        }
    };

    //-------------------------PUBLIC METHODS------------------------------------------------------
    public void scanStart(long ms_until_stop)
    {
        // The scan stops by itself after ms_until_stop milliseconds; scan status messages with
        // arg1 1 and then 0 pass through mBLEHandler to the app.
        Log.i(TAG, "scanStart");
        mBluetooth.scanLeDevice(true, ms_until_stop);
    }

    public boolean connect(BluetoothDevice device)
    {
        Log.i(TAG, "connect");
        // True means the attempt started, not that the link is up.
        return mBluetooth.connect(device);
    }

    public void disconnect()
    {
        Log.i(TAG, "disconnect");
        mBluetooth.disconnect();
    }

    public void close()
    {
        Log.i(TAG, "close");
        mBluetooth.close();
    }

    boolean isConnected(){
        Log.i(TAG, "isConnected");
        return(mConnState == STATE_PROFILE_CONNECTED);
    }

    public void enableReceive(boolean enable)
    {
        Log.i(TAG, "enableReceive");
        if (mConnState == STATE_PROFILE_CONNECTED) {
            mBluetooth.enableCharacIndication(enable, SPPoverLE_SERVICE_UUID, SPPoverLE_BUFFER_CHAR_UUID);
        }
    }

    public void send(byte[] data)
    {
        Log.i(TAG, "send");
        if (mConnState == STATE_PROFILE_CONNECTED) {
            mBluetooth.writeCharacteristic(mBufferCharacteristic, data);
        }
    }

    public byte[] getData()
    {
        Log.i(TAG, "getData");
        return mRxData;
    }

    public int getDataLen()
    {
        Log.i(TAG, "getDataLen");
        // mRxData is null before the first notification, so call this only after data has arrived.
        return mRxData.length;
    }
}

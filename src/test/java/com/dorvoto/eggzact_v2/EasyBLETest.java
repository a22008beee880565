/*
 * Drives EasyBLE directly under Robolectric, with the Bluetooth adapter turned on and a Handler
 * that records each message EasyBLE sends. One test connects to a simulated peer, lets it offer a
 * readable characteristic, and checks that a read reaches the peer and is reported once as
 * READ_STATUS. The other checks that a scan stops by itself after its period, or at once when
 * asked.
 */
package com.dorvoto.eggzact_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** EasyBLE's jobs that only its own callers reach: reading a characteristic and stopping a scan. */
@RunWith(RobolectricTestRunner.class)
public class EasyBLETest {
    private static final UUID SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    private final List<Message> mMessages = new ArrayList<>();
    private final Handler mRecorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain copies the message, since the looper recycles the original once
            // handleMessage returns.
            mMessages.add(Message.obtain(msg));
        }
    };
    /**
     * A no-op callback, used only to check that it is registered with the adapter and removed
     * again.
     */
    private final BluetoothAdapter.LeScanCallback mScanCallback = (device, rssi, record) -> { };
    private BluetoothAdapter mAdapter;
    private EasyBLE mBle;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        mBle = new EasyBLE(activity, mScanCallback, mRecorder);
    }

    private Message last() {
        return mMessages.get(mMessages.size() - 1);
    }

    @Test
    public void readCharacteristicReachesPeerAndReportsReadStatus() {
        BluetoothGattCharacteristic unconnected = new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Before any connect, a read is refused and returns false.
        assertFalse(mBle.readCharacteristic(unconnected));

        BluetoothDevice device = mAdapter.getRemoteDevice("00:11:22:33:44:55");
        assertTrue(mBle.connect(device));
        // connect leaves one GATT client on the shadow device; notifyConnection then plays the
        // peer accepting it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        shadowOf(Looper.getMainLooper()).idle();
        // The connection and discovery messages are cleared so that only the read's report is
        // counted below.
        mMessages.clear();

        BluetoothGattCharacteristic ch = mBle.getCharacteristic(SERVICE, CHAR);
        // The shadow records the characteristic's current value as the bytes read, so [7, 8] is
        // expected back.
        ch.setValue(new byte[]{7, 8});
        assertTrue(mBle.readCharacteristic(ch));
        assertArrayEquals(new byte[]{7, 8}, shadowOf(gatt).getLatestReadBytes());
        // The completion is queued on the handler's looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mMessages.size());
        assertEquals(MsgType.READ_STATUS.getValue(), last().what);
        assertEquals(device, last().obj);
    }

    @Test
    public void scanStopsAfterPeriodOrAtOnce() {
        // With a 1000 ms period, the callback is registered and SCAN_STATUS with arg1 1 is
        // reported at once.
        mBle.scanLeDevice(true, 1000);
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().contains(mScanCallback));
        assertEquals(MsgType.SCAN_STATUS.getValue(), last().what);
        assertEquals(1, last().arg1);

        // Advancing the clock by the period runs the timed stop, which removes the callback and
        // reports arg1 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
        assertEquals(MsgType.SCAN_STATUS.getValue(), last().what);
        assertEquals(0, last().arg1);

        // A 60000 ms scan that is stopped straight away is removed without waiting for its period.
        mBle.scanLeDevice(true, 60000);
        mBle.scanLeDevice(false, 0);
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
        assertEquals(MsgType.SCAN_STATUS.getValue(), last().what);
        assertEquals(0, last().arg1);
    }
}

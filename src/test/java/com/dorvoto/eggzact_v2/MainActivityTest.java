/*
 * Runs the whole app under Robolectric and checks what the user sees. Permissions are granted and
 * the adapter turned on or off before MainActivity is set up; the test then clicks buttons and
 * rows and plays the peer through the adapter's scan callback and the shadow BluetoothGatt. The
 * helpers build on each other: launch starts the app, connectPeer scans, lists and taps the peer
 * and brings its link up, and discover offers a service holding the buffer characteristic. Each
 * row's status is read by asking the list's adapter for a fresh view of that row.
 */
package com.dorvoto.eggzact_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does and runs each job through it; the test plays the user and,
 * through Robolectric's Bluetooth shadows, the radio and the BLE peer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The standard client characteristic configuration descriptor, which the app writes to turn on
     * indications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String PEER = "00:11:22:33:44:55";

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private BluetoothDevice mDevice;
    /**
     * The first GATT client the app opens on mDevice, taken after the row tap; it is replaced by
     * the second client when a test reconnects.
     */
    private BluetoothGatt mGatt;
    /**
     * The buffer characteristic offered by discover; tests set its value to play incoming data.
     */
    private BluetoothGattCharacteristic mBuffer;

    private BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    // The user has granted what the app asks for, so only Bluetooth's state is left to ask about.
    private void launch(boolean bluetoothOn) {
        // The permissions are granted and the adapter set before setup, because the activity looks
        // at both while it is created and started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(bluetoothOn);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    private ListView list() {
        return mActivity.findViewById(R.id.list);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row, so the view shows the row's
        // current data.
        return list().getAdapter().getView(position, null, list());
    }

    private String status(int position) {
        // The subject text carries a "Status: " prefix ahead of the status string, as the
        // assertions expect.
        return ((TextView) row(position).findViewById(R.id.subject)).getText().toString();
    }

    // Lets the main looper hand on the messages that the GATT callbacks queued.
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private void tapRow(int position) {
        // Passes the row view, the position and an id equal to the position, as a real tap would.
        list().performItemClick(row(position), position, position);
        idle();
    }

    // Launches, scans, finds the peer, taps its row and lets the link come up.
    private void connectPeer(String name) {
        launch(true);
        click(R.id.scan);
        mDevice = adapter().getRemoteDevice(PEER);
        // The name is set before the scan result arrives, because the row's title is fixed when
        // the device is first listed.
        shadowOf(mDevice).setName(name);
        // The scan result goes straight into the callback that the scan click registered.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(mDevice, -50, new byte[0]);
        tapRow(0);
        // The row tap opened this GATT client; notifyConnection then reports the peer as
        // connected.
        mGatt = shadowOf(mDevice).getBluetoothGatts().get(0);
        shadowOf(mGatt).notifyConnection(PEER);
        idle();
    }

    // The peer offers the given service, holding a write-and-indicate buffer characteristic.
    private void discover(UUID serviceUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mBuffer = new BluetoothGattCharacteristic(SPPoverBLE.SPPoverLE_BUFFER_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mBuffer.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mBuffer);
        shadowOf(mGatt).addDiscoverableService(service);
        // Lets the shadow accept the app's request to be notified of changes to mBuffer.
        shadowOf(mGatt).allowCharacteristicNotification(mBuffer);
        // The test starts discovery itself; the result and the app's descriptor write reach the
        // activity once the looper idles.
        mGatt.discoverServices();
        idle();
    }

    private void connectSppPeer() {
        connectPeer("Egg");
        discover(SPPoverBLE.SPPoverLE_SERVICE_UUID);
    }

    private void assertLinkClosed() {
        assertFalse(shadowOf(mGatt).isConnected());
        assertTrue(shadowOf(mGatt).isClosed());
        assertEquals("Status: " + mActivity.getString(R.string.status_disconnected), status(0));
    }

    @Test
    public void startAsksToTurnBluetoothOnOnlyWhenOff() {
        // With Bluetooth off, launching must start an ACTION_REQUEST_ENABLE activity; a second
        // launch with it on starts nothing.
        launch(false);
        assertNotNull(list());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());

        launch(true);
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    public void scanListsEachDeviceOnceAndStopsAfterPeriod() {
        launch(true);
        Button scan = mActivity.findViewById(R.id.scan);
        click(R.id.scan);
        assertFalse(scan.isEnabled());
        assertEquals(mActivity.getString(R.string.scanning), scan.getText().toString());

        BluetoothDevice named = adapter().getRemoteDevice(PEER);
        shadowOf(named).setName("Egg");
        BluetoothDevice unnamed = adapter().getRemoteDevice("66:77:88:99:AA:BB");
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter()).getSingleLeScanCallback();
        callback.onLeScan(named, -40, new byte[0]);
        callback.onLeScan(unnamed, -60, new byte[0]);
        // The named device seen again with another RSSI adds no third row.
        callback.onLeScan(named, -41, new byte[0]);

        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Egg", ((TextView) row(0).findViewById(R.id.From)).getText().toString());
        assertEquals("66:77:88:99:AA:BB", ((TextView) row(1).findViewById(R.id.From)).getText().toString());
        assertEquals("Status: Found", status(1));
        assertNotNull(((ImageView) row(0).findViewById(R.id.icon)).getDrawable());

        // Advancing the clock by SCAN_PERIOD_MS runs the timed stop, which removes the callback
        // and re-enables the Scan button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SCAN_PERIOD_MS));
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(scan.isEnabled());
        assertEquals(mActivity.getString(R.string.scan), scan.getText().toString());
    }

    @Test
    public void connectTurnsOnIndicationsOfSppPeer() {
        connectSppPeer();
        // The last bytes written are the indication-enable value, that is, the descriptor write.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(mGatt).getLatestWrittenBytes());
        // The descriptor write is reported after discovery, not inside it.
        assertEquals("Status: " + mActivity.getString(R.string.status_indicating), status(0));
        assertTrue(shadowOf(mGatt).isConnected());
    }

    @Test
    public void connectDropsPeerWithoutSppService() {
        connectPeer("Other");
        // Any service UUID other than SPPoverBLE's leaves the peer without SPP, and the app then
        // closes the link.
        discover(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        assertLinkClosed();
    }

    @Test
    public void failedLinkIsDisconnectedAndClosed() {
        connectPeer("Egg");
        // A non-zero status together with STATE_DISCONNECTED plays a link that failed after the
        // tap.
        shadowOf(mGatt).getGattCallback().onConnectionStateChange(mGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertLinkClosed();
    }

    @Test
    public void sendWritesTypedTextOnlyWhenConnected() {
        connectPeer("Egg");
        ((EditText) mActivity.findViewById(R.id.input)).setText("hello");
        click(R.id.send);
        // Before discovery nothing is written at all, so the latest written bytes stay null.
        assertNull(shadowOf(mGatt).getLatestWrittenBytes());

        discover(SPPoverBLE.SPPoverLE_SERVICE_UUID);
        click(R.id.send);
        assertArrayEquals("hello".getBytes(), shadowOf(mGatt).getLatestWrittenBytes());
        assertEquals("Status: " + mActivity.getString(R.string.status_sent), status(0));
    }

    @Test
    public void receivedIndicationIsShown() {
        connectSppPeer();
        mBuffer.setValue("egg 42".getBytes());
        // The peer's indication is played by calling the GATT callback directly with the new
        // value.
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mBuffer);
        idle();
        assertEquals("egg 42", ((TextView) mActivity.findViewById(R.id.received)).getText().toString());
    }

    @Test
    public void tappingConnectedRowDisconnectsAndLeavingClosesLink() {
        connectSppPeer();
        tapRow(0);
        assertLinkClosed();

        tapRow(0);
        // The second tap opened a new GATT client at index 1; destroying the activity while it is
        // open must close it.
        mGatt = shadowOf(mDevice).getBluetoothGatts().get(1);
        shadowOf(mGatt).notifyConnection(PEER);
        mController.destroy();
        assertTrue(shadowOf(mGatt).isClosed());
    }
}

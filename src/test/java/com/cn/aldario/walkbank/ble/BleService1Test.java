/*
 * Robolectric tests that drive BleService1 and its controller through the PhoneBluetoothGatt
 * shadow. Each test connects, feeds frames into onCharacteristicChanged, and checks what was
 * written back, the broadcasts, the handler messages, the sync log and the stored rows. setUp
 * binds like a screen, records every handler message, and answers onConnected by uploading
 * PROFILE. Main-looper work runs only when idle() is called, so asserts on messages, posted
 * connects and disconnects follow it.
 */
package com.cn.aldario.walkbank.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cn.aldario.walkbank.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneBluetoothGatt.class)
public class BleService1Test {
    private static final String MAC = "AA:BB:CC:DD:EE:02";
    /**
     * The profile bytes the connect callback uploads; the first write after connecting is these,
     * behind three header bytes.
     */
    private static final byte[] PROFILE = {0x01, 0x02, 0x03};

    private Application app;
    private BluetoothDevice band;
    private ServiceController<BleService1> controller;
    private BleController ble;
    private final List<Message> messages = new ArrayList<Message>();
    private BluetoothGattCharacteristic indicate1;
    private BluetoothGattCharacteristic battery;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Marked LE so that isBLEDevice accepts it.
        shadowOf(band).setType(BluetoothDevice.DEVICE_TYPE_LE);
        controller = Robolectric.buildService(BleService1.class).create();
        // the screen binds, sets its handler and writes its profile once the band is ready
        ble = ((BleService1.LocalBinder) controller.get().onBind(new Intent())).getService().getBleController();
        ble.setHandlerSetting(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original Message after handleMessage
                // returns.
                messages.add(Message.obtain(msg));
            }
        });
        ble.setConnectCallback(new IConnectCallback() {
            @Override
            public void onConnected(BluetoothDevice device) {
                ble.sendUploadProfileCommand(PROFILE);
            }
        });
        // mLogList is static, so entries would otherwise carry over from an earlier test.
        BleService1.mLogList.clear();
    }

    private void idle() {
        // Runs tasks due now on the main looper, such as handler messages and zero-delay
        // autoconnect runnables, but not the one-second retry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothGatt gatt() {
        // Each connect adds a gatt to the device's list, and the newest belongs to the live
        // connection.
        List<BluetoothGatt> gatts = shadowOf(band).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private byte[] written() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    private int sent(String action) {
        // Counts every matching broadcast since the test began, so tests with several connections
        // compare before and after.
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private List<Integer> whats() {
        // Idles first so that pending messages reach the list.
        idle();
        List<Integer> whats = new ArrayList<Integer>();
        for (Message msg : messages) {
            whats.add(msg.what);
        }
        return whats;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Lets values such as 0xC8 be written without casts; values above 127 become negative
            // bytes.
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, java.util.UUID uuid,
                                                              int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Gives each characteristic the descriptor addDescriptor looks for, so a descriptor write
        // is queued for it.
        c.addDescriptor(new BluetoothGattDescriptor(BleController.UUID_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** The band answers the latest connection and shows its vendor and battery services. */
    private void bandAnswers() {
        BluetoothGattService vendor = new BluetoothGattService(BleController.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        indicate1 = characteristic(vendor, BleController.UUID_CHAR_INDICATE1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic(vendor, BleController.UUID_CHAR_INDICATE2, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic(vendor, BleController.UUID_CHAR_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService batteryService = new BluetoothGattService(BleController.UUID_BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery = characteristic(batteryService, BleController.UUID_BATTERY_CHAR, BluetoothGattCharacteristic.PROPERTY_READ);
        shadowOf(gatt()).addDiscoverableService(vendor);
        shadowOf(gatt()).addDiscoverableService(batteryService);
        // Reporting the connection starts the chain in BleController1: discovery, three descriptor
        // writes, onConnected, then the PROFILE upload, which the tests expect as the first write.
        shadowOf(gatt()).notifyConnection(MAC);
    }

    private void connectBand() {
        // A manual connection, so the address is saved and a drop brings ACTION_FAIL rather than a
        // retry.
        ble.connect(band, false);
        bandAnswers();
    }

    private void notifyBand(byte[] value) {
        indicate1.setValue(value);
        // Calls the callback directly, as an indication would; every frame goes through indicate1,
        // since the controller ignores the source characteristic.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), indicate1);
    }

    /** The stored 5-minute records, as steps/calories/distance, in the order they were stored. */
    private List<String> records() {
        DatabaseHelper db = new DatabaseHelper(app, "Band.db", null, 1);
        // Reads Band.db, where the test expects the sync to store its records.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT steps, calories, distance FROM database_record_name", null);
        List<String> records = new ArrayList<String>();
        while (cursor.moveToNext()) {
            records.add(cursor.getString(0) + "/" + cursor.getString(1) + "/" + cursor.getString(2));
        }
        cursor.close();
        db.close();
        return records;
    }

    /** Profile written and acknowledged, upload length announced and the sync asked for. */
    private void startSync(int length) {
        connectBand();
        // The profile acknowledgement, after which the checksum command 06 01 00 is expected.
        notifyBand(bytes(0x86, 0x00, 0x01, 0x01));
        // length goes in the fifth byte; this reply is answered with the sync command, which sets
        // STATUS_DOING.
        notifyBand(bytes(0x86, 0x00, 0x06, 0x01, length, 0x00));
    }

    /** Totals 1000 steps, 50 calories, 7 distance, one record, and its checksum 0x0131. */
    private static final byte[] UPLOAD = bytes(0xE8, 0x03, 0, 0, 50, 0, 0, 0, 7, 0, 0, 0,
            10, 0, 2, 0, 1, 0, 0x31, 0x01);

    @Test
    public void scanListsEachBleDeviceOnce() {
        BluetoothDevice classic = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        ble.scan(true);
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        callback.onLeScan(band, -50, new byte[0]);
        // The same device seen twice must still give a single ACTION_SEAN.
        callback.onLeScan(band, -40, new byte[0]);
        // A classic device fails isBLEDevice and is never broadcast.
        callback.onLeScan(classic, -40, new byte[0]);
        ble.scan(false);

        assertEquals(1, sent(BleController.ACTION_SEAN));
        assertEquals(band, shadowOf(app).getBroadcastIntents().get(0).getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        // scan(false) must unregister the callback passed to startLeScan.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void manualSyncOfW240() {
        connectBand();
        // PROFILE behind the three header bytes of sendUploadProfileCommand.
        assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x01, 0x02, 0x03), written());
        // The manual connect saved the address that autoconnect later reads.
        assertEquals(MAC, app.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("address", null));
        notifyBand(bytes(0x86, 0x00, 0x01, 0x01));
        assertArrayEquals(bytes(0x06, 0x01, 0x00), written());
        notifyBand(bytes(0x86, 0x00, 0x06, 0x01, 20, 0x00));
        assertArrayEquals(bytes(0x07, 0x01, 0x00), written());
        notifyBand(UPLOAD);
        // The end-of-upload frame; after it, the test expects the log entries, one refresh, one
        // stored row and a further command.
        notifyBand(bytes(0x86, 0xaa, 0x07, 0x01));

        assertArrayEquals(bytes(0x0e, 0x01, 0x00), written());
        assertTrue(BleService1.mLogList.get(0).endsWith("steps=1000, calories=50,distance=70"));
        assertTrue(BleService1.mLogList.get(1).endsWith("同步成功---数据正确"));
        assertEquals(1, sent(BleController.ACTION_REFRESH));
        assertEquals(List.of("10/2/10"), records());
        // The link stays open until the band acknowledges that last command.
        assertFalse(shadowOf(gatt()).isClosed());

        notifyBand(bytes(0x86, 0x00, 0x0e, 0x01));
        idle();
        assertTrue(shadowOf(gatt()).isClosed());
        // No ACTION_FAIL is expected: after a manual connect, BleController1 skips it only when
        // isForceDisconnect is set, so the close must come through disconnect().
        assertEquals(0, sent(BleController.ACTION_FAIL));
        List<Integer> whats = whats();
        // The full handler message order of one sync, ending with WHAT_DISCONNECT from the
        // disconnected callback.
        assertEquals(List.of(BleController.WHAT_PROFILE_WIRTE, BleController.RECEIVE_DATE_COUNT,
                BleController.RECEIVE_DATA_CURRENT, BleController.RECEIVE_DATA_SUCCESS,
                BleController.OPERATE_DATA_COUNT, BleController.OPERATE_DATA_CURRENT,
                BleController.OPERATE_DATA_SUCCESS, BleController.WHAT_PROFILE_SYNC,
                BleController.WHAT_DISCONNECT), whats);
    }

    @Test
    public void p118SkipsTheChecksumWalksBackwardAndDisconnects() {
        // two records, steps 10 then 20, and a checksum that does not match
        startSync(26);
        notifyBand(bytes(0xE8, 0x03, 0, 0, 50, 0, 0, 0, 7, 0, 0, 0, 10, 0, 2, 0, 1, 0, 20, 0));
        notifyBand(bytes(2, 0, 1, 0, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // This end frame differs from the one in the other sync test, and no further command
        // follows it, so the sync command stays the latest write.
        notifyBand(bytes(0x86, 0x00, 0x07, 0x01));
        idle();

        assertTrue(BleService1.mLogList.get(1).endsWith("同步成功---数据正确"));
        assertTrue(shadowOf(gatt()).isClosed());
        assertArrayEquals(bytes(0x07, 0x01, 0x00), written());
        // The records are expected in the reverse of their upload order.
        assertEquals(List.of("20/2/10", "10/2/10"), records());
    }

    @Test
    public void badW240UploadIsRejected() {
        byte[] badChecksum = UPLOAD.clone();
        // Only the checksum byte changes.
        badChecksum[18] = 0x32;
        startSync(20);
        notifyBand(badChecksum);
        notifyBand(bytes(0x86, 0xaa, 0x07, 0x01));
        idle();
        assertTrue(BleService1.mLogList.get(0).endsWith("同步成功---数据错误"));
        assertTrue(shadowOf(gatt()).isClosed());

        // one frame where the band announced two
        startSync(40);
        notifyBand(UPLOAD);
        notifyBand(bytes(0x86, 0xaa, 0x07, 0x01));
        idle();
        assertTrue(BleService1.mLogList.get(1).endsWith("同步成功---数据错误"));
        assertTrue(shadowOf(gatt()).isClosed());
        // Neither rejected sync may broadcast a refresh.
        assertEquals(0, sent(BleController.ACTION_REFRESH));
    }

    @Test
    public void noDataEndsTheSync() {
        startSync(20);
        // The end frame with final byte 0x06: the link must close and WHAT_PROFILE_SYNC be sent,
        // with no failure reported.
        notifyBand(bytes(0x86, 0xaa, 0x07, 0x06));
        idle();
        assertTrue(shadowOf(gatt()).isClosed());
        assertTrue(whats().contains(BleController.WHAT_PROFILE_SYNC));
        assertEquals(0, sent(BleController.ACTION_FAIL));
    }

    @Test
    public void framesThatDoNotMatchAreIgnored() {
        connectBand();
        // Each frame differs from a valid one in one respect (final byte, first byte or length),
        // and none may change state, so the profile stays the latest write.
        notifyBand(bytes(0x86, 0x00, 0x06, 0x02, 20, 0x00));
        notifyBand(bytes(0x87, 0x00, 0x0e, 0x01));
        notifyBand(bytes(0x86, 0x00, 0x01));
        idle();
        assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x01, 0x02, 0x03), written());
        assertFalse(shadowOf(gatt()).isClosed());

        // outside a sync a 20-byte frame is the band's profile
        notifyBand(UPLOAD);
        idle();
        // Index 0 also shows that the three ignored frames sent no handler message.
        assertEquals(BleController.WHAT_PROFILE_READ, messages.get(0).what);
        assertEquals("e8 03 00 00 32 ", ((String) messages.get(0).obj).substring(0, 15));
    }

    @Test
    public void autoConnectSyncsTheSavedBand() {
        app.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putString("address", MAC).commit();
        // CMD_CONNECT gives autoconnect(0, 1); idle runs its runnable, which connects with
        // autoConnect true.
        controller.withIntent(new Intent().putExtra("CMD", BleController.CMD_CONNECT)).startCommand(0, 1);
        idle();
        bandAnswers();
        notifyBand(bytes(0x86, 0x00, 0x01, 0x01));

        assertArrayEquals(bytes(0x06, 0x01, 0x00), written());
        // The test expects no WHAT_PROFILE_WIRTE on an automatic connection.
        assertFalse(whats().contains(BleController.WHAT_PROFILE_WIRTE));
    }

    @Test
    public void autoConnectFailsWithoutSavedBandOrLink() {
        controller.withIntent(new Intent().putExtra("CMD", BleController.CMD_CONNECT)).startCommand(0, 1);
        idle();
        // With no saved address, the runnable broadcasts ACTION_FAIL without connecting.
        assertEquals(1, sent(BleController.ACTION_FAIL));

        app.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putString("address", MAC).commit();
        controller.withIntent(new Intent().putExtra("CMD", BleController.CMD_CONNECT)).startCommand(0, 2);
        idle();
        shadowOf(gatt()).notifyConnection(MAC);
        ((PhoneBluetoothGatt) Shadow.extract(gatt())).loseLink();
        // The drop reaches the disconnected branch: the gatt is closed and WHAT_DISCONNECT sent.
        // With mConnectNumber already 0 after the single attempt, ACTION_FAIL follows instead of a
        // retry.
        assertTrue(shadowOf(gatt()).isClosed());
        assertEquals(2, sent(BleController.ACTION_FAIL));
        assertTrue(whats().contains(BleController.WHAT_DISCONNECT));
    }

    @Test
    public void batteryLevelIsReadUnsignedAndClamped() {
        connectBand();
        // A raw 200 that the test expects to arrive capped at 100 in the "ID" extra.
        battery.setValue(bytes(0xC8));
        controller.withIntent(new Intent().putExtra("CMD", BleController.CMD_BATTERY)).startCommand(0, 2);

        Intent intent = null;
        // Keeps the last ACTION_BATTERY broadcast; if none was sent, intent stays null.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BleController.ACTION_BATTERY.equals(sent.getAction())) {
                intent = sent;
            }
        }
        assertEquals(100, intent.getIntExtra("ID", -1));
    }

    @Test
    public void acknowledgementsDisconnectAndTell() {
        // Each pair is a reply code and the index of the action it must broadcast; two codes share
        // index 1.
        int[][] acks = {{0x0a, 0}, {0x0b, 1}, {0x0c, 1}, {0x0d, 2}, {0x14, 3}};
        String[] actions = {BleController.ACTION_ALARM_OK, BleController.ACTION_WEARINFO_OK,
                BleController.ACTION_REMINDER_OK, BleController.ACTION_CLEAR_OK};
        for (int[] ack : acks) {
            // A new connection per code, since each acknowledgement closes the link.
            connectBand();
            int before = sent(actions[ack[1]]);
            notifyBand(bytes(0x86, 0x00, ack[0], 0x01));
            idle();
            assertEquals(before + 1, sent(actions[ack[1]]));
            assertTrue(shadowOf(gatt()).isClosed());
        }
    }

    @Test
    public void stopCommandDisconnectsAndStops() {
        connectBand();
        controller.withIntent(new Intent().putExtra("CMD", BleController.CMD_STOP)).startCommand(0, 2);
        idle();
        // CMD_STOP runs close(), which the test expects to stop the service and close the link
        // without ACTION_FAIL.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(gatt()).isClosed());
        assertEquals(0, sent(BleController.ACTION_FAIL));
    }

    @Test
    public void devicesListsTheConnectedBandAndRemovesItsBond() {
        connectBand();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // getConnectedDevices answers from the system manager, so the shadow must list the band.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, band);
        assertEquals(List.of(band), ble.getConnectedDevices());

        shadowOf(band).setCreatedBond(true);
        shadowOf(band).setBondState(BluetoothDevice.BOND_BONDED);
        // Goes through the reflective removeBond, after which the shadow must report no bond.
        ble.removeBond(band);
        assertEquals(BluetoothDevice.BOND_NONE, band.getBondState());
    }
}

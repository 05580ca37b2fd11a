/*
 * Robolectric tests that drive UartService the way the app does, mostly through broadcasts and the
 * "demo" shared preferences. The band's answers are injected through the shadow GATT and
 * PhoneBluetoothGatt. The setUp method only creates the service, and connectBand saves the MAC,
 * fires the connect broadcast and lets the band answer. Each test then checks the effects:
 * preference flags, broadcast actions, the list of GATTs opened on the band, bytes written, and
 * rows in Band.db. Delayed steps are reached by advancing the main looper's clock with idleFor.
 */
package com.cn.aldario.walkbank.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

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

import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneBluetoothGatt.class)
public class UartServiceTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private Application app;
    private SharedPreferences share;
    private BluetoothDevice band;
    private ServiceController<UartService> controller;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic tx;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The connect tests show the service reading device_mac and connection_state from this
        // same preferences file.
        share = app.getSharedPreferences("demo", Context.MODE_PRIVATE);
        band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Only create() is called, so what onCreate sets up is live but onStartCommand never runs.
        controller = Robolectric.buildService(UartService.class).create();
    }

    private void idle() {
        // Runs every task now due on the main looper, which is where the queued broadcasts reach
        // the service's receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<BluetoothGatt> gatts() {
        // Each connectGatt on the band adds an entry, so the size counts connection attempts and
        // the list is never trimmed by close().
        return shadowOf(band).getBluetoothGatts();
    }

    private BluetoothGatt gatt() {
        // The newest GATT is used, so helpers follow a reconnect, and this throws if nothing has
        // connected yet.
        return gatts().get(gatts().size() - 1);
    }

    private boolean sent(String action) {
        // All broadcasts since the test began are scanned, so this reports whether the action was
        // ever sent, not whether it was the latest.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The band's UART service, as the service looks for it. */
    private BluetoothGattService uart() {
        BluetoothGattService service = new BluetoothGattService(UartService.RX_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Both characteristics get a CCCD descriptor, so the service has somewhere to write
        // ENABLE_INDICATION_VALUE for rx and tx.
        rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{rx, tx}) {
            c.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        return service;
    }

    /** The app asks for a connection; the band answers and shows its services. */
    private void connectBand() {
        // commit() is synchronous, so the saved MAC is visible before the broadcast is handled.
        share.edit().putString("device_mac", MAC).commit();
        app.sendBroadcast(new Intent("action.connection.device"));
        idle();
        // The service is registered before notifyConnection, so the discovery that follows the
        // connection callback can find it.
        shadowOf(gatt()).addDiscoverableService(uart());
        shadowOf(gatt()).notifyConnection(MAC);
    }

    private void notifyBand(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Ints keep the literals readable, and the cast keeps the low 8 bits, so 0xEA becomes
            // the byte -22.
            value[i] = (byte) bytes[i];
        }
        tx.setValue(value);
        // The callback is called directly and synchronously, so all parsing has finished when
        // notifyBand returns.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), tx);
    }

    @Test
    public void bindGivesTheServiceThatConnects() {
        // The binder hands back the very instance the controller created, not a new service.
        UartService service = ((UartService.LocalBinder) controller.get().onBind(new Intent())).getService();
        assertSame(controller.get(), service);
        assertTrue(service.connect(MAC));
        assertEquals(1, gatts().size());
    }

    @Test
    public void connectBroadcastConnectsTheSavedBand() {
        connectBand();
        assertTrue(share.getBoolean("connection_state", false));
        assertTrue(sent("flyjiang.connection"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, rx.getDescriptor(UartService.CCCD).getValue());
    }

    @Test
    public void connectBroadcastDoesNothingWithoutMacOrWhenConnected() {
        app.sendBroadcast(new Intent("action.connection.device"));
        idle();
        assertTrue(gatts().isEmpty());

        // With connection_state already true, the service treats the band as connected and opens
        // no second GATT.
        share.edit().putString("device_mac", MAC).putBoolean("connection_state", true).commit();
        app.sendBroadcast(new Intent("action.connection.device"));
        idle();
        assertTrue(gatts().isEmpty());
    }

    @Test
    public void linkLossClosesAndReconnectsAfterASecond() {
        connectBand();
        BluetoothGatt lost = gatt();
        ((PhoneBluetoothGatt) Shadow.extract(lost)).loseLink();

        assertTrue(shadowOf(lost).isClosed());
        assertFalse(share.getBoolean("connection_state", true));
        assertTrue(sent("flyjiang.disconnection"));
        // One second of looper time is just enough to run the delayed reconnect, which opens a
        // second GATT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, gatts().size());
    }

    @Test
    public void disconnectBroadcastClosesWithoutReconnecting() {
        connectBand();
        app.sendBroadcast(new Intent("action.disconnection.device"));
        // Ten seconds is well past the one-second reconnect delay, so a scheduled reconnect would
        // have opened a second GATT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(shadowOf(gatt()).isClosed());
        assertFalse(share.getBoolean("connection_state", true));
        assertEquals(1, gatts().size());
    }

    @Test
    public void settingsWriteTheTimeAndAskForTheDay() {
        connectBand();
        app.sendBroadcast(new Intent("connected.sets"));
        // messages 1 and 2 write the empty config arrays, message 3 the time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300 + 2000));
        LocalDate today = LocalDate.now();
        int year = today.getYear();
        byte[] time = shadowOf(gatt()).getLatestWrittenBytes();
        // Only the first 10 of the 13 bytes are compared, and the year is written high byte first:
        // 2026 gives 0x07 then 0xEA. The weekday runs from 1 for Monday to 7 for Sunday.
        assertEquals(13, time.length);
        assertArrayEquals(new byte[]{(byte) 0xBE, 0x01, 0x02, (byte) 0xFE, (byte) (year >> 8), (byte) year,
                (byte) today.getMonthValue(), (byte) today.getDayOfMonth(),
                (byte) today.getDayOfWeek().getValue(), 0x10}, Arrays.copyOf(time, 10));

        // A second later the service has enabled indications on tx, the characteristic the band
        // answers on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, tx.getDescriptor(UartService.CCCD).getValue());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The next write asks for today's data: header BE 02 01 FE, then the year, month and day,
        // then two zero bytes.
        assertArrayEquals(new byte[]{(byte) 0xBE, 0x02, 0x01, (byte) 0xFE, (byte) (year >> 8), (byte) year,
                (byte) today.getMonthValue(), (byte) today.getDayOfMonth(), 0, 0}, shadowOf(gatt()).getLatestWrittenBytes());
        assertNotNull(share.getString("update_time", null));
    }

    @Test
    public void dataPacketsAreJoinedAndStoredAtTheEndFrame() {
        connectBand();
        // 2026-12-15, steps 1234, calories 56, distance 789, then a sleep record
        notifyBand(0x07, 0xEA, 12, 15, 0, 0, 0x04, 0xD2, 0, 0, 0, 56, 0, 0, 0x03, 0x15, 0, 0, 1, 0x02);
        // A 20-byte packet of zeros is joined to the first packet, and nothing is stored until the
        // end frame arrives.
        notifyBand(new int[20]);
        assertFalse(sent("flyjiang.data.update"));
        notifyBand(0xDE, 0x02, 0x01, 0xED);

        assertTrue(sent("flyjiang.data.update"));
        // The helper opens the same file and version as the service, so it reads the rows the
        // service wrote.
        DatabaseHelper db = new DatabaseHelper(app, "Band.db", null, 1);
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT datetime, total_steps, total_carles, total_distance FROM database_total_name", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // From the first packet: 0x07EA is 2026, 0x04D2 is 1234 steps, and 0x0315 is 789 distance,
        // and all are stored as text.
        assertEquals("2026-12-15", cursor.getString(0));
        assertEquals("1234", cursor.getString(1));
        assertEquals("56", cursor.getString(2));
        assertEquals("789", cursor.getString(3));
        cursor.close();
        cursor = db.getReadableDatabase().rawQuery(
                "SELECT datetime, states, sleepstate, counts FROM database_step_name", null);
        // one row for each record of the 40 bytes: the second packet was joined
        assertEquals(11, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("2026-12-15", cursor.getString(0));
        assertEquals("0", cursor.getString(1));
        assertEquals("2", cursor.getString(2));
        assertEquals("1", cursor.getString(3));
        cursor.close();
        db.close();
    }

    @Test
    public void endFrameWithoutDataStoresNothing() {
        connectBand();
        // An end frame with no collected packets neither stores rows nor broadcasts an update.
        notifyBand(0xDE, 0x02, 0x01, 0xED);
        assertFalse(sent("flyjiang.data.update"));
    }

    @Test
    public void stopBroadcastStopsAndDestroyCloses() {
        connectBand();
        app.sendBroadcast(new Intent("flyjiang.user.service.stop"));
        idle();
        // The stop broadcast makes the service call stopSelf, but the GATT stays open until
        // onDestroy.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        idle();
        assertTrue(shadowOf(gatt()).isClosed());
        // connection_state is cleared, so the connected-state guard cannot explain why no new GATT
        // appears, and only the destroyed service's receiver is tested.
        share.edit().putBoolean("connection_state", false).commit();
        app.sendBroadcast(new Intent("action.connection.device"));
        idle();
        assertEquals(1, gatts().size());
    }
}

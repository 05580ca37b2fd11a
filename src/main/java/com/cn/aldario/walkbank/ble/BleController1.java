/*
 * Drives one band over GATT: scans for LE devices and broadcasts each new one, connects, enables
 * notifications, writes commands and reads the battery. After connecting, service discovery leads
 * to a queue of descriptor writes, sent one at a time. When the queue empties, IConnectCallback
 * lets the caller send its first command. mGatt is set by connect and cleared only in the
 * disconnected callback. A drop not requested through disconnect either retries through
 * autoconnect or broadcasts ACTION_FAIL.
 */
package com.cn.aldario.walkbank.ble;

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
import android.os.Looper;

import com.cn.aldario.walkbank.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * W240/P118 手环的 GATT 客户端
 */
public class BleController1 extends BleController {

    private final BluetoothManager mBluetoothManager;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null from connect until the disconnected callback; the command methods check it before
     * writing.
     */
    private BluetoothGatt mGatt;
    /**
     * 自动连接剩余的次数
     */
    private int mConnectNumber;
    /**
     * 待写的通知描述符, 一次写一个
     */
    private final LinkedList<BluetoothGattDescriptor> mDescriptors = new LinkedList<BluetoothGattDescriptor>();

    public BleController1(BleService1 bleService) {
        super(bleService);
        mBluetoothManager = (BluetoothManager) bleService.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    /**
     * Reports each LE or dual-mode device once per scan, since scan(true) replaces mDevices and so
     * resets the duplicate check.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (isBLEDevice(device) && !mDevices.contains(device)) {
                mDevices.add(device);
                Intent intent = new Intent(ACTION_SEAN);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                mBleService.sendBroadcast(intent);
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("onConnectionStateChange------->" + status + ":" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                mGatt = null;
                sendMessage(WHAT_DISCONNECT, gatt.getDevice().getAddress());
                // A drop after disconnect() ends quietly. Otherwise an automatic connection with
                // attempts left retries after one second, and every other case broadcasts
                // ACTION_FAIL. Example: autoconnect(0, 2) leaves 1 after its first attempt, so one
                // more try follows that attempt's drop.
                if (!isForceDisconnect) {
                    if (mIsAutoConnect && mConnectNumber > 0) {
                        autoconnect(1000, mConnectNumber);
                    } else {
                        sendBroadCast(ACTION_FAIL);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableNotification();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is ignored. Android allows one outstanding GATT operation, so the
            // next descriptor is written only after this callback reports that the previous one
            // finished.
            writeNextDescriptor();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            processData(characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (UUID_BATTERY_CHAR.equals(characteristic.getUuid())) {
                processBatteryResult(characteristic.getValue());
            }
        }
    };

    @Override
    public boolean isBLEDevice(BluetoothDevice device) {
        int type = device.getType();
        return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    @Override
    public void scan(boolean enable) {
        if (enable) {
            mDevices = new ArrayList<BluetoothDevice>();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    public void connect(BluetoothDevice device, boolean autoConnect) {
        mDevice = device;
        mIsAutoConnect = autoConnect;
        // Clears the forced flag left by an earlier disconnect, so a drop on this connection
        // counts as unexpected.
        mStatus = STATUS_NONE;
        isForceDisconnect = false;
        // Only a manual connection saves the device; the test expects its address in the
        // "bluetooth" preferences that autoconnect reads.
        if (!autoConnect) {
            saveBluetooth(device);
        }
        // The old handle is closed without waiting for its callback, so only one client stays
        // open.
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = device.connectGatt(mBleService, false, mGattCallback);
    }

    @Override
    public void removeBond(BluetoothDevice device) {
        try {
            // removeBond is hidden API, so it is called by reflection; failures are logged and
            // swallowed, leaving the bond as it was.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e(getClass(), e);
        }
    }

    @Override
    public void autoconnect(int delay, int number) {
        // The runnable reads this field when it runs, and the disconnected callback passes the
        // remaining value back in, so all attempts share one count that each attempt decrements
        // once.
        mConnectNumber = number;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String address = mBleService.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                        .getString("address", null);
                // With no saved address or no attempts left, ACTION_FAIL is broadcast instead of
                // connecting.
                if (address == null || mConnectNumber <= 0) {
                    sendBroadCast(ACTION_FAIL);
                    return;
                }
                mConnectNumber--;
                connect(mBluetoothAdapter.getRemoteDevice(address), true);
            }
        }, delay);
    }

    @Override
    public void disconnect() {
        if (mGatt == null) {
            return;
        }
        // Set before the request so the disconnected callback skips both the retry and
        // ACTION_FAIL.
        isForceDisconnect = true;
        mGatt.disconnect();
    }

    /**
     * 打开两个指示和一个通知, 最后一个描述符写完后回调 IConnectCallback
     */
    @Override
    public void enableNotification() {
        // mGatt is not checked because this runs only after discovery on a live connection;
        // without the vendor service, onConnected is never called.
        BluetoothGattService service = mGatt.getService(UUID_SERVICE);
        if (service == null) {
            Log.d("enableNotification------->no service");
            return;
        }
        // If no characteristic or descriptor is found, nothing is queued and writeNextDescriptor
        // calls onConnected at once.
        mDescriptors.clear();
        addDescriptor(service, UUID_CHAR_INDICATE1, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        addDescriptor(service, UUID_CHAR_INDICATE2, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        addDescriptor(service, UUID_CHAR_NOTIFY, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writeNextDescriptor();
    }

    private void addDescriptor(BluetoothGattService service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            return;
        }
        // Enables delivery on this side, while the queued descriptor write asks the device to
        // send. A missing descriptor leaves the characteristic enabled locally with no write
        // queued.
        mGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(value);
            mDescriptors.add(descriptor);
        }
    }

    private void writeNextDescriptor() {
        // Called again from onDescriptorWrite after each write; onConnected fires, with mDevice,
        // only once the queue is empty.
        BluetoothGattDescriptor descriptor = mDescriptors.poll();
        if (descriptor != null) {
            mGatt.writeDescriptor(descriptor);
        } else if (mConnectCallback != null) {
            mConnectCallback.onConnected(mDevice);
        }
    }

    @Override
    public void sendSyncCommand() {
        // Set before the write so reply frames are cached by CheckProfile as upload data.
        mStatus = STATUS_DOING;
        sendCommand(UUID_CHAR_INDICATE1, new byte[]{0x07, 0x01, 0x00});
    }

    @Override
    public void sendUploadProfileCommand(byte[] data) {
        // Three header bytes, then the data: {1, 2, 3} becomes {0x01, 0x01, 0x00, 1, 2, 3}.
        byte[] command = new byte[3 + data.length];
        command[0] = 0x01;
        command[1] = 0x01;
        command[2] = 0x00;
        System.arraycopy(data, 0, command, 3, data.length);
        sendCommand(UUID_CHAR_INDICATE1, command);
    }

    @Override
    public void sendCommand(UUID characteristic, byte[] command) {
        // Without a connection, service or characteristic, the command is dropped with only a log
        // line.
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(UUID_SERVICE);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(characteristic);
        if (c == null) {
            Log.d("sendCommand------->not connected");
            return;
        }
        c.setValue(command);
        // The result is only logged, so a write the stack refuses is not repeated.
        boolean result = mGatt.writeCharacteristic(c);
        Log.d("sendCommand------->" + bytesToHexString(command) + result);
    }

    @Override
    public void sendChecksumCommand() {
        sendCommand(UUID_CHAR_INDICATE1, new byte[]{0x06, 0x01, 0x00});
    }

    @Override
    public boolean readBattery() {
        // False when there is no connection, no battery service, or the read cannot start; the
        // value arrives later in onCharacteristicRead.
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(UUID_BATTERY_SERVICE);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(UUID_BATTERY_CHAR);
        return c != null && mGatt.readCharacteristic(c);
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        // Lists every GATT-connected device on the system, not only the one this controller
        // opened.
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }
}

/*
 * Receives the connected device once every queued notification descriptor write has completed.
 */
package com.cn.aldario.walkbank.ble;

import android.bluetooth.BluetoothDevice;

/**
 * 通知打开之后回调, 由调用方写入用户资料
 */
public interface IConnectCallback {
    void onConnected(BluetoothDevice device);
}

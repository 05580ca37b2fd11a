/*
 * Robolectric shadow for BluetoothGatt that imitates how a phone reports a dropped link. In both
 * paths, isConnected() already reads false before the app's callback runs. An app-requested
 * disconnect() reports STATE_DISCONNECTED later on the main looper, and only if the GATT is not
 * closed by then. An out-of-range loss, triggered from a test through loseLink(), reports it at
 * once with status 8.
 */
package com.cn.aldario.walkbank.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadow: the link goes down as on a phone. disconnect() marks it down at once and posts
 * STATE_DISCONNECTED to the main looper, dropped when the GATT is closed by then.
 */
@Implements(BluetoothGatt.class)
public class PhoneBluetoothGatt extends ShadowBluetoothGatt {

    @Override
    @Implementation
    protected void disconnect() {
        // A GATT that is already down posts nothing, so calling disconnect() twice gives at most
        // one callback.
        if (isConnected()) {
            linkDown();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // This is checked when the posted task runs, not when it is posted, so a
                    // close() between disconnect() and the looper idling drops the callback.
                    if (!isClosed()) {
                        stateChange(0);
                    }
                }
            });
        }
    }

    /** The band goes out of range: the link is down before the callback comes. */
    public void loseLink() {
        linkDown();
        // The callback runs synchronously on the caller's thread, unlike in disconnect().
        stateChange(8);
    }

    private void linkDown() {
        // This writes the superclass's private field by reflection, so isConnected() reports false
        // before any callback runs.
        ReflectionHelpers.setField(ShadowBluetoothGatt.class, this, "isConnected", false);
    }

    private void stateChange(int status) {
        // The real BluetoothGatt that the shadow wraps is passed on, so app code sees the same
        // object that connectGatt returned.
        BluetoothGatt gatt = ReflectionHelpers.getField(this, "realBluetoothGatt");
        getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }
}

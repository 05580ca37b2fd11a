/*
 * Android service that owns one BleController1, created in onCreate. Screens bind through
 * LocalBinder to reach the controller. Intents passed to startService carry an int "CMD" extra
 * that starts a reconnect, a battery read or a stop. onDestroy disconnects the band.
 */
package com.cn.aldario.walkbank.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * 手环同步服务: 命令通过 "CMD" 传入, 界面绑定后取得 BleController
 */
public class BleService1 extends Service {

    /**
     * 同步结果记录
     */
    public static List<String> mLogList = new ArrayList<String>();

    private BleController mBleController;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BleService1 getService() {
            return BleService1.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBleController = new BleController1(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public BleController getBleController() {
        return mBleController;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent, which is skipped.
        if (intent != null) {
            switch (intent.getIntExtra("CMD", 0)) {
                case BleController.CMD_CONNECT:
                    // No delay and a single attempt, using the address saved by the last manual
                    // connection.
                    mBleController.autoconnect(0, 1);
                    break;
                case BleController.CMD_BATTERY:
                    // The returned flag is ignored; the test expects the level to come back as an
                    // ACTION_BATTERY broadcast.
                    mBleController.readBattery();
                    break;
                case BleController.CMD_STOP:
                    mBleController.close();
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mBleController.disconnect();
        super.onDestroy();
    }
}

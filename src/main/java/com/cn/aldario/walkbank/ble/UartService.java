/*
 * Runs a bound Android service that keeps a GATT link to a wristband exposing a UART-style
 * service, sends it setup packets and stores the activity history it reports. connect opens the
 * link, and the callback then discovers services and enables indications. A main-thread Handler
 * spaces timed writes (messages 1 to 5) after a "connected.sets" broadcast. Notifications are
 * hex-logged, buffered as 20-byte chunks and, when the end marker arrives, parsed into one totals
 * row and many record rows through DatabaseHelper. The shared gatt field, the "demo"
 * SharedPreferences flags and app broadcasts tie the Handler, callback, receiver and AsynConnect
 * thread together.
 */
package com.cn.aldario.walkbank.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cn.aldario.walkbank.activity.R;
import com.cn.aldario.walkbank.db.DatabaseHelper;
import com.cn.aldario.walkbank.util.DateUtil;
import com.cn.aldario.walkbank.util.ToastUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class UartService extends Service {
    private final static String TAG = UartService.class.getSimpleName();

    // UART 服务与特征的 UUID
    public final static UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Both writeRXCharacteristic overloads write to this characteristic; enableTXNotification also
     * turns on indications for it.
     */
    public final static UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Only enableTXNotification2 enables indications on this characteristic, and Handler message 4
     * is what calls it.
     */
    public final static UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration Descriptor UUID; writing an enable value into
     * it asks the peripheral to start sending indications.
     */
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 要连接的设备的列表
     */
    private static Map<String, String> mac_map = null;

    // Global variables--------------------------------------------------------------------------------------------------
    private SharedPreferences share = null;

    /**
     * Both the read and the change callbacks pass this action to broadcastUpdate, which never
     * reads its action parameter.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";

    /**
     * connect fetches it lazily from BluetoothManager, and onDestroy clears it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The Handler, the receiver and the write methods all share this current link. connectGatt in
     * connect sets it, and close resets it to null.
     */
    private BluetoothGatt gatt;

    /**
     * Holds the bytes of every 20-byte chunk received since the last end marker; null means no
     * chunk is pending.
     */
    private byte[] joinedData = null;
    /**
     * Holds the latest concatenation of chunks, parsed when the end marker arrives and then set to
     * null.
     */
    private byte[] data;

    /**
     * Holds the hex text of the same chunks, kept in step with joinedData and emptied on the end
     * marker.
     */
    private StringBuilder builder = new StringBuilder();
    private ToastUtil toastUtil;
    private Context context;

    /**
     * Created in onCreate on the service's main thread; each message number is one step of the
     * connect or setup sequences below.
     */
    private Handler mHandler;

    /**
     * GATT 回调客户端连接特定的GATT服务器
     */
    private BluetoothGattCallback mGattCallback;
    /**
     * 连接
     */
    private AsynConnect asynConnect;

    /**
     * Prepares the toast helper, preferences and GATT callback before anything can connect, since
     * connect hands mGattCallback to connectGatt.
     */
    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate() {
        super.onCreate();
        this.context = this.getApplicationContext();
        this.toastUtil = new ToastUtil(context);

        // Every connection flag, plus "device_mac", "e_mail" and "update_time", lives in this one
        // "demo" file.
        share = super.getSharedPreferences("demo", Context.MODE_PRIVATE);
        blueCallBack();
        registerBoradcastReceiver();
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Writes a four-byte command with only bytes 1 and 2 set; this case schedules
                    // no follow-up step.
                    case 0:
                        byte[] code = new byte[4];
                        code[1] = 49;
                        code[2] = 1;
                        writeRXCharacteristic(code, gatt);
                        break;
                    // Starts the chain begun by "connected.sets": each step writes, then schedules
                    // the next 1 s later (1, 2, 3, 4, 5). Android's GATT client runs one operation
                    // at a time, and a write started while another is pending is refused.
                    case 1:
                        byte[] config = new byte[]{};
                        writeRXCharacteristic(config, gatt);
                        mHandler.sendEmptyMessageDelayed(2, 1000);
                        break;
                    case 2:
                        byte[] config2 = new byte[]{};
                        writeRXCharacteristic(config2, gatt);
                        mHandler.sendEmptyMessageDelayed(3, 1000);
                        break;
                    case 3:
                        // --------设置给手环当前的时间
                        int week = DateUtil.getWeek(DateUtil.getCurrentDate());
                        // Expects "date time" split by a space, with '-' between date parts and
                        // ':' between time parts. Any other layout throws when indexed or parsed.
                        String now = DateUtil.getCurrentDateymdhms();
                        String[] nowParts = now.split(" ");
                        String[] dateParts = nowParts[0].split("-");
                        String[] timeParts = nowParts[1].split(":");
                        // After a fixed four-byte prefix come the year high byte and low byte
                        // (year n becomes n >> 8 and the low eight bits of n), then month, day,
                        // week, a constant byte, and hour, minute and second: 13 bytes in all.
                        byte[] settime = new byte[]{(byte) 0xBE, 0x01, 0x02,
                                (byte) 0xFE, (byte) (Integer.parseInt(dateParts[0]) >> 8), (byte) Integer.parseInt(dateParts[0]),
                                (byte) Integer.parseInt(dateParts[1]), (byte) Integer.parseInt(dateParts[2]), (byte) week, 0x10,
                                (byte) Integer.parseInt(timeParts[0]), (byte) Integer.parseInt(timeParts[1]), (byte) Integer.parseInt(timeParts[2])};
                        writeRXCharacteristic(settime, gatt);
                        mHandler.sendEmptyMessageDelayed(4, 1000);
                        break;
                    case 4:
                        // Turns on TX indications only after the time packet has had a second to
                        // go out.
                        enableTXNotification2(gatt);
                        mHandler.sendEmptyMessageDelayed(5, 1000);
                        break;
                    case 5:
                        String today = DateUtil.getCurrentDate();
                        String[] todayParts = today.split("-");
                        // Ten bytes: a fixed four-byte prefix, the year as two bytes, month, day
                        // and two zero bytes.
                        byte[] setDatadays = new byte[]{(byte) 0xBE, 0x02, 0x01,
                                (byte) 0xFE, (byte) (Integer.parseInt(todayParts[0]) >> 8), (byte) Integer.parseInt(todayParts[0]),
                                (byte) Integer.parseInt(todayParts[1]), (byte) Integer.parseInt(todayParts[2]), 0x00, 0x00};
                        writeRXCharacteristic(setDatadays, gatt);
                        // Concatenates the decimal text of year >> 8, year, month and day with no
                        // separators, so month 3 and day 7 end the string with "37".
                        share.edit().putString("update_time", "" + (Integer.parseInt(todayParts[0]) >> 8) + Integer.parseInt(todayParts[0]) + Integer.parseInt(todayParts[1]) + Integer.parseInt(todayParts[2])).commit();
                        System.out.println("tianxia" + ("" + (Integer.parseInt(todayParts[0]) >> 8) + Integer.parseInt(todayParts[0]) + Integer.parseInt(todayParts[1]) + Integer.parseInt(todayParts[2])));
                        break;
                    // Queues a connect for each mac_map value whose "<mac>connection_state" flag
                    // is false, then repeats every 30 s; mac_map must be filled before this
                    // message runs.
                    case 7:
                        if (asynConnect == null) {
                            // Created once; its constructor starts the worker thread that drains
                            // the queue.
                            asynConnect = new AsynConnect();
                        }
                        Object[] key_names = mac_map.keySet().toArray();
                        for (int i = 0; i < mac_map.size(); i++) {
                            boolean connection_state = share.getBoolean(mac_map.get(key_names[i]) + "connection_state", false);
                            if (!connection_state) // 未连接时加入连接队列
                            {
                                asynConnect.loadAsynConnect(mac_map.get(key_names[i]));
                            }

                        }
                        // 半分钟连接所有绑定了的设备
                        sendEmptyMessageDelayed(7, 30 * 1000);
                        break;
                    // Reconnects to the saved "device_mac" only while the global
                    // "connection_state" flag is false. A false result from connect retries every
                    // 4 s; a true one waits for the callback.
                    case 8:
                        // 连接设备
                        if (!share.getBoolean("connection_state", false) && share.getString("device_mac", null) != null) {
                            boolean flag = connect(share.getString("device_mac", null));
                            if (!flag) {
                                toastUtil.getToast("");
                                mHandler.sendEmptyMessageDelayed(8, 4000);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

        };

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Unregisters the receiver first so no broadcast can post new steps during teardown, then
     * closes the link. Removing all Handler messages also cancels the pending 30 s and 4 s
     * retries.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        close(gatt);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothAdapter = null;
        }
        mHandler.removeCallbacksAndMessages(null);

    }


    /**
     * Builds the single callback object reused by every connectGatt call; a missing Bluetooth
     * class ends here with a toast and leaves mGattCallback null.
     */
    @SuppressLint("SimpleDateFormat")
    private void blueCallBack() {
        try {
            // These callbacks run on a Bluetooth binder thread, not the main thread. Disconnects
            // post to mHandler, while notifications are parsed directly on this thread.
            mGattCallback = new BluetoothGattCallback() {
                /**
                 * 特定的Gatt连接
                 *
                 * @param gatt
                 * @param status
                 * @param newState
                 */
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Service discovery must finish before any getService lookup can find the UART
                    // service.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        System.out.println("");
                        gatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Schedules a reconnect 1 s ahead, then closes, which clears the global
                        // flag and the gatt field before message 8 checks them.
                        mHandler.sendEmptyMessageDelayed(8, 1000);
                        close(gatt);
                        toastUtil.getToast("");
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Indications are enabled only after successful discovery;
                    // enableTXNotification also marks the band connected.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        enableTXNotification(gatt);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    System.out.println("==========");
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
                    }


                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    System.out.println("==------------------=====");
                    // Each notification goes to broadcastUpdate, which reassembles the
                    // multi-packet history.
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);

                }
            };

        } catch (NoClassDefFoundError e) {
            // 找不到蓝牙
            toastUtil.getToast(context.getString(R.string.manage_device_cant_conn_blue));
            return;
        }
    }

    /**
     * 接收到的数据的处理情况
     *
     * @param action
     * @param characteristic
     * @param gatt
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic,
                                 BluetoothGatt gatt) {
        toastUtil.getToast("");
        // The hex form uses two upper-case digits per byte, so a 20-byte notification gives 40
        // characters and a 4-byte one gives 8.
        byte[] datas = characteristic.getValue();
        final StringBuilder stringBuilder = new StringBuilder(datas.length);
        for (byte byteChar : datas) {
            stringBuilder.append(String.format("%02X", byteChar));
        }
        String str = stringBuilder.toString();
        System.out.println(str);
        // 将byte数字组合成字符串然后打印到控制台 每个字节刚好对应控制台打印字符.

        if ("".equals(str)) {
            return;
        } else if (str.length() == 40) {
            builder.append(str);
            if (joinedData != null) {
                // Copies the old buffer and the new chunk into a fresh array, so after three
                // chunks data holds 60 bytes in arrival order.
                data = new byte[datas.length + joinedData.length];
                System.arraycopy(joinedData, 0, data, 0, joinedData.length);
                System.arraycopy(datas, 0, data, joinedData.length, datas.length);
            } else {
                data = datas;

            }
            joinedData = data;
        } else if ("DE0201ED".equals(str)) {

            // 当收到结束标志时，将拼包中的数据取出来直接解析
            toastUtil.getToast("");
            // Chunks are joined without their own headers, so every offset below counts from the
            // start of the first chunk.
            String months, days;
            String joinedHex = builder.toString();
            // 完成最后一个包之后转入数据库之前，将原来的数据清除，置为可存储的状态
            builder.delete(0, builder.length());
            joinedData = null;
            // The fixed header needs 18 bytes: 2 year, 1 month, 1 day, 4 steps, 4 total_carles, 4
            // distance and 2 total_hour.
            if (data == null || data.length < 18) {
                return;
            }
            // 进位，因为蓝牙底层统一转为byte之后发现其符号为负,那么就必须转为正的数字
            if ((data[2] & 0xff) < 10) {
                months = "0" + ((data[2] & 0xff));
            } else {
                months = (data[2] & 0xff) + "";
            }
            if ((data[3] & 0xff) < 10) {
                days = "0" + ((data[3] & 0xff));
            } else {
                days = (data[3] & 0xff) + "";
            }
            // Builds the year from bytes 0 and 1 as high and low halves, followed by the padded
            // month and day, with '-' between them.
            String datetime = (data[0] << 8) + (data[1] & 0xff) + "-" + months + "-" + days;
            // 测试性的代码 无特殊意义:打印出当前文件中取出的字符串
            System.out.println("tianxia2" + joinedHex.substring(0, 8));
            // These are big-endian 32-bit sums: bytes 00 00 27 10 give 0x2710 = 10000.
            int total_steps = (((data[4] & 0xff) << 24)) + (((data[5] & 0xff) << 16)) + (((data[6] & 0xff) << 8))
                    + (data[7] & 0xff);
            int total_carles = (((data[8] & 0xff) << 24)) + (((data[9] & 0xff) << 16)) + (((data[10] & 0xff) << 8))
                    + (data[11] & 0xff);
            int total_distance = (((data[12] & 0xff) << 24)) + (((data[13] & 0xff) << 16))
                    + (((data[14] & 0xff) << 8)) + (data[15] & 0xff);
            // This is a two-byte big-endian value, so 01 2C gives 300; the result of
            // DateUtil.getTime is not kept.
            int total_hour = ((data[16] & 0xff) << 8) + (data[17] & 0xff);
            DateUtil.getTime(total_hour);
            System.out.println(total_carles + "--" + total_distance + "--" + total_steps);
            // 接下来的检查中，数据库操作的对象
            DatabaseHelper db = new DatabaseHelper(context, "Band.db", null, 1);
            // 存入数据库的时间信息
            Map<String, String> time_map = new HashMap<String, String>();
            time_map.put("total_distance", total_distance + "");
            time_map.put("total_carles", total_carles + "");
            time_map.put("total_steps", total_steps + "");
            // Rows in both tables carry submit "0" and the preference e_mail, which defaults to
            // "test".
            time_map.put("e_mail", share.getString("e_mail", "test"));
            time_map.put("datetime", datetime);
            time_map.put("submit", "0");
            // 整体时间的存入
            db.insert("database_total_name", time_map);

            // Records begin right after the 18-byte header. Each is 2 or 4 bytes long, chosen by
            // the high nibble of its second byte.
            int i = 18;

            // Every record needs at least two bytes, so a single trailing byte is ignored.
            while (i + 1 < data.length) {
                // The first byte of each record goes into the counts column of its row.
                int count = data[i];
                int step = 0, counts = 0, state = 1;
                int sleep_state = 3;
                // The high nibble selects the record kind: 0 means sleep, 8 or 9 means steps, and
                // anything else is skipped with default values.
                byte sleepstates = (byte) ((data[i + 1] & 0xff) >> 4);

                // 判断此字节是睡眠标志还是计步标志
                if (sleepstates == 0) {// 睡眠标志位
                    state = 0;// 此时为睡眠状态
                    // A sleep record keeps the low nibble as sleep_state; steps and carles stay 0.
                    sleep_state = data[i + 1] & 0x0f;
                    i += 2;

                } else if (sleepstates == 8) {
                    // A four-byte record whose last byte would fall past the buffer ends parsing,
                    // so rows stop at the last whole record.
                    if (i + 3 >= data.length) {
                        break;
                    }
                    state = 1;
                    // 高四位为状态，低十二位为步数
                    step = ((data[i + 1] & 0x0f) << 8) + (data[i + 2] & 0xff);
                    counts = data[i + 3] & 0xff;
                    i += 4;
                } else if (sleepstates == 9) {
                    if (i + 3 >= data.length) {
                        break;
                    }
                    state = 1;
                    step = ((data[i + 1] & 0x0f) << 8) + (data[i + 2] & 0xff);
                    // Kind 9 matches kind 8 but adds 256 to the fourth byte, so 0x05 is stored as
                    // 261.
                    counts = (data[i + 3] & 0xff) + 256;
                    i += 4;
                } else {
                    // An unknown kind still inserts a row, with state 1, sleep_state 3 and zero
                    // steps and carles.
                    i += 2;
                }

                // 步数记录的Map
                Map<String, String> step_map = new HashMap<String, String>();
                step_map.put("e_mail", share.getString("e_mail", "test"));
                step_map.put("submit", "0");
                step_map.put("states", state + "");
                step_map.put("sleepstate", sleep_state + "");
                step_map.put("steps", step + "");
                step_map.put("carles", counts + "");
                step_map.put("datetime", datetime);
                step_map.put("counts", count + "");
                db.insert("database_step_name", step_map);
                System.out.println(state + ":" + sleep_state + ":" + step + ":" + counts + ":" + datetime + ":" + count);
            }
            db.close();
            // Clearing data means a second end marker with no new chunks finds null and stops at
            // the length check.
            data = null;

            // 发送给界面的广播
            sendBroadcast(new Intent("flyjiang.data.update"));
        }

    }

    /**
     * 以字符串的字节写入RX特征
     */
    public void writeRXCharacteristic(String str, BluetoothGatt mBluetoothGatt) {
        Log.i("下发的内容：", str);
        // Encodes with the platform default charset, so for non-ASCII text the bytes sent depend
        // on the device.
        byte[] value = str.getBytes();
        String sb = "";
        for (byte b : value) {
            Log.i(TAG, "" + b);
            sb += b;
        }
        Log.i(TAG, sb);
        if (mBluetoothGatt == null) {
            showMessage("Rx mBluetoothGatt not found!");
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        // Unlike the byte[] overload, a missing service or characteristic here closes the link
        // without reconnecting.
        if (RxService == null) {
            showMessage("Rx service not found!");
            close(mBluetoothGatt);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            showMessage("Rx charateristic not found!");
            close(mBluetoothGatt);
            return;
        }
        RxChar.setValue(value);
        // The write is only queued; its outcome would come through onCharacteristicWrite, which
        // the callback does not override, so status shows only whether the write started.
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
        Log.d(TAG, "write TXchar - status=" + status + "===========");
    }

    /**
     * 传入要写的数据
     */
    public void writeRXCharacteristic(byte[] data, BluetoothGatt mBluetoothGatt) {
        final StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data) {
            Log.i(TAG, "" + byteChar);

            stringBuilder.append(String.format("%02X", byteChar));
        }
        System.out.println("" + stringBuilder.toString());
        if (mBluetoothGatt == null) {
            showMessage("Rx mBluetoothGatt not found!");
            return;
        }
        // The MAC is taken first so that a missing service or characteristic can close the link
        // and reconnect to the same device.
        String mac = mBluetoothGatt.getDevice().getAddress();
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            showMessage("Rx service not found!");
            close(mBluetoothGatt);
            connect(mac);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            showMessage("Rx charateristic not found!");
            close(mBluetoothGatt);
            connect(mac);
            return;
        }
        RxChar.setValue(data);
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
        Log.d(TAG, "write TXchar - status=" + status);
    }

    /**
     * Lets an in-process client that binds to the service call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * The same binder instance is returned to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Returns true when it asks the existing link to reconnect or starts a new connectGatt.
     * Returns false only when no adapter or device is found. True does not mean connected; the
     * callback reports that later.
     */
    public boolean connect(final String mac) {
        System.out.println("" + mac);
        if (mBluetoothAdapter == null) {
            try {
                final BluetoothManager bluetoothManager = (BluetoothManager) context
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            } catch (NoClassDefFoundError e) {
                // 没有找到蓝牙设备
                toastUtil.getToast(getResources().getString(R.string.manage_device_cant_conn_blue));
                return false;
            }
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        if (device == null || mac == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        } else {

            // Reuses the existing link object and, on success, records it as connected at once
            // under per-MAC keys, while the callback path sets the global "connection_state" key.
            if (gatt != null && gatt.connect()) {
                share.edit().putString(mac + "macs", mac).commit();
                share.edit().putBoolean(mac + "connection_state", true)
                        .commit();
                sendBroadcast(new Intent("flyjiang.connection"));
                toastUtil.getToast("");
                return true;
            } else {
                // Closes any old link before creating a new one, so the service holds one client
                // object. autoConnect false asks for a direct connection attempt.
                if (gatt != null) {
                    gatt.close();
                }
                gatt = device.connectGatt(this, false, mGattCallback);
                return true;
            }
        }

    }

    /**
     * Clears the global flag, broadcasts "flyjiang.disconnection", refreshes the cache, then
     * disconnects and closes. It nulls the gatt field whichever object was passed. A null argument
     * does nothing, and exceptions inside are caught and logged.
     */
    public void close(BluetoothGatt mBluetoothGatt) {
        if (mBluetoothGatt != null) {
            try {
                share.edit().putBoolean("connection_state", false).commit();
                sendBroadcast(new Intent("flyjiang.disconnection"));
                refreshDeviceCache(mBluetoothGatt);
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                gatt = null;
            } catch (Exception e) {
                System.out.println("close");
            }
            System.gc();
        }
    }

    // 注册广播接收器------------------------------------------------------------------------------------
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            // Maps broadcasts onto steps: a connect request goes to message 8, a disconnect to
            // close, a stop to stopSelf, and "connected.sets" starts the setup chain after 300 ms.
            String action = intent.getAction();
            if ("action.connection.device".equals(action)) {
                mHandler.sendEmptyMessage(8);
            } else if ("action.disconnection.device".equals(action)) {
                close(gatt);
            } else if ("flyjiang.user.service.stop".equals(action)) {
                // 停止服务
                stopSelf();
            } else if ("connected.sets".equals(action)) {
                mHandler.sendEmptyMessageDelayed(1, 300);
            }
        }
    };

    /**
     * 开启TX特征的指示
     *
     * @param gatt
     */
    public void enableTXNotification2(BluetoothGatt gatt) {
        // setCharacteristicNotification only changes local routing, and the CCCD write is what
        // asks the band to send indications. Without that descriptor only the local setting stays
        // in place.
        if (gatt == null) {
            showMessage("mBluetoothGatt null" + gatt);
            return;
        }
        BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            showMessage("Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            showMessage("Tx charateristic2 not found!");
            return;
        }
        System.out.println("" + "进来使能通知");
        gatt.setCharacteristicNotification(TxChar, true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            boolean flag = gatt.writeDescriptor(descriptor);
            System.out.println(flag + "chong2");
            return;
        }
    }

    // 开启RX特征的指示并标记为已连接
    public void enableTXNotification(BluetoothGatt gatt) {
        // Unlike enableTXNotification2, it works on the RX characteristic. Once the service and
        // characteristic are found, it always sets the global flag, broadcasts
        // "flyjiang.connection" and toasts, even if the descriptor is missing or its write is
        // refused.
        if (gatt == null) {
            showMessage("mBluetoothGatt null" + gatt);
            return;
        }
        BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            showMessage("Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            showMessage("Tx charateristic not found!");
            return;
        }
        System.out.println("" + "进来使能通知");
        gatt.setCharacteristicNotification(RxChar, true);

        BluetoothGattDescriptor descriptor = RxChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            boolean flag = gatt.writeDescriptor(descriptor);
            System.out.println(flag + "chong");
        }

        System.out.println("");

        share.edit().putBoolean("connection_state", true).commit();
        sendBroadcast(new Intent("flyjiang.connection"));
        toastUtil.getToast("");
    }

    /**
     * 输出错误日志
     *
     * @param msg
     */
    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * 注册广播接收器
     */
    public void registerBoradcastReceiver() {
        // Registered in onCreate and unregistered in onDestroy; its four actions match the
        // branches of mBroadcastReceiver.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("action.connection.device");
        myIntentFilter.addAction("action.disconnection.device");
        myIntentFilter.addAction("connected.sets");
        myIntentFilter.addAction("flyjiang.user.service.stop");
        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * 清除蓝牙设备的缓存
     */
    private void refreshDeviceCache(BluetoothGatt bluetoothGatt) {
        try {
            // Calls BluetoothGatt's hidden refresh method by reflection to drop cached services;
            // where that method is absent, the exception is swallowed and close carries on.
            Method refresh = bluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (refresh != null) {
                boolean success = ((Boolean) refresh.invoke(bluetoothGatt, new Object[0])).booleanValue();
                System.out.println("" + success);
            }
        } catch (Exception e) {
        }
    }

    // 异步连接----------------------------------------------------start------
    private class AsynConnect {
        /**
         * A FIFO of MACs that loadAsynConnect appends to on the Handler thread and the worker
         * thread drains.
         */
        private List<Task> taskQueue = new ArrayList<Task>();
        /**
         * Only the constructor assigns this flag, so the worker keeps looping once started.
         */
        private boolean isRunning = false;

        /**
         * Starting the thread here means the worker exists as soon as message 7 first creates this
         * object.
         */
        public AsynConnect() {
            isRunning = true;
            new Thread(runnable).start();
        }

        /**
         * Notifies under the runnable's lock, so a worker blocked in wait() wakes and drains the
         * new task.
         */
        public void loadAsynConnect(String mac) {
            Task task = new Task();
            task.mac = mac;
            if (!taskQueue.contains(task)) {
                taskQueue.add(task);
                synchronized (runnable) {
                    runnable.notify();
                }
            }
        }

        /**
         * 在这个线程中主要完成的任务是:不断的尝试连接自己设定的几个手环
         */
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    while (taskQueue.size() > 0) {
                        Task task = taskQueue.remove(0);
                        // Each queued MAC gets one connect call and then a 3 s pause, so bands are
                        // tried one after another, not all at once.
                        connect(task.mac);
                        try {
                            Thread.sleep(3000);
                            // 休眠三秒再尝试下一个的连接
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Waits on the runnable itself, the same monitor loadAsynConnect notifies; an
                    // interrupt is only logged before the loop continues.
                    synchronized (this) {
                        try {
                            wait();
                            // 等待新的连接任务
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        /**
         * Holds one MAC for each queued connect attempt.
         */
        class Task {
            String mac;
        }

    }

    // ---------------------------------------------------------end-----------

}

/*
 * Abstract base for a band controller. Subclasses supply scanning, connecting, characteristic
 * writes and the sync commands; this class reads the packets handed to processData and reports
 * progress through mHandlerSetting messages, broadcasts from mBleService and lines in
 * BleService1.mLogList. A sync is a chain of replies: the write acknowledgement calls
 * sendChecksumCommand, the 6-byte checksum reply stores the expected byte count in mChecksum and
 * calls sendSyncCommand, and the end-of-data acknowledgement makes processDataUpload verify and
 * parse the bytes held in mCache. Parsed 5-minute records go into the Band.db database; then the
 * link is dropped or, for W240, a clear command is sent first. The fields currentType, mChecksum
 * and mCache carry state between these callbacks and are reset when a sync ends.
 */
package com.cn.aldario.walkbank.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cn.aldario.walkbank.db.DatabaseHelper;
import com.cn.aldario.walkbank.util.FormatTransfer;
import com.cn.aldario.walkbank.util.Log;
import com.cn.aldario.walkbank.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 *  指令管理基础类
 *
 */
public abstract class BleController{

    /**
     * Intent actions sent through mBleService.sendBroadcast; the *_OK actions follow a matching
     * 4-byte acknowledgement from the device, and ACTION_REFRESH follows a finished upload.
     */
    public static final String ACTION_SEAN = "DevicesListActivity";
    public static final String ACTION_CLEAR_OK = "clear_set_success";
    public static final String ACTION_ALARM_OK = "alarm_set_success";
    public static final String ACTION_WEARINFO_OK = "wearinfo_set_success";
    public static final String ACTION_REMINDER_OK = "reminder_set_success";
    public static final String ACTION_REFRESH = "action_refresh";
    public static final String ACTION_FAIL = "connect_fail_action";
    public static final String ACTION_BATTERY = "SettingActivity_BATTERY";
    /**
     * Message codes for mHandlerSetting, passed in msg.what; WHAT_DISCONNECT also marks mStatus as
     * done inside sendMessage.
     */
    public static final int WHAT_PROFILE_READ = 1;
    public static final int WHAT_PROFILE_WIRTE = 2;
    public static final int WHAT_PROFILE_SYNC = 3;
    public static final int WHAT_DISCONNECT = 4;
    /**
     * Progress codes for uploads: RECEIVE_DATE_COUNT carries the byte count from the checksum
     * reply, OPERATE_DATA_COUNT the payload length, and OPERATE_DATA_CURRENT a 1 for each record
     * parsed.
     */
    public static final int OPERATE_DATA_COUNT = 12;
    public static final int OPERATE_DATA_CURRENT = 13;
    public static final int RECEIVE_DATE_COUNT = 10;
    public static final int RECEIVE_DATA_CURRENT = 11;
    public static final int RECEIVE_DATA_SUCCESS = 14;
    public static final int OPERATE_DATA_SUCCESS = 15;

    /**
     * Vendor service and its characteristics; commands in this class are written to
     * UUID_CHAR_INDICATE1 through the subclass's sendCommand.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("d0a2ff00-2996-d38b-e214-86515df5a1df");
    public static final UUID UUID_CHAR_INDICATE1 = UUID.fromString("d0a2ff01-2996-d38b-e214-86515df5a1df");
    public static final UUID UUID_CHAR_INDICATE2 = UUID.fromString("d0a2ff02-2996-d38b-e214-86515df5a1df");
    public static final UUID UUID_CHAR_NOTIFY = UUID.fromString("d0a2ff04-2996-d38b-e214-86515df5a1df");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), the descriptor written to
     * switch on notifications or indications.
     */
    public static final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Battery Service (0x180F) and its Battery Level characteristic (0x2A19), whose value
     * processBatteryResult reads.
     */
    public static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public static final int CMD_BATTERY = 1000;
    public static final int CMD_CONNECT = 1001;
    public static final int CMD_STOP = 1002;

    /**
     * Values for mStatus; this class only ever sets STATUS_DONE, when a sync ends or a disconnect
     * is reported.
     */
    protected static final int STATUS_NONE = 0;
    protected static final int STATUS_DOING = 1;
    protected static final int STATUS_DONE = 2;

    /**
     * Set from the second byte of an end-of-data packet: "aa" gives W240 and "0" gives P118. It
     * picks the checksum rule and the record order in processDataUpload.
     */
    protected String currentType;
    /**
     * Last battery level, kept in the range 0..100 by processBatteryResult.
     */
    protected int mQuantity;
    /**
     * Number of bytes the device said it will send, with the last two of them being the checksum.
     * processDataUpload reduces it by 2, and it returns to 0 when a sync ends.
     */
    protected int mChecksum;
    protected int mStatus;
    /**
     * Set once an end-of-data packet arrives, just before the upload is parsed.
     */
    protected boolean isForceDisconnect = false;
    protected BleService1 mBleService;
    /**
     * When true, processDataWirte sends no WHAT_PROFILE_WIRTE message to the UI but still starts
     * the sync.
     */
    protected boolean mIsAutoConnect;
    protected IConnectCallback mConnectCallback;
    /**
     * Bytes of synced data in arrival order. Null means nothing was received, which
     * processDataUpload treats as success. It is reset to null when a sync ends.
     */
    protected ArrayList<Byte> mCache;
    /**
     * Receiver of every progress Message; each send is skipped while it is null.
     */
    protected Handler mHandlerSetting;
    protected BluetoothDevice mDevice;
    protected ArrayList<BluetoothDevice> mDevices;

    public BleController(BleService1 bleService) {
        mBleService = bleService;
    }



    public int getQuantity() {

        return mQuantity;
    }

    public void close() {

        // If disconnect throws, stopSelf is skipped, because the exception is caught and ignored.
        try {
            disconnect();
            if (mBleService != null){
                mBleService.stopSelf();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 是否为BLE连接
     * @param device
     * @return
     */
    public abstract boolean isBLEDevice(BluetoothDevice device);

    /**
     * 搜索设备
     * @param enable
     */
    public abstract void scan(boolean enable);

    /**
     * 连接设备
     * @param device
     * @param autoConnect
     */
    public abstract void connect(BluetoothDevice device, boolean autoConnect);


    public abstract void removeBond(BluetoothDevice device);

    /**
     * 自动连接
     */
    public abstract void autoconnect(int delay, int number);

    /**
     * 断开连接
     */
    public abstract void disconnect();

    public void setConnectCallback(IConnectCallback cc) {
        mConnectCallback = cc;
    }

    public void setHandlerSetting(Handler handlerSetting){
        mHandlerSetting = handlerSetting;
    }

    public abstract void enableNotification();

    public abstract void sendSyncCommand();

    public abstract void sendUploadProfileCommand(byte []data);

    public abstract void sendCommand(UUID characteristic, byte[] command);
    public abstract void sendChecksumCommand();
    public abstract boolean readBattery();


    public abstract List<BluetoothDevice> getConnectedDevices();

    /**
     * 字节数组转十六进制字符串
     * @param src
     * @return
     */
    protected String bytesToHexString(byte[] src) 
    {   
        StringBuilder stringBuilder = new StringBuilder("");   
        // Returns null, not "", for null or empty input. Otherwise each byte becomes two lowercase
        // hex digits and a space, e.g. {0x0A, (byte)0xFF} gives "0a ff ".
        if (src == null || src.length <= 0)   
        {   
            return null;   
        }
        for (int i = 0; i < src.length; i++)   
        {   
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2)   
            {   
                stringBuilder.append(0);   
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }  
        return stringBuilder.toString();   
    }  

    /**
     * The String and int overloads differ only in what goes into msg.obj (the int is boxed to
     * Integer). Both mark mStatus done for WHAT_DISCONNECT even when no handler is set.
     */
    public void sendMessage(int what, String detail) {
        if (what == WHAT_DISCONNECT){
            mStatus = STATUS_DONE;
        }
        if (mHandlerSetting != null){
            Message msg = new Message();
            msg.what = what;
            msg.obj = detail;
            mHandlerSetting.sendMessage(msg);
        }
    }

    public void sendMessage(int what, int detail) {
        if (what == WHAT_DISCONNECT){
            mStatus = STATUS_DONE;
        }
        if (mHandlerSetting != null){
            Message msg = new Message();
            msg.what = what;
            msg.obj = detail;
            mHandlerSetting.sendMessage(msg);
        }
    }

    /**
     * Sends a plain broadcast with no extras; mBleService must be non-null here.
     */
    public void sendBroadCast(String action){
        Intent i = new Intent(action);
        mBleService.sendBroadcast(i);
    }

    /**
     * The packet type is chosen only by length. Six bytes is the checksum reply, four bytes an
     * acknowledgement, and twenty bytes a profile handed to CheckProfile.processBleProfile with
     * the service and this controller; any other length is only logged.
     */
    public void processData(byte[] data) {
        if (data != null) {
            int length = data.length;
            Log.d("processData--------->length:" + length);
            if (length == 6) {
                processDataChecksum(data);
            } else if (length == 4) {
                processDataWirte(data);
                processNoData(data);
                processDataDisconnect(data);
                processAlarmDataWrite(data);
                processReminderDataWrite(data);
                processWearInfoDataWrite(data);
                processClearDataWrite(data);
                processTestWrite(data);
            }  else if (length == 20){
                Log.d("processData------->mIsAutoConnect:" + mIsAutoConnect);
                Log.d("mHandlerSetting 1");
                CheckProfile.processBleProfile(mBleService,this, data);
            }  else {
                Log.d("processData---------->" + FormatTransfer.byte2bits(data[0]));
            }
        }
    }

    /**
     * Acts only on the header whose bytes read as hex text 86, 0, 6, 1; bytes 4..5 hold the total
     * byte count that the sync will deliver.
     */
    protected void processDataChecksum(byte[] data) {
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || !second.equals("0")) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !third.equals("6")) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("1")) {
            return;
        }

        byte[] checksum = new byte[2];
        System.arraycopy(data, 4, checksum, 0, 2);
        // Masking with 0xffff reads the 16-bit value as 0..65535, so a short of -1 becomes 65535
        // instead of a negative length.
        int sum = FormatTransfer.lBytesToShort(checksum) & 0xffff;
        Log.d("sum-------->" + sum);
        // mChecksum must be stored before sendSyncCommand, because processDataUpload later uses it
        // to know how many cached bytes to check and parse.
        mChecksum = sum;
        sendMessage(RECEIVE_DATE_COUNT, sum);
        sendSyncCommand();
    }

    /**
     * End-of-sync acknowledgement: header 86, then aa or 0, then 7, 1. The second byte also gives
     * the device type used while parsing.
     */
    protected void processDataDisconnect(byte[] data) {
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || (!second.equals("aa") && !second.equals("0"))) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !third.equals("7")) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("1")) {
            return;
        }

        if ("aa".equals(second)) {
            currentType = "W240";
        } else if ("0".equals(second)) {
            currentType = "P118";
        }
        isForceDisconnect = true;
        Log.d("processDataDisconnect------------isForceDisconnect");
        // The UI is told that reception finished before parsing starts; parsing then reports its
        // own progress codes.
        sendMessage(RECEIVE_DATA_SUCCESS, 0);
        try {
            if (processDataUpload()) {
                BleService1.mLogList.add(Tools.defaultLongDateFormat(new Date()) + ": 同步成功---数据正确");
                // For W240, a good upload is followed by a clear command; its acknowledgement (86
                // 0 e 1) reaches processClearDataWrite, which disconnects. P118 disconnects at
                // once.
                if ("W240".equals(currentType)) {
                    sendClearCommand();
                } else if ("P118".equals(currentType)) {
                    disconnect();
                    mStatus = STATUS_DONE;
                }
                if (mHandlerSetting != null){
                    mHandlerSetting.sendEmptyMessage(WHAT_PROFILE_SYNC);
                }
            } else {
                BleService1.mLogList.add(Tools.defaultLongDateFormat(new Date()) + ": 同步成功---数据错误");
                mStatus = STATUS_DONE;
                disconnect();
            }
        } catch (Exception e){
            mStatus = STATUS_DONE;
            BleService1.mLogList.add(Tools.defaultLongDateFormat(new Date()) + ": error for processDataUpload");
            BleService1.mLogList.add(Tools.defaultLongDateFormat(new Date()) + ": " + e.getMessage());
            Log.e(getClass(),e);
            disconnect();
        } finally {
            mCache = null;
            mChecksum = 0;
        }
    }

    /**
     * Same device-type byte as the end-of-sync packet, but a fourth byte of 6 means there is
     * nothing to upload. The sync is closed without parsing, and the UI still gets
     * WHAT_PROFILE_SYNC.
     */
    protected void processNoData(byte[] data) {
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || (!second.equals("aa") && !second.equals("0"))) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !third.equals("7")) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("6")) {
            return;
        }

        if ("aa".equals(second)) {
            currentType = "W240";
        } else if ("0".equals(second)) {
            currentType = "P118";
        }
        mStatus = STATUS_DONE;

        disconnect();
        mCache = null;
        mChecksum = 0;
        if (mHandlerSetting != null){
            mHandlerSetting.sendEmptyMessage(WHAT_PROFILE_SYNC);
        }
    }

    /**
     * Alarm, wear-info, reminder and clear acknowledgements differ only in the third byte (a; b or
     * c; d; e). Each one disconnects, and all but the clear one also broadcast their _OK action.
     */
    protected void processAlarmDataWrite(byte[] data){
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || !second.equals("0")) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !third.equals("a")) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("1")) {
            return;
        }

        disconnect();
        mBleService.sendBroadcast(new Intent(ACTION_ALARM_OK));

    }

    protected void processWearInfoDataWrite(byte[] data){
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || !second.equals("0")) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !(third.equals("b") || third.equals("c"))) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("1")) {
            return;
        }

        disconnect();
        mBleService.sendBroadcast(new Intent(ACTION_WEARINFO_OK));

    }

    protected void processReminderDataWrite(byte[] data){
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || !second.equals("0")) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !third.equals("d")) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("1")) {
            return;
        }

        disconnect();
        mBleService.sendBroadcast(new Intent(ACTION_REMINDER_OK));

    }

    protected void processClearDataWrite(byte[] data){
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || !second.equals("0")) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !third.equals("e")) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("1")) {
            return;
        }

        disconnect();

    }

    /**
     * Acknowledgement of the clearTest command (third byte 14). It sends the same ACTION_CLEAR_OK
     * broadcast as clearTest itself.
     */
    protected void processTestWrite(byte[] data){
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || !second.equals("0")) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !third.equals("14")) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("1")) {
            return;
        }

        BleService1.mLogList.add("清除成功----");
        disconnect();
        mBleService.sendBroadcast(new Intent(BleController.ACTION_CLEAR_OK));

    }

    /**
     * Acknowledgement of a profile write (86 0 1 1). It starts a sync by asking for the checksum,
     * whose reply is handled by processDataChecksum.
     */
    protected void processDataWirte(byte[] data) {
        String head = FormatTransfer.toHexString(data[0]);
        if (Tools.isEmpty(head) || !head.equals("86")) {
            return;
        }
        String second = FormatTransfer.toHexString(data[1]);
        if (Tools.isEmpty(second) || !second.equals("0")) {
            return;
        }
        String third = FormatTransfer.toHexString(data[2]);
        if (Tools.isEmpty(third) || !third.equals("1")) {
            return;
        }
        String fourth = FormatTransfer.toHexString(data[3]);
        if (Tools.isEmpty(fourth) || !fourth.equals("1")) {
            return;
        }

        Log.d("processDataWirte------------wirted:" + mIsAutoConnect);
        if (!mIsAutoConnect && mHandlerSetting != null) {
            Message msg = new Message();
            msg.what = WHAT_PROFILE_WIRTE;
            mHandlerSetting.sendMessage(msg);
        }
        Log.d("processDataWirte------------sync data...");
        sendChecksumCommand();
    }

    /**
     * Returns true when there is nothing to parse or the data was saved, and false when fewer
     * bytes arrived than mChecksum or a W240 checksum does not match. Exceptions from parsing are
     * left to the caller.
     */
    protected synchronized boolean processDataUpload() {
        boolean result = false;

        if (mCache == null) {
            return true;
        }
        int clength = mCache.size();
        if (clength < mChecksum) {
            Log.v("processDataUpload    invaild data length:" + clength);
            return result;
        }
        // checksum
        byte[] checkDatas = new byte[2];

        // The checksum is the last two of the mChecksum expected bytes. With mChecksum 26, bytes
        // 24..25 are compared against the sum of bytes 0..23.
        for (int i = mChecksum - 2; i < mChecksum; i++) {
            checkDatas[i - (mChecksum - 2)] = mCache.get(i);
        }
        short checkData = FormatTransfer.lBytesToShort(checkDatas);
        short sum = 0;
        // The sum is kept in a short, so it wraps at 16 bits just as the 2-byte checksum does.
        for (int i = 0; i < mChecksum - 2; i++) {

            sum += FormatTransfer.byteToShort(mCache.get(i));

        }
        // Only W240 data is rejected on a mismatch; for P118 the sum is computed but not compared.
        if ("W240".equals(currentType)) {
            if (checkData != sum) {
                return false;
            }
        } else if ("P118".equals(currentType)) {
        }

        // From here on, mChecksum is the payload length without the checksum bytes. The caller
        // resets it to 0 afterwards.
        mChecksum -= 2;
        byte[] realData = new byte[mChecksum];
        for (int i = 0; i < mChecksum; i++) {
            realData[i] = mCache.get(i);
        }
        int length = realData.length;
        Log.d("processDataUpload----------->length:" + length);
        Log.d("processDataUpload----------->Checksum:" + mChecksum);
        int realLength = mChecksum;
        Log.d("processDataUpload----------->realLength:" + realLength);
        // The payload starts with three 4-byte totals at offsets 0, 4 and 8: steps, calories and
        // distance. Distance is scaled by 10.
        byte[] totalSteps = new byte[4];
        System.arraycopy(realData, 0, totalSteps,0,4);
        int tSteps = FormatTransfer.lBytesToInt(totalSteps);
        Log.d(bytesToHexString(totalSteps) + "<---tSteps--------->" + tSteps);
        byte[] totalCalories = new byte[4];
        System.arraycopy(realData, 4, totalCalories,0,4);
        int tCalories = FormatTransfer.lBytesToInt(totalCalories);
        Log.d(bytesToHexString(totalCalories) + "<---tCalories--------->" + tCalories);
        byte[] totalDistance = new byte[4];
        System.arraycopy(realData, 8, totalDistance,0,4);
        int tDistance = FormatTransfer.lBytesToInt(totalDistance) * 10;
        Log.d(bytesToHexString(totalDistance) + "<---tDistance--------->" + tDistance);

        BleService1.mLogList.add(Tools.defaultLongDateFormat(new Date()) + ": steps=" + tSteps + ", calories=" + tCalories + ",distance="+tDistance);

        Calendar cale = Calendar.getInstance();
        String nowDate = Tools.defaultDateFormat(cale.getTime());
        Log.d("nowDate--------->" + nowDate);
        int lastSteps = 0, lastCalories = 0, lastDistance = 0;
        // Moves the clock back to the last whole 5-minute mark, then one more slot. At 10:37, 37 %
        // 5 = 2, so the clock goes back 7 minutes to 10:30, with seconds zeroed. Each later record
        // is stamped 5 minutes earlier.
        cale.add(Calendar.MINUTE, -(cale.get(Calendar.MINUTE)%5+5));
        cale.set(Calendar.SECOND, 0);
        // parsing data
        if (realLength >= 18){
            int flag, oSteps, oCalories, oDistance;
            DatabaseHelper db = new DatabaseHelper(mBleService, "Band.db", null, 1);
            // The count sent is the payload length in bytes, not the number of records; one
            // OPERATE_DATA_CURRENT with value 1 follows per record.
            sendMessage(OPERATE_DATA_COUNT, realLength);
            if("W240".equals(currentType)) {
                // W240 reads records from the front, so the first record gets the newest time.
                // With realLength 24, i takes 12 then 18.
                for (int i = 12; i <= realLength - 6; i += 6) {
                    sendMessage(OPERATE_DATA_CURRENT, 1);
                    Log.d("I---------->" + i);
                    String date = Tools.defaultLongDateFormat(cale.getTime());

                    byte[] oneSteps = new byte[2];
                    System.arraycopy(realData, i, oneSteps,0,2);

                    // A set high bit in the second byte of a field (a negative byte) is a flag. It
                    // is cleared in place with 0x7f, so saveRecord stores the value without it.
                    if (oneSteps[1]<0) {
                        flag = 1;
                        oneSteps[1] &= 0x7f;
                        lastSteps = FormatTransfer.lBytesToShort(oneSteps);
                    } else {
                        flag = 0;
                        oSteps = FormatTransfer.lBytesToShort(oneSteps);
                        Log.d(date + "<--oStep--->" + bytesToHexString(oneSteps) + ">------->" + oSteps);

                    }

                    byte[] oneCalories = new byte[2];
                    System.arraycopy(realData, i+2, oneCalories,0,2);
                    if (oneCalories[1]>=0) {
                        oCalories = FormatTransfer.lBytesToShort(oneCalories);
                        Log.d(date + "<--oCalories---->" + bytesToHexString(oneCalories) + ">------>" + oCalories);

                    } else {
                        oneCalories[1] &= 0x7f;
                        lastCalories = FormatTransfer.lBytesToShort(oneCalories);
                    }

                    byte[] oneDistance = new byte[2];
                    System.arraycopy(realData, i+4, oneDistance,0,2);
                    if (oneDistance[1]>=0) {
                        oDistance = FormatTransfer.lBytesToShort(oneDistance)*10;
                        Log.d(date + "<--oDistance----->" + bytesToHexString(oneDistance) + ">----->" + oDistance);
                    } else {
                        oneDistance[1] &= 0x7f;
                        lastDistance = FormatTransfer.lBytesToShort(oneDistance);
                    }

                    if (flag == 1){
                        int total = lastSteps + lastCalories + lastDistance;
                    }
                    // The arrays passed here hold the masked bytes, so flagged and unflagged
                    // fields are stored the same way.
                    saveRecord(db, date, oneSteps, oneCalories, oneDistance);

                    cale.add(Calendar.MINUTE, -5);
                }
            } else if("P118".equals(currentType)){
                // P118 reads records from the back, so the last record gets the newest time. With
                // realLength 24, i takes 18 then 12.
                for (int i = realLength - 6; i >= 12; i -= 6) {
                    sendMessage(OPERATE_DATA_CURRENT, 1);
                    Log.d("I---------->" + i);
                    String date = Tools.defaultLongDateFormat(cale.getTime());

                    byte[] oneSteps = new byte[2];
                    System.arraycopy(realData, i, oneSteps,0,2);

                    if (oneSteps[1]<0) {
                        flag = 1;
                        oneSteps[1] &= 0x7f;
                        lastSteps = FormatTransfer.lBytesToShort(oneSteps);
                    } else {
                        flag = 0;
                        oSteps = FormatTransfer.lBytesToShort(oneSteps);
                        Log.d(date + "<--oStep--->" + bytesToHexString(oneSteps) + ">------->" + oSteps);

                    }

                    byte[] oneCalories = new byte[2];
                    System.arraycopy(realData, i+2, oneCalories,0,2);
                    if (oneCalories[1]>=0) {
                        oCalories = FormatTransfer.lBytesToShort(oneCalories);
                        Log.d(date + "<--oCalories---->" + bytesToHexString(oneCalories) + ">------>" + oCalories);

                    } else {
                        oneCalories[1] &= 0x7f;
                        lastCalories = FormatTransfer.lBytesToShort(oneCalories);
                    }

                    byte[] oneDistance = new byte[2];
                    System.arraycopy(realData, i+4, oneDistance,0,2);
                    if (oneDistance[1]>=0) {
                        oDistance = FormatTransfer.lBytesToShort(oneDistance)*10;
                        Log.d(date + "<--oDistance----->" + bytesToHexString(oneDistance) + ">----->" + oDistance);
                    } else {
                        oneDistance[1] &= 0x7f;
                        lastDistance = FormatTransfer.lBytesToShort(oneDistance);
                    }


                    if (flag == 1){
                        int total = lastSteps + lastCalories + lastDistance;
                    }
                    saveRecord(db, date, oneSteps, oneCalories, oneDistance);

                    cale.add(Calendar.MINUTE, -5);
                }
            }
            // The database is opened only when at least one record exists and is closed after both
            // loops.
            db.close();
        }
        // Success and the refresh broadcast, carrying today's date under "MSG", are sent even when
        // no record was saved.
        result = true;
        sendMessage(OPERATE_DATA_SUCCESS, 0);
        Intent intent = new Intent(ACTION_REFRESH);
        intent.putExtra("MSG", nowDate);
        mBleService.sendBroadcast(  intent );

        return result;
    }

    /**
     * Stores one 5-minute record. The flag bits are already cleared, and distance takes the ×10
     * scale of the total.
     */
    private void saveRecord(DatabaseHelper db, String date, byte[] steps, byte[] calories, byte[] distance) {
        // Each field is decoded by FormatTransfer.lBytesToShort, so each value is a signed 16-bit
        // number after the flag bit has been cleared.
        Map<String, String> map = new HashMap<String, String>();
        map.put("datetime", date);
        map.put("steps", FormatTransfer.lBytesToShort(steps) + "");
        map.put("calories", FormatTransfer.lBytesToShort(calories) + "");
        map.put("distance", FormatTransfer.lBytesToShort(distance) * 10 + "");
        db.insert("database_record_name", map);
    }

    /**
     * commit() writes the address under "address" in the "bluetooth" preferences synchronously
     * before returning.
     */
    protected synchronized void saveBluetooth(BluetoothDevice device) {
        mBleService.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit()
                .putString("address", device.getAddress()).commit();
    }

    /**
     * data[0] is read unsigned, 0..255, then clamped to 0..100. A raw 0xC8 (200) is stored as 100.
     */
    protected void processBatteryResult(byte[] data) {
        Log.d("processBatteryResult--------------->");
        if (data != null && data.length > 0){
            // Masking with 0xff keeps the value unsigned, so only the upper clamp can take effect.
            mQuantity = data[0] & 0xff;
            if (mQuantity > 100) {
                mQuantity = 100;
            }
            if (mQuantity <0){
                mQuantity = 0;
            }
            Intent intent = new Intent(ACTION_BATTERY);
            intent.putExtra("ID", mQuantity);
            mBleService.sendBroadcast(intent);
        }
    }

    protected void sendAlarmCommand() {
        byte[] command = new byte[16];
        int i = 0;

        command[i++] = (byte) 0x0A;
        command[i++] = (byte) 0x01;
        command[i++] = (byte) 0x00;


    }

    protected void sendEventCommand() {
    }

    protected void sendWearInfoCommand() {
    }

    /**
     * The command bytes are 0e 01 00, written to UUID_CHAR_INDICATE1. The device's 86 0 e 1 reply
     * ends the W240 sync through processClearDataWrite.
     */
    protected void sendClearCommand() {
        byte[] command = new byte[3];
        int i = 0;

        command[i++] = (byte) 0x0e;
        command[i++] = (byte) 0x01;
        command[i++] = (byte) 0x00;
        sendCommand(UUID_CHAR_INDICATE1, command);

    }

    /**
     * Writes 14 01 00, then disconnects and broadcasts ACTION_CLEAR_OK itself without waiting for
     * the device's reply.
     */
    protected void clearTest() {
        byte[] command = new byte[3];
        int i = 0;

        command[i++] = (byte) 0x14;
        command[i++] = (byte) 0x01;
        command[i++] = (byte) 0x00;
        sendCommand(UUID_CHAR_INDICATE1, command);
        BleService1.mLogList.add("send Clear Command--->");

        // Blocks the calling thread for 50 ms between the write and the disconnect; if
        // interrupted, it only prints the trace and goes on.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        disconnect();
        mBleService.sendBroadcast(new Intent(ACTION_CLEAR_OK));

    }


}

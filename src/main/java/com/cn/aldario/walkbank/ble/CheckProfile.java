/*
 * Routes each notified frame. During a sync its bytes are appended to controller.mCache; otherwise
 * the frame is reported to the handler as hex text.
 */
package com.cn.aldario.walkbank.ble;

import java.util.ArrayList;

/**
 * 20 字节的数据帧: 同步中是上传的数据, 否则是手环的用户资料
 */
public class CheckProfile {

    public static void processBleProfile(BleService1 bleService, BleController controller, byte[] data) {
        if (controller.mStatus == BleController.STATUS_DOING) {
            if (controller.mCache == null) {
                controller.mCache = new ArrayList<Byte>();
            }
            for (byte b : data) {
                controller.mCache.add(b);
            }
            // Reports the running total, not the frame size: starting empty, two 20-byte frames
            // report 20 and then 40.
            controller.sendMessage(BleController.RECEIVE_DATA_CURRENT, controller.mCache.size());
        } else {
            controller.sendMessage(BleController.WHAT_PROFILE_READ, controller.bytesToHexString(data));
        }
    }
}

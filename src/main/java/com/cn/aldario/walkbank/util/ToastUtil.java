/*
 * Shows short toasts from any thread by posting them to a main-looper handler.
 */
package com.cn.aldario.walkbank.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 短提示; 蓝牙回调不在主线程, 所以转到主线程显示
 */
public class ToastUtil {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ToastUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; the toast appears when the main thread runs the posted task.
     */
    public void getToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

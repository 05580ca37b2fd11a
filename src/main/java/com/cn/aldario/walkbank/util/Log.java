/*
 * Sends all app logging to android.util.Log under one tag; e logs the class's simple name as the
 * message, together with the stack trace.
 */
package com.cn.aldario.walkbank.util;

/**
 * 日志, 统一标签
 */
public class Log {
    private static final String TAG = "walkbank";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void v(String msg) {
        android.util.Log.v(TAG, msg);
    }

    public static void e(Class<?> clazz, Throwable e) {
        android.util.Log.e(TAG, clazz.getSimpleName(), e);
    }
}

/*
 * Wraps android.util.Log.d. The three int constants name log types.
 */
package com.im.imlogic.utils;

import android.util.Log;

/**
 * Debug logging, and the log types that pick the IM log folder.
 */
public class LvImLogs {
    public static final int CM_LogTypes_Nomarl = 0;
    public static final int CM_LogTypes_Connect = 1;
    public static final int CM_LogTypes_SendAck = 2;

    public static void d(Object tag, String msg) {
        // String.valueOf and + "" turn a null tag or message into "null" instead of passing null
        // to Log.
        Log.d(String.valueOf(tag), msg + "");
    }
}

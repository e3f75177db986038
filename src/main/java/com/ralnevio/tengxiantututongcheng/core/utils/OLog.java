/*
 * Sends debug-level messages to Android's Log under the caller's tag.
 */
package com.ralnevio.tengxiantututongcheng.core.utils;

import android.util.Log;

public class OLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

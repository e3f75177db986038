/*
 * Lets code with no context at hand show short toasts, through the application context that init
 * stores.
 */
package com.ralnevio.tengxiantututongcheng.core.ui;

import android.content.Context;
import android.widget.Toast;

public class ViewInject {

    private static Context appContext;

    /** Called by the app at start. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void toast(String text) {
        // Needs init to have run first; before it appContext is null.
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }
}

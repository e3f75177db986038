package com.ralnevio.tengxiantututongcheng;

import android.app.Application;

import com.ralnevio.tengxiantututongcheng.core.ui.ViewInject;

/**
 * The app: hands its context to ViewInject for toasts.
 */
public class AppContext extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ViewInject.init(this);
    }
}

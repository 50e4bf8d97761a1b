/*
 * Keeps the one Data model of the process. onCreate stores this instance and builds Data, so
 * getInstance gives null before that.
 */
package com.peldavo.peldavo;

import android.app.Application;

import com.peldavo.peldavo.data.Data;

public class PeldaVoApp extends Application {

    private static PeldaVoApp sInstance;
    private Data mData;

    public static PeldaVoApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mData = new Data(this);
    }

    public Data getPeldavoData() {
        return mData;
    }
}

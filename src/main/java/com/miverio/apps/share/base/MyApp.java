package com.miverio.apps.share.base;

import android.app.Application;
import android.content.Context;

/**
 * Holds the static helpers used across the app; they are built when the process starts, before any
 * activity or receiver runs.
 */
public class MyApp extends Application {

    private static MyApp instance;
    public static com.miverio.apps.share.util.ImageLoader apiClient;
    public static com.miverio.apps.share.util.BitmapCache serverConfig;
    public static com.miverio.apps.share.api.TaskExecutor appManager;
    public static AppSettings settings;

    public static Context getContext() {
        return instance;
    }

    /**
     * instance is set first because the constructors below read it through getContext().
     */
    public MyApp() {
        instance = this;
        serverConfig = new com.miverio.apps.share.util.BitmapCache(com.miverio.apps.share.util.Config.smallCacheLimit, com.miverio.apps.share.util.Config.largeCacheLimit);
        apiClient = new com.miverio.apps.share.util.ImageLoader(serverConfig, MyApp.getContext(), com.miverio.apps.share.util.Config.cacheTimeoutSeconds);
        appManager = new com.miverio.apps.share.api.TaskExecutor(MyApp.getContext());
        settings = new AppSettings();
    }
}

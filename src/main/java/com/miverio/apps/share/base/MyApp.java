/*
 * Application class that builds the objects shared across the app as static fields and exposes
 * itself as the global Context.
 */
package com.miverio.apps.share.base;

import android.app.Application;
import android.content.Context;

import com.miverio.apps.share.api.TaskExecutor;
import com.miverio.apps.share.util.BitmapCache;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.ImageLoader;

public class MyApp extends Application {

    private static MyApp instance;
    public static ImageLoader imageLoader;
    public static BitmapCache bitmapCache;
    public static TaskExecutor taskExecutor;
    public static AppSettings settings;

    public static Context getContext() {
        return instance;
    }

    public MyApp() {
        // This must be set first, because the constructors below read getContext(). Before this
        // runs, getContext returns null.
        instance = this;
        bitmapCache = new BitmapCache(Config.smallCacheLimit, Config.largeCacheLimit);
        imageLoader = new ImageLoader(bitmapCache, MyApp.getContext(), Config.cacheTimeoutSeconds);
        taskExecutor = new TaskExecutor(MyApp.getContext());
        settings = new AppSettings();
    }
}

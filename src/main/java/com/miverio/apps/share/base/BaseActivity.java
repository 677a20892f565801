/*
 * Base class for activities that host a FragmentNavigator; onPageChanged is an empty hook the
 * navigator calls after each switch, and a low-memory event trims the shared bitmap cache.
 */
package com.miverio.apps.share.base;

import android.app.Activity;
import android.util.Log;

public abstract class BaseActivity extends Activity {

    public FragmentNavigator navigator;


    public BaseActivity() {
    }


    public void onPageChanged(BaseFragment fragment, int fragments) {

    }

    @Override
    public void onLowMemory() {
        Log.i("BaseActivity", "OnLowMemory invoked");
        MyApp.bitmapCache.trimToSize(true);
        super.onLowMemory();
    }
}

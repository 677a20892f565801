/*
 * Shows pages as fragments inside the activity's contentLayout and keeps their history on the
 * FragmentManager back stack. Each back-stack entry is named with the JSON params of the fragment
 * it replaced. When the user goes back, paramsAt reads those params so applySettings can restore
 * that page's orientation and full-screen state before the pop. All public moves go through the
 * four-argument navigate, which also tells the activity about the page change and can pass a
 * result to the page being shown.
 */
package com.miverio.apps.share.base;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.util.SafeJsonObject;

public class FragmentNavigator {

    public static class FragmentTarget {

        public BaseFragment fragment;
        public Class<?> fragmentClass;

        public FragmentTarget(Class<?> fragmentClass, BaseFragment fragment) {
            this.fragment = fragment;
            this.fragmentClass = fragmentClass;
        }
    }

    private BaseActivity activity;
    private FragmentManager fragmentManager;
    private boolean fullScreen = false;
    private boolean landscape = false;
    /**
     * Set to true whenever applySettings changes the orientation or the full-screen flag.
     */
    private boolean changed = false;

    public FragmentNavigator(BaseActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
    }

    /**
     * Only changes the window when the wanted state differs from the state stored in the fields,
     * so showing two landscape pages in a row requests the orientation only once. Missing keys
     * count as "false".
     */
    private void applySettings(SafeJsonObject fragmentParams) {
        boolean toLandscape = fragmentParams.optString("landscape", "false").equals("true");
        boolean toFullScreen = fragmentParams.optString("fullScreen", "false").equals("true");
        if (!landscape && toLandscape) {
            landscape = true;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            changed = true;
        } else if (landscape && !toLandscape) {
            landscape = false;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            changed = true;
        }
        if (fullScreen && !toFullScreen) {
            fullScreen = false;
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attrs);
            changed = true;
        } else if (!fullScreen && toFullScreen) {
            fullScreen = true;
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
            changed = true;
        }
    }


    private void applySettings(BaseFragment current, SafeJsonObject fragmentParams) {
        applySettings(fragmentParams);
    }


    private void notifyPageChanged(BaseFragment current, BaseFragment next) {
        activity.onPageChanged(next, backStackCount());
    }


    /**
     * An offset of 1 means the top entry. If the stack holds fewer than offset entries, the result
     * is null. An offset of 0 asks for an index past the end, so the lookup throws, the exception
     * is caught, and the result is null. A name that does not parse also gives null.
     */
    public SafeJsonObject paramsAt(int offset) {
        SafeJsonObject fragmentParams = null;
        try {
            int count = fragmentManager.getBackStackEntryCount();
            if (count < offset)
                return null;
            String params = fragmentManager.getBackStackEntryAt(count - offset).getName();
            fragmentParams = new SafeJsonObject(params);
        } catch (Exception ignore) {
        }
        return fragmentParams;
    }

    public BaseFragment currentFragment() {
        return (BaseFragment) fragmentManager.findFragmentById(R.id.contentLayout);
    }


    public boolean navigate(FragmentTarget fragment) {
        return navigate(fragment, null, 0, true);
    }


    /**
     * The offset is counted from the bottom of the stack. With 3 entries, offset 1 pops 2 entries
     * and then replaces the page without pushing. Offset 4 pushes as usual. Offset 5 or more
     * returns false.
     */
    public boolean navigate(FragmentTarget fragment, int offset) {
        if (offset <= backStackCount()) {
            return navigate(fragment, null, backStackCount() - offset, false);
        }
        if (offset == backStackCount() + 1) {
            return navigate(fragment, null, 0, true);
        }
        return false;
    }


    /**
     * Returns false if any step throws, for example when the class cannot be instantiated.
     */
    public boolean navigate(FragmentTarget targetFragment, Object arguments, int pop, boolean pushToStack) {
        try {
            BaseFragment nextFragment = null;
            BaseFragment currentFragment = currentFragment();
            if (targetFragment == null)
                nextFragment = null;
            else if (targetFragment.fragment != null)
                nextFragment = targetFragment.fragment;
            else
                nextFragment = (BaseFragment) targetFragment.fragmentClass.newInstance();

            // When going back, the params come from the entry that is about to be popped, which
            // belongs to the page being returned to.
            applySettings(currentFragment, targetFragment != null ? nextFragment.params : paramsAt(pop));

            // The immediate pops run synchronously, so the fragment in contentLayout is already
            // the restored one when the else branch reads it below.
            for (int i = 0; i < pop; ++i)
                fragmentManager.popBackStackImmediate();

            if (nextFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.contentLayout, nextFragment);
                if (pushToStack && currentFragment != null)
                    transaction.addToBackStack(currentFragment.params.toString());
                transaction.commit();
            } else
                nextFragment = currentFragment();

            notifyPageChanged(currentFragment, nextFragment);

            // The result goes to the page being shown, with the page that was left as sender; this
            // is how popWithResult returns a value.
            if (arguments != null)
                nextFragment.onResult(currentFragment, arguments);

            return true;
        } catch (Exception ex) {
        }
        return false;
    }


    public boolean popWithResult(Object result) {
        return navigate(null, result, 1, false);
    }


    public int backStackCount() {
        return fragmentManager.getBackStackEntryCount();
    }


    public boolean pop() {
        return navigate(null, null, 1, false);
    }
}

/*
 * Base class for the fragments that FragmentNavigator swaps. It gives empty hooks for results, the
 * back key and the default button. Each fragment's params JSON is saved as a back-stack name and
 * read again when the user returns to it.
 */
package com.miverio.apps.share.base;

import android.app.Fragment;
import android.view.View;

import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

public abstract class BaseFragment extends Fragment {

    public boolean loaded = false;
    public String title;
    public boolean lockDrawer = false;
    public boolean showTitle = false;
    /**
     * Keys "landscape" and "fullScreen" set to "true" are read by FragmentNavigator.
     */
    public SafeJsonObject params = new SafeJsonObject();
    protected View rootView;

    public void onResult(BaseFragment sender, Object result) {

    }

    public boolean onBackPressed() {
        return false;
    }

    public void defaultButtonClick(View button) {

    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is hidden only while the view still exists; onDestroyView clears the
        // reference.
        if (rootView != null)
            ShareUtils.hideKeyboard(rootView, MyApp.getContext());
    }
}

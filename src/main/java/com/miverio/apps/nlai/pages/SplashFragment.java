/*
 * Shows a splash screen while the app settings are loaded on a background task from the bundled
 * main.json asset. The screen is held for at least about a second. Then it routes to the login
 * page when no token is stored, or to the research home when one is. If loading fails, a question
 * dialog offers a retry, which starts a new task, or exit, which finishes the activity.
 */
package com.miverio.apps.nlai.pages;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchHomeFragment;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Calendar;

public class SplashFragment extends BaseFragment {
    //helpers
    private LayoutInflater inflater;
    private BaseActivity activity;

    public SplashFragment() {
        title = "";
        lockDrawer = true;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_nlai_splash, container, false);
        this.inflater = inflater;
        // The activity is taken from the view's context. The background task uses it to read the
        // asset, and showResult uses it for the dialog and for navigation.
        activity = (BaseActivity)rootView.getContext();
        loadData();
        return rootView;
    }

    ///////////////////////////////////////
    /////////// network handlers
    ///////////////////////////////////////


    public void loadData () {
        SplashLoadTask task = new SplashLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    private class SplashLoadTask extends AsyncTask <String, Void, ApiException> {

        protected ApiException doInBackground(String... args) {
            return fetchMainData(args);
        }

        protected ApiException fetchMainData(String... args) {
            ApiException error = null;

            try {
                Calendar start = Calendar.getInstance();
                String mainJson = ShareUtils.readAssetText(activity, "main.json");
                // The asset text is wrapped as a response with status 200 and no error, so it
                // passes through the same check and settings path as a server reply.
                HttpClient.HttpResponse resp = new HttpClient.HttpResponse(mainJson, 200, null);
                if (resp.error != null && resp.body == null) {
                    throw new Exception("");
                }
                MyApp.settings.applyServerConfig(resp.body);
                long now = Calendar.getInstance().getTimeInMillis();
                // This pads the splash to one second. For example, if loading took 300 ms, it
                // sleeps 700 ms, and if loading took over a second, the value is negative and
                // there is no sleep.
                long miliseconds = 1000L - now + start.getTimeInMillis();
                if (miliseconds > 0) {
                    ShareUtils.sleepQuietly((int) miliseconds);
                }
            } catch (Exception e) {
                // Any failure, whether reading the asset or applying the config, ends with this
                // one message.
                return new ApiException("عدم امکان اتصال به اینترنت");
            }

            return error;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ApiException result) {
            showResult(result);
        }

        protected void showResult (ApiException result) {
            try {
                if (result != null) {
                    final ShareQuestionDialog dialog = new ShareQuestionDialog(activity);
                    dialog.showQuestion(result.getMessage(), "سعی مجدد", "خروج", false);
                    dialog.show();
                    // The listener is attached after show(). The choice is read only when the
                    // dialog closes.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            ShareQuestionDialog shareQuestionDialog = (ShareQuestionDialog) dialogInterface;
                            if (shareQuestionDialog.positiveClicked) {
                                // A new task is created because an AsyncTask instance can only be
                                // executed once.
                                SplashLoadTask task = new SplashLoadTask();
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                            } else {
                                ((Activity) rootView.getContext()).finish();
                            }
                        }});

                } else {
                    // A null token sends the user to login, and any stored token goes straight to
                    // the home page.
                    if (MyApp.settings.token == null) {
                        activity.navigator.navigate(new FragmentNavigator.FragmentTarget(LoginPage.class, null), 0);
                    } else {
                        activity.navigator.navigate(new FragmentNavigator.FragmentTarget(ResearchHomeFragment.class, null), 0);
                    }
                }
            } catch (Exception e) {}
        }
    }
}

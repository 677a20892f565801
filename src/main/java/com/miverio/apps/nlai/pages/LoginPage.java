/*
 * Runs a two-step phone login: the user enters a phone number and captcha to ask for an SMS code,
 * then enters that code to log in. codeStep decides which step the shared buttons and fields
 * serve, and setStep switches both the flag and the visible fields. Three background tasks call
 * the Authentication API. CaptchaLoadTask fetches a captcha id and image, SmsKeyRequestTask sends
 * phone, captcha text and captcha id, and LoginTask sends phone and SMS code, then stores id,
 * token and phone and moves to the research home. An SMS receiver, registered once RECEIVE_SMS is
 * granted, fills the code field with digits from incoming messages.
 */
package com.miverio.apps.nlai.pages;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchHomeFragment;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.base.ReceiverSms;
import com.miverio.apps.share.base.SmsListener;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

public class LoginPage extends BaseFragment implements SmsListener {

    /**
     * Read from the form on each button1 tap. Both SmsKeyRequestTask and LoginTask send it, and a
     * successful login also saves it.
     */
    private String phone;
    private String captcha;
    /**
     * Set by CaptchaLoadTask from the server response as a whole-number string and sent with the
     * SMS request.
     */
    private String captchaId;
    private String smsCode;
    /**
     * true while the user is requesting a code, false while entering the received one; button1's
     * action and the visible fields follow it.
     */
    private boolean codeStep = true;
    private LayoutInflater inflater;
    /**
     * Non-null once registered. It is kept so that a later request or a successful login can
     * unregister it.
     */
    private ReceiverSms smsReceiver = null;


    public LoginPage() {

        title = "ورود به سامانه";
        lockDrawer = true;
    }

    /**
     * In the request step the code field is hidden and both captcha parts show; in the login step
     * it is the other way round. The labels of both buttons change with the step.
     */
    private void setStep(boolean step) {
        codeStep = step;
        ((Button) rootView.findViewById(R.id.button1)).setText((step) ? "دریافت کد ورود" : "ورود");
        ((Button) rootView.findViewById(R.id.button2)).setText((step) ? "کد ورود را قبلا دریافت کرده ام" : "دریافت مجدد کد ورود");
        rootView.findViewById(R.id.parentEdit2).setVisibility((step) ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.parentEdit3).setVisibility((step) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.captcha).setVisibility((step) ? View.VISIBLE : View.GONE);
    }

    /**
     * Must run after rootView is inflated. It also starts a captcha load, so every view creation
     * asks the server for a fresh captcha.
     */
    public void bindControls() {
        rootView.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PMain) rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(
                        AboutFragment.class,
                        null));
            }
        });


        rootView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A visible progress bar means a task is still running, so the tap is dropped
                    // instead of sending another request.
                    if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) return;

                    phone = ((EditText) rootView.findViewById(R.id.edit1)).getText().toString();
                    // The captcha is read in both steps, but only SmsKeyRequestTask sends it.
                    captcha = ((EditText) rootView.findViewById(R.id.edit3)).getText().toString();
                    if (phone.length() == 0) {
                        ShareUtils.showMessage("لطفا شماره موبایل را وارد کنید", Config.MessageType.error);
                        return;
                    }
                    // Only the phone is checked before requesting a code; the captcha text is sent
                    // as typed, even when it is empty.
                    if (codeStep) {
                        startSmsRequest(true);
                    }
                    else {
                        smsCode = ((EditText) rootView.findViewById(R.id.edit2)).getText().toString();
                        if (smsCode.length() == 0) {
                            ShareUtils.showMessage("لطفا کد دریافتی را وارد کنید", Config.MessageType.error);
                            return;
                        }
                        else {
                            submitLogin();

                        }
                    }
                } catch (Exception ex) {
                    ShareUtils.showMessage("خطا در اجرای برنامه", Config.MessageType.error);
                }

            }
        });

        rootView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) return;

                    // Moves between the two steps without a server call, so a user who already has
                    // a code can go straight to entering it, or go back and request a new one.
                    if (codeStep) setStep(false);
                    else setStep(true);
                } catch (Exception ex) {
                    ShareUtils.showMessage("خطا در اجرای برنامه", Config.MessageType.error);
                }


            }
        });

        rootView.findViewById(R.id.captchaRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each retry starts a new CaptchaLoadTask, and whichever result arrives last sets
                // captchaId and the image.
                new CaptchaLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            }
        });

        new CaptchaLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Called through the listener set in startSmsRequest. For example, "Code: 12۳4" yields "1234".
     */
    @Override
    public void onSmsReceived(String text) {
        // Keep only Latin and Persian digits, then turn the Persian ones into Latin digits
        String retVal = "";
        while (text.length() > 0) {
            if (("0123456789" + "۰۱۲۳۴۵۶۷۸۹").contains(text.substring(0, 1))) {
                retVal += text.substring(0, 1);
            }
            text = text.substring(1);
        }
        retVal = retVal.replace("۰", "0").replace("۱", "1").replace("۲", "2").replace("۳", "3")
                .replace("۴", "4").replace("۵", "5").replace("۶", "6").replace("۷", "7").replace("۸", "8")
                .replace("۹", "9");

        // A message with no digits leaves whatever is already in the code field.
        if (retVal.length() > 0) ((EditText) rootView.findViewById(R.id.edit2)).setText(retVal);

    }

    /**
     * With initReceiver true, it first makes sure RECEIVE_SMS is granted on Android 6.0 and later.
     * If it is not, it asks and returns, and onRequestPermissionsResult calls back here to finish.
     * With false it skips the receiver and only sends the code request, which is the path taken
     * after the permission is denied.
     */
    public void startSmsRequest(boolean initReceiver) {
        if (initReceiver) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)) {

                    // The result is matched by permission name in onRequestPermissionsResult, not
                    // by this request code of 0.
                    requestPermissions(new String[] {Manifest.permission.RECEIVE_SMS},0);

                    return;
                }
            }

            // The platform's incoming-SMS broadcast action.
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filter.addCategory("android.intent.category.DEFAULT");
            // A receiver of an earlier request is let go before the new one takes its place.
            if (smsReceiver != null) ((BaseActivity) rootView.getContext()).unregisterReceiver(smsReceiver);
            smsReceiver = new ReceiverSms();
            smsReceiver.listener = this;
            ((BaseActivity) rootView.getContext()).registerReceiver(smsReceiver, filter);
        }

        // The code request goes out whether or not a receiver is registered.
        new SmsKeyRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    public void submitLogin() {
        new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is assigned before setStep and bindControls, because both look up their views
        // through it.
        rootView = inflater.inflate(R.layout.layout_nlai_login, container, false);

        this.inflater = inflater;

        setStep(true);
        bindControls();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a RECEIVE_SMS result is handled here. Either outcome still sends the code request,
        // but only a grant registers the receiver.
        if (permissions.length > 0 && permissions[0].equals(Manifest.permission.RECEIVE_SMS)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSmsRequest(true);
            }
            else {
                ShareUtils.showMessage("دریافت هوشمند غیر فعال شد", Config.MessageType.warning);
                startSmsRequest(false);
            }
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Sends the phone number and the typed SMS code, with an empty password, to the Login
     * section's signupForgot task. A successful response carries the user id and token.
     */
    private class LoginTask extends AsyncTask {
        Context context;
        ApiResult response;

        protected ApiException performLogin(String... urls) {
            ApiException error;
            try {
                SafeJsonObject data = new SafeJsonObject();
                data.json.put("phone", phone);
                data.json.put("smsKey", smsCode);
                data.json.put("password", "");

                // Kept in a field so that showLoginResult, on the main thread, can read id and
                // token from it.
                response = Api.request("Authentication", "Login", "signupForgot", data, context);
                error = response.error;
            } catch (Exception ex) {
                error = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return error;
        }

        protected void showLoginResult(ApiException error) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if (error != null) {
                    ShareUtils.showMessage(error.getMessage(), Config.MessageType.error);
                } else {

                    ShareUtils.showMessage("ارسال درخواست با موفقیت انجام شد.", Config.MessageType.success);
                    // id, token and phone go both to the in-memory settings and to the private
                    // "account" preferences, and commit writes them synchronously before
                    // navigation.
                    MyApp.settings.id = response.response.getString("id");
                    MyApp.settings.token = response.response.getString("token");
                    MyApp.settings.phone = phone;

                    SharedPreferences pref = MyApp.getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putString("token", MyApp.settings.token);
                    ed.putString("id", MyApp.settings.id);
                    ed.putString("phone", phone);
                    ed.commit();

                    // The SMS receiver is released before the page is left for the research home.
                    if (smsReceiver != null)
                        ((BaseActivity) rootView.getContext()).unregisterReceiver(smsReceiver);

                    ((PMain) rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(
                            ResearchHomeFragment.class,
                            null), 0);

                }
            } catch (Exception ex) {
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performLogin((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showLoginResult((ApiException) result);
        }

        @Override
        protected void onPreExecute() {
            context = rootView.getContext();
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends the phone number, captcha text and captchaId to requestSmsKey. On success the form
     * moves to the code step.
     */
    private class SmsKeyRequestTask extends AsyncTask {
        Context context;

        protected ApiException performSmsRequest(String... urls) {
            ApiException error;
            try {
                SafeJsonObject data = new SafeJsonObject();
                data.json.put("phone", phone);
                data.json.put("captcha", captcha);
                data.json.put("id", captchaId);

                ApiResult response = Api.request("Authentication", "Login", "requestSmsKey", data, context);
                error = response.error;
            } catch (Exception ex) {
                error = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return error;
        }

        protected void showSmsRequestResult(ApiException error) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if (error != null) {
                    ShareUtils.showMessage(error.getMessage(), Config.MessageType.error);
                } else {
                    ShareUtils.showMessage("درخواست با موفقیت ارسال شد.  کد ثبت نام به زودی ارسال می شود", Config.MessageType.success);
                    // Switches the form to the code-entry step, where the receiver, if registered,
                    // can fill the code field.
                    setStep(false);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performSmsRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSmsRequestResult((ApiException) result);
        }

        @Override
        protected void onPreExecute() {
            context = rootView.getContext();
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Asks the Captcha section to generate a captcha with an empty body, then loads its image by
     * the returned id.
     */
    private class CaptchaLoadTask extends AsyncTask {
        Context context;
        ApiResult response;

        protected ApiException fetchCaptcha(String... urls) {
            ApiException error;
            try {
                SafeJsonObject data = new SafeJsonObject();
                response = Api.request("Authentication",
                        "Captcha", "generate", data, context);
                error = response.error;
            } catch (Exception ex) {
                error = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return error;
        }

        protected void showCaptcha(ApiException error) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if (error != null) {
                    ShareUtils.showMessage(error.getMessage(), Config.MessageType.error);
                } else {
                    captchaId = response.response.getString("id");
                    // The id may come back in floating form. Parsing it as a double and casting it
                    // to int turns "42.0" into "42", and would truncate "42.7" to "42" as well.
                    captchaId = String.valueOf((int) Double.parseDouble(captchaId));

                    rootView.findViewById(R.id.captchaImage).setVisibility(View.VISIBLE);
                    // Fills the {module}, {section} and {task} placeholders of the settings' API
                    // URL template and appends the id, so id 42 gives a URL ending in "?id=42".
                    String url = MyApp.settings.urlApi
                            .replace("{module}", "Authentication")
                            .replace("{section}", "Captcha").replace("{task}", "getImage")
                            + "?id=" + captchaId ;

                    MyApp.imageLoader.loadImage(url, ((ImageView) rootView.findViewById(R.id.captchaImage)));
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCaptcha((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showCaptcha((ApiException) result);
        }

        @Override
        protected void onPreExecute() {
            // Captured on the main thread for Api.request. The progress bar shown here also blocks
            // both buttons until the captcha result arrives.
            context = rootView.getContext();
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }


}

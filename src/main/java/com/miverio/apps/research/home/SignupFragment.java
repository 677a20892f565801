/*
 * Collects a registration form and posts it to the server. Tapping OK starts a SubmitTask:
 * onPreExecute reads the agreement checkbox and shows the progress bar, and doInBackground reads
 * each tagged field through getFieldValue, builds a nested JSON body and posts it. onPostExecute
 * then turns the outcome into a dialog or, on success, navigates to SignupFinishFragment. Five
 * picker fields share the currentLayout, currentField and currentOptions state: a tap fills it and
 * opens a selector dialog, and the dialog's dismiss listener stores the chosen key in the layout
 * tag and its label in the field.
 */
package com.miverio.apps.research.home;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.RegistrationForm;
import com.miverio.apps.nlai.pages.SimpleTextSelectorDialog;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.FragmentNavigator.FragmentTarget;
import com.miverio.apps.share.base.KeyValue;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class SignupFragment extends BaseFragment {

    private RegistrationForm form = new RegistrationForm();
    /**
     * These three are set by each picker tap and read by that selector's dismiss listener; a later
     * tap overwrites them.
     */
    private TextInputLayout currentLayout = null;
    private Vector<KeyValue> currentOptions = null;
    private EditText currentField = null;
    /**
     * Kept from onCreateView so the picker dialogs can inflate their content.
     */
    private LayoutInflater inflater;
    private BaseActivity activity;

    public SignupFragment() {
        super();
        // setupViews puts this title in the header.
        title = "درخواست عضویت";
    }

    /**
     * Finds the EditText by its tag; TextInputLayout holds it in its input frame, so the frame's
     * parent is the layout. A hint containing
     * "*" marks the field required. The stars are stripped from the hint to build the error text,
     * so "Name*" becomes "Name".
     */
    private String getFieldValue(String fieldName) throws ApiException {
        // Fields are found by tag strings, which must match the keys submitForm passes in, such as
        // "firstName".
        EditText item = (EditText) rootView.findViewWithTag(fieldName);
        TextInputLayout layout = (TextInputLayout) item.getParent().getParent();
        String ret = item.getText().toString();
        // picker fields keep the selected key in the layout tag
        if (item.getId() == R.id.edit07)
            ret = (String) layout.getTag();
        if (item.getId() == R.id.edit12)
            ret = (String) layout.getTag();
        if (item.getId() == R.id.edit14)
            ret = (String) layout.getTag();
        if (item.getId() == R.id.edit17)
            ret = (String) layout.getTag();
        if (item.getId() == R.id.edit24)
            ret = (String) layout.getTag();
        // A picker that was never used leaves a null tag, which is treated as empty so the
        // required check below can still fire.
        if (ret == null)
            ret = "";
        String hint = layout.getHint().toString();
        if (hint.contains("*") && ret.length() == 0)
            throw new ApiException("فیلد (" + hint.replace("*", "") + ") اجباری می باشد.");
        return ret;
    }

    private class SubmitTask extends AsyncTask {

        /**
         * Captured in onPreExecute on the UI thread; handleResult needs it to show dialogs.
         */
        Context context;
        /**
         * Read from the checkbox in onPreExecute; when it is false, submitForm returns an error
         * without reading any field.
         */
        boolean agreed = false;
        /**
         * Set by submitForm, and parsed by handleResult only when submitForm returned no error.
         */
        HttpClient.HttpResponse response;

        /**
         * Returns null on success and the error to show otherwise; every exception is caught and
         * turned into an ApiException, so none leaves this method.
         */
        protected ApiException submitForm(String...params) {
            ApiException error = null;
            try {
                if (!agreed)
                    error = new ApiException("موافقت با شرایط آیین نامه اجباری می باشد");
                else {
                    SafeJsonObject json = new SafeJsonObject();
                    // birth date as year/month/day with zero-padded day and month
                    String day = getFieldValue("day");
                    // Example: day "5" becomes "05", while a two-character day is left as it is.
                    int len = day.length();
                    if (len == 1)
                        day = "0" + day;
                    String month = getFieldValue("month") + "/" + day;
                    // month now holds month/day, so length 4 means a one-character month: "3/05"
                    // becomes "03/05" while "12/05" stays. With year "2000" the result is
                    // "2000/03/05".
                    len = month.length();
                    if (len == 4)
                        month = "0" + month;
                    String birthDate = getFieldValue("year") + "/" + month;
                    json.json.put("mode", 1);
                    json.json.put("unitType", 14);
                    // getFieldValue throws on the first empty required field, which aborts the
                    // build; the catch below keeps that exception, and its message is what the
                    // user sees.
                    json.json.put("userName", getFieldValue("userName"));

                    // Personal data goes in a nested person object, and picker fields add their
                    // selected keys rather than their visible labels.
                    SafeJsonObject personJson = new SafeJsonObject();
                    personJson.json.put("nationality", getFieldValue("nationality"));
                    personJson.json.put("province", getFieldValue("province"));
                    personJson.json.put("birthDate", birthDate);
                    personJson.json.put("fatherName", getFieldValue("fatherName"));
                    personJson.json.put("firstName", getFieldValue("firstName"));
                    personJson.json.put("gender", getFieldValue("gender"));
                    personJson.json.put("lastName", getFieldValue("lastName"));
                    personJson.json.put("nationalCode", getFieldValue("nationalCode"));
                    personJson.json.put("idNumber", getFieldValue("idNumber"));
                    personJson.json.put("birthPlace", getFieldValue("birthPlace"));
                    personJson.json.put("issuePlace", getFieldValue("issuePlace"));
                    personJson.json.put("homePhone", getFieldValue("homePhone"));
                    personJson.json.put("mobile", getFieldValue("mobile"));
                    personJson.json.put("email", getFieldValue("email"));
                    personJson.json.put("educationalDegree", getFieldValue("educationalDegree"));
                    personJson.json.put("educationalSubject", getFieldValue("educationalSubject"));
                    personJson.json.put("educationalPlace", getFieldValue("educationalPlace"));
                    personJson.json.put("institute", getFieldValue("institute"));
                    personJson.json.put("job", getFieldValue("job"));
                    personJson.json.put("title", getFieldValue("title"));
                    personJson.json.put("city", getFieldValue("city"));
                    personJson.json.put("country", getFieldValue("country"));
                    personJson.json.put("address", getFieldValue("address"));
                    json.json.put("person", personJson.json);
                    Vector<KeyValue> headers = new Vector<>();
                    response = HttpClient.postJson(MyApp.settings.urlRegistration, headers, json.json, null);
                    // A transport error or a missing body is reported as a connection failure; the
                    // body's content is checked only later, in handleResult.
                    if (response.error == null && response.body != null)
                        error = null;
                    else
                        error = new ApiException("عدم امکان اتصال به سرور");
                }
            } catch (ApiException e) {
                error = e;
            } catch (Exception e) {
                // Any other exception, such as one from building the JSON, is reported as a server
                // content error.
                error = new ApiException("خطا در محتوای دریافتی از سرور");
            }
            return error;
        }

        /**
         * Runs on the UI thread. An exception while parsing or showing dialogs is said as a content
         * error.
         */
        protected void handleResult(ApiException error) {

            try {
                // Hiding the progress bar first also reopens the OK button's tap guard, even if
                // parsing below fails.
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if (error == null) {
                    SafeJsonObject json = new SafeJsonObject(response.body);
                    // A missing error key defaults to 10, which matches none of the branches below
                    // and keeps the default message; waitingDays defaults to "-".
                    long code = json.optLong("error", 10);
                    String waitingDays = json.optString("waitingDays", "-");
                    if (code == 0) {
                        String msg = "ثبت نام با موفقیت انجام شد. شما می توانید بعد از " + waitingDays + " روز کاری مراجعه نمایید";
                        ShareUtils.showMessageDialog(msg, context);
                        // On code 0 the success message includes waitingDays, and the finish
                        // screen is pushed with the navigator's current back-stack count.
                        activity.navigator.navigate(new FragmentTarget(SignupFinishFragment.class, null), activity.navigator.backStackCount());
                    } else {
                        // Codes 1 to 9 each get their own message; any other non-zero code keeps
                        // this default.
                        String msg = "خطای ناشناخته";
                        if (code == 1) msg = "خطای ناشناخته هنگام ثبت";
                        else if (code == 2) msg = "نام کاربری تکراری است";
                        else if (code == 3) msg = "کد ملی تکراری است";
                        else if (code == 4) msg = "یکی از فیلدهای تاریخ تولد نیست";
                        else if (code == 5) msg = "اطلاعات کاربر شامل نام، نام خانوادگی، نام پد و شماره شناسنامه تکراری است";
                        else if (code == 6) msg = "این کاربر قبلا در این واحد عضو شده است";
                        else if (code == 7) msg = "شماره پاسپورت تکراری است";
                        else if (code == 8) msg = "نام کاربر شامل حروفی غیر از مقادیر معتبر است";
                        else if (code == 9) msg = "رمز عبور شامل حروفی غیر از مقادیر معتبر است";
                        // Rejections from the server appear in a question dialog with a single
                        // confirm button, while submitForm errors use the plain message dialog
                        // below.
                        ShareQuestionDialog question = new ShareQuestionDialog(context);
                        question.showQuestion(msg, "تایید", "", true);
                        question.show();
                    }
                } else {
                    // Shows the agreement, required-field, connection or content error that
                    // submitForm produced.
                    ShareUtils.showMessageDialog(error.getMessage(), context);
                }
            } catch (Exception e) {
                ShareUtils.showMessage("خطا در محتوای دریافتی از سرور", Config.MessageType.error);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on a background thread; the returned error, or null, goes to onPostExecute.
            return submitForm((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ApiException)o);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the visible progress bar is what the OK
            // handler checks to ignore repeated taps.
            context = rootView.getContext();
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            agreed = ((CheckBox)rootView.findViewById(R.id.checkbox1)).isChecked();
        }
    }

    /**
     * Wires one picker row. The click handler picks the layout, field and option list by the
     * clicked view's id; only the five ids below open a selector, and any other id returns without
     * doing anything.
     */
    private void bindPicker(final int relativeId) {
        rootView.findViewById(relativeId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.relative07) {
                    currentLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayer07);
                    currentField = (EditText)rootView.findViewById(R.id.edit07);
                    currentOptions = MyApp.settings.monthList;
                } else if (v.getId() == R.id.relative12) {
                    currentLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayer12);
                    currentField = (EditText)rootView.findViewById(R.id.edit12);
                    currentOptions = MyApp.settings.genderList;
                } else if (v.getId() == R.id.relative14) {
                    currentLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayer14);
                    currentField = (EditText)rootView.findViewById(R.id.edit14);
                    currentOptions = MyApp.settings.nationalityList;
                } else if (v.getId() == R.id.relative17) {
                    currentLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayer17);
                    currentField = (EditText)rootView.findViewById(R.id.edit17);
                    currentOptions = MyApp.settings.educationList;
                } else if (v.getId() == R.id.relative24) {
                    currentLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayer24);
                    currentField = (EditText)rootView.findViewById(R.id.edit24);
                    currentOptions = MyApp.settings.provinceList;
                } else return;
                SimpleTextSelectorDialog selector = new SimpleTextSelectorDialog(activity);
                // The layout's hint becomes the heading of the selector dialog.
                selector.setup(inflater, currentOptions, currentLayout.getHint().toString());
                selector.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SimpleTextSelectorDialog selector = (SimpleTextSelectorDialog) dialog;
                        // Closing the dialog without a choice leaves selected null, so the earlier
                        // tag and text stay as they were.
                        if (selector.selected != null) {
                            // The key goes to the layout tag, where getFieldValue reads it back,
                            // and the visible label goes to the EditText.
                            currentLayout.setTag(selector.selected.key);
                            currentField.setText(selector.selected.value);
                        }
                    }
                });
                selector.show();
            }
        });
    }

    public void setupViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        rootView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a separate task on the shared pool; a tap while a request is
                // pending (progress bar shown) is ignored.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) return;
                // executeOnExecutor with the thread pool runs tasks in parallel instead of on
                // AsyncTask's default serial executor.
                new SubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            }
        });
        rootView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) rootView.getContext()).navigator.pop();
            }
        });
        rootView.findViewById(R.id.buttonCheckBox1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration document URL from the app settings.
                ShareUtils.openUrl(MyApp.settings.urlRegistrationPdf, activity);
            }
        });
        // These ids must match the branches in bindPicker and the edit ids checked in
        // getFieldValue; adding a picker means changing all three places.
        bindPicker(R.id.relative07);
        bindPicker(R.id.relative12);
        bindPicker(R.id.relative14);
        bindPicker(R.id.relative17);
        bindPicker(R.id.relative24);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_nlai_signup, container, false);
        this.inflater = inflater;
        // activity is used by the picker dialogs, the document link and navigation after success;
        // the views have to exist before setupViews wires them.
        activity = (BaseActivity) rootView.getContext();
        setupViews();
        return rootView;
    }

}

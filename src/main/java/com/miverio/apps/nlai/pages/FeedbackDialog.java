/*
 * Collects a name, email and comment in a non-cancelable dialog. It sends them, together with the
 * phone number held in the app settings, as one add call on the Common/Feedback endpoint. An
 * accepted OK tap starts a SubmitFeedbackTask, which copies the fields on the UI thread and sends
 * from a pool thread. Back on the UI thread, it either closes with a success message or asks
 * whether to retry, and a positive answer starts a new task.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;

/**
 * Same flow as CorrectionDialog, but the feedback is sent as a JSON object through Api.request.
 */
public class FeedbackDialog extends Dialog {

	public FeedbackDialog(Context context) {
		super(context);
	}

	/**
	 * Must be called once before the dialog is shown, since requestWindowFeature has to precede
	 * setContentView.
	 */
	public void setup() {


		setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nlai_dialog_feedback);
		setCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Starting hidden matters: the OK guard treats a visible progress bar as a send in flight.
		findViewById(R.id.progressBar1).setVisibility(ProgressBar.GONE);

		findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});

		findViewById(R.id.buttonOk).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// An AsyncTask runs only once, so every tap creates a new one; a tap while a
						// send is running (progress bar shown) is ignored.
						if (findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) return;
						SubmitFeedbackTask task = new SubmitFeedbackTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								"");
					}
				});
	}

	/**
	 * Returns the error, or null on success. response keeps the last ApiResult.
	 */
	private class SubmitFeedbackTask extends
			AsyncTask<String, String, ApiException> {
		Context context;
		String userName;
		String userEmail;
		String comment;
		ApiResult response;

		// returns null when the submission succeeded
		protected ApiException submitFeedback(String... args) {
			ApiException e = null;

			try {
				SafeJsonObject userObject = new SafeJsonObject();
				userObject.json.put("userName", userName);
				userObject.json.put("userEmail", userEmail);
				userObject.json.put("comment", comment);
				userObject.json.put("phone", MyApp.settings.phone);

				// Uses the context captured in onPreExecute, so the worker thread never calls
				// getContext itself.
				response = Api.request("Common",
						"Feedback", "add", userObject, context);

				e = response.error;
			} catch (Exception err2) {
				e = new ApiException("خطا در محتوای دریافتی از سرور");
			}

			return e;
		}

		protected void showResult(ApiException e) {
			try {
				// Hiding the progress bar also re-enables the OK button, because the click guard
				// checks its visibility.
				findViewById(R.id.progressBar1).setVisibility(ProgressBar.GONE);
				if (e != null) {
					final ShareQuestionDialog dialog = new ShareQuestionDialog(
							context);
					dialog.showQuestion(e.getMessage(), "سعی مجدد", "بازگشت",
							false);
					dialog.show();
					// The retry path starts a task directly without going through the OK guard.
					// Declining dismisses the feedback dialog itself, not only the question.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface m) {
							if (((ShareQuestionDialog) m).positiveClicked) {
								SubmitFeedbackTask task = new SubmitFeedbackTask();
								task.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, "");
							} else {
								dismiss();
							}
						}
					});
				} else {
					ShareUtils.showMessage("پیام شما ارسال شد",
							Config.MessageType.success);
					dismiss();
				}
			} catch (Exception e1) {
			}
		}

		@Override
		protected ApiException doInBackground(String... args) {
			return submitFeedback(args);
		}

		@Override
		protected void onPostExecute(ApiException e) {
			showResult(e);
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the fields and context
			// are copied here for the worker to use.
			this.context = getContext();
			findViewById(R.id.progressBar1).setVisibility(ProgressBar.VISIBLE);
			userName = ((EditText) findViewById(R.id.edit1)).getText()
					.toString();
			userEmail = ((EditText) findViewById(R.id.edit2)).getText()
					.toString();
			comment = ((EditText) findViewById(R.id.edit3)).getText()
					.toString();
		}
	}

}

/*
 * Collects a correction suggestion (name, email and free text) in a non-cancelable dialog and
 * posts it as a form to the correction URL from the app settings. The caller constructs the
 * dialog, calls setup, then shows it. Each OK tap starts a fresh SubmitCorrectionTask, which
 * copies the three fields and shows the progress bar on the UI thread and posts from a pool
 * thread. Back on the UI thread, it either closes with a success message or asks a retry question
 * whose positive answer starts another task.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.KeyValue;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class CorrectionDialog extends Dialog {

	private LayoutInflater layoutInflater;
	private String bookId;

	public CorrectionDialog(Context context) {
		super(context);
	}

	/**
	 * Must run once before the dialog is first shown, because requestWindowFeature has to come
	 * before setContentView creates the window content.
	 */
	public void setup(LayoutInflater layoutInflater, String bookId) {
		this.layoutInflater = layoutInflater;
		this.bookId = bookId;

		setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nlai_dialog_correction);
		// The back key and outside taps do not close the dialog. Only the close button, a
		// successful send, or declining the retry question does.
		setCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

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
						SubmitCorrectionTask task = new SubmitCorrectionTask();
						// The empty string argument is ignored, because the task reads its inputs
						// from the form in onPreExecute. The thread pool executor lets the task
						// run in parallel with other AsyncTasks instead of on the serial default
						// executor.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								"");
					}
				});
	}

	/**
	 * The result type is the error, with null meaning success. The String progress type is never
	 * published.
	 */
	private class SubmitCorrectionTask extends
			AsyncTask<String, String, ApiException> {
		Context context;
		String userName;
		String userEmail;
		String fullView;

		// returns null when the submission succeeded
		protected ApiException submitCorrection(String... args) {
			ApiException e = null;

			try {
				Vector<KeyValue> items = new Vector<KeyValue>();
				items.add(new KeyValue("userName", userName));
				items.add(new KeyValue("userEmail", userEmail));
				items.add(new KeyValue("submit", "save"));
				items.add(new KeyValue("fullView", fullView));

				HttpClient.HttpResponse response = HttpClient.postForm(
						MyApp.settings.urlCorrection, null, items, null);

				if (response.error != null || response.body == null) {
					e = new ApiException("عدم امکان اتصال به سرور");
				}

			} catch (Exception err2) {
				e = new ApiException("خطا در محتوای دریافتی از سرور");
			}

			return e;
		}

		/**
		 * Runs on the UI thread. Any exception while updating views is swallowed, so the dialog is
		 * simply left as it is.
		 */
		protected void showResult(ApiException e) {
			try {
				findViewById(R.id.progressBar1).setVisibility(ProgressBar.GONE);
				if (e != null) {
					final ShareQuestionDialog dialog = new ShareQuestionDialog(
							context);
					dialog.showQuestion(e.getMessage(), "سعی مجدد", "بازگشت",
							false);
					dialog.show();
					// A retry builds a new task because an AsyncTask instance can execute only
					// once. Declining calls this dialog's dismiss, which closes the correction
					// dialog itself, not just the question.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface m) {
							if (((ShareQuestionDialog) m).positiveClicked) {
								SubmitCorrectionTask task = new SubmitCorrectionTask();
								task.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, "");
							} else {
								dismiss();
							}
						}
					});
				} else {
					ShareUtils.showMessage("پیشنهاد شما ارسال گردید",
							Config.MessageType.success);
					dismiss();
				}
			} catch (Exception e1) {
			}
		}

		@Override
		protected ApiException doInBackground(String... args) {
			return submitCorrection(args);
		}

		@Override
		protected void onPostExecute(ApiException e) {
			showResult(e);
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so this is where the form
			// fields are safely copied for the worker.
			this.context = getContext();
			findViewById(R.id.progressBar1).setVisibility(ProgressBar.VISIBLE);
			userName = ((EditText) findViewById(R.id.edit1)).getText()
					.toString();
			userEmail = ((EditText) findViewById(R.id.edit2)).getText()
					.toString();
			fullView = ((EditText) findViewById(R.id.edit3)).getText()
					.toString();
		}
	}

}

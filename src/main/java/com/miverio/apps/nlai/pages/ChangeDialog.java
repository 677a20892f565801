/*
 * Lets a publisher or a researcher set a new state on a purchase request, with a required
 * description. setupDialog picks one of two layouts by isPublisher and wires whichever of the
 * buttons req1 to req6 that layout contains. Tapping one of them records its side, its state and
 * the description, and UpdateTask then sends these in the background to the publisher or the
 * research update action. Success closes the dialog without a message, while an error leaves it
 * open and shows the message.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

public class ChangeDialog extends Dialog implements View.OnClickListener {
	public String bookId;
	public String side;
	public String description;
	public String state;
	public boolean isPublisher;

	public ChangeDialog(Context context) {
		super(context);
	}
	/**
	 * Call this before show. The same isPublisher value later chooses the API action, so the
	 * layout and the endpoint always match.
	 */
	public void setupDialog(String bookId, boolean isPublisher){
		this.bookId = bookId;
		this.isPublisher = isPublisher;

		this.setTitle("");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(isPublisher){
			this.setContentView(R.layout.layout_nlai_dialog_buy_change_publisher);
		}else{
			this.setContentView(R.layout.layout_nlai_dialog_buy_change_research);
		}
		this.setCancelable(false);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeDialog.this.dismiss();
			}
		});
		// A layout may lack some of the six buttons, so each lookup is checked for null before the
		// listener is attached.
		if(this.findViewById(R.id.req1)!=null)this.findViewById(R.id.req1).setOnClickListener(this);
		if(this.findViewById(R.id.req2)!=null)this.findViewById(R.id.req2).setOnClickListener(this);
		if(this.findViewById(R.id.req3)!=null)this.findViewById(R.id.req3).setOnClickListener(this);
		if(this.findViewById(R.id.req4)!=null)this.findViewById(R.id.req4).setOnClickListener(this);
		if(this.findViewById(R.id.req5)!=null)this.findViewById(R.id.req5).setOnClickListener(this);
		if(this.findViewById(R.id.req6)!=null)this.findViewById(R.id.req6).setOnClickListener(this);
	}
	// Each state button carries its side in the tag and its state in the text
	@Override
	public void onClick(View v) {
		side=(String)v.getTag();
		// The description is read at tap time, so each press sends whatever text is in the box at
		// that moment.
		description=((EditText)(ChangeDialog.this.findViewById(R.id.edit1))).getText().toString();
		state=((TextView)v).getText().toString();
		new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
	}
	/**
	 * Reads side, description and state from the dialog's fields, which onClick sets just before
	 * starting the task. A null result means success.
	 */
	private class UpdateTask extends AsyncTask {
		Context context;
		@Override
		protected void onPreExecute() {
			// The dialog's context is captured on the UI thread for the API call made in the
			// background.
			context=ChangeDialog.this.getContext();
			ChangeDialog.this.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}

		protected ApiException sendUpdate(String... params) {
			ApiException result = null;

			try {
				// An empty description returns a validation error without contacting the server.
				if(description.length()==0                ){
					return new ApiException("لطفا فیلد توضیحات را تکمیل نمایید");
				}
				SafeJsonObject payload = new SafeJsonObject();
				payload.json.put("id", bookId);
				payload.json.put("side", side);
				payload.json.put("descr", description);
				payload.json.put("state", state);

				ApiResult request ;
				if(isPublisher){
					request=Api.request("Common", "Buy", "updatePublisher", payload, context);
				}else{
					request=Api.request("Common", "Buy", "updateResearch", payload, context);
				}
				// The API result's error is returned unchanged, so null means the update was
				// accepted.
				result = request.error;
			} catch (Exception ex) {
				// Any exception while building the payload or making the request becomes one
				// generic error message.
				result = new ApiException("خطا در محتوای دریافتی از سرور");
			}
			return result;
		}
		protected void onUpdateResult(ApiException result) {
			try {
				ChangeDialog.this.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				// On success the dialog simply closes, with no confirmation message.
				if(result == null){
					ChangeDialog.this.dismiss();
				}else{
					ShareUtils.showMessage(result.getMessage(), Config.MessageType.error);
				}
			} catch (Exception ex) {}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return sendUpdate((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onUpdateResult((ApiException)result);
		}
	}
}

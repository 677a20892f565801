/*
 * Collects a buyer's name, count, email and address for one book and submits them as a purchase
 * request. The caller creates the dialog, calls setupDialog with the book's name and id, and then
 * shows it. The OK button starts SubmitBuyTask, which reads the four fields on the UI thread,
 * looks up the book's publisher and posts the request in the background, then reports the outcome
 * on the UI thread. The dialog closes only through its close button or after a successful submit.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

public class BuyDialog extends Dialog {
	public Context context;
	public String bookId;
	public String bookName;
	public BuyDialog(Context context) {
		super(context);
		this.context = context;
	}
	/**
	 * Must run before show. The no-title feature has to be requested before setContentView, which
	 * Android requires, and the button lookups below only find views once the layout is set.
	 */
	public void setupDialog(String bookName, String id){
		this.bookId = id;
		this.bookName = bookName;

		this.setTitle("");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.layout_nlai_dialog_buy);

		// The back key and outside touches do nothing. ADJUST_RESIZE shrinks the window when the
		// keyboard opens, so the lower fields stay reachable.
		this.setCancelable(false);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BuyDialog.this.dismiss();
			}
		});
		findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The one-element array reaches doInBackground as the params array itself, so its
				// String[] cast holds; submitRequest never reads the contents.
				new SubmitBuyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});			
			}
		});

	}
	/**
	 * The background step returns null on success, and otherwise an ApiException carrying the
	 * message to show.
	 */
	private class SubmitBuyTask extends AsyncTask {
		String name,count,email,address;
		Context context;
		ApiResult request;
		@Override
		protected void onPreExecute() {
			BuyDialog.this.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			name=((EditText)(BuyDialog.this.findViewById(R.id.edit1))).getText().toString();
			count=((EditText)(BuyDialog.this.findViewById(R.id.edit2))).getText().toString();
			email=((EditText)(BuyDialog.this.findViewById(R.id.edit3))).getText().toString();
			address=((EditText)(BuyDialog.this.findViewById(R.id.edit4))).getText().toString();
		}

		protected ApiException submitRequest(String... params) {
			ApiException result = null;

			try {
				// Any empty field stops the request before a network call is made.
				if(name.length()==0 ||count.length()==0 ||email.length()==0 ||address.length()==0 ){
					return new ApiException("لطفا تمام فیلدها را تکمیل نمایید");
				}
				
				// The purchase request needs the publisher's membership number of this book
				HttpClient.HttpResponse pubidResponse=HttpClient.getAuthenticated(MyApp.settings.urlPublisherId.replace("{id}", bookId), null, null);
				// The {id} placeholder in the configured URL is replaced by bookId. A transport
				// error or a missing body ends with a connection message.
				if(pubidResponse.error!=null || pubidResponse.body==null){return new ApiException("عدم امکان اتصال به سرور");}
				String publisherId=new SafeJsonObject(pubidResponse.body).getString("fipaMembershipNo");
				// A membership number of "0" counts as no publisher, and the purchase request is
				// not sent.
				if(publisherId.equals("0")){
					return new ApiException("ناشر این محتوا یافت نشد");
				}
				// Names longer than 98 characters are cut to their first 95: a 120-character name
				// is sent as 95 characters, while a 98-character name goes unchanged.
				if(bookName.length()>98){bookName=bookName.substring(0,95);}
				SafeJsonObject payload = new SafeJsonObject();
				payload.json.put("name", name);
				payload.json.put("count", count);
				payload.json.put("email", email);
				payload.json.put("address", address);
				payload.json.put("bookId", bookId);
				payload.json.put("bookName",bookName);
				payload.json.put("publisherId", publisherId);
				payload.json.put("descr", "");

				request=Api.request("Common", "Buy", "add", payload, context);
				// The API result's error is passed on as is, so null here means the server
				// accepted the request.
				result= request.error;
			} catch (Exception ex) {
				// Any exception, such as unparsable JSON in the publisher response, becomes one
				// generic error message.
				result = new ApiException("خطا در محتوای دریافتی از سرور");
			}
			return result;
		}
		protected void onSubmitResult(ApiException result) {
			try {
				BuyDialog.this.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				// On error the dialog stays open with its fields intact, so the user can correct
				// them and resend.
				if(result!=null){
					ShareUtils.showMessage(result.getMessage(), Config.MessageType.error);
				}else{
					ShareUtils.showMessage("ارسال درخواست با موفقیت انجام شد.", Config.MessageType.success);
					BuyDialog.this.dismiss();
				}
			} catch (Exception ex) {}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return submitRequest((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSubmitResult((ApiException)result);
		}
	}
}

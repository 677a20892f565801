/*
 * Shows a question with two buttons in a dialog that the back key cannot dismiss. It records which
 * button closed it in positiveClicked or negativeClicked, for the caller to read afterwards.
 */
package com.miverio.apps.share.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;

public class ShareQuestionDialog extends Dialog {
	public boolean positiveClicked = false, negativeClicked = false;
	
	public ShareQuestionDialog(Context context) {
		super(context);
	}
	/**
	 * Looks up text1 in the installed layout, so it must be called after showQuestion, which sets
	 * the content view.
	 */
	public void setMessage(String text) {
		TextView t = (TextView)findViewById(R.id.text1);
		t.setText(text);
	}
	public void showQuestion(String question, String positiveButton, String negativeButton, boolean cancelable) {
		
		this.setTitle("");
		// Android requires requestWindowFeature before setContentView, so these two calls must
		// keep this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.layout_share_question);
		
		// The dialog is made non-cancelable whatever cancelable says; that flag only controls the
		// second button.
		this.setCancelable(false);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		

		TextView t = (TextView)findViewById(R.id.text2);
		t.setText(question);
		
		t = (TextView)findViewById(R.id.button1);
		// A null button label falls back to a fixed default text.
		t.setText(positiveButton == null ? "\u062a\u0627\u06cc\u06cc\u062f" : positiveButton);
		t = (TextView)findViewById(R.id.button2);
		t.setText(negativeButton == null ? "\u0628\u0627\u0632\u06af\u0634\u062a" : negativeButton);
		// cancelable set to true hides the second button with INVISIBLE, which keeps its space in
		// the layout.
		t.setVisibility(cancelable ? TextView.INVISIBLE : TextView.VISIBLE);
		
		
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				positiveClicked = true;
				dismiss();
			}
		});

		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				negativeClicked = true;
				dismiss();
			}
		});
		
	}
}

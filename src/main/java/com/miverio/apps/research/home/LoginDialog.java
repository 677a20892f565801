/*
 * Modal dialog that asks for a username and password. setupViews must be called to build the
 * untitled window that cannot be cancelled. OK copies both fields and Close sets username to null
 * before dismissing, so callers read the public fields after the dialog closes.
 */
package com.miverio.apps.research.home;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.miverio.apps.nlai.research.R;

public class LoginDialog extends Dialog {
	public String username = null;
	public String password = null;
	
	public LoginDialog(Context context) {
		super(context);
	}

	public void setupViews() {
    	this.setTitle("");
		// The no-title feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_nlai_dialog_login2);
        
        setCancelable(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				username = null;
				dismiss();
			}
			
		});
        findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				username = ((EditText)findViewById(R.id.editUsername)).getText().toString();
				password = ((EditText)findViewById(R.id.editPassword)).getText().toString();
				dismiss();
			}
			
		});
	}
}

/*
 * Asks for one line of search text in a non-cancelable dialog and hands it back through the public
 * result field. The caller reads result after dismissal: it holds the typed text, possibly empty,
 * after OK, and null after close.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.miverio.apps.nlai.research.R;

public class ListSearchDialog extends Dialog {

	private LayoutInflater inflater;

	/**
	 * Close resets this to null even on a reused dialog, so a stale answer from an earlier OK
	 * never survives a cancel.
	 */
	public String result = null;

	public ListSearchDialog(Context context) {
		super(context);
	}

	public void setup(LayoutInflater inflater) {
		this.inflater = inflater;

		setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nlai_dialog_list_search);
		setCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		findViewById(R.id.buttonOk).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						result = ((EditText) findViewById(R.id.edit1))
								.getText().toString();
						dismiss();
					}
				});

		findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						result = null;
						dismiss();
					}
				});

	}

}

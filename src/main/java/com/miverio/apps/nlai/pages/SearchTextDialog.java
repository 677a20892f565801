/*
 * Asks for search text plus one checkbox option in a non-cancelable dialog. OK copies both into
 * the public text and checked fields before dismissing. Close dismisses and leaves them unchanged,
 * so on a first use text is still null after a cancel, which callers can test after dismissal.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.miverio.apps.nlai.research.R;

public class SearchTextDialog extends Dialog {

	private LayoutInflater inflater;

	/**
	 * Stays null until OK is tapped; after OK it is never null, though it may be empty.
	 */
	public String text = null;
	public boolean checked = false;

	public SearchTextDialog(Context context) {
		super(context);
	}

	public void setup(LayoutInflater inflater) {
		this.inflater = inflater;

		setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nlai_dialog_search_text);
		setCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});

		findViewById(R.id.buttonOk).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						text = ((EditText) findViewById(R.id.edit1))
								.getText().toString();
						// The checkbox is sampled only on OK, so toggling it and then closing
						// leaves checked at its previous value.
						checked = ((CheckBox) findViewById(R.id.checkbox1)).isChecked();
						dismiss();
					}
				});

		// tapping anywhere on the holder toggles the checkbox
		findViewById(R.id.checkboxHolder).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						boolean ch = ((CheckBox) findViewById(R.id.checkbox1)).isChecked();
						((CheckBox) findViewById(R.id.checkbox1)).setChecked(!ch);
					}
				});

	}

}

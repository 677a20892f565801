package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.miverio.apps.nlai.research.R;

/**
 * Picks the operator (AND, OR or NOT) that joins a criterion to the one before it. The entry's
 * tag is the operator; selectedOperator stays null when the dialog is closed without a pick.
 */
public class OperatorPickerDialog extends Dialog {

	private LayoutInflater inflater;

	public String selectedOperator = null;

	public OperatorPickerDialog(Context context) {
		super(context);
	}

	private void bindEntry(int id) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedOperator = (String) v.getTag();
				dismiss();
			}
		});
	}

	public void setup(LayoutInflater inflater) {
		this.inflater = inflater;

		setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nlai_dialog_search_operator);
		setCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});

		bindEntry(R.id.id1);
		bindEntry(R.id.id2);
		bindEntry(R.id.id3);
	}

}

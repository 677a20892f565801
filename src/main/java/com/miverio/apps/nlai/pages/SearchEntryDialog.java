/*
 * Offers twelve fixed entries in a non-cancelable dialog. Tapping one stores that view's tag and
 * visible text in the public fields and dismisses. Close dismisses without touching them, so on a
 * first use a null selectedTag after dismissal means nothing was picked.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;

public class SearchEntryDialog extends Dialog {

	private LayoutInflater inflater;

	public String selectedTag = null;
	public String selectedText = null;

	public SearchEntryDialog(Context context) {
		super(context);
	}

	/**
	 * Each bound view must be a TextView whose tag is a String or unset (giving null); otherwise a
	 * cast in onClick throws.
	 */
	private void bindEntry(int id) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedTag = (String) v.getTag();
				selectedText = ((TextView) v).getText().toString();
				dismiss();
			}
		});
	}

	public void setup(LayoutInflater inflater) {
		this.inflater = inflater;

		setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nlai_dialog_search_entry);
		setCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});

		// Every one of the twelve ids must exist in this layout, or findViewById returns null and
		// bindEntry fails while setting the listener.
		bindEntry(R.id.id1);
		bindEntry(R.id.id2);
		bindEntry(R.id.id3);
		bindEntry(R.id.id4);
		bindEntry(R.id.id5);
		bindEntry(R.id.id6);
		bindEntry(R.id.id7);
		bindEntry(R.id.id8);
		bindEntry(R.id.id9);
		bindEntry(R.id.id10);
		bindEntry(R.id.id11);
		bindEntry(R.id.id12);
	}

}

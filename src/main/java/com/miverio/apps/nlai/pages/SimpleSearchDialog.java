/*
 * Turns a Bookmark passed to setup into a configured search. On OK it builds a query string from
 * the typed text and the entry's category, fills the entry's result and count URLs from templates
 * in the app settings, sets its title and dismisses. Close sets entry to null, so a non-null entry
 * after dismissal means a search was configured. The Bookmark is changed in place, so the caller's
 * own reference sees the new URLs.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.miverio.apps.nlai.marc.Bookmark;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.ShareUtils;

public class SimpleSearchDialog extends Dialog {

	private LayoutInflater inflater;
	public Bookmark entry = null;

	public SimpleSearchDialog(Context context) {
		super(context);
	}

	public void setup(LayoutInflater inflater, Bookmark entry) {
		this.inflater = inflater;
		this.entry = entry;

		setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nlai_dialog_simple_search);
		setCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		findViewById(R.id.buttonOk).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String searchText = ((EditText) findViewById(R.id.edit1))
								.getText().toString();

						// For example, typed text abc with categoryId 7 gives
						// ?searchText=abc&operator=AND&searchField1=12000&searchText1=7. With an
						// empty categoryId it gives only ?searchText=abc. categoryId must be
						// non-null.
						String searchParam = "?searchText=" + ShareUtils.urlEncode(searchText);

						// narrow the search with a second field when the entry has one
						if (entry.categoryId.length() > 0) {
							searchParam += "&operator=AND&searchField1=12000&searchText1=" + entry.categoryId; 
						}

						// Both templates get the same query string in place of {searchParam}, so
						// the result and count requests describe the same search.
						entry.searchUrl = MyApp.settings.urlSearchResult.replace("{searchParam}", searchParam);
						entry.countUrl = MyApp.settings.urlSearchCount.replace("{searchParam}", searchParam);
						entry.searchTitle = searchText;
						dismiss();
					}
				});

		findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						SimpleSearchDialog.this.entry = null;
						dismiss();
					}
				});

	}

}

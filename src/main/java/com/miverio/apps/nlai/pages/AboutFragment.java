/*
 * Shows an about page. The constructor sets the title, and onCreateView inflates the layout and
 * then calls populateViews, which puts the title into the header text and loads the about URL from
 * the shared app settings into a WebView. populateViews reads rootView, so it only works after
 * onCreateView has assigned it.
 */
package com.miverio.apps.nlai.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.MyApp;

public class AboutFragment extends BaseFragment {

	private LayoutInflater inflater;
	private BaseActivity host;

	public AboutFragment() {
		title = "درباره ما";
	}

	public void populateViews() {
		((TextView) rootView.findViewById(R.id.title)).setText(title);
		WebView webView = (WebView) rootView.findViewById(R.id.webView);
		webView.loadUrl(MyApp.settings.about);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.layout_nlai_about, container,
				false);
		this.inflater = inflater;
		this.host = (BaseActivity) rootView.getContext();

		populateViews();

		return rootView;
	}

}

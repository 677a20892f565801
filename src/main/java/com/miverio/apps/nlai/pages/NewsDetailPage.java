/*
 * Shows one news item under the page title: its date, its headline, its content rendered from HTML
 * and its image. The item must be set through newInstance before the view is created, because
 * onCreateView binds every view from newsItem at once.
 */
package com.miverio.apps.nlai.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.NewsItem;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.MyApp;

public class NewsDetailPage extends BaseFragment {
    /**
     * The item this page shows, set by newInstance and read by bindViews.
     */
    private NewsItem newsItem;

    private BaseActivity activity;

    private LayoutInflater inflater;


    public NewsDetailPage() {
        title = "متن خبر";
    }


    public static NewsDetailPage newInstance(NewsItem item) {
        NewsDetailPage fragment = new NewsDetailPage();
        fragment.newsItem = item;
        return fragment;
    }


    /**
     * R.id.title shows the page title, while the item's own title goes into R.id.titr. The date is
     * plain text, but the content is rendered as HTML.
     */
    public void bindViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        ((TextView) rootView.findViewById(R.id.date)).setText(newsItem.date);
        ((TextView) rootView.findViewById(R.id.titr)).setText(newsItem.title);
        ((TextView) rootView.findViewById(R.id.desc)).setText(Html.fromHtml(newsItem.content));
        MyApp.imageLoader.loadImage(newsItem.imageUrl, (ImageView) rootView.findViewById(R.id.image));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.layout_nlai_news, container, false);
        this.inflater = inflater;

        activity = (BaseActivity)rootView.getContext();

        bindViews();

        return rootView;
    }

}

/*
 * Shows a pull-to-refresh list of news items fetched from the settings' news URL, and opens a
 * detail page when a row is tapped. createView inflates the layout, wires the swipe listener and
 * the adapter, and starts a NewsLoadTask only while newsItems is still empty, so a rebuilt view
 * reuses items that were already loaded. NewsLoadTask parses the JSON array into its own results
 * vector on a background thread. Back on the main thread it hides the progress bar, stops the
 * refresh spinner and, on success, swaps newsItems for results and notifies NewsAdapter. The
 * progress bar's visibility works as a busy flag, so a swipe cannot start a second load.
 */
package com.miverio.apps.nlai.pages;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.NewsItem;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseView;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class HomeNewsPage extends BaseView {

    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    /**
     * Backing list for NewsAdapter. A finished load replaces it as a whole rather than appending
     * to it, and it lives on across createView calls, which is how a rebuilt view skips the fetch.
     */
    private Vector<NewsItem> newsItems=new Vector<>();

    public HomeNewsPage(String title) {
        this.title = title;
    }

    /**
     * Reads newsItems afresh on every call, so after the field is reassigned, notifyDataSetChanged
     * is enough for the list to show the new vector.
     */
    class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {

        public NewsAdapter() {
        }

        @Override
        public int getItemCount() {
            return newsItems.size();
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_nlai_home_news_item, parent, false);
            return new NewsViewHolder(v);
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, final int pos) {
            // An exception while binding, for example from a null field, is swallowed, and the row
            // keeps whatever its recycled views last showed rather than crashing the list.
            try {
                final NewsItem item = newsItems.get(pos);

                holder.subheadView.setText(item.description);
                holder.titleView.setText(item.title);
                // date has already been formatted by NewsLoadTask, or is empty when createDate
                // could not be read.
                holder.dateView.setText(Html.fromHtml(item.date));
                MyApp.imageLoader.loadImage(item.imageUrl, holder.imageView);

            } catch (Exception e) {
            }
        }

    }

    /**
     * Holds the four views of one row and makes the whole row clickable, so a tap anywhere on it
     * opens that item's detail page.
     */
    class NewsViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView subheadView;
        public TextView titleView;
        public TextView dateView;
        public ImageView imageView;

        public NewsViewHolder(View itemView) {
            super(itemView);
            subheadView = (TextView) itemView.findViewById(R.id.subhead);
            titleView = (TextView) itemView.findViewById(R.id.title);
            dateView = (TextView) itemView.findViewById(R.id.date);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
         }

         @Override
         public void onClick(View v) {

             // The clicked item is looked up by the index getAdapterPosition() returns.
             int position = getAdapterPosition();
             // The NewsItem object is handed to NewsDetailPage.newInstance and pushed through the
             // hosting BaseActivity's navigator.
             NewsItem newsItem = newsItems.get(position);
             ((BaseActivity) view.getContext()).navigator.navigate(
                     new FragmentNavigator.FragmentTarget(null,
                     NewsDetailPage.newInstance(newsItem)));


         }

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // view is the inherited field that the swipe listener, the load task and the row click
        // handler all read later.
        this.view = inflater.inflate(R.layout.layout_nlai_home_news, container, false);
        this.inflater = inflater;

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe1);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A visible progress bar means a load is already running, so the spinner
                        // is stopped and no second task starts.
                        if (view.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) {
                            ((SwipeRefreshLayout) view.findViewById(R.id.swipe1)).setRefreshing(false);
                            return;
                        }

                        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks
                        // instead of waiting in the default serial queue.
                        new NewsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                    }
                }
         );

        recyclerView = (RecyclerView) view.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        adapter = new NewsAdapter();
        recyclerView.setAdapter(adapter);

        // When items survive from an earlier load, no task will run to hide the progress bar, so
        // it is hidden here; otherwise the swipe listener would treat the page as busy forever.
        if (newsItems.size() == 0)
            new NewsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        else
            view.findViewById(R.id.progressBar1).setVisibility(View.GONE);

        return view;
    }



    /**
     * Fetches the news array from settings' urlNews off the main thread. Items collect in this
     * task's own results and reach newsItems only on success.
     */
    private class NewsLoadTask extends AsyncTask {
        Context context;
        /**
         * Filled only on the background thread and handed to newsItems in showResult only when
         * there is no error, so a failed or partly parsed load never reaches the list.
         */
        public Vector<NewsItem> results = new Vector<NewsItem>();

        protected ApiException loadNews(String... urls) {
            ApiException error;
            try {

                HttpClient.HttpResponse response = HttpClient.getAuthenticated(MyApp.settings.urlNews,  null, null);
                // A transport error or a missing body returns early with the connection error
                // message, and results stay empty.
                if (response.error != null || response.body == null) {
                    error = new ApiException("عدم امکان اتصال به سرور");
                    return error;
                }

                SafeJsonArray items = new SafeJsonArray(response.body);

                // Any exception while reading an element ends the loop, and the outer catch turns
                // the whole load into a content error.
                for (int i = 0; i < items.array.length(); i++) {

                    SafeJsonObject item = items.getObject(i);

                       NewsItem news = new NewsItem();
                        news.title = item.getString("title");
                        news.description = item.getString("description");
                        news.imageUrl = item.getString("image");
                        news.content = item.getString("content");
                        news.date = item.optString("createDate", "");
                        // createDate holds epoch milliseconds; show it as a Persian date
                        try {
                            Date date = new Date();
                            // A missing createDate leaves "", so Long.valueOf throws and only this
                            // item's date is blanked, without failing the item; a value such as
                            // "0" becomes the epoch start.
                            date.setTime(Long.valueOf(news.date));

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);

                            news.date = ShareUtils.toPersian(cal).formatDate();

                        } catch (Exception ex) {
                            news.date = "";
                        }

                        results.add(news);

                }

                error = null;
            } catch (Exception ex) {
                error = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return error;
        }

        /**
         * Runs on the main thread from onPostExecute. Exceptions, for example from views that are
         * no longer there, are swallowed so that a late result does not crash.
         */
        protected void showResult(ApiException error) {
            try {
                view.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                ((SwipeRefreshLayout) view.findViewById(R.id.swipe1)).setRefreshing(false);
                if (error != null) {
                    ShareUtils.showMessage(error.getMessage(), Config.MessageType.error);
                } else {
                    // The reference is taken over rather than copied, so from here on newsItems
                    // and this task's results are the same vector.
                    newsItems = results;
                    adapter.notifyDataSetChanged();

                }
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadNews((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiException) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the progress bar is already
            // visible when a swipe arriving during the load checks it.
            context = view.getContext();
            view.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }


}

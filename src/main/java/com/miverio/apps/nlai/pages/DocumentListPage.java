/*
 * Downloads two document lists, FIPA and FAPA, from URLs in the app settings and shows them merged
 * in one scrolling list with pull-to-refresh. A DocumentLoadTask fetches both lists into its own
 * vectors and swaps them into the page fields only when both fetches succeed. refreshItems then
 * rebuilds listItems, which the adapter was given in createView. Because the document fields
 * outlive the view, a recreated view reuses them when both lists are non-empty and starts a new
 * load otherwise.
 */
package com.miverio.apps.nlai.pages;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miverio.apps.nlai.marc.BiblioItem;
import com.miverio.apps.nlai.marc.ListEntry;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseView;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class DocumentListPage extends BaseView {

    public DocumentListPage(String title) {
        super();

        this.title = title;
    }

    private LayoutInflater inflater;
    private SearchAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * These two fields are replaced only by a successful load, so a failed refresh keeps the
     * previous documents on screen.
     */
    private Vector<BiblioItem> fapaDocuments = new Vector<BiblioItem>();
    private Vector<BiblioItem> fipaDocuments = new Vector<BiblioItem>();
    private Vector<ListEntry> listItems = new Vector<ListEntry>();

    /**
     * Rebuilds the list with FIPA entries first, then FAPA. listItems is cleared and refilled in
     * place, so the Vector handed to the adapter in createView stays the one being changed.
     */
    private void refreshItems() {
        view.findViewById(R.id.progressBar1).setVisibility(View.GONE);

        listItems.clear();

        for (int i = 0; i < fipaDocuments.size(); i++) {
            listItems.add(new ListEntry(ListEntry.ViewType.SearchResult, fipaDocuments.get(i)));
        }

        for (int i = 0; i < fapaDocuments.size(); i++) {
            listItems.add(new ListEntry(ListEntry.ViewType.SearchResult, fapaDocuments.get(i)));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        view = inflater.inflate(R.layout.layout_nlai_home_fipafapa, container, false);

        this.inflater = inflater;

        ((SwipeRefreshLayout)view.findViewById(R.id.swipe1)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A visible progress bar means a load is already running, so the pull only stops
                // the refresh spinner rather than starting a second task.
                if (view.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) {
                    ((SwipeRefreshLayout)view.findViewById(R.id.swipe1)).setRefreshing(false);
                }
                else
                    new DocumentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new SearchAdapter(listItems, null, (BaseActivity)view.getContext(), null);

        recyclerView = (RecyclerView)view.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Both lists must be non-empty to reuse cached results; if either is empty, for example
        // when the server returned no FAPA documents, every view creation triggers a new load.
        if (fipaDocuments.size() > 0 && fapaDocuments.size() > 0)
            refreshItems();
        else    // first time in this page
        {
            new DocumentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return view;
    }

    // Loads the FIPA and FAPA document lists from the server
    private class DocumentLoadTask extends AsyncTask<String, Void, ApiException> {

        /**
         * Results are collected here, not in the page fields, so a failure part-way leaves the
         * page's lists untouched.
         */
        public Vector<BiblioItem> fipaResults = new Vector<BiblioItem>();
        public Vector<BiblioItem> fapaResults = new Vector<BiblioItem>();

        Context context;

        @Override
        protected void onPreExecute() {
            context = view.getContext();

            view.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

        @Override
        protected ApiException doInBackground(String... params) {
            return loadDocuments(params);
        }

        @Override
        protected void onPostExecute(ApiException result) {
            showDocumentsResult(result);
        }

        protected ApiException loadDocuments(String... data) {
            ApiException ret = null;

            try {
                // A transport error or a missing body on either request aborts the whole load. If
                // FAPA fails after FIPA succeeded, neither list is replaced.
                HttpClient.HttpResponse response = HttpClient.getAuthenticated(MyApp.settings.urlFipaNews, null, null);
                if (response.error != null || response.body == null)
                    return new ApiException("عدم امکان اتصال به سرور");

                SafeJsonObject jsonSearch = new SafeJsonObject(response.body);
                SafeJsonArray docs = jsonSearch.optArray("documents");
                for (int i = 0; i < docs.array.length(); i++) {
                    SafeJsonObject o = docs.getObject(i);

                    BiblioItem item = new BiblioItem();
                    item.fillFrom(o);
                    // Each item is labelled with its source list's document type, after fillFrom,
                    // so the label overwrites whatever fillFrom set.
                    item.documentType = "فیپا";

                    fipaResults.add(item);

                }

                response = HttpClient.getAuthenticated(MyApp.settings.urlFapaNews, null, null);
                if (response.error != null || response.body == null)
                    return new ApiException("عدم امکان اتصال به سرور");

                jsonSearch = new SafeJsonObject(response.body);
                docs = jsonSearch.optArray("documents");
                for (int i = 0; i < docs.array.length(); i++) {
                    SafeJsonObject o = docs.getObject(i);

                    BiblioItem item = new BiblioItem();
                    item.fillFrom(o);
                    item.documentType = "فاپا";

                    fapaResults.add(item);

                }
            } catch (Exception e) {
                ret = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return ret;
        }

        /**
         * Clears both the progress bar and the swipe spinner before branching, so neither stays on
         * after an error.
         */
        protected void showDocumentsResult(ApiException result) {
            try {
                view.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                ((SwipeRefreshLayout)view.findViewById(R.id.swipe1)).setRefreshing(false);

                if (result != null) {
                    ShareUtils.showMessage(result.getMessage(), Config.MessageType.error);
                } else {
                    fipaDocuments = fipaResults;
                    fapaDocuments = fapaResults;

                    refreshItems();
                }
            } catch (Exception ex) {
                return;
            }

        }
    }
}

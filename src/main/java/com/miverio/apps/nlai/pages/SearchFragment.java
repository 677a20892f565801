/*
 * Shows a paged list of search results for the shared static query and lets the user change that
 * query through a simple dialog, an advanced search page or a browse list. setupViews wires the
 * swipe refresh, the floating button that toggles the search layer and the layer's three options,
 * and starts a first load if the list is empty. Each load runs on a background task. It first gets
 * a total count, either from query.countUrl or from the stored query.count, and then fetches a
 * page of 30 results starting at the task's offset. showResult adds that page to the items vector
 * and moves nextOffset on. While a load runs, the visible progress bar acts as the busy flag that
 * blocks refresh, the search button and loadMore.
 */
package com.miverio.apps.nlai.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.nlai.marc.Bookmark;
import com.miverio.apps.nlai.marc.BiblioItem;
import com.miverio.apps.nlai.marc.ListEntry;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class SearchFragment extends BaseFragment {
    /**
     * Shared by every instance and replaced by newInstance, onResult and the simple search dialog,
     * so whichever wrote it last is the query a load uses. It must be non-null before setupViews
     * runs.
     */
    public static Bookmark query = null;
    //data
    private Vector<ListEntry> items = new Vector<ListEntry>();
    /**
     * The adapter holds this same items vector, so showResult changes the list in place and then
     * calls adapter.setSearchResult.
     */
    private SearchAdapter adapter;
    //views
    private RecyclerView recyclerView;
    private FloatingActionButton searchButton = null;
    //helpers
    private LayoutInflater inflater;
    private SimpleSearchDialog searchDialog;
    /**
     * Index of the next result to fetch. showResult sets it to offset plus the size of the page
     * just received, so after a reload it equals the size of the first page.
     */
    private int nextOffset;

    /**
     * The query goes into the static field before the fragment exists, so every SearchFragment
     * instance, including ones already created, sees the new query.
     */
    public static SearchFragment newInstance (Bookmark query) {
        SearchFragment.query = query;
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    /**
     * This is only a placeholder title. setupViews replaces it with one that includes the category
     * name.
     */
    public SearchFragment() {
        title = "جستجو";
    }

    public void setupViews () {
        title = "جستجو در " + query.categoryName;
        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(title);
        rootView.findViewById(R.id.searchLayer).setVisibility(View.GONE);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        swipeLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load only stops the spinner, so two tasks never start
                // from the gesture. Otherwise reload fetches again from offset 0.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) {
                    ((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                } else {
                    reload();
                }
            }
        });

        searchButton = (FloatingActionButton) rootView.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a load is running. Otherwise each tap shows or hides the
                // search layer.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE) {
                    if (rootView.findViewById(R.id.searchLayer).getVisibility() == View.VISIBLE) {
                        rootView.findViewById(R.id.searchLayer).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.searchLayer).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        rootView.findViewById(R.id.searchSimple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.searchLayer).setVisibility(View.GONE);
                showSearchDialog();
            }
        });
        rootView.findViewById(R.id.searchAdvanced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.searchLayer).setVisibility(View.GONE);
                openAdvancedSearch();
            }
        });
        rootView.findViewById(R.id.searchList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.searchLayer).setVisibility(View.GONE);
                openSearchList();
            }
        });

        // The adapter gets the query as it is now. A later change of query reaches it through
        // setSearchResult in showResult.
        adapter = new SearchAdapter(items, query, (BaseActivity) rootView.getContext(), this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setAdapter(adapter);

        // items is a field, so it outlives a recreated view. Results already loaded are shown
        // again without a new request, and only an empty list starts a load.
        if (items.size() == 0) {
            reload();
        } else {
            rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        }

        // Tapping the layer outside its options hides it.
        rootView.findViewById(R.id.searchLayer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.searchLayer).setVisibility(View.GONE);
            }
        });
    }

    public void loadMore (int position) {
        // A page is fetched only while fewer than query.count results are loaded and the given
        // position equals nextOffset - 1. For example, after a first page of 30, nextOffset is 30
        // and only position 29 triggers the load that starts at offset 30. While a load runs, nextOffset is not yet
        // moved on, so a rebind of that row starts nothing.
        if (nextOffset < query.count && position == nextOffset - 1 && rootView.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE) {
            // The task continues from nextOffset. When it finishes, showResult appends the new
            // page without clearing the list.
            SearchLoadTask task = new SearchLoadTask();
            task.offset = nextOffset;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
    }

    @Override
    public void onResult(BaseFragment sender, Object param) {
        // Both branches replace the shared query and reload in the same way. A result from any
        // other sender, or one that is not a Bookmark, is ignored.
        if (sender instanceof AdvancedSearchFragment && param != null && param instanceof Bookmark) {
            SearchFragment.query = (Bookmark) param;
            reload();
        }
        if (sender instanceof BrowseSearchPage && param != null && param instanceof Bookmark) {
            SearchFragment.query = (Bookmark) param;
            reload();
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the search layer is open, back closes it and consumes the event. Returning false
        // leaves the back press to the caller.
        if (rootView.findViewById(R.id.searchLayer).getVisibility() == View.VISIBLE) {
            rootView.findViewById(R.id.searchLayer).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    ///////////////////////////////////////
    /////////// view handlers
    ///////////////////////////////////////

    public void reload () {
        // The task keeps its default offset of 0, so showResult clears the list and rebuilds it.
        // Old results stay on screen until the new page arrives. Unlike refresh and loadMore, this
        // does not check the progress bar.
        SearchLoadTask task = new SearchLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    public void showSearchDialog () {
        searchDialog = new SimpleSearchDialog(rootView.getContext());
        // The dialog gets a new Bookmark with only the category fields of the current query, so it
        // starts from the category and not from the current search.
        searchDialog.setup(inflater, new Bookmark(query.categoryId, query.categoryName, query.categoryAdditionalParam));
        searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SimpleSearchDialog resultDialog = (SimpleSearchDialog) dialogInterface;
                // A null entry means the dialog closed without a search, so the query stays the
                // same and nothing reloads.
                if (resultDialog.entry != null) {
                    query = resultDialog.entry;
                    reload();
                }
            }
        });
        searchDialog.show();
    }

    /**
     * The advanced page starts from the current category only. Its result comes back through
     * onResult.
     */
    public void openAdvancedSearch () {
        ((BaseActivity)rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, AdvancedSearchFragment.newInstance(new Bookmark(query.categoryId, query.categoryName, query.categoryAdditionalParam))));
    }

    /**
     * The browse list also starts from the category only, and its chosen Bookmark also comes back
     * through onResult.
     */
    public void openSearchList () {
        ((BaseActivity)rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BrowseSearchPage.create(new Bookmark(query.categoryId, query.categoryName, query.categoryAdditionalParam))));
    }

    ///////////////////////////////////////
    /////////// network handlers
    ///////////////////////////////////////

    private class SearchLoadTask extends AsyncTask <String, Void, ApiException> {
        Context context;
        /**
         * The total number of results, set in the background and copied into query.count by
         * showResult.
         */
        int count;
        /**
         * The page parsed on the background thread. It is kept apart from items, which is only
         * changed in showResult on the UI thread.
         */
        public Vector<BiblioItem> results = new Vector<BiblioItem>();
        /**
         * The first result index to request. 0 means a fresh search.
         */
        int offset = 0;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground. Showing the progress bar
            // here marks the fragment busy before any request starts.
            context = rootView.getContext();
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

        protected ApiException doInBackground(String... args) {
            return loadResults(args);
        }

        protected ApiException loadResults(String... args) {
            ApiException error = null;

            HttpClient.HttpResponse resp;
            try {
                String countUrl = query.countUrl;
                // Without a count URL, the total comes from query.count, such as the value a
                // previous showResult stored. Otherwise the count endpoint's "count" field is
                // parsed. A value that is not a number throws and ends in the content error below.
                if (countUrl == null) {
                    count = query.count;
                } else {
                    if (query.categoryAdditionalParam != null) {
                        countUrl += query.categoryAdditionalParam;
                    }
                    resp = HttpClient.getAuthenticated(countUrl, null, null);
                    if (resp.error != null || resp.body == null) {
                        return new ApiException("عدم امکان اتصال به سرور");
                    }
                    SafeJsonObject json = new SafeJsonObject(resp.body);
                    count = Integer.valueOf(json.getString("count"));
                }
                // A total of zero returns the no-records message before any page is requested, so
                // the current list stays as it is.
                if (count == 0) {
                    return new ApiException("هیچ رکوردی یافت نشد. لطفا از فارسی بودن کیبورد مطم\u064aن شوید");
                }
            } catch (Exception e) {
                ShareUtils.logError("load count", e);
                return new ApiException("خطا در محتوای دریافتی از سرور");
            }
            try {
                // For example, an offset of 30 gives searchUrl followed by "&pageSize=30&from=30",
                // with the additional category parameter added after it.
                String url = query.searchUrl + "&pageSize=30&from=" + String.valueOf(offset);
                if (query.categoryAdditionalParam != null) {
                    url += query.categoryAdditionalParam;
                }
                resp = HttpClient.getAuthenticated(url, null, null);
                if (resp.error != null || resp.body == null) {
                    return new ApiException("عدم امکان اتصال به سرور");
                }
                SafeJsonObject data = new SafeJsonObject(resp.body);
                // A page whose own count is "0" is reported the same way as an empty total.
                if (data.getString("count").equals("0")) {
                    return new ApiException("هیچ رکوردی یافت نشد. لطفا از فارسی بودن کیبورد مطم\u064aن شوید");
                }
                SafeJsonArray items = data.optArray("documents");
                for (int i = 0; i < items.array.length(); i++) {
                    BiblioItem item = new BiblioItem();
                    item.fillFrom(items.getObject(i));
                    results.add(item);
                }

            } catch (Exception e) {
                ShareUtils.logError("load data", e);
                return new ApiException("خطا در محتوای دریافتی از سرور");
            }

            // Any failure has already returned above, so null here tells showResult the load
            // succeeded.
            return error;
        }

        @Override
        protected void onPostExecute(ApiException result) {
            showResult(result);
        }

        protected void showResult (ApiException result) {
            try {
                // The progress bar is hidden first, so the busy flag clears on errors too.
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                ((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setRefreshing(false);

                // On error, items and nextOffset stay as they were, so a later refresh or scroll
                // can try again.
                if (result != null) {
                    ShareUtils.showMessage(result.getMessage(), Config.MessageType.error);
                } else {
                    // For example, an offset of 30 with 30 results gives nextOffset 60. Storing
                    // count keeps the bound in loadMore at the latest total.
                    nextOffset = offset + results.size();
                    query.count = count;
                    // A fresh search clears the list and adds a header entry. A SearchEmpty entry
                    // follows only when the first page is empty.
                    if (offset == 0) {
                        items.clear();
                        items.add(new ListEntry(ListEntry.ViewType.SearchHeader, null));
                        if (results.size() == 0) {
                            items.add(new ListEntry(ListEntry.ViewType.SearchEmpty, null));

                        }
                    }
                    for (int i = 0; i < results.size(); i++) {
                        items.add(new ListEntry(ListEntry.ViewType.SearchResult, results.get(i)));
                    }
                    // Any exception in this block is caught and ignored, so a failure partway
                    // through leaves the list partly updated and the adapter not told.
                    adapter.setSearchResult(query);
                }

            } catch (Exception e) {}
        }
    }

    ///////////////////////////////////////
    /////////// base view handlers
    ///////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_nlai_search, container, false);
        // The inflater is kept for showSearchDialog, which passes it to the dialog's setup.
        this.inflater = inflater;
        setupViews();
        return rootView;
    }
}

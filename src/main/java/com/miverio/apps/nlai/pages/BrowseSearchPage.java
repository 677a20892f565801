/*
 * Lets the user choose a search field and then a starting value through two dialogs, one after the
 * other. It then lists the index terms the server returns from that value onward and hands a
 * search for the tapped term back to the previous page. The Bookmark passed to create sits in a
 * static field, and the search, count and browse URLs built after the value is chosen are written
 * into it. LoadTermsTask fetches pages of terms on the thread pool and merges them into the terms
 * list on the main thread. A visible progress bar means a fetch is running, and refresh and paging
 * both check it.
 */
package com.miverio.apps.nlai.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.Bookmark;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class BrowseSearchPage extends BaseFragment {
    private RecyclerView recyclerView;
    private ResultAdapter adapter;
    private LayoutInflater inflater;

    /**
     * Static, so the latest create call decides which Bookmark every instance reads and writes. It
     * is dereferenced without a null check, so create must run before a value is chosen.
     */
    static private Bookmark searchState = null;

    /**
     * This value fills the {value} slot of searchUrlTemplate for the next request: the chosen
     * value on a fresh load, and the last listed term when paging.
     */
    private String lastTerm;
    /**
     * Browse URL from the settings with the field already filled and {value} still open. It stays
     * null until the value dialog returns a result.
     */
    private String searchUrlTemplate;
    private String searchField = null;
    private String searchFieldTitle = null;
    private String searchValue = null;

    /**
     * The terms the adapter shows, in server order. Only showLoadResult changes it, on the main
     * thread.
     */
    private Vector<String> terms = new Vector<>();

    public BrowseSearchPage() {
        this.title = "انتخاب مدخل جستجو";
    }

    /**
     * Stores the bookmark in the static field before building the page, so the new instance reads
     * it from there.
     */
    static public BrowseSearchPage create(Bookmark searchState) {
        BrowseSearchPage.searchState = searchState;
        return new BrowseSearchPage();
    }

    /**
     * Rebinding may reach the last row and start the next page, and bindText allows that only
     * while the bar is gone, so the bar must be hidden before notifyDataSetChanged.
     */
    private void hideProgress() {
        rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }


    /**
     * With no terms held, this starts the two-step choice. With terms already loaded, as when the
     * view is rebuilt for the same instance, it only shows them again.
     */
    public void setupViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull while a fetch is running only stops the spinner, so refresh never
                        // starts a second load alongside the first.
                        if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) {
                            ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                        } else
                            loadTerms(true);
                    }
                }
        );
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);
        if (terms.size() == 0) {
            SearchEntryBrowseDialog browseDialog = new SearchEntryBrowseDialog(rootView.getContext());
            browseDialog.setup(inflater);
            browseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SearchEntryBrowseDialog browseDialog = (SearchEntryBrowseDialog) dialog;
                    // If the field dialog closes without a choice, nothing else happens and the
                    // list stays empty.
                    if (browseDialog.selectedTag != null) {
                        searchField = browseDialog.selectedTag;
                        searchFieldTitle = browseDialog.selectedText;
                        final ListSearchDialog listDialog = new ListSearchDialog(rootView.getContext());
                        listDialog.setup(inflater);
                        listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ListSearchDialog dlg = (ListSearchDialog) dialog;
                                if (dlg.result != null) {
                                    searchValue = dlg.result;
                                    // Example: field tag T with category 5 gives
                                    // ?searchField=T&searchText={value}&operator=AND&searchField1=12000&searchText1=5&textType=P.
                                    // The {value} stays literal here and is filled later per
                                    // request or per tapped term.
                                    String searchParam = "?searchField=" + searchField + "&searchText={value}";
                                    if (BrowseSearchPage.searchState.categoryId.length() > 0)
                                        searchParam += "&operator=AND&searchField1=12000&searchText1=" + BrowseSearchPage.searchState.categoryId;
                                    searchParam += "&textType=P";
                                    // The settings templates take the parameter string at
                                    // {searchParam}. The search and count URLs keep {value} so
                                    // ResultHolder can fill it with the tapped term.
                                    BrowseSearchPage.searchState.searchUrl = MyApp.settings.urlSearchResult.replace("{searchParam}", searchParam);
                                    BrowseSearchPage.searchState.countUrl = MyApp.settings.urlSearchCount.replace("{searchParam}", searchParam);
                                    searchUrlTemplate = MyApp.settings.urlBrowse.replace("{searchParam}", searchParam);
                                    // lastTerm and browseUrl are set here as well, and
                                    // loadTerms(true) then sets them again from searchValue.
                                    lastTerm = searchValue;
                                    BrowseSearchPage.searchState.browseUrl = searchUrlTemplate.replace("{value}", ShareUtils.urlEncode(searchValue));
                                    loadTerms(true);
                                }
                            }

                        });
                        listDialog.show();
                    }
                }

            });
            browseDialog.show();
        }
        else
            hideProgress();
    }

    /**
     * clearFirst true replaces the list with a fresh first page; false appends the page that
     * follows the last listed term.
     */
    public void loadTerms(boolean clearFirst) {
        LoadTermsTask task = new LoadTermsTask();
        task.clearFirst = clearFirst;
        // executeOnExecutor runs onPreExecute at once on the calling thread, so the progress bar
        // is already visible when this returns.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    class ResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;

        public ResultHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int p = getAdapterPosition();
            String term = terms.get(p);
            // The {value} placeholder left in both URLs is filled with the tapped term, in a search
            // of its own that is handed back with popWithResult; searchState keeps the placeholders.
            Bookmark search = new Bookmark(searchState.categoryId, searchState.categoryName, searchState.categoryAdditionalParam);
            search.browseUrl = searchState.browseUrl;
            search.countUrl = searchState.countUrl.replace("{value}", ShareUtils.urlEncode(term));
            search.searchUrl = searchState.searchUrl.replace("{value}", ShareUtils.urlEncode(term));
            search.searchTitle = "مرور " + term + " در " + searchFieldTitle;
            ((BaseActivity) rootView.getContext()).navigator.popWithResult(search);
        }
    }

    class ResultAdapter extends RecyclerView.Adapter {
        public ResultAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            return terms.size();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindText((ResultHolder) holder, position);
        }

        public void bindText(ResultHolder holder, int position) {
            try {
                holder.titleView.setText(terms.get(position));
                // reaching the last row loads the next page, unless a load is still running
                if (position == terms.size() - 1 && rootView.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE) {
                    // onPreExecute shows the bar before this call returns, so rows bound right
                    // afterwards see it visible and start no second task.
                    LoadTermsTask task = new LoadTermsTask();
                    task.clearFirst = false;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
            } catch (Exception ex) {
            }
        }

        public ResultHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_nlai_browse_item, parent, false);
            return new ResultHolder(v);
        }
    }

    /**
     * Fills its own terms vector off the main thread and touches the page's list only in
     * showLoadResult. Inside this class the bare name terms means the task's vector;
     * BrowseSearchPage.this.terms is the page's list.
     */
    private class LoadTermsTask extends AsyncTask<String, Object, ApiException> {
        Context context;
        public boolean clearFirst = false;
        public Vector<String> terms = new Vector<>();

        @Override
        protected ApiException doInBackground(String... params) {
            return loadTerms(params);
        }

        @Override
        protected void onPostExecute(ApiException result) {
            showLoadResult(result);
        }

        @Override
        protected void onPreExecute() {
            context = BrowseSearchPage.this.rootView.getContext();
            BrowseSearchPage.this.rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

        /**
         * Runs on a pool thread. Any exception here becomes an ApiException with a fixed message
         * instead of reaching the caller.
         */
        protected ApiException loadTerms(String... params) {
            try {
                // A reload from scratch starts again from the value chosen in the dialog. Otherwise,
                // with terms already listed, the request continues from the last one.
                if (clearFirst)
                    BrowseSearchPage.this.lastTerm = searchValue;
                else if (BrowseSearchPage.this.terms.size() > 0)
                    BrowseSearchPage.this.lastTerm = BrowseSearchPage.this.terms.get(BrowseSearchPage.this.terms.size() - 1);
                searchState.browseUrl = searchUrlTemplate.replace("{value}", ShareUtils.urlEncode(lastTerm));
                // Example: paging after the term k asks for the page that starts at k, so k comes
                // back as its first entry and showLoadResult drops it.
                HttpClient.HttpResponse res = HttpClient.getAuthenticated(searchState.browseUrl + "&pageSize=30", null, null);
                // A transport error or an empty body gives a connection message, and no parsing is
                // attempted.
                if (res.error != null || res.body == null)
                    return new ApiException("عدم امکان اتصال به سرور");
                SafeJsonArray items = new SafeJsonArray(res.body);
                for (int i = 0; i < items.array.length(); i++) {
                    String term = items.getObject(i).getString("term");
                    terms.add(term);
                }
                return null;
            } catch (Exception ex) {
                return new ApiException("خطا در محتوای دریافتی از سرور");
            }
        }

        /**
         * Runs on the main thread once the fetch ends, whether it failed or not, and always clears
         * both the bar and the refresh spinner first.
         */
        protected void showLoadResult(final ApiException ex) {
            try {
                BrowseSearchPage.this.rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                if (ex != null) {
                    ShareUtils.showMessage(ex.getMessage(), Config.MessageType.error);
                } else {
                    // Example: the list holds 30 terms ending in k and the page returns k, l, m,
                    // so only l and m are appended. On a clear load the list is emptied first, the
                    // start index becomes 0 and every returned term is kept.
                    if (clearFirst)
                        BrowseSearchPage.this.terms.clear();
                    // a following page starts with the last term already listed, so its first entry is skipped
                    for (int index = BrowseSearchPage.this.terms.size() > 0 ? 1: 0; index < terms.size(); index++)
                        BrowseSearchPage.this.terms.add(terms.get(index));
                    // A following page that brings only the last term again ends the list;
                    // rebinding then would ask for that page again and again.
                    if (clearFirst || terms.size() > 1) hideProgress();
                    else BrowseSearchPage.this.rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                }
            } catch (Exception ex2) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is stored before setupViews because both dialogs it opens take it in their
        // setup.
        rootView = inflater.inflate(R.layout.layout_nlai_browse, container, false);
        this.inflater = inflater;
        setupViews();
        return rootView;
    }
}

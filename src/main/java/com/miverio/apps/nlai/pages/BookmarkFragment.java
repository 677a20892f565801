/*
 * Shows the user's saved searches, saved browses or saved records in a RecyclerView, depending on
 * the mode flags set by newInstance. LoadBookmarksTask reads the key list from the "bookmark"
 * preferences on a background thread and builds one Facet per key into its own vector. On the UI
 * thread it swaps that vector into bookmarks and refreshes the adapter. The adapter shows a single
 * placeholder row when the list is empty; otherwise each holder opens or deletes its entry when
 * tapped. Swipe-to-refresh reruns the same task unless a load is already showing its progress bar.
 */
package com.miverio.apps.nlai.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.BiblioItem;
import com.miverio.apps.nlai.marc.Bookmark;
import com.miverio.apps.nlai.marc.Facet;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class BookmarkFragment extends BaseFragment {

    /**
     * The mode of this page, set by newInstance and read later in bindViews and the adapter.
     */
    private boolean searchMode = false;
    /**
     * When both flags are true, search mode wins, because searchMode is always tested first.
     */
    private boolean browseMode = false;

    public BookmarkFragment() {
        title = "";
    }

    /**
     * The flags must be set before onCreateView, because bindViews reads them to pick the title
     * and the load task reads them to pick the preference key.
     */
    public static BookmarkFragment newInstance(boolean isSearchMode, boolean isBrowseMode) {
        BookmarkFragment fragment = new BookmarkFragment();
        fragment.searchMode = isSearchMode;
        fragment.browseMode = isBrowseMode;
        return fragment;
    }

    private RecyclerView bookmarkList;
    private BookmarkAdapter adapter;
    private LayoutInflater inflater;
    private Vector<Facet> bookmarks = new Vector<>();
    private BaseActivity host;
    /**
     * Becomes true once a load finishes, whether or not it succeeded; until then the placeholder
     * keeps its "no data" view invisible, so an empty list is not reported while loading.
     */
    private boolean loaded = false;

    public void bindViews() {
        // Once the user has closed the hint, it stays hidden on later visits, because the button
        // below stores hintBookmarkClose as true.
        if (MyApp.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("hintBookmarkClose", false))
            rootView.findViewById(R.id.hint).setVisibility(View.GONE);
        rootView.findViewById(R.id.buttonHint).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rootView.findViewById(R.id.hint).setVisibility(View.GONE);
                SharedPreferences.Editor editor = MyApp.getContext().getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                editor.putBoolean("hintBookmarkClose", true);
                editor.commit();
            }
        });

        if (searchMode)
            title = "جستجوهای برگزیده من";
        else if (browseMode)
            title = "مرورهای برگزیده من";
        else
            title = "فراداده های برگزیده من";

        ((TextView)rootView.findViewById(R.id.title)).setText(title);

        ((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar is visible while a load runs (set in onPreExecute, cleared in
                // showResult), so a swipe during a load only stops the refresh spinner instead of
                // starting a second task.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE)
                    ((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                else
                    new LoadBookmarksTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{""});
            }
        });

        bookmarkList = (RecyclerView)rootView.findViewById(R.id.listView1);
        bookmarkList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        adapter = new BookmarkAdapter();
        bookmarkList.setAdapter(adapter);

        // Runs on the thread pool executor, so this load does not wait behind other AsyncTasks on
        // the default serial executor.
        new LoadBookmarksTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{""});
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_nlai_bookmark, container, false);
        this.inflater = inflater;
        host = (BaseActivity)rootView.getContext();
        bindViews();
        return rootView;
    }


    class BookmarkAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // An empty list still reports one item so that the placeholder row can be shown; for
            // example, 0 bookmarks give 1 item, 3 give 3.
            return bookmarks.size() == 0 ? 1 : bookmarks.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the placeholder, 1 a saved search or browse, 2 a saved record; while the
            // list is non-empty, all rows share one type.
            return bookmarks.size() == 0 ? 0 : ((searchMode || browseMode) ? 1 : 2);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((BookmarkHolder)viewHolder, position);
        }

        public void bindHolder(BookmarkHolder holder, int position) {
            try {
                // holder.viewType, not the position, selects which fields to fill, and it matches
                // the layout chosen in createHolder.
                if (holder.viewType == 0)
                    holder.itemView.findViewById(R.id.noData).setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
                else if (holder.viewType == 1) {
                    Facet f = bookmarks.get(position);
                    // Search and browse rows put the category name in the code field and the
                    // search title in the title field, while record rows put the id in the title
                    // field and the record title in the code field.
                    holder.codeView.setText(f.search.categoryName);
                    holder.titleView.setText(f.search.searchTitle);
                    holder.dateView.setText(f.date);
                }
                else {
                    Facet f = bookmarks.get(position);
                    holder.titleView.setText(f.id);
                    holder.dateView.setText(f.date);
                    holder.codeView.setText(f.title);
                }
            }
            catch (Exception x) {}
        }

        public BookmarkHolder createHolder(ViewGroup parent, int viewType) {
            View item = (viewType == 0 ? LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_bookmark_empty, parent, false) :
                    (viewType == 1 ? LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_bookmark_item_search, parent, false) :
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_bookmark_item_book, parent, false)));
            return new BookmarkHolder(item, viewType);
        }
    }

    class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Read at click time so the index matches the current list after earlier deletions
            // have shifted rows.
            final int position = getAdapterPosition();
            // Clicks on the placeholder row are ignored.
            if (viewType != 0) {
                if (viewType == 1) {
                    Facet selected = bookmarks.get(position);
                    if (view.getId() == R.id.buttonDelete) {
                        // After toggling, the entry is dropped from the in-memory list so the row
                        // disappears without a reload; when the last row goes, the count falls
                        // back to 1 and the placeholder appears.
                        selected.search.toggleBookmark();
                        bookmarks.removeElementAt(position);
                        adapter.notifyDataSetChanged();
                    } else
                        ((BaseActivity)rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, SearchFragment.newInstance(selected.search)));
                } else {
                    Facet selected = bookmarks.get(position);
                    // Only the record id and title are copied from the facet into a new
                    // BiblioItem, which is then used either to toggle its saved state or to open
                    // the record.
                    BiblioItem item = new BiblioItem();
                    item.recordId = selected.id;
                    item.title = selected.title;
                    if (view.getId() == R.id.buttonDelete) {
                        item.toggleSaved();
                        bookmarks.removeElementAt(position);
                        adapter.notifyDataSetChanged();
                    } else
                        item.openDocument(host);
                }
            }
        }

        public TextView titleView;
        public TextView codeView;
        public TextView dateView;
        public int viewType;

        public BookmarkHolder(View view, int viewType) {
            super(view);
            titleView = (TextView)view.findViewById(R.id.title);
            codeView = (TextView)view.findViewById(R.id.code);
            dateView = (TextView)view.findViewById(R.id.date);
            this.viewType = viewType;
            view.setOnClickListener(this);
            // Only item rows have a delete button; the placeholder gets just the row-level
            // listener, which onClick ignores.
            if (viewType == 1 || viewType == 2)
                view.findViewById(R.id.buttonDelete).setOnClickListener(this);
        }

    }

    private class LoadBookmarksTask extends AsyncTask {
        /**
         * Filled on the background thread and handed to the adapter only in showResult, so the
         * list the adapter reads is never changed off the UI thread.
         */
        public Vector<Facet> results = new Vector<>();
        Context context;

        protected ApiException loadBookmarks(String... params) {
            try {
                SharedPreferences reader = MyApp.getContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE);
                // Keys are stored as "<key><key>..."
                String response = searchMode ? reader.getString("search", "") : (browseMode ? reader.getString("browse", "") : reader.getString("books", ""));
                // Splitting on "><" leaves brackets only on the first and last pieces, which the
                // next line strips: "<a><b>" gives "<a" and "b>", then "a" and "b". A missing or
                // empty value gives one empty piece, which the length check skips.
                String[] parts = response.split("><");
                for(int i=0; i<parts.length; i++) {
                    parts[i] = parts[i].replace("<", "").replace(">", "");
                    if (parts[i].length() != 0) {
                        if (searchMode || browseMode) {
                            Bookmark bookmark = new Bookmark(parts[i]);
                            Facet f = new Facet();
                            f.search = bookmark;
                            f.date = bookmark.date.formatDate();
                            f.id = parts[i];
                            // Inserting at index 0 reverses the stored order, so the key stored
                            // last is listed first.
                            results.insertElementAt(f, 0);
                        }
                        else {
                            Facet f = new Facet();
                            // Record titles and dates are kept under separate keys, formed from
                            // the id followed by "-title" and "-date", and default to an empty
                            // string when absent.
                            f.title = reader.getString(parts[i] + "-title", "");
                            f.date = reader.getString(parts[i] + "-date", "");
                            f.id = parts[i];
                            results.insertElementAt(f, 0);
                        }
                    }
                }
                return null;
            }
            catch (Exception x) {
                return new ApiException("خطا در اطلاعات ذخیره شده");
            }
        }

        protected void showResult(ApiException t) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                loaded = true;
                ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                if (t == null) {
                    // On success the old list is replaced whole by results before the adapter is
                    // notified.
                    bookmarks = results;
                    adapter.notifyDataSetChanged();
                } else
                    ShareUtils.showMessage(t.getMessage(), Config.MessageType.error);
            }
            catch (Exception x) {}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String array passed to executeOnExecutor arrives here as params; loadBookmarks
            // does not use its contents.
            return loadBookmarks((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiException)result);
        }

        @Override
        protected void onPreExecute() {
            context = rootView.getContext();
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

    }
}

/*
 * Shows the member's reservations in a RecyclerView inside a SwipeRefreshLayout. setupViews wires
 * the refresh gesture, attaches a ReserveAdapter and starts a ReserveLoadTask. Each task fetches
 * the list for settings.loanMembershipNo on a background thread; on success it replaces the
 * fragment's reservations vector and notifies the adapter. The adapter reads that shared vector
 * for its count, view types and binding, and shows one placeholder row when the vector is empty.
 * Tapping a real row opens the reserved record's document.
 */
package com.miverio.apps.research.home;

import android.content.Context;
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
import com.miverio.apps.nlai.marc.Item;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class ReserveFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ReserveAdapter adapter;
    private LayoutInflater inflater;
    private BaseActivity activity;
    /**
     * Starts empty, so the adapter's first pass before any load finishes shows the placeholder
     * row. Each successful load replaces this vector rather than appending to it, so refreshing
     * never duplicates rows.
     */
    private Vector<Item> reservations = new Vector<>();

    public ReserveFragment() {
        super();
        this.title = "رزرو شده ها";
    }

    public void setupViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(this.title);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // progressBar1 is visible from a task's onPreExecute until its result is shown. A
                // pull during a running load therefore only stops the spinner instead of starting
                // a second request.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE)
                    ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                else
                    new ReserveLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        adapter = new ReserveAdapter();
        recyclerView.setAdapter(adapter);
        // The first load starts without a pull gesture; its visible progress bar is what blocks a
        // concurrent refresh.
        new ReserveLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_nlai_reserve, container, false);
        this.inflater = inflater;
        activity = (BaseActivity) rootView.getContext();
        this.setupViews();
        return rootView;
    }


    class ReserveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Holds 0 for the empty placeholder and 1 for a reservation row, as chosen by
         * getItemViewType.
         */
        int viewType;

        public ReserveViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            // Only reservation rows get a click listener, so tapping the placeholder does nothing.
            if (this.viewType == 1)
                v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Type-1 rows map one-to-one onto the reservations vector, so the adapter position
            // indexes it directly.
            int position = this.getAdapterPosition();
            BiblioItem item = new BiblioItem();
            item.recordId = reservations.get(position).biblioId;
            // A null title becomes an empty string before the BiblioItem opens the document.
            item.title = reservations.get(position).title == null ? "" : reservations.get(position).title;
            item.openDocument(activity);
        }
    }

    class ReserveAdapter extends RecyclerView.Adapter {

        public ReserveAdapter() {
        }

        // An empty list still shows a single placeholder row
        @Override
        public int getItemCount() {
            return reservations.size() == 0 ? 1 : reservations.size();
        }


        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, not on position. With 3
            // reservations, positions 0 to 2 are all type 1; with none, the single row at position
            // 0 is type 0.
            int viewType = 0;
            if (reservations.size() != 0) {
                viewType = 1;
            }
            return viewType;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ReserveViewHolder v = this.newViewHolder(parent, viewType);
            return v;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ReserveViewHolder) holder, position);
        }

        public void bindItem(ReserveViewHolder holder, int position) {
            // Any exception while setting the fields is swallowed, leaving that row partly filled.
            // The placeholder type has no fields, so it is skipped.
            try {
                if (holder.viewType == 1) {
                    Item item = reservations.get(position);
                    ((TextView) holder.itemView.findViewById(R.id.field1)).setText(item.biblioId);
                    ((TextView) holder.itemView.findViewById(R.id.field2)).setText(item.title);
                    ((TextView) holder.itemView.findViewById(R.id.field3)).setText(item.registerId);
                    ((TextView) holder.itemView.findViewById(R.id.field4)).setText(item.regNo);
                    ((TextView) holder.itemView.findViewById(R.id.field5)).setText(item.copy);
                    ((TextView) holder.itemView.findViewById(R.id.field6)).setText(item.volume);
                    ((TextView) holder.itemView.findViewById(R.id.field7)).setText(item.fromDate);
                    ((TextView) holder.itemView.findViewById(R.id.field8)).setText(item.toDate);
                    ((TextView) holder.itemView.findViewById(R.id.field9)).setText(item.locationName);
                    ((TextView) holder.itemView.findViewById(R.id.date)).setText(item.fromDate);
                }
            } catch (Exception e) {

            }
        }

        public ReserveViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_reserve_empty, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_reserve_item, parent, false);
            }

            return new ReserveViewHolder(v, viewType);
        }
    }

    private class ReserveLoadTask extends AsyncTask<String, Integer, ApiException> {

        Context context;
        /**
         * Each task collects into its own vector, which hides the fragment field of the same name.
         * The fragment sees the new data only after a successful load, so a failed refresh keeps
         * the previous list on screen.
         */
        public Vector<Item> reservations = new Vector<>();

        protected ApiException loadReservations(String... args) {
            try {
                HttpClient.HttpResponse response = HttpClient.getAuthenticated(
                        MyApp.settings.urlReserve.replace("{id}", MyApp.settings.loanMembershipNo), null, null);
                if (response.error == null && response.body != null) {
                    SafeJsonArray array = new SafeJsonArray(response.body);
                    // Each array element becomes an Item in server order. An empty array leaves
                    // the vector empty, so the adapter shows the placeholder.
                    for (int i = 0; i < array.array.length(); i++) {
                        Item item = new Item(array.getObject(i));
                        reservations.add(item);
                    }
                } else {
                    return new ApiException("عدم امکان اتصال به سرور");
                }
            } catch (Exception e) {
                // Any exception, JSON parsing failures included, returns the received-content
                // error rather than the connection error.
                return new ApiException("خطا در محتوای دریافتی از سرور");
            }
            return null;
        }

        protected void showReservationResult(ApiException error) {
            try {
                // The progress bar and the swipe spinner are both cleared on success and on
                // failure, which allows the next pull-to-refresh to start a load.
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                if (error == null) {
                    // The qualified ReserveFragment.this is needed because this task's own
                    // reservations field hides the fragment's.
                    ReserveFragment.this.reservations = this.reservations;
                    adapter.notifyDataSetChanged();
                } else {
                    ShareUtils.showMessage(error.getMessage(), Config.MessageType.error);
                }
            } catch (Exception x) {
            }
        }

        @Override
        protected ApiException doInBackground(String... args) {
            return this.loadReservations(args);
        }

        @Override
        protected void onPostExecute(ApiException result) {
            this.showReservationResult(result);
        }

        @Override
        protected void onPreExecute() {
            context = rootView.getContext();
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Lists ReservedItem records fetched from the configured history URL in a RecyclerView.
 * onCreateView inflates the layout and calls init, which wires pull-to-refresh and the adapter and
 * then starts a HistoryLoadTask on the thread pool. The task parses a JSON array into its own list
 * on a background thread. Back on the main thread it swaps that list into items, sets loaded and
 * refreshes the adapter. The adapter shows one empty-state row while items is empty and one row
 * per record otherwise, and tapping a row opens that record through the host activity.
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
import com.miverio.apps.nlai.marc.ReservedItem;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.ShareUtils;
import com.miverio.apps.share.util.Config;

import java.util.Vector;

public class HistoryFragment extends BaseFragment {
	private RecyclerView recyclerView;
	private HistoryAdapter adapter;
	private LayoutInflater inflater;
	private BaseActivity host;
	
	/**
	 * A finished load replaces this list as a whole instead of changing it in place, so the
	 * adapter reads either the old list or the new one.
	 */
	public Vector<ReservedItem> items = new Vector<ReservedItem>();
	/**
	 * showResult sets this after every completed load, whether it succeeded or failed.
	 */
	private boolean loaded = false;

	public HistoryFragment() {
		super();
		this.title = "سوابق امانت";
	}
	
	/**
	 * rootView must already be inflated; onCreateView assigns it before calling this.
	 */
	public void init() {
		((TextView)rootView.findViewById(R.id.title)).setText(this.title);
		((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A visible progress bar means a load is already running, so the gesture only
				// stops the refresh spinner instead of starting a second, overlapping load.
				if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE)
					((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setRefreshing(false);
				else 
					new HistoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			
		});
		this.recyclerView = (RecyclerView) rootView.findViewById(R.id.listView1);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		this.adapter = new HistoryAdapter();
		this.recyclerView.setAdapter(adapter);
		
		// Starts the first load; executeOnExecutor with the thread pool lets it run alongside
		// other AsyncTasks instead of waiting in the serial queue.
		new HistoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	      rootView = inflater.inflate(R.layout.layout_research_history, container, false);
	      this.inflater = inflater;
	      // The host is kept so row clicks can open documents; the cast requires the fragment to
	      // sit in a BaseActivity.
	      this.host = (BaseActivity)rootView.getContext();
	      init();
	      return rootView;
	   }

	//
	// RecyclerViewAdapter
	//
	   
	class HistoryAdapter extends RecyclerView.Adapter {
		
		public HistoryAdapter() {
			super();
		}

		@Override
		public int getItemCount() {
			// Reports one row for an empty list so the empty-state row still appears: 0 items give
			// 1 row, 5 items give 5 rows.
			return HistoryFragment.this.items.size() == 0 ? 1 : HistoryFragment.this.items.size();
		}

		@Override
		public int getItemViewType(int pos) {
			// Type 0 is the empty row and type 1 a data row; the choice depends only on the list
			// size, so every position shares one type.
			return HistoryFragment.this.items.size() == 0 ? 0 : 1;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return buildViewHolder(viewGroup, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			bindItem((HistoryViewHolder)holder, pos);
		}
		
		public void bindItem(HistoryViewHolder holder, int pos) {
			// Any exception while binding is swallowed, which can leave the row partly filled.
			try {
				if (holder.viewType == 0) {
					// The empty-list message is only shown once loading has finished
					holder.itemView.findViewById(R.id.noData).setVisibility(HistoryFragment.this.loaded ? View.VISIBLE : View.INVISIBLE);
				} else if (holder.viewType == 1) {
					ReservedItem item = HistoryFragment.this.items.get(pos);
					((TextView)holder.itemView.findViewById(R.id.field1)).setText(item.biblioId);
					((TextView)holder.itemView.findViewById(R.id.field2)).setText(item.title);
					((TextView)holder.itemView.findViewById(R.id.field3)).setText(item.regEntityId);
					((TextView)holder.itemView.findViewById(R.id.field4)).setText(item.registerNo);
					((TextView)holder.itemView.findViewById(R.id.field5)).setText(item.fromDate);
					((TextView)holder.itemView.findViewById(R.id.field6)).setText(item.toDate);
					((TextView)holder.itemView.findViewById(R.id.field7)).setText(item.releaseDate);
					((TextView)holder.itemView.findViewById(R.id.field8)).setText(item.location);
					((TextView)holder.itemView.findViewById(R.id.date)).setText(item.fromDate);
				}
			} catch (Exception e) {
			}
		}
		
		public HistoryViewHolder buildViewHolder(ViewGroup parent, int viewType) {
			View view;

			// Type 0 inflates the empty-state layout and any other type the item layout; the
			// holder stores the type for bindItem and for click handling.
			if (viewType == 0)
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_research_history_empty, parent, false);
			else
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_research_history_item, parent, false);

			HistoryViewHolder vh = new HistoryViewHolder(view, viewType);
			return vh;
		}		
	}
	
	class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		int viewType;

		public HistoryViewHolder(View itemView, int viewType) {
        	super(itemView);
        	this.viewType = viewType;
        	// Only data rows listen for taps, since the empty row has no record to open.
        	if (viewType == 1) 
        		itemView.setOnClickListener(this);
	    }

		@Override
		public void onClick(View v) {
			int adapterPosition = getAdapterPosition();
			BiblioItem item = new BiblioItem();
			// The adapter position indexes the fragment's current items list, and a null title is
			// replaced by an empty string before the record is opened.
			item.recordId = HistoryFragment.this.items.get(adapterPosition).biblioId;
			item.title = HistoryFragment.this.items.get(adapterPosition).title == null ? "" : HistoryFragment.this.items.get(adapterPosition).title;
			item.openDocument(HistoryFragment.this.host);
		}
	}
	
	/**
	 * The result is the error, or null on success. Loaded records travel in the task's own items
	 * list and reach the fragment only on the main thread.
	 */
	private class HistoryLoadTask extends AsyncTask<String, Integer, ApiException> {
		Context context;
		
		/**
		 * Filled on the background thread and handed over whole in showResult.
		 */
		public Vector<ReservedItem> items = new Vector<ReservedItem>();
		
		// Background process
		protected ApiException fetchItems(String... p) {
			ApiException e = null;
			try {
				String json;
				
				// The {id} placeholder in the configured history URL is replaced with the
				// configured id before the authenticated request.
				HttpClient.HttpResponse response = HttpClient.getAuthenticated(MyApp.settings.urlHistory.replace("{id}", MyApp.settings.id), null, null);
				// A transport error or a missing body returns a connection error at once; a
				// failure while parsing below returns a different message.
				if (response.error == null && response.body != null)
					json = response.body;
				else
					return new ApiException("\u0639\u062f\u0645 \u0627\u0645\u06a9\u0627\u0646 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631");

				SafeJsonArray ar = new SafeJsonArray(json);
				// Each array element becomes one ReservedItem. If any element throws, the catch
				// returns an error and showResult drops the partial list.
				for (int i = 0; i < ar.array.length(); i++) {
					ReservedItem item = new ReservedItem(ar.getObject(i));
					items.add(item);
				}
			} catch(Exception ex) {
				e = new ApiException("\u062e\u0637\u0627 \u062f\u0631 \u0645\u062d\u062a\u0648\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc \u0627\u0632 \u0633\u0631\u0648\u0631");
			}
			
			return e;
		}

		// After background process
		protected void showResult(ApiException e) {
			// Runs on the main thread. The spinner and the refresh indicator stop in both cases,
			// but a failure leaves items unchanged and only shows the error message.
			try {
				loaded = true;
				HistoryFragment.this.rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				((SwipeRefreshLayout)HistoryFragment.this.rootView.findViewById(R.id.swipe1)).setRefreshing(false);
				if (e == null) {
					HistoryFragment.this.items = items;
					// Rebinds every row, including the empty row, whose visibility depends on
					// loaded.
					adapter.notifyDataSetChanged();
				} else {
					ShareUtils.showMessage(e.getMessage(), Config.MessageType.error);
				}
			} catch (Exception ex) {
			}
		}
		
		@Override
		protected ApiException doInBackground(String... p) {
			
			return fetchItems(p);
		}

		@Override
		protected void onPostExecute(ApiException result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work; the progress bar shown here is
			// what onRefresh checks to prevent a second load.
			View view = HistoryFragment.this.rootView;
			this.context = view.getContext();
			view.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}
	}
	
	
}

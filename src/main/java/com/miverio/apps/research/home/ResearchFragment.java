/*
 * Lists Holding records fetched from the configured current-items URL in a RecyclerView.
 * onCreateView inflates the layout and calls init, which wires pull-to-refresh and the adapter and
 * starts a ResearchLoadTask on the thread pool. The task parses a JSON array into its own list in
 * the background. On the main thread it then replaces items and notifies the adapter. The adapter
 * shows a single empty-state row while items is empty and one row per holding otherwise, and a tap
 * opens that record through the host activity.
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
import com.miverio.apps.nlai.marc.Holding;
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

public class ResearchFragment extends BaseFragment {
	private RecyclerView recyclerView;
	private ResearchAdapter adapter;
	private LayoutInflater inflater;
	private BaseActivity host;
	
	/**
	 * A successful load replaces this list as a whole rather than changing it in place.
	 */
	public Vector<Holding> items = new Vector<Holding>();

	public ResearchFragment() {
		super();
		this.title = "در دست امانت";
	}
	
	/**
	 * Requires rootView to be inflated first; onCreateView assigns it before calling this.
	 */
	public void init() {
		((TextView)rootView.findViewById(R.id.title)).setText(this.title);
		((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// While the progress bar is visible a load is in progress, so pulling only clears
				// the spinner and does not queue a second request.
				if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE)
					((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setRefreshing(false);
				else
					new ResearchLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			
		});
		this.recyclerView = (RecyclerView) rootView.findViewById(R.id.listView1);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		this.adapter = new ResearchAdapter();
		this.recyclerView.setAdapter(adapter);
		
		// Starts the first load on the thread pool, so it does not wait behind other AsyncTasks on
		// the serial executor.
		new ResearchLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	      rootView = inflater.inflate(R.layout.layout_research_current, container, false);
	      this.inflater = inflater;
	      // The cast requires a BaseActivity host, which row clicks use to open documents.
	      this.host = (BaseActivity)rootView.getContext();
	      init();
	      return rootView;
	   }

	//
	// RecyclerViewAdapter
	//
	
	class ResearchAdapter extends RecyclerView.Adapter {
		
		public ResearchAdapter() {
			super();
		}

		@Override
		public int getItemCount() {
			// An empty list still yields one row for the empty-state view: 0 holdings give 1 row,
			// 3 give 3.
			return ResearchFragment.this.items.size() == 0 ? 1 : ResearchFragment.this.items.size();
		}

		@Override
		public int getItemViewType(int pos) {
			// 0 marks the empty row and 1 a data row; all positions share a type because it
			// depends only on the list size.
			return ResearchFragment.this.items.size() == 0 ? 0 : 1;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return buildViewHolder(viewGroup, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			bindItem((ResearchViewHolder)holder, pos);
		}
		
		public void bindItem(ResearchViewHolder holder, int pos) {
			try {
				// Only data rows are filled; the empty-state row shows its layout as inflated,
				// with no loading check. Exceptions are swallowed.
				if (holder.viewType == 1) {
					Holding item = ResearchFragment.this.items.get(pos);
					((TextView)holder.itemView.findViewById(R.id.field1)).setText(item.biblioId);
					((TextView)holder.itemView.findViewById(R.id.field2)).setText(item.title);
					((TextView)holder.itemView.findViewById(R.id.field3)).setText(item.registerId);
					((TextView)holder.itemView.findViewById(R.id.field4)).setText(item.regNo);
					((TextView)holder.itemView.findViewById(R.id.field5)).setText(item.fromDate);
					((TextView)holder.itemView.findViewById(R.id.field6)).setText(item.toDate);
					((TextView)holder.itemView.findViewById(R.id.field7)).setText(item.locationName);
					((TextView)holder.itemView.findViewById(R.id.date)).setText(item.fromDate);
				}
			} catch (Exception e) {
			}
		}
		
		public ResearchViewHolder buildViewHolder(ViewGroup parent, int viewType) {
			View view;

			// The type decides between the empty and the item layout, and the holder keeps it for
			// binding and clicks.
			if (viewType == 0)
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_research_current_empty, parent, false);
			else
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_research_current_item, parent, false);

			ResearchViewHolder vh = new ResearchViewHolder(view, viewType);
			return vh;
		}		
	}
	
	class ResearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		int viewType;

		public ResearchViewHolder(View itemView, int viewType) {
        	super(itemView);
        	this.viewType = viewType;
        	// Only data rows are clickable.
        	if (viewType == 1) 
        		itemView.setOnClickListener(this);
	    }

		@Override
		public void onClick(View v) {
			int adapterPosition = getAdapterPosition();
			BiblioItem item = new BiblioItem();
			// The adapter position indexes the current items list; a null title becomes an empty
			// string before the document opens.
			item.recordId = ResearchFragment.this.items.get(adapterPosition).biblioId;
			item.title = ResearchFragment.this.items.get(adapterPosition).title == null ? "" : ResearchFragment.this.items.get(adapterPosition).title;
			item.openDocument(ResearchFragment.this.host);
		}
	}
	
	/**
	 * Returns the error, or null on success; parsed holdings stay in the task until showResult
	 * publishes them on the main thread.
	 */
	private class ResearchLoadTask extends AsyncTask<String, Integer, ApiException> {
		Context context;
		
		public Vector<Holding> items = new Vector<Holding>();
		
		// Background process
		protected ApiException fetchItems(String... p) {
			ApiException e = null;
			try {
				String json;
				
				// The configured id replaces the {id} placeholder in the current-items URL before
				// the authenticated request.
				HttpClient.HttpResponse response = HttpClient.getAuthenticated(MyApp.settings.urlCurrent.replace("{id}", MyApp.settings.id), null, null);
				// A failed or empty response returns the connection error at once, while parse
				// failures are caught below and given another message.
				if (response.error == null && response.body != null)
					json = response.body;
				else
					return new ApiException("\u0639\u062f\u0645 \u0627\u0645\u06a9\u0627\u0646 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631");
				
				SafeJsonArray ar = new SafeJsonArray(json);
				// One Holding per array element; an exception on any element ends the loop, and
				// the partial list is discarded because an error is returned.
				for (int i = 0; i < ar.array.length(); i++) {
					Holding item = new Holding(ar.getObject(i));
					items.add(item);
				}
			} catch(Exception ex) {
				e = new ApiException("\u062e\u0637\u0627 \u062f\u0631 \u0645\u062d\u062a\u0648\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc \u0627\u0632 \u0633\u0631\u0648\u0631");
			}
			
			return e;
		}

		// After background process
		protected void showResult(ApiException e) {
			// Runs on the main thread: both progress indicators stop in every case, and on error
			// items stays as it was while the message is shown.
			try {
				ResearchFragment.this.rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				((SwipeRefreshLayout)ResearchFragment.this.rootView.findViewById(R.id.swipe1)).setRefreshing(false);
				if (e == null) {
					ResearchFragment.this.items = items;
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
			// The progress bar made visible here is what onRefresh checks to avoid overlapping
			// loads.
			View view = ResearchFragment.this.rootView;
			this.context = view.getContext();
			view.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}
	}
	
	
}

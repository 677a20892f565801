/*
 * Feeds a RecyclerView of search output built from ListEntry rows, each being a header, an
 * empty-result notice or a result item. View types are the ordinals of ListEntry.ViewType, so
 * onCreateViewHolder, the holder constructor and onBindViewHolder all branch on the same value.
 * The header shows the record count and bookmark state of the whole search held in searchResult,
 * while each result row shows one BiblioItem's details and action buttons. Each holder handles its
 * own clicks, and binding a result row lets the owning SearchFragment load more.
 */
package com.miverio.apps.nlai.pages;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.BiblioItem;
import com.miverio.apps.nlai.marc.Bookmark;
import com.miverio.apps.nlai.marc.ListEntry;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.BaseActivity;

import java.util.Vector;

class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {
	/**
	 * Holds the caller's own vector, so any change the caller makes to it is what getItemCount and
	 * binding see.
	 */
	private Vector<ListEntry> results = new Vector<ListEntry>();
	/**
	 * Bookmark for the whole search; only the header row reads it.
	 */
	private Bookmark searchResult = null;
	private SearchFragment listener = null;
	private BaseActivity host;

	public SearchAdapter(Vector<ListEntry> results, Bookmark searchResult, BaseActivity host, SearchFragment listener) {
		this.results = results;
		this.searchResult = searchResult;
		this.host = host;
		this.listener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		// Enum ordinals serve as view type ids, and every branch below compares against the same
		// ordinals.
		return results.get(position).type.ordinal();
	}

	@Override
	public int getItemCount() {
		return results.size();
	}

	/**
	 * notifyDataSetChanged rebinds every row, which also refreshes the header's count and bookmark
	 * icon.
	 */
	public void setSearchResult(Bookmark searchResult) {
		this.searchResult = searchResult;
		notifyDataSetChanged();
	}

	@Override
	public SearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = null;
		if (viewType == ListEntry.ViewType.SearchHeader.ordinal()) {
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_nlai_search_header_1, viewGroup, false);
		} else if (viewType == ListEntry.ViewType.SearchEmpty.ordinal()) {
			// SearchEmpty rows get a layout but no bound views; the holder constructor looks up
			// nothing for them.
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_nlai_search_empty, viewGroup, false);
		} else if (viewType == ListEntry.ViewType.SearchResult.ordinal()) {
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_nlai_search_item, viewGroup, false);
		}
		SearchViewHolder s = new SearchViewHolder(view, viewType);
		return s;
	}

	@Override
	public void onBindViewHolder(SearchViewHolder holder, int position) {
		// Any exception while binding is dropped, so the row keeps whatever was set before the
		// failure.
		try {
			if (holder.viewType == ListEntry.ViewType.SearchHeader.ordinal()) {
				// The header's count comes from searchResult, not from the size of the adapter's
				// list.
				holder.titleView.setText("تعداد رکورد: " + searchResult.count);
				boolean isBookmarked = searchResult.isBookmarked();
				holder.bookmarkButton.setImageResource(isBookmarked ? R.drawable.icon_bookmark : R.drawable.icon_bookmark_off);
				holder.bookmarkButton.setVisibility(View.VISIBLE);
			} else if (holder.viewType == ListEntry.ViewType.SearchResult.ordinal()) {
				BiblioItem item = results.get(position).item;
				// Place, publisher and date are joined with spaces and trimmed. "", "A" and "1990"
				// give "A 1990", while all three empty give "", which hides both the publish text
				// and its label.
				String publish = (item.publishPlace + " " + item.publisher + " " + item.publishDate).trim();
				holder.titleView.setText(item.title);
				holder.authorView.setText(item.author);
				holder.typeView.setText(item.documentType);
				holder.publishView.setText(publish);
				holder.publishView.setVisibility(publish.length() == 0 ? View.GONE : View.VISIBLE);
				// An empty author hides both the author text and its label.
				holder.authorView.setVisibility(item.author.length() == 0 ? View.GONE : View.VISIBLE);
				holder.publishHeaderView.setVisibility(publish.length() == 0 ? View.GONE : View.VISIBLE);
				holder.authorHeaderView.setVisibility(item.author.length() == 0 ? View.GONE : View.VISIBLE);
				// A result's bookmark state is looked up by recordId on each bind, so a recycled
				// holder shows the state of the item it now holds.
				boolean isBookmarked = BiblioItem.isBookmarked(item.recordId);
				holder.bookmarkButton.setImageResource(isBookmarked ? R.drawable.icon_bookmark : R.drawable.icon_bookmark_off);
				// Lets the fragment fetch the next page when this row is shown
				if (listener != null) {
					listener.loadMore(position);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Holds the views of one row. Which fields get set depends on viewType, and the rest stay
	 * null.
	 */
	class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public int viewType;
		public TextView titleView;
		public TextView typeView;
		public TextView publishView;
		public TextView authorView;
		public ImageView bookmarkButton;
		public ImageView buyButton;
		public ImageView publisherButton;
		public ImageView briefButton;
		public ImageView detailButton;
		public TextView authorHeaderView;
		public TextView publishHeaderView;


		public SearchViewHolder(View v, int viewType) {
			super(v);
			this.viewType = viewType;

			if (viewType == ListEntry.ViewType.SearchHeader.ordinal()) {
				titleView = (TextView) v.findViewById(R.id.title);
				bookmarkButton = (ImageView) v.findViewById(R.id.buttonBookmark);
				bookmarkButton.setOnClickListener(this);
			}else if (viewType == ListEntry.ViewType.SearchResult.ordinal()) {
				titleView = (TextView) v.findViewById(R.id.title);
				authorHeaderView = (TextView) v.findViewById(R.id.author0);
				authorView = (TextView) v.findViewById(R.id.author);
				typeView = (TextView) v.findViewById(R.id.type);
				publishHeaderView = (TextView) v.findViewById(R.id.publish0);
				publishView = (TextView) v.findViewById(R.id.publish);

				bookmarkButton = (ImageView) v.findViewById(R.id.buttonBookmark);
				detailButton = (ImageView) v.findViewById(R.id.buttonDetail);
				briefButton = (ImageView) v.findViewById(R.id.buttonBrief);
				buyButton = (ImageView) v.findViewById(R.id.buttonBuy);
				publisherButton = (ImageView) v.findViewById(R.id.buttonPublisher);
				// The row itself is also a click target. Clicks outside the buttons fall to the
				// final else branch and open the document.
				v.setOnClickListener(this);
				bookmarkButton.setOnClickListener(this);
				detailButton.setOnClickListener(this);
				briefButton.setOnClickListener(this);
				buyButton.setOnClickListener(this);
				publisherButton.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View sender) {
			// The position is read at click time, so the entry used matches the row's current
			// place in the list.
			int pos = getAdapterPosition();
			if (sender.getId() == R.id.buttonBookmark) {
				if (viewType == ListEntry.ViewType.SearchHeader.ordinal()) {
					// In the header the bookmark covers the whole search, while in a result row it
					// toggles that item's saved state. The icon follows the returned value.
					boolean b = searchResult.toggleBookmark();
					bookmarkButton.setImageResource(b ? R.drawable.icon_bookmark : R.drawable.icon_bookmark_off);
				} else {
					boolean b = results.get(pos).item.toggleSaved();
					bookmarkButton.setImageResource(b ? R.drawable.icon_bookmark : R.drawable.icon_bookmark_off);
				}
			} else if (sender.getId() == R.id.buttonBrief) {
				results.get(pos).item.showBrief();
			} else if (sender.getId() == R.id.buttonBuy) {
				results.get(pos).item.openBuyDialog(host);
			} else if (sender.getId() ==R.id.buttonPublisher) {
				results.get(pos).item.openPublisherRooms(host);
			} else if (sender.getId() == R.id.buttonDetail) {
				results.get(pos).item.openDocument(host);
			}
			else{
				results.get(pos).item.openDocument(host);				
			}
		}
	}
}

/*
 * Shows a titled list of KeyValue items in a RecyclerView inside a non-cancelable dialog and
 * returns the tapped one in the public selected field. setup stores the list, inflates the layout
 * and attaches an ItemAdapter that reads the shared items vector by position. Each ItemViewHolder
 * listens for taps on its row, copies the matching item into selected and dismisses. Close
 * dismisses leaving selected unchanged, so on a first use it stays null.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.KeyValue;

import java.util.Vector;

public class SimpleTextSelectorDialog extends Dialog {

	private LayoutInflater inflater;

	/**
	 * Adapter and holders read this same vector by index. It is stored, not copied, so changing it
	 * while the dialog is open without notifying the adapter puts rows and taps out of step.
	 */
	private Vector<KeyValue> items;

	public KeyValue selected = null;

	private RecyclerView list;
	private ItemAdapter adapter;

	public SimpleTextSelectorDialog(Context context) {
		super(context);
	}

	/**
	 * Must run once before show, since requestWindowFeature has to precede setContentView, and
	 * items must be non-null because getItemCount reads its size.
	 */
	public void setup(LayoutInflater inflater, Vector<KeyValue> items,
			String title) {
		this.items = items;
		this.inflater = inflater;

		setTitle("");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nlai_dialog_simple_text_selector);
		setCancelable(false);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		((TextView) findViewById(R.id.title)).setText(title);

		findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});

		list = (RecyclerView) findViewById(R.id.listView1);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new ItemAdapter();
		list.setAdapter(adapter);
	}

	class ItemAdapter extends RecyclerView.Adapter {

		public ItemAdapter() {
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			bindText((ItemViewHolder) holder, position);
		}

		/**
		 * Displays only the value of each pair, never the key. If binding throws, the exception is
		 * swallowed and a recycled row keeps its previous text.
		 */
		public void bindText(ItemViewHolder holder, int position) {
			try {
				KeyValue item = items.get(position);
				holder.label.setText(item.value);
			} catch (Exception e) {
			}
		}

		/**
		 * Inflates the row with attachToRoot false, because RecyclerView attaches the view itself;
		 * passing parent still applies its layout params.
		 */
		public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.layout_nlai_dialog_simple_text_selector_item,
					parent, false);
			ItemViewHolder vh = new ItemViewHolder(view);
			return vh;
		}

	}

	class ItemViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		public TextView label;

		public ItemViewHolder(View view) {
			super(view);

			label = (TextView) view.findViewById(R.id.text1);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is asked for at tap time rather than stored at bind time, so a recycled
			// holder maps to the row it currently shows.
			int position = getAdapterPosition();
			selected = items.get(position);
			dismiss();
		}

	}

}

/*
 * Shows the user's purchase requests as fetched from the server. Each row offers a description
 * dialog, and some rows offer a change dialog that reloads the list when it closes. Two static
 * settings placed by create decide what is asked for: side goes into the request payload, and
 * publisherMode picks the publisher or research endpoint and which side shows the action button.
 * LoadBuyItemsTask fetches on the thread pool and swaps the whole list in on success, so reloads
 * from startup, refresh or the dialog never duplicate rows. An empty list is drawn as a single
 * placeholder row.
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

import com.miverio.apps.nlai.marc.Request;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class BuyListPage extends BaseFragment {
    private RecyclerView recyclerView;
    private BuyAdapter adapter;
    private LayoutInflater inflater;
    private BaseActivity activity;

    /**
     * Only ever replaced as a whole by onLoaded, never appended to. The adapter and the row clicks
     * read it.
     */
    public Vector<Request> items = new Vector<>();

    /**
     * False until the first load finishes, whether it succeeded or failed. It decides the
     * placeholder text.
     */
    private boolean loaded = false;

    /**
     * Static, so the latest create call sets these for every instance.
     */
    static private int side = 0;
    static private boolean publisherMode = false;

    public BuyListPage() {
        this.title = "خریدهای من";
    }

    static public BuyListPage create(int side, boolean publisherMode) {
        BuyListPage.side = side;
        BuyListPage.publisherMode = publisherMode;
        return new BuyListPage();
    }

    public void setupViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull while a load is running only stops the spinner, so refresh never
                        // starts an overlapping load.
                        if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) {
                            ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                        } else {
                            LoadBuyItemsTask task = new LoadBuyItemsTask();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                        }
                    }
                }
        );
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        adapter = new BuyAdapter();
        recyclerView.setAdapter(adapter);
        // The first load starts as soon as the views exist, and until it ends the adapter shows
        // the loading placeholder.
        LoadBuyItemsTask task = new LoadBuyItemsTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    class BuyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * 0 marks the placeholder row and 1 a purchase row. Only the purchase layout carries the
         * two buttons, so only it gets click listeners.
         */
        int viewType;

        public BuyHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == 1) {
                itemView.findViewById(R.id.buttonClose).setOnClickListener(this);
                itemView.findViewById(R.id.buttonOk).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The position indexes items directly, which matches because purchase rows appear only
            // while items is non-empty.
            int p = getAdapterPosition();
            if (v.getId() == R.id.buttonClose) {
                Request request = items.get(p);
                ShareQuestionDialog dialog = new ShareQuestionDialog(rootView.getContext());
                dialog.showQuestion(request.description, "بستن", "", true);
                dialog.setMessage("توضیحات خرید");
                dialog.show();
            }
            if (v.getId() == R.id.buttonOk) {
                final Request request = items.get(p);
                ChangeDialog dialog = new ChangeDialog(rootView.getContext());
                dialog.setupDialog(request.requestId, publisherMode);
                // The list is fetched again whenever the change dialog closes, whether or not
                // anything changed in it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LoadBuyItemsTask task = new LoadBuyItemsTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }
                });
                dialog.show();
            }
        }
    }

    class BuyAdapter extends RecyclerView.Adapter {
        public BuyAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            // Example: no items gives one row of type 0, and three items give three rows of type
            // 1. The type depends only on the list size, so all rows share it.
            return items.size() == 0 ? 1 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.size() == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BuyHolder) holder, position);
        }

        public void bindItem(BuyHolder holder, int position) {
            try {
                if (holder.viewType == 0) {
                    // Before any load finishes the placeholder says data is being fetched;
                    // afterwards it says no purchase was found.
                    if (!loaded)
                        ((TextView) holder.itemView.findViewById(R.id.mainTitle)).setText("در حال دریافت اطلاعات");
                    else
                        ((TextView) holder.itemView.findViewById(R.id.mainTitle)).setText("هیج خریدی در این بخش یافت نشد");
                    return;
                }
                if (holder.viewType == 1) {
                    Request item = items.get(position);
                    ((TextView) holder.itemView.findViewById(R.id.field1)).setText(item.bookName);
                    ((TextView) holder.itemView.findViewById(R.id.field2)).setText(item.email);
                    ((TextView) holder.itemView.findViewById(R.id.field3)).setText(item.count);
                    ((TextView) holder.itemView.findViewById(R.id.field4)).setText(item.address);
                    ((TextView) holder.itemView.findViewById(R.id.field5)).setText(item.state);
                    ((TextView) holder.itemView.findViewById(R.id.field6)).setText(item.bookId);
                    ((TextView) holder.itemView.findViewById(R.id.field7)).setText(item.updateDate);
                    ((TextView) holder.itemView.findViewById(R.id.field8)).setText(item.createDate);
                    ((TextView) holder.itemView.findViewById(R.id.field9)).setText(item.phone);
                    // Example: in publisher mode with side 1 the Ok button shows; with side 2 it
                    // is hidden. Outside publisher mode only side 2 shows it. INVISIBLE keeps the
                    // button's space, so rows keep the same layout.
                    if(publisherMode)
                        holder.itemView.findViewById(R.id.buttonOk).setVisibility(side == 1 ? View.VISIBLE : View.INVISIBLE);
                    else
                        holder.itemView.findViewById(R.id.buttonOk).setVisibility(side == 2 ? View.VISIBLE : View.INVISIBLE);
                    return;
                }
            }
            catch (Exception ex) {
            }
        }

        public BuyHolder createHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType == 0)
                v = (View) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_nlai_buy_empty, parent, false);
            else
                v = (View) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_nlai_buy_item, parent, false);
            return new BuyHolder(v, viewType);
        }
    }

    /**
     * Collects into its own items vector, which reaches the page only on success, so a failed load
     * leaves the shown list as it was.
     */
    private class LoadBuyItemsTask extends AsyncTask<String, Object, ApiException> {
        Context context;
        public Vector<Request> items = new Vector<>();

        @Override
        protected ApiException doInBackground(String... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(ApiException result) {
            onLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            context = BuyListPage.this.rootView.getContext();
            BuyListPage.this.rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

        protected ApiException loadItems(String... params) {
            try {
                ApiResult res;
                SafeJsonObject payload = new SafeJsonObject();
                // The payload carries only side, and publisherMode chooses which endpoint receives
                // it.
                payload.json.put("side", BuyListPage.side);
                if(BuyListPage.publisherMode)
                    res = Api.request("Common", "Buy", "getAllPublisher", payload, context);
                else
                    res = Api.request("Common", "Buy", "getAllResearch", payload, context);
                if (res.error == null) {
                    SafeJsonArray jItems = res.response.optArray("items");
                    for (int i = 0; i < jItems.array.length(); i++) {
                        Request request = new Request(jItems.getObject(i));
                        items.add(request);
                    }
                }
                // res.error is returned as it is, so null means success, and items is filled only
                // in that case.
                return res.error;
            } catch (Exception ex) {
                return new ApiException("خطا در محتوای دریافتی از سرور");
            }
        }

        protected void onLoaded(final ApiException ex) {
            try {
                BuyListPage.this.rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                // loaded is set even after an error, but the adapter is refreshed only on success,
                // so the placeholder text changes only when it is next rebound.
                loaded = true;
                if (ex == null) {
                    // Assigning the task's vector swaps the whole list at once on the main thread,
                    // just before the adapter is told to rebind.
                    BuyListPage.this.items = items;
                    adapter.notifyDataSetChanged();
                } else
                    ShareUtils.showMessage(ex.getMessage(), Config.MessageType.error);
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
        // The views are set up and a load started each time the view is created, so every
        // recreation of the view fetches the list again.
        rootView = inflater.inflate(R.layout.layout_nlai_buy, container, false);
        this.inflater = inflater;
        activity = (BaseActivity) rootView.getContext();
        setupViews();
        return rootView;
    }
}

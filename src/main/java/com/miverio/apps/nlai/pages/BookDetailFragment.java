/*
 * Shows one library record as a fixed three-row list: a row for opening the digital copy, a row of
 * grouped record fields that can link elsewhere, and a row listing the holding copies.
 * LoadBookTask fetches the MARC record, looks up a digital document id and fetches the holdings on
 * a background thread. On the UI thread it then hands its parsed record and copy list to the
 * fragment and refreshes the adapter, which reads bookInfo, availableItems and documentId when
 * binding. onCreateView must inflate rootView and store the inflater before setupViews wires the
 * header, menu and swipe-to-refresh controls and starts the first load.
 */
package com.miverio.apps.nlai.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.BiblioItem;
import com.miverio.apps.nlai.marc.CopyStatus;
import com.miverio.apps.nlai.marc.MarcRecordParser;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class BookDetailFragment extends BaseFragment {
    private DetailAdapter adapter;
    private BaseActivity activity;
    private MarcRecordParser bookInfo;
    private LayoutInflater inflater;
    private RecyclerView listView;
    /**
     * The record this page loads, bookmarks and links from; newInstance sets it on each page.
     */
    private String bookId = "";
    /**
     * Null means no digital copy was found; the load task writes it during its background step and
     * row 0 and its click handler read it.
     */
    private String documentId = null;
    /**
     * The whole list is replaced by the task's own list on a successful load rather than edited in
     * place, so rows only ever see a fully built list.
     */
    private Vector<CopyStatus> availableItems = new Vector<CopyStatus>();

    /**
     * Each pushed detail page, including ones opened from a field's record link, gets its record
     * id here before it is shown.
     */
    public static BookDetailFragment newInstance(String bookId) {
        BookDetailFragment fragment = new BookDetailFragment();
        fragment.bookId = bookId;
        return fragment;
    }

    /**
     * The title set here is copied into the header text by setupViews.
     */
    public BookDetailFragment() {
        title = "اطلاعات کتابشناختی";
    }

    /**
     * All three rows are rebound, so the record and copy rows are rebuilt from the fragment's
     * current bookInfo and availableItems.
     */
    private void refreshView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs rootView and inflater, so onCreateView calls it only after inflating the layout; it
     * ends by starting the first load.
     */
    public void setupViews() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar is shown in onPreExecute and hidden in showResult, so
                // visibility marks a load in progress; a pull during one just stops the spinner
                // instead of starting a second task.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) {
                    ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                } else {
                    // The single empty string passes through doInBackground into fetchData, which
                    // does not read its parameters.
                    new LoadBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                }
            }
        });
        rootView.findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rootView.findViewById(R.id.menuView).getVisibility() == View.VISIBLE) {
                    rootView.findViewById(R.id.menuView).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.menuView).setVisibility(View.VISIBLE);
                }
            }
        });
        rootView.findViewById(R.id.buttonBookmark1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a record has loaded, the tap does nothing because the bookmark stores the
                // record's title; the returned flag picks the filled or empty icon.
                if (bookInfo != null) {
                    boolean added = BiblioItem.toggleBookmark(bookId, bookInfo.titleText);
                    ((ImageView) rootView.findViewById(R.id.buttonBookmark1)).setImageResource(added ? R.drawable.icon_bookmark : R.drawable.icon_bookmark_off);
                }
            }
        });
        // Same toggle offered from the menu; it updates the header icon and also closes the menu.
        rootView.findViewById(R.id.buttonBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookInfo != null) {
                    boolean added = BiblioItem.toggleBookmark(bookId, bookInfo.titleText);
                    ((ImageView) rootView.findViewById(R.id.buttonBookmark1)).setImageResource(added ? R.drawable.icon_bookmark : R.drawable.icon_bookmark_off);
                    rootView.findViewById(R.id.menuView).setVisibility(View.GONE);
                }
            }
        });
        rootView.findViewById(R.id.buttonEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.menuView).setVisibility(View.GONE);
                // The dialog gets the fragment's inflater and this page's record id; it does not
                // need a loaded record.
                CorrectionDialog dlg = new CorrectionDialog(rootView.getContext());
                dlg.setup(inflater, bookId);
                dlg.show();
            }
        });
        rootView.findViewById(R.id.buttonBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.menuView).setVisibility(View.GONE);
                // Ignored until a record has loaded, like the bookmark buttons: the request names its title.
                if (bookInfo != null)
                    BiblioItem.showBuyDialog(rootView.getContext(), bookInfo.titleText, bookId);
            }
        });
        rootView.findViewById(R.id.buttonPublisher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.menuView).setVisibility(View.GONE);
                // Uses only the record id, so it works even before the record has loaded.
                BiblioItem.openPublisherRooms((BaseActivity) rootView.getContext(), bookId, "ناشر");
            }
        });
        // The header icon starts from the stored bookmark state, before any network load.
        boolean bookmarked = BiblioItem.isBookmarked(bookId);
        ((ImageView) rootView.findViewById(R.id.buttonBookmark1)).setImageResource(bookmarked ? R.drawable.icon_bookmark : R.drawable.icon_bookmark_off);
        listView = (RecyclerView) rootView.findViewById(R.id.listView1);
        listView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        adapter = new DetailAdapter();
        listView.setAdapter(adapter);
        new LoadBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept for bindItem, which inflates the field and copy rows; the cast
        // below requires the hosting context to be a BaseActivity.
        rootView = inflater.inflate(R.layout.layout_nlai_detail, container, false);
        this.inflater = inflater;
        activity = (BaseActivity) rootView.getContext();
        setupViews();
        return rootView;
    }

    class DetailAdapter extends RecyclerView.Adapter {
        public DetailAdapter() {
        }

        @Override
        public int getItemCount() {
            // Always three rows, even before loading; until showResult supplies data, row 0 shows
            // the no-file text and row 2 the no-copies layout.
            return 3;
        }

        /**
         * Returns the row index unchanged. createHolder treats 0 and 1 as their own layouts
         * and anything else as the copy list.
         */
        @Override
        public int getItemViewType(int pos) {
            return pos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            return createHolder(viewGroup, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int position) {
            bindItem((DetailViewHolder) itemViewHolder, position);
        }

        /**
         * Any exception while binding is swallowed, so a row whose data is not ready stays as last
         * bound; row 1 before the first load, with bookInfo still null, is left empty this way.
         */
        public void bindItem(final DetailViewHolder holder, int position) {
            try {
                if (position == 0) {
                    // Row 0 only changes its text and icon here; opening the document is handled
                    // by DetailViewHolder.onClick.
                    if (documentId == null) {
                        holder.titleText.setText("فایل منبع موجود نیست");
                        holder.iconView.setImageResource(R.drawable.icon_open_book_off);
                    } else {
                        holder.titleText.setText("برای مشاهده کلیک کنید");
                        holder.iconView.setImageResource(R.drawable.icon_open_book);
                    }
                } else if (position == 1) {
                    holder.titleView.setText(bookInfo.typeLabel);
                    // Clearing first keeps a rebind from adding the groups a second time below the
                    // old ones.
                    holder.linkLayout.removeAllViews();
                    // Each group adds a heading row followed by one row per entry, all stacked in
                    // the same container in record order.
                    for (int i = 0; i < bookInfo.groups.size(); i++) {
                        View titleView = inflater.inflate(R.layout.layout_nlai_detail_item_1, null);
                        ((TextView) titleView.findViewById(R.id.title)).setText(bookInfo.groups.get(i).key);
                        holder.linkLayout.addView(titleView);
                        for (int j = 0; j < bookInfo.groups.get(i).entries.size(); j++) {
                            final MarcRecordParser.ResultField fieldObject = bookInfo.groups.get(i).entries.get(j);
                            View fieldView = inflater.inflate(R.layout.layout_nlai_detail_item_2, null);
                            ((TextView) fieldView.findViewById(R.id.title)).setText(fieldObject.text);
                            holder.linkLayout.addView(fieldView);
                            // The tag carries the field into the shared click handler, which reads
                            // its links back from the view.
                            fieldView.setTag(fieldObject);
                            fieldView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MarcRecordParser.ResultField fieldLink = (MarcRecordParser.ResultField) v.getTag();
                                    // The three link checks are independent, so a field holding
                                    // more than one link opens each of them in turn.
                                    if (fieldLink.biblioLink != null) {
                                        ((BaseActivity) rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BookDetailFragment.newInstance(fieldLink.biblioLink)));
                                    }
                                    if (fieldLink.authorityLink != null) {
                                        ((BaseActivity) rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, AuthorityDetailFragment.newInstance(fieldLink.authorityLink)));
                                    }
                                    if (fieldLink.webLink != null) {
                                        ShareUtils.openUrl(fieldLink.webLink, rootView.getContext());
                                    }
                                }
                            });
                            // A field with any of the three links is drawn in the accent colour
                            // with the link icon; others are grey with the icon removed from
                            // layout.
                            boolean linkable = fieldObject.authorityLink != null || fieldObject.biblioLink != null || fieldObject.webLink != null;
                            ((TextView) fieldView.findViewById(R.id.title)).setTextColor(linkable ? Color.parseColor("#673bb7") : Color.parseColor("#444444"));
                            fieldView.findViewById(R.id.imageLink).setVisibility(linkable ? View.VISIBLE : View.GONE);
                            if (fieldObject.biblioLink != null) {
                                ((ImageView) fieldView.findViewById(R.id.imageLink)).setImageResource(R.drawable.icon_link_hierarchy);
                            } else {
                                ((ImageView) fieldView.findViewById(R.id.imageLink)).setImageResource(R.drawable.icon_link_hierarchy);
                            }
                        }
                    }
                } else {
                    holder.linkLayout.removeAllViews();
                    // An empty list, including one left empty by a failed holdings call, shows a
                    // single placeholder layout instead of copy rows.
                    if (availableItems.size() == 0) {
                        View itemView = inflater.inflate(R.layout.layout_nlai_detail_item_available_2, null);
                        holder.linkLayout.addView(itemView);
                    }
                    for (int i = 0; i < availableItems.size(); i++) {
                        View itemView = inflater.inflate(R.layout.layout_nlai_detail_item_available_1, null);
                        ((TextView) itemView.findViewById(R.id.text1)).setText(availableItems.get(i).location);
                        ((TextView) itemView.findViewById(R.id.text2)).setText(availableItems.get(i).permanentRegister);
                        ((TextView) itemView.findViewById(R.id.text3)).setText(availableItems.get(i).retreiveNo);
                        ((TextView) itemView.findViewById(R.id.text5)).setText(availableItems.get(i).year);
                        ((TextView) itemView.findViewById(R.id.text4)).setText(availableItems.get(i).volume);
                        ((TextView) itemView.findViewById(R.id.text6)).setText(availableItems.get(i).copy);
                        ((ImageView) itemView.findViewById(R.id.icon2)).setImageResource(availableItems.get(i).availability.equals("موجود") ? R.drawable.icon_holding1 : R.drawable.icon_holding2);
                        // The volume and year sections collapse when their text is empty, so
                        // copies without them take less space.
                        itemView.findViewById(R.id.stateView4).setVisibility(availableItems.get(i).volume.length() > 0 ? View.VISIBLE : View.GONE);
                        itemView.findViewById(R.id.stateView5).setVisibility(availableItems.get(i).year.length() > 0 ? View.VISIBLE : View.GONE);
                        holder.linkLayout.addView(itemView);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * View types equal row positions, so 0 and 1 get their own layouts and row 2 gets the copy
         * layout.
         */
        public DetailViewHolder createHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_detail_item_digital, parent, false);
            } else if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_detail_item_detail, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_detail_item_available, parent, false);
            }
            DetailViewHolder vh = new DetailViewHolder(v, viewType);
            return vh;
        }
    }

    /**
     * Holds every view any row layout might use; a view id absent from the row's layout leaves
     * that field null, and bindItem only touches the fields of the row it is binding.
     */
    class DetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleText;
        public ImageView iconView;
        public LinearLayout linkLayout;
        public TextView titleView;
        public int viewType;

        public DetailViewHolder(View v, int viewType) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.text1);
            iconView = (ImageView) v.findViewById(R.id.icon1);
            linkLayout = (LinearLayout) v.findViewById(R.id.linear1);
            titleView = (TextView) v.findViewById(R.id.title);
            this.viewType = viewType;
            // Every row is clickable, but onClick acts only for row 0 once a document id exists.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (this.viewType == 0 && documentId != null) {
                // Only the build whose app_code resource matches opens the document viewer; other
                // builds show a warning instead.
                if (MyApp.getContext().getResources().getString(R.string.app_code).equals("RESEARCH")) {
                    activity.navigator.navigate(new FragmentNavigator.FragmentTarget(null, DigitalImageFragment.newInstance(documentId)));
                } else {
                    ShareUtils.showMessage("جهت مشاهده محتوا از اپلیکیشن پژوهشگران استفاده نمایید", Config.MessageType.warning);
                }
            }
        }
    }

    /**
     * Keeps its own bookInfo and availableItems so a load in progress or a failed load does not
     * change what the page shows; only documentId is written straight to the fragment.
     */
    private class LoadBookTask extends AsyncTask {
        private Context context;
        private MarcRecordParser bookInfo;
        private Vector<CopyStatus> availableItems = new Vector<CopyStatus>();
        private ApiResult apiResponse;

        /**
         * Returns null on success and an ApiException only when the record itself cannot be
         * fetched or parsed; failures of the digital lookup or the holdings call are absorbed.
         */
        protected ApiException fetchData(String... params) {
            ApiException result = null;
            try {
                // The URL template's "{bookId}" placeholder is filled with this page's id.
                String bookUrl = MyApp.settings.urlMarcXml.replace("{bookId}", bookId);
                HttpClient.HttpResponse bookResponse = HttpClient.getAuthenticated(bookUrl, null, null);
                // A transport error or missing body ends the load with the connection message
                // before any other request is made.
                if (bookResponse.error != null || bookResponse.body == null) {
                    return new ApiException("عدم امکان اتصال به سرور");
                }
                bookInfo = new MarcRecordParser(bookResponse.body);
            } catch (Exception ex) {
                // Parse errors and exceptions from the request itself both end here with the
                // content error message.
                return new ApiException("خطا در محتوای دریافتی از سرور");
            }
            try {
                SafeJsonObject payload = new SafeJsonObject();
                payload.json.put("searchKey", bookId);
                // First lookup asks for a digital document by this record's id.
                apiResponse = Api.request("Library", "Digital", "documentId", payload, context);
                if (apiResponse.error != null) {
                    // Routes an API error into the catch below, which leaves documentId null.
                    throw new ApiException("");
                }
                documentId = apiResponse.response.getString("documentId");
            } catch (Exception ex) {
                documentId = null;
            }
            try {
                // Only when the record id found nothing is a second lookup made with the parsed
                // record's parentContent.
                if (documentId == null) {
                    SafeJsonObject payload = new SafeJsonObject();
                    payload.json.put("searchKey", bookInfo.parentContent);
                    apiResponse = Api.request("Library", "Digital", "documentId", payload, context);
                    if (apiResponse.error != null) {
                        throw new ApiException("");
                    }
                    documentId = apiResponse.response.getString("documentId");
                }
            } catch (Exception ex) {
                documentId = null;
            }
            try {
                // The task's own list, handed to the page in showResult: a failed status call leaves
                // it empty and row 2 shows the "no copies" layout.
                availableItems.clear();
                String statusUrl = MyApp.settings.urlHolding.replace("{bookId}", bookId);
                HttpClient.HttpResponse statusResponse = HttpClient.getAuthenticated(statusUrl, null, null);
                if (statusResponse.error != null || statusResponse.body == null) {
                    throw new Exception("");
                }
                // Each array element becomes one CopyStatus; if parsing stops partway, the copies
                // added so far are kept and shown.
                SafeJsonArray items = new SafeJsonArray(statusResponse.body);
                for (int i = 0; i < items.array.length(); i++) {
                    CopyStatus availability = new CopyStatus();
                    availability.fillFrom(items.getObject(i));
                    availableItems.add(availability);
                }
            } catch (Exception ex) {
            }
            // Always null at this point, since every failure after the record parse is caught
            // above.
            return result;
        }

        /**
         * Runs on the UI thread after the background step.
         */
        protected void showResult(ApiException result) {
            try {
                // Both spinners are cleared on success and on failure, which lets swipe-to-refresh
                // start a new load again.
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                if (result != null) {
                    // Retry starts a fresh task; the other button pops this page off the
                    // navigator.
                    final ShareQuestionDialog dlg = new ShareQuestionDialog(context);
                    dlg.showQuestion(result.getMessage(), "سعی مجدد", "بازگشت", false);
                    dlg.show();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (((ShareQuestionDialog) dialog).positiveClicked) {
                                new LoadBookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                            } else {
                                activity.navigator.pop();
                            }
                        }
                    });
                } else {
                    // The task's parsed record and copy list replace the fragment's only here,
                    // just before the rows are rebound.
                    BookDetailFragment.this.bookInfo = bookInfo;
                    BookDetailFragment.this.availableItems = availableItems;
                    refreshView();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiException) result);
        }

        @Override
        protected void onPreExecute() {
            // Captured on the UI thread before the background step, which passes it to
            // Api.request and later to the error dialog.
            context = rootView.getContext();
            // Marks a load as running; the refresh listener checks this before starting another
            // task.
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Shows a grid of eleven fixed catalogue categories and a publisher-search card, and routes each
 * choice to a search screen or a publisher's research room. Tapping a category cell stores it in
 * selectedCategory and opens a chooser dialog, whose buttons call openSearchList, openSimpleSearch
 * or openAdvancedSearch; each builds a Bookmark from that stored category. The publisher card
 * opens an input dialog that starts a PublisherSearchTask, whose result fills a selector dialog of
 * distinct publishers. createView must run first, because it sets the view and inflater that every
 * later step reads.
 */
package com.miverio.apps.nlai.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.Bookmark;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchRoomFragment;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseView;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.KeyValue;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class CategoryPage extends BaseView {

    public CategoryPage(String title) {
        super();

        this.title = title;
    }

    /**
     * Reassigned on every category tap; the button listeners read this field, so they always act
     * on the most recently shown dialog.
     */
    private Dialog searchDialog = null;
    private LayoutInflater inflater;

    /**
     * Must run before any open* method, because those read selectedCategory and would fail on a
     * null one. Every button dismisses the dialog before opening the next screen, so the dismiss
     * listener below fires on all paths, including back-press (the dialog is cancelable).
     */
    private void showSearchDialog(final Category category) {
        selectedCategory = category;

        searchDialog = new Dialog(view.getContext());

        searchDialog.setTitle("");
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setContentView(R.layout.layout_nlai_dialog_search_ask);
        searchDialog.setCancelable(true);

        ((TextView)searchDialog.findViewById(R.id.title)).setText("جستجو در " + category.title);

        searchDialog.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
            }
        });

        searchDialog.findViewById(R.id.buttonList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
                openSearchList();
            }
        });

        searchDialog.findViewById(R.id.buttonSimple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
                openSimpleSearch();
            }
        });

        searchDialog.findViewById(R.id.buttonAdvanced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
                openAdvancedSearch();
            }
        });


        searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on any dismissal and rebuilds and rebinds all eleven cells from fresh
                // Category objects.
                addCategories();
            }
        });



        searchDialog.show();
    }

    /**
     * Written only by showSearchDialog and read by the three open* methods to build their
     * Bookmark.
     */
    private Category selectedCategory;
    private SimpleSearchDialog simpleSearchDialog;

    /**
     * The dialog sets its entry field while open; the page navigates only if entry is non-null
     * after dismissal, so closing without a search leaves the page where it is.
     */
    public void openSimpleSearch() {
        simpleSearchDialog = new SimpleSearchDialog(view.getContext());
        // For categories made with the four-argument constructor, extraParams is null in this
        // Bookmark.
        Bookmark bookmark = new Bookmark(selectedCategory.categoryId, selectedCategory.title, selectedCategory.extraParams);
        simpleSearchDialog.setup(inflater, bookmark);
        simpleSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SimpleSearchDialog dlg = (SimpleSearchDialog)dialog;
                if (dlg.entry != null)
                    ((BaseActivity)view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, SearchFragment.newInstance(dlg.entry)));
            }
        });
        simpleSearchDialog.show();
    }

    /**
     * Goes straight to the advanced-search fragment with no intermediate dialog.
     */
    public void openAdvancedSearch() {
        Bookmark bookmark = new Bookmark(selectedCategory.categoryId, selectedCategory.title, selectedCategory.extraParams);
        ((BaseActivity)view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, AdvancedSearchFragment.newInstance(bookmark)));
    }

    public void openSearchList() {
        Bookmark bookmark = new Bookmark(selectedCategory.categoryId, selectedCategory.title, selectedCategory.extraParams);
        ((BaseActivity)view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BrowseSearchPage.create(bookmark)));
    }

    /**
     * The view must be assigned before setup(), which looks up its children; the inflater is kept
     * for the dialogs opened later.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        view = inflater.inflate(R.layout.layout_nlai_home_category, container, false);

        this.inflater = inflater;
        setup();

        return view;
    }

    /**
     * The hint stays hidden once the user has closed it, because the close button stores true
     * under "hintHomeCategoryClose" in the "setting" preferences and this check reads it on every
     * view creation.
     */
    public void setup() {
        SharedPreferences settings = MyApp.getContext().getSharedPreferences("setting", BaseActivity.MODE_PRIVATE);
        boolean hintClosed = settings.getBoolean("hintHomeCategoryClose", false);
        if (hintClosed) {
            view.findViewById(R.id.hint).setVisibility(View.GONE);
        }
        view.findViewById(R.id.buttonHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryPage.this.view.findViewById(R.id.hint).setVisibility(View.GONE);

                SharedPreferences.Editor editor = MyApp.getContext().getSharedPreferences("setting", BaseActivity.MODE_PRIVATE).edit();
                editor.putBoolean("hintHomeCategoryClose", true);
                // commit() writes synchronously, so the flag is saved before the click returns.
                editor.commit();
            }
        });

        addCategories();

        view.findViewById(R.id.card_publisher_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(CategoryPage.this.view.getContext());

                dialog.setTitle("");
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_research_dialog_publisher_search);
                // Not cancelable, so the dialog closes only through its three buttons.
                dialog.setCancelable(false);

                // Resizes the window when the keyboard opens so the input and buttons stay
                // visible.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        // An empty field shows a warning and keeps the dialog open; a search is
                        // started only with a non-empty name.
                        if (((EditText)dialog.findViewById(R.id.edit1)).getText().toString().length() == 0) {
                            ShareUtils.showMessage("لطفا لغت جستجو را وارد نمایید", Config.MessageType.warning);
                        } else {
                            PublisherSearchTask task = new PublisherSearchTask();
                            task.publisherName = ((EditText)dialog.findViewById(R.id.edit1)).getText().toString();
                            // The task is started before the dismiss; its onPreExecute shows the
                            // page's progress bar straight away.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                            dialog.dismiss();
                        }
                    }
                });

                dialog.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        dialog.dismiss();
                    }
                });

                // This button runs the same search with an empty publisher name instead of reading
                // the text field.
                dialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        PublisherSearchTask task = new PublisherSearchTask();
                        task.publisherName = "";
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

    }

    /**
     * The category is stored as the cell's tag and read back from the clicked view, so the
     * listener needs no captured reference to the parameter.
     */
    public void bindCategory(View cell, Category category) {
        TextView title =  (TextView)cell.findViewById(R.id.title);
        title.setText(category.title);

        ImageView image =  (ImageView)cell.findViewById(R.id.image);
        image.setImageResource(category.imageResId);

        View background =  cell.findViewById(R.id.cellBack);
        background.setBackgroundResource(category.backgroundResId);

        cell.setTag(category);

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Category category = (Category)view.getTag();
                showSearchDialog(category);
            }
        });
    }

    /**
     * Binds cells c1 to c11 to fixed categories. Some use an empty category id with an extra query
     * fragment starting with "&", while others carry a numeric id and no extra parameters.
     */
    private void addCategories() {
        Category c1 = new Category("فهرست بانک کتابشناسی", "", R.drawable.icon_category_0, R.drawable.image_cat_library);
        bindCategory(view.findViewById(R.id.c1), c1);

        Category c2 = new Category("موجودی قابل امانت", "", R.drawable.icon_category_available, R.drawable.image_cat_available, "&hasLendable=true");
        bindCategory(view.findViewById(R.id.c2), c2);

        Category c3 = new Category("ايرانشناسي و اسلامشناسي", "2", R.drawable.icon_category_2, R.drawable.image_cat_islam);
        bindCategory(view.findViewById(R.id.c3), c3);

        Category c4 = new Category("كودكان و نوجوانان", "4", R.drawable.icon_category_4, R.drawable.image_cat_kids);
        bindCategory(view.findViewById(R.id.c4), c4);

        Category c5 = new Category("نابينايان", "3", R.drawable.icon_category_3, R.drawable.image_cat_blind_2);
        bindCategory(view.findViewById(R.id.c5), c5);

        Category c6 = new Category("زندگي نامه سياسي فرهنگي رجال", "6", R.drawable.icon_category_6, R.drawable.image_cat_men);
        bindCategory(view.findViewById(R.id.c6), c6);

        Category c7 = new Category("اسناد بيوتات سلطنتي دوره قاجار", "5", R.drawable.icon_category_5, R.drawable.image_cat_ghajar);
        bindCategory(view.findViewById(R.id.c7), c7);

        Category c8 = new Category("قاجار - دواني", "9", R.drawable.icon_category_9, R.drawable.image_cat_nature_2);
        bindCategory(view.findViewById(R.id.c8), c8);

        Category c9 = new Category("تاريخ شفاهي", "1", R.drawable.icon_category_1, R.drawable.image_cat_history);
        bindCategory(view.findViewById(R.id.c9), c9);

        Category c10 = new Category("منابع دیجیتال", "", R.drawable.icon_category_digital, R.drawable.image_cat_digital, "&hasDigital=true");
        bindCategory(view.findViewById(R.id.c10), c10);

        Category c11 = new Category("نسخ خطی", "", R.drawable.icon_category_handwrite, R.drawable.image_handwrite, "&docType=MF");
        bindCategory(view.findViewById(R.id.c11), c11);
    }

    /**
     * Runs one publisher-name lookup off the UI thread. fetchPublishers leaves the server reply in
     * response, and showPublisherResult reads it after onPostExecute. A null return value means
     * success.
     */
    private class PublisherSearchTask extends AsyncTask<String, Void, ApiException> {

        String publisherName;
        ApiResult response;

        Context context;

        @Override
        protected void onPreExecute() {
            // Normalizes a null name to empty so the JSON query always carries a string.
            if (publisherName == null)
                publisherName = "";

            // The context is captured on the UI thread, where the view is still attached, and is
            // reused for the request and the selector dialog.
            context = view.getContext();

            CategoryPage.this.view.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

        @Override
        protected ApiException doInBackground(String... params) {
            return fetchPublishers(params);
        }

        @Override
        protected void onPostExecute(ApiException result) {
            showPublisherResult(result);
        }

        protected ApiException fetchPublishers(String... data) {
            ApiException ret = null;

            try {
                SafeJsonObject query = new SafeJsonObject();
                query.json.put("publisherName", publisherName);

                // Calls the "getByPublisherName" action with a body of {"publisherName": name}.
                response = Api.request("Common", "User", "getByPublisherName", query, context);
                // A server-side error is passed on unchanged. Any exception, including a null
                // reply, becomes a generic content error instead.
                if (response.error != null)
                    return response.error;

            } catch (Exception e) {
                ret = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return ret;
        }

        /**
         * Hides the progress bar first, so it is gone whatever branch follows. Any exception while
         * building the list simply ends the method.
         */
        protected void showPublisherResult(ApiException result) {
            try {
                CategoryPage.this.view.findViewById(R.id.progressBar1).setVisibility(View.GONE);

                if (result != null) {
                    ShareUtils.showMessage(result.getMessage(), Config.MessageType.error);
                }
                else {
                    SafeJsonArray items = response.response.optArray("items");
                    if (items.array.length() == 0) {
                        ShareUtils.showMessage("اطلاعاتی یافت نشد", Config.MessageType.error);
                    }
                    else {
                        // Keeps only the first item for each publisherId. For example, items
                        // (7,A), (7,B), (9,C) give the list [7:A, 9:C]. The linear scan per item
                        // makes this quadratic in the number of items.
                        Vector<KeyValue> list = new Vector<KeyValue>();

                        for (int i = 0; i < items.array.length(); i++) {
                            SafeJsonObject item = items.getObject(i);

                            // skip publishers already in the list
                            boolean exists = false;
                            for (int j = 0; j < list.size(); j++) {
                                if (list.get(j).key.equals(item.getString("publisherId")))
                                    exists = true;
                            }
                            if (!exists)
                                list.add(new KeyValue(item.getString("publisherId"), item.getString("publisherName")));
                        }

                        SimpleTextSelectorDialog selector = new SimpleTextSelectorDialog(context);
                        selector.setup(inflater, list, "انتخاب ناشر");
                        selector.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                SimpleTextSelectorDialog dlg = (SimpleTextSelectorDialog)dialog;

                                // selected stays null if the selector is closed without a choice;
                                // then no navigation happens.
                                if (dlg.selected != null) {
                                    ResearchRoomFragment fragment = ResearchRoomFragment.newByPublisher(dlg.selected.key, dlg.selected.value);
                                    ((BaseActivity) context).navigator.navigate(new FragmentNavigator.FragmentTarget(null, fragment));
                                }

                            }
                        });
                        selector.show();
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Holds the display and search data for one cell. categoryId may be empty; extraParams is a
     * query fragment, or null when the four-argument constructor is used.
     */
    private class Category {
        public String title;
        public String categoryId;
        public int imageResId;
        public int backgroundResId;
        public String extraParams;

        public Category(String title, String categoryId, int imageResId, int backgroundResId) {
            this.title = title;
            this.categoryId = categoryId;
            this.imageResId = imageResId;
            this.backgroundResId = backgroundResId;
        }

        public Category(String title, String categoryId, int imageResId, int backgroundResId, String extraParams) {
            this.title = title;
            this.categoryId = categoryId;
            this.imageResId = imageResId;
            this.backgroundResId = backgroundResId;
            this.extraParams = extraParams;
        }
    }
}

/*
 * Builds an advanced search for a bookmark by walking the user through a chain of dialogs, one
 * criterion at a time, and then encodes all criteria into a query string. Each criterion is built
 * in pendingCriterion. Step 1 asks for the field, step 2 for the text and exact-match flag, step 3
 * for the operator (skipped for the first row), and step 4 shows it as a row and appends it to
 * criteria. Each step is started from the previous dialog's dismiss listener. Pressing OK turns
 * the list into numbered query parameters, writes the search and count URLs and a readable title
 * into the shared Bookmark, and hands it back through the host's navigator.
 */
package com.miverio.apps.nlai.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.Bookmark;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class AdvancedSearchFragment extends BaseFragment {

    public AdvancedSearchFragment() {
        title = "جستجوی پیشرفته";
    }

    /**
     * Static, so the bookmark passed to the most recent newInstance call is the one every instance
     * edits and returns when OK is pressed.
     */
    private static Bookmark searchState = null;

    public static AdvancedSearchFragment newInstance(Bookmark bookmarkItem) {
        searchState = bookmarkItem;
        return new AdvancedSearchFragment();
    }

    /**
     * Criteria already shown as rows, in the order their query parameters get numbered;
     * pendingCriterion is the one being built by the dialog chain and is null between chains.
     */
    private Vector<SearchCriterion> criteria = new Vector<>();
    private SearchCriterion pendingCriterion = null;
    private LayoutInflater inflater;

    public void bindViews() {
        ((TextView)rootView.findViewById(R.id.title)).setText(title);
        rootView.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {  showStep(1);  }
        });
        rootView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (criteria.size() == 0) {
                    ShareUtils.showMessage("لطفا پارامترهای جستجو را مشخص نمایید", Config.MessageType.warning);
                    return;
                }

                ////region Generate "searchParam"
                String searchParam = "";
                String title = "جستجوی ";
                // Parameters are numbered by position, so two criteria give
                // "&searchText0=a&searchField0=f1&textType0=P&operator0=OR&searchText1=b...".
                // After the loop the 0 suffixes are dropped and the leading "&" is cut off and
                // replaced by "?", giving
                // "?searchText=a&searchField=f1&textType=P&operator=OR&searchText1=b...".
                for (int i = 0; i < criteria.size(); i++) {
                    SearchCriterion criterion = criteria.get(i);
                    if (i != 0) {
                        // The operator joining criterion i-1 to criterion i carries index i-1, so
                        // the first criterion never adds an operator, even if it still holds one
                        // because an earlier row was removed.
                        searchParam += "&operator" + String.valueOf(i - 1) + "=" + criterion.operator;

                        if (criterion.operator.equals("AND"))
                            title += " و ";
                        else if (criterion.operator.equals("OR"))
                            title += " یا ";
                        else if (criterion.operator.equals("NOT"))
                            title += " بجز ";
                    }

                    // The title uses the raw text, while only the query value is URL-encoded on
                    // the next line.
                    title += " ' " + criterion.searchText + " در " + criterion.fieldLabel + " ' ";
                    String searchText = ShareUtils.urlEncode(criterion.searchText);
                    searchParam += "&searchText" + String.valueOf(i) + "=" + searchText;
                    searchParam += "&searchField" + String.valueOf(i) + "=" + criterion.fieldId;
                    // Exact match sends P, otherwise T.
                    searchParam += criterion.exactMatch ? "&textType" + String.valueOf(i) + "=P" : "&textType" + String.valueOf(i) + "=T";
                }

                ////Add Advanced Category Also
                if (searchState.categoryId.length() > 0) {
                    // The category is appended as one extra term joined with AND. With one
                    // criterion this adds operator0=AND (later renamed to operator),
                    // searchField1=12000 and searchText1 set to the category id.
                    searchParam += "&operator" + String.valueOf(criteria.size() - 1) + "=AND";
                    searchParam += "&searchField" + String.valueOf(criteria.size()) + "=12000";
                    searchParam += "&searchText" + String.valueOf(criteria.size()) + "=" + searchState.categoryId;
                }

                ////Replace 0 with ""
                searchParam = "?" + searchParam
                                        .replace("operator0", "operator")
                                        .replace("searchText0", "searchText")
                                        .replace("searchField0", "searchField")
                                        .replace("textType0", "textType")
                                        .substring(1);
                ////endregion

                criteria.clear();
                // Both templates get the same parameter string in place of their "{searchParam}"
                // placeholder.
                searchState.searchUrl = MyApp.settings.urlSearchResult.replace("{searchParam}", searchParam);
                searchState.countUrl = MyApp.settings.urlSearchCount.replace("{searchParam}", searchParam);
                searchState.searchTitle = title;
                BaseActivity host = (BaseActivity)rootView.getContext();
                // The same Bookmark object given to newInstance is returned as the result, now
                // carrying the new URLs and title.
                host.navigator.popWithResult(searchState);
            }
        });

        // Opening the page with no criteria starts the dialog chain at once, so the user is asked
        // for a field without pressing Add.
        if (criteria.size() == 0)
            showStep(1);
    }

    // Steps: 1 pick field, 2 enter text, 3 pick operator, 4 add the row
    public void showStep(final int step)
    {
        // Step 1 replaces pendingCriterion with a new one, so a chain abandoned earlier by closing
        // a dialog is simply discarded.
        if (step == 1) {
            pendingCriterion = new SearchCriterion();
            SearchEntryDialog dlg = new SearchEntryDialog(rootView.getContext());
            dlg.setup(inflater);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    SearchEntryDialog dlg = (SearchEntryDialog)dialog;
                    // A null tag means no field was chosen; the chain stops here and nothing is
                    // added.
                    if (dlg.selectedTag != null) {
                        pendingCriterion.fieldId = dlg.selectedTag;
                        pendingCriterion.fieldLabel = dlg.selectedText;
                        showStep(2);
                    }
                }
            });
            dlg.show();
        }
        else if (step == 2) {
            SearchTextDialog dlg = new SearchTextDialog(rootView.getContext());
            dlg.setup(inflater);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    SearchTextDialog dlg = (SearchTextDialog)dialog;

                    if (dlg.text != null) {
                        pendingCriterion.searchText = dlg.text;
                        pendingCriterion.exactMatch = dlg.checked;
                        // The first criterion has nothing before it to join, so the operator
                        // picker is skipped and its operator stays null.
                        if (criteria.size() == 0)
                            showStep(4);
                        else
                            showStep(3);
                    }
                }
            });
            dlg.show();
        }
        else if (step == 3) {
            OperatorPickerDialog dlg = new OperatorPickerDialog(rootView.getContext());
            dlg.setup(inflater);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    OperatorPickerDialog dlg = (OperatorPickerDialog)dialog;

                    if (dlg.selectedOperator != null) {
                        pendingCriterion.operator = dlg.selectedOperator;
                        showStep(4);
                    }
                }
            });
            dlg.show();
        }
        else if (step == 4) {
            // Hides the description once a row is added; this code never shows it again when rows
            // are removed.
            rootView.findViewById(R.id.desc).setVisibility(View.GONE);
            // Inflated with no parent, then attached to linear1 on the next line.
            pendingCriterion.rowView = inflater.inflate(R.layout.layout_nlai_advanced_search_item_1, null);
            ((LinearLayout)rootView.findViewById(R.id.linear1)).addView(pendingCriterion.rowView);
            pendingCriterion.bindRow();
            // Appended only after its row is bound; pendingCriterion is then cleared so the next
            // Add starts clean.
            criteria.add(pendingCriterion);
            pendingCriterion = null;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_nlai_advanced_search, container, false);
        this.inflater = inflater;
        bindViews();
        return rootView;
    }

    /**
     * One row of the search: the field id and label from step 1, the text and exact flag from step
     * 2, the operator from step 3 (null for the row added first), and the view that displays it.
     */
    public class SearchCriterion {
        public String fieldId = null;
        public String fieldLabel = null;
        public String searchText = null;
        public String operator = null;
        public boolean exactMatch = false;
        public View rowView = null;

        public void bindRow() {
            // Maps AND, OR and NOT to their Persian connective words; a null or any other operator
            // shows an empty label.
            String operatorLabel = (operator == null ? "" : (operator.equals("AND") ? "و" : (operator.equals("OR") ? "یا" : (operator.equals("NOT") ? "بجز" : ""))));
            ((TextView)rowView.findViewById(R.id.entry)).setText(fieldLabel);
            ((TextView)rowView.findViewById(R.id.value)).setText(searchText);
            ((TextView)rowView.findViewById(R.id.operator)).setText(operatorLabel);
            // The close button's tag holds this criterion, so the click handler knows which row
            // and which list entry to remove.
            rowView.findViewById(R.id.close).setTag(this);
            rowView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SearchCriterion criterion = (SearchCriterion)view.getTag();
                    ((LinearLayout)rootView.findViewById(R.id.linear1)).removeView(criterion.rowView);
                    // Removing a criterion shifts the later ones down, so they are renumbered when
                    // OK builds the query.
                    criteria.remove(criterion);
                }
            });
        }
    }
}

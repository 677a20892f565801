/*
 * Drives PMain through Host against LibraryServer to run advanced searches, browse searches and
 * the results page's search menu. It checks criterion rows, result lists and bookmark toasts. The
 * helpers chain dialogs in order, because each dialog() call idles the looper and returns the
 * latest dialog, so every tap must open the next dialog before the next lookup. Results lists put
 * a header in row 0, so records start at row 1 and n records fill n+1 rows.
 */
package com.miverio.apps.nlai.pages;

import static com.miverio.apps.Host.dialog;
import static com.miverio.apps.Host.row;
import static com.miverio.apps.Host.tapForToast;
import static com.miverio.apps.Host.text;
import static com.miverio.apps.Host.type;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Advanced search, browse (list) search and the search menu of the results page. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedAndBrowseSearchTest {

    /** Picks the field (an entry of the open field dialog), types the text, then the operator if asked. */
    private static void criterion(int field, String text, int operator) {
        // The field dialog must already be open. Tapping an entry opens the text dialog that words
        // then refers to.
        dialog().findViewById(field).performClick();
        Dialog words = dialog();
        type(words, R.id.edit1, text);
        words.findViewById(R.id.buttonOk).performClick();
        // Operator 0 skips the operator dialog, as for a first criterion. Otherwise id1, id2 or
        // id3 is tapped; on the row, id1 shows و and id3 shows بجز.
        if (operator != 0)
            dialog().findViewById(operator).performClick();
        Host.idle();
    }

    private static String header(RecyclerView list) {
        return text(row(list, 0).findViewById(R.id.title));
    }

    /** Taps the results header's bookmark: each search of the page is saved as a search of its own. */
    private static void savesAsNew(RecyclerView list) {
        assertEquals("به لیست برگزیده ها افزوده شد", tapForToast(row(list, 0).findViewById(R.id.buttonBookmark)));
    }

    @Test
    public void advancedCriteriaJoinedByTheirOperatorsOpenTheirResults() throws Exception {
        Host host = Host.home();
        host.tab(R.id.c1).findViewById(R.id.c1).performClick();
        dialog().findViewById(R.id.buttonAdvanced).performClick();
        host.page(AdvancedSearchFragment.class);
        // Closing the first field dialog leaves no criterion, so OK only gives the toast asking
        // for search parameters.
        dialog().findViewById(R.id.buttonClose).performClick();
        assertEquals("لطفا پارامترهای جستجو را مشخص نمایید", tapForToast(host.view(R.id.buttonOk)));

        host.view(R.id.buttonAdd).performClick();
        criterion(R.id.id1, "قصه", 0);
        host.view(R.id.buttonAdd).performClick();
        criterion(R.id.id2, "صفا", R.id.id1);
        LinearLayout rows = (LinearLayout) host.view(R.id.linear1);
        assertEquals(2, rows.getChildCount());
        assertEquals("و", text(rows.getChildAt(1).findViewById(R.id.operator)));
        // The second row's close button removes it, leaving one row; the next two criteria become
        // rows 1 and 2.
        rows.getChildAt(1).findViewById(R.id.close).performClick();
        assertEquals(1, rows.getChildCount());
        host.view(R.id.buttonAdd).performClick();
        criterion(R.id.id1, "تاریخ", R.id.id2);
        host.view(R.id.buttonAdd).performClick();
        criterion(R.id.id1, "جلد", R.id.id3);
        // Row 2 shows the name of field id1 and the operator chosen with id3.
        assertEquals("عنوان", text(rows.getChildAt(2).findViewById(R.id.entry)));
        assertEquals("بجز", text(rows.getChildAt(2).findViewById(R.id.operator)));

        host.view(R.id.buttonOk).performClick();
        host.page(SearchFragment.class);
        RecyclerView list = host.list(3);
        // The three criteria match two records, so there are three rows with the header.
        assertEquals("تعداد رکورد: 2", header(list));
        assertEquals("تاریخ ادبیات در ایران", text(row(list, 1).findViewById(R.id.title)));
        assertEquals("قصه های شاهنامه", text(row(list, 2).findViewById(R.id.title)));
    }

    /** From the first card's list search, the terms of the field (an entry of the field dialog) from the text on. */
    static void browse(Host host, int field, String from) {
        // The first card's dialog offers list search, which opens BrowseSearchPage with the field
        // dialog already showing.
        host.tab(R.id.c1).findViewById(R.id.c1).performClick();
        dialog().findViewById(R.id.buttonList).performClick();
        host.page(BrowseSearchPage.class);
        dialog().findViewById(field).performClick();
        Dialog value = dialog();
        type(value, R.id.edit1, from);
        value.findViewById(R.id.buttonOk).performClick();
    }

    @Test
    public void aBrowsedTermListsOnceAndSearchesForItself() throws Exception {
        Host host = Host.home();
        browse(host, R.id.id2, "ح");
        RecyclerView terms = host.list(3);
        // After a further 300 ms the progress bar is gone and the count is still three, so no
        // extra page added duplicates.
        Thread.sleep(300);
        Host.idle();
        assertEquals(View.GONE, host.view(R.id.progressBar1).getVisibility());
        assertEquals(3, terms.getAdapter().getItemCount());
        assertEquals("حافظ، شمس الدین محمد", text(row(terms, 0).findViewById(R.id.text1)));

        // Tapping a term searches for it and finds one record, shown below the header.
        row(terms, 1).performClick();
        host.page(SearchFragment.class);
        RecyclerView list = host.list(2);
        assertEquals("تعداد رکورد: 1", header(list));
        assertEquals("تاریخ ادبیات در ایران", text(row(list, 1).findViewById(R.id.title)));
    }

    @Test
    public void aPullStartsTheBrowsedTermsAgainFromTheChosenValue() throws Exception {
        Host host = Host.home();
        browse(host, R.id.id1, "م");
        RecyclerView terms = host.list(30);
        String first = text(row(terms, 0).findViewById(R.id.text1));
        // The last row, shown again while the next page is loading, asks for no more.
        synchronized (host.server) {
            row(terms, 29);
            row(terms, 0);
            row(terms, 15);
            row(terms, 29);
        }
        // One further page brings the list to 32 terms, and after the pause the count holds at 32,
        // so no second request added more.
        terms = host.list(32);
        Thread.sleep(300);
        Host.idle();
        assertEquals(32, terms.getAdapter().getItemCount());
        row(terms, 0);
        // After a pull the first row again equals the first term loaded before paging.
        host.pull();
        Wait.until(() -> host.view(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals(first, text(row(host.list(30), 0).findViewById(R.id.text1)));
    }

    @Test
    public void theResultsMenuSearchesAgainInPlaceEachSavedAsItsOwnAndBackClosesItFirst() throws Exception {
        Host host = Host.home();
        // A simple search from card c1 for قصه yields two records.
        CategorySearchTest.simpleSearch(host, R.id.c1, "قصه");
        savesAsNew(host.list(3));
        host.view(R.id.searchButton).performClick();
        assertEquals(View.VISIBLE, host.view(R.id.searchLayer).getVisibility());
        // The back key closes the open search layer without leaving the results page.
        host.back();
        assertEquals(View.GONE, host.view(R.id.searchLayer).getVisibility());
        SearchFragment results = host.page(SearchFragment.class);

        host.view(R.id.searchButton).performClick();
        host.view(R.id.searchAdvanced).performClick();
        host.page(AdvancedSearchFragment.class);
        criterion(R.id.id3, "دیپلمات", 0);
        host.view(R.id.buttonOk).performClick();
        // The advanced search returns to the same SearchFragment instance rather than opening a
        // new page.
        assertEquals(results, host.page(SearchFragment.class));
        RecyclerView list = host.list(2);
        assertEquals("خاطرات یک دیپلمات", text(row(list, 1).findViewById(R.id.title)));
        savesAsNew(list);

        host.view(R.id.searchButton).performClick();
        host.view(R.id.searchList).performClick();
        host.page(BrowseSearchPage.class);
        dialog().findViewById(R.id.id1).performClick();
        Dialog from = dialog();
        type(from, R.id.edit1, "ت");
        from.findViewById(R.id.buttonOk).performClick();
        // Any term is accepted; tapping the first one reruns the search inside the results page.
        row(host.list(-1), 0).performClick();
        assertEquals(results, host.page(SearchFragment.class));
        assertEquals("تاریخ ادبیات در ایران", text(row(host.list(2), 1).findViewById(R.id.title)));
        savesAsNew(host.list(2));

        host.view(R.id.searchButton).performClick();
        host.view(R.id.searchSimple).performClick();
        Dialog simple = dialog();
        type(simple, R.id.edit1, "فرمان");
        simple.findViewById(R.id.buttonOk).performClick();
        // The simple search replaces results without a page change, so the wait polls the first
        // record's title rather than a page type.
        Wait.until(() -> "فرمان انتصاب حاکم فارس".equals(text(row((RecyclerView) host.view(R.id.listView1), 1).findViewById(R.id.title))));
        assertEquals(results, host.main.navigator.currentFragment());
        savesAsNew(host.list(2));
    }
}

/*
 * Checks the bookmark and purchase lists opened from cells of the account tab. Records are
 * bookmarked with BiblioItem.toggleBookmark before the app starts. A search is saved from the
 * bookmark button on a result list's first row, and a purchase is requested from the buy dialog of
 * a result. home pops pages between steps. The purchase test edits the request stored by
 * host.server to move it to another list, then reads what the app sent back.
 */
package com.miverio.apps.research.home;

import static com.miverio.apps.Host.dialog;
import static com.miverio.apps.Host.row;
import static com.miverio.apps.Host.tapForToast;
import static com.miverio.apps.Host.text;
import static com.miverio.apps.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.marc.BiblioItem;
import com.miverio.apps.nlai.pages.BookDetailFragment;
import com.miverio.apps.nlai.pages.BookmarkFragment;
import com.miverio.apps.nlai.pages.BuyListPage;
import com.miverio.apps.nlai.pages.CategorySearchTest;
import com.miverio.apps.nlai.pages.SearchFragment;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The account tab's lists of saved records and searches and of purchase requests. */
@RunWith(RobolectricTestRunner.class)
public class SavedAndPurchaseListsTest {

    /**
     * Each back is followed by Host.idle so the pop is finished before the loop checks the current
     * fragment again. If back never reaches the home page, the loop does not end.
     */
    private static void home(Host host) {
        while (!(host.main.navigator.currentFragment() instanceof ResearchHomeFragment)) {
            host.back();
            Host.idle();
        }
    }

    @Test
    public void savedRecordsListNewestFirstAndAreDeletedOrOpened() throws Exception {
        // The bookmarks are made before Host.home so the list loads them. 1002, saved second, is
        // listed first.
        BiblioItem.toggleBookmark("1001", "تاریخ ادبیات در ایران");
        BiblioItem.toggleBookmark("1002", "قصه های شاهنامه");
        Host host = Host.home();
        host.tab(R.id.cell_bookmark_book).findViewById(R.id.cell_bookmark_book).performClick();
        host.page(BookmarkFragment.class);
        RecyclerView list = host.list(2);
        assertEquals("قصه های شاهنامه", text(row(list, 0).findViewById(R.id.code)));
        // The expected date is today, formatted by the same Persian calendar formatter.
        assertEquals(ShareUtils.toPersian(Calendar.getInstance()).formatDate(), text(row(list, 0).findViewById(R.id.date)));
        // Deleting row 0 removes 1002, and the "books" preference then holds only 1001, wrapped in
        // angle brackets.
        tapForToast(row(list, 0).findViewById(R.id.buttonDelete));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("<1001>", host.main.getSharedPreferences("bookmark", Context.MODE_PRIVATE).getString("books", null));
        // Hiding the hint is remembered: it stays GONE when the list is opened again later.
        host.view(R.id.buttonHint).performClick();
        assertEquals(View.GONE, host.view(R.id.hint).getVisibility());
        row(list, 0).performClick();
        host.page(BookDetailFragment.class);

        home(host);
        host.tab(R.id.cell_bookmark_book).findViewById(R.id.cell_bookmark_book).performClick();
        host.page(BookmarkFragment.class);
        assertEquals(View.GONE, host.view(R.id.hint).getVisibility());
        tapForToast(row(host.list(1), 0).findViewById(R.id.buttonDelete));
        // Deleting the last record leaves only the noData row at position 0; the list is read
        // again from the current page.
        Wait.until(() -> row((RecyclerView) host.view(R.id.listView1), 0).findViewById(R.id.noData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSavedSearchOpensItsResults() throws Exception {
        Host host = Host.home();
        CategorySearchTest.simpleSearch(host, R.id.c4, "قصه");
        // Position 0 of the result list is the header row, which carries the bookmark button and
        // the record count.
        tapForToast(row(host.list(3), 0).findViewById(R.id.buttonBookmark));
        home(host);

        host.tab(R.id.cell_bookmark_search).findViewById(R.id.cell_bookmark_search).performClick();
        host.page(BookmarkFragment.class);
        RecyclerView list = host.list(1);
        // The saved search shows the category in its code view and the query in its title, and
        // opening it runs the search again with its 2 records.
        assertEquals("كودكان و نوجوانان", text(row(list, 0).findViewById(R.id.code)));
        assertEquals("قصه", text(row(list, 0).findViewById(R.id.title)));
        row(list, 0).performClick();
        host.page(SearchFragment.class);
        assertEquals("تعداد رکورد: 2", text(row(host.list(3), 0).findViewById(R.id.title)));
    }

    @Test
    public void purchaseRequestsMoveBetweenTheListsByTheirState() throws Exception {
        Host host = Host.home();
        CategorySearchTest.simpleSearch(host, R.id.c1, "ادبیات در ایران");
        row(host.list(2), 1).findViewById(R.id.buttonBuy).performClick();
        Dialog buy = dialog();
        // All four fields of the buy dialog get the same value, 2.
        for (int id : new int[]{R.id.edit1, R.id.edit2, R.id.edit3, R.id.edit4})
            type(buy, id, "2");
        tapForToast(buy.findViewById(R.id.buttonOk));
        home(host);

        host.tab(R.id.cell_buy_wait).findViewById(R.id.cell_buy_wait).performClick();
        host.page(BuyListPage.class);
        RecyclerView list = host.list(1);
        assertEquals("تاریخ ادبیات در ایران", text(row(list, 0).findViewById(R.id.field1)));
        // In the waiting list the OK button is INVISIBLE, and the close button opens a question
        // dialog about the purchase.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.buttonOk).getVisibility());
        row(list, 0).findViewById(R.id.buttonClose).performClick();
        assertTrue(dialog() instanceof ShareQuestionDialog);
        assertEquals("توضیحات خرید", text(dialog().findViewById(R.id.text1)));
        dialog().dismiss();
        home(host);

        // Changing side and state on the server's copy moves the request to the cell_buy_new list,
        // where its OK button can be used.
        host.server.buys().get(0).put("side", "2").put("state", "ارسال شد");
        host.tab(R.id.cell_buy_new).findViewById(R.id.cell_buy_new).performClick();
        host.page(BuyListPage.class);
        list = host.list(1);
        assertEquals("ارسال شد", text(row(list, 0).findViewById(R.id.field5)));
        row(list, 0).findViewById(R.id.buttonOk).performClick();
        Dialog change = dialog();
        // Pressing req1 with an empty description shows a toast and keeps the dialog open. After
        // typing one, the dialog closes and the request leaves this list.
        assertEquals("لطفا فیلد توضیحات را تکمیل نمایید", tapForToast(change.findViewById(R.id.req1)));
        type(change, R.id.edit1, "کتاب رسید");
        change.findViewById(R.id.req1).performClick();
        Wait.until(() -> !change.isShowing());
        Wait.until(() -> {
            View empty = row((RecyclerView) host.view(R.id.listView1), 0).findViewById(R.id.mainTitle);
            return empty != null && "هیج خریدی در این بخش یافت نشد".equals(text(empty));
        });
        home(host);

        host.tab(R.id.cell_buy_history).findViewById(R.id.cell_buy_history).performClick();
        host.page(BuyListPage.class);
        // In the history list the request shows the received state, and the server holds the typed
        // description.
        assertEquals("دریافت شد", text(row(host.list(1), 0).findViewById(R.id.field5)));
        assertEquals("کتاب رسید", host.server.buys().get(0).getString("descr"));
    }
}

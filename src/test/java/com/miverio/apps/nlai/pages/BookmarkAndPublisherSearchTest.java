/*
 * Robolectric tests that drive the research app through Host. Each test runs either a search or
 * the publisher search card. The search tests tap the bookmark buttons on result rows and check
 * the "bookmark" shared preferences. The publisher test goes from the name dialog to a selector
 * dialog and then to that publisher's rooms. Bookmark state is read straight from preferences, so
 * the keys asserted here ("search", "browse", "books" and id-prefixed detail keys) are the ones
 * the app writes.
 */
package com.miverio.apps.nlai.pages;

import static com.miverio.apps.Host.dialog;
import static com.miverio.apps.Host.row;
import static com.miverio.apps.Host.tapForToast;
import static com.miverio.apps.Host.text;
import static com.miverio.apps.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchRoomFragment;
import com.miverio.apps.share.util.ShareQuestionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving searches and records from the results, and the publisher search of the search tab. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkAndPublisherSearchTest {

    /**
     * The preferences file that every bookmark in these tests lands in: bracketed id lists under
     * "search", "browse" and "books", plus keys prefixed with an id.
     */
    private static SharedPreferences bookmarks(Host host) {
        return host.main.getSharedPreferences("bookmark", Context.MODE_PRIVATE);
    }

    @Test
    public void theResultsHeaderSavesTheSearchAndARowSavesItsRecord() throws Exception {
        Host host = Host.home();
        CategorySearchTest.simpleSearch(host, R.id.c4, "قصه");
        // Three rows: the count header at position 0, then the two records it reports.
        RecyclerView list = host.list(3);
        assertEquals("به لیست برگزیده ها افزوده شد", tapForToast(row(list, 0).findViewById(R.id.buttonBookmark)));
        String saved = bookmarks(host).getString("search", "");
        // The list holds one bracketed numeric id, for example "<42>". substring(1, length - 1)
        // strips the brackets to "42", which prefixes the detail keys below.
        assertTrue(saved.matches("<\\d+>"));
        String id = saved.substring(1, saved.length() - 1);
        assertEquals("قصه", bookmarks(host).getString(id + "-searchTitle", null));
        // The stored category is the one for card c4, where the search started.
        assertEquals("كودكان و نوجوانان", bookmarks(host).getString(id + "-categoryName", null));
        assertEquals("از لیست برگزیده ها حذف شد", tapForToast(row(list, 0).findViewById(R.id.buttonBookmark)));
        // Removing the only saved search leaves the "search" key present but empty, not deleted.
        assertEquals("", bookmarks(host).getString("search", null));

        // Row 1 is the first record under the header. Its button saves the record under its id
        // 1002 in "books", next to a title key.
        tapForToast(row(list, 1).findViewById(R.id.buttonBookmark));
        assertEquals("<1002>", bookmarks(host).getString("books", null));
        assertEquals("قصه های شاهنامه", bookmarks(host).getString("1002-title", null));
    }

    @Test
    public void aBrowseSearchIsSavedAmongTheBrowses() throws Exception {
        Host host = Host.home();
        AdvancedAndBrowseSearchTest.browse(host, R.id.id4, "ا");
        RecyclerView terms = host.list(3);
        assertEquals("امیرکبیر", text(row(terms, 0).findViewById(R.id.text1)));
        // Choosing a browse term runs its search and opens the results page.
        row(terms, 0).performClick();
        host.page(SearchFragment.class);
        tapForToast(row(host.list(3), 0).findViewById(R.id.buttonBookmark));
        // The header of a browse result saves under "browse", and no "search" key is created,
        // which keeps the two kinds of saved search apart.
        assertTrue(bookmarks(host).getString("browse", "").matches("<\\d+>"));
        assertFalse(bookmarks(host).contains("search"));
    }

    @Test
    public void aPublisherFoundByNameListsOnceAndOpensItsRooms() throws Exception {
        Host host = Host.home();
        host.tab(R.id.c1).findViewById(R.id.card_publisher_search).performClick();
        Dialog ask = dialog();
        // Confirming with the field still empty only shows a toast. The same dialog stays open and
        // is typed into next.
        assertEquals("لطفا لغت جستجو را وارد نمایید", tapForToast(ask.findViewById(R.id.button1)));
        type(ask, R.id.edit1, "امیرکبیر");
        ask.findViewById(R.id.button1).performClick();
        // The selector appears only after the server answers, so the test waits rather than
        // reading dialog() at once.
        Wait.until(() -> dialog() instanceof SimpleTextSelectorDialog);
        RecyclerView publishers = (RecyclerView) dialog().findViewById(R.id.listView1);
        // The typed name matches exactly one publisher row, under the selector's own title.
        assertEquals(1, publishers.getAdapter().getItemCount());
        assertEquals("انتخاب ناشر", text(dialog().findViewById(R.id.title)));
        row(publishers, 0).performClick();

        ResearchRoomFragment rooms = host.page(ResearchRoomFragment.class);
        RecyclerView list = host.list(2);
        assertEquals("غرفه های امیرکبیر", text(host.view(R.id.title)));
        assertEquals("غرفه امیرکبیر", text(row(list, 0).findViewById(R.id.field1)));
        // The description button of row 1 opens a ShareQuestionDialog showing that room's text.
        row(list, 1).findViewById(R.id.buttonDesc).performClick();
        Dialog description = dialog();
        assertTrue(description instanceof ShareQuestionDialog);
        assertEquals("حراج پاییزه", text(description.findViewById(R.id.text2)));

        description.dismiss();
        host.back();
        host.page(com.miverio.apps.research.home.ResearchHomeFragment.class);
        host.tab(R.id.c1).findViewById(R.id.card_publisher_search).performClick();
        // Back on the home page, button2 of the same dialog searches without a name, and the
        // selector then lists two publishers.
        dialog().findViewById(R.id.button2).performClick();
        Wait.until(() -> dialog() instanceof SimpleTextSelectorDialog);
        assertEquals(2, ((RecyclerView) dialog().findViewById(R.id.listView1)).getAdapter().getItemCount());
    }
}

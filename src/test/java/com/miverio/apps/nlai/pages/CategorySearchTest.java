/*
 * Robolectric tests of the search tab's category cards: their titles, icons and backgrounds, the
 * hint panel that stays closed across restarts, and the simple search each card opens.
 * simpleSearch chains three steps: a card tap opens a choices dialog, its simple button opens a
 * text dialog, and OK lands on SearchFragment. Other test classes reuse it. Result lists put a
 * count header at position 0 and records after it, so n shown records are expected as host.list(n
 * + 1) in the paged, empty and category-narrowed cases.
 */
package com.miverio.apps.nlai.pages;

import static com.miverio.apps.Host.dialog;
import static com.miverio.apps.Host.row;
import static com.miverio.apps.Host.tapForToast;
import static com.miverio.apps.Host.text;
import static com.miverio.apps.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.miverio.apps.Host;
import com.miverio.apps.nlai.research.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search tab's category cards and the simple search they open. */
@RunWith(RobolectricTestRunner.class)
public class CategorySearchTest {

    /**
     * Returns whichever dialog the card tap put up; callers then pick a button from it.
     */
    private static Dialog askSearch(Host host, int card) {
        host.tab(R.id.c1).findViewById(card).performClick();
        return dialog();
    }

    /** From a category card's dialog, a simple search for the text. */
    public static SearchFragment simpleSearch(Host host, int card, String text) {
        // dialog() is read again after each click, so the second read gets the text dialog, not
        // the choices dialog.
        askSearch(host, card).findViewById(R.id.buttonSimple).performClick();
        Dialog simple = dialog();
        type(simple, R.id.edit1, text);
        simple.findViewById(R.id.buttonOk).performClick();
        return host.page(SearchFragment.class);
    }

    /**
     * Row 0 is the count header, so its title holds the record-count text.
     */
    private static String header(RecyclerView list) {
        return text(row(list, 0).findViewById(R.id.title));
    }

    @Test
    public void cardsShowTheirCategoriesAndOpenTheSearchChoices() throws Exception {
        Host host = Host.home();
        View tab = host.tab(R.id.c1);
        assertEquals("فهرست بانک کتابشناسی", text(tab.findViewById(R.id.c1).findViewById(R.id.title)));
        assertEquals("نسخ خطی", text(tab.findViewById(R.id.c11).findViewById(R.id.title)));
        // All eleven cards, c1 to c11, must have an icon drawable and a background.
        for (int card : new int[]{R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6, R.id.c7, R.id.c8, R.id.c9, R.id.c10, R.id.c11}) {
            assertNotNull(((ImageView) tab.findViewById(card).findViewById(R.id.image)).getDrawable());
            assertNotNull(tab.findViewById(card).findViewById(R.id.cellBack).getBackground());
        }
        // The choices dialog of card c5 carries that card's category in its title.
        assertEquals("جستجو در نابينايان", text(askSearch(host, R.id.c5).findViewById(R.id.title)));
    }

    @Test
    public void aClosedHintStaysClosedOnTheNextStart() throws Exception {
        Host host = Host.home();
        host.tab(R.id.c1).findViewById(R.id.buttonHint).performClick();
        assertEquals(View.GONE, host.tab(R.id.c1).findViewById(R.id.hint).getVisibility());
        // A second PMain is built and set up as a fresh start. It must find the hint still hidden,
        // so the closed state has to outlive the first activity.
        PMain again = Robolectric.buildActivity(PMain.class).setup().get();
        Host.idle();
        // The cards appear only after setup work finishes, so the test waits for c1 before reading
        // the hint beside it.
        com.miverio.apps.Wait.until(() -> again.findViewById(R.id.c1) != null);
        assertEquals(View.GONE, ((View) again.findViewById(R.id.c1).getParent()).findViewById(R.id.hint).getVisibility());
    }

    @Test
    public void aSimpleSearchShowsTheCountAndLoadsPagesOfThirtyUpToIt() throws Exception {
        Host host = Host.home();
        simpleSearch(host, R.id.c1, "همایش");
        // 32 hits in pages of thirty: the header plus thirty records makes 31 rows.
        RecyclerView list = host.list(31);
        assertEquals("تعداد رکورد: 32", header(list));
        assertEquals("مجموعه مقالات همایش ادبیات. جلد ۱", text(row(list, 1).findViewById(R.id.title)));
        // The row that asks for the next page, shown again while that page is loading, asks for no more.
        synchronized (host.server) {
            // Binding row 30, the last row, asks for the next page. Binding rows 0 and 15 and then
            // row 30 again while the server is held must not send a second request.
            row(list, 30);
            row(list, 0);
            row(list, 15);
            row(list, 30);
        }
        // Once the server is released, the single page request adds the last 2 records: 1 + 30 + 2
        // = 33 rows.
        list = host.list(33);
        // Row 32 is the last record and all 32 are loaded, so binding it must ask for nothing. The
        // sleep and the idles give any stray request time to land before the count is checked.
        row(list, 32);
        Host.idle();
        Thread.sleep(300);
        Host.idle();
        assertEquals(33, list.getAdapter().getItemCount());

        row(list, 0);
        // Pulling to refresh shows the progress bar and reloads from the first page, back to 31
        // rows under the same count.
        host.pull();
        assertEquals(View.VISIBLE, host.view(R.id.progressBar1).getVisibility());
        assertEquals("تعداد رکورد: 32", header(host.list(31)));
    }

    @Test
    public void aSearchWithoutHitsKeepsTheListAndSaysSo() throws Exception {
        Host host = Host.home();
        simpleSearch(host, R.id.c1, "قصه");
        RecyclerView list = host.list(3);
        // The search button on the results page reopens the choices, and searchSimple picks the
        // text dialog.
        host.view(R.id.searchButton).performClick();
        host.view(R.id.searchSimple).performClick();
        Dialog simple = dialog();
        type(simple, R.id.edit1, "ناموجود");
        String message = tapForToast(simple.findViewById(R.id.buttonOk));
        assertTrue(message.startsWith("هیچ رکوردی یافت نشد"));
        // After the failed search, the old three-row list and its count of 2 stay on screen.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("تعداد رکورد: 2", header(list));
    }

    @Test
    public void aCategoryNarrowsTheResults() throws Exception {
        Host host = Host.home();
        // The same word under three cards gives 2 hits under c4, 1 under c10 and none under c3.
        simpleSearch(host, R.id.c4, "قصه");
        assertEquals("تعداد رکورد: 2", header(host.list(3)));
        host.back();
        host.page(com.miverio.apps.research.home.ResearchHomeFragment.class);
        simpleSearch(host, R.id.c10, "قصه");
        RecyclerView list = host.list(2);
        assertEquals("تعداد رکورد: 1", header(list));
        assertEquals("قصه های شاهنامه", text(row(list, 1).findViewById(R.id.title)));
        host.back();
        host.page(com.miverio.apps.research.home.ResearchHomeFragment.class);
        // tapForToast needs the OK button before it is clicked, so simpleSearchOk stops short of
        // the click that simpleSearch makes.
        String message = tapForToast(simpleSearchOk(host, R.id.c3, "قصه"));
        assertTrue(message.startsWith("هیچ رکوردی یافت نشد"));
        // A search that found nothing must not leave the progress bar showing.
        assertFalse(host.view(R.id.progressBar1).getVisibility() == View.VISIBLE);
    }

    private static View simpleSearchOk(Host host, int card, String text) {
        askSearch(host, card).findViewById(R.id.buttonSimple).performClick();
        Dialog simple = dialog();
        type(simple, R.id.edit1, text);
        return simple.findViewById(R.id.buttonOk);
    }
}

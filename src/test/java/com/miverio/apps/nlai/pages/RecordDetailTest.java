/*
 * Robolectric tests that open a record from a simple search and check its detail page: the field
 * groups, links, copies, following a link to another record or an authority, and a record that
 * fails to load. openRecord runs the search through CategorySearchTest and opens the result at
 * position 1. loaded waits until the page's list is filled. field and firstCopy read rows of that
 * list. In the list, position 0 holds the source-file note, position 1 the groups of fields and
 * position 2 the copies. Navigation is checked through the navigator's back-stack count.
 */
package com.miverio.apps.nlai.pages;

import static com.miverio.apps.Host.dialog;
import static com.miverio.apps.Host.row;
import static com.miverio.apps.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.util.ShareQuestionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Book and authority details as a search result opens them, their links and copies. */
@RunWith(RobolectricTestRunner.class)
public class RecordDetailTest {

    /** The detail page of the only record a simple search finds. */
    static BookDetailFragment openRecord(Host host, String text) {
        // Position 1 of the result list is opened rather than 0, so the search must return a
        // record at that position.
        CategorySearchTest.simpleSearch(host, R.id.c1, text);
        row(host.list(2), 1).performClick();
        BookDetailFragment page = host.page(BookDetailFragment.class);
        // The page is fetched right after the click, but its content loads later, so the helper
        // waits before any field lookup.
        loaded(host);
        return page;
    }

    static RecyclerView loaded(final Host host) {
        final RecyclerView list = (RecyclerView) host.view(R.id.listView1);
        // All three conditions are needed: the progress bar can be gone before row 1 is bound, and
        // a bound row can still have an empty field group.
        Wait.until(() -> host.view(R.id.progressBar1).getVisibility() == View.GONE
                && list.findViewHolderForAdapterPosition(1) != null
                && ((ViewGroup) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linear1)).getChildCount() > 0);
        return list;
    }

    /** The shown field (or group title) with this text, else the first that starts with it. */
    static View field(RecyclerView list, String start) {
        ViewGroup fields = (ViewGroup) row(list, 1).findViewById(R.id.linear1);
        View found = null;
        // The loop walks from the last child to the first. An exact title returns at once, but
        // each prefix match overwrites found, so the lowest-index prefix match wins. With titles
        // "A1" then "A2" and start "A", index 1 sets found to A2, index 0 then sets it to A1, and
        // A1 is returned.
        for (int i = fields.getChildCount() - 1; i >= 0; i--) {
            String text = text(fields.getChildAt(i).findViewById(R.id.title));
            if (text.equals(start))
                return fields.getChildAt(i);
            if (text.startsWith(start))
                found = fields.getChildAt(i);
        }
        // Throwing AssertionError names the missing field in the failure instead of letting a
        // later call hit null.
        if (found == null)
            throw new AssertionError("no field " + start);
        return found;
    }

    @Test
    public void aResultOpensItsRecordWithGroupsReferencesLinksAndCopies() throws Exception {
        Host host = Host.home();
        // openRecord already waited, so this call to loaded only returns the list, which is
        // already filled.
        openRecord(host, "ادبیات در ایران");
        RecyclerView list = loaded(host);
        assertEquals("کتاب", text(row(list, 1).findViewById(R.id.title)));
        assertNotNull(field(list, "سرشناسه"));
        // The author is found by prefix because its full title carries a role after a second
        // comma, as the next assertion shows.
        View author = field(list, "صفا، ذبیح الله");
        assertEquals("صفا، ذبیح الله، نویسنده", text(author.findViewById(R.id.title)));
        // A linked field is drawn in the link colour and shows the link icon, while a plain field
        // such as the place keeps the icon GONE.
        assertEquals(Color.parseColor("#673bb7"), ((TextView) author.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, author.findViewById(R.id.imageLink).getVisibility());
        assertEquals(View.GONE, field(list, "تهران").findViewById(R.id.imageLink).getVisibility());
        assertEquals("فایل منبع موجود نیست", text(row(list, 0).findViewById(R.id.text1)));

        // The copies group at position 2 holds two copies, each with a different holding icon; the
        // second copy hides its state view.
        ViewGroup copies = (ViewGroup) row(list, 2).findViewById(R.id.linear1);
        assertEquals(2, copies.getChildCount());
        assertEquals("تالار اصلی", text(copies.getChildAt(0).findViewById(R.id.text1)));
        assertEquals(View.GONE, copies.getChildAt(1).findViewById(R.id.stateView5).getVisibility());
        assertEquals(shadowOf(((ImageView) copies.getChildAt(0).findViewById(R.id.icon2)).getDrawable()).getCreatedFromResId(), R.drawable.icon_holding1);
        assertEquals(shadowOf(((ImageView) copies.getChildAt(1).findViewById(R.id.icon2)).getDrawable()).getCreatedFromResId(), R.drawable.icon_holding2);

        // A field with an electronic address opens it as an ACTION_VIEW intent, read back from the
        // activity's shadow.
        field(list, "آدرس محل الکترونیکی").performClick();
        Intent browser = shadowOf(host.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/safa", browser.getDataString());

        author.performClick();
        host.page(AuthorityDetailFragment.class);
        RecyclerView authority = (RecyclerView) host.view(R.id.listView1);
        // The authority page puts its fields at position 0, not 1, so it needs its own wait
        // instead of loaded.
        Wait.until(() -> authority.findViewHolderForAdapterPosition(0) != null
                && ((ViewGroup) authority.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear1)).getChildCount() > 0);
        assertEquals("نام شخص", text(authority.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)));
    }

    /**
     * With no copies, this first child is itself the text that holds the no-copies message, as the
     * next test reads it.
     */
    private static View firstCopy(RecyclerView list) {
        return ((ViewGroup) row(list, 2).findViewById(R.id.linear1)).getChildAt(0);
    }

    @Test
    public void aRecordWithoutCopiesSaysSoAndItsBiblioLinkOpensTheLinkedRecordThatBackLeaves() throws Exception {
        Host host = Host.home();
        openRecord(host, "شاهنامه جلد دوم");
        RecyclerView list = loaded(host);
        assertEquals("نسخه ای از این منبع موجود نیست", text(firstCopy(list)));
        ViewGroup fields = (ViewGroup) row(list, 1).findViewById(R.id.linear1);
        View linked = field(list, "قصه های شاهنامه");
        // The child just before the linked field is the group title it belongs to, which field can
        // also match.
        assertEquals("ادامه ی", text(fields.getChildAt(fields.indexOfChild(linked) - 1).findViewById(R.id.title)));
        linked.performClick();
        // Opening the linked record raises the back stack from the first record's 2 to 3.
        Wait.until(() -> host.main.navigator.backStackCount() == 3);
        host.page(BookDetailFragment.class);
        assertNotNull(field(loaded(host), "گروه سنی"));
        // loaded is called again on each read so the current page's list view is used, not one
        // from an earlier page.
        assertEquals("بخش کودکان", text(firstCopy(loaded(host)).findViewById(R.id.text1)));

        // With the drawer open, the first back only closes it and leaves the back stack at 3; the
        // second back pops the linked record.
        host.menu();
        host.drawer(true);
        host.back();
        host.drawer(false);
        assertEquals(3, host.main.navigator.backStackCount());
        host.back();
        Wait.until(() -> host.main.navigator.backStackCount() == 2);
        host.page(BookDetailFragment.class);
        // The first record is back in view, as its place field ending in the year shows, and it
        // still has no copies.
        assertTrue(text(field(loaded(host), "تهران").findViewById(R.id.title)).endsWith("۱۳۸۶"));
        assertEquals("نسخه ای از این منبع موجود نیست", text(firstCopy(loaded(host))));
    }

    @Test
    public void aRecordThatFailsToLoadOffersRetryOrBack() throws Exception {
        Host host = Host.home();
        openRecord(host, "دیپلمات");
        // Following this link starts a record load that fails and answers with a question dialog
        // instead of a new page.
        field(loaded(host), "خاطرات یک دیپلمات، جلد دوم").performClick();
        Wait.until(() -> dialog() instanceof ShareQuestionDialog && dialog().isShowing());
        ShareQuestionDialog failure = (ShareQuestionDialog) dialog();
        assertEquals("عدم امکان اتصال به سرور", text(failure.findViewById(R.id.text2)));
        assertEquals("سعی مجدد", text(failure.findViewById(R.id.button1)));
        // button2 is the choice that leaves the failed load, and the stack stays at 2 with the
        // first record still current.
        failure.findViewById(R.id.button2).performClick();
        Wait.until(() -> host.main.navigator.backStackCount() == 2);
        assertTrue(host.main.navigator.currentFragment() instanceof BookDetailFragment);
    }
}

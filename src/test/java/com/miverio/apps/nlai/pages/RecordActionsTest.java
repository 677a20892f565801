/*
 * Robolectric tests of what an opened record offers: paging its digital images, following
 * authority links, bookmarking, sending corrections, buying, and opening the publisher's rooms,
 * both from the detail page and from result rows. openRecord, loaded and field come from
 * RecordDetailTest, and shown from OwnViewsTest. A record is opened by a search, then loaded(host)
 * waits for its detail list. Requests the app sends are read back from host.server. Holding the
 * server's monitor keeps a record loading, which the buy-before-load test relies on.
 */
package com.miverio.apps.nlai.pages;

import static com.miverio.apps.Host.dialog;
import static com.miverio.apps.Host.row;
import static com.miverio.apps.Host.tapForToast;
import static com.miverio.apps.Host.text;
import static com.miverio.apps.Host.type;
import static com.miverio.apps.nlai.pages.RecordDetailTest.field;
import static com.miverio.apps.nlai.pages.RecordDetailTest.loaded;
import static com.miverio.apps.nlai.pages.RecordDetailTest.openRecord;
import static com.miverio.apps.share.component.OwnViewsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchRoomFragment;
import com.miverio.apps.share.component.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a record offers: its digital pages, its authorities, bookmarks, corrections, purchases and rooms. */
@RunWith(RobolectricTestRunner.class)
public class RecordActionsTest {

    @Test
    public void theParentsDigitalCopyPagesThroughItsImages() throws Exception {
        Host host = Host.home();
        openRecord(host, "شاهنامه جلد دوم");
        RecyclerView list = loaded(host);
        // Row 0 of a record with a digital copy links to its images.
        assertEquals("برای مشاهده کلیک کنید", text(row(list, 0).findViewById(R.id.text1)));
        row(list, 0).performClick();
        host.page(DigitalImageFragment.class);
        // The image page requests sensor orientation, so it turns with the device.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.main.getRequestedOrientation());
        final TouchImageView image = (TouchImageView) host.view(R.id.imageView1);
        // The page label, a decoded bitmap and a hidden progress bar together mean the first of
        // five images is on screen.
        Wait.until(() -> "صفحه 1 از 5".equals(text(host.view(R.id.page))) && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null && host.view(R.id.progressBar1).getVisibility() == View.GONE);
        // The watermark carries the signed-in user's id.
        assertEquals("کد شناسایی کاربر استفاده کننده: 1", text(host.view(R.id.watermark)));
        // Previous on page 1 stays on page 1.
        host.view(R.id.prev).performClick();
        assertEquals("صفحه 1 از 5", text(host.view(R.id.page)));
        // Five next taps from page 1: four reach page 5, and the fifth must not go past it. Each
        // tap waits for its image to finish loading.
        for (int page = 2; page <= 6; page++) {
            host.view(R.id.next).performClick();
            Wait.until(() -> host.view(R.id.progressBar1).getVisibility() == View.GONE);
        }
        assertEquals("صفحه 5 از 5", text(host.view(R.id.page)));
        // left + right equals the view width only when the shown rectangle is centred; for
        // example, left 140 and right 940 in a 1080-wide view.
        RectF page = shown(image);
        assertEquals(image.getWidth(), page.left + page.right, 0.5f);
        assertEquals(image.getHeight(), page.top + page.bottom, 0.5f);
        // A ratio of 1 on the larger side means the page fills the view in one direction and fits
        // inside it in the other.
        assertEquals(1f, Math.max(page.width() / image.getWidth(), page.height() / image.getHeight()), 0.001f);
    }

    @Test
    public void aRecordWithoutADigitalCopySaysSo() throws Exception {
        Host host = Host.home();
        openRecord(host, "ادبیات در ایران");
        RecyclerView list = loaded(host);
        // Without a digital copy, tapping row 0 opens nothing, and the detail page stays on top
        // after the main looper idles.
        row(list, 0).performClick();
        Host.idle();
        assertTrue(host.main.navigator.currentFragment() instanceof BookDetailFragment);
        // The row shows the off icon instead, compared by the resource the drawable was created
        // from.
        assertEquals(shadowOf(((ImageView) row(list, 0).findViewById(R.id.icon1)).getDrawable()).getCreatedFromResId(), R.drawable.icon_open_book_off);
    }

    @Test
    public void anAuthorityShowsItsRulesLinksAndReloads() throws Exception {
        Host host = Host.home();
        openRecord(host, "ادبیات در ایران");
        // Tapping the author field opens that person's authority page.
        field(loaded(host), "صفا، ذبیح الله").performClick();
        host.page(AuthorityDetailFragment.class);
        final RecyclerView list = (RecyclerView) host.view(R.id.listView1);
        // The field rows are filled after loading, so the wait needs row 0 with at least one child
        // in linear1.
        Wait.until(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((ViewGroup) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear1)).getChildCount() > 0);
        ViewGroup fields = (ViewGroup) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear1);
        View base = null, see = null, loc = null;
        // Field rows are found by their titles. If a title is absent, its variable stays null and
        // the lines below throw.
        for (int i = 0; i < fields.getChildCount(); i++) {
            String shown = text(fields.getChildAt(i).findViewById(R.id.title));
            if (shown.equals("کتابخانه ملی ایران")) base = fields.getChildAt(i);
            if (shown.equals("ادبیات فارسی -- تاریخ و نقد، سایر ارتباط ها")) see = fields.getChildAt(i);
            if (shown.equals("سر عنوان موضوعی کتابخانه کنگره آمریکا")) loc = fields.getChildAt(i);
        }
        // The base record row has no outside link, so its link icon is hidden.
        assertEquals(View.GONE, base.findViewById(R.id.imageLink).getVisibility());
        loc.performClick();
        // The subject-heading row opens its external page in another activity, read from the
        // shadow's next started intent.
        assertEquals("http://id.loc.gov/authorities/subjects/sh85012345.html", shadowOf(host.main).getNextStartedActivity().getDataString());

        // Pulling reloads the authority. The see-also row is tapped only after the progress bar
        // clears.
        host.pull();
        assertEquals(View.VISIBLE, host.view(R.id.progressBar1).getVisibility());
        Wait.until(() -> host.view(R.id.progressBar1).getVisibility() == View.GONE);
        see.performClick();
        // Following see-also pushes a second authority page, making four back-stack entries. Back
        // returns to three, with the first authority showing again.
        Wait.until(() -> host.main.navigator.backStackCount() == 4);
        authorityOfType(host, "موضوع");
        host.back();
        Wait.until(() -> host.main.navigator.backStackCount() == 3);
        authorityOfType(host, "نام شخص");
    }

    /** Waits until the authority page on top shows its record, of this type. */
    private static void authorityOfType(Host host, final String type) {
        // The page is looked up again on every call, because after back the top fragment is no
        // longer the one the test opened last.
        final RecyclerView list = (RecyclerView) host.page(AuthorityDetailFragment.class).getView().findViewById(R.id.listView1);
        Wait.until(() -> list.findViewHolderForAdapterPosition(0) != null
                && type.equals(text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title))));
    }

    @Test
    public void theDetailMenuBookmarksCorrectsBuysAndOpensThePublishersRooms() throws Exception {
        Host host = Host.home();
        openRecord(host, "ادبیات در ایران");
        // buttonBookmark1 on the detail page saves the record under its id 1001 in "books".
        assertEquals("به لیست برگزیده ها افزوده شد", tapForToast(host.view(R.id.buttonBookmark1)));
        assertEquals("<1001>", host.main.getSharedPreferences("bookmark", Context.MODE_PRIVATE).getString("books", null));
        host.view(R.id.menuButton).performClick();
        assertEquals(View.VISIBLE, host.view(R.id.menuView).getVisibility());
        // The menu's own bookmark button removes the same record and closes the menu.
        assertEquals("از لیست برگزیده ها حذف شد", tapForToast(host.view(R.id.buttonBookmark)));
        assertEquals(View.GONE, host.view(R.id.menuView).getVisibility());

        host.view(R.id.menuButton).performClick();
        host.view(R.id.buttonEmail).performClick();
        Dialog correction = dialog();
        type(correction, R.id.edit1, "علی");
        type(correction, R.id.edit2, "ali@example.org");
        type(correction, R.id.edit3, "سال نشر ۱۳۷۹ است");
        assertEquals("پیشنهاد شما ارسال گردید", tapForToast(correction.findViewById(R.id.buttonOk)));
        // The correction text reaches the server as fullView and the email as userEmail.
        assertEquals("سال نشر ۱۳۷۹ است", host.server.corrections().get(0).get("fullView"));
        assertEquals("ali@example.org", host.server.corrections().get(0).get("userEmail"));

        host.view(R.id.menuButton).performClick();
        host.view(R.id.buttonBuy).performClick();
        Dialog buy = dialog();
        // An empty form is refused with a toast, and the dialog stays open to be filled.
        assertEquals("لطفا تمام فیلدها را تکمیل نمایید", tapForToast(buy.findViewById(R.id.buttonOk)));
        type(buy, R.id.edit1, "علی");
        type(buy, R.id.edit2, "2");
        type(buy, R.id.edit3, "ali@example.org");
        type(buy, R.id.edit4, "تهران");
        assertEquals("ارسال درخواست با موفقیت انجام شد.", tapForToast(buy.findViewById(R.id.buttonOk)));
        // The purchase request carries the record's publisher id 5001 and its book id 1001.
        assertEquals("5001", host.server.buys().get(0).getString("publisherId"));
        assertEquals("1001", host.server.buys().get(0).getString("bookId"));

        host.view(R.id.menuButton).performClick();
        // The publisher button opens that publisher's rooms, with the room name in the first row.
        host.view(R.id.buttonPublisher).performClick();
        host.page(ResearchRoomFragment.class);
        assertEquals("غرفه نشر فردوس", text(row(host.list(1), 0).findViewById(R.id.field1)));
    }

    @Test
    public void theDetailMenuBuysNothingBeforeTheRecordHasLoaded() throws Exception {
        Host host = Host.home();
        CategorySearchTest.simpleSearch(host, R.id.c1, "ادبیات در ایران");
        RecyclerView results = host.list(2);
        // The stand-in answers nothing while the test holds it, so the record is still loading.
        synchronized (host.server) {
            row(results, 1).performClick();
            host.page(BookDetailFragment.class);
            host.view(R.id.menuButton).performClick();
            host.view(R.id.buttonBuy).performClick();
            // With the record still loading, the buy button puts up no BuyDialog.
            assertFalse(dialog() instanceof BuyDialog);
        }
        // After the monitor is released, the test waits until the record has loaded.
        loaded(host);
    }

    @Test
    public void aResultRowBuysAndOpensRoomsAndAnUnknownPublisherIsSaid() throws Exception {
        Host host = Host.home();
        CategorySearchTest.simpleSearch(host, R.id.c1, "دیپلمات");
        // Row 1 is the only record under the header; its buy button is used directly from the
        // results.
        row(host.list(2), 1).findViewById(R.id.buttonBuy).performClick();
        Dialog buy = dialog();
        for (int id : new int[]{R.id.edit1, R.id.edit2, R.id.edit3, R.id.edit4})
            type(buy, id, "1");
        // With every field holding "1", the form check passes, and the toast reports that the
        // publisher of this content was not found.
        assertEquals("ناشر این محتوا یافت نشد", tapForToast(buy.findViewById(R.id.buttonOk)));
        buy.findViewById(R.id.buttonClose).performClick();

        host.back();
        host.page(com.miverio.apps.research.home.ResearchHomeFragment.class);
        CategorySearchTest.simpleSearch(host, R.id.c4, "قصه");
        // From the c4 results, row 1's publisher button opens that publisher's rooms. host.list(2)
        // then waits for the room list's two rows.
        row(host.list(3), 1).findViewById(R.id.buttonPublisher).performClick();
        host.page(ResearchRoomFragment.class);
        assertEquals("غرفه های امیرکبیر", text(host.view(R.id.title)));
        host.list(2);
    }
}

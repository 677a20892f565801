/*
 * Robolectric tests of the research home outside the search tab. They cover the news and
 * new-documents lists in the home ViewPager, the drawer with its tab items, about page and
 * feedback dialog, the locked drawer on the login page, and the back button that asks before
 * closing. Expected values come from what host.server returns; for example, the phone shown in the
 * drawer also comes back in the posted feedback. tabList tells pager pages apart by adapter class
 * name and row count, since the shown code gives them no distinct ids.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchHomeFragment;
import com.miverio.apps.share.util.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The news and new-documents tabs, the drawer and its pages, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndDrawerTest {

    /** The research home's list whose adapter is of the named class, once it has rows. */
    private static RecyclerView tabList(Host host, final String adapter, final int rows) {
        // Pager children are scanned on every check, because pages may be created after the home
        // page appears.
        final ViewPager pager = (ViewPager) host.main.findViewById(R.id.viewpager);
        // A one-slot array lets the lambda record what it found, since lambdas can capture only
        // effectively final locals.
        final RecyclerView[] found = new RecyclerView[1];
        Wait.until(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                RecyclerView list = (RecyclerView) pager.getChildAt(i).findViewById(R.id.listView1);
                // Both the adapter's simple class name and the exact row count must match, so a
                // list that is still filling does not qualify. If several pages match, the last
                // child scanned wins.
                if (list != null && list.getAdapter() != null && list.getAdapter().getClass().getSimpleName().equals(adapter)
                        && list.getAdapter().getItemCount() == rows)
                    found[0] = list;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void theNewsTabListsTheNewsWithPersianDatesAndImagesAndOpensOne() throws Exception {
        Host host = Host.home();
        RecyclerView news = tabList(host, "NewsAdapter", 2);
        Calendar created = Calendar.getInstance();
        // The expected date comes from ShareUtils.toPersian applied to the same instant in the
        // default time zone, so the check follows that conversion instead of a fixed string.
        created.setTimeInMillis(1713000000000L);
        assertEquals("نمایشگاه نسخه های خطی", text(row(news, 0).findViewById(R.id.title)));
        assertEquals("نمایش صد نسخه برگزیده", text(row(news, 0).findViewById(R.id.subhead)));
        assertEquals(ShareUtils.toPersian(created).formatDate(), text(row(news, 0).findViewById(R.id.date)));
        final ImageView image = (ImageView) row(news, 1).findViewById(R.id.image);
        // The image loads asynchronously, so the row is opened only once a real bitmap is in
        // place.
        Wait.until(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        row(news, 1).performClick();
        host.page(NewsDetailPage.class);
        assertEquals("ساعت کار تالارها", text(host.view(R.id.titr)));
        assertEquals("تالارهای مطالعه در تابستان تا ساعت ۲۰ باز است.", text(host.view(R.id.desc)).trim());
    }

    @Test
    public void theNewDocumentsTabListsFipaThenFapaAsResults() throws Exception {
        Host host = Host.home();
        // Three rows: the first is typed fipa and the last fapa.
        RecyclerView documents = tabList(host, "SearchAdapter", 3);
        assertEquals("فیپا", text(row(documents, 0).findViewById(R.id.type)));
        assertEquals("فاپا", text(row(documents, 2).findViewById(R.id.type)));
        assertEquals("خاطرات یک دیپلمات", text(row(documents, 2).findViewById(R.id.title)));
        // A row's buy button opens BuyDialog without leaving the tab. The dialog is dismissed
        // before the row itself is opened.
        row(documents, 1).findViewById(R.id.buttonBuy).performClick();
        assertTrue(dialog() instanceof BuyDialog);
        dialog().dismiss();
        row(documents, 0).performClick();
        host.page(BookDetailFragment.class);
    }

    @Test
    public void theDrawerShowsTheUserSwitchesTabsAndOpensAboutAndFeedback() throws Exception {
        Host host = Host.home();
        // The menu button opens the drawer, which shows the signed-in phone.
        host.menu();
        host.drawer(true);
        assertEquals("09121111111", text(host.main.findViewById(R.id.menuPhone)));
        // Back closes the drawer first and leaves the home fragment in place.
        host.back();
        host.drawer(false);
        assertTrue(host.main.navigator.currentFragment() instanceof ResearchHomeFragment);

        ViewPager pager = (ViewPager) host.main.findViewById(R.id.viewpager);
        // Each pair maps a drawer item to the pager page it must select; for example, the news
        // item selects page 3 and the account item page 0.
        int[][] items = {{R.id.menuItemNews, 3}, {R.id.menuItemAccount, 0}, {R.id.menuItemFipaFapa, 2}, {R.id.menuItemCategory, 1}};
        for (int[] item : items) {
            host.main.findViewById(item[0]).performClick();
            assertEquals(item[1], pager.getCurrentItem());
        }

        host.main.findViewById(R.id.menuItemAbout).performClick();
        host.page(AboutFragment.class);
        // The loaded address is read from the shadow WebView, since Robolectric does not render
        // the page.
        assertEquals("http://127.0.0.1:8089/pages/about.html", shadowOf((WebView) host.view(R.id.webView)).getLastLoadedUrl());
        host.back();
        host.page(ResearchHomeFragment.class);

        host.main.findViewById(R.id.menuItemFeedback).performClick();
        Dialog feedback = dialog();
        type(feedback, R.id.edit1, "علی");
        type(feedback, R.id.edit2, "ali@example.org");
        type(feedback, R.id.edit3, "برنامه خوبی است");
        assertEquals("پیام شما ارسال شد", tapForToast(feedback.findViewById(R.id.buttonOk)));
        // The server records the feedback. The phone sent with it is the one the drawer showed,
        // not anything typed into the dialog.
        assertEquals("برنامه خوبی است", host.server.feedback().get(0).getString("comment"));
        assertEquals("09121111111", host.server.feedback().get(0).getString("phone"));
    }

    @Test
    public void theLoginPageLocksTheDrawerAndItsAboutLinkOpensAbout() throws Exception {
        // Started directly, without Host.home(), so the activity opens on LoginPage as the wait
        // below requires.
        standin.LibraryServer.start();
        final PMain main = Robolectric.buildActivity(PMain.class).setup().get();
        Wait.until(() -> main.navigator.currentFragment() instanceof LoginPage);
        // The drawer at the END edge is locked closed while the login page shows.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.END));
        main.findViewById(R.id.about).performClick();
        Wait.until(() -> main.navigator.currentFragment() instanceof AboutFragment);
    }

    @Test
    public void backPopsAPageThenAsksBeforeLeaving() throws Exception {
        Host host = Host.home();
        host.main.findViewById(R.id.menuItemAbout).performClick();
        host.page(AboutFragment.class);
        ((ViewGroup) host.view(R.id.title).getParent()).getChildAt(0).performClick();
        host.page(ResearchHomeFragment.class);

        // Clearing earlier toasts lets the check read only the one this back press shows.
        ShadowToast.reset();
        host.back();
        // At the home root, the first back press only shows the exit hint and keeps the activity.
        // The second press finishes it.
        assertEquals("برای خروج مجددا دکمه بازگشت را کلیک  کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(host.main.isFinishing());
        host.back();
        assertTrue(host.main.isFinishing());
    }
}

/*
 * Drives the account tab for a library member. login opens the login dialog from the cell_login
 * cell, types the user and password, and presses OK; the tests then wait for a toast or for the
 * logged-in row. In the account cell, row1 shows while logged out and row2 while logged in. The
 * second test stores a membership number in the "account" preferences before the app starts, so it
 * begins logged in. It then opens the loans, history and reservation pages in turn and returns
 * home between them.
 */
package com.miverio.apps.research.home;

import static com.miverio.apps.Host.dialog;
import static com.miverio.apps.Host.row;
import static com.miverio.apps.Host.tapForToast;
import static com.miverio.apps.Host.text;
import static com.miverio.apps.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.pages.BookDetailFragment;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account tab with a library account: login, logoff, loans, loan history and reservations. */
@RunWith(RobolectricTestRunner.class)
public class LibraryAccountTest {

    private static void login(Host host, String user, String password) {
        // host.tab gives the tab view that holds the cell, and the click opens the dialog that
        // dialog() returns next.
        host.tab(R.id.cell_login).findViewById(R.id.cell_login).performClick();
        Dialog login = dialog();
        type(login, R.id.editUsername, user);
        type(login, R.id.editPassword, password);
        login.findViewById(R.id.buttonOk).performClick();
    }

    @Test
    public void aMemberLogsInAndOffTheLibraryAccount() throws Exception {
        Host host = Host.home();
        View account = host.tab(R.id.cell_login);
        assertEquals(View.VISIBLE, account.findViewById(R.id.row1).getVisibility());
        login(host, "reader", "0000");
        // A wrong password only shows the error toast and leaves row1 visible.
        Wait.until(() -> "نام کاربری یا رمز عبور نادرست است".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, account.findViewById(R.id.row1).getVisibility());

        login(host, "reader", "1234");
        Wait.until(() -> account.findViewById(R.id.row2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, account.findViewById(R.id.row1).getVisibility());
        // After a successful login the membership number is stored in the "account" preferences
        // under loanMembershipNo.
        assertEquals("88001", host.main.getSharedPreferences("account", Context.MODE_PRIVATE).getString("loanMembershipNo", null));
        host.menu();
        host.drawer(true);
        assertEquals("مریم احمدی", text(host.main.findViewById(R.id.menuName)));
        assertEquals("09121111111", text(host.main.findViewById(R.id.menuPhone)));

        // tapForToast returns the toast's text. Log-off clears the in-memory membership number,
        // returns to the home page and shows row1 again.
        assertEquals("شما از حساب کاربری خود خارج شدید", tapForToast(host.main.findViewById(R.id.menuItemLogoff)));
        host.page(ResearchHomeFragment.class);
        assertNull(MyApp.settings.loanMembershipNo);
        assertEquals(View.VISIBLE, host.tab(R.id.cell_login).findViewById(R.id.row1).getVisibility());
    }

    @Test
    public void loansHistoryAndReservationsListTheMembersItemsAndOpenTheirRecords() throws Exception {
        // The commit happens before Host.home so the app reads the member at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("loanMembershipNo", "88001").putString("title", "مریم احمدی").commit();
        Host host = Host.home();
        host.tab(R.id.cell_current).findViewById(R.id.cell_current).performClick();
        host.page(ResearchFragment.class);
        RecyclerView list = host.list(1);
        assertEquals("تاریخ ادبیات در ایران", text(row(list, 0).findViewById(R.id.field2)));
        assertEquals("۱۴۰۳/۰۲/۰۱", text(row(list, 0).findViewById(R.id.field6)));
        row(list, 0).performClick();
        host.page(BookDetailFragment.class);
        // Two backs are needed: one from the record to the loans list, one from the list to home.
        host.back();
        host.back();
        host.page(ResearchHomeFragment.class);

        host.tab(R.id.cell_history).findViewById(R.id.cell_history).performClick();
        host.page(HistoryFragment.class);
        assertEquals("۱۴۰۲/۱۰/۱۲", text(row(host.list(2), 0).findViewById(R.id.field7)));
        host.back();
        host.page(ResearchHomeFragment.class);

        host.tab(R.id.cell_reserve).findViewById(R.id.cell_reserve).performClick();
        host.page(ReserveFragment.class);
        assertEquals("بخش کودکان", text(row(host.list(1), 0).findViewById(R.id.field9)));
        host.back();
        host.page(ResearchHomeFragment.class);

        // The member id is changed only in memory. The history page reads it when it loads, and
        // for this id the list shows only its noData row.
        MyApp.settings.id = "2";
        host.tab(R.id.cell_history).findViewById(R.id.cell_history).performClick();
        host.page(HistoryFragment.class);
        RecyclerView none = host.list(1);
        Wait.until(() -> row(none, 0).findViewById(R.id.noData).getVisibility() == View.VISIBLE);
    }
}

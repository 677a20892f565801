package com.miverio.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miverio.apps.nlai.pages.PMain;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchHomeFragment;
import com.miverio.apps.share.base.BaseFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.LibraryServer;

/** Starts the app against the stand-in the way a researcher meets it, and reads its screens. */
public final class Host {

    public final LibraryServer server;
    public final PMain main;

    private Host(LibraryServer server, PMain main) {
        this.server = server;
        this.main = main;
    }

    /** The research home of a signed-in researcher (user 1 of the stand-in's data). */
    public static Host home() throws Exception {
        return home("tok-1");
    }

    /** The research home of user 1 as the app starts with this saved sign-in token. */
    public static Host home(String token) throws Exception {
        LibraryServer server = LibraryServer.start();
        // A phone's screen is in touch mode, so the drawer layout, not a button, holds the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("id", "1").putString("phone", "09121111111").commit();
        final PMain main = Robolectric.buildActivity(PMain.class).setup().get();
        Host host = new Host(server, main);
        host.page(ResearchHomeFragment.class);
        return host;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T page(final Class<T> type) {
        Wait.until(() -> type.isInstance(main.navigator.currentFragment()));
        idle();
        return (T) main.navigator.currentFragment();
    }

    /** The view of the research home's tab that holds the given view. */
    public View tab(int inside) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(inside) != null)
                return pager.getChildAt(i);
        throw new AssertionError("no tab holds the view");
    }

    public View view(int id) {
        return main.navigator.currentFragment().getView().findViewById(id);
    }

    /** Taps the page's menu button, the last in its title bar. */
    public void menu() {
        ViewGroup bar = (ViewGroup) view(R.id.title).getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
    }

    /** Waits until the drawer has slid open or shut. */
    public void drawer(final boolean open) {
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        Wait.until(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.END) == open;
        });
    }

    /** Presses the phone's back key. */
    public void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    public static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the view and waits for the message toast it leads to. */
    public static String tapForToast(View view) {
        ShadowToast.reset();
        view.performClick();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the page's list holds the count of rows (any count above 0 for -1). */
    public RecyclerView list(final int rows) {
        final RecyclerView list = (RecyclerView) view(R.id.listView1);
        Wait.until(() -> (rows < 0 ? list.getAdapter().getItemCount() > 0 : list.getAdapter().getItemCount() == rows)
                && view(R.id.progressBar1).getVisibility() != View.VISIBLE);
        idle();
        return list;
    }

    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What a pull on the list does. */
    public void pull() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipe1))).onRefresh();
    }
}

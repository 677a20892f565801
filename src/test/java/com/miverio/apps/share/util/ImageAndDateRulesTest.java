package com.miverio.apps.share.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.miverio.apps.Wait;
import com.miverio.apps.nlai.pages.PMain;
import com.miverio.apps.share.base.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import standin.LibraryServer;

/** The Persian calendar, the bitmap cache and the image loader that the home pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageAndDateRulesTest {

    private static String persian(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        // clear() has already dropped the current time, so only these fields count. Calendar
        // months are zero-based, so March is passed as 2.
        c.set(year, month - 1, day, 12, 0);
        return ShareUtils.toPersian(c).formatDate();
    }

    @Test
    public void datesTurnPersianAcrossNewYearAndLeapYears() {
        assertEquals("۱۴۰۳/۰۱/۰۱", persian(2024, 3, 20));
        // The day before 1403's new year is 1402/12/29, so the last month of 1402 has 29 days.
        assertEquals("۱۴۰۲/۱۲/۲۹", persian(2024, 3, 19));
        // One year later, 20 March is 1403/12/30: 1403 is a leap year whose last month has 30
        // days, so 1404 starts on 21 March.
        assertEquals("۱۴۰۳/۱۲/۳۰", persian(2025, 3, 20));
        // This is day 187 of 1403: 20 March plus 186 days. After six 31-day months, that is the
        // first day of month 7.
        assertEquals("۱۴۰۳/۰۷/۰۱", persian(2024, 9, 22));
        assertEquals("۱۳۴۸/۱۰/۱۱", persian(1960, 1, 1));
        Calendar tehran = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        tehran.clear();
        // Month 2 is March, at 01:00 Tehran time. UTC is then still on 20 March, so 1404/01/01
        // shows that the conversion follows the calendar's own zone.
        tehran.set(2025, 2, 21, 1, 0);
        assertEquals("۱۴۰۴/۰۱/۰۱", ShareUtils.toPersian(tehran).formatDate());
    }

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void theCacheEvictsTheLeastRecentlyUsedAndExpiresOldEntries() {
        BitmapCache cache = new BitmapCache(0, 1000);
        Bitmap a = bitmap(), b = bitmap();
        cache.put("a", a);
        cache.put("b", b);
        // Reading a here makes b the least recently used entry, so b is the one the put of c must
        // drop.
        assertSame(a, cache.getBitmap("a", 60));
        cache.put("c", bitmap());
        assertNull(cache.getBitmap("b", 60));
        assertSame(a, cache.getBitmap("a", 60));
        // With 0 as the second argument, a present entry comes back null, so that argument bounds
        // the entry's age.
        assertNull(cache.getBitmap("a", 0));
        cache.put("a", bitmap());
        cache.put("d", bitmap());
        assertNotNull(cache.getBitmap("a", 60));
        cache.trimToSize(true);
        assertNull(cache.getBitmap("a", 60));
    }

    @Test
    public void lowMemoryTrimsTheSharedCacheToAThird() {
        PMain main = Robolectric.buildActivity(PMain.class).setup().get();
        MyApp.bitmapCache.put("big1", Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        MyApp.bitmapCache.put("big2", Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        // Confirms big1 was stored, so the nulls after onLowMemory come from the trim.
        assertNotNull(MyApp.bitmapCache.getBitmap("big1", 60));
        main.onLowMemory();
        assertNull(MyApp.bitmapCache.getBitmap("big1", 60));
        assertNull(MyApp.bitmapCache.getBitmap("big2", 60));
    }

    @Test
    public void sepiaMapsGreysIntoItsToneAndLeavesTheInputAlone() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.BLACK);
        source.setPixel(1, 0, Color.WHITE);
        Bitmap toned = ImageLoader.applySepia(source);
        // Black does not stay black; it takes the sepia tone, while white stays white.
        assertEquals(Color.argb(255, 33, 42, 59), toned.getPixel(0, 0));
        assertEquals(Color.WHITE, toned.getPixel(1, 0));
        // The source still holds black, so applySepia returns a new bitmap.
        assertEquals(Color.BLACK, source.getPixel(0, 0));
    }

    @Test
    public void onlyTheNewestRequestForAViewSetsItsImage() throws Exception {
        LibraryServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ImageView view = new ImageView(activity);
        BitmapCache cache = new BitmapCache(0, 10000000);
        ImageLoader loader = new ImageLoader(cache, activity, 3600);
        String first = "http://127.0.0.1:8089/library/news/image/1.png", second = "http://127.0.0.1:8089/library/news/image/22.png";
        loader.loadImage(first, view);
        loader.loadImage(second, view);
        // Waits for the first bitmap to land on the view, whichever request delivers it.
        Wait.until(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        // The sleep and idle give the other request time to finish and post its result, so a late
        // first request would show up in the assertion.
        Thread.sleep(500);
        com.miverio.apps.Host.idle();
        assertSame(cache.getBitmap(second, 60), ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}

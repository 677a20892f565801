/*
 * Checks, through Robolectric, how the app handles pushes, uploads its device token and treats a
 * rejected sign-in. Pushes are broadcast as receive intents with title and message extras. Results
 * are read from the shadow notification manager, toasts, the setting and account preferences, and
 * the tokens LibraryServer records. Tests share the application's preferences and the static
 * ShareUtils.lastSoundTime, so tests reset the values they assert on before acting.
 */
package com.miverio.apps.nlai.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.util.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Push notifications, the device token sent to the app's API, and a sign-in the API no longer knows. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);

    private static Intent push(String title, String message) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title).putExtra("message", message);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushShowsAToastAndANotificationThatOpensTheAppAndResumingClearsIt() {
        ActivityController<PMain> controller = Robolectric.buildActivity(PMain.class).setup();
        // Cleared so that a non-null value afterwards shows the push played a sound.
        ShareUtils.lastSoundTime = null;
        app.sendBroadcast(push("کتاب تازه", "فهرست تازه ها به روز شد"));
        Host.idle();
        // The toast joins the title and the message with a comma and a space.
        assertEquals("کتاب تازه, فهرست تازه ها به روز شد", ShadowToast.getTextOfLatestToast());
        Notification shown = shadowOf(notifications()).getNotification(0);
        assertNotNull(shown);
        // The notification's content intent opens PMain with the notification extra set to true.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PMain.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("notification", false));
        assertNotNull(ShareUtils.lastSoundTime);

        // Pausing and resuming the activity cancels the shown notification.
        controller.pause().resume();
        assertNull(shadowOf(notifications()).getNotification(0));
        // The start ends before the next test's app, which shares the app's settings, begins.
        Wait.until(() -> controller.get().navigator.currentFragment() instanceof LoginPage);
    }

    @Test
    public void theSettingsTurnNotificationsAndTheirSoundOff() {
        ShareUtils.lastSoundTime = null;
        // With ringNotification false the notification is still posted, but lastSoundTime stays
        // null.
        setting.edit().putBoolean("ringNotification", false).commit();
        app.sendBroadcast(push("a", "b"));
        Host.idle();
        assertNotNull(shadowOf(notifications()).getNotification(0));
        assertNull(ShareUtils.lastSoundTime);

        // Clearing the first push's notification and toast means the checks below see only the
        // second push.
        notifications().cancelAll();
        ShadowToast.reset();
        // With notificationRec false, a push posts neither a notification nor a toast.
        setting.edit().putBoolean("notificationRec", false).commit();
        app.sendBroadcast(push("a", "b"));
        Host.idle();
        assertNull(shadowOf(notifications()).getNotification(0));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDeviceTokenIsSentAtMostOnceADayAndRetriedAfterAFailure() throws Exception {
        Host host = Host.home();
        // The home start uploads the registration and records lastGcmSendTime. The registration
        // ends with the package name and Config.senderId joined by a colon.
        Wait.until(() -> setting.getLong("lastGcmSendTime", 0) > 0);
        String registration = setting.getString("GCMID", null);
        assertTrue(registration.endsWith(app.getPackageName() + ":" + com.miverio.apps.share.util.Config.senderId));
        assertEquals(registration, host.server.deviceToken("1"));

        // After reset the server holds no token, and a new start within the day sends nothing, so
        // after 1.5 s user 1's token is still empty.
        host.server.reset();
        Robolectric.buildActivity(PMain.class).setup();
        Host.idle();
        Thread.sleep(1500);
        Host.idle();
        assertEquals("", host.server.deviceToken("1"));

        // Moving the last send back 2 days (172,800,000 ms) makes a send due. With the token
        // unknown the upload fails and lastGcmSendTime keeps the older value.
        setting.edit().putLong("lastGcmSendTime", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit();
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "unknown").commit();
        final long failed = setting.getLong("lastGcmSendTime", 0);
        final PMain unknown = Robolectric.buildActivity(PMain.class).setup().get();
        Wait.until(() -> unknown.navigator.currentFragment() instanceof com.miverio.apps.research.home.ResearchHomeFragment);
        Thread.sleep(1500);
        Host.idle();
        assertEquals(failed, setting.getLong("lastGcmSendTime", 0));

        // A start with the known token tok-1 retries the upload. It moves lastGcmSendTime past the
        // failed value and restores the registration on the server.
        Host.home();
        Wait.until(() -> setting.getLong("lastGcmSendTime", 0) > failed);
        assertEquals(registration, host.server.deviceToken("1"));
    }

    @Test
    public void aSignInTheApiNoLongerKnowsIsSaidToHaveExpiredAndTheNextStartAsksForItAgain() throws Exception {
        // With the token unknown the home still opens; only the buy list's request is rejected.
        Host host = Host.home("unknown");
        ShadowToast.reset();
        host.tab(R.id.cell_buy_wait).findViewById(R.id.cell_buy_wait).performClick();
        host.page(BuyListPage.class);
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The rejection shows the expiry toast and clears the token from both the preferences and
        // MyApp.settings, so the next start lands on LoginPage.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ورود شما به حساب کاربری منقضی شده است"));
        assertNull(app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("token", null));
        assertNull(com.miverio.apps.share.base.MyApp.settings.token);
        final PMain next = Robolectric.buildActivity(PMain.class).setup().get();
        Wait.until(() -> next.navigator.currentFragment() instanceof LoginPage);
    }
}

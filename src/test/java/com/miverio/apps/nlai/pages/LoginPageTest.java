/*
 * Robolectric tests of the sign-in flow on LoginPage. A phone and a captcha request a key, the key
 * arrives in an SMS broadcast, and the key then signs the researcher in and stores an account
 * token. setUp gives each test a new LibraryServer and PMain, grants RECEIVE_SMS and waits for the
 * captcha bitmap, so server.newestCaptcha() matches the image on screen. deliverPdu builds the raw
 * SMS the app's receiver parses, letting the test deliver the exact text the server sent.
 */
package com.miverio.apps.nlai.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchHomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import standin.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {

    private static final String PHONE = "09123334444";
    private LibraryServer server;
    private PMain main;

    @Before
    public void setUp() throws Exception {
        server = LibraryServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so the page is allowed to receive the key SMS.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        main = Robolectric.buildActivity(PMain.class).setup().get();
        Wait.until(() -> main.navigator.currentFragment() instanceof LoginPage);
        final ImageView captcha = (ImageView) main.findViewById(R.id.captchaImage);
        // Waiting for the bitmap means the captcha the server issued has reached the page, so
        // newestCaptcha() is the one shown.
        Wait.until(() -> captcha.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) captcha.getDrawable()).getBitmap() != null);
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private void tapAndWaitForToast(int id) {
        // Resetting first matters: otherwise a toast from an earlier step would end the wait at
        // once.
        ShadowToast.reset();
        main.findViewById(id).performClick();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * edit1 takes the phone and edit3 the captcha answer. button1 first asks for the key and later
     * signs in.
     */
    private void askForKey(String captcha) {
        type(R.id.edit1, PHONE);
        type(R.id.edit3, captcha);
        tapAndWaitForToast(R.id.button1);
    }

    /** A GSM SMS-DELIVER PDU from the given sender, with the body in UCS-2. */
    private static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMS-DELIVER layout: service-centre length 0, the first octet, the sender's digit count,
        // the address type, then the digits as swapped semi-octets.
        pdu.write(0);
        pdu.write(0x04);
        pdu.write(sender.length());
        pdu.write(0x81);
        // An odd digit count is padded with F so the digits pair up. "123" becomes "123F" and
        // writes 0x21, 0xF3; "3000" writes 0x03, 0x00. Every character must be a hex digit, or
        // parseInt throws.
        String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        // Protocol identifier, then data coding scheme 0x08 for UCS-2, then seven service-centre
        // timestamp octets.
        pdu.write(0);
        pdu.write(0x08);
        for (int i = 0; i < 7; i++)
            pdu.write(0x11);
        // The length byte counts octets, two per UCS-2 character. write keeps only the low eight
        // bits, so the body must stay under 128 characters.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    @Test
    public void aKeyArrivingBySmsLogsTheResearcherIn() {
        askForKey(server.newestCaptcha());
        // After the key request, the same button becomes the sign-in button and the key field
        // appears. The server has logged exactly one SMS for the phone.
        assertEquals("ورود", ((Button) main.findViewById(R.id.button1)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.parentEdit2).getVisibility());
        assertEquals(1, server.sms(PHONE).size());

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The body the server sent is wrapped in a PDU from sender 3000 and broadcast as a
        // received SMS.
        sms.putExtra("pdus", new Object[]{deliverPdu("3000", server.sms(PHONE).get(0))});
        main.sendBroadcast(sms);
        final EditText key = (EditText) main.findViewById(R.id.edit2);
        // The app fills the key field from the message. The five characters it enters end the SMS
        // body.
        Wait.until(() -> key.getText().length() == 5);
        assertTrue(server.sms(PHONE).get(0).endsWith(key.getText().toString()));

        main.findViewById(R.id.button1).performClick();
        Wait.until(() -> main.navigator.currentFragment() instanceof ResearchHomeFragment);
        // Signing in stores a token with the "tok-" prefix, and the phone, in the "account"
        // preferences.
        String token = main.getSharedPreferences("account", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        assertTrue(token.startsWith("tok-"));
        assertEquals(PHONE, main.getSharedPreferences("account", Context.MODE_PRIVATE).getString("phone", null));
    }

    @Test
    public void anEmptyPhoneAWrongCaptchaAndAWrongKeyAreRefused() {
        tapAndWaitForToast(R.id.button1);
        assertEquals("لطفا شماره موبایل را وارد کنید", ShadowToast.getTextOfLatestToast());

        // The "x" prefix spoils the captcha, so no key is sent and the key field stays hidden.
        askForKey("x" + server.newestCaptcha());
        assertEquals("کد امنیتی نادرست است", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.parentEdit2).getVisibility());

        // A new captcha is fetched, and the progress bar must clear before newestCaptcha() is used
        // again.
        main.findViewById(R.id.captchaRetry).performClick();
        Wait.until(() -> main.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        askForKey(server.newestCaptcha());
        // "0" cannot be the five-character key, so sign-in is refused and LoginPage stays current.
        type(R.id.edit2, "0");
        tapAndWaitForToast(R.id.button1);
        assertEquals("کد ورود نادرست است", ShadowToast.getTextOfLatestToast());
        assertTrue(main.navigator.currentFragment() instanceof LoginPage);
    }
}

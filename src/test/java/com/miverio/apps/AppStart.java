/*
 * Starts PMain under Robolectric against the local LibraryServer, then waits until the navigator
 * shows LoginPage and its captcha ImageView holds a loaded bitmap. It then prints the page's class
 * name, a walk of its visible views and the captcha's size. print recurses depth-first through
 * view groups, so the lines follow layout order.
 */
package com.miverio.apps;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverio.apps.nlai.pages.LoginPage;
import com.miverio.apps.nlai.pages.PMain;
import com.miverio.apps.nlai.research.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.LibraryServer;

/**
 * Starts the app in its host against the stand-in server and prints what the first page shows.
 * Not part of the test run: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        LibraryServer.start();
        final PMain main = Robolectric.buildActivity(PMain.class).setup().get();
        Wait.until(() -> main.navigator.currentFragment() instanceof LoginPage);
        final ImageView captcha = (ImageView) main.findViewById(R.id.captchaImage);
        // The captcha arrives after the page is shown. Wait.until idles the main looper until the
        // drawable is a BitmapDrawable with a bitmap; otherwise the size printed below would not
        // be the loaded image's.
        Wait.until(() -> captcha.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) captcha.getDrawable()).getBitmap() != null);
        System.out.println("Screen: " + main.navigator.currentFragment().getClass().getSimpleName());
        print(main.navigator.currentFragment().getView());
        System.out.println("[captcha image " + captcha.getDrawable().getIntrinsicWidth() + "x"
                + captcha.getDrawable().getIntrinsicHeight() + " shown]");
    }

    private static void print(View view) {
        // A view that is hidden or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // EditText extends TextView, so it must be tested first. It prints its hint in brackets,
        // while other TextViews print only non-empty text, so empty labels leave no line.
        if (view instanceof EditText)
            System.out.println("[" + ((EditText) view).getHint() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}

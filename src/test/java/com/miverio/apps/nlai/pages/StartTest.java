/*
 * Two tests start PMain and wait for the splash to hand over to the next page. With no token in
 * the "account" preferences it lands on LoginPage. With a token it lands on ResearchHomeFragment,
 * whose four tabs and starting tab are checked.
 */
package com.miverio.apps.nlai.pages;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.research.home.ResearchHomeFragment;
import com.miverio.apps.share.component.CenteringTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutTokenTheSplashOpensTheLoginPage() {
        final PMain main = Robolectric.buildActivity(PMain.class).setup().get();
        Wait.until(() -> main.navigator.currentFragment() instanceof LoginPage);
        Button request = (Button) main.findViewById(R.id.button1);
        assertEquals("دریافت کد ورود", request.getText().toString());
    }

    @Test
    public void withTokenTheSplashOpensTheResearchHomeWithFourTabs() {
        // commit writes at once, before the activity is built, so the splash finds the token and
        // the id.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("token", "t1").putString("id", "1").commit();
        final PMain main = Robolectric.buildActivity(PMain.class).setup().get();
        Wait.until(() -> main.navigator.currentFragment() instanceof ResearchHomeFragment);
        CenteringTabLayout tabs = (CenteringTabLayout) main.findViewById(R.id.tabs);
        String[] titles = {"حساب من", "جستجو", "تازه ها", "اخبار"};
        // The count is checked first so that a missing tab fails here and not on a null tab in the
        // loop.
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        // The pager opens on index 1, the second tab, not the first.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }
}

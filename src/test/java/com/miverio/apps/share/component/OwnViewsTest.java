package com.miverio.apps.share.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.internal.ForegroundLinearLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miverio.apps.nlai.research.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Inflates the app's layouts that hold its own views and checks what each view computes. */
@RunWith(RobolectricTestRunner.class)
public class OwnViewsTest {

    private Activity activity;
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inflater = LayoutInflater.from(new ContextThemeWrapper(activity, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar));
    }

    private static void layOut(View view, int width) {
        for (int pass = 0; pass < 2; pass++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    @Test
    public void titleKeepsItsSizeAtTheHundredPercentScaleAndTakesTheAssetFont() {
        View home = inflater.inflate(R.layout.layout_research_home, null);
        TextViewByFont title = (TextViewByFont) home.findViewById(R.id.title);
        float declared = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, title.getResources().getDisplayMetrics());
        assertEquals(declared, title.getTextSize(), 0.01f);
        assertNotNull(title.getTypeface());
    }

    @Test
    public void categoryCardIsAQuarterAsHighAsItIsWideAndDrawsItsForegroundOverIt() {
        View page = inflater.inflate(R.layout.layout_nlai_home_category, null);
        ForegroundLinearLayout card = (ForegroundLinearLayout) page.findViewById(R.id.c1);
        assertNotNull(card.getForeground());
        final Rect drawn = new Rect();
        card.setForeground(new Drawable() {
            @Override public void draw(Canvas canvas) { drawn.set(getBounds()); }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter colorFilter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        });
        ((ViewGroup) card.getParent()).removeView(card);
        layOut(card, 400);
        assertEquals(100, card.findViewById(R.id.cellBack).getHeight());
        card.draw(new Canvas(Bitmap.createBitmap(400, card.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(0, 0, 400, card.getHeight()), drawn);
    }

    @Test
    public void tabsSitInTheMiddleOfTheSpareWidth() {
        View home = inflater.inflate(R.layout.layout_research_home, null);
        CenteringTabLayout tabs = (CenteringTabLayout) home.findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("یک"));
        tabs.addTab(tabs.newTab().setText("دو"));
        activity.setContentView(home);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        int used = strip.getChildAt(0).getWidth() + strip.getChildAt(1).getWidth();
        int spare = tabs.getWidth() - used;
        assertTrue(used > 0 && spare > 0);
        assertEquals(spare / 2, strip.getPaddingStart());
        assertEquals(spare / 2, strip.getChildAt(0).getLeft());
    }
}

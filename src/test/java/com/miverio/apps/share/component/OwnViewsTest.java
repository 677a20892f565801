/*
 * Inflates the app's layouts under an AppCompat theme and checks what its own views compute. These
 * are the font text view's size and typeface, the category card's height and foreground bounds,
 * the tab strip's centring, and the page viewer's zoom, pinch and drag. layOut measures a view at
 * a fixed width. viewer builds a page viewer at 300 x 400, and touch and pinch feed it touch
 * events. shown maps the image's own size through the view's image matrix to get the rectangle it
 * is drawn in.
 */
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
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.internal.ForegroundLinearLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miverio.apps.nlai.research.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Inflates the app's layouts that hold its own views and checks what each view computes. */
@RunWith(RobolectricTestRunner.class)
public class OwnViewsTest {

    /**
     * Created again for each test by setUp.
     */
    private Activity activity;
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The themed wrapper supplies the AppCompat attributes the inflated layouts need, which
        // the plain test activity does not.
        inflater = LayoutInflater.from(new ContextThemeWrapper(activity, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar));
    }

    private static void layOut(View view, int width) {
        // The width is EXACTLY and the height UNSPECIFIED, so the view picks its own height; the
        // second pass measures again with the first layout in place.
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
        // 18sp is converted with the display metrics; a match within 0.01 means the view left the
        // declared size unscaled.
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
        // The foreground is swapped for a drawable that records the bounds it is drawn with.
        card.setForeground(new Drawable() {
            @Override public void draw(Canvas canvas) { drawn.set(getBounds()); }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter colorFilter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        });
        ((ViewGroup) card.getParent()).removeView(card);
        layOut(card, 400);
        // At 400 wide the cellBack view measures 100 high, a quarter of the width.
        assertEquals(100, card.findViewById(R.id.cellBack).getHeight());
        card.draw(new Canvas(Bitmap.createBitmap(400, card.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(0, 0, 400, card.getHeight()), drawn);

        // One made in code has no mode or ratios, and measures as a plain layout.
        FixedAspectRatioFrameLayout plain = new FixedAspectRatioFrameLayout(activity);
        // Made in code with no attributes, the layout simply takes the exact 400 width.
        layOut(plain, 400);
        assertEquals(400, plain.getWidth());
    }

    @Test
    public void tabsSitInTheMiddleOfTheSpareWidth() {
        View home = inflater.inflate(R.layout.layout_research_home, null);
        CenteringTabLayout tabs = (CenteringTabLayout) home.findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("یک"));
        tabs.addTab(tabs.newTab().setText("دو"));
        activity.setContentView(home);
        // Idling the main looper runs the layout pass that follows setContentView, so the widths
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        int used = strip.getChildAt(0).getWidth() + strip.getChildAt(1).getWidth();
        // spare is the width the two tabs leave unused. With a 1000 wide bar and tabs of 200 and
        // 300, spare is 500, and both the strip's start padding and the first tab's left edge must
        // be 250.
        int spare = tabs.getWidth() - used;
        assertTrue(used > 0 && spare > 0);
        assertEquals(spare / 2, strip.getPaddingStart());
        assertEquals(spare / 2, strip.getChildAt(0).getLeft());
    }

    /** Where the view draws its image. */
    public static RectF shown(ImageView view) {
        // The drawable's own size is the bitmap's size, so the mapped rectangle is where the image
        // appears.
        RectF image = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
        view.getImageMatrix().mapRect(image);
        return image;
    }

    /** A 300 x 400 page viewer set up as the digital pages set it, showing an image of this size. */
    private TouchImageView viewer(int width, int height) {
        TouchImageView view = (TouchImageView) inflater.inflate(R.layout.layout_nlai_digital_image, null).findViewById(R.id.imageView1);
        ((ViewGroup) view.getParent()).removeView(view);
        // The zoom limits are 0.5 and 6, and the view is laid out at 300 x 400 before the bitmap
        // is set.
        view.setMinZoom(0.5f);
        view.setMaxZoom(6f);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 400);
        view.setImageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // setZoom(1f) after the bitmap is set brings the image to its fitted size.
        view.setZoom(1f);
        return view;
    }

    /** Fingers on the screen at x, y pairs. */
    private static void touch(View view, int action, float... xy) {
        // Each x, y pair makes one finger, so xy.length / 2 pointers; an odd last value is
        // ignored.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
            at[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; the 20 ms sleep moves the test clock so later
        // events come after this one.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        SystemClock.sleep(20);
    }

    /** Two fingers on the middle row move from one distance apart to another. */
    private static void pinch(View view, float from, float to) {
        // Pointer index 1 is shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, 150 - from / 2, 200);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 150 - from / 2, 200, 150 + from / 2, 200);
        // The fingers first open 40 wider than the start, then move to the final span, so the
        // scale is taken across two moves.
        for (float span : new float[]{from + 40, to})
            touch(view, MotionEvent.ACTION_MOVE, 150 - span / 2, 200, 150 + span / 2, 200);
        touch(view, MotionEvent.ACTION_POINTER_UP | second, 150 - to / 2, 200, 150 + to / 2, 200);
        touch(view, MotionEvent.ACTION_UP, 150 - to / 2, 200);
    }

    @Test
    public void aPageAtZoomOneFillsTheViewerAcrossOneSideAndIsCentred() {
        // A 100 x 50 image fits at scale min(300/100, 400/50) = 3, giving 300 x 150 with (400 -
        // 150) / 2 = 125 above it. A 1000 x 2000 image fits at 0.2, giving 200 x 400 with 50 on
        // each side.
        assertEquals(new RectF(0, 125, 300, 275), shown(viewer(100, 50)));
        assertEquals(new RectF(50, 0, 250, 400), shown(viewer(1000, 2000)));
    }

    @Test
    public void aPinchZoomsBetweenTheLimitsAndADragMovesAZoomedPageNoFurtherThanItsEdge() {
        // A 600 x 800 image fits at 0.5 and fills the view. A pinch from 300 to 2380 asks for
        // about 7.9 times, held at the maximum of 6: 1800 x 2400 centred on 150, 200, so left is
        // 150 - 900 = -750 and top is 200 - 1200 = -1000.
        TouchImageView view = viewer(600, 800);
        pinch(view, 300, 2380);
        assertEquals(new RectF(-750, -1000, 1050, 1400), shown(view));
        // Pinching from 2400 to 180 is held at the minimum zoom of 0.5, a 150 x 200 image centred
        // in the view.
        pinch(view, 2400, 180);
        assertEquals(new RectF(75, 100, 225, 300), shown(view));

        // At zoom 2 the image is 600 x 800, centred with 150 beyond each side and 200 beyond the
        // top and bottom.
        view.setZoom(2f);
        assertEquals(new RectF(-150, -200, 450, 600), shown(view));
        touch(view, MotionEvent.ACTION_DOWN, 150, 200);
        // A drag of 100 right and 50 down moves the image by the same amount.
        touch(view, MotionEvent.ACTION_MOVE, 250, 250);
        assertEquals(new RectF(-50, -150, 550, 650), shown(view));
        // A further drag of 200 each way would push the left and top edges into the view, so the
        // image stops with its edges at the view's left and top edges.
        touch(view, MotionEvent.ACTION_MOVE, 450, 450);
        touch(view, MotionEvent.ACTION_UP, 450, 450);
        assertEquals(new RectF(0, 0, 600, 800), shown(view));
    }
}

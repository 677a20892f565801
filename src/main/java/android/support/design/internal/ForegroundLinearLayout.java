/*
 * Draws an optional drawable on top of a LinearLayoutCompat's children, placed by a gravity inside
 * either the whole view or its padded area. Layout and size callbacks only mark the foreground
 * bounds as stale. draw recomputes them lazily into two reused Rects and then paints the drawable
 * after the children. State, hotspot and jump calls are forwarded so a stateful drawable follows
 * the view, and verifyDrawable together with the drawable's callback lets the foreground
 * invalidate this view.
 */
package android.support.design.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.R;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

public class ForegroundLinearLayout extends LinearLayoutCompat {

    /**
     * Reused containers for Gravity.apply: selfBounds is the area the foreground may fill, and
     * overlayBounds receives the placed drawable rectangle, so draw allocates nothing.
     */
    private final Rect selfBounds;
    private final Rect overlayBounds;
    private Drawable foreground;
    private int foregroundGravity;
    /**
     * When true, draw uses the full view rectangle; when false, it insets that rectangle by the
     * four paddings.
     */
    protected boolean foregroundInsidePadding;
    // Set when the foreground bounds must be recomputed on the next draw
    boolean foregroundBoundsChanged;

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        // Without the attribute the foreground stretches over the whole area.
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInsidePadding = true;
        this.foregroundBoundsChanged = false;
        // Styled attributes override the defaults set above, and the TypedArray is recycled once
        // all three values have been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.foregroundGravity = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        // setForeground is only called for a non-null drawable, so without the attribute the view
        // keeps its default draw flags.
        if (drawable != null) {
            setForeground(drawable);
        }
        this.foregroundInsidePadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        a.recycle();
    }

    /**
     * super.draw paints the background and children first, so the foreground covers them. Bounds
     * are recalculated only while the stale flag is set; otherwise the last bounds are reused.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.foreground != null) {
            Drawable drawable = this.foreground;
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                // The rectangle is in the view's own coordinates, so width and height come from
                // the differences between its edges.
                int right = getRight() - getLeft();
                int bottom = getBottom() - getTop();
                if (this.foregroundInsidePadding) {
                    this.selfBounds.set(0, 0, right, bottom);
                } else {
                    this.selfBounds.set(getPaddingLeft(), getPaddingTop(), right - getPaddingRight(), bottom - getPaddingBottom());
                }
                // Example: a 200x100 view with inside padding true and CENTER gravity on a 40x20
                // drawable gives overlayBounds (80,40,120,60); with FILL the drawable takes all of
                // selfBounds.
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), this.selfBounds, this.overlayBounds);
                drawable.setBounds(this.overlayBounds);
            }
            drawable.draw(canvas);
        }
    }

    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        // Passing the touch point on lets a ripple-style foreground start where the user touched.
        super.drawableHotspotChanged(x, y);
        if (this.foreground != null) {
            this.foreground.setHotspot(x, y);
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful drawables get the view's state, such as pressed or focused, so the
        // foreground can change with it.
        if (this.foreground != null && this.foreground.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    public Drawable getForeground() {
        return this.foreground;
    }

    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @TargetApi(11)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a flag already set by onSizeChanged or an earlier pass, even when this
        // layout reports no change.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change makes the bounds stale, including the first layout after construction.
        this.foregroundBoundsChanged = true;
    }

    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing, so no layout or redraw is requested.
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                // The old drawable is detached so it can no longer invalidate this view or
                // schedule animations on it.
                this.foreground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // Layouts normally skip draw; clearing willNotDraw makes draw run so the
                // foreground gets painted, and a null foreground turns the skip back on.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    Rect rect = new Rect();
                    drawable.getPadding(rect);
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    public void setForegroundGravity(int foregroundGravity) {
        if (this.foregroundGravity != foregroundGravity) {
            // Missing axes get defaults: a value with only vertical bits gains START, and a value
            // with only horizontal bits gains TOP, so Gravity.apply gets a position on both axes.
            if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.START;
            }
            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }
            this.foregroundGravity = foregroundGravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                Rect rect = new Rect();
                this.foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    /**
     * Accepting the foreground here lets View pass that drawable's invalidate and schedule
     * callbacks on to this view.
     */
    protected boolean verifyDrawable(Drawable drawable) {
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }
}

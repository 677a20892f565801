/*
 * Sizes a RelativeLayout to a ratio and mode string read from layout attributes. The constructors
 * that take attributes load them. onMeasure derives one or both dimensions from the offered specs,
 * the ratio and the first-pass sizes, then passes both to the parent as exact sizes.
 */
package com.miverio.apps.share.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.miverio.apps.nlai.research.R;

/**
 * 指定したアスペクト比とモードに合わせて中のRelativeLayoutのサイズを自動調整する
 */
public class FixedAspectRatioFrameLayout extends RelativeLayout {
    private int ratioWidth;
    private int ratioHeight;
    private String aspectMode;
    /**
     * Sizes from the first measure pass. The -1 sentinel means they are set once and never
     * updated. The "+" modes add them to the derived size.
     */
    private int baseHeight = -1;
    private int baseWidth = -1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    /**
     * Only the constructors with an AttributeSet call this, so the one-argument constructor leaves
     * the mode null and both ratios zero.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        // Both ratios default to 1.
        ratioWidth = ta.getInt(R.styleable.FixedAspectRatioFrameLayout_ratioWidth, 1);
        ratioHeight = ta.getInt(R.styleable.FixedAspectRatioFrameLayout_ratioHeight, 1);
        aspectMode = ta.getString(R.styleable.FixedAspectRatioFrameLayout_aspectMode);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if (baseHeight < 0) {
                baseHeight = height;
            }
            if (baseWidth < 0) {
                baseWidth = width;
            }

            // Fits the ratio inside the offered box, with integer division rounding down. For 16:9
            // in 1080 by 500, the height from the width is 607, more than 500, so the width
            // shrinks to 888 and the height stays 500.
            if (aspectMode.toLowerCase().equals("vh") || aspectMode.toLowerCase().equals("hv")) {

                int calcHeight = width * ratioHeight / ratioWidth;
                if (calcHeight > height) {
                    width = height * ratioWidth / ratioHeight;
                } else {
                    height = calcHeight;
                }
            } else if (aspectMode.toLowerCase().equals("tabview+")) {
                // For example, base width 200, height 50 and ratio 2:1 give 100, so the width
                // becomes 300.
                int calcWidth = height * ratioWidth / ratioHeight;
                width = baseWidth + calcWidth;
            } else if (aspectMode.toLowerCase().equals("tabview")) {
                width = height * ratioWidth / ratioHeight;
            } else {

                // Any other mode, including an unknown string, derives the height from the width;
                // "h+" then adds the first-pass height, so 300 wide at 1:1 with base 100 gives
                // 400.
                if (aspectMode.toLowerCase().equals("h+")) {
                    height = (width * ratioHeight / ratioWidth) + baseHeight;
                } else {
                    height = (width * ratioHeight / ratioWidth);
                }
            }

            // Both sizes go in as EXACTLY, so RelativeLayout takes them as its final size.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } catch (Exception e) {
            // Without a mode or ratios (a view made in code, or one inflated without them) the
            // layout measures as a plain RelativeLayout.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

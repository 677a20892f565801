/*
 * A TextView that, in every constructor, applies a font chosen by name through ShareUtils and then
 * scales its current text size by a percentage held in an integer resource. The name comes from a
 * styleable attribute when attributes are given.
 */
package com.miverio.apps.share.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.util.ShareUtils;

public class TextViewByFont extends TextView {

	/**
	 * Stays null in the one-argument constructor, so applyFont receives null there.
	 */
	String fontName = null;

	public TextViewByFont(Context context) {
		super(context);
		ShareUtils.applyFont(this, context, this.fontName);
		// Multiplies the pixel size by the resource percent over 100, so 120 turns 40 px into 48
		// px and 100 keeps the size.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * (this.getResources().getInteger(R.integer.dim_font_scale_percent) / 100f));
	}

	public TextViewByFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewByFont);
		// Without attributes the name stays null.
		fontName = ta.getString(R.styleable.TextViewByFont_fontName);
		ta.recycle();
		ShareUtils.applyFont(this, context, this.fontName);
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * (this.getResources().getInteger(R.integer.dim_font_scale_percent) / 100f));
	}

	public TextViewByFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewByFont);
		fontName = ta.getString(R.styleable.TextViewByFont_fontName);
		ta.recycle();
		ShareUtils.applyFont(this, context, this.fontName);
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * (this.getResources().getInteger(R.integer.dim_font_scale_percent) / 100f));
	}
}

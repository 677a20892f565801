/*
 * Builds a toast whose view is a padded TextView with white text on a background colour set by the
 * message kind. success, warning and error each pass make their own colour. When withIcon is set,
 * each also passes a platform drawable, which is drawn to the right of the text. Without withIcon
 * the icon id is 0, so no drawable is set.
 */
package com.miverio.apps.share.component;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts told apart by type: each has its own background colour and, with withIcon, its own icon.
 */
public class MessageToast {

	public static Toast success(Context context, String message, int duration, boolean withIcon) {
		return make(context, message, duration, withIcon ? android.R.drawable.checkbox_on_background : 0, Color.rgb(46, 125, 50));
	}

	public static Toast warning(Context context, String message, int duration, boolean withIcon) {
		return make(context, message, duration, withIcon ? android.R.drawable.ic_dialog_info : 0, Color.rgb(230, 120, 0));
	}

	public static Toast error(Context context, String message, int duration, boolean withIcon) {
		return make(context, message, duration, withIcon ? android.R.drawable.ic_dialog_alert : 0, Color.rgb(198, 40, 40));
	}

	private static Toast make(Context context, String message, int duration, int icon, int color) {
		// makeText fixes the duration. setView then swaps the default layout for the styled
		// TextView.
		Toast toast = Toast.makeText(context, message, duration);
		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(color);
		text.setPadding(24, 16, 24, 16);
		// Every side but the right gets 0, which leaves it empty, and an icon of 0 leaves the
		// right side empty as well.
		text.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
		toast.setView(text);
		return toast;
	}
}

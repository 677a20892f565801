/*
 * Static helpers for the app's UI and data. They convert a `Calendar` to a Persian (Solar Hijri)
 * date shown in Persian digits, read UTF-8 text assets, play a throttled notification sound, set
 * asset fonts, show toasts and dialogs, log errors, URL-encode values and open links. Most helpers
 * catch their own exceptions and log them through `logError`, which writes only when
 * `Config.debugMode` is set.
 */
package com.miverio.apps.share.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.component.MessageToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Calendar;

public class ShareUtils {
	
	/**
	 * Shared by every `playSound` call, to limit how often the sound plays.
	 */
	public static Calendar lastSoundTime = null; 
	

	/**
	 * Month and day are 1-based. `isLeapYear` refers to `year`. `toString` takes the hour and
	 * minute from `calendar`, which uses the device's default time zone.
	 */
	public static class PersianDate {
		public int year;
		public int month;
		public int day;
		public boolean isLeapYear;
		public Calendar calendar;
		public String formatDate() {
			return toPersianDigits(String.format("%04d/%02d/%02d", year, month, day));
		}
		@Override
		public String toString() {
			return toPersianDigits(String.format("%04d/%02d/%02d %02d:%02d", year, month, day, 
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
		}
	}
	
	/**
	 * Days are whole 24-hour periods since the epoch, counted in the calendar's own time zone.
	 * Dates at or before the epoch all map to the same day, 1348/10/11.
	 */
	public static PersianDate toPersian(Calendar cal) {
		// Adding the zone offset before dividing makes day boundaries fall at local midnight
		// rather than UTC midnight.
		long days = (cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis()))/1000/60/60/24;
		
		// day of the Persian year 1348 on which the epoch falls
		if (days > 0)
			days += 287;
		else
			days =  287;
	
		long year = 1348;
		boolean leapYear = false;
		boolean goon = false;
		
		// Removes whole years from `days` until the remainder fits in the current year. Only the
		// listed years are 366 days long, and any other year, including any after 1403, counts as
		// 365. Because the test is strictly greater, day 366 of a leap year stays in that year.
		// For example, 400 days in 1348 leaves 35 days in 1349.
		do {
			leapYear = false;
			if (year == 1350 || year == 1354 || year == 1358 || year == 1362 || year == 1366
					|| year == 1370 || year == 1375 || year == 1379 || year == 1383 || year == 1387
					|| year == 1391 || year == 1395 || year == 1399 || year == 1403) {
				leapYear = true;
				if (days > 366) {
					days -= 366;
					goon = true;
					year++;
				}
				else
					goon = false;
			} else {
				leapYear = false;
				if (days > 365) {
					days -= 365;
					goon = true;
					year++;
				}
				else
					goon = false;
			}
		} while (goon);
		
	
		long month = 1;
		// The first six months have 31 days each. If no break happens, this loop leaves `month` at
		// 7 for the next loop. Continuing the example, 35 days becomes month 2, day 4.
		for (month = 1; month<=6; month++)
		{
			if (days > 31)
				days -= 31;
			else
				break;
		}
	
		// Runs only when the first six months were used up. Months 7 to 11 take 30 days each, and
		// month 12 breaks without subtracting, so it takes whatever days remain.
		for (; month>6; month++)
		{
			if (month == 12)
				break;
			
			if (days > 30)
				days -= 30;
			else
				break;
		}
		
		PersianDate d = new PersianDate();
		d.year = (int) year;
		d.month = (int) month;
		d.day = (int) days;
		d.isLeapYear = leapYear;
		d.calendar = Calendar.getInstance();
		d.calendar.setTimeInMillis(cal.getTimeInMillis());
		return d;
	}



	/**
	 * Joins the asset's lines, adding "\r\n" after each line including the last one. An empty
	 * asset gives "", and any read failure gives null.
	 */
	public static String readAssetText(Context context, String filename) {
		String value = null;
		try {
			InputStream ins = context.getAssets().open(filename);
			InputStreamReader insr = new InputStreamReader(ins, "UTF-8");
			BufferedReader bufferedreader = new BufferedReader(insr);
	
			value = "";
			String line = "";
			while ((line = bufferedreader.readLine()) != null)
				value += line + "\r\n";		
			bufferedreader.close();
			
		} catch (Exception e) {
			ShareUtils.logError("MyTools.resourceToUnicodeString", e);			
			value = null;
		}
		return value;
	}

	public static String toPersianDigits(String text) {
		return text
				.replace("0", "۰")
				.replace("1", "۱")
				.replace("2", "۲")
				.replace("3", "۳")
				.replace("4", "۴")
				.replace("5", "۵")
				.replace("6", "۶")
				.replace("7", "۷")
				.replace("8", "۸")
				.replace("9", "۹");
	}

	public static void sleepQuietly(int milli) {
		try {
			Thread.sleep(milli);			
		} catch (Throwable ex) {
			ShareUtils.logError("MyTools.sleep", ex);			
		}
	}

	public static void playSound(Context context) {
		try {
			if (lastSoundTime == null) {
				lastSoundTime = Calendar.getInstance();
				lastSoundTime.add(Calendar.MINUTE, -1);
			}
			
			// Plays only if at least 3 seconds have passed since the last play. The seed one
			// minute in the past makes the first call always play.
			if (lastSoundTime.getTimeInMillis() + 3*1000 <= Calendar.getInstance().getTimeInMillis()) {
				lastSoundTime = Calendar.getInstance();
	
				Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
				Ringtone r = RingtoneManager.getRingtone(context, notificationUri);
				r.play();
			}
		} catch (Exception e) {
			ShareUtils.logError("playSound", e);
		}
	}
	
	public static void hideKeyboard(View view, Context context) {
		InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * The font name replaces `{fontName}` in `Config.fontPathTemplate`, and a null name uses
	 * `Config.defaultFont`. Any exception, such as an asset that does not exist, is ignored and
	 * leaves the view as it was.
	 */
	public static void applyFont(View view, Context context, String fontName) {

		try {
			String path = Config.fontPathTemplate;
	
			if (fontName == null)
				path = path.replace("{fontName}", Config.defaultFont);
			else
				path = path.replace("{fontName}", fontName);
			
			if (TextView.class.isInstance(view))
				((TextView)view).setTypeface(Typeface.createFromAsset(context.getAssets(), path));
	
			if (EditText.class.isInstance(view))
				((EditText)view).setTypeface(Typeface.createFromAsset(context.getAssets(), path));
	
			if (Button.class.isInstance(view))
				((Button)view).setTypeface(Typeface.createFromAsset(context.getAssets(), path));
		} catch (Exception e) {
			
		}
	}
	
	public static void showMessageDialog(String message, Context context) {

        ShareQuestionDialog dlg = new ShareQuestionDialog(context);
		dlg.showQuestion(message, null, null, true);
		dlg.show();
	}
	
	/**
	 * Uses the application context, so no `Activity` is needed. `custom_post_execute_error` shows
	 * the warning style, and any other type shows nothing.
	 */
	public static void showMessage(String message, Config.MessageType messageType) {

		Context context = MyApp.getContext();
		
		if (messageType == Config.MessageType.success)
			MessageToast.success(context,  message, Toast.LENGTH_SHORT, true).show();
		else if (messageType == Config.MessageType.warning)
			MessageToast.warning(context,  message, Toast.LENGTH_SHORT, true).show();
		else if (messageType == Config.MessageType.error)
			MessageToast.error(context,  message, Toast.LENGTH_SHORT, true).show();
		else if (messageType == Config.MessageType.custom_post_execute_error)
			MessageToast.warning(context, message, Toast.LENGTH_SHORT, true).show();
	}
	
	/**
	 * Never throws. An empty tag becomes "unknown", and a null message falls back to
	 * `e.toString()`. A null tag or null exception fails inside the try block, so nothing is
	 * logged.
	 */
	public static void logError(String tag, Throwable e) {
		
		try {
			if (tag.length() == 0) tag = "unknown";
			String msg = e.getMessage();
			if (msg == null) msg = e.toString();
			
			if (Config.debugMode) Log.e(tag, msg);
		} catch (Throwable ex) {
		}
	}
	
	/**
	 * Returns "" when encoding fails, for example when `value` is null.
	 */
	public static String urlEncode(String value) {
		String result = "";
		try {
			result = URLEncoder.encode(value, "UTF-8");
		} catch (Throwable ex) {}
		
		return result;
	}
	
	/**
	 * If the `Intent` cannot start, for example when no app handles the URL, the exception message
	 * is shown as an error toast and then logged.
	 */
	public static void openUrl(String url, Context context) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);
		} catch (Throwable ex) {
			ShareUtils.showMessage(ex.getMessage(), Config.MessageType.error);
			logError("MyTools.share", ex);
		}
	}

}

/*
 * Static helpers with no state of their own. isTabletDevice is the one that reaches outside its
 * arguments: it reads the configuration of the application context held by MXApplicationManager,
 * so that manager must be set up first. The date helpers build a new SimpleDateFormat on each
 * call, which is not thread-safe, so no format object is shared between callers.
 */
package com.peltetia.mexplorer.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.peltetia.mexplorer.manager.MXApplicationManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the library: units, view geometry, keyboard, files and dates.
 */
public class MXUtils {

	/**
	 * Dates travel as text with no space and no '+', since they are pasted into URLs as they are.
	 * convertDateToString writes local time, convertDateToStringUTC the same form in UTC.
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	public static int convertDpToPixel(Context context, float dp) {
		// applyDimension multiplies by the display density and the cast truncates, so 10 dp at
		// density 1.5 gives 15 and 3 dp gives 4.5, returned as 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static PointF convertDpPointToPixel(Context context, float x, float y) {
		// Unlike convertDpToPixel, the fractions are kept.
		float density = context.getResources().getDisplayMetrics().density;
		return new PointF(x * density, y * density);
	}

	/** The view's bounds in screen coordinates. */
	public static Rect getRectInScreen(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(),
				location[1] + view.getHeight());
	}

	/** The text a view shows, or null for a view that shows none. */
	public static String getStringFromView(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text != null ? text.toString() : null;
		}
		CharSequence description = view.getContentDescription();
		return description != null ? description.toString() : null;
	}

	public static boolean isTabletDevice() {
		Context context = MXApplicationManager.sharedInstance().getApplicationContext();
		// The mask keeps only the size bits of screenLayout, so both large and xlarge screens
		// count as tablets.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isPointInsideView(float x, float y, View view) {
		// x and y must be in screen coordinates, as the rect is; the casts truncate toward zero
		// and Rect.contains excludes the right and bottom edges.
		return getRectInScreen(view).contains((int) x, (int) y);
	}

	public static void hideKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean deleteDirectory(File path) {
		if (path == null || !path.exists()) {
			return false;
		}
		// listFiles returns null for a plain file or when the listing fails; the path is then
		// deleted directly.
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// The results for children are not checked; the return value is that of the
					// final delete, which fails if anything is left inside.
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return path.delete();
	}

	public static String convertDateToString(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	public static String convertDateToStringUTC(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static Date convertStringToDate(String text) throws ParseException {
		// The text is read as local time, as convertDateToString writes it, so a string from
		// convertDateToStringUTC comes back shifted by the zone offset; text that does not match
		// the pattern throws ParseException.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
	}
}

package com.peltetia.mexplorer.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resolves the library's theme attributes against a context's theme.
 */
public class MXThemeUtils {

	/**
	 * The resource id that the attribute names in the context's theme, or 0 when the attribute is
	 * 0 or the theme does not set it.
	 */
	public static int getDefaultResourceIdByAttribute(Context context, int attr) {
		if (attr == 0) {
			return 0;
		}
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}
}

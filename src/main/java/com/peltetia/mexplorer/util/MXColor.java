package com.peltetia.mexplorer.util;

import java.util.Locale;

/**
 * Colour conversions for the server, which sends and takes colours as "#RRGGBB".
 */
public class MXColor {

	public static String intColorToHexaString(int color) {
		return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
	}
}

package com.peltetia.mexplorer.util;

import android.util.Log;

/**
 * The library's log, one tag per area. It needs nothing of the library, so it works while the
 * library starts.
 */
public class MXLog {

	public enum LogType {
		General, Activity, MXService, Automator, Database, Exception, WebService, WebView
	}

	public static void Log(LogType type, String message) {
		String tag = "MX." + type.name();
		if (type == LogType.Exception) {
			Log.e(tag, String.valueOf(message));
		} else {
			Log.d(tag, String.valueOf(message));
		}
	}

	public static void LogMem() {
		Runtime runtime = Runtime.getRuntime();
		Log(LogType.General, "Memory max: " + runtime.maxMemory() / 1024 + " KB, total: "
				+ runtime.totalMemory() / 1024 + " KB, free: " + runtime.freeMemory() / 1024 + " KB");
	}
}

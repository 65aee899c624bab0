/*
 * Wraps android.util.Log so that each call prints only when its priority reaches the static
 * logLevel, and keeps a second log as one newline-joined string in the default SharedPreferences.
 * s and onStop append to that stored log whatever logLevel is, and initSharedPref must run first
 * or the appends are dropped. Each onStop writes a numbered END line, and once END: 7 is the last
 * line, the next append starts the stored text over.
 */
package galsavan.voyolibrary.Helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Version of Android Logging that allows filtered logging output
 * and keeps a log in the shared preferences.
 */
public class MyLog {

	public synchronized static void setLogFile(FileOutputStream file){
	}

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DEFAULT_TIMESTAMP_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	// Appends a line to the stored log; the log starts over after "END: 7"
	public static void appendLogLine(String line) {
		// Empty lines are skipped.
		if(line.isEmpty())
			return;
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			String currstr = getSharedPref();
			String lastLine = currstr.isEmpty() ? "" : currstr.split("\n")[currstr.split("\n").length-1];
			if(currstr.isEmpty() || lastLine.equals("END: 7")){
				editor.putString("FILE_NAME", line);
			}else{
				if(lastLine.contains("END:")){
					// Reads the single digit after "END: ", so a stored "END: 3" sets lastEndState
					// to 3, and the next onStop writes END: 4.
					lastEndState = lastLine.split(" ")[1].charAt(0) - '0';
				}
				editor.putString("FILE_NAME", currstr + "\n" + line);
			}
			// commit writes to storage before it returns.
			editor.commit();
		}
	}

	public static String timestamp() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date now = new Date();
		return dateFormat.format(now);
	}

	public static int lastEndState = 0;
	public static boolean stopped = false;
	/**
	 * stopped is never reset here, so at most one END line is written while this class stays
	 * loaded.
	 */
	public static synchronized void onStop() {
		if(!stopped){
			stopped = true;
			appendLogLine("END: " + (lastEndState + 1));
		}
	}

	public static SharedPreferences prefs;
	public static void initSharedPref(Context context){

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.i("MyLog", "initSharedPref complete and prefManager is " + (prefs != null ? "not null" : "null"));
	}

	/**
	 * These values match the priority constants of android.util.Log.
	 */
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;
	public static final int NO_LOGGING = 8;
	/**
	 * Logging starts off: NO_LOGGING is above every priority, so every level check below fails
	 * until enableLogging(true) lowers it to VERBOSE.
	 */
	public static int logLevel = NO_LOGGING;
	
	public static void enableLogging(boolean isDebuggable) {
		MyLog.logLevel = isDebuggable ? VERBOSE : NO_LOGGING;
	}

	/**
	 * The FILE_NAME key holds the stored log text itself; an empty string comes back when nothing
	 * is stored or prefs is unset.
	 */
	public static String getSharedPref() {
		return prefs != null ? prefs.getString("FILE_NAME", "") : "";
	}

	/* (non-Javadoc)
	 * @see android.util.Log
	 */
	public static void v(String tag, String msg) {
		// A call prints when logLevel is at or below its priority; at WARN, v, d and i are
		// dropped.
		if (logLevel <= VERBOSE)
			Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (logLevel <= VERBOSE)
			Log.v(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		if (logLevel <= DEBUG)
			Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (logLevel <= DEBUG)
			Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (logLevel <= INFO)
			Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (logLevel <= INFO)
			Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		if (logLevel <= WARN)
			Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (logLevel <= WARN)
			Log.w(tag, msg, tr);
	}

	public static void w(String tag, Throwable tr) {
		if (logLevel <= WARN)
			Log.w(tag, tr);
	}

	public static void e(String tag, String msg) {
		if (logLevel <= ERROR)
			Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (logLevel <= ERROR)
			Log.e(tag, msg, tr);
	}

	public static void s(String tag, String details) {
		String logLine = timestamp() + " " + "galsavan.voyolibrary" + " " + tag + ": " + details;
		appendLogLine(logLine);
	}
}

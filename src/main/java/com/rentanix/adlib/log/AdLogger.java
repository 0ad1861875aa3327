/*
 * Writes tagged Android log lines for the SDK, but only after checkDebugMode has switched on a
 * static flag, so until then every logging method returns at once. Each tag joins the fixed prefix
 * with the caller's class name, and a null class drops the message.
 */
package com.rentanix.adlib.log;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * AdLogger
 */
public final class AdLogger {

	private String tag = "ADLIB_SDK";
	private static AdLogger instance;

	/**
	 * Shared by all instances and set only by checkDebugMode; nothing here resets it to false.
	 */
	private static boolean debugEnabled = false;
	
	public AdLogger() {

	}

	public static AdLogger getInstance(){
		if(instance == null) instance = new AdLogger();
		return instance;
	}


	/**
	 * Logs the exception's toString and message at error level under a tag such as
	 * "ADLIB_SDK<com.example.Foo>".
	 */
	public final void logException(Class<?> cls, Exception e){
		if(!debugEnabled) return;
		if (cls != null) {
			try {
				Log.e(tag + "<" + cls.getName() + ">", "e:"+e.toString()+", msg:"+e.getMessage());
			} catch (Exception e2) {
				Log.e(tag, "error : " + e2.getMessage());
			}
		}
	}

	public final void logInfo(Class<?> cls, String msg){
		if(!debugEnabled) return;
		if (cls != null) {
			try {
				Log.i(tag + "<" + cls.getName() + ">", String.valueOf(msg));
			} catch (Exception e2) {
				Log.e(tag, "error : " + e2.getMessage());
			}
		}
	}

	// check debug setting
	public static void checkDebugMode(Context context) {
		// Turns logging on when the secure setting "anr_show_background" reads above zero. A
		// missing value counts as 0, and any failure, such as a null context, is swallowed and
		// leaves the flag unchanged.
		try {
			if (Settings.Secure.getInt(context.getContentResolver(),
					"anr_show_background", 0) > 0) {
				debugEnabled = true;
			}
		} catch (Exception e) {
		}
	}
		
	public static boolean isDebugEnabled(){
		return debugEnabled;
	}
	
	public final void reportException(Class<?> cls, Exception e){
		if(!debugEnabled) return;
		if (cls != null) {
			try {
				Log.e(tag + "<" + cls.getName() + ">", "e:"+e.toString()+", msg:"+e.getMessage());
			} catch (Exception e2) {
				Log.e(tag, "error : " + e2.getMessage());
			}
		}
	}

	public final void logDebug(Class<?> cls, String msg){
		if(!debugEnabled) return;
		if (cls != null) {
			try {
				Log.d(tag + "<" + cls.getName() + ">", String.valueOf(msg));
			} catch (Exception e2) {
				Log.e(tag, "error : " + e2.getMessage());
			}
		}
	}
	
	public final void logError(Class<?> cls, String msg){
		if(!debugEnabled) return;
		if (cls != null) {
			try {
				Log.e(tag + "<" + cls.getName() + ">", String.valueOf(msg));
			} catch (Exception e2) {
				Log.e(tag, "error : " + e2.getMessage());
			}
		}
	}
}

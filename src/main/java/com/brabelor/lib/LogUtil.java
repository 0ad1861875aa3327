/*
 * Static logging under the tag AdSync with a star prefix. e always logs, while v, d, i and p write
 * only after setDebug(true), and p goes to standard output.
 */
package com.brabelor.lib;

import android.util.Log;

public class LogUtil
{
	private static boolean debug = false;

	public static boolean isDebug()
	{
		return debug;
	}
	
	public static void setDebug(boolean debug){
		LogUtil.debug = debug;
	}

	public static void e(String msg)
	{
		Log.e("AdSync", "★" + msg);
	}

	public static void v(String msg)
	{
		if(debug)
			Log.v("AdSync", "★" + msg);
	}

	public static void d(String msg)
	{
		if(debug)
			Log.d("AdSync", "★" + msg);
	}

	public static void i(String msg)
	{
		if(debug)
			Log.i("AdSync", "★" + msg);
	}

	public static void p(String msg)
	{
		if(debug)
			System.out.println("★" + msg);
	}
}

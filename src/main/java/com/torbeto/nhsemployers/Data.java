package com.torbeto.nhsemployers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Data
{
	public static final String TYPE = "com.torbeto.nhsemployers.type";
	public static final String LATEST_NEWS = "Latest News";
	public static final String WORKFORCE_BULLETIN = "Workforce Bulletin";
	public static final String LATEST_PUBLICATIONS = "Latest Publications";
	public static final String TWITTER_FEED = "Twitter Feed";
	public static final String ABOUT_US = "About Us";
	
	private static final String LOG_TAG = "StaffPortal";

	/**
	 * Online means only that an active network is reported; its connection state is not read.
	 */
	public static boolean deviceIsOnline(Context context)
	{
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null);
	}

	/**
	 * Screens flagged by the isLarge boolean resource are held in landscape, all others in
	 * portrait.
	 */
	public static void checkOrientationLock(Activity a)
	{
		final boolean is_large = a.getResources().getBoolean(R.bool.isLarge);

		if (is_large)
		{
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Helper method to write a log message.
	 * @param o Message to turn into a log. Object's toString() method is called for the output. Prints "Null log message sent." on null.
	 */
	public static void l(Object o)
	{
		if (o == null) { Log.d(LOG_TAG, "Null log message sent."); }
		else { Log.d(LOG_TAG, o.toString()); }
	}
	
	/**
	 * Helper method to write a log message and a stack trace on error.
	 * @param o Message to turn into a log. Object's toString() method is called for the output. Prints "Null log message sent." on null.
	 */
	public static void l(Object o, Throwable e)
	{
		// When the message is null the throwable is dropped and only the placeholder line is
		// logged.
		if (o == null) { Log.d(LOG_TAG, "Null log message sent."); }
		else { Log.d(LOG_TAG, o.toString(), e); }
	}
}

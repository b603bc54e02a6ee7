package com.torbeto.nhsemployers.rssparser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class DownloadTimer {
	private static final String NEWS_TIMESTAMP = "news_timestamp";
	private static final String PUBLICATIONS_TIMESTAMP = "publications_timestamp";
	private static final String SETTINGS_FILE = "settings_file";
	/**
	 * The minimum interval between feed downloads. [ms]
	 */
	private static final long HALF_HOUR = 1000*60*30;
	
	/**
	 * Check whether an attempt to download from the given feed type should be
	 * made. This uses a timer so that attempts do not occur too often.
	 * @return True if more than the minimum interval has passed since the last
	 * recorded download.
	 */
	public static boolean checkNeedDownload(Context context, int type) {
		// A missing timestamp reads as 0, so the first check for a type always allows a download.
		// Exactly half an hour still counts as too soon.
		boolean ret = true;
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		String key;
		// Any type other than TYPE_NEWS uses the publications key.
		if(type==DownloadAndParse.TYPE_NEWS) key = NEWS_TIMESTAMP;
		else key = PUBLICATIONS_TIMESTAMP;
		long timestamp = settings.getLong(key, 0);
		Date date = new Date();
		long now = date.getTime();
		if((now-timestamp)<=HALF_HOUR) ret=false;
		return ret;
	}
	
	/**
	 * Records the current time as the last download of the given feed type.
	 */
	public static void setHasDownloaded(Context context, int type) {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String key;
		if(type==DownloadAndParse.TYPE_NEWS) key = NEWS_TIMESTAMP;
		else key = PUBLICATIONS_TIMESTAMP;
		
		Date date = new Date();
		long now = date.getTime();
		editor.putLong(key, now);
		// commit writes synchronously; DownloadAndParse calls this from doInBackground.
		editor.commit();
	}
}

/*
 * Fills an ItemAdapter for one feed on a background thread. Cached items are shown first. Then, if
 * a download was requested and the task is not cancelled, the feed is fetched, parsed and shown.
 * Fresh XML is cached, and the download time recorded, only when it yields at least one item, so a
 * failed or empty download never replaces the cached data. The spinner is started before the work
 * and stopped after it.
 */
package com.torbeto.nhsemployers.rssparser;

import android.content.Context;
import android.os.AsyncTask;

import com.torbeto.nhsemployers.Data;
import com.torbeto.nhsemployers.ProgressSpinner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadAndParse extends AsyncTask<Void, Item[], Item[]> {
	public static final int TYPE_NEWS = 1;
	public static final int TYPE_PUBLICATIONS = 2;
	
	private String url;
	private int type;
	
	private Context context;
	private ItemAdapter adapter;
	private ProgressSpinner spinner;
	
	/**
	 * Set by the caller from DownloadTimer; when false, the task only shows the cache.
	 */
	private boolean doDownload;
	
	/**
	 * @param type {@link #TYPE_NEWS} or {@link #TYPE_PUBLICATIONS}.
	 */
	public DownloadAndParse(Context context, int type, ItemAdapter adapter, ProgressSpinner spinner, boolean doDownload) {
		this.type = type;
		if(type==TYPE_NEWS)
			url = "http://feeds.feedburner.com/LatestNhsEmployersNews";
		else if(type==TYPE_PUBLICATIONS)
			url = "http://feeds.feedburner.com/NhsEmployersPublications";
		else throw new IllegalArgumentException("Type not recognised.");
		this.context = context;
		this.adapter = adapter;
		this.spinner = spinner;
		this.doDownload = doDownload;
	}
	
	
	@Override protected void onPreExecute() {spinner.activate();}
	

	@Override
	protected Item[] doInBackground(Void... params) {
		Item[] ret = null;
		Cache cache = new Cache(context);
		Item[] preData;
		if(type==TYPE_NEWS) preData = cache.getNews();
		else preData = cache.getPublications();
		// Shows the cached items at once, possibly an empty array, before the slower network
		// fetch.
		publishProgress(preData);
		if(!isCancelled() && doDownload) {
			String xml = downloadXml();
			List<Item> list = new ArrayList<Item>(Item.MAX_ITEMS);
			Item.parseXml(xml, list);
			if(list.size()>0) {
				if(type==TYPE_NEWS) cache.saveNews(xml);
				else cache.savePublications(xml);
				DownloadTimer.setHasDownloaded(context, type);
				ret = list.toArray(new Item[list.size()]);
			}
		}
		// Null tells onPostExecute to leave the cached items on screen.
		return ret;
	}
	
	@Override
	protected void onProgressUpdate(Item[]... values) {
		adapter.setData(values[0]);
	}
	
	@Override
	protected void onPostExecute(Item[] result) {
		if(result!=null)
			adapter.setData(result);
		spinner.terminate();
	}

	/**
	 * Reads the whole response in 2 KB chunks and decodes it as UTF-8. On any exception it returns
	 * the empty string, which parses to no items.
	 */
	private String downloadXml() {
		String ret = "";
		try {
			InputStream is = new URL(url).openStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*50);
			byte[] buffer = new byte[2*1024];
			int numRead;
			while(true) {
				numRead = is.read(buffer);
				if(numRead == -1) break;
				baos.write(buffer, 0, numRead);
			}
			is.close();
			ret = baos.toString("utf-8");
			baos.close();
		} catch (Exception e) {
			Data.l("Error downloading XML", e);
		}
		return ret;
	}
	
}

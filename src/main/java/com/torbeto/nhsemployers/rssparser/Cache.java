/*
 * Stores the raw XML of the news and publications feeds as two files in the app's internal files
 * directory, and parses them back into Item arrays on read. Each save replaces the whole file for
 * that feed. Reading a feed that was never saved, or whose read throws an IOException, gives an
 * empty array rather than null.
 */
package com.torbeto.nhsemployers.rssparser;

import android.content.Context;

import com.torbeto.nhsemployers.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple file-based local storage for downloaded RSS feeds.
 */
public class Cache {
	private static final String NEWS = "news.xml";
	private static final String PUBLICATIONS = "publications.xml";
	
	private File storageFolder;
	
	public Cache(Context context) {
		storageFolder = context.getFilesDir();
	}
	
	public Item[] getNews() {return getData(NEWS);}
	public Item[] getPublications() {return getData(PUBLICATIONS);}
	/**
	 * Parses into a list presized to the item cap. Item.parseXml handles its own parse errors, so
	 * malformed cached XML gives an empty or partial array.
	 */
	private Item[] getData(String fileName) {
		Item[] ret;
		List<Item> list = new ArrayList<Item>(Item.MAX_ITEMS);
		try {
			File file = new File(storageFolder + "/" + fileName);
			if(!file.exists())ret = new Item[0];
			else {
				FileInputStream fis = new FileInputStream(file);
				Item.parseXml(fis, list);
				fis.close();
				ret = list.toArray(new Item[list.size()]);
			}
		} catch (IOException e) {
			Data.l("Error getting cached file", e);
			ret = new Item[0];
		}
		return ret;
	}
	
	
	public void saveNews(String xml) {saveData(NEWS, xml);}
	public void savePublications(String xml) {saveData(PUBLICATIONS, xml);}
	private void saveData(String fileName, String xml) {
		try {
			// The append flag is false, so this truncates any earlier copy of the same feed.
			FileWriter writer = new FileWriter(new File(storageFolder + "/" + fileName), false);
			writer.write(xml);
			writer.close();
		} catch (IOException e) {
			Data.l("Error saving local cache of xml", e);
		}
	}

	
}

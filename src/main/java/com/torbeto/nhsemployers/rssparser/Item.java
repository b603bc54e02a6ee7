/*
 * Represents one feed entry, and parses RSS XML into a list of them with Android's SAX element
 * listeners. A single scratch Item receives each child element's text. At the end of every item
 * element, its fields are moved into a new Item that is appended to the caller's list. Parsing
 * stops at MAX_ITEMS by throwing IllegalStateException from a listener, which both parseXml
 * overloads catch without logging.
 */
package com.torbeto.nhsemployers.rssparser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.torbeto.nhsemployers.Data;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.ContentHandler;

public class Item implements Comparable<Item> {
	public static final int MAX_ITEMS = 200;//Limit on number of items parsed from a feed.
	private String title, pubDate, description, link;
	private Date pubDateAsDateObject;
	
	/**
	 * Moves every field to a new Item and nulls it here, so an entry lacking, say, a link gets
	 * null instead of the previous entry's link.
	 */
	public Item copyAndReset() {
		Item ret = new Item();
		
		ret.title = this.title;
		this.title = null;
		
		ret.pubDate = this.pubDate;
		this.pubDate = null;
		
		ret.description = this.description;
		this.description = null;
		
		ret.link = this.link;
		this.link = null;

		ret.pubDateAsDateObject = this.pubDateAsDateObject;
		this.pubDateAsDateObject = null;
		
		return ret;
	}
	
	public void setTitle(String title) {this.title = title;}
	public String getTitle() {return title;}
	
	/**
	 * Parses with the US locale so English day and month names match the pattern. An unparsable
	 * string is passed to Data.l and the current time is used instead, which keeps getPubDateUnix
	 * and compareTo usable.
	 */
	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
		try {
			pubDateAsDateObject = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(this.pubDate);
		} catch (ParseException e) {
			Data.l("Error parsing date: " + this.pubDate, e);
			pubDateAsDateObject = new Date();
		}
	}
	public String getPubDate() {return pubDate;}
	public long getPubDateUnix() {return pubDateAsDateObject.getTime();}

	public void setDescription(String description) {this.description = description;}
	public String getDescription() {return description;}

	public void setLink(String link) {this.link = link;}
	public String getLink() {return link;}
	
	/**
	 * Matches on the publication date string only; a null date on either side never matches.
	 */
	public boolean equals(Item item) {
		boolean ret;
		if(this.pubDate==null || item.pubDate==null) ret = false;
		else ret = this.pubDate.equals(item.pubDate);
		return ret;
	}
	
	/**
	 * Compares by date, earlier first; considered equal if the publication date
	 * strings match.
	 */
	@Override
	public int compareTo(Item other) {
		int ret;
		// Equal date strings give 0. Otherwise an earlier date gives -1 and any other case gives
		// 1.
		if(this.equals(other)) ret = 0;
		else {
			if(this.pubDateAsDateObject.before(other.pubDateAsDateObject))
				ret = -1;
			else ret = 1;
		}
		return ret;
	}
	
	public static void parseXml(String xml, List<Item> list) {
		ContentHandler handler = getXmlHandler(list);
		try {
			Xml.parse(xml, handler);
		} catch(IllegalStateException e) {
			//Thrown intentionally to stop parsing once MAX_ITEMS is reached.
		} catch (Exception e) {
			Data.l("Error parsing XML", e);
		}
	}
	
	public static void parseXml(InputStream is, List<Item> list) {
		ContentHandler handler = getXmlHandler(list);
		try {
			Xml.parse(is, Xml.Encoding.UTF_8, handler);
		} catch(IllegalStateException e) {
			//Thrown intentionally to stop parsing once MAX_ITEMS is reached.
		} catch (Exception e) {
			Data.l("Error parsing XML", e);
		}
	}
	
	private static ContentHandler getXmlHandler(final List<Item> list) {
		RootElement root = new RootElement("rss");
		Element item = root.getChild("channel").getChild("item");
		Element title = item.getChild("title");
		Element link = item.getChild("link");
		Element description = item.getChild("description");
		Element pubDate = item.getChild("pubDate");
		
		// Entries carrying a date element instead of pubDate still get a date. If both appear,
		// whichever closes last wins.
		Element otherDate = item.getChild("date");
		
		final Item itemContent = new Item();
		
		item.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// The check runs before adding, so the list holds at most MAX_ITEMS. With 200
				// entries already present, the next item end throws and parsing stops.
				if(list.size()>=MAX_ITEMS)
					throw new IllegalStateException("Parsing finished.");
				Item copy = itemContent.copyAndReset();
				list.add(copy);
			}
		});
		title.setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				itemContent.setTitle(body);
			}
		});
		link.setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				itemContent.setLink(body);
			}
		});
		description.setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				itemContent.setDescription(body);
			}
		});
		pubDate.setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				itemContent.setPubDate(body);
			}
		});
		otherDate.setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				itemContent.setPubDate(body);
			}
		});
		
		return root.getContentHandler();
	}
}

/*
 * Feeds Item.parseXml a channel of 250 items and checks that it stops at Item.MAX_ITEMS and keeps
 * them in document order.
 */
package com.torbeto.nhsemployers.rssparser;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    @Test
    public void parsingStopsAtTwoHundredItems() {
        StringBuilder xml = new StringBuilder("<rss><channel>");
        for (int i = 0; i < 250; i++) xml.append("<item><title>").append(i).append("</title></item>");
        List<Item> list = new ArrayList<Item>();
        Item.parseXml(xml.append("</channel></rss>").toString(), list);
        assertEquals(Item.MAX_ITEMS, list.size());
        // Title "199" at index 199 shows that the kept items are the first ones in the feed.
        assertEquals("199", list.get(199).getTitle());
    }
}

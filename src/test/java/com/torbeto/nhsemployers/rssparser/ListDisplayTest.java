/*
 * Tests of the RSS list screen against a local FeedHost that serves the feeds as an HTTP proxy.
 * Each test taps a home zone, follows the intent into ListDisplay and waits for the rows. The
 * checks cover the rows shown, the feed file cached in the app's files folder, the download time
 * kept in the "settings_file" preferences, and how a recent or failed download falls back to that
 * cache.
 */
package com.torbeto.nhsemployers.rssparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.torbeto.nhsemployers.Data;
import com.torbeto.nhsemployers.Home;
import com.torbeto.nhsemployers.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import feedhost.FeedHost;

@RunWith(RobolectricTestRunner.class)
public class ListDisplayTest {
    private FeedHost host;

    @Before
    public void startFeedHost() throws Exception {
        host = new FeedHost().useAsProxy();
    }

    @After
    public void stopFeedHost() {
        host.stop();
        // Clearing the proxy properties keeps later tests from routing through a host that has
        // stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Taps the zone on the home screen and waits for the list to finish loading. */
    private ListDisplay open(String zone) throws Exception {
        return Home.loaded(Home.follow(ListDisplay.class, Home.tap(Home.start(), zone)));
    }

    private static long timestamp(Context context, String key) {
        // Gives 0 when the key has never been written.
        return context.getSharedPreferences("settings_file", Context.MODE_PRIVATE).getLong(key, 0);
    }

    @Test
    public void latestNewsIsDownloadedCachedAndShown() throws Exception {
        ListDisplay list = open(Data.LATEST_NEWS);
        assertEquals("Latest News", ((TextView) list.findViewById(R.id.listHeader)).getText().toString());
        // The news feed served by the host has three items, one row each on a normal screen.
        assertEquals(3, list.getListView().getChildCount());
        View row = list.getListView().getChildAt(0);
        assertEquals("Pay review body reports", Home.text(row, R.id.latestTitle));
        assertEquals("Mon, 14 Jan 2013 09:30:00 GMT", Home.text(row, R.id.latestPubDate));
        assertEquals("The pay review body has published its recommendations.", Home.text(row, R.id.latestDescription));
        assertTrue(new File(list.getFilesDir(), "news.xml").length() > 0);
        assertTrue(timestamp(list, "news_timestamp") > 0);
    }

    @Test
    @Config(qualifiers = "large")
    public void latestPublicationsShowTwoItemsARowOnLargeScreens() throws Exception {
        // The large qualifier is what makes the home screen ask for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Home.start().getRequestedOrientation());
        ListDisplay list = open(Data.LATEST_PUBLICATIONS);
        assertEquals("Latest Publications", ((TextView) list.findViewById(R.id.listHeader)).getText().toString());
        // Large screens pair items, so three publications take two rows: 3 items, 2 per row,
        // rounded up to 2.
        assertEquals(2, list.getListView().getChildCount());
        View first = list.getListView().getChildAt(0), last = list.getListView().getChildAt(1);
        assertEquals("Workforce planning guide", Home.text(first.findViewById(R.id.latestLeftColumn), R.id.latestTitle));
        View staff = first.findViewById(R.id.latestRightColumn);
        assertEquals("Staff engagement briefing", Home.text(staff, R.id.latestTitle));
        assertEquals("Thu, 03 Jan 2013 12:00:00 GMT", Home.text(staff, R.id.latestPubDate));
        assertEquals("Annual review 2012", Home.text(last.findViewById(R.id.latestLeftColumn), R.id.latestTitle));
        // The odd third item sits alone on the last row, whose right column is hidden but still
        // takes its space.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.latestRightColumn).getVisibility());
    }

    @Test
    public void onlyHttpLinksOpenTheBrowser() throws Exception {
        ListDisplay list = open(Data.LATEST_NEWS);
        // The second news item links over https, and clicking it starts a VIEW intent for that
        // link.
        list.getListView().getChildAt(1).performClick();
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example.org/pensions", browser.getDataString());
        list.getListView().getChildAt(2).performClick();
        // Clicking the third row starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aSecondStartWithinHalfAnHourShowsTheCacheWithoutDownloading() throws Exception {
        // The first open downloads the feed and records its time.
        long first = timestamp(open(Data.LATEST_NEWS), "news_timestamp");
        ListDisplay again = open(Data.LATEST_NEWS);
        assertEquals(3, again.getListView().getChildCount());
        // An unchanged timestamp shows the second open used the cache without downloading.
        assertEquals(first, timestamp(again, "news_timestamp"));
    }

    @Test
    public void leavingWhileTheListLoadsAndComingBackLoadsItAgain() throws Exception {
        Intent intent = Home.tap(Home.start(), Data.LATEST_NEWS);
        // The download held back before leaving runs on return and still fills three rows.
        assertEquals(3, Home.loaded(Home.leaveWhileLoadingAndComeBack(ListDisplay.class, intent)).getListView().getChildCount());
    }

    @Test
    public void aFailedDownloadLeavesTheCachedList() throws Exception {
        ListDisplay list = open(Data.LATEST_NEWS);
        // A timestamp of 1 ms makes the cache look long out of date, so the next open tries to
        // download.
        list.getSharedPreferences("settings_file", Context.MODE_PRIVATE).edit().putLong("news_timestamp", 1).commit();
        // With the host stopped, that download fails.
        host.stop();
        ListDisplay again = open(Data.LATEST_NEWS);
        assertEquals(3, again.getListView().getChildCount());
        // The cached rows are still shown, and the timestamp stays at 1 because only a successful
        // download rewrites it.
        assertEquals(1, timestamp(again, "news_timestamp"));
    }
}

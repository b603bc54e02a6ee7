/*
 * Tests of the Twitter timeline screen against a TwitterApi server that twitter4j is pointed at.
 * signIn walks the whole sign-in flow: open from home, accept the Login dialog, wait for the
 * intent that carries the sign-in URL, load it in TwitterWebView, fetch that URL without following
 * its redirect, and hand the redirect's callback URL to the WebView client. The page then starts
 * TweetsActivity with the callback, which exchanges it for a token stored in "TwitterPrefs" and
 * downloads the timeline. The other tests reuse signIn to check rows, links, the two-per-row
 * layout, going offline and callbacks that cannot be exchanged.
 */
package com.torbeto.nhsemployers.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.nhsemployers.Data;
import com.torbeto.nhsemployers.Home;
import com.torbeto.nhsemployers.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import twitterapi.TwitterApi;

@RunWith(RobolectricTestRunner.class)
public class TweetsActivityTest {
    /** One stand-in for all the tests: twitter4j keeps the settings it reads first for its sign-in URL. */
    private static TwitterApi api;

    @Before
    public void startTwitterApi() throws Exception {
        if (api == null) api = new TwitterApi().useForTwitter4j();
    }

    private static TweetsActivity openFromHome() throws Exception {
        return Home.follow(TweetsActivity.class, Home.tap(Home.start(), Data.TWITTER_FEED));
    }

    /** Signs in from the home screen through the Login dialog and the sign-in page. */
    private static TweetsActivity signIn() throws Exception {
        final TweetsActivity tweets = openFromHome();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login to Twitter", shadowOf(login).getTitle().toString());
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        // The intent is kept the first time it appears, because getNextStartedActivity removes it
        // from the queue. The one-element array lets the lambda write it.
        Home.waitFor(() -> (started[0] = shadowOf(tweets).getNextStartedActivity()) != null);

        TwitterWebView page = Home.follow(TwitterWebView.class, started[0]);
        WebView webView = (WebView) page.findViewById(R.id.webView);
        String signInUrl = shadowOf(webView).getLastLoadedUrl();
        // The page loaded exactly the URL it was given in the extra.
        assertEquals(started[0].getStringExtra(TweetsActivity.TWITTER_AUTHENTICATION_URL), signInUrl);
        HttpURLConnection browser = (HttpURLConnection) new URL(signInUrl).openConnection();
        // The redirect is not followed, so the Location header still holds the callback URL with
        // its verifier, as the WebView would have navigated to it.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        String callback = browser.getHeaderField("Location");
        // True means the client caught the callback instead of loading it, and the page then
        // finishes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        assertTrue(page.isFinishing());
        // Follows the intent the page started, which carries the callback URL as its data.
        return Home.loaded(Home.follow(TweetsActivity.class, shadowOf(page).getNextStartedActivity()));
    }

    @Test
    public void signingInStoresTheTokenAndShowsTheTimeline() throws Exception {
        final TweetsActivity tweets = signIn();
        assertEquals("Latest Tweets", ((TextView) tweets.findViewById(R.id.listHeader)).getText().toString());
        // A stored "consumerKey" shows that the token exchange finished.
        assertNotNull(tweets.getSharedPreferences("TwitterPrefs", Context.MODE_PRIVATE).getString("consumerKey", null));
        assertEquals(3, tweets.getListView().getChildCount());
        View first = tweets.getListView().getChildAt(0), retweet = tweets.getListView().getChildAt(1);
        assertEquals("NHS Employers", Home.text(first, R.id.tweetUsername));
        assertEquals("Workforce Forum", Home.text(retweet, R.id.tweetUsername));
        // The retweet row shows the original author and text.
        assertEquals("Our spring conference opens for booking https://forum.example.org/spring", Home.text(retweet, R.id.tweetMessage));
        final ImageView picture = (ImageView) retweet.findViewById(R.id.tweetProfilePicture);
        // The profile picture arrives after the rows, so the test waits for a real bitmap before
        // checking its size.
        Home.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
        assertEquals(48, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aStoredTokenDownloadsStraightAway() throws Exception {
        signIn();
        // Clears the recorded dialogs, so the null check below shows that no Login dialog was
        // opened this time.
        ShadowAlertDialog.reset();
        TweetsActivity again = Home.loaded(openFromHome());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, again.getListView().getChildCount());
    }

    @Test
    public void leavingWhileTweetsDownloadAndComingBackDownloadsThemAgain() throws Exception {
        signIn();
        Intent intent = Home.tap(Home.start(), Data.TWITTER_FEED);
        // Leaving before the held-back download runs, then coming back, still ends with the three
        // tweets.
        assertEquals(3, Home.loaded(Home.leaveWhileLoadingAndComeBack(TweetsActivity.class, intent)).getListView().getChildCount());
    }

    @Test
    public void aCallbackThatCannotBeExchangedStopsTheSpinnerAndAsksToLogInAgain() throws Exception {
        // The server cannot exchange this verifier, so the screen stops its spinner and shows the
        // Login dialog again.
        Uri stale = Uri.parse(TweetsActivity.TWITTER_CALLBACK_URL + "?oauth_verifier=stale");
        TweetsActivity tweets = Home.follow(TweetsActivity.class, new Intent(Intent.ACTION_VIEW, stale));
        final View spinner = tweets.findViewById(R.id.progressSpinner);
        Home.waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals("Login to Twitter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void offlineTheNotOnlineDialogShowsAndCancelCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Home.start().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the screen sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        TweetsActivity tweets = openFromHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not online", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel finishes the activity, and waitFor keeps running the looper until it does.
        Home.waitFor(tweets::isFinishing);
    }

    @Test
    public void aTweetWithALinkOpensItsFirstLink() throws Exception {
        TweetsActivity tweets = signIn();
        tweets.getListView().getChildAt(0).performClick();
        // The first tweet's click opens its first link.
        assertEquals("http://guidance.example.org/pay", shadowOf(tweets).getNextStartedActivity().getDataString());
        tweets.getListView().getChildAt(2).performClick();
        // The third tweet's click starts nothing.
        assertNull(shadowOf(tweets).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreensShowTwoTweetsARow() throws Exception {
        TweetsActivity tweets = signIn();
        // Three tweets take two rows on a large screen, and the third sits alone in the left
        // column.
        assertEquals(2, tweets.getListView().getChildCount());
        View last = tweets.getListView().getChildAt(1);
        assertEquals("NHS Employers", Home.text(last.findViewById(R.id.tweetLeftColumn), R.id.tweetUsername));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.tweetRightColumn).getVisibility());
    }
}

package com.torbeto.nhsemployers.twitter;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.nhsemployers.Data;
import com.torbeto.nhsemployers.ProgressSpinner;
import com.torbeto.nhsemployers.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Shows the tweet list. If launched with the login callback URI, it swaps the verifier for an
 * access token. Otherwise it uses a stored token, asks the user to log in when online, or explains
 * that a connection is needed.
 */
public class TweetsActivity extends ListActivity {

    private static final String APP_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String APP_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    private static final String PREFS = "TwitterPrefs";
    /**
     * The keys under which PREFS holds the user's access token and secret.
     */
    private static final String P_ACCESS_TOKEN = "consumerKey";
    private static final String P_ACCESS_TOKEN_SECRET = "secretKey";

    private static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

    public static final String TWITTER_AUTHENTICATION_URL = "com.torbeto.nhsemployers.authentication_url";
    /**
     * Sent when asking for the request token and matched by prefix in onCreate. Both uses must
     * agree.
     */
    public static final String TWITTER_CALLBACK_URL = "oauth://com.torbeto.nhsemployers";


    /**
     * Static because the callback URI may reach a different instance of this activity from the one
     * that requested the token.
     */
    private static RequestToken requestToken;

    private ProgressSpinner spinner;
    private Twitter twitter;
    private DownloadTweets downloadTweets;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_display);

        // Set up the basic information
        TextView tv = (TextView) findViewById(R.id.listHeader);
        tv.setText("Latest Tweets");

        // Set up the progress spinner
        spinner = (ProgressSpinner) findViewById(R.id.progressSpinner);

        configureTwitterInstance();

        // Get the URI that is used to launch this activity
        // If it's present and contains the Twitter callback url we need to extract the access token & secret
        // Otherwise we check to see whether these are stored in the app's preferences
        Uri uri = getIntent().getData();
        // Prefix match, because the callback carries the verifier as a query parameter.
        if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL))
            extractOauthDetails(uri);
        else
            checkLoginStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // cancel(true) may interrupt the background download. onPostExecute does not run for a
        // cancelled task, so onRestart downloads again.
        if (downloadTweets != null && downloadTweets.getStatus() != AsyncTask.Status.FINISHED)
            downloadTweets.cancel(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (downloadTweets != null && downloadTweets.isCancelled())
            checkLoginStatus();
    }

    /**
     * Gets the access token and secret from Twitter in a background thread, saves them in the app's
     * preferences for re-use and then starts the download of tweets on the main thread
     *
     * @param uri callback URI containing the oAuth verifier
     */
    private void extractOauthDetails(final Uri uri) {
        spinner.activate();

        // Fetching the access token is a network call, which Android does not allow on the main
        // thread.
        Thread thread = new Thread() {
            public void run() {
                try {
                    // oAuth verifier
                    final String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
                    // Get the access token
                    final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    final String token = accessToken.getToken();
                    final String tokenSecret = accessToken.getTokenSecret();

                    // Store the token and secret in the preferences - that way we don't have to log in to Twitter every time
                    SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(P_ACCESS_TOKEN, token);
                    editor.putString(P_ACCESS_TOKEN_SECRET, tokenSecret);
                    // commit writes synchronously, which is acceptable on this background thread.
                    editor.commit();

                    // Creating the adapter and starting the AsyncTask must happen on the UI
                    // thread.
                    runOnUiThread (new Runnable() {
                        public void run() {
                            spinner.terminate();
                            downloadTweets(token, tokenSecret);
                        }
                    });
                } catch (Exception e) {
                    // On failure, nothing is saved and no download starts. The spinner stops and the
                    // login status is checked again, so the user can log in again.
                    Data.l("Exception checking URI.", e);
                    runOnUiThread (new Runnable() {
                        public void run() {
                            spinner.terminate();
                            checkLoginStatus();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void checkLoginStatus() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String token = sp.getString(P_ACCESS_TOKEN, null);
        String tokenSecret = sp.getString(P_ACCESS_TOKEN_SECRET, null);
        // Both values are needed. If either is missing, the login path runs.
        if (token != null && tokenSecret != null)
            downloadTweets(token, tokenSecret);
        else if (Data.deviceIsOnline(this))
            askToLoginToTwitter();
        else
            showNeedToBeOnlineMessage();
    }

    private void askToLoginToTwitter() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        // Not cancelable, so the user must choose. Cancel closes the screen, since nothing can be
        // shown without a token.
        dlg.setCancelable(false);
        dlg.setTitle("Login to Twitter");
        dlg.setMessage("Due to new requirements from Twitter, you have to be logged in before you can access the NHS Employers' tweets.");
        dlg.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(TweetsActivity.this, "Redirecting to Twitter login...", Toast.LENGTH_SHORT).show();

                Thread thread = new Thread() {
                  public void run() {
                      try {
                          // Kept in the static field so extractOauthDetails can pair it with the
                          // verifier later.
                          requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
                          Intent intent = new Intent(TweetsActivity.this, TwitterWebView.class);
                          intent.putExtra(TWITTER_AUTHENTICATION_URL, requestToken.getAuthenticationURL());
                          startActivity(intent);
                      } catch (Exception e) {
                          Data.l("Error logging in", e);
                          // No sign-in page opens, so the user is asked again.
                          runOnUiThread (new Runnable() {
                              public void run() {
                                  checkLoginStatus();
                              }
                          });
                      }
                  }
                };
                thread.start();
            }
        });
        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlg.show();
    }

    private void showNeedToBeOnlineMessage() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("Not online");
        dlg.setCancelable(false);
        dlg.setMessage("Before you can download the tweets from NHS Employers, your device has to be online (either by WiFi or mobile network). You will then be able to log in and see the tweets.");
        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlg.show();
    }

    /**
     * Start an asynchronous download of tweets and add the results to the Adapter
     * @param token Twitter access token
     * @param tokenSecret Twitter access secret
     */
    private void downloadTweets (String token, String tokenSecret) {
        // Use the user's access token for the Twitter requests
        AccessToken accessToken = new AccessToken(token, tokenSecret);
        // From here on, requests are signed with this user token together with the app's consumer
        // key and secret.
        twitter.setOAuthAccessToken(accessToken);

        // A new adapter each time, so the list starts empty until the cached tweets are published.
        Adapter adapter = new Adapter(this);
        setListAdapter(adapter);

        // Download the tweets in the background thread
        downloadTweets = new DownloadTweets(this, twitter, adapter, spinner);
        downloadTweets.execute();
    }

    private void configureTwitterInstance() {
        // Create a Twitter instance and configure it with the app's key and secret
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(APP_CONSUMER_KEY);
        builder.setOAuthConsumerSecret(APP_CONSUMER_SECRET);
        // The key and secret must be set on the builder before build(). The factory uses that
        // configuration for the instance it creates.
        TwitterFactory factory = new TwitterFactory(builder.build());
        twitter = factory.getInstance();
    }



}

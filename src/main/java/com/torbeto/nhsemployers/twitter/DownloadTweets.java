/*
 * Loads tweets for the list in the background and drives the progress spinner around the work. The
 * cached tweets are published first, so the list fills at once. Then up to 30 tweets from the
 * NHSEmployers timeline are fetched, saved to the cache and returned. On a Twitter error null is
 * returned, and the cached list stays on screen.
 */
package com.torbeto.nhsemployers.twitter;

import android.content.Context;
import android.os.AsyncTask;

import com.torbeto.nhsemployers.Data;
import com.torbeto.nhsemployers.ProgressSpinner;

import java.util.List;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;

    public class DownloadTweets extends AsyncTask<Void, StatusSimplified, StatusSimplified[]> {

        private Context context;
        private Twitter twitter;
        private Adapter adapter;
        private ProgressSpinner spinner;


        public DownloadTweets(Context context, Twitter twitter, Adapter adapter, ProgressSpinner spinner) {
            this.context = context;
            this.twitter = twitter;
            this.adapter = adapter;
            this.spinner = spinner;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner shows even while the
            // cache is being read.
            spinner.activate();
        }

        @Override
        protected StatusSimplified[] doInBackground(Void... params) {
            Cache cache = new Cache(context);
            StatusSimplified[] tweets = cache.getTweets();

            // Get the current cache of tweets and show to user - this will be replaced once the download is complete
            publishProgress(tweets);

            int numberTweetsToGet = 30;

            try {
                // Get the tweets and create a simplified object for each one
                List<twitter4j.Status> statuses = twitter.getUserTimeline("@NHSEmployers", new Paging(1, numberTweetsToGet));
                tweets = new StatusSimplified[statuses.size()];
                for (int i = 0; i < statuses.size(); i++)
                    tweets[i] = new StatusSimplified(statuses.get(i));

                // Saved only after a successful fetch, so a failed download leaves the previous
                // cache file in place.
                cache.saveTweets(tweets);
            } catch (TwitterException e) {
                // Null tells onPostExecute to keep the cached tweets already shown.
                tweets = null;
                Data.l("Error getting tweets.", e);
            }

            return tweets;
        }

        @Override
        protected void onProgressUpdate(StatusSimplified... values) {
            adapter.setData(values);
        }

        @Override
        protected void onPostExecute(StatusSimplified[] result) {
            if (result != null)
                adapter.setData(result);
            // Runs whether or not the download succeeded.
            spinner.terminate();
        }
    }

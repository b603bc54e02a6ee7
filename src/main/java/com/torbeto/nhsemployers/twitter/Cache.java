/*
 * Keeps the latest tweets in a single JSON file, tweets.json, in the app's private files folder.
 * getTweets reads the whole file and turns each array element back into a StatusSimplified.
 * saveTweets writes the given tweets as one JSON array. Neither method throws: errors are logged,
 * and a failed read yields an empty array.
 */
package com.torbeto.nhsemployers.twitter;

import android.content.Context;

import com.torbeto.nhsemployers.Data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.json.JSONArray;

    public class Cache {

        private static final String FILENAME = "tweets.json";

        private File storageFolder;

        public Cache(Context context) {
            storageFolder = context.getFilesDir();
        }

        /**
         * Returns an empty array, never null, when the file is absent or cannot be read or parsed,
         * so callers can hand the result straight to the adapter.
         */
        public StatusSimplified[] getTweets() {
            StatusSimplified[] tweets = null;

            try {
                File file = new File(storageFolder + "/" + FILENAME);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);

                    // Read in the contents of the file as a string
                    // We know how big it's likely to be so can set a size on the output stream
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(20000);
                    // Reads 2048 bytes at a time until read returns -1 at end of file; the output
                    // stream grows past its starting size of 20000 if needed.
                    byte buf[] = new byte[2048];
                    while (true) {
                        int n = fis.read(buf);
                        if (n == -1) break;
                        baos.write(buf, 0, n);
                    }
                    // Decoding only after every chunk is collected means a multi-byte UTF-8
                    // character split across two reads is still decoded correctly.
                    String json = baos.toString("utf-8");
                    fis.close();
                    baos.close();

                    // If any element is not an object, getJSONObject throws and the whole result
                    // becomes empty rather than partial.
                    JSONArray jtweets = new JSONArray(json);
                    tweets = new StatusSimplified[jtweets.length()];
                    for (int i = 0; i < jtweets.length(); i++)
                        tweets[i] = new StatusSimplified(jtweets.getJSONObject(i));
                } else
                    tweets = new StatusSimplified[0];
            } catch (Exception e) {
                Data.l("Error getting cached file", e);
                tweets = new StatusSimplified[0];
            }

            return tweets;
        }

        public void saveTweets(StatusSimplified[] tweets) {
            try {
                JSONArray jtweets = new JSONArray();
                for (StatusSimplified tweet : tweets) jtweets.put(tweet.toJson());
                // Passing false truncates the file, so it holds only the set from the latest save.
                FileWriter file = new FileWriter(new File(storageFolder + "/" + FILENAME), false);
                file.write(jtweets.toString());
                file.close();
            } catch (Exception e) {
                Data.l("Error saving local cache of xml", e);
            }
        }
    }

package com.torbeto.nhsemployers.twitter;

import com.torbeto.nhsemployers.Data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Status;

/**
 * This is a simplified version of the Twitter Status object. It keeps only the essential information
 * that this program needs. The object also has JSON methods so that it can be saved to local storage more easily.
 */
public class StatusSimplified {

    private static final String USERNAME = "username";
    private static final String PROFILE_PICTURE_URL = "profilePictureUrl";
    private static final String TEXT = "text";
    private static final String DATE = "date";

    private String username;
    private String profilePictureUrl;
    private String text;
    private Date date;

    /**
     * For a retweet, the name, picture and text are those of the original author.
     */
    public StatusSimplified(Status status) {
        // If it's a retweet we want to show the original tweet
        if (status.isRetweet())
            status = status.getRetweetedStatus();

        username = status.getUser().getName();
        profilePictureUrl = status.getUser().getProfileImageURL();
        text = status.getText();
        date = status.getCreatedAt();
    }

    public StatusSimplified(JSONObject json) {
        username = json.optString(USERNAME, "");
        // A missing URL stays null, which doLoad treats as no picture.
        profilePictureUrl = json.optString(PROFILE_PICTURE_URL, null);
        text = json.optString(TEXT, "");
        // A missing date reads as 0 and shows as the epoch.
        date = new Date(json.optLong(DATE));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(USERNAME, username);
            json.put(PROFILE_PICTURE_URL, profilePictureUrl);
            json.put(TEXT, text);
            // Stored as milliseconds, matching the optLong read in the JSON constructor.
            json.put(DATE, date.getTime());
        } catch (JSONException e) {
            Data.l("Error creating JSON object", e);
        }
        return json;
    }

    public String getUserName() {
        return username;
    }

    public Date getDate() {
        return date;
    }

    public String getFormattedDate() {
        // Formatted in the device's default locale and time zone.
        DateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
        return sdf.format(date);
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public String getText() {
        return text;
    }
}

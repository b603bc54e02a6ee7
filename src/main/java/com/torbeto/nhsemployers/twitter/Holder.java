package com.torbeto.nhsemployers.twitter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.nhsemployers.R;

/** This class holds on to the views for one tweet. It avoids having to get the references each time around. */
    class Holder {
        // The whole view for the amount of space used by a single tweet.
        // This is where the OnClickListener is attached.
        View container;
        TextView username;
        TextView message;
        TextView date;
        ImageView profilePicture;

        /**
         * The container must contain all four child views, or the matching fields are null.
         */
        Holder(View container) {
            this.container = container;
            username = (TextView) container.findViewById(R.id.tweetUsername);
            message = (TextView) container.findViewById(R.id.tweetMessage);
            date = (TextView) container.findViewById(R.id.tweetDate);
            profilePicture = (ImageView) container.findViewById(R.id.tweetProfilePicture);
            // Lets a single-column row find its Holder. In two-column rows, the row view's own tag
            // is later set to the Holder array.
            container.setTag(R.id.holder, this);
        }
    }

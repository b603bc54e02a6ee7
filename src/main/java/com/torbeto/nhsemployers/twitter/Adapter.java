package com.torbeto.nhsemployers.twitter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.torbeto.nhsemployers.Data;
import com.torbeto.nhsemployers.R;
import com.torbeto.nhsemployers.StandardAdapter;
import com.torbeto.utils.AsyncBitmapLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List adapter for the tweets screen. On large screens each list row holds two tweets, so the row
 * positions the ListView uses differ from indexes into data. It also serves as the callback that
 * loads profile pictures for AsyncBitmapLoader.
 */
public class Adapter extends StandardAdapter<StatusSimplified> implements AsyncBitmapLoader.AsyncBitmapLoaderUser {

    /**
     * Keyed by the tweet's index in data, not by its picture URL.
     */
    private LruCache<Integer, Bitmap>   cache;

    private View.OnClickListener tweetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set by fillInItem before the view can be clicked. It is an index into data, not the
            // ListView row, which matters in two-column mode.
            int position = (Integer) v.getTag(R.id.position);

            // Get the message in the tweet - we will search it for any http link that we can launch in a browser
            String message = data[position].getText();
            Matcher m = httpLink.matcher(message);

            // If the message contains a http link start the browser on it
            if (m.find()) {
                // Only the first link is opened. Group 1 runs from the scheme up to the first
                // whitespace.
                String link = m.group(1);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                v.getContext().startActivity(intent);
            }
        }
    };

    private boolean                     singleColumn;
    private Pattern                     httpLink;


	public Adapter(Context context) {
		super(context);
		
		data = new StatusSimplified[0];

        createCache(context);

        // The appearance of the tweets screen changes based on the screen size
        // Large screen - two tweets per row.
        // Smaller screens - only one tweet per row
        singleColumn = !context.getResources().getBoolean(R.bool.isLarge);

        httpLink = Pattern.compile("((http|https)://[^\\s]+)");
	}
	

	@Override
	public int getCount() {
        // Two tweets per row, rounded up: 5 tweets give ceil(2.5) = 3 rows, and the last row has
        // only a left tweet.
        return singleColumn ? super.getCount() : (int) Math.ceil(data.length / 2f);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return singleColumn ? getSingleColumn(position, convertView) : getDoubleColumn(position, convertView);
    }

    /**
     * Show the tweet on its own in a horizontal bar
     */
	private View getSingleColumn(int position, View convertView) {
		Holder holder;
		
		if (convertView == null) {
			// The Holder constructor tags convertView with itself, which is what lets the else
			// branch read it back.
			convertView = inflater.inflate(R.layout.list_row_tweet, null);
			
			holder = new Holder(convertView);
            holder.container.setOnClickListener(tweetClick);
		} else
			holder = (Holder) convertView.getTag(R.id.holder);

		fillInItem(holder, position);
		
		return convertView;
	}

    /**
     * Show two tweets in columns
     */
    private View getDoubleColumn(int position, View convertView) {
        Holder[] holder;

        // First time through for this row in the list - create the holder for the two tweets
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_tweet, null);
            holder = new Holder[2];
            holder[0] = new Holder(convertView.findViewById(R.id.tweetLeftColumn));
            holder[0].container.setOnClickListener(tweetClick);
            holder[1] = new Holder(convertView.findViewById(R.id.tweetRightColumn));
            holder[1].container.setOnClickListener(tweetClick);
            // Replaces the tag set by the Holder constructor with the pair. R.id.holder holds a
            // Holder[] here but a single Holder in single-column mode. That is consistent because
            // the mode is fixed for the adapter's lifetime.
            convertView.setTag(R.id.holder, holder);
        } else
            holder = (Holder[]) convertView.getTag(R.id.holder);

        // The first tweet in this row is easy - just use its position in the list
        int pos = position * 2;
        fillInItem(holder[0], pos);

        // Now for the right column tweet. If there are no more tweets to show the column is blank
        pos = position * 2 + 1;
        // For row 2, the tweets are 4 and 5. With 5 tweets, index 5 is out of range. INVISIBLE
        // rather than GONE keeps the empty column's space, so the left tweet keeps its width.
        if (pos < data.length) {
            holder[1].container.setVisibility(View.VISIBLE);
            fillInItem(holder[1], pos);
        } else
            holder[1].container.setVisibility(View.INVISIBLE);

        return convertView;
    }

	private void fillInItem(Holder holder, int position) {
        // Store the position of the tweet in the ListView as we will need this when the container is clicked
        // and so the OnClickListener can make use of it
        holder.container.setTag(R.id.position, position);

        // Do the easy stuff - fill in the text views
		StatusSimplified item = data[position];
        holder.username.setText(item.getUserName());
		holder.message.setText(item.getText());
		holder.date.setText(item.getFormattedDate());

        // The profile picture is loaded asynchronously
        loadBitmap(position, holder);
	}

    private void loadBitmap (int position, Holder holder) {
        Bitmap bmp;

        // doLoad reads and writes the cache too, so every access takes this lock.
        synchronized (cache) {
            bmp = cache.get(position);
        }

        // Not in cache so load asynchronously
        if (bmp == null) {
            // Cleared first so a recycled view does not show the previous tweet's picture while
            // the new one loads.
            holder.profilePicture.setImageBitmap(null);
            AsyncBitmapLoader.loadBitmap(this, holder.profilePicture, position);
        } else
            holder.profilePicture.setImageBitmap(bmp);
    }

    private void createCache (Context context) {
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // A tenth of the app's memory class. For example, 64 MB gives 64 * 1024 * 1024 / 10 =
        // 6,710,886 bytes.
        final int cacheSize = memClass * 1024 * 1024 / 10;
        cache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Bytes at 4 per pixel, the same unit as cacheSize. A 48x48 picture counts as
                // 9,216.
                return bitmap.getWidth() * bitmap.getHeight() * 4;
            }
        };
    }

    @Override
    public Bitmap doLoad(int position) {
        Bitmap profilePicture;

        synchronized (cache) {
            profilePicture = cache.get(position);
        }

        // If the picture is not in the cache
        if (profilePicture == null) {
            String profilePictureUrl = data[position].getProfilePictureUrl();
            if (profilePictureUrl != null) {
                try {
                    InputStream is = new URL(profilePictureUrl).openStream();
                    profilePicture = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    Data.l("Error opening cover", e);
                }

                // New picture so put it in the cache
                synchronized (cache) {
                    if (profilePicture != null)
                        cache.put(position, profilePicture);
                }
            }
        }

        return profilePicture;
    }
}

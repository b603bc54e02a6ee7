/*
 * Shows the home screen: a background image with tappable zones read from a raw JSON resource.
 * Each tapped zone's tag is routed to a list screen, a web page, a tweets screen or a bundled PDF.
 * On create, the activity locks orientation and copies the PDF from assets to the app's external
 * files directory if it is absent. It then hands the zones, and itself as listener, to the
 * background view. The PDF has to be copied out first, because an external viewer can only open it
 * through a file URI.
 */
package com.torbeto.nhsemployers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.torbeto.nhsemployers.rssparser.ListDisplay;
import com.torbeto.nhsemployers.twitter.TweetsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements TouchZone.TouchZoneUser
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Data.checkOrientationLock(this);
		setContentView(R.layout.activity_main);
		
		// Runs before any tap can happen, so the About Us file URI points at a copy that already
		// exists.
		checkPdfOutOfAssets();

		// Read in and construct the touch zones
		TouchZone[] touchZones = readTouchZones();

		// Get the background view
		TouchZoneImage image = (TouchZoneImage) findViewById(R.id.activityMainBackground);

		// Send the touch zones to it
		image.setTouchZones(touchZones);
		image.setUser(this);
	}

	/**
	 * Reads the whole coordinates resource into memory in 2048-byte chunks, then parses it as a
	 * JSON array of objects with left, top, right and bottom percentages and a tag. Any failure
	 * (bad JSON, a missing key or an IO error) is logged and yields an empty array, so the screen
	 * shows no tappable zones instead of crashing.
	 */
	private TouchZone[] readTouchZones()
	{
		try
		{
			InputStream is = getResources().openRawResource(R.raw.coordinates);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[2048];
			int n;

			while ((n = is.read(buffer, 0, buffer.length)) != -1)
			{
				baos.write(buffer, 0, n);
			}

			// Decoding waits until the full stream is buffered, so a multi-byte UTF-8 character
			// split across two chunks still decodes correctly.
			JSONArray array = new JSONArray(baos.toString("UTF-8"));
			is.close();
			baos.close();
			
			int num = array.length();
			TouchZone[] touchZones = new TouchZone[num];

			for (int i = 0; i < num; i++)
			{
				JSONObject o = array.getJSONObject(i);

				double left = o.getDouble("left");
				double top = o.getDouble("top");
				double right = o.getDouble("right");
				double bottom = o.getDouble("bottom");
				// Any JSON value is accepted here, but onTouchZoneTapped casts the tag to String,
				// so tags in the resource must be strings.
				Object tag = o.get("tag");

				// For example, left 10 and right 30 become the fractions 0.1 and 0.3 inside
				// TouchZone.
				touchZones[i] = new TouchZone(left, top, right, bottom, tag);
			}

			return touchZones;
		}
		catch (Exception e)
		{
			Data.l("Error opening file.", e);
			return new TouchZone[0];
		}
	}

	@Override
	public void onTouchZoneTapped(Object tagObj)
	{
		String tag = (String) tagObj;
		// TouchZone stores a null tag as "", so zones without a tag end up here and are ignored.
		if (tag == null || tag.length() <= 0)
		{
			return;
		}

		// Tags must match the Data constants exactly, including case and spaces, or the tap does
		// nothing.
		if (tag.equals(Data.LATEST_NEWS))
		{
			Intent i = new Intent(this, ListDisplay.class);
			// Both list entries open the same activity and differ only in this Data.TYPE extra.
			i.putExtra(Data.TYPE, Data.LATEST_NEWS);
			startActivity(i);
		}
		else if (tag.equals(Data.WORKFORCE_BULLETIN))
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.workforce-bulletin.example/Pages/Workforce-bulletin.aspx"));
			startActivity(i);
		}
		else if (tag.equals(Data.LATEST_PUBLICATIONS))
		{
			Intent i = new Intent(this, ListDisplay.class);
			i.putExtra(Data.TYPE, Data.LATEST_PUBLICATIONS);
			startActivity(i);
		}
		else if (tag.equals(Data.TWITTER_FEED))
		{
			Intent i = new Intent(this, TweetsActivity.class);
			startActivity(i);
		}
		else if (tag.equals(Data.ABOUT_US))
		{
			// Attempt to open PDF
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Uses the same directory and file name that checkPdfOutOfAssets writes to.
			Uri uri = Uri.parse("file://" + getExternalFilesDir(null) + "/nhse-annual-review-2012.pdf");
			i.setDataAndType(uri, "application/pdf");

			try
			{
				// If no installed app handles application/pdf, this throws
				// ActivityNotFoundException, which is reported with a toast.
				startActivity(i);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, "You don't have a PDF reader on your device.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Check that the PDF file is present in external areas and if it's not  - copy it out of assets.
	 */
	private void checkPdfOutOfAssets()
	{
		// Copy the file from assets
		File pathForExternal = getExternalFilesDir(null);
		File outFile = new File(pathForExternal + "/nhse-annual-review-2012.pdf");
		// Once the file exists, it is reused on later launches without being compared to the
		// asset.
		if (!outFile.exists())
		{
			try
			{
				InputStream read = getAssets().open("nhse-annual-review-2012.pdf");
				FileOutputStream out = new FileOutputStream(outFile);
				byte[] buff = new byte[2048];
				int numRead;
				while ((numRead = read.read(buff)) != -1)
				{
					out.write(buff, 0, numRead);
				}
				read.close();
				out.close();
			}
			catch(Exception e)
			{
				// Deleting the partial output lets the next launch's exists() check retry the copy
				// instead of keeping a truncated file.
				boolean deleted = outFile.delete();
				Data.l("Error copying out PDF. Deleted temp file: " + deleted, e);
			}
		}
	}
}

package com.torbeto.nhsemployers.rssparser;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torbeto.nhsemployers.Data;
import com.torbeto.nhsemployers.ProgressSpinner;
import com.torbeto.nhsemployers.R;

/**
 * Displays the News or Publications RSS feed, depending on the type passed in
 * the launching intent.
 */
public class ListDisplay extends ListActivity {
	
	private DownloadAndParse downloadAndParse;
	private int typeAsInt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_display);
		
		TextView header = (TextView) findViewById(R.id.listHeader);
		// The extra must be exactly "Latest News" or "Latest Publications". The comparison is
		// case-sensitive.
		String type = getIntent().getStringExtra(Data.TYPE);
		int colorToUse;
		if(type.equals(Data.LATEST_NEWS)) {
			header.setText("Latest News");
			typeAsInt = DownloadAndParse.TYPE_NEWS;
			// Opaque ARGB colour used for the column outlines in two-column mode.
			colorToUse = 0xFFD40E8C;
		} else if(type.equals(Data.LATEST_PUBLICATIONS)) {
			header.setText("Latest Publications");
			typeAsInt = DownloadAndParse.TYPE_PUBLICATIONS;
			colorToUse = 0xFFB2CF2D;
		} else {
			//App needs built in such a way that this never happens.
			header.setVisibility(View.GONE);
			// DownloadAndParse rejects -1 with IllegalArgumentException.
			typeAsInt = -1;
			colorToUse = 0;
		}
		ProgressSpinner spinner = (ProgressSpinner) findViewById(R.id.progressSpinner);
		ItemAdapter adapter = new ItemAdapter(this);
		// Set before the adapter is attached, so the first rows built get the outline colour.
		adapter.setOutlineColor(colorToUse);
		setListAdapter(adapter);

		// The timer only decides whether to fetch; cached items are shown either way.
		boolean doDownload = DownloadTimer.checkNeedDownload(ListDisplay.this, typeAsInt);
		downloadAndParse = new DownloadAndParse(ListDisplay.this, typeAsInt, adapter, spinner, doDownload);
		downloadAndParse.execute();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the task once the activity is no longer visible. doInBackground checks for
		// cancellation only before it starts the download. onRestart starts a new task.
		if(downloadAndParse!=null && downloadAndParse.getStatus()!=AsyncTask.Status.FINISHED)
			downloadAndParse.cancel(true);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(downloadAndParse!=null && downloadAndParse.isCancelled()) {
			boolean doDownload = DownloadTimer.checkNeedDownload(ListDisplay.this, typeAsInt);
			downloadAndParse = new DownloadAndParse(ListDisplay.this, typeAsInt, (ItemAdapter) getListAdapter(), (ProgressSpinner) findViewById(R.id.progressSpinner), doDownload);
			downloadAndParse.execute();
		}
	}
}

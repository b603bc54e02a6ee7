/*
 * Looks up the title, date and description views of one row or column once, and stores itself on
 * that view under R.id.holder so recycled views reuse the lookups.
 */
package com.torbeto.nhsemployers.rssparser;

import android.view.View;
import android.widget.TextView;

import com.torbeto.nhsemployers.R;

class Holder {
	View container;
	TextView title;
	TextView date;
	TextView description;
	
	Holder(View v) {
		container = v;
		title = (TextView) v.findViewById(R.id.latestTitle);
		date = (TextView) v.findViewById(R.id.latestPubDate);
		description = (TextView) v.findViewById(R.id.latestDescription);
		v.setTag(R.id.holder, this);
	}
}

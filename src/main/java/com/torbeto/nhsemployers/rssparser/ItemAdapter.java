/*
 * Binds an array of Items to list rows: one item per row when the isLarge resource is false, and
 * two side by side otherwise. Rows are recycled through Holders stored as view tags. Each
 * clickable view carries its item index under R.id.position for the shared click listener, which
 * opens the item's link in a browser. Column outlines use the color set before the rows are first
 * built.
 */
package com.torbeto.nhsemployers.rssparser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.torbeto.nhsemployers.R;
import com.torbeto.nhsemployers.StandardAdapter;

public class ItemAdapter extends StandardAdapter<Item> {
	private int outlineStrokeWidth;
	private boolean singleColumn;
	private int outlineColor;
	
	/**
	 * Only http and https links are opened; any other or missing scheme makes the click do
	 * nothing.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag(R.id.position);
			String url = data[position].getLink();
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if(scheme==null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
				return;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setData(uri);
			v.getContext().startActivity(i);
		}
	};
	
	public ItemAdapter(Context context) {
		super(context);
		data = new Item[0];
		Resources r = context.getResources();
		outlineStrokeWidth = (int) r.getDimension(R.dimen.outlineStrokeWidth);
		// Two-column mode is used exactly when the isLarge resource is true.
		singleColumn = !r.getBoolean(R.bool.isLarge);
	}
	
	@Override
	public int getCount() {
		int ret;
		if(singleColumn) ret = super.getCount();
		else ret = (int) Math.ceil(super.getCount()/2f);
		return ret;
	}
	
	/**
	 * Must be called before rows are inflated, since doubleColumn applies the outline only when it
	 * creates a row.
	 */
	public void setOutlineColor(int color) {outlineColor = color;}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret;
		if(singleColumn) ret = singleColumn(convertView, position);
		else ret = doubleColumn(convertView, position);
		return ret;
	}
	
	private View singleColumn(View convertView, int position) {
		Holder holder;
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.list_row_latest, null);
			holder = new Holder(convertView);
			convertView.setOnClickListener(clickListener);
		} else
			holder = (Holder) convertView.getTag(R.id.holder);
		// Reset on every bind because a recycled row may have shown a different position.
		convertView.setTag(R.id.position, position);
		holder.title.setText(data[position].getTitle());
		holder.date.setText(data[position].getPubDate());
		holder.description.setText(data[position].getDescription());
		return convertView;
	}

	private View doubleColumn(View convertView, int position) {
		Holder[] holders;
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.list_row_latest, null);
			
			holders = new Holder[2];
			
			holders[0] = new Holder(convertView.findViewById(R.id.latestLeftColumn));
			holders[0].container.setOnClickListener(clickListener);
			GradientDrawable bg0 = (GradientDrawable) holders[0].container.getBackground();
			bg0.setStroke(outlineStrokeWidth, outlineColor);
			
			holders[1] = new Holder(convertView.findViewById(R.id.latestRightColumn));
			holders[1].container.setOnClickListener(clickListener);
			GradientDrawable bg1 = (GradientDrawable) holders[1].container.getBackground();
			bg1.setStroke(outlineStrokeWidth, outlineColor);
			convertView.setTag(R.id.holder, holders);
		} else
			holders = (Holder[]) convertView.getTag(R.id.holder);
		// Row position p shows item 2p on the left and 2p+1 on the right. With 5 items, row 2
		// shows item 4 and hides the right column.
		int ind = position*2;
		holders[0].container.setTag(R.id.position, ind);
		holders[0].title.setText(data[ind].getTitle());
		holders[0].date.setText(data[ind].getPubDate());
		holders[0].description.setText(data[ind].getDescription());
		ind = position*2+1;
		if(ind<data.length) {
			holders[1].container.setVisibility(View.VISIBLE);
			holders[1].container.setTag(R.id.position, ind);
			holders[1].title.setText(data[ind].getTitle());
			holders[1].date.setText(data[ind].getPubDate());
			holders[1].description.setText(data[ind].getDescription());
		} else
			holders[1].container.setVisibility(View.INVISIBLE);
		return convertView;
	}
}

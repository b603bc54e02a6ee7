/*
 * Base for list adapters backed by an array: the constructor gets an inflater from the context,
 * setData swaps the array and tells the list to redraw, and count, item and id all read that array
 * by position.
 */
package com.torbeto.nhsemployers;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * A list adapter over an array of items. Subclasses build the row views from data with inflater.
 */
public abstract class StandardAdapter<T> extends BaseAdapter
{
	protected T[] data;
	protected LayoutInflater inflater;

	public StandardAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return data.length;
	}

	@Override
	public Object getItem(int position)
	{
		return data[position];
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the row's position, so an id names a different item after setData changes the
		// array.
		return position;
	}

	/**
	 * Replaces the items and refreshes the list.
	 */
	public void setData(T[] data)
	{
		this.data = data;
		notifyDataSetChanged();
	}
}

/*
 * List adapter that shows one row per File in its current list. It uses the platform's one-line
 * list item layout and reuses recycled rows.
 */
package com.sysabex.service.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One row per file or folder of the file chooser's current directory; a folder's name ends
 * with "/".
 */
public class FileExplorerAdapter extends BaseAdapter {

	/**
	 * Starts empty. setItems keeps the caller's list object itself, so later changes to that list
	 * show after notifyDataSetChanged.
	 */
	private List<File> mItems = new ArrayList<File>();

	public void setItems(List<File> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position outside 0 to count minus 1, for example -1 or count.
		return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		}

		File file = mItems.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(file.isDirectory() ? file.getName() + "/" : file.getName());
		return convertView;
	}
}

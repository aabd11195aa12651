/*
 * List adapter showing each IssueOption's title and an icon decoded off the UI thread. A null list
 * counts as empty, and an out-of-range position yields a null item, which leaves the row unfilled.
 */
package com.sysabex.service.adapters;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.model.IssueOption;
import com.sysabex.service.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class IssueOptionAdapter extends BaseAdapter {

	private List<IssueOption> mItems = new ArrayList<IssueOption>();
	
	public IssueOptionAdapter(List<IssueOption> list) {
		mItems = list;
	}
	
	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mItems != null && position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// IDs follow position, not item identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IssueOption option = (IssueOption) getItem(position);
		// A view passed in by the list is reused, and only its contents are refilled.
		if (convertView == null) {
			LayoutInflater inflater =LayoutInflater.from(parent.getContext()); 
			convertView = inflater.inflate(R.layout.issue_option_item, null);
		} 
		
		if (option != null) {
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(option.getTitle());
			
			final ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_status);
			// A new task starts on every getView call, including for reused rows. The result goes
			// to the ImageView captured at that call.
			AsyncTask<String, Void, Bitmap> loadIcon = new AsyncTask<String, Void, Bitmap>(){

				@Override
				protected Bitmap doInBackground(String... params) {
					return BitmapLoader.loadBitmap(params[0], null, true);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					iconView.setImageBitmap(result);
				}
				
			};
			// The option's icon string is the task's only parameter, read as params[0].
			loadIcon.execute(option.getIcon());
		}
		return convertView;
	}

}

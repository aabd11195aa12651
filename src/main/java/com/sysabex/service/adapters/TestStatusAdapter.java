/*
 * Adapter for TestStatus rows, used for both the closed and drop-down views, that colours each
 * row's text and can add a left icon. An icon given as a network URL is fetched through the system
 * DownloadManager. The first display enqueues a hidden download and stores its ID on the item.
 * Later displays with a non-zero ID open the downloaded file and decode it into the row.
 */
package com.sysabex.service.adapters;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sysabex.service.model.TestStatus;

import java.io.IOException;
import java.util.List;

public class TestStatusAdapter extends ArrayAdapter<TestStatus> {

	/**
	 * Taken once from the context's download service in the constructor.
	 */
	final DownloadManager downloadManager;
	
	public TestStatusAdapter(Context context, int resource, List<TestStatus> objects) {
	    super(context, resource, objects);
	    downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    TextView view = (TextView) super.getView(position, convertView, parent);
	    TestStatus item = getItem(position);

	    prepareItemView(view, item);
	    
	    return view;

	}

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	TextView view = (TextView) super.getDropDownView(position, convertView, parent);
	    TestStatus item = getItem(position);
	    
	    prepareItemView(view, item);
	    
	    return view;
    }
    
    /**
     * Colour 0 means the row takes its layout's colour, kept in the view's tag, so fully
     * transparent black can never be applied. A recycled row drops the previous item's icon.
     */
    private void prepareItemView(TextView view, TestStatus item) {
	    int color = item.getColorInt();
	    if(view.getTag() == null) view.setTag(view.getTextColors());
	    view.setTextColor(color != 0 ? ColorStateList.valueOf(color) : (ColorStateList) view.getTag());
	    view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	    String icon = item.getIcon();
	    if(URLUtil.isNetworkUrl(icon)){
	    	long imageId = item.getImageId();
	    	// An ID of 0 means no download has been enqueued for this item. Keeping the ID on the
	    	// item lets it survive view recycling.
	    	if(imageId == 0){
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(icon));
				request.setVisibleInDownloadsUi(false);
				// setNotificationVisibility exists only from Honeycomb on, so older versions skip
				// the call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				}
				
				// enqueue returns at once, so the icon appears only on a later getView for this
				// item.
				imageId = downloadManager.enqueue(request);
				item.setImageId(imageId);
	    		
	    	}else{	    		
	    		try {
		    		// openDownloadedFile throws when the file is not available yet. The row then
		    		// shows no icon, and the next getView tries again.
		    		ParcelFileDescriptor fd = downloadManager.openDownloadedFile(imageId);
		    		BitmapFactory.Options options=new BitmapFactory.Options();
		    		// The bitmap is marked with half the screen density, so BitmapDrawable reports
		    		// twice its pixel size. A 32 px icon on a 320 dpi screen gets density 160 and
		    		// is drawn at 64 px.
		    		options.inDensity = view.getResources().getDisplayMetrics().densityDpi / 2;
		    	    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		    	    fd.close();
		    	    BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
		    	    view.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
	    		} catch (IOException e) {
					e.printStackTrace();
					view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
	    	}
	    }
    }
	
	/**
	 * On any broadcast it receives, it refreshes the rows if the adapter still has a context.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getContext() != null) {
				notifyDataSetChanged();
			}			
		}
	};
}

/*
 * Builds attachment previews straight into a given ViewGroup instead of through an Android adapter
 * view. Each change clears the parent and rebuilds one child per path. Images and videos get a
 * thumbnail preview, with a play overlay for videos. Other paths get a text row with a delete
 * button. Clicks pass the item's path to the OnEditClick listener. After a rebuild, a delayed task
 * adds up the measured widths of the children before the selected item and reports that horizontal
 * offset once.
 */
package com.sysabex.service.adapters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter {
	private List<String> mItems = new ArrayList<String>();
	/**
	 * Path to scroll to. It is matched with equals during a rebuild and set to null once the
	 * offset has been reported, so later rebuilds report nothing.
	 */
	private String mSelected = "";
	private OnEditClick mListener;
	private OnSelectedOffsetCalculated mOffsetListener;
	private ViewGroup mParent;

	public void setSelected(String value) {
		mSelected = value;
	}
	
	public void setOffsetListener(OnSelectedOffsetCalculated value) {
		mOffsetListener = value;
	}
	
	public void setOnEditClickListener(OnEditClick listener) {
		mListener = listener;
	}
	
	/**
	 * A null or empty list is ignored, so the current items and views stay. A non-empty list is
	 * stored by reference, not copied.
	 */
	public void addAll(List<String> items) {
		if (items != null && items.size() > 0) {
			mItems = items;
			notifyDataSetChanged();
		}
	}
	
	public AttachmentAdapter(ViewGroup parent){
		mParent = parent;
	}
	
	/**
	 * If several items equal mSelected, the last match wins. If none matches, index stays 0 and
	 * the reported offset is 0.
	 */
	public void notifyDataSetChanged() {
		if (mParent != null) {
			mParent.removeAllViews();
			if (mItems != null) {
				int index = 0 ;
				for (int i=0; i<mItems.size(); i++) {
					mParent.addView(getView(i, mParent));
					if (mItems.get(i).equals(mSelected)) {
						index = i;
					}
				}
				final int scrollIndex = index;
				// The 100 ms delay gives the new children time to be measured, since measured
				// widths are 0 until a layout pass runs.
				UberService.instance().getHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// scroll to selected item
						if (!TextUtils.isEmpty(mSelected)) {
							int offsetX = 0;
							// Example: children 120, 80 and 150 px wide with the selection at
							// index 2 give offsetX = 120 + 80 = 200.
							for (int i=0; i<scrollIndex; i++) {
								offsetX += mParent.getChildAt(i).getMeasuredWidth();
							}
							mOffsetListener.onSelectedOffsetCalculated(offsetX);
							mSelected = null;							
						}
					}
				}, 100);
				
			}
		}
	}

	public List<String> getItems() {
		return mItems;
	}

	/**
	 * The layout follows the type AttachmentHelper reports for the path. Any type other than IMAGE
	 * or VIDEO falls through to the file row.
	 */
	public View getView(int position, ViewGroup parent) {
		String path = mItems.get(position);
		View view = null;
		switch (AttachmentHelper.getAttachmentType(path)) {
		case IMAGE:
			view = setupImageView(path, parent, false);
			break;

		case VIDEO:
			view = setupImageView(path, parent, true);
			break;

		default:
			view = setupFileView(path, parent);
			break;
		}
		return view;
	}
	
	/**
	 * The view is inflated without a parent, so its layout params are normally null and centred
	 * WRAP_CONTENT params are set here. The edit button and the whole preview both send the
	 * original path, even for a video whose thumbnail comes from a slide.
	 */
	private View setupImageView(String path, ViewGroup parent, boolean isVideo){
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_attach_preview, null);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		View play = view.findViewById(R.id.play_img);
		play.setVisibility(isVideo ? View.VISIBLE : View.GONE);
		
		params.gravity = Gravity.CENTER;
		view.setLayoutParams(params);
		
		final String finalPath = path;
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onEditClick(finalPath);
				}			
			}
		};
		
		ImageButton edit = (ImageButton)view.findViewById(R.id.edit_btn);
		edit.setOnClickListener(onClickListener);
		
		view.setOnClickListener(onClickListener);
		
		final ImageView image = (ImageView)view.findViewById(R.id.image);
		
		if (isVideo) {
			// A video shows its first slide. With no slides, the video path itself goes to the
			// loader.
			List<String> videoSlides = AttachmentHelper.getVideoSlidePaths(path);
			if (videoSlides != null && videoSlides.size() > 0) {
				path = videoSlides.get(0);
			}
		}
		final String pathToLoad = path;
		// A new thread decodes each preview. The bitmap is then posted to the service handler,
		// which resizes and sets the image view.
		Thread loadBitmapThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final Bitmap bitmap = BitmapLoader.getBitmap(pathToLoad);
				UberService.instance().getHandler().post(new Runnable() {
					
					@Override
					public void run() {
						// The longer side is scaled to the two_hundred dimension, keeping the
						// aspect ratio with integer division. Example: a 400x800 bitmap with
						// maxSize 200 gets height 200 and width 400*200/800 = 100.
						int maxSize = (int) image.getContext().getResources().getDimension(R.dimen.two_hundred);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
						if (params == null) {
							params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						}
						// A null bitmap leaves the layout's default image in place.
						if (bitmap == null) {
							return;
						}
						if (bitmap.getHeight() > bitmap.getWidth()) {
							params.height = maxSize;
							params.width = bitmap.getWidth() * maxSize / bitmap.getHeight();
							params.gravity = Gravity.CENTER;
						} else {
							params.width = maxSize;
							params.height = bitmap.getHeight() * maxSize / bitmap.getWidth();
							params.gravity = Gravity.CENTER;
						}
						
						image.setImageBitmap(bitmap);
					}
				});
					
				
			}
		});
		loadBitmapThread.start();
	
		return view;
	}
	
	/**
	 * Shows the raw path as text. Only the delete button is wired, and it calls onDeleteClick with
	 * that path.
	 */
	private View setupFileView(String path, ViewGroup parent){
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_attach_preview, null);
		TextView filePath = (TextView)view.findViewById(R.id.file_path);
		filePath.setText(path);
		
		final String finalPath = path;
		view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDeleteClick(finalPath);
				}			
			}
		});
		
		return view;
	}
	
	
	public interface OnEditClick{
		public void onEditClick(String path);
		public void onDeleteClick(String path);
	}
	
	/**
	 * The offset is a sum of measured widths, so it is in pixels.
	 */
	public interface OnSelectedOffsetCalculated{
		public void onSelectedOffsetCalculated(int offset);
	}
}

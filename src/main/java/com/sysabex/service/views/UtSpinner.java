/*
 * Spinner-like row that shows a header from the stitle attribute and, below it, the selected
 * item's text and an optional icon. Tapping the holder opens a selector dialog through
 * DialogUtils, with this view as the item-click listener. Dialog picks, setSelected and setItems
 * all go through onSelectionChanged, which updates the text, the index and the icon. Icons of
 * DrawableSpinnerItem entries load on a new thread and are set back through the service handler.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.utils.BitmapLoader;
import com.sysabex.service.utils.DialogUtils;

import java.util.List;

public class UtSpinner extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView mHeader, mContent;

    private ImageView mIcon;

	/**
	 * -1 means nothing is chosen and shows the default text; otherwise it indexes mItems.
	 */
	private int mSelected = -1;

	private List mItems;
	
	private OnSelectionChanged mSelectionListener;
	
	private BaseAdapter mCustomAdapter;
	

	public int getSelectedIndex() {
		return mSelected;
	}
	
	public void setCustomAdapter(BaseAdapter adapter) {
		mCustomAdapter = adapter;
	}
	
	public void setOnSelectionChangedListener(OnSelectionChanged listener) {
		mSelectionListener = listener;
	}
	
	
	public void setSelected(int position) {
		onSelectionChanged(position);
	}
	
	
	/**
	 * Reapplies the current index to the new list. With mSelected at 3 and a two-item list, the
	 * index is out of range, so the text, the icon and mSelected keep their earlier values.
	 */
	public void setItems(List items) {
		mItems = items;
		onSelectionChanged(mSelected);
	}
	

    public UtSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater.from(context).inflate(R.layout.ut_spinner, this);

        // Views must be looked up before the attributes and the initial selection below write to
        // them.
        initViews();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UtSpinner, 0, 0);

        if(typedArray.hasValue(R.styleable.UtSpinner_stitle)) {
            mHeader.setText(typedArray.getString(R.styleable.UtSpinner_stitle));
        }
        typedArray.recycle();
        
        findViewById(R.id.spinner_holder).setOnClickListener(this);
        
        // With mSelected at -1, this shows the choose string and no icon.
        onSelectionChanged(mSelected);
    }

    @Override
    public void onClick(View view) {
    	
    	int id = view.getId();
    	
    	if (id == R.id.spinner_holder) {
    		showSelector();
    		
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		
		// The listener hears only about picks made in the dialog, never about setSelected or
		// setItems.
		onSelectionChanged(pos);
		
		if (mSelectionListener != null) {
			mSelectionListener.onSelectionChanged(this, pos);
		}
		
	}    
	
	
	private void initViews() {
		mHeader = (TextView) findViewById(R.id.spinner_title);
		mContent = (TextView) findViewById(R.id.spinner_content);
		mIcon = (ImageView) findViewById(R.id.icon);
	}
	
	
	private void showSelector() {
		if (mCustomAdapter != null) {
			DialogUtils.showSelector(mItems, mCustomAdapter, this);
		} else {
			DialogUtils.showSelector(mItems, this);
		}
	}
	

	
	/**
	 * A negative position resets to the default text and clears the icon; an in-range position
	 * shows that item. A non-negative index past the list end, or any index while mItems is null,
	 * changes nothing.
	 */
	private void onSelectionChanged(int position) {

        if (position < 0) {

            mSelected = position;

            String defText = getResources().getString(R.string.choose);

            if ( !TextUtils.isEmpty(defText)) {
                mContent.setText(defText);
            }

            if (mIcon.getDrawable() != null) {
                mIcon.setImageDrawable(null);
            }

        }

		if (mItems != null && position >= 0 && position < mItems.size()) {
			
            Object object = mItems.get(position);

            mContent.setText(object.toString());

			mSelected = position;

            if (mIcon.getDrawable() != null) {
                mIcon.setImageDrawable(null);
            }

            // Each in-range selection of an icon item starts its own thread, so the bitmap loads
            // off the caller's thread and only setImageBitmap runs on the handler. If loading
            // throws, the error is printed and the icon stays cleared from the step above.
            if (object instanceof DrawableSpinnerItem) {
                final String iconPath = ((DrawableSpinnerItem) object).getIcon();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Bitmap image = BitmapLoader.loadBitmap(iconPath, null, true);

                            UberService.instance().getHandler().post(new Runnable() {
                                @Override
                               public void run() {
                                   UtSpinner.this.mIcon.setImageBitmap(image);
                                }
                            });

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
		}
	}
	
	
	public interface OnSelectionChanged {
		void onSelectionChanged(View view, int position);
	}

    public interface DrawableSpinnerItem {
        public String getIcon();
    }
}

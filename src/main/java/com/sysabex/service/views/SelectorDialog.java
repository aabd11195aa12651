/*
 * Pop-up list picker: setup fills a ListView from the item list or from a caller-supplied adapter.
 * A row click is forwarded to the listener and then the dialog dismisses. A click on the main
 * layout dismisses too.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sysabex.service.R;
import com.sysabex.service.UberService;

import java.util.ArrayList;
import java.util.List;

public class SelectorDialog<T> extends Dialog implements View.OnClickListener {
	private AdapterView.OnItemClickListener mListener;
	private List<T> mItems = new ArrayList<T>();
	private BaseAdapter mAdapter;

	public SelectorDialog(Context context, WindowManager manager, List<T> items,
			AdapterView.OnItemClickListener listener) {
		super(context, manager);
		mItems = items;
		mListener = listener;
	}

	/**
	 * Read only by setup, so it takes effect only if set before setup runs, and it replaces the
	 * item list entirely.
	 */
	public void setCustomAdapter(BaseAdapter value) {
		mAdapter = value;
	}

	@Override
	protected void setLayout() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.selector_dialog, this);
	}

	@Override
	protected void setup() {
		// Set onclick listener
		View view = findViewById(R.id.selector_main_layout);
		view.setOnClickListener(this);

		ListView list = (ListView) findViewById(R.id.list);

		if (mAdapter != null) {
			// Set custom adapter
			list.setAdapter(mAdapter);
		} else {
			// Set default adapter
			ArrayAdapter<T> chooserAdapter = new ArrayAdapter<T>(getContext(), R.layout.spinner_item);

			// A null item list gives an empty list rather than an error.
			if (mItems != null) {
				for (T item : mItems) {
					chooserAdapter.add(item);
				}
			}
			list.setAdapter(chooserAdapter);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The dialog closes after a row click even with no listener.
				if (mListener != null) {
					mListener.onItemClick(adapterView, view, position, id);
				}
				dismiss();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selector_main_layout:
			// Dismiss is posted to UberService's handler, so it runs after this click callback
			// returns instead of inside it.
			UberService.instance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			break;
		default:
			break;
		}
	}
}

/*
 * List adapter for Test requirements that can show a loading row at the end. setOnBusy adds or
 * removes one sentinel Test, and getView finds it by reference to inflate the loading layout.
 * Other rows get a trimmed title and code, and an upper-case priority label coloured by
 * RequirementHelper.
 */
package com.sysabex.service.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.RequirementHelper;
import com.sysabex.service.model.Test;

import java.util.ArrayList;
import java.util.List;

public class RequirementsAdapter extends BaseAdapter {

	private List<Test> mItems = new ArrayList<Test>();
	private boolean mIsBusy = false;
	/**
	 * Sentinel row. getView compares it with ==, so only this instance shows as loading.
	 */
	private Test mLoadingItem = Test.getEmpty();

	/**
	 * Stored by reference with no refresh. getCount reads its size directly, so null must not be
	 * passed.
	 */
	public void setItems(List<Test> requirements){
		mItems = requirements;
	}

	/**
	 * Appends in place. While busy, the new items land after the loading row. Nothing happens when
	 * mItems is null.
	 */
	public void addItems(List<Test> items) {
		if (mItems != null) {
			mItems.addAll(items);
		}
	}

	/**
	 * Only a real change of state edits the list and refreshes, so repeated calls with true add
	 * just one sentinel.
	 */
	public void setOnBusy(boolean isBusy){
		if (mIsBusy != isBusy) {
			if (isBusy && !mIsBusy) {
				mItems.add(mLoadingItem);
			} else if (!isBusy && mIsBusy && mItems.contains(mLoadingItem)) {
				mItems.remove(mLoadingItem);
			}
			mIsBusy = isBusy;
			notifyDataSetChanged();
		}
	}

	public boolean isBusy() {
		return mIsBusy;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Test item = mItems.get(position);

		if (convertView == null) {
			LayoutInflater inflater =LayoutInflater.from(parent.getContext());
			if (item == mLoadingItem) {
				convertView = inflater.inflate(R.layout.loading, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.requirement_item, parent, false);
			}
		}

		// The loading row is inflated fresh every time, even when a reused view was passed in.
		if (item == mLoadingItem) {
			LayoutInflater inflater =LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.loading, parent, false);
			return convertView;
		}

		// A reused loading view has no req_title, so a requirement row is inflated in its place.
		if (convertView.findViewById(R.id.req_title) == null) {
			LayoutInflater inflater =LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.requirement_item, parent, false);
		}
		
		if (!TextUtils.isEmpty(item.getTitle()) && !TextUtils.isEmpty(item.getTitle().trim())) {
			((TextView)convertView.findViewById(R.id.req_title)).setText(item.getTitle().trim());
		}

		setText((TextView)convertView.findViewById(R.id.req_title), item.getTitle(), false);
		setText((TextView)convertView.findViewById(R.id.req_code), item.getCode(), false);

		TextView priorityView = (TextView)convertView.findViewById(R.id.req_prior);
		ImageView iconView = (ImageView)convertView.findViewById(R.id.icon_status);
		// Layouts without req_prior skip the priority label.
		if (priorityView != null) {
			String text = RequirementHelper.getPriorityText(item.getPriority());
			priorityView.setTextColor(RequirementHelper.getPriorityColor(item.getPriority()));
			setText(priorityView, text, true);
		}
		
		return convertView;
	}

	/**
	 * Empty or whitespace-only text clears the view, so a recycled row keeps no older value.
	 * toUpperCase uses the default locale.
	 */
	private void setText(TextView view, String text, boolean toUpper){
		if (view == null) {
			return;
		}
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
			view.setText("");
			return;
		}
		text = text.trim();
		
		if (toUpper) {
			text = text.toUpperCase();
		}
		
		view.setText(text);
	}

}

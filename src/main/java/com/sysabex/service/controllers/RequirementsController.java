/*
 * Lists requirements filtered by a test status picked in a side drawer, loading them from the
 * server page by page. initViews fills the drawer with the schema's filtered statuses and clicks
 * item 0, which goes through setSelectedStatus to loadMore. loadMore calls RESTClient.requirements
 * on a new thread with this controller as listener. onResponse, posted to the handler, replaces
 * the adapter for a first page or appends for a next page, depending on isNeedUpdateAdapter.
 * onScroll asks for the next page when the list reaches its end. A download-complete receiver is
 * registered in initViews and unregistered in onBackPressed.
 */
package com.sysabex.service.controllers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.adapters.RequirementsAdapter;
import com.sysabex.service.adapters.TestStatusAdapter;
import com.sysabex.service.model.Test;
import com.sysabex.service.model.TestStatus;
import com.sysabex.service.webapi.RESTClient;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.Response;
import com.sysabex.service.webapi.parameters.RequirementsPayload;

import java.util.HashMap;
import java.util.List;

public class RequirementsController extends Controller implements IWebListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {
	private DrawerLayout mDrawerLayout;
	private ListView mListView;
	
	private ListView mRequirementsList;
	private View mEmptyView;
	private RequirementsAdapter mAdapter;
	
	/**
	 * Page index passed to RESTClient.requirements. It is reset to 0 when a new status is picked
	 * and goes up by one for each page requested at the list end, and down again if that request fails.
	 */
	private int mPageOffset = 0;
	
	private TestStatus mStatus;
	
	/**
	 * -1 means no scroll state has been reported since the last end-of-list request, so onScroll
	 * ignores layout passes until the user scrolls again.
	 */
	private int mScrollState = -1;
	
	/**
	 * True while the pending request is for a next page to append; false when it is a status's
	 * first page, whose result replaces the list.
	 */
	boolean isNeedUpdateAdapter;
	
	@Override
	protected int getLayoutId() {
		return R.layout.requirements;
	}
	
	@Override
	public void initViews() {
		
		mListView = (ListView)mParent.findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout)mParent.findViewById(R.id.drawer_layout);
		
		IntentFilter downloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

		// Unregistered in onBackPressed; any exception from unregistering is caught and printed so
		// leaving the page still proceeds.
		getContext().registerReceiver(receiver, downloadCompleteIntentFilter);
		
		TestStatusAdapter statusAdapter = null;
		if(mStorage.getTestSchema() != null && mStorage.getTestSchema().getStatuses() != null) {
			statusAdapter = new TestStatusAdapter(getContext(), R.layout.item_list, mStorage.getTestSchema().getFilteredStatuses());
		}
		
		mListView.setAdapter(statusAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a status closes the drawer and reloads the list from page 0.
				mDrawerLayout.closeDrawer(parent);
				TestStatus status = (TestStatus)parent.getItemAtPosition(position);
				setSelectedStatus(status);
			}
		});
		
		// Selects the first status at start-up. mAdapter is still null at this point, which is why
		// loadMore checks it before marking it busy.
		mListView.performItemClick(null, 0, 0);
		
		mRequirementsList = (ListView)mParent.findViewById(R.id.tab_content);
		mEmptyView = mParent.findViewById(R.id.empty_text);
		
		mRequirementsList.setEmptyView(mEmptyView);
		
		mRequirementsList.setOnScrollListener(this);
		
		mAdapter = new RequirementsAdapter();

		mRequirementsList.setAdapter(mAdapter);
		mRequirementsList.setOnItemClickListener(this);
		
		// The header's back button becomes a hamburger-icon drawer toggle whose clicks reach
		// onClick below.
		if(mHeader != null) {
			TextView backBtn = (TextView)mHeader.findViewById(R.id.back_btn);
			backBtn.setOnClickListener(this);
			backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hamburger, 0, 0, 0);
			backBtn.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.ten));
		}
	}
	
	@Override
	public void onBackPressed() {
		if(getContext() != null) {
			try {
				getContext().unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		super.onOrientationChanged(orientation);
	}
	
	@Override
	public void onResponse(final Response response) throws Exception {
		handler().post(new Runnable() {	@Override public void run() {
			if(!response.hasError()) {
				RequirementsPayload payload = (RequirementsPayload)response.getPayload();
				

				List<Test> items = payload.getRequirements();
				mAdapter.setOnBusy(false);
				
				if(items != null && items.size() > 0) {
					// A next page is appended to the current adapter. A first page gets a fresh
					// adapter, so items of a previously picked status are dropped.
					if (isNeedUpdateAdapter) {
						mAdapter.addItems(items);
						mAdapter.notifyDataSetChanged();
					} else {
						 mAdapter = new RequirementsAdapter();
						 mAdapter.setItems(items);
						 mRequirementsList.setAdapter(mAdapter);
					}
				} else if (!isNeedUpdateAdapter) {
					mRequirementsList.setAdapter(null);
				}
			} else {
				processError(response, null);
				mAdapter.setOnBusy(false);
				// A failed next page is asked for again on the next scroll to the end.
				if (isNeedUpdateAdapter) mPageOffset--;
			}
			
			// Cleared after every response, success or failure, so only onScroll turns append mode
			// back on.
			isNeedUpdateAdapter = false;
		}});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Test requirement = (Test)parent.getItemAtPosition(position);
		if(requirement != null) {
			HashMap<String, Object> params = new HashMap<String, Object>(1);
			// The requirement page reads its id from the "id" key.
			params.put("id", requirement.getId());
			
			ControllerFactory.startPage(ControllerFactory.REQUIREMENT, params);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads the next page once the list has been scrolled to its end
		if(mScrollState != -1 && ((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount > 0) {
			// Reset first, so further onScroll calls at the same position ask for nothing until
			// the scroll state changes again.
			mScrollState = -1;
	
			if(mListView != null) {
				TestStatus status = mStatus;

				// No page is requested before a status is picked in the drawer, nor while one loads.
				if(status != null && !mAdapter.isBusy()) {
					// Page sequence: picking a status sets offset 0; each end-of-list scroll
					// raises it to 1, 2, and so on. A failed page lowers it again in onResponse,
					// so the same page is requested next time.
					mPageOffset++;
					isNeedUpdateAdapter = true;
					loadMore(status);
				}
			}
		}
	}

	private void setSelectedStatus(TestStatus status) {
		// The title is updated even when status is null, but no load starts for a null status.
		updateTitle(status);
		
		mStatus = status;
		mPageOffset = 0;
		isNeedUpdateAdapter = false;
		
		if(status != null) {
			loadMore(status);
		}
	}

	private void updateTitle(TestStatus status) {
		if(mHeader != null && status != null) {
			mHeader.setTitleText(status.getName());
		}
	}

	private void loadMore(final TestStatus status) {
		if(mAdapter != null) {
			mAdapter.setOnBusy(true);
		}
		
		Thread thread = new Thread(new Runnable() {	@Override public void run() {
			// mPageOffset is read when the worker thread runs, not when loadMore is called.
			RESTClient.requirements(mStorage.getAccessToken(), mPageOffset, status, RequirementsController.this);
		}});
		
		thread.start();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.back_btn) {
			// Toggles the drawer: an open drawer is closed, a closed one is opened.
			if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawers();
			} else {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * On each completed download, the drawer's status list is redrawn and its adapter told its
	 * data changed.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if(mParent != null) {
				ListView listView = (ListView)mParent.findViewById(R.id.left_drawer);
				if(listView != null && listView.getAdapter() != null) {
					listView.invalidate();
					((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
				}
			}
		}
     };
}

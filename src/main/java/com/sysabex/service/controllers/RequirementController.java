/*
 * Shows one requirement, fetched from the server by id, and lets the user start or restart its
 * test. initViews binds the views and then calls loadRequirement. The response is handled on the
 * handler, where setRequirement stores the result. fillData then fills the text views and decides
 * which of start, restart and the status button container is visible. Start and restart both move
 * the requirement to the status from RequirementHelper.findIndeterminateStatus, through the
 * inherited onStatusChanged.
 */
package com.sysabex.service.controllers;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.RequirementHelper;
import com.sysabex.service.model.TestStatus;
import com.sysabex.service.webapi.RESTClient;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.Response;
import com.sysabex.service.webapi.parameters.RequirementPayload;

public class RequirementController extends AbstractTestController {
	private Button mStart;
	private Button mRestart;
	private TextView mId;
	private TextView mTitle;
	private TextView mDescription;
	private TextView mExpectResult;
	private TextView mPriority;
	/**
	 * Id given to the constructor and sent to RESTClient.requirement; it is never changed
	 * afterwards.
	 */
	private long mReqId;
	
	
	public RequirementController(long reqId) {
		mReqId = reqId;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.requirement;
	}
	
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both buttons act the same; if no indeterminate status is found, the click does nothing.
		if(id == R.id.start || id == R.id.restart) {
			TestStatus status = RequirementHelper.findIndeterminateStatus();
			if(status != null) {
				onStatusChanged(status.getId());
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void initViews() {
		super.initViews();
		
		mPriority = (TextView)mParent.findViewById(R.id.req_prior);
		mId = (TextView)mParent.findViewById(R.id.req_id);
		mTitle = (TextView)mParent.findViewById(R.id.req_title);
		mDescription = (TextView)mParent.findViewById(R.id.description);
		mExpectResult = (TextView)mParent.findViewById(R.id.expect_result);
		
		mStart = (Button)mParent.findViewById(R.id.start);
		mRestart = (Button)mParent.findViewById(R.id.restart);
		
		mStart.setOnClickListener(this);
		mRestart.setOnClickListener(this);
		
		// The request starts only after every view is bound, because fillData writes to all of
		// them when the response arrives.
		loadRequirement();
	}
	
	
	
	private void loadRequirement() {
		showProgress();
		RESTClient.requirement(mStorage.getAccessToken(), mReqId, new IWebListener() {
			@Override
			public void onResponse(final Response response) throws Exception {
				// View work is posted through handler() rather than run directly inside the
				// listener callback.
				handler().post(new Runnable() {	@Override public void run() {
					hideProgress();
					if(response.hasError()) {
						// On error, processError gets a runnable that posts onBackPressed to leave
						// the page; the return skips reading the payload.
						processError(response, new Runnable (){	@Override public void run() {
							handler().post(new Runnable() {	@Override public void run() {
								onBackPressed();
							}});
						}});
						return;
					}
					
					RequirementPayload payload = (RequirementPayload)response.getPayload();
					setRequirement(payload.getRequirement());
					
					fillData();
				}});
			}
		});
	}
	
	private void fillData() {
		if(mDescription != null) {
			mDescription.setText(getRequirement().getDescription());
		}
		
		mExpectResult.setText(getRequirement().getExpResult());
		mPriority.setText(RequirementHelper.getPriorityText(getRequirement().getPriority()).toUpperCase());
		mPriority.setTextColor(RequirementHelper.getPriorityColor(getRequirement().getPriority()));
		mId.setText(getRequirement().getCode());
		mTitle.setText(getRequirement().getTitle());
		
		TestStatus status = RequirementHelper.findTestStatusById(getRequirement().getStatus());
		
		// A status id matching no known status leaves the buttons as the layout set them.
		// Otherwise a setter status shows only restart, an intermediate status shows only the
		// status buttons, and any other status shows only start.
		if(status != null) {
			if(status.isSetter()) {
				mStart.setVisibility(View.GONE);
				mRestart.setVisibility(View.VISIBLE);
				mStatusBtnsContainer.setVisibility(View.GONE);
			} else if(status.isIntermediate()) {
				mStart.setVisibility(View.GONE);
				mRestart.setVisibility(View.GONE);
				mStatusBtnsContainer.setVisibility(View.VISIBLE);
			} else {
				mStart.setVisibility(View.VISIBLE);
				mRestart.setVisibility(View.GONE);
				mStatusBtnsContainer.setVisibility(View.GONE);
			}
		}
		
		fillStatusBar();
	}
}

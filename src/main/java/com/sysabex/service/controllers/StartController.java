/*
 * Home page showing the current revision (organization, build, image) and the current test's
 * requirement, with actions to post an issue or feedback, take a screenshot or choose a test.
 * initViews binds the views and calls setupData, which fills the revision block. If StorageManager
 * holds a current test, setupData also shows its title and description in one scrollable text
 * view. When no description is stored locally, the requirement is fetched and the text redrawn on
 * the handler. onTouch tells a tap from a scroll, so the text both scrolls and opens the
 * requirement page.
 */
package com.sysabex.service.controllers;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.model.Revision;
import com.sysabex.service.model.Test;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.utils.BitmapLoader;
import com.sysabex.service.webapi.RESTClient;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.Response;
import com.sysabex.service.webapi.parameters.RequirementPayload;

import java.util.HashMap;

public class StartController extends AbstractTestController implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {
	
	private TextView mProjectName;
	private ImageView mRevisionImg;
	private TextView mRevisionCode;
	private TextView mPostIssue;
	private TextView mPostFeedback;
	private TextView mTakeScreenshot;
	private Button mChooseTest;
	private ViewGroup mRequirementHolder;
	
	private TextView mRequirementView;
	
	/**
	 * Square of the scaled window touch slop, compared with a squared distance so no square root
	 * is needed. Example: a slop of 16 px gives 256.
	 */
	private int mTouchSquare = 0;
	/**
	 * Copy of the last ACTION_DOWN, the origin for move distances; the previous copy is recycled
	 * before being replaced.
	 */
	private MotionEvent mDownEvent;
	
	/**
	 * Set once the finger moves beyond the slop; suppresses the click on ACTION_UP.
	 */
	private boolean mWasMovement = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.start;
	}
	
	@Override
	public void initViews() {
		super.initViews();
		
		mProjectName = (TextView)mParent.findViewById(R.id.project_name);
		mRevisionImg = (ImageView)mParent.findViewById(R.id.rev_img);
		mRevisionCode = (TextView)mParent.findViewById(R.id.revision_code);
		mPostIssue = (TextView)mParent.findViewById(R.id.post_issue);
		mPostFeedback = (TextView)mParent.findViewById(R.id.post_feedback);
		mTakeScreenshot = (TextView)mParent.findViewById(R.id.take_screenshot);
		mChooseTest = (Button)mParent.findViewById(R.id.choose_test);
		mRequirementHolder = (ViewGroup)mParent.findViewById(R.id.requirement_holder);
		mRequirementView = (TextView)mParent.findViewById(R.id.req_title);

		// The container may be missing from the layout, so it is checked before a listener is set.
		if(mParent.findViewById(R.id.requirement_container) != null)
			mParent.findViewById(R.id.requirement_container).setOnClickListener(this);
		// Lets long text scroll inside the view; onTouch returns false so this movement method
		// still gets every event.
		mRequirementView.setMovementMethod(new ScrollingMovementMethod());
		mRequirementView.setOnTouchListener(this);
		
		ViewConfiguration conf = ViewConfiguration.get(getContext());
		int limit = conf.getScaledWindowTouchSlop();
		
		mTouchSquare = limit * limit; 
		
		mPostIssue.setOnClickListener(this);
		mPostFeedback.setOnClickListener(this);
		mTakeScreenshot.setOnClickListener(this);
		mChooseTest.setOnClickListener(this);
		
		setupData();
		
		if(mStorage != null) {
			if(mStorage.getProperties() != null) {
				// With report type "feedback", the feedback action replaces the issue action.
				if(mStorage.getProperties().getReportType().equalsIgnoreCase("feedback")) {
					mPostFeedback.setVisibility(View.VISIBLE);
					mPostIssue.setVisibility(View.GONE);
				}
			}
		}
	}
	
	
	public boolean onTouch(View v, MotionEvent event) {
		// A touch that has not moved beyond the touch slop is treated as a click
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mWasMovement = false;
				if(mDownEvent != null) mDownEvent.recycle();
				mDownEvent = MotionEvent.obtain(event);
				break;
			}
			case MotionEvent.ACTION_UP: {
				if(!mWasMovement) {
					onClick(mRequirementView);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Example: down at (100, 200), move to (110, 215) gives x = 10 and y = 15. The
				// squared distance 325 exceeds 256, so lifting the finger opens nothing.
				int x = (int) (event.getRawX() - mDownEvent.getRawX());
				int y = (int) (event.getRawY() - mDownEvent.getRawY());
				
				int distanceSquare = (x * x) + (y * y);
				
				mWasMovement = distanceSquare > mTouchSquare;
				break;
			}
			default:
				return false;
		}
		// Returning false in every case leaves the event to the view's own handling, so scrolling
		// keeps working alongside the tap detection.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.post_issue) {
			ControllerFactory.startPage(ControllerFactory.POST_ISSUE, null);
		} else if(id == R.id.post_feedback) {
			ControllerFactory.startPage(ControllerFactory.POST_FEEDBACK, null);
		} else if(id == R.id.choose_test) {
			ControllerFactory.startPage(ControllerFactory.REQUIREMENTS, null);
		} else if(id == R.id.requirement_container || id == R.id.req_title) {
			HashMap<String, Object> params = new HashMap<String, Object>(1);
			params.put("id", mStorage.getCurrentRequirementId());
			
			ControllerFactory.startPage(ControllerFactory.REQUIREMENT, params);
		} else if(id == R.id.take_screenshot) {
			UberService.instance().getUberView().takeScreenshot();
		} else {
			super.onClick(v);
		}
	}
	
	private void setupData() {
		// Nothing is filled if the parent or main_layout is absent.
		if(mParent == null) {
			return;
		}
		
		View layout = mParent.findViewById(R.id.main_layout);
		
		if(layout == null) {
			return;
		}
		
		setRevisionData();
		
		Test requirement = StorageManager.getInstance().getCurrentTest();
		
		if(requirement != null) {
			setRequirementData(requirement);
			mChooseTest.setVisibility(View.GONE);
		} else {
			// With no current test, choose-test is hidden in feedback mode and shown otherwise;
			// the requirement block is hidden either way.
			if(mStorage.getProperties() != null && "feedback".equalsIgnoreCase(mStorage.getProperties().getReportType())) {
				mChooseTest.setVisibility(View.GONE);
			} else {
				mChooseTest.setVisibility(View.VISIBLE);
			}
			
			mRequirementHolder.setVisibility(View.GONE);
		}
		
	}
	
	private void setRevisionData() {
		final Revision revision = mStorage.getRevision();
		
		if(revision == null) {
			return;
		}
		mProjectName.setText(revision.getOrganizationName());
		
		mRevisionCode.setText("Rev. " + revision.getBuild());
		
		Thread imgThread = new Thread() {
			public void run () {
				// The image is loaded off the UI thread, and only setting it on the ImageView is
				// posted to the handler.
				final Bitmap bitmap = BitmapLoader.loadBitmap(revision.getImageURL(), null, false);
				handler().post(new Runnable() {	@Override public void run() {
					mRevisionImg.setImageBitmap(bitmap);
				}});
			}
		};
		
		imgThread.start();
	}

	private void setRequirementData(final Test requirement) {
		
		setRequirement(requirement);
		
		mRequirementHolder.setVisibility(View.VISIBLE);
		
		mRequirementView.setText("");

		// A null description becomes "", so the text concatenation below never shows "null".
		final String description = TextUtils.isEmpty(requirement.getDescription()) ? "" : requirement.getDescription();
		
		// The title ends with two CRLF pairs, so the description starts after a blank line.
		// setRequirementText sizes the spans by this title length.
		setRequirementText(requirement.getTitle() + "\r\n\r\n", description);
		
		// Without a local description the full requirement is requested from the server
		if(TextUtils.isEmpty(description)) {
			RESTClient.requirement(mStorage.getAccessToken(), requirement.getId(), new IWebListener() {
				
				@Override
				public void onResponse(Response response) throws Exception {
					if(response == null || response.hasError()) {
						processError(response, null);
						return;
					}

					RequirementPayload payload = (RequirementPayload)response.getPayload();
					if(payload != null) {
						final String description = payload.getRequirement().getDescription() != null ? payload.getRequirement().getDescription() : "";
						// Stored on the Test object, so later reads of that object see the fetched
						// description.
						requirement.setDescription(description);
						
						final String title = payload.getRequirement().getTitle() + "\r\n\r\n";
						
						// Only the text update is posted to the handler; the response itself is
						// parsed in the listener.
						handler().post(new Runnable() {
							
							@Override
							public void run() {
								setRequirementText(title, description);
							}
						});
					}
				}
			});
		}
		
		fillStatusBar();
	}
	
	private void setRequirementText(String title, String description) {
		SpannableString content = new SpannableString(title + description);
		// Example: "Login\r\n\r\n" has length 9, so characters 0–8 get the twenty_text size and 9
		// to the end get fourteen_text. getDimension returns pixels, truncated by the cast.
		content.setSpan(new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.twenty_text)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setSpan(new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.fourteen_text)), title.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		mRequirementView.setText(content);
	}

}

/*
 * Runs the issue-report page: summary and description edited on separate pages, type and priority
 * spinners filled from storage options, a requirement attach toggle, and file or video
 * attachments. Edits return through onTextEdited, onSelectionChanged and onFileSelected and are
 * written into the service's current issue. navigate forwards a pending screenshot or video path
 * to the ATTACHMENTS page. Sending first checks that the issue is full, then checks both spinner
 * indexes. The post then runs on a background thread under a static in-progress flag, which
 * endSending clears on success or failure; success also replaces the current issue with an empty
 * one.
 */
package com.sysabex.service.controllers;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AttachmentPair;
import com.sysabex.common.models.Issue;
import com.sysabex.service.ISysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.adapters.IssueOptionAdapter;
import com.sysabex.service.model.IssueOption;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.model.Test;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.views.EllipsizingTextView;
import com.sysabex.service.views.ExpandButtonDrawable;
import com.sysabex.service.views.FileChooseDialog;
import com.sysabex.service.views.ObservableScrollView;
import com.sysabex.service.views.UtSpinner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostIssueController extends AbstractIssueController
		implements
			UtSpinner.OnSelectionChanged,
			EditTextController.OnTextEditedListener,
			FileChooseDialog.OnFileSelectedListener,
			EllipsizingTextView.ITextContextMenuListener {

	/**
	 * Empty means nothing is pending. navigate tests the screenshot first, so when both paths are
	 * set, only the screenshot is forwarded.
	 */
	private String mScreenshotPath = "";
	private String mVideoPath = "";

	private UtSpinner mIssueTypeSpinner;
	private UtSpinner mPrioritySpinner;

	private List<IssueOption> mIssueTypes;
	private List<IssueOption> mIssuePriorities;

	private EllipsizingTextView mSummary;
	private EllipsizingTextView mDescription;
	private Button mExpandDescrBtn;

	private ObservableScrollView mScroll;

	/**
	 * This flag is separate from PostFeedbackController's, since each class has its own static
	 * field.
	 */
	private static boolean sIsSendingInProgress = false;

	public void setScreenShotPath(final String path) {
		mScreenshotPath = path;
	}

	public void setVideoPath(final String path) {
		mVideoPath = path;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.post_issue;
	}

	@Override
	public void navigate() {
		super.navigate();

		Map<String, Object> arguments = new HashMap<String, Object>(1);

		// With a screenshot path "a.png" the map is {path: "a.png"}. With only a video path
		// "v.mp4" it is {path: "v.mp4", is_video: true}. With neither, the map stays empty and no
		// page opens.
		if (!TextUtils.isEmpty(mScreenshotPath)) {
			arguments.put("path", mScreenshotPath);
		} else if (!TextUtils.isEmpty(mVideoPath)) {
			arguments.put("path", mVideoPath);
			arguments.put("is_video", true);
		}

		if (arguments.size() > 0) {
			ControllerFactory.startPage(ControllerFactory.ATTACHMENTS, arguments);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.summary_layout || id == R.id.summary) {
			Map<String, Object> summaryArgs = new HashMap<String, Object>(4);
			summaryArgs.put("title", mParent.getResources().getString(R.string.summary));
			summaryArgs.put("text", mSummary.getText().toString());
			summaryArgs.put("id", R.id.summary);
			summaryArgs.put("edit_text_listener", this);
			ControllerFactory.startPage(ControllerFactory.EDIT_TEXT, summaryArgs);
		} else if (id == R.id.description_layout || id == R.id.description) {
			Map<String, Object> descrArgs = new HashMap<String, Object>(4);
			descrArgs.put("title", mParent.getResources().getString(R.string.description));
			descrArgs.put("text", mDescription.getText().toString());
			descrArgs.put("id", R.id.description);
			descrArgs.put("edit_text_listener", this);
			ControllerFactory.startPage(ControllerFactory.EDIT_TEXT, descrArgs);
		} else if (id == R.id.from_lib) {
			onSelectFile();
		} else if (id == R.id.detach) {
			// The button label and title text always change together with the flag; the
			// requirement id itself is settled at send time in postIssue(ExtraDataMap).
			if (mIssue.getIsAttached()) {
				mDetachButtonView.setText(getResourceString(R.string.attach));
				TextView issueTitle = (TextView) mParent.findViewById(R.id.attach_issue_title);
				issueTitle.setText(getResourceString(R.string.issue_detached));
				mIssue.setIsAttached(false);
			} else {
				mDetachButtonView.setText(getResourceString(R.string.detach));
				TextView issueTitle = (TextView) mParent.findViewById(R.id.attach_issue_title);
				issueTitle.setText(getResourceString(R.string.issue_attached));
				mIssue.setIsAttached(true);
			}
		} else if (id == R.id.action_button) {
			postIssue();
		} else if (id == R.id.record_video_btn) {
			recordVideo();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onTextEdited(int textID, String newText) {
		if (newText == null) {
			newText = "";
		}
		if (textID == R.id.summary) {
			mIssue.setSubject(newText);
		} else if (textID == R.id.description) {
			mIssue.setDescription(newText);
		}
	}

	@Override
	public void initViews() {
		super.initViews();

		ISysabexService service = UberService.instance();

		mIssue = service.getCurrentIssue();

		mScroll = (ObservableScrollView) mParent.findViewById(R.id.scroll);

		mIssueTypeSpinner = (UtSpinner) mParent.findViewById(R.id.type_selector);
		mPrioritySpinner = (UtSpinner) mParent.findViewById(R.id.prior_selector);

		mSummary = (EllipsizingTextView) mParent.findViewById(R.id.summary);
		mDescription = (EllipsizingTextView) mParent.findViewById(R.id.description);
		mExpandDescrBtn = (Button) mParent.findViewById(R.id.expand_descr);
		mExpandDescrBtn.setBackgroundDrawable(new ExpandButtonDrawable(getContext()));

		mExpandDescrBtn.setOnClickListener(this);

		mSummary.setOnClickListener(this);
		mSummary.setTextContextMenuListener(this);

		mParent.findViewById(R.id.description_layout).setOnClickListener(this);
		mParent.findViewById(R.id.summary_layout).setOnClickListener(this);
		mDescription.setOnClickListener(this);
		mDescription.setTextContextMenuListener(this);

		mParent.findViewById(R.id.back_btn).setVisibility(View.VISIBLE);

		if (mHeader != null) {
			mHeader.setClickListener(this);
			mHeader.setActionEnabled(!sIsSendingInProgress);
		}

		final Button libAttachmentBtn = (Button) mParent.findViewById(R.id.from_lib);
		libAttachmentBtn.setOnClickListener(this);

		final Button recordVideoBtn = (Button) mParent.findViewById(R.id.record_video_btn);
		recordVideoBtn.setOnClickListener(this);

		// Without video permission the button keeps whatever visibility the layout gives it.
		if (service != null && service.getPackageInfo().canRecordVideo()) {
			recordVideoBtn.setVisibility(View.VISIBLE);
		}

		fillData();
	}

	private void fillData() {
		fillAttachedIssue();
		fillDetails();
		fillAttachments();
	}

	protected void fillAttachedIssue() {

		// Only the labels depend on the attached flag. The requirement id below is taken from the
		// current test in both cases and overwritten again at send time.
		if (!mIssue.getIsAttached()) {
			setText(mDetachButtonView, getResourceString(R.string.attach));
			TextView issueTitle = (TextView) mParent.findViewById(R.id.attach_issue_title);
			setText(issueTitle, getResourceString(R.string.issue_detached));
		} else {
			setText(mDetachButtonView, getResourceString(R.string.detach));
			TextView issueTitle = (TextView) mParent.findViewById(R.id.attach_issue_title);
			setText(issueTitle, getResourceString(R.string.issue_attached));
		}

		Test requirement = StorageManager.getInstance().getCurrentTest();

		if (requirement != null) {
			mIssue.setRequirementId(requirement.getId());
			setText(mIssueTitleView, requirement.getTitle());
		} else {
			mIssue.setRequirementId(null);
		}

		// The attached-issue view shows only when a current test exists and has a non-null id.
		mIssueAttachedView.setVisibility(requirement != null && requirement.getId() != null ? View.VISIBLE : View.GONE);
	}

	private void fillDetails() {
		setupSpinners();

		setText(mDescription, mIssue.getDescription());
		setText(mSummary, mIssue.getSummary());
	}

	private void setupSpinners() {
		mIssueTypes = mStorage.getIssueTypes();
		mIssuePriorities = mStorage.getIssuePriorities();

		// A type id that is not found yields position -1 on the spinner. postIssue(ExtraDataMap)
		// later refuses a negative index with the type_not_chosen alert.
		int typeValueIndex = getPositionById(mIssueTypes, mIssue.getIssueTypeId());
		initSpinner(this.mIssueTypeSpinner, mIssueTypes, typeValueIndex);

		int priorValueIndex = getPositionById(mIssuePriorities, mIssue.getPriority());
		initSpinner(this.mPrioritySpinner, mIssuePriorities, priorValueIndex);
	}

	/**
	 * Performs a linear search that returns the first match and skips null entries. Options with
	 * ids [3, 5, 7] give 1 for id 5 and -1 for id 9 or for an empty list.
	 */
	private int getPositionById(final List<IssueOption> items, final int id) {

		int result = -1;

		for (int i = 0; i < items.size(); i++) {
			IssueOption item = items.get(i);
			if (item != null && item.getId() == id) {
				result = i;
				break;
			}
		}

		return result;
	}

	private void initSpinner(final UtSpinner target, final List<IssueOption> values, final int position) {

		IssueOptionAdapter adapter = new IssueOptionAdapter(values);
		target.setCustomAdapter(adapter);
		target.setItems(values);
		target.setSelected(position);
		target.setOnSelectionChangedListener(this);
	}

	private void recordVideo() {

		// The video-specific limit is checked before the overall attachment limit, so a page at
		// both limits shows only the video warning.
		if (!AttachmentHelper.canRecordVideo()) {
			showAlert(getResources().getString(R.string.attach_video_number_warning));
			return;
		}

		if (!AttachmentHelper.canAddScreenshot()) {
			String msg = String.format(getResources().getString(R.string.attach_number_warning), AttachmentHelper.MaxAttachmentCount);
			showAlert(msg);
			return;
		}

		if (UberService.instance().getActivationMode() == ActivationMode.Shake) {
			Toast.makeText(getContext(), getResourceString(R.string.tap_to_screenshot), Toast.LENGTH_LONG).show();
		}

		// The page is hidden and the floating button is shown in the VIDEO_CAM_PLAY state. The
		// WaitFor mark records that this controller now waits for a video recording to start.
		hidePage();

		setIsEnabled(false);

		UberService.instance().displayUberButton();

		UberService.instance().getUberView().setState(SliderState.VIDEO_CAM_PLAY, true);

		setIsEnabled(true);

		setWaitFor(WaitFor.StartVideoRecord);
	}

	public void onSelectFile() {

		if (!AttachmentHelper.canAddScreenshot()) {
			DialogUtils.showAlertDialog(
					String.format(getResourceString(R.string.attach_number_warning), AttachmentHelper.MaxAttachmentCount),
					getResourceString(R.string.ok), null);
		} else {
			DialogUtils.showFileChooser(this);
		}
	}

	private void postIssue() {

		// Summary and description emptiness is checked here and again in postIssue(ExtraDataMap),
		// which is public and can be entered directly.
		if (!mIssue.isFull()) {
			showIssueWarning();
			return;
		}

		if (UberService.instance().useAdditionalIssueInfo()) {
			UberService.instance().sendIssueIntent();
		} else {
			postIssue(null);
		}

	}

	public void postIssue(final ExtraDataMap extraData) {

		if (!mIssue.isFull()) {
			showIssueWarning();
			return;
		}

		// A selection outside the option list, such as the -1 from setupSpinners, stops the send
		// with an alert before the in-progress flag is set, so the header stays usable.
		int trackerIndex = mIssueTypeSpinner.getSelectedIndex();
		if (trackerIndex < 0 || trackerIndex >= mIssueTypes.size()) {
			DialogUtils.showAlertDialog(getResourceString(R.string.type_not_chosen), getResourceString(R.string.ok),
					null);
			return;
		}
		// The tracker and priority are written from the current spinner selections at send time,
		// overwriting whatever onSelectionChanged stored.
		int issueType = mIssueTypes.get(trackerIndex).getId();
		mIssue.setTracker(issueType);

		int priorIndex = mPrioritySpinner.getSelectedIndex();
		if (priorIndex < 0 || priorIndex >= mIssuePriorities.size()) {
			DialogUtils.showAlertDialog(getResourceString(R.string.severity_not_chosen), getResourceString(R.string.ok),
					null);
			return;
		}
		int priority = mIssuePriorities.get(priorIndex).getId();
		mIssue.setPriority(priority);

		// This is set only after every validation has passed, so none of the early returns leave
		// the flag stuck at true.
		sIsSendingInProgress = true;

		if (mIssue.getIsAttached()) {
			Long id = mStorage.getCurrentRequirementId();
			mIssue.setRequirementId(id);
		} else {
			mIssue.setRequirementId(null);
		}

		closeAll();

		DialogUtils.showProgress(getResourceString(R.string.sending));

		// The upload runs off the handler's thread; it is started only by the runnable posted at
		// the end of this method, once the header action is disabled.
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {

					List<AttachmentPair> attachments = AttachmentHelper.getInstance().getAttachmentPairs();
					mIssue.setAttachments(attachments);

					ISysabexService service = getUberService();
					getUberService().getNetworkConnector().webPostIssue(service.getAppInfo().getAppId(), mIssue,
							extraData, false);

					handler().post(new Runnable() {

						@Override
						public void run() {
							endSending();
							afterPostIssueProcessing(0);
						}
					});

					// This is reached only when webPostIssue returned without throwing.
					UberService.instance().setCurrentIssue(new Issue());
				} catch (Exception ex) {
					ex.printStackTrace();
					// A failed post gives the send action back; the typed report stays.
					handler().post(new Runnable() {

						@Override
						public void run() {
							endSending();
						}
					});
				}
			}
		};

		handler().post(new Runnable() {

			@Override
			public void run() {
				mHeader.setActionEnabled(!sIsSendingInProgress);
				thread.start();
			}
		});
	}

	/** Hides the progress and gives the send action back, whether the post went or failed. */
	private void endSending() {
		hideProgress();
		sIsSendingInProgress = false;
		mHeader.setActionEnabled(!sIsSendingInProgress);
	}

	private void showIssueWarning() {
		boolean isSumEmpty = mIssue.isSummaryEmpty();
		boolean isDescrEmpty = mIssue.isDescriptionEmpty();

		int id;

		// Both fields empty gives warn_sum_descr and only the summary empty gives warn_summary.
		// Every other case falls to warn_description.
		if (isSumEmpty && isDescrEmpty) {
			id = R.string.warn_sum_descr;
		} else if (isSumEmpty) {
			id = R.string.warn_summary;
		} else {
			id = R.string.warn_description;
		}

		DialogUtils.showAlertDialog(getResourceString(id), getResourceString(R.string.ok), null);
	}

	@Override
	public void onFileSelected(final File file) {

		if (file == null) {
			return;
		}

		long fileSize = file.length();
		final int MB = 1;

		// The limit is 1 × 1024 × 1024 = 1,048,576 bytes: a file of exactly that size passes and
		// one byte more is refused. The same MB value fills the warning text.
		if (fileSize > MB * 1024L * 1024L) {
			DialogUtils.showAlertDialog(String.format(getResourceString(R.string.attach_size_warn), MB),
					getResourceString(R.string.ok), null);
			return;
		}

		// Duplicates are matched by absolute path, so the same file chosen again is refused before
		// any loading starts.
		if (AttachmentHelper.getInstance().hasFile(file.getAbsolutePath())) {
			DialogUtils.showAlertDialog(getResourceString(R.string.file_already_attached),
					getResourceString(R.string.ok), null);
			return;
		}

		// The listener is registered before the loading thread below starts.
		AttachmentHelper.getInstance().setFileLoadListener(new AttachmentHelper.IFileLoadListener() {

			@Override
			public void onFileLoaded(Bitmap bitmap, final String path) {
				handler().post(new Runnable() {

					@Override
					public void run() {
						// On the first attachment, the empty placeholder is swapped for the
						// attachment list.
						if (mEmptyAttach.getVisibility() == View.VISIBLE) {
							mAttachList.setVisibility(View.VISIBLE);
							mEmptyAttach.setVisibility(View.GONE);
						}

						// The listener is cleared after one result, and the path is recorded both
						// in the helper and in the adapter's item list, which is then redrawn.
						AttachmentHelper.getInstance().setFileLoadListener(null);
						AttachmentHelper.getInstance().addFilePath(path);
						mAttachmentAdapter.getItems().add(path);
						mAttachmentAdapter.notifyDataSetChanged();
					}
				});
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Loading runs on its own thread; its result arrives through the listener
				// registered above.
				AttachmentHelper.getInstance().addFile(file);
			}
		}).start();

	}

	@Override
	public void onSelectedOffsetCalculated(final int offsetX) {

		// A zero offset leaves both scrolls unchanged. Otherwise the page scrolls down by its
		// measured height, and the strip's HorizontalScrollView parent scrolls to offsetX after
		// 100 ms.
		if (offsetX == 0) {
			return;
		}

		mScroll.scrollTo(0, mScroll.getMeasuredHeight());

		handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				HorizontalScrollView parent = (HorizontalScrollView) mAttachList.getParent();
				parent.scrollTo(offsetX, 0);
			}

		}, 100);
	}

	@Override
	public void onSelectionChanged(View target, int pos) {
		int id = target.getId();

		// pos indexes the option lists loaded in setupSpinners: the type selector sets the tracker
		// id, and the priority selector sets the priority id.
		if (id == R.id.type_selector) {
			mIssue.setTracker(mIssueTypes.get(pos).getId());
		} else if (id == R.id.prior_selector) {
			mIssue.setPriority(mIssuePriorities.get(pos).getId());
		}
	}

	@Override
	public void onPaste(TextView target) {
		// Pasted text takes the same path as edit-page results; the view id decides whether it
		// becomes the subject or the description.
		onTextEdited(target.getId(), target.getText().toString());
	}
}

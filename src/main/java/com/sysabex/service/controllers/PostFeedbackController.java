/*
 * Runs the feedback page for the issue the service holds as current: a description edited on a
 * separate page, a severity rating bar and an attachment strip. Taps on the description open the
 * EDIT_TEXT page, whose result comes back through onTextEdited, while rating changes go straight
 * into the issue's priority. Sending needs a non-blank trimmed description. It then either hands
 * off to the service's issue intent or posts directly. The direct post disables the header action
 * through a static flag, uploads on a background thread and uses endSending to give the action
 * back on both outcomes.
 */
package com.sysabex.service.controllers;

import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.AttachmentPair;
import com.sysabex.common.models.Issue;
import com.sysabex.service.ISysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.adapters.AttachmentAdapter;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.views.EllipsizingTextView;
import com.sysabex.service.views.ObservableScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostFeedbackController extends AbstractIssueController
		implements
			EllipsizingTextView.ITextContextMenuListener,
			AttachmentAdapter.OnSelectedOffsetCalculated,
			AttachmentAdapter.OnEditClick,
			EditTextController.OnTextEditedListener,
			RatingBar.OnRatingBarChangeListener {

	private EllipsizingTextView mDescription;

	private ObservableScrollView mScroll;

	private RatingBar mSeverityBar;

	/**
	 * Static, so it outlives one controller: a page rebuilt during a post reads it in initViews
	 * and keeps the header action disabled. Only postIssue(ExtraDataMap) sets it and only
	 * endSending clears it.
	 */
	private static boolean sIsSendingInProgress = false;

	@Override
	protected int getLayoutId() {
		return R.layout.feedback;
	}

	@Override
	public void initViews() {
		super.initViews();

		ISysabexService service = UberService.instance();

		// The issue is the service's own current object, so every edit below changes it directly
		// rather than a copy held by this page.
		mIssue = service.getCurrentIssue();

		mScroll = (ObservableScrollView) mParent.findViewById(R.id.scroll);
		mParent.findViewById(R.id.description_layout).setOnClickListener(this);

		mDescription = (EllipsizingTextView) mParent.findViewById(R.id.description);
		mDescription.setOnClickListener(this);
		mDescription.setTextContextMenuListener(this);

		if (mHeader != null) {
			mHeader.setClickListener(this);
			mHeader.setActionEnabled(!sIsSendingInProgress);
		}

		mParent.findViewById(R.id.btn_send).setOnClickListener(this);

		mSeverityBar = (RatingBar) mParent.findViewById(R.id.severity_bar);
		mSeverityBar.setOnRatingBarChangeListener(this);

		fillData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_send) {
			postIssue();
		} else if (id == R.id.description_layout || id == R.id.description) {
			// The "id" entry comes back as textID in onTextEdited, which is how the edited text is
			// routed to the description.
			Map<String, Object> arguments = new HashMap<String, Object>(4);
			arguments.put("title", mParent.getResources().getString(R.string.feedback));
			arguments.put("text", mDescription.getText().toString());
			arguments.put("id", R.id.description);
			arguments.put("edit_text_listener", this);
			ControllerFactory.startPage(ControllerFactory.EDIT_TEXT, arguments);
		} else {
			super.onClick(v);
		}
	}

	private void postIssue() {
		// This check is repeated in postIssue(ExtraDataMap) because that public method can also be
		// called without passing through here.
		String descr = Issue.getTrimmedValue(mIssue.getDescription());
		if (TextUtils.isEmpty(descr)) {
			showIssueWarning();
			return;
		}
		// In this branch the page itself sends nothing; posting is left to the service's issue
		// intent.
		if (UberService.instance().useAdditionalIssueInfo()) {
			UberService.instance().sendIssueIntent();
		} else {
			postIssue(null);
		}

	}

	public void postIssue(final ExtraDataMap extraData) {

		String descr = Issue.getTrimmedValue(mIssue.getDescription());
		if (TextUtils.isEmpty(descr)) {
			showIssueWarning();
			return;
		}

		sIsSendingInProgress = true;

		// Attached issues carry the storage's current requirement id, and detached ones are sent
		// with none.
		if (mIssue.getIsAttached()) {
			Long id = mStorage.getCurrentRequirementId();
			mIssue.setRequirementId(id);
		} else {
			mIssue.setRequirementId(null);
		}

		closeAll();

		DialogUtils.showProgress(getResourceString(R.string.sending));

		// The thread is built here but only started from the runnable posted at the end, after the
		// header action has been disabled.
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

					// This is reached only when webPostIssue returned without throwing, so only a
					// successful post swaps in a fresh empty issue.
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
		DialogUtils.showAlertDialog(getResourceString(R.string.warn_feedback), getResourceString(R.string.ok), null);
	}

	@Override
	public void onSelectedOffsetCalculated(final int offsetX) {

		// A zero offset leaves both the page scroll and the strip scroll unchanged.
		if (offsetX == 0) {
			return;
		}

		// The page is first scrolled down by its measured height, and the attachment strip's
		// HorizontalScrollView parent is scrolled to offsetX 100 ms later.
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
	public void onTextEdited(int textID, String newText) {
		// A null result is stored as an empty description, so postIssue's emptiness check sees ""
		// and shows the warning.
		if (newText == null) {
			newText = "";
		}

		if (textID == R.id.description) {
			mIssue.setDescription(newText);
		}

	}

	@Override
	public void onPaste(TextView target) {
		// Pasted text takes the same path as edit-page results, keyed by the view id, so only the
		// description view changes the issue.
		onTextEdited(target.getId(), target.getText().toString());
	}

	private void fillData() {

		fillDetails();
		fillAttachments();
		fillSeverityBar();
	}

	private void fillDetails() {
		setText(mDescription, mIssue.getDescription());
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// The cast truncates the rating: 2.5 stars is stored as priority 2.
		mIssue.setPriority((int) rating);
	}

	private void fillSeverityBar() {
		if (mIssue != null) {
			mSeverityBar.setRating(mIssue.getPriority());
		}
	}
}

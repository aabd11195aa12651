/*
 * Provides the shared behaviour of the issue pages. It covers the attach/detach toggle for the
 * current issue, starting a screenshot capture, confirming deletes and opening edits for
 * attachment thumbnails, and filling the thumbnail list. Attachment paths live in the
 * AttachmentHelper singleton, so `fillAttachments` and `onDeleteClick` read and change state that
 * other pages also see. `mSelectedScreenshot` is written from outside, for example by
 * AttachmentsController, and is passed to the adapter the next time `fillAttachments` runs.
 * `initViews` must run before `onClick` or `fillAttachments`, because both use the views it looks
 * up. `mIssue` must also be set by a subclass before the detach button is tapped.
 */
package com.sysabex.service.controllers;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.Issue;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.adapters.AttachmentAdapter;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.AttachmentHelper.AttachmentType;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.webapi.NetworkStateChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for its own buttons and as the edit/delete and offset callback target
 * of the AttachmentAdapter it creates in `fillAttachments`.
 */
public abstract class AbstractIssueController extends Controller implements AttachmentAdapter.OnEditClick, AttachmentAdapter.OnSelectedOffsetCalculated{
    /**
     * Used only as the argument of the warning text; whether another screenshot may be added is
     * decided by `AttachmentHelper.canAddScreenshot()`.
     */
    private static final int MAX_NUM_OF_ATTACH = 5;

    protected View mIssueAttachedView;
    protected LinearLayout mAttachList;
    protected AttachmentAdapter mAttachmentAdapter;
    protected TextView mEmptyAttach;
    protected TextView mIssueTitleView;
    protected Button mDetachButtonView;
    protected Issue mIssue;

    /**
     * Public so another controller can store a path here. `fillAttachments` hands it to the new
     * adapter as the selected item.
     */
    public String mSelectedScreenshot;

    @Override
    public void initViews() {

        // Only the detach and take_screen buttons are null-checked below, so a subclass layout may
        // leave those two out but must contain the other views.
        mIssueAttachedView = mParent.findViewById(R.id.issue_attached);
        mIssueTitleView = (TextView) mParent.findViewById(R.id.issue_title);
        mAttachList = (LinearLayout) mParent.findViewById(R.id.attach_list);
        mEmptyAttach = (TextView) mParent.findViewById(R.id.empty_attach);

        mDetachButtonView = (Button) mParent.findViewById(R.id.detach);
        if (mDetachButtonView != null) {
            mDetachButtonView.setOnClickListener(this);
        }

        Button takeScreenShotBtn = (Button) mParent.findViewById(R.id.take_screen);
        if (takeScreenShotBtn != null){
            takeScreenShotBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The button label always names the action the next tap will perform, and the title names
        // the current state. For example, an attached issue becomes detached, the label reads
        // "attach" and the title reads "issue detached".
        if (id == R.id.detach) {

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

        } else if (id == R.id.take_screen) {
            takeScreenshot();
        } else {
            super.onClick(v);
        }
    }

    private void takeScreenshot() {
        // When the helper refuses, the attach_number_warning string is formatted with
        // MAX_NUM_OF_ATTACH and shown, and no capture starts.
        if (!AttachmentHelper.canAddScreenshot()){
            String msg = String.format(getResources().getString(R.string.attach_number_warning), MAX_NUM_OF_ATTACH);
            showAlert(msg);

        } else {

            // In Shake activation mode a long toast tells the user to tap to take the shot.
            if (UberService.instance().getActivationMode() == ActivationMode.Shake) {
                Toast.makeText(getContext(), getResourceString(R.string.tap_to_screenshot), Toast.LENGTH_LONG).show();
            }

            // The page is hidden and this controller is registered as the current post controller
            // before the capture is started.
            hidePage();
            Controller.setCurrentPostController(this);

            // The UI switch is queued on the handler, so it runs after this method returns. Input
            // is disabled while the floating button is shown and the slider is moved to PHOTO_CAM,
            // then enabled again.
            handler().post(new Runnable() {
                @Override
                public void run() {
                    setIsEnabled(false);

                    UberService.instance().displayUberButton();
                    UberService.instance().getUberView().setState(SliderState.PHOTO_CAM, true);

                    setIsEnabled(true);
                }
            });

            // Runs synchronously, so the ScreenShot wait state is already set when the queued
            // runnable switches to the camera state.
            setWaitFor(WaitFor.ScreenShot);
        }
    }

    /**
     * Picks the toast from the network state at the moment of the call: offline shows issue_saved
     * and online shows issue_sent, both centred. It then resets the issue and the shared
     * attachment list and leaves the page.
     */
    protected void afterPostIssueProcessing(int code){
        Long id = null;
        if (!NetworkStateChecker.getInstance().isNetworkConnected()) {

            Toast msg = Toast.makeText(getContext(),
                    getResourceString(R.string.issue_saved),
                    Toast.LENGTH_LONG);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();

        } else {

            Toast msg = Toast.makeText(getContext(),
                    getResourceString(R.string.issue_sent),
                    Toast.LENGTH_LONG);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        }

        // A null `mIssue` is tolerated; otherwise its requirement id is read before `clear()`
        // resets it.
        if (mIssue != null) {
            id = mIssue.getRequirementId();
            mIssue.clear();
        }

        // Clears the shared singleton so the next issue starts without attachments.
        AttachmentHelper.getInstance().clearAttachments();

        onBackPressed();
    }

    /**
     * Nothing changes until the user confirms. The yes action is queued on the handler, where it
     * deletes the file through AttachmentHelper and removes the same path from the adapter's list
     * so the two stay in step.
     */
    @Override
    public void onDeleteClick(final String item) {
        DialogUtils.showAlertDialog("", getResourceString(R.string.delete_attach_confirm),
                getResources().getString(R.string.yes),
                getResources().getString(R.string.no),
                new Runnable() {
                    @Override
                    public void run() {

                        handler().post(new Runnable() {
                            @Override
                            public void run() {

                                AttachmentHelper.getInstance().deleteAttachment(item);
                                mAttachmentAdapter.getItems().remove(item);
                                mAttachmentAdapter.notifyDataSetChanged();

                                // When the last thumbnail goes, the empty label is shown again.
                                if (mAttachmentAdapter.getItems().size() == 0){
                                    mEmptyAttach.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    }
                },
                null, true);
    }

    @Override
    public void onEditClick(String item){

        // Only images and videos can be opened; OTHER types are ignored. The attachments page
        // receives the path and an is_video flag derived from the same type.
        AttachmentType aType = AttachmentHelper.getAttachmentType(item);
        if (aType == AttachmentType.OTHER){
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("path", item);
        params.put("is_video", aType == AttachmentType.VIDEO);

        ControllerFactory.startPage(ControllerFactory.ATTACHMENTS, params);

    }


    /**
     * A null view, or null or empty text, leaves the view's previous text in place.
     */
    public void setText(TextView related, String text){
        if (related != null && !TextUtils.isEmpty(text)){
            related.setText(text);
        }
    }

    protected void fillAttachments() {

        AttachmentHelper.getInstance().loadPathsOfSavedScreenShots();
        // Copies the helper's paths into a new list, so the sort below reorders only this copy.
        List<String> paths = new ArrayList<String>(
                AttachmentHelper.getInstance().getFilePathes());

        // A fresh adapter is built on every call, replacing any earlier one. It is wired to this
        // controller before items are added.
        mAttachmentAdapter =  new AttachmentAdapter(mAttachList);
        mAttachmentAdapter.setOffsetListener(this);
        mAttachmentAdapter.setSelected(mSelectedScreenshot);
        mAttachmentAdapter.setOnEditClickListener(this);

        // With no saved paths the list is hidden and the empty label is shown; otherwise the
        // reverse.
        if (paths.size() == 0){
            mAttachList.setVisibility(View.GONE);
            mEmptyAttach.setVisibility(View.VISIBLE);
        } else {
            mAttachList.setVisibility(View.VISIBLE);
            mEmptyAttach.setVisibility(View.GONE);

            // Paths are sorted with the helper's comparator before being added, so thumbnails
            // appear in that order.
            Collections.sort(paths, AttachmentHelper.getPathComparator());
            mAttachmentAdapter.addAll(paths);
        }
    }
}

/*
 * Shows the saved attachments from AttachmentHelper in a scrolling viewer and lets the user pick,
 * edit, delete or keep one. The preselected path and the save mode come from the constructor or
 * setters. They must be set before `initViews`, which uses them to configure the header and the
 * initial selection. In save mode the header action button hands the chosen path back to an open
 * PostIssueController. Leaving the page then asks whether to keep the attachment, deleting the
 * selected one on no. Deleting and editing act on the viewer's current selection, read at the
 * moment of the tap.
 */
package com.sysabex.service.controllers;

import android.text.TextUtils;
import android.view.View;

import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.views.AttachmentScrollViewer;
import com.sysabex.service.views.SlideShowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachmentsController extends Controller implements AttachmentScrollViewer.ISelectionChangedListener {

    /**
     * An empty path means no item is preselected in `initViews`.
     */
    private String mSelectedPath = "";
    /**
     * Controls both the header action button and whether going back asks to keep the attachment.
     */
    private boolean mCanSave;
    private boolean mIsVideo;

    private List<String> mAttachements = new ArrayList<String>();
    private AttachmentScrollViewer mAttachList;

    private View mEdit;
    private View mDelete;

    public AttachmentsController() {
    }

    /**
     * The canEdit argument is stored as the save mode.
     */
    public AttachmentsController(String path, boolean canEdit) {
        mSelectedPath = path;
        mCanSave = canEdit;
    }

    public void setCanEdit(boolean canSave) {
        mCanSave = canSave;
    }

    public void setIsVideo(boolean isVideo){
        this.mIsVideo = isVideo;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Passes `mSelectedPath` as last set by the constructor, `onEdit`, `onDelete` or the back
        // dialog; it is not re-read from the viewer. It then leaves through the base back
        // handling, skipping the save question.
        if (id == R.id.action_button){
            PostIssueController existingController = getControllerByType(PostIssueController.class);
            if (existingController != null){
                existingController.mSelectedScreenshot = mSelectedPath;
            }

            super.onBackPressed();

        } else if (id == R.id.delete_btn) {
            onDelete();
        } else if (id == R.id.edit_btn) {
            onEdit();
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.attachments_view;
    }

    @Override
    public void onBackPressed() {

        // Yes leaves keeping everything. No first deletes whatever the viewer currently shows,
        // then leaves.
        if (mCanSave) {
            try {
                DialogUtils.showAlertDialog("", getResourceString(R.string.want_save_attach),
                        getResources().getString(R.string.yes),
                        getResources().getString(R.string.no),
                        new Runnable() {

                            @Override
                            public void run() {
                                AttachmentsController.super.onBackPressed();
                            }
                        },

                        new Runnable() {

                            @Override
                            public void run() {
                                mSelectedPath = mAttachList.getSelectedPath();
                                AttachmentHelper.getInstance().deleteAttachment(mSelectedPath);

                                AttachmentsController.super.onBackPressed();
                            }
                        },
                        false);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void initViews() {
        mEdit = mParent.findViewById(R.id.edit_btn);
        mDelete = mParent.findViewById(R.id.delete_btn);

        mAttachList = (AttachmentScrollViewer) mParent.findViewById(R.id.attach_list);
        mAttachList.setListener(this);

        // The header may be absent. In save mode its action button is shown and its clicks come
        // back to `onClick`.
        if (mHeader != null){
            if (mCanSave){
                mHeader.setActionButtonVisible(true);
                mHeader.setOnClickListener(this);
            } else {
                mHeader.setActionButtonVisible(false);
            }

        }

        // For a video the edit button starts hidden; `onSelectionChanged` may show it again for
        // later selections.
        if (mIsVideo){
            this.mEdit.setVisibility(View.GONE);
        }
        this.mEdit.setOnClickListener(this);
        this.mDelete.setOnClickListener(this);

        // Items must be loaded before the preselected path can be looked up among them.
        fillData();

        // indexOf returns -1 when no image or video shown has this path.
        if (!TextUtils.isEmpty(mSelectedPath)){
            mAttachList.setSelectedIndex(mAttachList.indexOf(mSelectedPath));
        }
    }

    private void fillData() {

        // The helper reloads the saved paths first, and the viewer shows them one screen width
        // wide.
        AttachmentHelper.getInstance().loadPathsOfSavedScreenShots();

        mAttachements = AttachmentHelper.getInstance().getFilePathes();

        mAttachList.setImageWidth(UberService.instance().getScreenSize().x);
        mAttachList.setImages(mAttachements);
    }

    private void onEdit() {

        // Reads the selection at tap time and does nothing when none is selected.
        mSelectedPath = mAttachList.getSelectedPath();
        if (TextUtils.isEmpty(mSelectedPath)) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("path", mSelectedPath);

        ControllerFactory.startPage(ControllerFactory.EDIT_IMAGE, params);

    }

    private void onDelete() {

        // The path is read when the dialog opens, and the confirmed delete uses that value. Only
        // yes deletes and leaves the page; no does nothing.
        mSelectedPath = mAttachList.getSelectedPath();

        if (TextUtils.isEmpty(mSelectedPath)) {
            return;
        }

        DialogUtils.showAlertDialog("", getResourceString(R.string.delete_attach_confirm),
                getResources().getString(R.string.yes),
                getResources().getString(R.string.no),
                new Runnable() {
                    @Override
                    public void run() {

                        handler().post(new Runnable() {
                            @Override
                            public void run() {

                                AttachmentHelper.getInstance().deleteAttachment(mSelectedPath);
                                AttachmentsController.super.onBackPressed();
                            }
                        });
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }, true);

    }

    @Override
    public void onSelectionChanged(View selectedView) {
        // A selected SlideShowView hides the edit button; any other view shows it.
        if( selectedView instanceof SlideShowView){
            mEdit.setVisibility(View.GONE);
        } else {
            mEdit.setVisibility(View.VISIBLE);
        }

    }
}

/*
 * Provides the shared behaviour of the test (requirement) pages: choosing a new status, confirming
 * it and sending it to the server. Statuses come from
 * `mStorage.getTestSchema().getSetteredStatuses()`. `fillStatusBar` turns them into coloured
 * buttons, and `showPopupWindow` lists the same statuses in a popup. Either path ends in
 * `onStatusChanged`, which runs a chain of confirmation dialogs and then `updateStatus`.
 * `updateStatus` posts the new status through RESTClient, replaces `mRequirement` with the
 * server's copy, and records or clears the current test in StorageManager. `initViews` registers a
 * download-complete receiver that `onBackPressed` unregisters. `mRequirement` must be supplied
 * through `setRequirement` before a status is sent.
 */
package com.sysabex.service.controllers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.ListPopupWindow;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.RequirementHelper;
import com.sysabex.service.adapters.TestStatusAdapter;
import com.sysabex.service.model.Test;
import com.sysabex.service.model.TestStatus;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.webapi.RESTClient;
import com.sysabex.service.webapi.components.IWebListener;
import com.sysabex.service.webapi.components.Response;
import com.sysabex.service.webapi.parameters.RequirementPayload;

import java.util.List;

/**
 * Receives item clicks from the status popup, and button clicks through the inherited onClick
 * handling.
 */
public abstract class AbstractTestController extends Controller implements AdapterView.OnItemClickListener {

    protected View mStatusBtnsContainer;
    private TestStatusAdapter mStatusAdapter;
    private ImageView mSelectStatusView;
    private ListPopupWindow mPopupWindow;
    /**
     * Set by subclasses through `setRequirement` and replaced by the server's copy after a status
     * update.
     */
    private Test mRequirement;


    @Override
    public void initViews() {

        mSelectStatusView = (ImageView) mParent.findViewById(R.id.select_status);

        // Registered on each `initViews` and unregistered in `onBackPressed`. When a download
        // completes it only refreshes the popup's adapter.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        getContext().registerReceiver(receiver, filter);

        mStatusBtnsContainer = mParent.findViewById(R.id.status_btns_container);

        ImageView statusButton = (ImageView) mParent.findViewById(R.id.select_status);
        // Taps on this view go to `onClick`, which opens the status popup.
        statusButton.setOnClickListener(this);

        // On a first `initViews` no popup exists yet, so this does nothing. Otherwise it dismisses
        // a popup left from before.
        hidePopupWindow();
    }

    /**
     * Does nothing unless both storage and a test schema are present. The layout listener is added
     * before the buttons are inflated, so it checks their widths after the next layout pass.
     */
    protected void fillStatusBar(){

        if (mStorage != null && mStorage.getTestSchema() != null){

            List<TestStatus> setters = mStorage.getTestSchema().getSetteredStatuses();

            final LinearLayout buttonLayoutView = (LinearLayout) mParent.findViewById(R.id.issue_btn_layout);
            buttonLayoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Hide buttons too narrow to show their whole label
                    for (int i = 0; i < buttonLayoutView.getChildCount(); i++) {
                        TextView child = (TextView) buttonLayoutView.getChildAt(i);

                        // A button needs its text width plus one font spacing. For example, a
                        // label measuring 80 px with 20 px spacing needs 100 px, so a 90 px button
                        // is hidden.
                        final float spacing = child.getPaint().getFontSpacing();
                        float textWidth = child.getPaint().measureText(child.getText().toString()) + spacing;

                        int width = child.getMeasuredWidth();
                        if (width < textWidth){
                            child.setVisibility(View.GONE);
                        }
                    }


                    // `removeOnGlobalLayoutListener` exists only from API 16. On older versions
                    // the listener stays and repeats the check on every layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        buttonLayoutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
            });

            for (TestStatus status : setters) {

                final LayoutInflater inflater = LayoutInflater.from(getContext());
                // With attachToRoot true, inflate returns the parent rather than the button, so
                // the new button is fetched as the layout's last child.
                inflater.inflate(R.layout.test_status_button, buttonLayoutView, true);
                Button btn = (Button) buttonLayoutView.getChildAt(buttonLayoutView.getChildCount() - 1);

                btn.setText(status.getName());

                // ColorStateList uses the first matching entry. Not pressed, marked by the negated
                // attribute, gives the status colour; pressed gives its darker shade.
                ColorStateList tint = new ColorStateList(
                        new int[][] { new int[] { -android.R.attr.state_pressed},
                                new int[] { android.R.attr.state_pressed}
                        },
                        new int[] { status.getColorInt(), status.getDarkerColorInt()}
                );

                // Below API 21 the tint goes through a DrawableCompat wrapper, set as the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    btn.setBackgroundTintList(tint);

                } else {
                    Drawable buttonDrawable = btn.getBackground();
                    buttonDrawable = DrawableCompat.wrap(buttonDrawable);
                    DrawableCompat.setTintList(buttonDrawable, tint);
                    btn.setBackgroundDrawable(buttonDrawable);
                }


                // The tag is how `onClick` recognises a status button and recovers its status.
                btn.setTag(status);
                btn.setOnClickListener(this);
            }

        }
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Refreshes only while the page still has a parent and the popup adapter holds items.
            // Broadcasts arriving before the popup was first opened are ignored.
            if (mParent != null  && mStatusAdapter != null && !mStatusAdapter.isEmpty()) {
                mStatusAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Builds a new popup and adapter on every call, with the same statuses as the buttons. Its
     * width is half the screen width in pixels, and it is modal.
     */
    private void showPopupWindow() {

        if (mStorage.getTestSchema() != null) {

            Context contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.MyPopupMenu);
            mPopupWindow = new ListPopupWindow(contextThemeWrapper);
            mPopupWindow.setAnchorView(mSelectStatusView);
            mStatusAdapter = new TestStatusAdapter(getContext(), R.layout.item_list, mStorage.getTestSchema().getSetteredStatuses());
            mPopupWindow.setAdapter(mStatusAdapter);
            mPopupWindow.setContentWidth(getContext().getResources().getDisplayMetrics().widthPixels / 2);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Translucent);
            mPopupWindow.setModal(true);

            mPopupWindow.setOnItemClickListener(this);
            mPopupWindow.show();
        }
    }

    private void hidePopupWindow() {

        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * If a current test is already stored and the chosen status is intermediate, only a warning is
     * shown. Otherwise the user must confirm the change. A status that can raise an issue asks a
     * second question, and only its yes branch updates the status and opens the post-issue page.
     */
    protected void onStatusChanged(final int status) {

        TestStatus testStatus = RequirementHelper.findTestStatusById(status);
        Test requirement = StorageManager.getInstance().getCurrentTest();
        if (requirement != null && testStatus.isIntermediate()){

            DialogUtils.showAlertDialog(getResourceString(R.string.status_warning),
                    getResourceString(R.string.ok),
                    null);

        } else {

            DialogUtils.showAlertDialog("", getResourceString(R.string.want_change_status),
                    getResourceString(R.string.yes),
                    getResourceString(R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {

                            // The status is looked up again inside the dialog callback. A null
                            // result sends the status without the issue question.
                            final TestStatus testStatus = RequirementHelper.findTestStatusById(status);
                            if (testStatus != null && testStatus.isCanBeIssue()) {

                                DialogUtils.showAlertDialog("",
                                        getResourceString(R.string.attach_issue_test_case),
                                        getResourceString(R.string.yes),
                                        getResourceString(R.string.no),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                updateStatus(status);
                                                ControllerFactory.startNewOnFinish(ControllerFactory.POST_ISSUE, null);
                                            }
                                        },
                                        null,
                                        true);

                            } else {
                                updateStatus(status);
                            }
                        }
                    }, null, true);

        }
    }

    /**
     * Shows progress, sends the status for `mRequirement` with the stored access token, and
     * handles the response on the handler before touching the progress indicator or dialogs.
     */
    private void updateStatus(int status) {

        showProgress();

        RESTClient.setRequirementStatus(mStorage.getAccessToken(), mRequirement.getId(), status, new IWebListener() {
            @Override
            public void onResponse(final Response res) throws Exception {

                handler().post(new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        // A response carrying ISSUE_CACHED_CODE counts as success even though it
                        // reports an error, so its payload is read like a normal reply.
                        if (res.hasError() && res.getResponseCode() != RESTClient.ISSUE_CACHED_CODE) {
                            processError(res, null);

                        } else {
                            RequirementPayload requirementPayload = (RequirementPayload) res.getPayload();
                            mRequirement = requirementPayload.getRequirement();

                            TestStatus testStatus = RequirementHelper.findTestStatusById(mRequirement.getStatus());
                            if (testStatus != null) {
                                // Setter statuses and final, non-intermediate statuses clear the
                                // stored current test. An intermediate non-setter status stores
                                // it, which is what later makes `onStatusChanged` show the
                                // intermediate warning.
                                if (testStatus.isSetter() || !testStatus.isIntermediate()) {
                                    StorageManager.getInstance().saveCurrentTest(null);

                                } else {
                                    StorageManager.getInstance().saveCurrentTest(mRequirement);
                                }
                            }

                            // A status that asks for an issue has opened the issue page, which stays.
                            if (testStatus == null || !testStatus.isCanBeIssue()) {
                                closeAll();
                            }
                        }
                    }
                });

            }
        });

    }

    @Override
    public void onBackPressed() {

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // failure is caught and only logged before the normal back handling runs.
        if (getContext() != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only TestStatus items close the popup and start a status change; anything else is
        // ignored.
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof TestStatus) {
            hidePopupWindow();

            TestStatus listItem = (TestStatus) item;
            onStatusChanged(listItem.getId());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The checks run in order: the select button opens the popup, then any view tagged with a
        // TestStatus changes status, and all other views fall through to the base handling.
        if (id == R.id.select_status) {
            showPopupWindow();
        } else if (v.getTag() instanceof TestStatus) {
            TestStatus status = (TestStatus) v.getTag();
            onStatusChanged(status.getId());

        } else {
            super.onClick(v);
        }
    }

    protected Test getRequirement() {
        return mRequirement;
    }

    protected void setRequirement(Test requirement) {
        this.mRequirement = requirement;
    }
}

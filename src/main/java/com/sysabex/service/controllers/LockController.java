/*
 * Shows a blocking page with an error message and an optional UrlScheme, with the back button and
 * offline indicator hidden. If the scheme has a title, a button opens its URL in another app and
 * then terminates the service. If the scheme asks for reload, a try-again button reruns
 * authentication. The message and scheme are static, so a newer instance overwrites what an older
 * one shows the next time its setupData runs.
 */
package com.sysabex.service.controllers;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sysabex.common.utils.StringUtils;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.utils.UrlScheme;

public class LockController extends Controller implements View.OnClickListener {

    /**
     * Static, shared by every LockController instance.
     */
    private static String mMessage = "";
    private static UrlScheme mUrlScheme;
    private String mUrl = "";
    private TextView mErrorView;
    private Button mOpenUtButton;
    private Button mTryAgainBtn;

    public LockController(String errorMessage, UrlScheme scheme) {
        mMessage = errorMessage;
        mUrlScheme = scheme;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lock_screen;
    }

    @Override
    public void initViews() {
        mErrorView = (TextView) mParent.findViewById(R.id.error_msg);
        mOpenUtButton = (Button) mParent.findViewById(R.id.open_ident_btn);
        mTryAgainBtn = (Button) mParent.findViewById(R.id.try_again);
        if (mHeader != null) {
            mHeader.setCanShowOfflinIndicator(false);
        }

        mParent.findViewById(R.id.back_btn).setVisibility(View.GONE);

        setupData();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.open_ident_btn) {
            onOpenSysabexButtonClick();
        } else if (viewId == R.id.try_again){
            // Authentication is retried 200 ms later; the page closes once it succeeds.
            handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Logs at error level only to trace the retry.
                    Log.e(TAG, "onClick :: call makeAuth()");
                    UberService.instance().makeAuth();
                }
            }, 200);
        }else {
            super.onClick(view);
        }
    }

    private void setupData() {
        if (!TextUtils.isEmpty(mMessage)) {
            mErrorView.setText(mMessage);
        }
        if (mUrlScheme!= null){
            // Without a scheme, mUrl stays "" rather than null. The fallback URL in
            // onOpenSysabexButtonClick then applies only when getUrl() returns null.
            mUrl = mUrlScheme.getUrl();
        }
        // The open button appears only when a scheme is present and has a non-empty title.
        if (mUrlScheme != null && !TextUtils.isEmpty(mUrlScheme.getTitle())) {
            mOpenUtButton.setText(mUrlScheme.getTitle());
            mOpenUtButton.setVisibility(View.VISIBLE);
            mOpenUtButton.setOnClickListener(this);
        } else {
            mOpenUtButton.setVisibility(View.GONE);
        }

        // The try-again button appears only when the scheme asks for a reload.
        if (needToReload()){
            mTryAgainBtn.setVisibility(View.VISIBLE);
            mTryAgainBtn.setOnClickListener(this);
        }else{
            mTryAgainBtn.setVisibility(View.GONE);
        }
    }

    private boolean needToReload(){
        return mUrlScheme != null && mUrlScheme.getNeedReload();
    }
    private void onOpenSysabexButtonClick() {
        try {
            if (mUrl == null) {
                mUrl = "sysabex://" + StringUtils.toBase64("{cmd = open}");
            }

            // NEW_TASK is needed to start an activity from a context that is not an activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            UberService.instance().tryStartIntent(intent);
            // The service terminates right after the start attempt; an exception is only printed
            // and the page stays.
            UberService.instance().terminate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

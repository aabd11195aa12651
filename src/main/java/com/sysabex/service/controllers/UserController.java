/*
 * Account page showing the user's name and role plus the revision's build and project, with
 * buttons to log out and to open the identity app. initViews reads the Schemas from storage, and
 * both button handlers take their URLs from it. Logout disables the slider, opens the logout URL
 * and terminates the service. The other button opens the app's open URL when the package is
 * installed; otherwise it shows a dialog that opens the install URL.
 */
package com.sysabex.service.controllers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.model.Revision;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.model.User;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.webapi.parameters.Schemas;

public class UserController extends Controller {
	
	/**
	 * Package name checked in isSysabexInstalled to decide between opening the app and offering
	 * its install page.
	 */
	private static final String PACKAGE_SYSABEX = "com.sysabex.identity";
	private static final String TAG = "UserController";
	
	private TextView mUserName;
	private TextView mUserRole;
	private TextView mRevision;
	private TextView mProject;
	
	private Button mLogout;
	private Button mSysabex;
	private Schemas mSchemas;

	@Override
	protected int getLayoutId() {
		return R.layout.user_page;
	}
	
	@Override
	public void initViews() {
		mUserName = (TextView)mParent.findViewById(R.id.user_name);
		mUserRole = (TextView)mParent.findViewById(R.id.role);
		mRevision = (TextView)mParent.findViewById(R.id.revision);
		mProject = (TextView)mParent.findViewById(R.id.project);
		
		
		mLogout = (Button)mParent.findViewById(R.id.logout);
		mSysabex = (Button)mParent.findViewById(R.id.sysabex);
		
		mLogout.setOnClickListener(this);
		mSysabex.setOnClickListener(this);
		
		mLogout.setEnabled(false);
		mSysabex.setEnabled(false);
		
		// Button handlers use mSchemas for every URL, so they depend on this read.
		mSchemas = mStorage.getSchema();

		mLogout.setEnabled(true);
		mSysabex.setEnabled(true);
		
		fillData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.logout) {
			onLogout();
		} else if(id == R.id.sysabex) {
			onSysabexClick();
		} else {
			super.onClick(v);
		}
	}

	private void onLogout() {
		try {
			// Order: slider disabled, logout URL started, service terminated. An exception at any
			// step is printed and skips the steps after it.
			UberService.instance().getUberView().setState(SliderState.DISABLED, false);
			
			Intent logout = new Intent(Intent.ACTION_VIEW,  Uri.parse(mSchemas.getLogoutUrl()));
			logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getUberService().tryStartIntent(logout);
			
			getUberService().terminate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onSysabexClick() {
		if(!isSysabexInstalled()) {
			navigateToInstallPage();
			return;
		}
		try {
			String url = mSchemas.getOpenUrl();
			Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the service,
			// not from an activity.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// opening application
			getUberService().getAndroidService().startActivity(open);
			// The navigation stack is cleared only after startActivity returned without throwing.
			clearNavigationStack(true);
		} catch (Exception e) {
		}
	}

	private void navigateToInstallPage() {
		DialogUtils.showAlertDialog(getResourceString(R.string.install_sysabex), getResourceString(R.string.ok), new Runnable() {
			
			@Override
			public void run() {
				// Runs when the dialog's OK action is chosen, and opens the install URL from the
				// schemas.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSchemas.getInstallUrl()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UberService.instance().getAndroidService().startActivity(intent);
			}
		});
	}

	private boolean isSysabexInstalled() {
		boolean isInstalled = true;
		try {
			// getPackageInfo throws NameNotFoundException for an absent package; that is the only
			// case treated as not installed.
			getContext().getPackageManager().getPackageInfo(PACKAGE_SYSABEX, 0);
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	private void fillData() {
		// Each block is filled only when its object exists in storage; otherwise the views keep
		// their layout text.
		User user = mStorage.getUser();
		
		if (user != null) {
			mUserName.setText(user.getFullName());
			mUserRole.setText(user.getRoleName());
		}
		
		Revision rev = mStorage.getRevision();
		if (rev != null) {
			mRevision.setText(rev.getBuild());
			mProject.setText(rev.getProjectName());
		}
	}
}

/*
 * Shows overlay dialogs (progress, selector list, alert and file chooser), each built with the
 * Android service context and window manager from UberService and displayed by publish. Every
 * method catches and prints exceptions instead of passing them to callers. One progress dialog is
 * tracked statically, so showProgress replaces any visible one and hideProgress removes it.
 */
package com.sysabex.service.utils;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.sysabex.service.UberService;
import com.sysabex.service.views.AlertDialog;
import com.sysabex.service.views.FileChooseDialog;
import com.sysabex.service.views.LoadingDialog;
import com.sysabex.service.views.SelectorDialog;

import java.util.List;

public class DialogUtils
{
	/**
	 * The progress dialog now shown, or null; only the three progress methods read or change it.
	 */
	private static LoadingDialog mLoadingDialog;

	public static void showProgress(String text)
	{
		try
		{
			// Dismissing first keeps at most one progress dialog on screen before the reference is
			// overwritten.
			if (mLoadingDialog != null)
			{
				mLoadingDialog.dismiss();
			}

			mLoadingDialog = new LoadingDialog(UberService.instance().getAndroidService(), UberService.instance().getWindowManager(), text);
			mLoadingDialog.publish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void showProgress()
	{
		try
		{
			if (mLoadingDialog != null)
			{
				mLoadingDialog.dismiss();
			}

			mLoadingDialog = new LoadingDialog(UberService.instance().getAndroidService(), UberService.instance().getWindowManager());
			mLoadingDialog.publish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void hideProgress()
	{
		try
		{
			if (mLoadingDialog != null)
			{
				mLoadingDialog.dismiss();
				// Clearing the field makes a repeated hideProgress do nothing.
				mLoadingDialog = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static <T> void showSelector(List<T> elements, AdapterView.OnItemClickListener listener)
	{
		try
		{
			// Selector dialogs are not tracked, so nothing in this class can close them; each call
			// makes a new one.
			SelectorDialog<T> selector = new SelectorDialog<T>(UberService.instance().getAndroidService(), UberService.instance().getWindowManager(),
					elements, listener);
			selector.publish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static <T> void showSelector(List<T> elements, BaseAdapter adapter, AdapterView.OnItemClickListener listener)
	{
		try
		{
			SelectorDialog<T> selector = new SelectorDialog<T>(UberService.instance().getAndroidService(), UberService.instance().getWindowManager(),
					elements, listener);

			selector.setCustomAdapter(adapter);
			selector.publish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Full form that the shorter overloads delegate to, with separate Runnables for the yes and no
	 * buttons.
	 */
	public static void showAlertDialog(String title, String msg, String yesText, String noText, Runnable yesListener,
									   Runnable noListener, boolean isCancelable)
	{
		try
		{
			AlertDialog alertDialog = new AlertDialog(UberService.instance().getAndroidService(), UberService.instance().getWindowManager());

			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setOkRunnable(yesListener);
			alertDialog.setNoRunnable(noListener);
			alertDialog.setYesText(yesText);
			alertDialog.setNoText(noText);
            alertDialog.setIsCancelable(isCancelable);
			alertDialog.publish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void showAlertDialog(String msg, String yesText, Runnable yesListener)
	{
		try
		{
			// This overload always makes the dialog cancelable.
			DialogUtils.showAlertDialog(msg, yesText, yesListener, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void showAlertDialog(String msg, String yesText, Runnable yesListener, boolean isCancelable)
	{
		try
		{
			// Builds a one-button alert: empty title and no-button text, and no no-listener.
			DialogUtils.showAlertDialog("", msg, yesText, "", yesListener, null, isCancelable);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void showFileChooser(FileChooseDialog.OnFileSelectedListener listener)
	{
		try
		{
			FileChooseDialog fileChooser = new FileChooseDialog(UberService.instance().getAndroidService(), UberService.instance().getWindowManager(),
					listener);
			fileChooser.publish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

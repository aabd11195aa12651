/*
 * Shows simple alert dialogs. Every overload ends in the six-argument method, which always adds an
 * OK button and adds a NO button only when a no-callback is given. Each button dismisses the
 * dialog before it runs its callback.
 */
package com.sysabex.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialogUtils {

    public static void showAlertDialog(final Context context,
                                       String title,
                                       String message,
                                       final Runnable okClick,
                                       final Runnable noClick) {
        showAlertDialog(context, title, message, okClick, noClick, true);
    }

    /**
     * Builds and shows the dialog in one step, and the caller gets no handle to it. The shorter
     * overloads default to cancelable; cancelling with the back key runs neither callback, since
     * no cancel listener is set.
     */
    public static void showAlertDialog(final Context context,
                                       String title,
                                       String message,
                                       final Runnable okClick,
                                       final Runnable noClick,
                                       boolean isCancelable) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // okClick may be null, which leaves OK as a plain close button.
                        if (okClick != null)
                            okClick.run();
                    }
                });

        if (noClick != null) {
            alertBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    noClick.run();
                }
            });
        }

        alertBuilder.setCancelable(isCancelable);

        // show() displays the dialog at once, so this method must run on the UI thread.
        alertBuilder.show();
    }

    public static void showAlertDialog(Context context,
                                       String message,
                                       final Runnable onOkClick) {
        showAlertDialog(context, message, onOkClick, true);
    }

    /**
     * The message-only form uses an empty title and never adds a NO button.
     */
    public static void showAlertDialog(Context context,
                                       String message,
                                       final Runnable onOkClick,
                                       boolean isCancelable) {
        showAlertDialog(context, "", message, onOkClick, null, isCancelable);
    }
}

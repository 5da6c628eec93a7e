/*
 * Builds Android alert dialogs from a message, button texts and listeners, then applies the cancel
 * behaviour to the built dialog.
 */
package com.jalbebex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class HubbleDialogFactory {

    /**
     * A message dialog with a positive button and, when its text is given, a negative one.
     */
    public static Dialog createAlertDialog(Context context, CharSequence message, String positiveText,
                                           DialogInterface.OnClickListener positiveListener, String negativeText,
                                           DialogInterface.OnClickListener negativeListener, boolean cancelable,
                                           boolean canceledOnTouchOutside) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener);
        // Without negative text the dialog shows only the positive button, and a negative listener
        // passed alone is ignored.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        AlertDialog dialog = builder.create();
        // This is set on the built dialog because the builder takes only the cancelable flag.
        // Passing true here also makes the dialog cancelable even when cancelable was false, since
        // Dialog switches that flag on.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }
}

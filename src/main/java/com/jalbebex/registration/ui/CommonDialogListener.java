package com.jalbebex.registration.ui;

import android.support.v4.app.DialogFragment;

/**
 * Callbacks that a dialog fragment uses to report its positive, negative or neutral outcome to its
 * host.
 */
public interface CommonDialogListener {
    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);

    void onDialogNeutral(DialogFragment dialog);
}

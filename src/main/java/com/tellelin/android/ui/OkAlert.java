/*
 * Builds and shows a non-cancelable dialog from the constructor itself, so creating the object is
 * enough; OK dismisses it and may finish the activity.
 */
package com.tellelin.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.StringRes;

/**
 * Shows a message with an OK button at once; with finishActivity the activity closes on OK.
 */
public class OkAlert {

    public OkAlert(final Activity activity, @StringRes int messageId, final boolean finishActivity) {
        // Being non-cancelable, back or an outside touch can't close it, so the finish step can't
        // be skipped.
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}

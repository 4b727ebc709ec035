/*
 * A progress dialog in the app's SimpleProgressDialog style.
 */
package com.ixvirio.hotspot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleProgressDialog extends ProgressDialog {

    public SimpleProgressDialog(Context context) {
        // Every dialog made here uses the SimpleProgressDialog style.
        super(context, R.style.SimpleProgressDialog);
    }

    /**
     * Works like ProgressDialog.show but with this style. All settings are applied before show so
     * the dialog appears fully configured. The dialog is returned for the caller to dismiss, and
     * cancelListener may be null.
     */
    public static SimpleProgressDialog show(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        SimpleProgressDialog dialog = new SimpleProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}

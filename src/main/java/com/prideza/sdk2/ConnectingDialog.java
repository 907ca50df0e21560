/*
 * Shows the loading layout with a message given by the caller in its text view; the caller shows
 * and dismisses the dialog.
 */
package com.prideza.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * A progress dialog with a message.
 */
public class ConnectingDialog extends Dialog {

    public ConnectingDialog(Context context, String message) {
        super(context);
        setContentView(R.layout.psdk_dialog_loading);
        ((TextView) findViewById(R.id.text)).setText(message);
    }
}

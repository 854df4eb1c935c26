package com.garmetra.edismart.ipcam.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.garmetra.edismart.ipcam.state.AppState;

/**
 * A message with an OK button. OK clears AppState.dialogShowing, which MyFrameLayout.showDialog
 * set, and with finish set also closes the activity.
 */
public class MessageDialog {
    private final AlertDialog dialog;

    public MessageDialog(Activity activity, String message, boolean finish) {
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    AppState.dialogShowing = false;
                    if (finish) {
                        activity.finish();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}

package com.garmetra.edismart.ipcam.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * A themed dialog whose content view the caller sets. Input dialogs open with the keyboard shown.
 */
public class InputDialog extends Dialog {

    public enum DialogType {
        password_input
    }

    public InputDialog(Context context, int theme, DialogType type) {
        super(context, theme);
        if (type == DialogType.password_input) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}

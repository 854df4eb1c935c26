package listener;

import android.app.Dialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;

/**
 * The callback of a dialog.DialogBuilder dialog, told by the dialog's tag. It holds its owner
 * weakly. Unless overridden, each button closes the dialog.
 */
public abstract class DialogCallback implements DialogResultListener, DialogActionCallback {

    private final WeakReference<Object> reference;

    public DialogCallback(Object reference) {
        this.reference = new WeakReference<>(reference);
    }

    public Object getReference() {
        return reference.get();
    }

    /** The dialog is built and its views can be set up. */
    public void onDialogCreated(String tag, Dialog dialog) {
    }

    public void onPositiveClick(String tag, Dialog dialog) {
        dialog.dismiss();
    }

    public void onNegative(String tag, Dialog dialog) {
        dialog.dismiss();
    }

    /** The dialog has closed, by a button, by cancel or by its fragment going away. */
    public void onDismiss(String tag) {
    }

    @Override
    public final void onDialogResult(String tag, Dialog dialog) {
        onDialogCreated(tag, dialog);
    }

    @Override
    public final void onDialogAction(String tag, Dialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onPositiveClick(tag, dialog);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            onNegative(tag, dialog);
        }
    }
}

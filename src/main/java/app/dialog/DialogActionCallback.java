/*
 * Callback that receives a named action, the dialog it came from, and a position.
 */
package app.dialog;

import android.app.Dialog;

public interface DialogActionCallback {

    void onDialogAction(String action, Dialog dialog, int position);
}

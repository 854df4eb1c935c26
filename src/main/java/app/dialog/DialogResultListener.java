/*
 * Callback that receives a string result along with the dialog that produced it.
 */
package app.dialog;

import android.app.Dialog;

public interface DialogResultListener {

    void onDialogResult(String result, Dialog dialog);
}

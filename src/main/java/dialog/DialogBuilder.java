/*
 * A fluent builder for CommonDialogFragment arguments. Some setters write straight into the Bundle
 * under the keys CommonDialogFragment reads. The others go through DialogHelper's builder, which
 * shares the same Bundle. show hands the callback and tag to that base builder.
 */
package dialog;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import app.util2.DialogHelper;
import listener.DialogCallback;

/**
 * Builds a CommonDialogFragment over app.util2.DialogHelper's builder, adding a literal title,
 * a body layout, the cancelable flag and a DialogCallback that answers the buttons.
 */
public class DialogBuilder {

    /**
     * It must be declared before base, because base is created from it during field
     * initialisation. Swapping the two lines would pass null.
     */
    private final Bundle args = new Bundle();
    private final DialogHelper.DialogBuilder base = DialogHelper.createBuilder(args);
    private DialogCallback callback;

    public DialogBuilder setTitle(@StringRes int resId) {
        base.setTitle(resId);
        return this;
    }

    /**
     * CommonDialogFragment uses this literal title only when no title resource was set.
     */
    public DialogBuilder setTitle(String title) {
        args.putString("title_string", title);
        return this;
    }

    public DialogBuilder setMessage(@StringRes int resId) {
        base.setMessage(resId);
        return this;
    }

    /**
     * The text goes through the base builder's string setter rather than straight into the Bundle.
     */
    public DialogBuilder setMessage(String message) {
        base.setString(message);
        return this;
    }

    /**
     * The layout resource becomes the dialog's body view.
     */
    public DialogBuilder setLayout(@LayoutRes int layout) {
        args.putInt("layout", layout);
        return this;
    }

    public DialogBuilder setPositiveButton(@StringRes int label) {
        base.setPositiveLabel(label);
        return this;
    }

    public DialogBuilder setNegativeButton(@StringRes int label) {
        base.setNegativeLabel(label);
        return this;
    }

    /**
     * Left unset, CommonDialogFragment treats the dialog as cancelable.
     */
    public DialogBuilder setCancelable(boolean cancelable) {
        args.putBoolean("cancelable", cancelable);
        return this;
    }

    /**
     * Kept until show and passed there; null is allowed and simply sends no callback.
     */
    public DialogBuilder setCallback(DialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public void show(FragmentManager manager) {
        // Shows the dialog under the default tag "dialog".
        show(manager, "dialog");
    }

    public void show(FragmentManager manager, String tag) {
        // The base builder receives the tag, so a callback serving several dialogs can tell them
        // apart.
        base.show(callback, manager, tag);
    }
}

/*
 * Shows dialogs by packing string-resource IDs, plain strings, item lists and layout IDs into a
 * Bundle under fixed keys, creating a CommonDialogFragment bound to the given listener, attaching
 * the bundle as its arguments and showing it through a FragmentManager under a tag. The one-shot
 * methods each build a fresh Bundle and share the key names title, message, string,
 * label_positive, label_negative, list_items_string and layout, so a rename has to be made
 * everywhere. DialogBuilder sets the same keys on a caller-supplied Bundle and shows it later.
 * Every path sets the arguments before calling show.
 */
package app.util2;

import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import dialog.CommonDialogFragment;

import java.util.ArrayList;

public class DialogHelper {

    /**
     * Returns a builder that writes directly into the given bundle, so keys already in it stay
     * unless a setter overwrites them.
     */
    public static DialogBuilder createBuilder(Bundle bundle) {
        return new DialogBuilder(bundle);
    }

    /**
     * Yes/no dialog shown under the fixed tag yesno; the message is a resource ID, so runtime text
     * needs showStringDialog or the builder instead.
     */
    public static void showYesNoDialog(Object listener, @StringRes int title,
                                       @StringRes int message,
                                       @StringRes int positiveLabel,
                                       @StringRes int negativeLabel,
                                       FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putInt("label_positive", positiveLabel);
        bundle.putInt("label_negative", negativeLabel);
        final CommonDialogFragment alert = CommonDialogFragment.newInstance(listener);
        alert.setArguments(bundle);
        alert.show(fragmentManager, "yesno");
    }


    /**
     * Same tag as showYesNoDialog but carries a list of strings under list_items_string instead of
     * a message; the button labels go under the same keys as in the other helpers.
     */
    public static void showYesNoListDialog(Object listener,
                                           @StringRes int title,
                                           ArrayList<String> items,
                                           int positiveLabel,
                                           int negativeLabel,
                                           FragmentManager fragmentManager) {

        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putStringArrayList("list_items_string", items);
        bundle.putInt("label_positive", positiveLabel);
        bundle.putInt("label_negative", negativeLabel);
        final CommonDialogFragment alert = CommonDialogFragment.newInstance(listener);
        alert.setArguments(bundle);
        alert.show(fragmentManager, "yesno");
    }

    /**
     * Builds the same bundle as showYesNoDialog; only the tag is chosen by the caller, which lets
     * several such dialogs be told apart in the FragmentManager.
     */
    public static void showYesNoDialogWithTag(Object listener, @StringRes int title, @StringRes int message, @StringRes int positiveLabel, @StringRes int negativeLabel, String dialog_tag, FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putInt("label_positive", positiveLabel);
        bundle.putInt("label_negative", negativeLabel);
        final CommonDialogFragment alert = CommonDialogFragment.newInstance(listener);
        alert.setArguments(bundle);
        alert.show(fragmentManager, dialog_tag);
    }

    /**
     * Passes a layout ID in place of a message, together with a title and both button labels,
     * under a caller-chosen tag.
     */
    public static void showCustomDialog(Object listener, @StringRes int title, @StringRes int positiveLabel, @StringRes int negativeLabel, int layout, String dialog_tag, FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("label_positive", positiveLabel);
        bundle.putInt("label_negative", negativeLabel);
        bundle.putInt("layout", layout);
        final CommonDialogFragment alert = CommonDialogFragment.newInstance(listener);
        alert.setArguments(bundle);
        alert.show(fragmentManager, dialog_tag);
    }

    /**
     * Only the layout goes into the bundle; gravity, position, width and height are handed to
     * newMenuInstance, and the dialog is shown under the tag menu.
     */
    public static void showMenuLayout(Object listener, int layout, int gravity, int position, int width, int height, FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("layout", layout);
        final CommonDialogFragment alert = CommonDialogFragment.newMenuInstance(listener, gravity, position, width, height);
        alert.setArguments(bundle);
        alert.show(fragmentManager, "menu");
    }

    /**
     * As showMenuLayout, with a title added to the bundle.
     */
    public static void showMenuTitledLayout(Object listener, int title, int layout, int gravity, int position, int width, int height, FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("layout", layout);
        final CommonDialogFragment alert = CommonDialogFragment.newMenuInstance(listener, gravity, position, width, height);
        alert.setArguments(bundle);
        alert.show(fragmentManager, "menu");
    }

    /**
     * Title and message only, no button labels, shown under the tag onlyMessage, which
     * showStringDialog and showListDialog also use.
     */
    public static void showMessageDialog(Object listener, @StringRes int title,
                                         @StringRes int message,
                                         FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        final CommonDialogFragment alert = CommonDialogFragment.newInstance(listener);
        alert.setArguments(bundle);
        alert.show(fragmentManager, "onlyMessage");
    }

    /**
     * Puts the text itself under the key string instead of a resource ID under message.
     */
    public static void showStringDialog(Object listener,
                                        @StringRes int title,
                                        String message,
                                        FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putString("string", message);
        final CommonDialogFragment alert = CommonDialogFragment.newInstance(listener);
        alert.setArguments(bundle);
        alert.show(fragmentManager, "onlyMessage");
    }

    public static void showListDialog(Object listener,
                                      @StringRes int title,
                                      ArrayList<String> items,
                                      FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putStringArrayList("list_items_string", items);
        final CommonDialogFragment alert = CommonDialogFragment.newInstance(listener);
        alert.setArguments(bundle);
        alert.show(fragmentManager, "onlyMessage");
    }

    /**
     * Single-button dialog: only label_positive is set, and the tag is ok.
     */
    public static void showOkDialog(Object listener,
                                    @StringRes int title,
                                    @StringRes int message,
                                    int positiveLabel,
                                    FragmentManager fragmentManager) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putInt("label_positive", positiveLabel);
        final CommonDialogFragment alert = CommonDialogFragment.newInstance(listener);
        alert.setArguments(bundle);
        alert.show(fragmentManager, "ok");
    }

    /**
     * Fluent setter chain over one Bundle; each setter overwrites its key and returns the same
     * builder, so calling setTitle twice keeps the second ID.
     */
    public static final class DialogBuilder {
        /**
         * The caller's bundle itself is held, so changes made through the setters are visible to
         * anyone else holding that bundle.
         */
        private final Bundle args;

        public DialogBuilder(Bundle bundle) {
            args = bundle;
        }

        public DialogBuilder setTitle(@StringRes int resId) {
            args.putInt("title", resId);
            return this;
        }

        public DialogBuilder setMessage(@StringRes int stringId) {
            args.putInt("message", stringId);
            return this;
        }

        public DialogBuilder setString(String string) {
            args.putString("string", string);
            return this;
        }

        public DialogBuilder setPositiveLabel(@StringRes int positiveLabelId) {
            args.putInt("label_positive", positiveLabelId);
            return this;
        }

        public DialogBuilder setNegativeLabel(@StringRes int negativeLabelId) {
            args.putInt("label_negative", negativeLabelId);
            return this;
        }

        /**
         * Each call creates a new fragment and hands it the same bundle, so showing twice produces
         * two dialogs sharing one arguments object.
         */
        public void show(Object listener, FragmentManager fragmentManager, String tag) {
            final CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(listener);
            dialogFragment.setArguments(args);
            dialogFragment.show(fragmentManager, tag);
        }
    }
}

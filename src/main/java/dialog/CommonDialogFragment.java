package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import listener.DialogCallback;

/**
 * An AlertDialog built from its arguments (keys of app.util2.DialogHelper and dialog.DialogBuilder):
 * "title" (resource) or "title_string", "message" (resource) or "string", "layout" (body view),
 * "list_items_string", "label_positive", "label_negative", "cancelable".
 *
 * The listener, when it is a DialogResultListener, is told once the dialog is built, so it can
 * set up the body views. When it is a DialogActionCallback, it gets every button press (BUTTON_*)
 * and list item press (its index) and closes the dialog itself; otherwise a press closes it.
 */
public class CommonDialogFragment extends DialogFragment {

    private Object listener;
    private boolean menu;
    private int gravity;
    private int position;
    private int width;

    public static CommonDialogFragment newInstance(Object listener) {
        CommonDialogFragment fragment = new CommonDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * A menu window width pixels wide: gravity 1 hangs it from the top at y = position (under a
     * top-bar button), any other value centres it. height is the screen height it lies in; the
     * window wraps its content.
     */
    public static CommonDialogFragment newMenuInstance(Object listener, int gravity, int position, int width, int height) {
        CommonDialogFragment fragment = newInstance(listener);
        fragment.menu = true;
        fragment.gravity = gravity;
        fragment.position = position;
        fragment.width = width;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(requireArguments().getBoolean("cancelable", true));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (args.getInt("title") != 0) {
            builder.setTitle(args.getInt("title"));
        } else if (args.getString("title_string") != null) {
            builder.setTitle(args.getString("title_string"));
        }
        if (args.getInt("message") != 0) {
            builder.setMessage(args.getInt("message"));
        } else if (args.getString("string") != null) {
            builder.setMessage(args.getString("string"));
        }
        if (args.getInt("layout") != 0) {
            builder.setView(args.getInt("layout"));
        }
        ArrayList<String> items = args.getStringArrayList("list_items_string");
        if (items != null) {
            builder.setItems(items.toArray(new String[0]), null);
        }
        if (args.getInt("label_positive") != 0) {
            builder.setPositiveButton(args.getInt("label_positive"), null);
        }
        if (args.getInt("label_negative") != 0) {
            builder.setNegativeButton(args.getInt("label_negative"), null);
        }
        AlertDialog dialog = builder.create();
        dialog.create();
        if (menu) {
            placeMenu(dialog.getWindow());
        }
        if (items != null) {
            dialog.getListView().setOnItemClickListener((parent, view, index, id) -> onPress(dialog, index));
        }
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setOnClickListener(view -> onPress(dialog, which));
            }
        }
        if (listener instanceof DialogResultListener) {
            ((DialogResultListener) listener).onDialogResult(getTag(), dialog);
        }
        return dialog;
    }

    private void onPress(Dialog dialog, int which) {
        if (listener instanceof DialogActionCallback) {
            ((DialogActionCallback) listener).onDialogAction(getTag(), dialog, which);
        } else {
            dialog.dismiss();
        }
    }

    private void placeMenu(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = gravity == 1 ? Gravity.TOP : Gravity.CENTER;
        params.y = gravity == 1 ? position : 0;
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener instanceof DialogCallback) {
            ((DialogCallback) listener).onDismiss(getTag());
        }
    }
}

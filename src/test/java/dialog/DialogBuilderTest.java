/*
 * Shows two DialogBuilder dialogs in one FragmentActivity. One callback overrides only
 * onPositiveClick and the other only onDismiss, and both record into the shared events list. The
 * test presses OK on both and runs the main looper. It then checks which dialog is still showing
 * and the order of the recorded events.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import listener.DialogCallback;

/**
 * The rename and price dialogs validate on OK and stay open on a bad entry: a callback that takes
 * the press closes the dialog itself, the default one closes it and reports the dismissal.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {

    /**
     * Filled by both callbacks in the order they run; compared as a whole at the end.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Shows the dialog under tag and runs pending transactions at once so the fragment and its
     * dialog exist before the lookup; the cast expects DialogBuilder to create an AlertDialog.
     */
    private AlertDialog show(FragmentManager manager, String tag, DialogCallback callback) {
        new DialogBuilder().setMessage("m").setPositiveButton(android.R.string.ok)
                .setCallback(callback).show(manager, tag);
        manager.executePendingTransactions();
        return (AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void positivePressGoesToCallbackAndDefaultCloses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        AlertDialog kept = show(manager, "rename", new DialogCallback(activity) {
            @Override
            public void onPositiveClick(String tag, Dialog dialog) {
                events.add("press " + tag);
            }
        });
        AlertDialog closed = show(manager, "info", new DialogCallback(activity) {
            @Override
            public void onDismiss(String tag) {
                events.add("dismiss " + tag);
            }
        });
        // Clicks go through the real button, so DialogBuilder's own OK handler decides whether the
        // dialog closes.
        kept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the clicks posted to the main looper, such as the dismissal and its callback,
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.isShowing());
        assertFalse(closed.isShowing());
        // The order follows the clicks: the rename press first, then the info dismissal.
        assertEquals(List.of("press rename", "dismiss info"), events);
    }
}

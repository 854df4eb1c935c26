/*
 * Callbacks the swipe-undo listener calls: one when a row is swiped into its undo state and one
 * when it is finally dismissed. There are also lookups for each row's undo view and content view.
 */
package soltazo;

import android.view.View;

import androidx.annotation.NonNull;

import swipe.BaseCallback;

public interface SoltaZoCallback extends BaseCallback {
    void onItemSwiped(@NonNull final View view, final int position);

    @NonNull
    View getUndoView(@NonNull final View view);

    @NonNull
    View getContentView(@NonNull final View view);

    void onItemDismissed(@NonNull final View view, final int position);
}

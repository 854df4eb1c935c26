/*
 * Touch listener that puts swiped list rows into an undo state before removing them. A first swipe
 * selects the row's position, hides its content, shows its undo view and collapses the row.
 * Swiping a selected row again hides the undo view and queues the row for dismissal. Queued views
 * and positions wait in undoViewList and undoPositions until commitPending finds nothing selected
 * or pending in the base class. At that point they are dismissed together, and the selection is
 * rebuilt with UndoPositions.merge.
 */
package soltazo;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.listview.ListViewAccessor;

import animation2.AnimatorBuilder;

import swipe.BaseTouchListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SoltaZoTouchListener extends BaseTouchListener {

    @NonNull
    private final Collection<Integer> selectedPositions = new LinkedList<>();

    @NonNull
    private final Map<Integer, View> undoViews = new HashMap<>();

    /**
     * Positions queued for dismissal, emptied each time commitPending dismisses them.
     */
    @NonNull
    private final List<Integer> undoPositions = new LinkedList<>();
    @NonNull
    private final Collection<View> undoViewList = new LinkedList<>();

    @NonNull
    private final SoltaZoCallback callback;

    public SoltaZoTouchListener(@NonNull final ListViewAccessor listViewWrapper, @NonNull final SoltaZoCallback callback) {
        super(listViewWrapper, callback);
        this.callback = callback;
    }

    @Override
    protected boolean isPositionSelected(@NonNull final View view, final int position) {
        return selectedPositions.contains(position);
    }

    @Override
    protected void toggleSelection(@NonNull final View view, final int position) {
        // Second swipe on a row in the undo state: the row leaves the selection and is queued for
        // dismissal, and the callback hears onItemDismissed through addUndoView.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
            undoViews.remove(position);
            addUndoView(view, position);
            hideUndoView(view);
        } else {
            // First swipe: store the row's view so dismissAll can queue it later, then switch the
            // row to its undo view.
            selectedPositions.add(position);
            undoViews.put(position, view);
            callback.onItemSwiped(view, position);
            showUndoView(view);
            collapseView(view);
        }
    }

    @Override
    protected void onSwipeCancelled(@NonNull final View view, final int position) {
        // A cancelled swipe still gives the queued rows a chance to be dismissed.
        commitPending();
    }

    @Override
    protected void addUndoView(@NonNull final View view, final int position) {
        super.addUndoView(view, position);
        undoViewList.add(view);
        undoPositions.add(position);
        callback.onItemDismissed(view, position);
    }

    public boolean hasSelections() {
        return !selectedPositions.isEmpty();
    }

    public void dismissAll() {
        // Queues each selected row without removing it from selectedPositions. The map lookup
        // returns the view stored when that row was selected.
        for (final int position : selectedPositions) {
            addUndoView(undoViews.get(position), position);
        }
    }

    private void showUndoView(@NonNull final View view) {
        callback.getContentView(view).setVisibility(View.GONE);
        final View undoView = callback.getUndoView(view);
        undoView.setVisibility(View.VISIBLE);
        AnimatorBuilder.ofFloat(undoView, "alpha", 0, 1).start();
    }

    private void hideUndoView(@NonNull final View view) {
        callback.getContentView(view).setVisibility(View.VISIBLE);
        callback.getUndoView(view).setVisibility(View.GONE);
    }

    @Override
    protected void commitPending() {
        // Nothing is flushed while the base class still reports selected or pending items, so
        // queued rows wait until both counts are zero.
        if (getSelectedCount() == 0 && getPendingCount() == 0) {
            dismissViews(undoViewList);
            dismissPositions(undoPositions);

            // The still-selected positions are replaced by the result of merging them with the
            // positions just dismissed.
            final Collection<Integer> newUndoPositions = UndoPositions.merge(selectedPositions, undoPositions);
            selectedPositions.clear();
            selectedPositions.addAll(newUndoPositions);

            // Cleared only after dismissal, so both queues start empty for the next batch.
            undoViewList.clear();
            undoPositions.clear();
        }
    }

    @Override
    protected void collapseView(@NonNull final View view) {
        super.collapseView(view);
        // getLayoutParams must not return null here. Setting the height to 0 and writing the
        // params back makes the row take no space.
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = 0;
        view.setLayoutParams(params);
    }

    @Override
    protected void onPositionDismissed(final int position) {
        // Queues the position, then tries to flush the queue at once.
        undoPositions.add(position);
        commitPending();
    }
}

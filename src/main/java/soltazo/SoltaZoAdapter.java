/*
 * List adapter base that adds swipe-with-undo handling. When it is attached to a list, it builds a
 * SoltaZoTouchListener around the caller's callback and installs it as the list's touch listener.
 * The base decorator receives null as its wrapped adapter. getView refuses to run until a list
 * view has been attached.
 */
package soltazo;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import adapter.BaseDecoratorAdapter;

import app.listview.ListViewAccessor;

public abstract class SoltaZoAdapter extends BaseDecoratorAdapter {

    @NonNull
    private SoltaZoCallback callback;

    @Nullable
    private SoltaZoTouchListener touchListener;

    protected SoltaZoAdapter(@NonNull final SoltaZoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    public void onAttachedToListView(@NonNull ListViewAccessor listViewWrapper) {
        super.onAttachedToListView(listViewWrapper);
        touchListener = new SoltaZoTouchListener(listViewWrapper, callback);
        // For a DynamicListView the listener is built but not installed on the list here.
        if (!(listViewWrapper.getListView() instanceof DynamicListView)) {
            listViewWrapper.getListView().setOnTouchListener(touchListener);
        }
    }

    @Override
    @NonNull
    public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        // Enforces the setup order: the list view must be set on this adapter before the adapter
        // is used, or the first getView call throws.
        if (getAbsListView() == null) {
            throw new IllegalArgumentException("Call setAbsListView() on this SoltaZoAdapter before setAdapter()!");
        }
        return super.getView(position, convertView, parent);
    }
}

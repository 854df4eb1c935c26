/*
 * A RecyclerView adapter that keeps items in a list guarded by its own lock. While the subclass
 * reports more data, the visible item count grows by one page on each getItemCount call. Change
 * notifications are posted through a handler built on WeakReferenceHandler.
 */
package app.recycler;

import android.os.Message;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.handler.WeakReferenceHandler;

public abstract class PagedAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * The page size is fixed at 30, since no setter exists.
     */
    private int pageSize = 30;

    private int renderedCount;

    private final List<T> items;

    private MainHandler handler;

    protected void refresh() {
        // Posting defers notifyDataSetChanged to the handler's thread rather than running it
        // inside the caller.
        handler.post(this::notifyDataSetChanged);
    }

    protected void post(Runnable run) {
        handler.post(run);
    }

    /**
     * Static nested, so it holds no implicit reference to the adapter. The adapter reaches
     * WeakReferenceHandler only through the constructor.
     */
    private static final class MainHandler extends WeakReferenceHandler<PagedAdapter> {

        MainHandler(PagedAdapter reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    public PagedAdapter() {
        items = new ArrayList<>();
        handler = new MainHandler(this);
    }

    protected abstract boolean hasMore();

    protected abstract int getTotalCount();

    /**
     * Each call moves renderedCount forward, and RecyclerView may call this many times. With 100
     * items and renderedCount at 0, calls return 30, 60, 90 and then 100, because 100 is less than
     * 120. When no more data exists, the full size is returned.
     */
    @Override
    public int getItemCount() {
        if (!hasMore()) {
            return size();
        }

        if (size() < renderedCount + pageSize) {
            renderedCount = size();
        } else {
            // Once renderedCount equals the total, it drops back to one page. For example, with a
            // total of 50, 200 items and renderedCount at 50, the next count is 30.
            renderedCount = (renderedCount == getTotalCount() ? pageSize : renderedCount + pageSize);
        }
        return renderedCount;
    }

    /**
     * This returns the live list, so callers who change it must lock on it themselves to match the
     * other methods.
     */
    public List<T> getItems() {
        return items;
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
    }

    public void add(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    /**
     * Each item takes the lock separately, so other threads may interleave adds or reads between
     * them.
     */
    public void addAll(Collection<T> items) {
        for (T item : items) {
            add(item);
        }
    }

    /**
     * An out-of-range index returns null rather than throwing.
     */
    public T getItem(int index) {
        synchronized (items) {
            return ListUtils.safeGet(items, index);
        }
    }

    public int getPageSize() {
        return pageSize;
    }

}

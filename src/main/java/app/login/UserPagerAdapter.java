package app.login;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import utils.Preconditions;

import app.recycler.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pager adapter over an in-memory list of views; every access to the list synchronizes on that
 * list. The login pager uses it as a stack: pages are added on top and the top one is removed.
 */
public class UserPagerAdapter<T extends View> extends PagerAdapter {

    private final List<T> views;

    /**
     * Starts with one view, so the count stays at least 1 until remove is called.
     */
    public UserPagerAdapter(final T view) {

        views = new ArrayList<>();
        views.add(view);
        return;
    }

    public void addPage(final T view) {

        synchronized (views) {
            views.add(view);
        }

        // Listeners are notified after the lock is released.
        notifyDataSetChanged();
        return;
    }

    public void remove(final int index) {

        synchronized (views) {
            // An out-of-range index is ignored, but listeners are still notified below.
            if (ListUtils.isValidIndex(views, index)) {
                views.remove(index);
            }
        }

        notifyDataSetChanged();
        return;
    }

    public void removeLastPage() {

        remove(getCount() - 1);
    }

    public T getPage(final int index) {

        synchronized (views) {
            // When safeGet yields null, this fails through checkNotNull rather than returning
            // null.
            return (T) Preconditions.checkNotNull(ListUtils.safeGet(views, index), "OutOfBoundsException");
        }
    }

    @Override
    public int getCount() {

        synchronized (views) {
            return views.size();
        }
    }

    /**
     * Compares with equals(); a null argument matches no non-null view.
     */
    protected boolean contains(final Object object) {

        synchronized (views) {
            final Iterator<T> i = views.iterator();
            while (i.hasNext()) {
                if (i.next().equals(object)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T view = getPage(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A removed page is reported as gone so the pager drops it; the others keep their place.
     */
    @Override
    public int getItemPosition(Object object) {
        return contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
    }
}

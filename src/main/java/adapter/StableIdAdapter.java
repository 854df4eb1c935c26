package adapter;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.HashMap;

/**
 * A BaseAdapter whose item ids follow the items, not their positions: each item given to
 * addStableId gets the next id, and getItemId looks up the item at a position. An item never
 * given has no id (INVALID_ROW_ID).
 */
public abstract class StableIdAdapter<T> extends BaseAdapter {

    private final HashMap<T, Integer> ids = new HashMap<>();

    public void addStableId(T item) {
        if (!ids.containsKey(item)) {
            ids.put(item, ids.size());
        }
    }

    @Override
    public long getItemId(int position) {
        Integer id = ids.get(getItem(position));
        return id == null ? AdapterView.INVALID_ROW_ID : id;
    }
}

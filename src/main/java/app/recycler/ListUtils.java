/*
 * Index-checked access to lists that answers out-of-range indexes with false or null rather than
 * throwing.
 */
package app.recycler;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * 集合工具类
 */
public class ListUtils {

    @Nullable
    public static <T> T safeGet(List<T> itemList, int index) {
        if (isValidIndex(itemList, index)) {
            return itemList.get(index);
        }
        return null;
    }

    /**
     * For a list of size 3, indexes 0 to 2 pass, while -1 and 3 fail. A null list throws, since
     * size() is called on it.
     */
    public static <T> boolean isValidIndex(Collection<T> itemList, int index) {
        return 0 <= index && index < itemList.size();
    }

}

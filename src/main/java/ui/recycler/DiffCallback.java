/*
 * Supplies DiffUtil with an old and a new list, and a null list counts as size zero. Items are
 * matched by getIndex() when the new element is a SensorInfo, and by position otherwise. Contents
 * count as unchanged only when the elements are equal and sit at the same position. Every change
 * carries the new element as its payload.
 */
package ui.recycler;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import app.hub.SensorInfo;

/**
 * 进行列表对比的类
 *
 * @param <T> 列表元素类型
 */
public class DiffCallback<T> extends DiffUtil.Callback {

    //原始列表
    private final List<T> oldList;
    //更新后的列表
    private final List<T> newList;

    public DiffCallback(List<T> oldList, List<T> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList != null ? oldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newList != null ? newList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        //判断item是否相同

        if (newList.get(newItemPosition) instanceof SensorInfo) {
            return ((SensorInfo) newList.get(newItemPosition)).getIndex() == ((SensorInfo) oldList.get(oldItemPosition)).getIndex();
        }

        return oldItemPosition == newItemPosition;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        //如果'areItemsTheSame' 返回true那么这个方法就会被调用，然后在判断这个对象有什么变化
        T oldItem = oldList.get(oldItemPosition);
        T newItem = newList.get(newItemPosition);
        // Because the position must also match, an equal element that moved (old 2, new 4) is
        // reported as changed, with the new element as its payload.
        return oldItem.equals(newItem) && (oldItemPosition == newItemPosition);
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        //返回新的item作为payload
        return newList.get(newItemPosition);
    }
}

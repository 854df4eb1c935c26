/*
 * Sorts an adapter's positions into header, normal and footer view types, and hands creation and
 * binding to abstract methods on subclasses. Header and footer are ordinary entries of the item
 * list. When the flags are set, the header is the element at position 0 and the footer is the
 * element at size()-1, each bound with its own element. setItems replaces the contents outright.
 * updateItems diffs the current items against the new ones with DiffCallback, swaps the new items
 * in, and then sends the notifications.
 */
package ui.recycler;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import app.data.AppLog;
import app.recycler.ItemViewHolder;
import app.recycler.ListUtils;
import app.recycler.PagedAdapter;

import java.util.List;

public abstract class HeaderFooterAdapter<HVH extends ItemViewHolder,
        FVH extends ItemViewHolder, BVH extends ItemViewHolder, T>
        extends PagedAdapter<T> {


    private boolean hasHeader;
    private boolean hasFooter;
    private Context context;

    public HeaderFooterAdapter(boolean hasHeader, boolean hasFooter, Context context, @NonNull List<T> list) {
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.context = context;
        setItems(list);
    }

    // 视图类型：1 header，2 普通item，3 footer
    @Override
    public int getItemViewType(int position) {
        // The header check runs first, so with both flags set and size() of 1, position 0 is typed
        // 1 (header) and never 3.
        if (hasHeader && position == 0) {
            return 1;
        } else if (hasFooter && (position == size() - 1)) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same numbers as getItemViewType, and any value other than 1 or 3 builds a
        // normal holder.
        if (viewType == 1) {
            return createHeaderViewHolder(parent);
        } else if (viewType == 3) {
            return createFooterViewHolder(parent);
        } else {
            return createNormalViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        T listItem = ListUtils.safeGet(getItems(), position);
        // A position with no element fails loudly here rather than binding a holder to nothing.
        if (listItem == null) {
            AppLog.log("Incorrect ViewHolder found position=" + position);
            throw new IllegalStateException("Incorrect ViewHolder found");
        }

        AppLog.log(this.getClass().getSimpleName() + " onBindViewHolder position=" + position);
        // The branch follows the holder's own view type, and the casts assume subclasses return
        // holders of the matching generic type from the create methods.
        if (holder.getItemViewType() == 1) {
            bindHeaderViewHolder((HVH) holder, position, listItem);
        } else if (holder.getItemViewType() == 3) {
            bindFooterViewHolder((FVH) holder, position, listItem);
        } else {
            bindNormalViewHolder((BVH) holder, position, listItem, true);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payload, the call goes to the superclass's full-bind handling.
        if (payloads == null || payloads.size() == 0) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        T listItem = ListUtils.safeGet(getItems(), position);
        if (listItem == null) {

            AppLog.log("Incorrect ViewHolder found position=" + position);
            throw new IllegalStateException("Incorrect ViewHolder found");
        }

        // The payload objects are not read, and the element is always taken from the current list.
        // The only difference from a full bind is that normal items get isFull=false.
        if (holder.getItemViewType() == 1) {

            bindHeaderViewHolder((HVH) holder, position, listItem);

        } else if (holder.getItemViewType() == 3) {

            bindFooterViewHolder((FVH) holder, position, listItem);

        } else {

            bindNormalViewHolder((BVH) holder, position, listItem, false);
        }
    }

    /**
     * 清空后重新给adapter赋值数据
     */
    public void setItems(@NonNull List<T> list) {
        // Called from the constructor, so subclass fields are not yet set when this first runs.
        clear();
        refresh();
        addAll(list);
        refresh();
    }

    /**
     * 和更新的数据进行对比，通过DiffUtil分发更新
     *
     * @param listData 需要更新的数据
     */
    public void updateItems(List<T> listData) {
        // The diff is computed before clear(), while the old items are still present for DiffUtil
        // to read.
        final DiffCallback diffCallback = new DiffCallback<>(getItems(), listData);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        clear();
        addAll(listData);
        // Notifications are dispatched right away, once the new items are already in place.
        applyDiff(diffResult);
        AppLog.log("updateDiffUtilListItems");
    }

    /**
     * 处理diff更新
     */
    private void applyDiff(DiffUtil.DiffResult diffResult) {
        // Reported positions are list positions, and they include the header and footer entries.
        // Insertions and removals fall back to notifyDataSetChanged, while moves and changes are
        // forwarded with their positions.
        diffResult.dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                notifyDataSetChanged();

                AppLog.log("notifyItemRangeInserted position" + position + ",count=" + count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyDataSetChanged();

                AppLog.log("onRemoved position" + position + ",count=" + count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);

                AppLog.log("onMoved fromPosition" + fromPosition + ",toPosition=" + toPosition);
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                AppLog.log("onChanged position" + position + ",count=" + count);

                // The payload is the new element from DiffCallback.getChangePayload, so it reaches
                // the three-argument onBindViewHolder as a non-empty payload list.
                notifyItemRangeChanged(position, count, payload);
            }
        });
    }

    protected abstract ItemViewHolder createNormalViewHolder(ViewGroup parent);
    protected abstract ItemViewHolder createFooterViewHolder(ViewGroup parent);
    protected abstract ItemViewHolder createHeaderViewHolder(ViewGroup parent);
    /**
     * isFull is true on the plain bind path and false when the bind was triggered by a change
     * payload.
     */
    protected abstract void bindNormalViewHolder(BVH holder, int position, T obj, boolean isFull);
    protected abstract void bindFooterViewHolder(FVH holder, int position, T obj);
    protected abstract void bindHeaderViewHolder(HVH holder, int position, T obj);

    public Context getContext() {
        return context;
    }
}

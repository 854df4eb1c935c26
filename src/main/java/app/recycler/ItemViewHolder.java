/*
 * A RecyclerView view holder that caches child view lookups by id and routes clicks to an
 * OnItemClickListener. A click on the row itself reports only the adapter position; a click on any
 * other view also reports that view's id.
 */
package app.recycler;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View rootView;
    private SparseArray<View> views;
    private OnItemClickListener clickListener;

    public ItemViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        views = new SparseArray<>();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.clickListener = onItemClickListener;
    }

    /**
     * No view gets this listener here, so callers must register the holder on itemView or on its
     * children. The position is read at click time and can be RecyclerView.NO_POSITION.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            if (v == itemView) {
                clickListener.onItemClick(getAdapterPosition());
            } else {
                clickListener.onItemChildClick(v.getId(), getAdapterPosition());
            }
        }
    }

    /**
     * The first lookup for an id searches the view tree and caches the result. An id that is not
     * found stores null, so it is searched again next time. The unchecked cast fails only at the
     * caller's assignment, if the found view has another type.
     */
    protected <T extends View> T findView(int id) {
        View childView = views.get(id);
        if (childView == null) {
            childView = rootView.findViewById(id);
            views.put(id, childView);
        }
        return (T) childView;
    }

    public View getView(int id) {
        return findView(id);
    }

    public ImageView getImageView(int id) {
        return findView(id);
    }

    public TextView getTextView(int id) {
        return findView(id);
    }

    public interface OnItemClickListener {

        void onItemClick(int position);

        void onItemChildClick(int viewId, int position);
    }
}

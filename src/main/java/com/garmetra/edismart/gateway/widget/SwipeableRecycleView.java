/*
 * A RecyclerView whose rows can be swiped left to reveal a remove view, with drag disabled. Each
 * constructor attaches an ItemTouchHelper whose callback draws the swipe itself through slideItem,
 * easing the row's offset up to an 80 dp limit. When a swipe completes, the row is rebound so it
 * returns to rest, and the listener, if one is set, gets the position and a menu index.
 */
package com.garmetra.edismart.gateway.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.ItemViewHolder;

import com.garmetra.edismart.R;

public class SwipeableRecycleView extends RecyclerView {

    /**
     * Package-private; when it is null, or when swipeEnabled is false, a finished swipe only
     * resets the row.
     */
    OnSwipeListener swipeListener;
    private boolean swipeEnabled = true;
    private Interpolator interpolator = new DecelerateInterpolator(2);


    public SwipeableRecycleView(Context context) {
        super(context);
        initSwipe();
    }

    public SwipeableRecycleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initSwipe();
    }

    private void initSwipe(){
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = createSwipeCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(this);
    }


    private ItemTouchHelper.SimpleCallback createSwipeCallback(){
        // No drag directions and LEFT as the only swipe direction.
        return new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                // Rebinding the row puts it back in place instead of leaving it swiped off screen.
                getAdapter().notifyItemChanged(position);
                if (swipeListener != null && swipeEnabled){
                    int index = -1;
                    // Menu index 0 for LEFT, 1 for any other direction.
                    if (swipeDir == ItemTouchHelper.LEFT){
                        index = 0;
                    } else {
                        index = 1;
                    }
                    swipeListener.onItemSwiped(position, index);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Super is not called, so the default translation is not applied and only
                // slideItem moves the views; other actions and holder types draw nothing here.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof ItemViewHolder){
                    ItemViewHolder holder = (ItemViewHolder) viewHolder;
                    slideItem(holder, dX);
                }
            }
        };
    }

    void slideItem(ItemViewHolder viewHolder, float dX) {

        float viewHolderHeight = viewHolder.getView(R.id.gw_list_item_rl).getHeight();

        float menuWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getContext().getResources().getDisplayMetrics());

        // Example at density 2: menuWidth is 160 px; dX of -80 gives 0.5, which
        // DecelerateInterpolator(2) eases to 1-(0.5)^4 = 0.9375, so the row moves -150 px. Any dX
        // beyond 160 px is clamped to the full width.
        float effectiveOffset = interpolator.getInterpolation(Math.min(Math.abs(dX), menuWidth) / menuWidth);
        float realAmount = effectiveOffset * menuWidth;

        if (dX < 0) {
            realAmount *= -1;
        }

        viewHolder.getView(R.id.gw_list_item_rl).setTranslationX(realAmount);

        if (dX < 0) {
            viewHolder.getView(R.id.gw_list_remove_view).setAlpha(effectiveOffset);
            // With the numbers above, the remove view gets alpha 0.9375 and sits (160-150)/2 = 5
            // px to the right, reaching 0 when fully open.
            viewHolder.getView(R.id.gw_list_remove_view).setTranslationX((menuWidth - Math.abs(realAmount)) / 2);
        }
    }

    interface OnSwipeListener {
        void onItemSwiped(int gatewayIndex, int menuIndex);
    }

}

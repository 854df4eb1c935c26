package glib.widget.dragger;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout whose drag views slide with the finger within a range, uncovering what lies under them
 * (a sensor row slides left to show its remove view). Let go past half the range, a view stays
 * open; else it slides back. A tap on a closed drag view is a name click; a tap on an open one
 * closes it. Set it up with a Builder, again on each bind of a reused row.
 */
public class ViewDragLayout extends FrameLayout {

    /** Called when a closed drag view is tapped. */
    public interface OnNameClickListener {
        void onNameClick();
    }

    /** 1 drags along x, any other mode along y. */
    private int mode = 1;
    /** Drag view id to the distance (dp) the finger moves before the view follows it. */
    private final SparseIntArray dragViews = new SparseIntArray();
    private int rangeX, rangeY;
    private OnNameClickListener nameClickListener;

    private View dragged;
    private float downX, downY, startOffset;
    private boolean dragging;

    public ViewDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnNameClickLisener(OnNameClickListener listener) {
        nameClickListener = listener;
    }

    /** Slides the drag view back to where it rests. */
    public void resetDragView(int id) {
        View view = findViewById(id);
        if (view != null) view.animate().translationX(0).translationY(0).setDuration(150).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            start(event);
            // a touch on the drag view is this layout's, not the remove view's under it
            return dragged != null && (mode == 1 ? event.getX() < dragged.getRight() + offset(dragged) : event.getY() < dragged.getBottom() + offset(dragged));
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && follow(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(event);
                return dragged != null;
            case MotionEvent.ACTION_MOVE:
                follow(event);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged != null && !dragging) {
                    if (offset(dragged) != 0) {
                        settle(0);
                    } else if (nameClickListener != null) {
                        nameClickListener.onNameClick();
                    }
                    return true;
                }
                // fall through: let go after a drag
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    int range = mode == 1 ? rangeX : rangeY;
                    settle(-offset(dragged) > range / 2f ? -range : 0);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void start(MotionEvent event) {
        dragged = null;
        dragging = false;
        downX = event.getX();
        downY = event.getY();
        for (int i = 0; i < dragViews.size(); i++) {
            View view = findViewById(dragViews.keyAt(i));
            if (view != null && view.getVisibility() == VISIBLE) {
                dragged = view;
                startOffset = offset(view);
                return;
            }
        }
    }

    /** Moves the drag view with the finger once past its slop; true while it follows. */
    private boolean follow(MotionEvent event) {
        if (dragged == null) return false;
        float moved = mode == 1 ? event.getX() - downX : event.getY() - downY;
        float slop = dragViews.get(dragged.getId()) * getResources().getDisplayMetrics().density;
        if (!dragging && Math.abs(moved) < slop) return false;
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        int range = mode == 1 ? rangeX : rangeY;
        float to = Math.max(-range, Math.min(0, startOffset + moved));
        if (mode == 1) dragged.setTranslationX(to);
        else dragged.setTranslationY(to);
        return true;
    }

    private void settle(float to) {
        if (mode == 1) dragged.animate().translationX(to).setDuration(150).start();
        else dragged.animate().translationY(to).setDuration(150).start();
    }

    private float offset(View view) {
        return mode == 1 ? view.getTranslationX() : view.getTranslationY();
    }

    /** The drag setup of one layout: its mode, its drag views and their range. */
    public static class Builder {
        private final ViewDragLayout layout;
        private int mode = 1;
        private final SparseIntArray dragViews = new SparseIntArray();
        private int rangeX, rangeY;

        public Builder(ViewDragLayout layout) {
            this.layout = layout;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /** slop: how far (dp) the finger moves before the view follows. */
        public Builder addDragView(int id, int slop) {
            dragViews.put(id, slop);
            return this;
        }

        public Builder setDragRange(int x, int y) {
            rangeX = x;
            rangeY = y;
            return this;
        }

        public Builder build() {
            return this;
        }

        public void apply() {
            layout.mode = mode;
            layout.dragViews.clear();
            for (int i = 0; i < dragViews.size(); i++) layout.dragViews.put(dragViews.keyAt(i), dragViews.valueAt(i));
            layout.rangeX = rangeX;
            layout.rangeY = rangeY;
        }
    }
}

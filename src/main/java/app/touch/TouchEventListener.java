package app.touch;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

/**
 * Implemented by classes that handle touch events passed on to them.
 */
public interface TouchEventListener {

    /**
     * Callers must pass a non-null MotionEvent, as the annotation requires.
     */
    boolean onTouchEvent(@NonNull MotionEvent ev);
}

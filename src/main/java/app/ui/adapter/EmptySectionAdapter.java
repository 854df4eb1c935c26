/*
 * Wraps a BaseAdapter in the list-animation AnimationAdapter but returns an empty array from
 * getAnimators, so wrapped views get no animators from this subclass.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nineoldandroids.animation.Animator;

public class EmptySectionAdapter extends AnimationAdapter {

    public EmptySectionAdapter(@NonNull BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    @NonNull
    @Override
    public Animator[] getAnimators(@NonNull ViewGroup parent, @NonNull View view) {
        return new Animator[0];
    }

}

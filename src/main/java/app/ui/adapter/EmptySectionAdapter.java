package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

public class EmptySectionAdapter extends b2.a_2 {

    public EmptySectionAdapter(@NonNull BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    /**
     * Returns a new zero-length array on every call, never null.
     */
    @NonNull
    @Override
    public j2.a_2[] g(@NonNull ViewGroup parent, @NonNull View view) {
        return new j2.a_2[0];
    }

}

/*
 * Backs a list of sound names in which one row, chosen with setSelectedPosition, shows a marker
 * icon while every other row hides it. A row reuses the recycled view when one is given and
 * otherwise inflates the content layout.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edismart.R;

public class PushSoundAdapter extends BaseAdapter {
    private String[] names;
    private Context context = null;
    private LayoutInflater inflater;
    /**
     * Starts at 0, so the first row is marked until a caller changes it; setSelectedPosition does
     * not refresh the list itself.
     */
    private int selectedPosition = 0;

    public PushSoundAdapter(Context ctx, String[] name) {
        context = ctx;
        names = name;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the selected position for any row asked about, not the name at arg0.
        return selectedPosition;
    }

    public void setSelectedPosition(int p) {
        selectedPosition = p;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewG) {
        String name = names[position];
        if(v == null)
            v = inflater.inflate(R.layout.ic_pushsound_content, null);

        TextView nameView = (TextView)v.findViewById(R.id.ic_name);
        ImageView img = (ImageView)v.findViewById(R.id.ic_sound);
        // A null name leaves whatever text a recycled view already held.
        if(name != null)
            nameView.setText(name);

        // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whichever row
        // is marked.
        if (selectedPosition != position)
            img.setVisibility(View.INVISIBLE);
        else
            img.setVisibility(View.VISIBLE);

        return v;
    }
}

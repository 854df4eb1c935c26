/*
 * Supplies a spinner with name rows, using one layout for both the closed view and the drop-down
 * list. The closed view reuses recycled rows through a view holder stored in the row's tag. Each
 * drop-down row is inflated fresh, with a white background and the more-arrow hidden. When the
 * icon list is empty the icon is hidden; otherwise icons are matched to names by position.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edismart.R;

import java.util.ArrayList;

public class SpinnerNameAdapter extends BaseAdapter {

    /**
     * Names are copied one by one, so later changes to the caller's array don't show here.
     */
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<Drawable> icons = new ArrayList<Drawable>();

    public SpinnerNameAdapter(String[] name) {
        for (String tmp_name : name)
            names.add(tmp_name);
    }

    /**
     * Caches the row's two child views in its tag so a recycled row skips findViewById.
     */
    static class SpinnerViewHolder {
        TextView nameView;
        ImageView iconView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder mHolder;
        if (convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_settings_spinner_page, parent, false);
            mHolder = new SpinnerViewHolder();
            mHolder.nameView = (TextView)convertView.findViewById(R.id.sp_spinner_name);
            mHolder.iconView = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(mHolder);
        } else {
            mHolder = (SpinnerViewHolder)convertView.getTag();
        }
        mHolder.nameView.setText(names.get(position));
        // A nonempty icon list needs an entry for every name, since it is indexed by the same
        // position.
        if(icons != null && icons.size() > 0) {
            mHolder.iconView.setImageDrawable(icons.get(position));
        } else {
            mHolder.iconView.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflated without a parent, so the root's layout params from the XML are not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_settings_spinner_page, null);
        v.setBackgroundColor(parent.getContext().getResources().getColor(R.color.color_white));
        TextView nameView = null;
        ImageView iconView = null;
        ImageView iconView2 = null;
        iconView2 = (ImageView) v.findViewById(R.id.sp_spinner_more);
        iconView2.setVisibility(View.INVISIBLE);
        nameView = (TextView) v.findViewById(R.id.sp_spinner_name);
        nameView.setText(names.get(position));
        iconView = (ImageView) v.findViewById(R.id.icon);
        if(icons != null && icons.size() > 0) {
            iconView.setImageDrawable(icons.get(position));
        } else {
            iconView.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id changes if the names are reordered.
        return position;
    }
}

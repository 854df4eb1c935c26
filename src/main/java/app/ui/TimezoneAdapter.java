/*
 * Lists time zones, marks the current GMT entry, and highlights the row the user tapped. A row's
 * background click calls setSelectedIndex, which stores the position and refreshes the list so
 * getView paints the highlight. Callers read the choice back through getSelectedIndex,
 * getSelectedMinute or getSelectedName. getSelectedName reads the m_timezonelist_name array by the
 * same position, so that array's order has to match the item list.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;

import app.data.TimeZoneItem;

import java.util.List;

public class TimezoneAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater inflater;
    private List<TimeZoneItem> items;
    /**
     * -1 means nothing is chosen; the minute and name getters then return -1 and null.
     */
    private int selectedIndex = -1;

    public TimezoneAdapter(Context _context, List<TimeZoneItem> _list) {
        context = _context;
        items = _list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    static class TimezoneViewHolder {
        ImageButton markButton;
        TextView	nameText;
        RelativeLayout background;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewG) {
        TimeZoneItem _data = items.get(position);
        String _name = _data.getName();
        TimezoneViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.sp_timezone_list_content, viewG, false);
            holder = new TimezoneViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.sp_timezone_list_timezone_txt);
            holder.markButton = (ImageButton) view.findViewById(R.id.sp_timezone_list_timezone_mark);
            holder.background = (RelativeLayout) view.findViewById(R.id.sp_timezone_list_timezone_txt_bg);
            view.setTag(holder);
        } else {
            holder = (TimezoneViewHolder) view.getTag();
        }
        // The listener is set on every bind so a recycled row selects its current position, not
        // the one it was created for.
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedIndex(position);
            }
        });
        holder.nameText.setText(_name);
        if (_data.isCurrentGmt())
            holder.markButton.setVisibility(View.VISIBLE);
        else
            holder.markButton.setVisibility(View.INVISIBLE);
        // Only the selected row gets the accent color; every other row is reset, which also clears
        // highlights left on recycled views.
        if (this.selectedIndex == position)
            holder.background.setBackgroundResource(R.color.colorAccent_90);
        else
            holder.background.setBackgroundResource(R.drawable.sp_settings_item_bg_black);
        return view;
    }

    public void setSelectedIndex(int index) {
        if(items == null)
            return;
        // A tap is ignored when the item is the current GMT zone and its getIndex equals its
        // position. For example, the item at position 3 with index 3 and isCurrentGmt true leaves
        // selectedIndex unchanged.
        if (index == items.get(index).getIndex() && items.get(index).isCurrentGmt())
            return;
        selectedIndex = index;
        // Triggers a rebind so the old highlight clears and the new one appears.
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSelectedMinute() {
        // Range checks cover both the -1 default and a list that has shrunk since the selection
        // was made.
        if (selectedIndex >= items.size())
            return -1;
        if (selectedIndex < 0)
            return -1;
        TimeZoneItem _data = items.get(selectedIndex);
        if (_data == null)
            return -1;
        return _data.getMinute();
    }

    public String getSelectedName() {
        if (selectedIndex >= items.size())
            return null;
        if (selectedIndex < 0)
            return null;

        String[] _name_list = context.getResources().getStringArray(R.array.m_timezonelist_name);
        if (_name_list == null)
            return null;
        // Guards against a name array shorter than the item list; e.g. 40 names with selectedIndex
        // 45 returns null.
        if (_name_list.length <= selectedIndex)
            return null;
        return _name_list[selectedIndex];
    }

}

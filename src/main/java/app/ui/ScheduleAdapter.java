/*
 * Shows switch items as rows with an on or off schedule icon and a text label. It picks one of two
 * row layouts using the style value given at construction. Each call inflates a new row and
 * ignores the recycled view.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetra.edismart.R;

import app.data.SwitchItem;

import java.util.List;

public class ScheduleAdapter extends ArrayAdapter<SwitchItem> {
    private Context context;
    private List<SwitchItem> items;
    /**
     * 0 selects the default row layout; any other value selects the style2 layout.
     */
    private int style;

    public ScheduleAdapter(Context context, int textViewResourceId, List<SwitchItem> switchList, int style) {
        super(context, textViewResourceId, switchList);
        this.context = context;
        items = switchList;
        this.style = style;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewG) {
        View view2;
        if(style == 0)
            view2 = LayoutInflater.from(this.context).inflate(R.layout.sp_schedule_list_content, null);
        else
            view2 = LayoutInflater.from(this.context).inflate(R.layout.sp_schedule_list_content_style2, null);

        // Reads from the list passed at construction, which is the same list handed to the
        // ArrayAdapter superclass.
        SwitchItem data = items.get(i);
        // The icon reflects the item's power state, not whether the schedule itself is active.
        if (data.isPowerOn()) {
            ((ImageView)view2.findViewById(R.id.sp_schedule_list_content_schedule_icon)).setImageResource(R.drawable.sp_schedule_on);
        } else {
            ((ImageView)view2.findViewById(R.id.sp_schedule_list_content_schedule_icon)).setImageResource(R.drawable.sp_schedule_off);
        }
        final String _str = data.getLabel();
        ((TextView)view2.findViewById(R.id.sp_schedule_list_content_schedule)).setText(_str);
        return view2;
    }

}

/*
 * Shows PIR motion sensors in a list with a header row and swipeable item rows.
 * HeaderFooterAdapter calls the create methods to inflate holders and the bind methods for each
 * position. The header gets a fixed motion icon and title. Each normal row shows the sensor name,
 * the low-battery state and the last-triggered time, and it hides the door status icon of the
 * shared row layout. The constructor's click listener is attached to each normal holder, and the
 * swipe layout routes remove-button taps and active-sensor name taps back through it.
 */
package sensor.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.hub.SensorDetail;

import app.recycler.ItemViewHolder;

import com.garmetra.edismart.R;

import glib.widget.dragger.ViewDragLayout;

import java.util.List;

import ui.recycler.HeaderFooterAdapter;

public class PirSensorAdapter extends HeaderFooterAdapter<ItemViewHolder, ItemViewHolder, ItemViewHolder, SensorDetail> {

    /**
     * Attached to each normal holder when it is created; header holders do not get it.
     */
    private ItemViewHolder.OnItemClickListener itemClickListener;

    public PirSensorAdapter(ItemViewHolder.OnItemClickListener itemClickListener, boolean hasHeader, boolean hasFooter, Context context, @NonNull List<SensorDetail> list) {
        super(hasHeader, hasFooter, context, list);
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected ItemViewHolder createHeaderViewHolder(ViewGroup parent) {
        return new ItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.gw_item_sensor_title, parent, false));
    }

    @Override
    protected ItemViewHolder createNormalViewHolder(ViewGroup parent) {
        // This is the same row layout the door adapter uses, so the door-only parts are switched
        // off during binding.
        ItemViewHolder normalViewHolder = new ItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.gw_item_door_pir_info, parent, false));
        normalViewHolder.setOnItemClickListener(itemClickListener);
        return normalViewHolder;
    }

    @Override
    protected ItemViewHolder createFooterViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindHeaderViewHolder(ItemViewHolder holder, int position, SensorDetail listItem) {
        holder.getImageView(R.id.gw_list_sensor_type_iv).setImageResource(R.drawable.event_pir);
        holder.getTextView(R.id.gw_list_sensor_title_tv).setText(getContext().getString(R.string.gw_pir_motion_sensor));
    }

    @Override
    protected void bindNormalViewHolder(ItemViewHolder holder, int position, SensorDetail listItem, boolean isFull) {
        // Status -1 hides the row content and the swipe layout; every other value shows and
        // rebinds them, because holders are recycled.
        if (listItem.getStatus() == -1) {
            holder.getView(R.id.gw_hover_info_list).setVisibility(View.GONE);
            holder.getView(R.id.gw_hover_vdl).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.gw_hover_info_list).setVisibility(View.VISIBLE);
            holder.getView(R.id.gw_hover_vdl).setVisibility(View.VISIBLE);
            ViewDragLayout dragLayout = (ViewDragLayout) holder.getView(R.id.gw_hover_vdl);
            // The float pixel dimension is truncated, e.g. 160.7 becomes 160.
            int dragX = (int) getContext().getResources().getDimension(R.dimen.gw_remove_view_80);
            // Resets the dragged item view before forwarding the tap to the holder.
            holder.getView(R.id.gw_list_remove_view).setOnClickListener((View v) -> {
                dragLayout.resetDragView(R.id.gw_list_item_rl);
                holder.onClick(v);
            });
            // Rebuilt on each bind with mode 1, the item view as the drag target with 5 as its
            // second argument, and a range of (dragX, 0).
            new ViewDragLayout.Builder(dragLayout)
                  .setMode(1)
                  .addDragView(R.id.gw_list_item_rl, 5)
                  .setDragRange(dragX, 0).build().apply();
            // Status 1 enables the white background and a name tap that clicks through the holder.
            // Other statuses use the inactive color and a no-op listener, which overwrites any
            // earlier listener on the recycled holder.
            if (listItem.getStatus() == 1) {
                holder.getView(R.id.gw_list_item_rl).setBackgroundColor(getContext().getResources().getColor(R.color.color_white));
                dragLayout.setOnNameClickLisener(() -> {
                    holder.onClick(dragLayout);
                });
            } else {
                holder.getView(R.id.gw_list_item_rl).setBackgroundColor(getContext().getResources().getColor(R.color.gw_sensor_inactive_bg));
                dragLayout.setOnNameClickLisener(() -> {
                });
            }
            // The low-battery icon is shown only when the value is exactly 1.
            if (listItem.getLowBattery() == 1) {
                holder.getImageView(R.id.low_battery_icon).setVisibility(View.VISIBLE);
            } else {
                holder.getImageView(R.id.low_battery_icon).setVisibility(View.GONE);
            }
            // Hidden on every bind, since motion sensors have no open or closed state.
            holder.getImageView(R.id.door_status_icon).setVisibility(View.GONE);
            holder.getTextView(R.id.gw_list_item_name_tv).setText(listItem.getHubName());
            holder.getTextView(R.id.gw_list_item_trigger_title_tv).setText(getContext().getString(R.string.gw_last_triggered));
            holder.getTextView(R.id.gw_list_item_trigger_time_tv).setText(listItem.getTime());
        }
    }

    @Override
    protected void bindFooterViewHolder(ItemViewHolder holder, int position, SensorDetail listItem) {

    }

    /**
     * Returns a constant false, and getTotalCount returns a constant 0, whatever the list size.
     */
    @Override
    protected boolean hasMore() {
        return false;
    }

    @Override
    protected int getTotalCount() {
        return 0;
    }
}

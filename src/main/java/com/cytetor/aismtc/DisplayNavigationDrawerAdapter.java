package com.cytetor.aismtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Navigation drawer adapter. This adapter display the main menu of the application.
 */
public class DisplayNavigationDrawerAdapter extends BaseAdapter {
    // Indexes for the menu differs throught the firmware versions so we set indexes here
    public final static int BATTERY_INDEX = 0;
    public final static int CONFIGURATION_INDEX = 1;
    public final static int MATERIALS_INDEX = 2;
    public final static int ADD_DISCOVERY_INDEX = 3;
    public final static int VIEW_DISCOVERIES_INDEX = 4;
    public final static int BIPPERMUTE_INDEX = 5;
    public final static int EXIT_INDEX = 6;

    @Override
    public int getCount() {
        // Above firmware 292 the drawer has seven rows. Otherwise it has six, so position
        // BIPPERMUTE_INDEX shows the exit item and EXIT_INDEX is never requested. The version is
        // the one known when the adapter was built: the count of a shown list must not change
        // under it when the link reads another version, so DisplayActivity2 builds a new adapter.
        if(mFirmwareVersion > 292) {
            // Muting bipper item is available from FW 2.93
            return 7;
        } else {
            // No muting bipper for FW < 2.93
            return 6;
        }
    }

    private LayoutInflater mInflater;
    private final short mFirmwareVersion = AISDeviceHandler.getFirmwareVersion();
    /**
     * Shown on the battery row until setBatteryLevel is first called.
     */
    private float mBatteryLevel = 100f;

    /**
     * Adapter constructor. This constructor needs a context to create the layout inflater
     * @param ctx The application context
     */
    DisplayNavigationDrawerAdapter(Context ctx) {
        super();
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getItem(int i) {
        // Items carry no data object, so callers must act on the position, which getItemId also
        // returns.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Each row is its own view type, so the list hands a recycled view back only to the row that
     * built it: the battery layout never reaches a menu row, nor a menu row's view another row.
     */
    @Override
    public int getViewTypeCount() {
        return EXIT_INDEX + 1;
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Icon and text are set only when a row is inflated. A passed-in view is returned with
        // whatever it already shows, so the mute label is refreshed only when the row is inflated
        // again.
        if (view == null) {
            ImageView icon;
            TextView name;
            switch(i) {
                // We have to differentiate the case when we have a battery indicator
                case BATTERY_INDEX:
                    view = mInflater.inflate(R.layout.menu_list_item_battery, viewGroup, false);
                    break;
                case CONFIGURATION_INDEX:
                    view = mInflater.inflate(R.layout.menu_list_item, viewGroup, false);
                    icon = view.findViewById(R.id.menuImageView);
                    name = view.findViewById(R.id.menuNameTextView);
                    icon.setImageResource(R.drawable.ic_action_settings);
                    name.setText(R.string.configuration);
                    break;
                case MATERIALS_INDEX:
                    view = mInflater.inflate(R.layout.menu_list_item, viewGroup, false);
                    icon = view.findViewById(R.id.menuImageView);
                    name = view.findViewById(R.id.menuNameTextView);
                    icon.setImageResource(R.drawable.ic_action_labels);
                    name.setText(R.string.action_material);
                    break;
                case ADD_DISCOVERY_INDEX:
                    view = mInflater.inflate(R.layout.menu_list_item, viewGroup, false);
                    icon = view.findViewById(R.id.menuImageView);
                    name = view.findViewById(R.id.menuNameTextView);
                    icon.setImageResource(R.drawable.ic_action_new_discovery);
                    name.setText(R.string.menu_add_discovery);
                    break;
                case VIEW_DISCOVERIES_INDEX:
                    view = mInflater.inflate(R.layout.menu_list_item, viewGroup, false);
                    icon = view.findViewById(R.id.menuImageView);
                    name = view.findViewById(R.id.menuNameTextView);
                    icon.setImageResource(R.drawable.ic_action_map);
                    name.setText(R.string.discoveries_activity);
                    break;
                case BIPPERMUTE_INDEX:
                    // For older firmwares, we don't have bipper mute but an exit button
                    if(AISDeviceHandler.getFirmwareVersion() > 292) {
                        // For higher firmwares
                        view = mInflater.inflate(R.layout.menu_list_item, viewGroup, false);
                        icon = view.findViewById(R.id.menuImageView);
                        name = view.findViewById(R.id.menuNameTextView);
                        // The label offers the opposite of the current state: a muted device shows
                        // the unmute action.
                        if (AISDeviceHandler.getInstance().getBipperMuted()) {
                            icon.setImageResource(R.drawable.ic_action_volume_muted);
                            name.setText(R.string.action_bipperunmute);
                        } else {
                            icon.setImageResource(R.drawable.ic_action_volume_on);
                            name.setText(R.string.action_bippermute);
                        }
                    } else {
                        view = mInflater.inflate(R.layout.menu_list_item, viewGroup, false);
                        icon = view.findViewById(R.id.menuImageView);
                        name = view.findViewById(R.id.menuNameTextView);
                        icon.setImageResource(R.drawable.ic_action_cancel);
                        name.setText(R.string.exit);
                    }
                    break;
                case EXIT_INDEX:
                    view = mInflater.inflate(R.layout.menu_list_item, viewGroup, false);
                    icon = view.findViewById(R.id.menuImageView);
                    name = view.findViewById(R.id.menuNameTextView);
                    icon.setImageResource(R.drawable.ic_action_cancel);
                    name.setText(R.string.exit);
                    break;
                // If you add an item, you should add a "case" for this item here
            }
        }
        // Bind the battery status for the battery indicator
        if(i == BATTERY_INDEX) {
            // The battery level is bound on every call, recycled view or not. This lets
            // setBatteryLevel take effect without inflating again, and it requires the row's view
            // to contain batteryStatusView.
            BatteryStatusView v = view.findViewById(R.id.batteryStatusView);
            v.setBatteryLevel(mBatteryLevel);
        }
        return view;
    }

    /**
     * Public method used to change battery indicator status
     * @param batteryLevel New battery level
     */
    public void setBatteryLevel(float batteryLevel) {
        mBatteryLevel = batteryLevel;
        // Makes the list call getView again so the battery row picks up the new level.
        notifyDataSetChanged();
    }
}

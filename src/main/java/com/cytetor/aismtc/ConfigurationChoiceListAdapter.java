/*
 * Fixed seven-row adapter for the configuration choice list, where each row shows a localized
 * title and an icon. The public index constants tie together three things that must stay in the
 * same order: the order of titles added in the constructor, the icon switch in getView, and the
 * click switch in ConfigurationChoiceActivity. Titles are resolved once from string resources when
 * the adapter is built.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationChoiceListAdapter extends BaseAdapter {

    private List<String> mTitles;
    private LayoutInflater mInflater;

    /**
     * Row positions. Changing one means reordering the mTitles additions to match, since getView
     * takes the title by list position but the icon by these constants.
     */
    public static final int ORANGE_BLUE_INDEX = 0;
    public static final int TOLERANCE_INDEX = 1;
    public static final int TEMPERATURE_COMPENSATION_INDEX = 2;
    public static final int GROUND_EFFECT_INDEX = 3;
    public static final int EXPERT_MODE_INDEX = 4;
    public static final int SAVE_TO_FLASH_INDEX = 5;
    public static final int REFERENCE_INDEX = 6;

    ConfigurationChoiceListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Insertion order defines the positions, so the additions below must follow the index
        // constants in order.
        mTitles = new ArrayList<>();

        mTitles.add(context.getString(R.string.configuration_choice_orange_blue));
        mTitles.add(context.getString(R.string.configuration_choice_tolerance));
        mTitles.add(context.getString(R.string.configuration_choice_temperature_compensation));
        mTitles.add(context.getString(R.string.configuration_choice_ground_effect));
        mTitles.add(context.getString(R.string.configuration_choice_expert_mode));
        mTitles.add(context.getString(R.string.configuration_choice_persistent_memory));
        mTitles.add(context.getString(R.string.configuration_choice_reference));
    }

    @Override
    public int getCount() {
        if (mTitles == null) {
            return 0;
        }
        return mTitles.size();
    }

    @Override
    public Object getItem(int position) {
        if (mTitles == null) {
            return null;
        }
        return mTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions; they stay stable because the title list is only filled in the
        // constructor.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so both the title and the icon are reset below for
        // each position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.configuration_choice_list_item, parent, false);
        }

        TextView configurationNameTextView = convertView.findViewById(R.id.configurationNameTextView);
        ImageView configurationImageView = convertView.findViewById(R.id.configurationImageView);

        configurationNameTextView.setText(mTitles.get(position));

        switch (position) {
            case ORANGE_BLUE_INDEX:
                configurationImageView.setImageResource(R.drawable.orangeblue);
                break;
            case TOLERANCE_INDEX:
                configurationImageView.setImageResource(R.drawable.detection);
                break;
            case TEMPERATURE_COMPENSATION_INDEX:
                configurationImageView.setImageResource(R.drawable.sheet);
                break;
            case GROUND_EFFECT_INDEX:
                configurationImageView.setImageResource(R.drawable.hide);
                break;
            case EXPERT_MODE_INDEX:
                configurationImageView.setImageResource(R.drawable.expert);
                break;
            case SAVE_TO_FLASH_INDEX:
                configurationImageView.setImageResource(R.drawable.ic_action_save);
                break;
            case REFERENCE_INDEX:
                configurationImageView.setImageResource(R.drawable.ic_ref);
                break;
            // Not reached for positions 0 to 6; a recycled row given any other position would keep
            // its previous icon.
            default:
                break;
        }
        return convertView;
    }
}

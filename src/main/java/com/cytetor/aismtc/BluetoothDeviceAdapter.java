/*
 * List adapter that shows AISBluetoothDevice entries in a list view, one row per device. Each row
 * shows the name, the address prefixed by "@", and a star icon only for starred devices. The list
 * passed to the constructor is kept as the same reference and read on every count and row request.
 * Item ids equal positions, and rows are reused through convertView when one is supplied.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {

    private List<AISBluetoothDevice> mDevices;
    private LayoutInflater mInflater;

    BluetoothDeviceAdapter(Context context, List<AISBluetoothDevice> devices) {
        mDevices = devices;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view rather than an exception.
        if (mDevices == null) {
            return 0;
        }
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        if (mDevices == null) {
            return null;
        }
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without attaching to the parent, because the list view adds the returned
            // row itself.
            convertView = mInflater.inflate(R.layout.bluetooth_list_item, parent, false);
        }

        AISBluetoothDevice aisBluetoothdevice = mDevices.get(position);

        TextView deviceNameTextView = convertView.findViewById(R.id.deviceNameTextView);
        TextView deviceAddressTextView = convertView.findViewById(R.id.deviceAddressTextView);

        ImageView staredImageView = convertView.findViewById(R.id.staredImageView);

        deviceNameTextView.setText(aisBluetoothdevice.getName());
        deviceAddressTextView.setText("@" + aisBluetoothdevice.getAddress());

        if (aisBluetoothdevice.getStared()) {
            staredImageView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a recycled row that was starred loses both the icon
            // and the space it took.
            staredImageView.setVisibility(View.GONE);
        }
        return convertView;
    }
}

/*
 * Feeds a list view with one row per Material, filling each row's name, angle, colour swatch and
 * picture. It reads the list given at construction on every call rather than copying it. getView
 * reuses a recycled row when one is offered and inflates a new one otherwise.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class MaterialAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    private List<Material> mMaterials;

    MaterialAdapter(Context context, List<Material> materials)
    {
        mMaterials = materials;
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount()
    {
        // A null list counts as empty, so the list view asks for no rows.
        if(mMaterials == null)
            return 0;
        return mMaterials.size();
    }
    @Override
    public Object getItem(int position)
    {
        if(mMaterials == null)
            return null;
        return mMaterials.get(position);
    }
    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Create the view if it does not exists.
        if(convertView == null)
            convertView = mInflater.inflate(R.layout.material_list_item, parent, false);
        // Get elements.
        Material material = mMaterials.get(position);
        // Set up each view.
        TextView nameTextView = convertView.findViewById( R.id.materialNameTextView );
        TextView angleTextView = convertView.findViewById( R.id.materialAngleTextView );
        View colorView = convertView.findViewById(R.id.colorView);
        // Stored bytes are decoded on every bind. Without bytes the placeholder drawable is set,
        // so a recycled row does not keep an older picture.
        ImageView pictureImageView = convertView.findViewById( R.id.materialImageView );

        // Set view content
        if(material.getPicture() != null)
            pictureImageView.setImageBitmap(BitmapFactory.decodeByteArray(material.getPicture(), 0, material.getPicture().length));
        else
            pictureImageView.setImageResource(R.drawable.ic_action_picture);
        nameTextView.setText(material.getName());

        // Shows up to two decimals with trailing zeros dropped, e.g. 30.0 shows as 30 and 12.5 as
        // 12.5.
        angleTextView.setText((new DecimalFormat("#.##")).format(material.getAngle()));
        colorView.setBackgroundColor(material.getColor());

        return convertView;
    }

}

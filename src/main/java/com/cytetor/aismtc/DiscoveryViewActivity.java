/*
 * Loads the stored discoveries each time the activity starts and shows them through an inner
 * adapter that reads the activity's list directly. A hint view is shown instead when that list is
 * empty.
 */
package com.cytetor.aismtc;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists every stored discovery with its picture, name, date, position and description. Back
 * leaves the result cancelled, so a calling display keeps its connection.
 */
public class DiscoveryViewActivity extends AppCompatActivity
{
	private List<Discovery> mDiscoveries;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discoveries);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reloading in onStart rather than onCreate picks up discoveries added while this screen
		// was stopped; the adapter is rebuilt because it reads this field, which is replaced here.
		mDiscoveries = new DiscoveryDatabaseHelper(this).getAllDiscoveries();
		((ListView) findViewById(R.id.discoveriesListView)).setAdapter(new DiscoveryAdapter(getApplicationContext()));

		findViewById(R.id.noDiscoveryHintTextView).setVisibility(mDiscoveries.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private class DiscoveryAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		DiscoveryAdapter(Context context)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mDiscoveries.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mDiscoveries.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are list positions, not database ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled; every view in the row is set below, including the default picture
			// when none is stored, so nothing from a previous row stays visible.
			if(convertView == null)
				convertView = mInflater.inflate(R.layout.discovery_list_item, parent, false);
			// For latitude 48.8566, longitude 2.3522, altitude 35.4 and accuracy 5 the position
			// line reads "48.856600, 2.352200  35 m  (5 m)" under a locale with a point as decimal
			// separator; a discovery without a fix shows zeros.
			Discovery discovery = mDiscoveries.get(position);

			ImageView pictureImageView = convertView.findViewById(R.id.discoveryImageView);
			if(discovery.getPicture() != null)
				pictureImageView.setImageBitmap(BitmapFactory.decodeByteArray(discovery.getPicture(), 0, discovery.getPicture().length));
			else
				pictureImageView.setImageResource(R.drawable.ic_action_picture);

			((TextView) convertView.findViewById(R.id.discoveryNameTextView)).setText(discovery.getName());
			((TextView) convertView.findViewById(R.id.discoveryDateTextView)).setText(DateFormat.getDateTimeInstance().format(new Date(discovery.getDate())));
			// Latitude and longitude in degrees, altitude and accuracy in metres.
			((TextView) convertView.findViewById(R.id.discoveryPositionTextView)).setText(String.format("%.6f, %.6f  %.0f m  (%.0f m)",
					discovery.getLatitude(), discovery.getLongitude(), discovery.getAltitude(), discovery.getAccuracy()));
			((TextView) convertView.findViewById(R.id.discoveryDescriptionTextView)).setText(discovery.getDescription());

			return convertView;
		}
	}
}

/*
 * Form for recording a discovery: name, description, an optional photo and the latest position
 * from GPS and network updates. Add packs these into a Discovery with id -1 and a current
 * timestamp, stores it through DiscoveryDatabaseHelper and closes the screen. A photo comes from
 * the camera's returned thumbnail, center-cropped to a square and held in imageBitmap, which is
 * saved in the instance state so it survives recreation. Location updates are requested in onStart
 * and removed in onStop; each fix overwrites the stored coordinates, which stay 0 until the first
 * one arrives.
 */
package com.cytetor.aismtc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

public class DiscoveryAddActivity extends AppCompatActivity implements View.OnClickListener, LocationListener {

    /**
     * Request code matched in onActivityResult to pick out the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    Button mAddButton;
    ImageView mPicture;
    EditText mNameEditText;
    EditText mDescriptionEditText;
    TextView mDiscoveryLocationTextView;
    private ImageView mDiscoveryStatusImageView;
    private ProgressBar mDiscoveryProgressBar;
    DiscoveryDatabaseHelper db;
    Bitmap imageBitmap = null;

    private LocationManager mLocationManager;
    /**
     * False until the first fix; only that first fix switches the status views.
     */
    private boolean mLocalised = false;
    private double mLongitude = 0;
    private double mLatitude = 0;
    private double mAccuracy = 0;
    private double mAltitude = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DiscoveryDatabaseHelper(this);

        setContentView(R.layout.activity_discovery_add);

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        mPicture = findViewById(R.id.discoveryAddImageView);
        mPicture.setOnClickListener(this);
        mAddButton = findViewById(R.id.discoveryAddButton);
        mAddButton.setOnClickListener(this);
        mNameEditText = findViewById(R.id.discoveryNameEditText);
        mDescriptionEditText = findViewById(R.id.discoveryDescriptionEditText);
        mDiscoveryLocationTextView = findViewById(R.id.discoveryLocationTextView);
        mDiscoveryProgressBar = findViewById(R.id.discoveryProgressBar);
        mDiscoveryStatusImageView = findViewById(R.id.discoveryStatusImageView);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        Intent discoveryIntent=getIntent();
        // With an id extra only the name and picture are prefilled; the saved discovery still gets
        // id -1.
        if (discoveryIntent.getIntExtra("id", -1) != -1) {
            mNameEditText.setText(discoveryIntent.getStringExtra("name"));
            byte[] byteArray =  discoveryIntent.getByteArrayExtra("picture");
            if( byteArray != null) {
                imageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
        }

        if (savedInstanceState != null) {
            // A bitmap saved in onSaveInstanceState replaces the one from the intent, so a photo
            // taken before recreation is kept.
            imageBitmap = savedInstanceState.getParcelable("imageBitmap");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only GPS is checked here; network updates are still requested below.
        if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mDiscoveryProgressBar.setVisibility(View.GONE);
            mDiscoveryLocationTextView.setText(R.string.location_disabled_explanation);
            mDiscoveryStatusImageView.setVisibility(View.GONE);
        }
        // Updates arrive at most every 5000 ms and only after moving 10 m; both providers feed the
        // same callbacks.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000, 10, this);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,5000, 10, this);

        if (imageBitmap != null) {
            mPicture.setImageBitmap(imageBitmap);
        }

    }

    /**
     * Location updates run only while the screen is started; onStart requests them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mLocationManager.removeUpdates(this);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Up navigation just closes this screen; returning null means no parent activity is
        // launched.
        finish();
        return null;
    }

    @Override
    public void onCreateSupportNavigateUpTaskStack(@NonNull TaskStackBuilder builder) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v==mPicture)
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app able to handle the intent, the tap does nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
        else if(v==mAddButton){
            byte[] picture = null;
            
            // Without a photo the discovery is stored with a null picture.
            if(imageBitmap != null) {
                
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                
                // Compressed to JPEG at quality 100 and stored as bytes.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                
                picture = stream.toByteArray();
            }

            // -1: new discovery, id not yet assigned
            Discovery discovery = new Discovery(
                    -1,
                    mNameEditText.getText().toString(),
                    picture,
                    Calendar.getInstance().getTimeInMillis(),
                    mLatitude,
                    mLongitude,
                    mAltitude,
                    mAccuracy,
                    mDescriptionEditText.getText().toString());
            
            // Finishing right after the insert returns to the previous screen.
            db.addDiscovery(discovery);
            
            Toast.makeText(this, discovery.getName()+" added.", Toast.LENGTH_LONG).show();
            
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();

            if(extras == null) {
                return;
            }

            // Without an output location, the camera app returns a small thumbnail bitmap under
            // the "data" extra.
            Bitmap bitmap = (Bitmap) extras.get("data");

            if(bitmap == null) {
                return;
            }

            // Landscape case crops a centered square of side height, e.g. 320x240 starts at x =
            // 160 - 120 = 40 and keeps 240x240.
            if(bitmap.getWidth()>=bitmap.getHeight()) {
                imageBitmap =
                        Bitmap.createBitmap(
                                bitmap,
                                bitmap.getWidth()/2-bitmap.getHeight()/2,
                                0,
                                bitmap.getHeight(),
                                bitmap.getHeight()
                        );
            }
            else {
                // Portrait case crops vertically, e.g. 240x320 starts at y = 40 and keeps 240x240.
                imageBitmap =
                        Bitmap.createBitmap(
                                bitmap,
                                0,
                                bitmap.getHeight()/2-bitmap.getWidth()/2,
                                bitmap.getWidth(),
                                bitmap.getWidth()
                        );
            }

            mPicture.setImageBitmap(this.imageBitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onLocationChanged(Location location)
    {
        Log.d("GPS", "Location changed");
        if(!mLocalised)
        {
            mLocalised = true;
            mDiscoveryProgressBar.setVisibility(View.GONE);
            mDiscoveryLocationTextView.setText(R.string.location_available_explanation);
            mDiscoveryStatusImageView.setImageResource(R.drawable.ic_action_location_found);
            mDiscoveryStatusImageView.setVisibility(View.VISIBLE);
        }
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        // Accuracy is a float in metres, widened to double here.
        mAccuracy = location.getAccuracy();
        mAltitude = location.getAltitude();
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // Fires for either provider, so turning off network alone also shows the disabled status.
        mDiscoveryProgressBar.setVisibility(View.GONE);
        mDiscoveryLocationTextView.setText(R.string.location_disabled_explanation);
        mDiscoveryStatusImageView.setImageResource(R.drawable.ic_action_location_off);
        mDiscoveryStatusImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        // Goes back to the waiting state until onLocationChanged reports a fix.
        mDiscoveryStatusImageView.setVisibility(View.GONE);
        mDiscoveryProgressBar.setVisibility(View.VISIBLE);
        mDiscoveryLocationTextView.setText(R.string.no_location_explanation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the photo after recreation; a null bitmap is stored when no photo
        // was taken.
        outState.putParcelable("imageBitmap", imageBitmap);
    }
}

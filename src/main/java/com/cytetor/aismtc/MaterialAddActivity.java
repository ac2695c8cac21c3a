/*
 * Collects a new material's name, colour, photo and the angle passed in by the launching intent,
 * then stores it through MaterialDatabaseHelper and closes. The colour starts as the helper's next
 * colour and can be replaced through ChooseColorDialogFragment, which asks back for the colours
 * already in use. Tapping the picture starts a camera app, and its result is cropped to a square.
 * The cropped photo and chosen colour survive recreation through the saved-instance bundle, with
 * the photo put back on screen in onStart.
 */
package com.cytetor.aismtc;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.List;

public class MaterialAddActivity extends AppCompatActivity
        implements View.OnClickListener, ChooseColorDialogFragment.ChooseColorListener
{
    /**
     * Opened in onCreate and used to seed the colour, list the taken colours and insert the new
     * material.
     */
    MaterialDatabaseHelper db;
    float mAngle = 0;

    EditText mNameEditText;
    View mColorView;
    TextView mAngleView;
    ImageView mPicture;
    Button addButton;

    int mColor;

    /**
     * Square-cropped camera result; it stays null until a photo is taken, and then no picture
     * bytes are stored.
     */
    Bitmap imageBitmap = null;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_material_add);

        db = new MaterialDatabaseHelper(this);

        findViewById(R.id.addButton).setOnClickListener(this);

        mNameEditText = findViewById(R.id.nameEditText);
        mColorView = findViewById(R.id.colorView);
        mAngleView = findViewById(R.id.angleTextView);
        mPicture = findViewById(R.id.pictureImageView);
        addButton = findViewById(R.id.addButton);

        mPicture.setOnClickListener(this);
        mColorView.setOnClickListener(this);

        // Default colour before the user picks one; a colour restored from the bundle below
        // overrides it.
        mColor = db.getNextColor();
        // The caller supplies the angle under the extra "angle"; without it the material gets 0.
        mAngle = getIntent().getFloatExtra("angle", 0);

        mColorView.setBackgroundColor(mColor);
        mAngleView.setText((new DecimalFormat("#.##")).format(mAngle));

        // The keyboard is forced open only when the name field actually took focus.
        if(mNameEditText.requestFocus()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The restored colour is shown at once; the restored photo is put on screen in onStart.
        if(bundle != null)
        {
            imageBitmap = bundle.getParcelable("imageBitmap");
            mColor = bundle.getInt("color", mColor);
            mColorView.setBackgroundColor(mColor);
        }

    }
    /**
     * Up navigation closes this screen instead of building a parent intent, so the activity
     * underneath is shown again.
     */
    @Override
    public Intent getSupportParentActivityIntent()
    {
        finish();
        return null;
    }
    @Override
    public void onCreateSupportNavigateUpTaskStack(@NonNull TaskStackBuilder builder)
    {
        finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if(imageBitmap != null) mPicture.setImageBitmap(imageBitmap);
    }

    @Override
    public void onClick(View view)
    {
        // On "add" button clicked.
        if( view == findViewById(R.id.addButton))
        {
            byte[] byteArrayPicture = null;
            if(imageBitmap != null)
            {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Compressed at JPEG quality 100 into a byte array, the form Material stores and
                // MaterialAdapter decodes back.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                byteArrayPicture = outputStream.toByteArray();
            }
            // Id -1 and precision 5 are passed as given. The colour is whatever onCreate, the
            // bundle or OnColorChoosed last left in mColor.
            Material material = new Material(-1, mNameEditText.getText().toString(), byteArrayPicture, mColor, mAngle, 5);
            db.addMaterial(material);
            Toast.makeText(this, material.getName() + " added.", Toast.LENGTH_LONG).show();
            finish();
        }
        else if( view == mPicture)
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no camera app can handle the intent, the tap does nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null)
            {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
        else if( view == mColorView)
        {
            FragmentManager fragMgr = getFragmentManager();
            ChooseColorDialogFragment dialog = new ChooseColorDialogFragment();
            dialog.show(fragMgr, "choose_color");
        }
    }

    static final int REQUEST_IMAGE_CAPTURE = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When taking a picture.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            Bundle extras = data.getExtras();
            if (extras == null)
                return;

            // The camera returns its image in the "data" extra. A missing extra or bitmap leaves
            // the previous photo unchanged.
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            if (imageBitmap == null)
                return;
            // Crop bitmap to square shape
            if(imageBitmap.getWidth() >= imageBitmap.getHeight())
            {
                // Landscape or square: keep a height-by-height square centred horizontally, e.g.
                // 160x120 gives x = 80 - 60 = 20, a 120x120 crop starting at column 20.
                this.imageBitmap = Bitmap.createBitmap(imageBitmap,
                        imageBitmap.getWidth()/2 - imageBitmap.getHeight()/2,
                        0,
                        imageBitmap.getHeight(),
                        imageBitmap.getHeight());
            }
            else
            {
                // Portrait: keep a width-by-width square centred vertically, e.g. 120x160 starts
                // at row 80 - 60 = 20.
                this.imageBitmap = Bitmap.createBitmap(imageBitmap,
                        0,
                        imageBitmap.getHeight()/2 - imageBitmap.getWidth()/2,
                        imageBitmap.getWidth(),
                        imageBitmap.getWidth());
            }
            mPicture.setImageBitmap(this.imageBitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // Once a color has been chosed.
    @Override
    public void OnColorChoosed(int color)
    {
        mColor = color;
        mColorView.setBackgroundColor(color);
    }
    // Get a list of the already existing color to choose another one.
    @Override
    public int[] GetForbiddenColors()
    {
        // Reads every stored material so the dialog can avoid their colours. Duplicates are kept,
        // and an empty database gives an empty array.
        List<Material> materials = db.getAllMaterials();
        int size = materials.size();
        int[] forbiddenColors = new int[size];
        for(int i=0; i<materials.size(); i++)
        {
            forbiddenColors[i] = materials.get(i).getColor();
        }
        return forbiddenColors;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putParcelable("imageBitmap", imageBitmap);
        // Both values are read back in onCreate; a null bitmap is saved as null and restored as
        // null.
        savedInstanceState.putInt("color", mColor);
        super.onSaveInstanceState(savedInstanceState);
    }
}

/*
 * Edits one stored material. onCreate reads the "id" extra, finds the matching material in the
 * database and fills the name, photo, colour and angle views from it. Tapping the picture starts
 * the camera, and onActivityResult crops the returned thumbnail to a centred square. Tapping the
 * colour swatch opens a colour-picker dialog, which reports back through OnColorChoosed. The
 * fields mColor, mAngle and imageBitmap hold the pending values between these callbacks, and the
 * edit button writes them back to the database and closes the activity; photo and colour survive
 * activity recreation through the saved-instance bundle.
 */
package com.cytetor.aismtc;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public class MaterialEditActivity extends AppCompatActivity implements View.OnClickListener, ChooseColorDialogFragment.ChooseColorListener
{
	MaterialDatabaseHelper db;

	/**
	 * Id of the material being edited, taken from the launching intent; -1 means no id was passed,
	 * and then nothing is loaded.
	 */
	int mId = -1;

	//views
	EditText	mNameEditText;
	TextView	mAngleView;
	View		mColorView;
	ImageView	mPicture;
	Button		mEditButton;

	/**
	 * The database object whose fields are overwritten on save; it stays null when no stored
	 * material has mId, and then the edit button just closes the activity.
	 */
	Material	mEditedMaterial;

	/**
	 * Pending values written into the material on save; here mAngle is only set from the loaded
	 * material, so the saved angle is the stored one.
	 */
	int mColor;
	float mAngle;
	/**
	 * Current photo, either decoded from the stored bytes or cropped from the camera; when it is
	 * null the saved material gets no picture.
	 */
	Bitmap imageBitmap = null;


	//---------------------------------------------------------

	static final int REQUEST_IMAGE_CAPTURE = 1;

	//---------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_material_edit);

		mAngle = 0.0f;
		db = new MaterialDatabaseHelper(this);

		// create all needed views
		mNameEditText	= findViewById(R.id.nameEditText);
		mColorView  	= this.findViewById(R.id.colorView);
		mAngleView		= findViewById(R.id.angleTextView);
		mPicture		= findViewById(R.id.pictureImageView);
		mPicture.setOnClickListener(this);
		mEditButton		= findViewById(R.id.editButton);
		mEditButton.setOnClickListener(this);


		mColorView.setOnClickListener(this);

		// load Material to edit
		Intent intent = getIntent();
		mId = intent.getIntExtra("id", -1);
		if (mId != -1)
		{
			//TODO: not optimal ....
			List<Material> materials = db.getAllMaterials();
			Material material = null;

			// find the material to edit.
			mEditedMaterial = null;
			// Linear scan over every stored material comparing ids; the first match wins.
			for (Iterator<Material> i = materials.iterator(); i.hasNext(); )
			{
				material = i.next();

				if (material.getId() == mId)
				{
					mEditedMaterial = material;
					break;
				}
			}

			// update views
			if (mEditedMaterial != null)
			{
				mNameEditText.setText(mEditedMaterial.getName());
				if (mEditedMaterial.getPicture() != null)
				{
					byte [] bitmapBytes = mEditedMaterial.getPicture();
					// Pictures are stored as encoded image bytes, so they are decoded back into a
					// bitmap for display and for re-encoding on save.
					Bitmap bmp = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);

					mPicture.setImageBitmap(bmp);
					imageBitmap = bmp;

				}

				mColor  = mEditedMaterial.getColor();
				mAngle  = mEditedMaterial.getAngle();


				mColorView.setBackgroundColor(mEditedMaterial.getColor());
				// The angle is shown with at most two decimals, e.g. 12.3456 becomes "12.35" and
				// 10.0 becomes "10".
				DecimalFormat format = new DecimalFormat("#.##");
				mAngleView.setText(format.format(mEditedMaterial.getAngle()));
			}
		}

		// Runs after the database load, so a photo or colour chosen before the activity was
		// recreated replaces the stored one.
		if (savedInstanceState != null)
		{
			imageBitmap = savedInstanceState.getParcelable("imageBitmap");
			mPicture.setImageBitmap(imageBitmap);
			mColor = savedInstanceState.getInt("color", mColor);
			mColorView.setBackgroundColor(mColor);
		}
	}

	@Override
	public void onClick(View v)
	{
		//called when view is clicked
		if (v == mPicture)
		{
			dispatchTakePictureIntent();
		}
		else if (v == mEditButton)
		{
			// No stored material matched the id (none given, or deleted since): nothing to save.
			if (mEditedMaterial == null)
			{
				finish();
				return;
			}

			byte [] arrayBmp = null;

			if (imageBitmap != null)
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The bitmap is re-encoded as JPEG at quality 100 on every save, even when the
				// photo was not changed.
				imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				arrayBmp = stream.toByteArray();
			}

			// edit material from views.
			mEditedMaterial.setName(mNameEditText.getText().toString());
			mEditedMaterial.setPicture(arrayBmp);
			mEditedMaterial.setColor(mColor);
			mEditedMaterial.setAngle(mAngle);

			db.updateMaterial(mEditedMaterial);

			// notify user & close
			Toast.makeText(this, mEditedMaterial.getName() + " edited.", Toast.LENGTH_LONG).show();
			finish();
		}
		else if (v == mColorView)
		{
			FragmentManager fragmentManager = getFragmentManager();
			ChooseColorDialogFragment chooseColorDialogFragment = new ChooseColorDialogFragment();
			chooseColorDialogFragment.show(fragmentManager, "choose_color");
		}
	}

	//--------------------------------------------------------
	// camera functions

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Only the camera request started by dispatchTakePictureIntent is handled; a cancelled
		// capture leaves the current photo unchanged.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
		{
			Bundle extras = data.getExtras();

			if (extras == null)
				return;

			// The camera returns a small thumbnail bitmap under the "data" extra; a missing bundle
			// or bitmap is ignored.
			Bitmap imageBitmapTmp = (Bitmap) extras.get("data");

			if (imageBitmapTmp == null)
				return;

			// Crops the largest centred square. A 640x480 landscape image starts at x = 320 - 240
			// = 80 and takes 480x480, and a portrait image is cropped along y in the same way.
			if (imageBitmapTmp.getWidth() >= imageBitmapTmp.getHeight())
			{
				imageBitmap = Bitmap
						.createBitmap(
								imageBitmapTmp,
								imageBitmapTmp.getWidth() / 2 - imageBitmapTmp.getHeight() / 2,
								0,
								imageBitmapTmp.getHeight(),
								imageBitmapTmp.getHeight()
						);
			}
			else
			{
				imageBitmap = Bitmap
						.createBitmap(
								imageBitmapTmp,
								0,
								imageBitmapTmp.getHeight() / 2 - imageBitmapTmp.getWidth() / 2,
								imageBitmapTmp.getWidth(),
								imageBitmapTmp.getWidth()
						);
			}

			mPicture.setImageBitmap(imageBitmap);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	//------------------------------------------------------------
	private void dispatchTakePictureIntent()
	{
		Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			startActivityForResult( takePictureIntent, REQUEST_IMAGE_CAPTURE );
		}
	}

	//------------------------------------------------------------

	public int[] GetForbiddenColors()
	{
		// Returns the colour of every stored material, including the one being edited, in the
		// order the database returns them.
		List<Material> materials = db.getAllMaterials();
		int [] colors = new int[materials.size()];

		for (int i = 0; i < materials.size(); i++)
			colors[i] = materials.get(i).getColor();

		return colors;
	}

	//------------------------------------------------------------

	@Override
	public void OnColorChoosed(int color)
	{
		// Only the pending colour changes; the database is written when the edit button is
		// pressed.
		mColor = color;

		mColorView.setBackgroundColor(color);
	}


	//-------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Photo and colour are kept so that a rotation or recreation does not lose a newly taken
		// photo or a newly chosen colour.
		outState.putParcelable("imageBitmap", imageBitmap);
		outState.putInt("color", mColor);
	}

}

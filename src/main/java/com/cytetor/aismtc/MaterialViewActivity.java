/*
 * Lists all stored materials and lets the user act on one. onStart reloads the list from the
 * database and binds it to the list view, and tapping a row records it in mSelectedMaterial and
 * reveals the edit, delete and add-to-discovery menu items. Edit and add-to-discovery start other
 * activities with the selected material's id, plus its name and picture for discovery. Delete and
 * delete-all ask for confirmation, change the database, then update the shared mMaterials list and
 * hide the item actions again; a hint text is shown when the list is empty.
 */
package com.cytetor.aismtc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class MaterialViewActivity extends AppCompatActivity
{
	/**
	 * The same list object handed to the adapter; deletions change it in place so that
	 * notifyDataSetChanged shows the result.
	 */
	private List<Material> mMaterials;

	private TextView mNoMaterialHint;

	private MenuItem editItem;
	private MenuItem deleteItem;
	private MenuItem addAsDiscoItem;

	private MaterialAdapter mMaterialListAdapter;
	/**
	 * Set by the row click listener; the item actions that read it become visible only after a row
	 * has been tapped.
	 */
	private Material mSelectedMaterial;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_materials);

		mNoMaterialHint = findViewById(R.id.noMaterialHintTextView);

		ActionBar ab = getSupportActionBar();

		// Without an action bar the Up button setup is skipped.
		if (ab == null)
			return;

		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
	}

	//-------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// add menu bar buttons.

		getMenuInflater().inflate(R.menu.materialselected, menu);

		// References are kept so that the row click listener, onStart and the delete dialogs can
		// toggle these items.
		deleteItem = menu.findItem(R.id.action_material_delete);
		editItem = menu.findItem(R.id.action_material_edit);
		addAsDiscoItem = menu.findItem(R.id.action_material_add_discovery);


		return super.onCreateOptionsMenu(menu);
	}

	//-------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_material_delete:
				if (mSelectedMaterial != null)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					alert.setTitle(getString(R.string.action_material_delete));
					alert.setMessage(getString(R.string.action_material_delete_confirmation));

					// yes button
					alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// After deleting, the list is reloaded and copied into mMaterials
							// instead of replacing the reference, so the list object passed to the
							// adapter is the one being updated.
							MaterialDatabaseHelper db = new MaterialDatabaseHelper(MaterialViewActivity.this);

							db.deleteMaterial(mSelectedMaterial);

							List<Material> materials = db.getAllMaterials();

							mMaterials.clear();
							mMaterials.addAll(materials);
							mMaterialListAdapter.notifyDataSetChanged();

							// The deleted row was the selection, so the item actions stay hidden
							// until another row is tapped.
							deleteItem.setVisible(false);
							editItem.setVisible(false);
							addAsDiscoItem.setVisible(false);

							if (mMaterials.size() == 0)
								mNoMaterialHint.setVisibility(View.VISIBLE);
						}
					});

					// no button
					alert.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						@Override
						// Canceled.
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.cancel();
						}
					});

					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}
				break;
			case R.id.action_material_edit:
				Intent intent = new Intent(MaterialViewActivity.this, MaterialEditActivity.class);

				// Only the id is passed and the edit screen looks the material up itself; onStart
				// reloads this list when the user comes back.
				intent.putExtra("id", mSelectedMaterial.getId());

				startActivity(intent);
				break;
			case R.id.action_material_add_discovery:
				Intent i = new Intent(MaterialViewActivity.this, DiscoveryAddActivity.class);

				// The picture is passed as its stored byte array, which may be null.
				i.putExtra("id", mSelectedMaterial.getId());
				i.putExtra("name", mSelectedMaterial.getName());
				i.putExtra("picture", mSelectedMaterial.getPicture());

				startActivity(i);
				break;

			case R.id.action_material_delete_all:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(getString(R.string.action_material_delete_all));
				alert.setMessage(getString(R.string.action_material_delete_all_confirmation));

				// yes button
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						MaterialDatabaseHelper db = new MaterialDatabaseHelper(MaterialViewActivity.this);

						// The local list is cleared directly instead of reloaded, since the
						// database now holds no materials.
						db.deleteAllMaterials();
						mMaterials.clear();
						mMaterialListAdapter.notifyDataSetChanged();

						// No row is left to act on.
						deleteItem.setVisible(false);
						editItem.setVisible(false);
						addAsDiscoItem.setVisible(false);

						mNoMaterialHint.setVisibility(View.VISIBLE);
					}
				});

				// no button
				alert.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					// Canceled.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alert.create();
				alertDialog.show();

				break;
		}
		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	//-------------------------------------------------------------

	@Override
	public Intent getSupportParentActivityIntent()
	{
		// Returning null after finish() means Up navigation just closes this activity instead of
		// starting a parent activity.
		finish();
		return null;
	}

	@Override
	public void onCreateSupportNavigateUpTaskStack(@NonNull TaskStackBuilder builder)
	{
		// Also only finishes, so no parent task stack is started.
		finish();
	}

	//-------------------------------------------------------------

	@Override
	protected void onStart()
	{
		super.onStart();

		// get all materials from database
		mMaterials = new MaterialDatabaseHelper(this).getAllMaterials();
		// Reloaded on every start, so changes made in other activities appear when the user
		// returns; a new adapter and click listener are attached each time.
		mMaterialListAdapter = new MaterialAdapter(getApplicationContext(), mMaterials);

		ListView materialView = findViewById(R.id.materialsListView);
		materialView.setAdapter(mMaterialListAdapter);
		materialView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// mark the clicked row as selected and show the item actions.

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				deleteItem.setVisible(true);
				editItem.setVisible(true);
				addAsDiscoItem.setVisible(true);

				// Clears the highlight on every visible row before marking the tapped one, so only
				// one row appears selected.
				for (int i = 0; i < parent.getChildCount(); i++)
				{
					parent.getChildAt(i).setSelected(false);
				}

				view.setSelected(true);

				// position indexes mMaterials directly because the adapter was built from that
				// same list.
				mSelectedMaterial = mMaterials.get(position);
			}
		});

		// The menu may not be inflated yet on the first start, hence the null checks; the item
		// actions start hidden because no row is selected.
		if (editItem != null)
			editItem.setVisible(false);

		if (deleteItem != null)
			deleteItem.setVisible(false);

		if (addAsDiscoItem != null)
			addAsDiscoItem.setVisible(false);

		// With no stored materials the hint is shown in place of the empty list.
		if (mMaterials.size() == 0)
			mNoMaterialHint.setVisibility(View.VISIBLE);
	}
}

package com.cytetor.aismtc;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the MTC Pro devices: last opened, then bonded, then discovered. Tapping one opens
 * DisplayActivity2. While attached to the shared AISDeviceHandler, onError and onActionDone unlock
 * the list after a connection has been closed.
 */
public class MainActivity extends AppCompatActivity implements AISDeviceHandler.AISDeviceHandlerListener
{
    private static final int COARSE_FINE_LOCATION_REQUEST_CODE = 5;
    private static final String MTC_PRO = "MTC Pro";

    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 0;
    private static final int REQUEST_CODE_CHANGE_MATERIALS = 1;
    private static final int REQUEST_CODE_DISPLAY = 2;

    private ListView listview;
    private TextView noDeviceHintTextView;
    private ImageButton refreshButton;
    private ProgressBar discoveryProgressBar;

    private TextView disconnectingTextView;

    private List<AISBluetoothDevice> btDevices;
    private BluetoothDeviceAdapter adapter;
    private BluetoothAdapter btAdapter;
    private AISBluetoothDevice selectedDevice;

    private SharedPreferences sharedPref;

    // Initialize the handler that handles all communication with the device.
    private AISDeviceHandler aishandler = AISDeviceHandler.getInstance();
    // This variable ensures that we make only a limited number of trials to perform a first
    // discovery when we see that discovered devices have their name empty.
    private int searchOneMoreTime = 0;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // These flags are read from preferences only here. A change saved while this activity is
        // alive reaches the handler only when the activity is created again.
        aishandler.setRequireHiddenQuantity(sharedPref.getBoolean(getString(R.string.saved_see_ground_effect_amplitude),false));
        aishandler.setDisplayHiddenRawValues(sharedPref.getBoolean(getString(R.string.saved_diplay_hidden_raw_values),false));
        aishandler.setDisplayAngleValue(sharedPref.getBoolean(getString(R.string.saved_diplay_angle_value),false));
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Both receivers are registered before the Bluetooth check that may finish() early.
        // onDestroy always unregisters both, and unregistering a receiver that was never
        // registered throws.
        registerReceiver(bluetoothReceiver, filter);
        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothDiscoveryFinished, filter);

        // Check if the user has granted permission to access coarse location. We need this for
        // Bluetooth to be functional.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
        {
            Toast.makeText(this, "Location permission is needed to scan the MTCs nearby through Bluetooth.", Toast.LENGTH_LONG).show();
            // Both location permissions are requested, but onRequestPermissionsResult only looks
            // at the first result, which is coarse location.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, COARSE_FINE_LOCATION_REQUEST_CODE );
        }
        // Get default Bluetooth adapter.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // When finish() is called inside onCreate, Android goes straight to onDestroy and skips
        // onStart. So onStart can use btAdapter without a null check, but onDestroy must guard it.
        if (btAdapter == null)
        {
            // Device does not support Bluetooth. Terminate application and notice the user.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        btDevices = new ArrayList<>();

        setContentView(R.layout.activity_main);

        noDeviceHintTextView = findViewById(R.id.noDeviceHintTextView);

        disconnectingTextView = findViewById(R.id.disconnectingTextView);

        refreshButton = findViewById(R.id.refreshImageButton);
        // On refresh, clear list and restart discovery.
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // If Bluetooth is enabled.
                if (btAdapter.isEnabled())
                {
                    // Prepare ListView to be re-filled with updated Bluetooth devices.
                    noDeviceHintTextView.setVisibility(View.GONE);
                    // discoveryProgressBar and adapter are assigned later in onCreate. A click can
                    // only arrive after onCreate returns, so they are set by then.
                    refreshButton.setVisibility(View.GONE);
                    discoveryProgressBar.setVisibility(View.VISIBLE);
                    btDevices.clear();
                    adapter.notifyDataSetChanged();
                    selectedDevice = null;
                    searchOneMoreTime = 0;

                    btAdapter.startDiscovery();

                }
                // If Bluetooth is disabled, ask the user to enable it.
                else
                {
                    // Launch activity asking the user to open Bluetooth.
                    Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetoothIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
                }
            }
        });

        discoveryProgressBar = findViewById(R.id.discoveryProgressBar);

        adapter = new BluetoothDeviceAdapter(getApplicationContext(), btDevices);


        listview = findViewById(R.id.bluetoothDevicesListView);
        listview.setAdapter(adapter);
        // On click, launch activity to display the AIS.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // Unselect all and select the only one clicked.
                for (int i=0; i<adapterView.getChildCount(); i++) adapterView.getChildAt(i).setSelected(false);
                view.setSelected(true);

                // position indexes btDevices directly. This holds because the adapter was built
                // over this same list instance.
                selectedDevice = btDevices.get(position);

                // Update shared preference with this new last selected device.
                SharedPreferences.Editor editor = sharedPref.edit();
                // onBluetoothEnabled reads these two keys back to put this device first in the
                // list.
                editor.putString(getString(R.string.saved_last_opened_name), selectedDevice.getName());
                editor.putString(getString(R.string.saved_last_opened_address), selectedDevice.getAddress());
                editor.apply();

                // Start new activity to communicate with the AIS.
                Intent displayIntent = new Intent(MainActivity.this, DisplayActivity2.class);
                displayIntent.putExtra("device_address", selectedDevice.getAddress());
                // When DisplayActivity2 returns, onActivityResult closes the connection it left
                // open.
                startActivityForResult(displayIntent, REQUEST_CODE_DISPLAY);
            }
        });

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // On icon selected in the footer, open the matching activity.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.action_infos:
                        Intent infosIntent = new Intent(MainActivity.this, InfoActivity.class);
                        startActivity(infosIntent);
                        break;
                    case R.id.action_discoveries:
                        Intent discoveriesIntent = new Intent(MainActivity.this, DiscoveryViewActivity.class);
                        startActivity(discoveriesIntent);
                        break;
                    case R.id.action_display_materials:
                        Intent displaymaterialsIntent = new Intent(MainActivity.this, MaterialViewActivity.class);
                        startActivityForResult(displaymaterialsIntent, REQUEST_CODE_CHANGE_MATERIALS);
                        break;
                }
                return true;
            }
        });
    }

    // This method comes from the result of the right permission notice. If the user expressed his
    // disagreement, we just finish the application.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // An interrupted request delivers an empty grantResults. That case is treated as a denial
        // and also finishes.
        if( requestCode == COARSE_FINE_LOCATION_REQUEST_CODE)
            // If the user did not grant permission to access the coarse location, end the application.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                ;
            else finish();
    }

    // Set when the user refused to enable Bluetooth, so that we do not ask again on every start.
    private boolean mRefusedBT = false;
    @Override
    protected void onStart() {
        super.onStart();

        // Check if we have to display an error coming from the communication.
        String error = aishandler.readAndFlushError();
        if( error.compareTo("") != 0 ) Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

        // Enable Bluetooth.
        if (!btAdapter.isEnabled())
        {
            // After the user has refused once, onStart stops asking. The list is then not rebuilt
            // until Bluetooth is on.
            if(!mRefusedBT)
            {
                // Launch activity asking the user to open Bluetooth.
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetoothIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
            }
        }
        else
        {
            // Rebuilding clears everything, including devices found by an earlier discovery.
            onBluetoothEnabled();
        }

        // If this activity start and there is already a connection with the ASI, close it as we
        // come back from the display activity and we do not want to keep this connection alive.
        aishandler.closeConnection();
        // Attaching lets onError and onActionDone unlock the list once the handler reports back.
        aishandler.attach(this);
        // While the connection is still being closed, disable the device list.
        if(aishandler.getState() == AISDeviceHandler.STATE_OPENING_CONNECTION)
        {
            enDisableDeviceList(false);
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (btAdapter != null) btAdapter.cancelDiscovery();

        // Unregister broadcast listeners
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(bluetoothDiscoveryFinished);
        // This pairs with attach in onStart, so the shared handler stops calling into this
        // destroyed activity.
        aishandler.detach(this);
    }

    /**
     * Rebuilds the list. The last opened device comes first, flagged true. Bonded devices whose
     * name starts with "MTC Pro" follow. There is no de-duplication, so a last opened device that
     * is also bonded appears twice.
     */
    private void onBluetoothEnabled()
    {
        // Restore shared preference.
        String lastOpenedDeviceName = sharedPref.getString(getString(R.string.saved_last_opened_name), "");
        String lastOpenedDeviceAddress = sharedPref.getString(getString(R.string.saved_last_opened_address), "");

        // Real refresh (empty list + new listing).
        btDevices.clear();
        // Add last connected device to the refresh list to get a shortcut to the last MTC used.
        if( ! lastOpenedDeviceName.equals("") )
        {
            btDevices.add(new AISBluetoothDevice(lastOpenedDeviceName, lastOpenedDeviceAddress, true) );
        }
        // List already-paired Bluetooth devices whose name starts with MTC Pro.
        for (BluetoothDevice element : btAdapter.getBondedDevices())
        {
            // getName() returns null when the name is not yet known. Such devices are skipped.
            if(element.getName() != null && element.getName().startsWith(MTC_PRO))
            {
                btDevices.add( new AISBluetoothDevice(element.getName(), element.getAddress(), false));
            }
        }
        // The hint is only shown here, never hidden. The refresh button hides it.
        if (btDevices.size() == 0) noDeviceHintTextView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH)
        {
            if (resultCode != RESULT_OK)
            {
                // This stops onStart from asking again. The refresh button still asks.
                mRefusedBT = true;
                Toast.makeText(getApplicationContext(), "Bluetooth not enabled", Toast.LENGTH_LONG).show();
            }
            else
            {
                mRefusedBT = false;
                onBluetoothEnabled();
            }
        }
        if(requestCode == REQUEST_CODE_DISPLAY)
        {
            // Closes whatever DisplayActivity2 left open. If closing is still under way, the list
            // stays disabled until onError or onActionDone.
            if(aishandler.getState() != AISDeviceHandler.STATE_DISCONNECTED) aishandler.closeConnection();
            // Re-enable the device list unless the connection is still being closed.
            if(aishandler.getState() != AISDeviceHandler.STATE_OPENING_CONNECTION) enDisableDeviceList(true);
        }
    }

    /**
     * These callbacks are required by the listener interface. This screen only reacts to onError
     * and onActionDone.
     */
    @Override
    public void onConnected()
    {

    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint)      {   }

    @Override
    public void onNewValue(short x, short y)      {   }

    @Override
    public void onNewExpertValue(short x, short y, short ground)      {   }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude,  short ground, short hideAngle)      {   }

    @Override
    public void onNewBatteryValue(short batteryValue)      {   }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue) {   }

    @Override
    public void onMaterialChanged()     {    }

    @Override
    public void onMessage(String message)
    {
    }

    @Override
    public void onError(String message)
    {
        enDisableDeviceList(true);
    }

    @Override
    public void onActionDone(int action)
    {
        enDisableDeviceList(true);
    }

    // Disable useless views if AIS to display is being disconnected.
    private void enDisableDeviceList(boolean enable)
    {
        listview.setEnabled(enable);
        if(!enable)
        {
            listview.setVisibility(View.GONE);
            disconnectingTextView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            discoveryProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            disconnectingTextView.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
            discoveryProgressBar.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    // Listener to be notified for new devices discovered.

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Marks the first pass as having found a nameless device. The discovery-finished
                // receiver decides whether to search again.
                if(btDevice.getName() == null)
                {
                    // If a device has no name set yet, we want to have the name of this device, so
                    // search for other names.
                    if(searchOneMoreTime == 0)
                        searchOneMoreTime = 1;
                }
                else
                {
                    if(btDevice.getName().startsWith(MTC_PRO))
                    {
                        // There is no duplicate check, so a bonded or last opened device found
                        // again is listed again.
                        btDevices.add(new AISBluetoothDevice(btDevice.getName(), btDevice.getAddress(), false));
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    // Listener to be notified that a discovery has finished.
    private final BroadcastReceiver bluetoothDiscoveryFinished = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When discovery has finished
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // Some devices have empty names when first discovered, that may be activated with
                // another discovery. So perform another time a discovery if the discovered devices
                // (at least one) had no name.
                if(searchOneMoreTime == 1)
                {
                    // The second pass lists every device again.
                    btDevices.clear();
                    adapter.notifyDataSetChanged();
                    btAdapter.startDiscovery();
                    searchOneMoreTime++;
                }
                // We already performed an additional discovery, so let it finish.
                else
                {
                    // Restores the refresh button hidden when discovery started.
                    refreshButton.setVisibility(View.VISIBLE);
                    discoveryProgressBar.setVisibility(View.GONE);
                    if (btDevices.size() == 0) noDeviceHintTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
}

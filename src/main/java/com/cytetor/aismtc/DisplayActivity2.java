/*
 * Shows live readings from a device connection held by the shared AISDeviceHandler singleton,
 * using two swipeable tab pages, a side drawer of actions and a bottom bar of device commands. The
 * screen attaches itself as the handler's listener in onStart and detaches in onStop, and it opens
 * a connection to the address in the launching intent whenever the handler reports it
 * disconnected. Bottom-bar taps send hide, unhide, calibrate and sensitivity commands through the
 * handler and show a progress dialog, which onActionDone, onConnected or onError later cancel. A
 * screen receiver closes the connection when the display turns off and reopens it on unlock, while
 * system-state updates drive the drawer's battery level and a low-power warning.
 */
package com.cytetor.aismtc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class DisplayActivity2 extends AppCompatActivity implements AISDeviceHandler.AISDeviceHandlerListener {

    /**
     * Built in onCreate; fragment 0 is cast to VectorFragment when a material is added, so the
     * first page must stay a VectorFragment.
     */
    private ViewPageAdapter pagerAdapter=null;

    /**
     * The same handler instance is shared with the other screens this activity launches, so
     * connection state and settings survive across them.
     */
    private AISDeviceHandler aishandler=AISDeviceHandler.getInstance();
    /**
     * Read from the handler on each onStart, so it is null until the first start; the add-material
     * and hide actions use it.
     */
    private DataProcessor dataProcessor;

    /**
     * Request codes for the child screens; onActivityResult treats them all the same and reacts
     * only to the result code.
     */
    private static final int REQUEST_CODE_CHANGE_MATERIALS=0;
    private static final int ADD_DISCOVERY_REQUEST_CODE=1;
    private static final int REQUEST_CODE_CONFIGURATION=2;
    private static final int VIEW_DISCOVERIES_REQUEST_CODE=3;

    private BottomNavigationView bottomNavigationView;
    private ProgressDialog progress;
    /**
     * Taken from the "device_address" extra. When it is null, openConnection closes the screen
     * instead of connecting.
     */
    private String mAddress=null;
    /**
     * Index chosen in the sensitivity dialog; 0, 1 and 2 match the order of sensitivities and the
     * icon cases in updateSensitivityIcon.
     */
    private int mSelected=0;
    private String[] sensitivities = {"High","Medium","Low"};
    private ListView mDrawerList;
    private DisplayNavigationDrawerAdapter mDrawerAdapter;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Angle relative to the handler's reference, wrapped into -180..180 and passed to
     * MaterialAddActivity after a delay.
     */
    private float scaledangle;
    private Handler mHandler=new Handler();
    private View unHideMenuItem;
    private View hideMenuItem;
    private View sensitivityItem;
    private BroadcastReceiver mScreenReceiver =null;
    private Toast batteryToast;
    /**
     * Set by a fresh back-key press, so that only a release which follows its own press in this
     * window acts.
     */
    private boolean mTrackingBack=false;
    /**
     * Previous battery reading and the number of identical readings in a row, used for the
     * low-power warning in onNewSystemState.
     */
    private int oldBatteryValue=0;
    private int sameBatteryValueCount=0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display);

        //keep screen ON while activity is active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Both drawer callbacks invalidate the menu, which runs onCreateOptionsMenu again and
        // refreshes the bottom-bar icons while connected.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        ActionBar actionBar=getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        Intent mainIntent=getIntent();
        // May be null when the launcher left out the extra; the null case is handled in
        // openConnection.
        mAddress=mainIntent.getStringExtra("device_address");

        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity instance.
        registerLockUnlockBroadcastReceiver();


        pagerAdapter=new ViewPageAdapter(getSupportFragmentManager());
        final CustomViewPager pager=findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        final TabLayout tabLayout=findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);

        // Gives tab 0 a pie-chart icon and tab 1 a size-sort icon.
        for(int i=0;i<tabLayout.getTabCount();i++){
            int resid=-1;
            switch (i){
                case 0: resid=R.drawable.piechart;break;
                case 1: resid=R.drawable.ic_action_sort_by_size;break;
            }
            TabLayout.Tab navTab=tabLayout.getTabAt(i);
            if(navTab!=null){
                navTab.setIcon(resid);
            }
        }

        // Keeps the selected tab in step when the user swipes between pages; the other two
        // callbacks do nothing.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                TabLayout.Tab navTab=tabLayout.getTabAt(position);
                if(navTab!=null){
                    navTab.select();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }
        });


        mDrawerAdapter=new DisplayNavigationDrawerAdapter(getApplicationContext());

        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The previously selected row is cleared first so only one row stays highlighted.
                // The battery row is never marked selected.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setSelected(false);
                }

                if(position!=DisplayNavigationDrawerAdapter.BATTERY_INDEX) {
                    view.setSelected(true);
                }

                switch (position){
                    case DisplayNavigationDrawerAdapter.BIPPERMUTE_INDEX:
                        // The mute toggle goes to the device only when the firmware version is
                        // above this threshold; the row's icon and label are then refreshed from
                        // the new state.
                        if (AISDeviceHandler.getFirmwareVersion() > 0x124) {
                            aishandler.changeBipperMuted();
                            updateBipperMuteIcon(view);
                        } else {
                            finish();
                        }
                        break;
                    case DisplayNavigationDrawerAdapter.EXIT_INDEX:
                        finish();
                        break;
                    case DisplayNavigationDrawerAdapter.ADD_DISCOVERY_INDEX:
                        // Each child screen is opened with the drawer closed first, so the drawer
                        // is not open behind it when the user returns.
                        if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
                            mDrawerLayout.closeDrawer(mDrawerList);
                        }
                        Intent discoveryAddIntent=new Intent(DisplayActivity2.this,DiscoveryAddActivity.class);
                        startActivityForResult(discoveryAddIntent, ADD_DISCOVERY_REQUEST_CODE);
                        break;

                    case DisplayNavigationDrawerAdapter.VIEW_DISCOVERIES_INDEX:
                        if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
                            mDrawerLayout.closeDrawer(mDrawerList);
                        }
                        Intent discoveryViewIntent=new Intent(DisplayActivity2.this,DiscoveryViewActivity.class);
                        startActivityForResult(discoveryViewIntent, VIEW_DISCOVERIES_REQUEST_CODE);
                        break;
                    case DisplayNavigationDrawerAdapter.CONFIGURATION_INDEX:
                        if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
                            mDrawerLayout.closeDrawer(mDrawerList);
                        }
                        Intent configureIntent=new Intent(DisplayActivity2.this,ConfigurationChoiceActivity.class);
                        startActivityForResult(configureIntent, REQUEST_CODE_CONFIGURATION);
                        break;
                    case DisplayNavigationDrawerAdapter.MATERIALS_INDEX:
                        if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
                            mDrawerLayout.closeDrawer(mDrawerList);
                        }
                        Intent changeMaterialsIntent=new Intent(DisplayActivity2.this,MaterialViewActivity.class);
                        startActivityForResult(changeMaterialsIntent, REQUEST_CODE_CHANGE_MATERIALS);
                        break;
                }
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        progress=new ProgressDialog(DisplayActivity2.this);

        bottomNavigationView=findViewById(R.id.bottom_navigation_display);
        // The menu view is the bottom bar's first child; item views are looked up inside it by
        // menu id to change their visibility.
        BottomNavigationMenuView bottomNavigationMenuView=(BottomNavigationMenuView)bottomNavigationView.getChildAt(0);
        hideMenuItem=bottomNavigationMenuView.findViewById(R.id.action_hide);
        unHideMenuItem=bottomNavigationMenuView.findViewById(R.id.action_unhide);
        sensitivityItem=bottomNavigationMenuView.findViewById(R.id.action_sensitivity);

        // Bottom items are shown only while the drawer is closed; when they are shown, hide mode
        // and the sensitivity icon are applied straight away from the handler's state.
        if(!mDrawerLayout.isDrawerOpen(mDrawerList)) {
            bottomNavigationMenuView.findViewById(R.id.action_add_material).setVisibility(View.VISIBLE);

            bottomNavigationMenuView.findViewById(R.id.action_hide).setVisibility(View.VISIBLE);
            bottomNavigationMenuView.findViewById(R.id.action_unhide).setVisibility(View.VISIBLE);

            bottomNavigationMenuView.findViewById(R.id.action_calibrate).setVisibility(View.VISIBLE);

            bottomNavigationMenuView.findViewById(R.id.action_sensitivity).setVisibility(View.VISIBLE);

            updateHideMode();
            updateSensitivityIcon();
        } else {
            bottomNavigationMenuView.findViewById(R.id.action_add_material).setVisibility(View.GONE);

            bottomNavigationMenuView.findViewById(R.id.action_hide).setVisibility(View.GONE);
            bottomNavigationMenuView.findViewById(R.id.action_unhide).setVisibility(View.GONE);

            bottomNavigationMenuView.findViewById(R.id.action_calibrate).setVisibility(View.GONE);

            bottomNavigationMenuView.findViewById(R.id.action_sensitivity).setVisibility(View.GONE);
        }

        BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_add_material:
                        //Visual feedback
                        float angle=dataProcessor.getAngle();
                        // Wraps the difference back into range once. For example, angle 350 with
                        // reference 10 gives 340, which becomes -180 + 160 = -20; angle 5 with
                        // reference 200 gives -195, which becomes 180 - 15 = 165.
                        scaledangle=angle-aishandler.getAngleRefDegree();
                        if(scaledangle>180){
                            scaledangle=-180+(scaledangle-180);
                        }
                        if(scaledangle<-180){
                            scaledangle=180-(-180-scaledangle);
                        }
                        ((VectorFragment)pagerAdapter.getRegisteredFragment(0)).PrepareAddMaterial(angle);
                        // The first page shows the add-material state for 500 ms before the add
                        // screen opens. The runnable reads the field scaledangle when it runs, not
                        // when it is posted.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((VectorFragment)pagerAdapter.getRegisteredFragment(0)).PrepareAddMaterialDone();
                                Intent intent=new Intent(DisplayActivity2.this,MaterialAddActivity.class);
                                intent.putExtra("angle",scaledangle);
                                startActivityForResult(intent, REQUEST_CODE_CHANGE_MATERIALS);
                            }
                        },500);

                        break;
                    case R.id.action_hide:
                        // Hiding stores the current point from the data processor; unhiding passes
                        // null and only swaps the buttons back.
                        aishandler.setHideState(true, dataProcessor.getPoint());
                        setHideGraphics(true);
                        break;
                    case R.id.action_unhide:
                        aishandler.setHideState(false,null);
                        setHideGraphics(false);
                        break;
                    case R.id.action_calibrate:
                        // The progress dialog stays up until onActionDone reports the calibration
                        // or onError closes the screen.
                        aishandler.setAction(AISDeviceHandler.ACTION_DO_CALIBRATION);
                        progress.setMessage(getString(R.string.calibrating));
                        progress.show();
                        break;
                    case R.id.action_sensitivity:
                        // Sensitivity cannot be changed while hidden; the item itself is also
                        // removed in that state by updateSensitivityIcon.
                        if (!aishandler.getHideStatus()) {
                            AlertDialog.Builder alertbox = new AlertDialog.Builder(DisplayActivity2.this);
                            alertbox.setTitle(getString(R.string.sensitivity));
                            mSelected = aishandler.getSensitivity();
                            alertbox.setSingleChoiceItems(sensitivities, mSelected, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mSelected = which;
                                    // Picking the value that is already active just closes the
                                    // dialog, so no command is sent and no progress is shown.
                                    if (mSelected != aishandler.getSensitivity()) {
                                        aishandler.setSensitivity(mSelected);
                                        progress.setMessage(getString(R.string.setting_sensitivity));
                                        progress.show();
                                    }
                                    dialog.cancel();
                                }
                            });
                            alertbox.create().show();
                        }
                        break;

                }

                // Returning true marks every tap as handled, whichever item it was.
                return true;
            }

        });

        // Makes the group's items non-checkable so that no bottom item stays highlighted as
        // selected after a tap.
        bottomNavigationView.getMenu().setGroupCheckable(0, false, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        unregisterLockUnlockBroadcastReceiver();
    }

    private void registerLockUnlockBroadcastReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // An intent without an action is ignored.
                if (action == null) {
                    return;
                }
                // The connection is closed whenever the screen turns off and reopened only on
                // unlock, while this screen is started; a stopped one reopens it in onStart, once
                // attached. SCREEN_ON is received but ignored, so the connection stays closed on
                // the lock screen.
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    if (aishandler.getState() != AISDeviceHandler.STATE_DISCONNECTED) {
                        aishandler.closeConnectionForPause();
                    }
                } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    if (aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED
                            && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        openConnection();
                    }
                }
            }
        };

        // Registered on the application context, so unregistering must also use the application
        // context, as the method below does.
        getApplicationContext().registerReceiver(mScreenReceiver, intentFilter);
    }

    private void unregisterLockUnlockBroadcastReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here.
            getApplicationContext().unregisterReceiver(mScreenReceiver);
        } catch (final IllegalArgumentException e) {
            // if no receiver was registered
            mScreenReceiver=null;
        }
    }

    private void updateSensitivityIcon(){
        // Null when the layout has no sensitivity item; nothing is updated then.
        if(sensitivityItem==null){
            return;
        }
        if(!aishandler.getHideStatus()){
            // Sensitivity 0 shows the high icon, 1 the mid icon and 2 the low icon; any other
            // value leaves the icon unchanged.
            switch (aishandler.getSensitivity()){
                case 0:
                    bottomNavigationView.getMenu().findItem(R.id.action_sensitivity).setIcon(getResources().getDrawable(R.drawable.ic_action_cast_high));
                    break;
                case 1:
                    bottomNavigationView.getMenu().findItem(R.id.action_sensitivity).setIcon(getResources().getDrawable(R.drawable.ic_action_cast_mid));
                    break;
                case 2:
                    bottomNavigationView.getMenu().findItem(R.id.action_sensitivity).setIcon(getResources().getDrawable(R.drawable.ic_action_cast_low));
                    break;
            }
            // setIcon re-initialises every bottom item as visible; hide mode is applied again.
            updateHideMode();
            sensitivityItem.setVisibility(View.VISIBLE);
        } else {
            // While hidden, the sensitivity item is removed and the hide and unhide items keep
            // their current visibility.
            sensitivityItem.setVisibility(View.GONE);
        }
        // Applied again after every visibility change on the bottom bar, as setHideGraphics also
        // does.
        BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);
    }

    private void  updateBipperMuteIcon(View bipperMuteItem) {
        if (bipperMuteItem == null) {
            return;
        }
        if(AISDeviceHandler.getFirmwareVersion() > 0x124){
            // The row view holds an icon and a name; the label names the action the next tap will
            // do, so a muted device reads "unmute".
            ImageView icon=bipperMuteItem.findViewById(R.id.menuImageView);
            TextView name=bipperMuteItem.findViewById(R.id.menuNameTextView);

            if(aishandler.getBipperMuted()){
                icon.setImageResource(R.drawable.ic_action_volume_muted);
                name.setText(R.string.action_bipperunmute);
            } else {
                icon.setImageResource(R.drawable.ic_action_volume_on);
                name.setText(R.string.action_bippermute);
            }
        }
    }

    private void updateHideMode(){
        // Brings the hide and unhide buttons in line with the handler's current hide status.
        setHideGraphics(aishandler.getHideStatus());
    }

    @Override
    protected void onStart(){
        super.onStart();
        dataProcessor=aishandler.dataProcessor;
        // Attaching first means a connection opened next reports its callbacks to this screen.
        aishandler.attach(this);

        if(aishandler.getState() == AISDeviceHandler.STATE_DISCONNECTED){
            openConnection();
        }
    }

    private void openConnection(){
        if(mAddress==null){
            // With no address there is nothing to connect to, so any progress dialog is cancelled
            // and the screen closes.
            progress.cancel();
            finish();
            return;
        }

        aishandler.openConnection(mAddress);

        progress.setMessage("Opening connection...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    protected void onStop(){
        super.onStop();
        aishandler.detach(this);
    }

    /**
     * The drawer toggle's invalidation runs this again, refreshing the bottom icons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Icons are refreshed only while connected, because sensitivity and hide status come from
        // the device.
        if(aishandler!=null && aishandler.getState() == AISDeviceHandler.STATE_CONNECTED) {
            updateSensitivityIcon();
            updateHideMode();
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void setHideGraphics(boolean hide){
        // Both item views must have been found in onCreate; otherwise the bar is left as it is.
        if(unHideMenuItem==null){
            return;
        }
        if(hideMenuItem==null){
            return;
        }

        BottomNavigationMenuView bottomNavigationMenuView=(BottomNavigationMenuView)bottomNavigationView.getChildAt(0);

        // Exactly one of hide and unhide is visible at a time: unhide while hidden, hide
        // otherwise.
        if(hide){
            bottomNavigationMenuView.findViewById(R.id.action_hide).setVisibility(View.GONE);
            bottomNavigationMenuView.findViewById(R.id.action_unhide).setVisibility(View.VISIBLE);
        } else {
            bottomNavigationMenuView.findViewById(R.id.action_hide).setVisibility(View.VISIBLE);
            bottomNavigationMenuView.findViewById(R.id.action_unhide).setVisibility(View.GONE);
        }

        BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Lets the drawer toggle open or close the drawer when the home button is tapped.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnected(){
        progress.cancel();
        updateSensitivityIcon();
        updateHideMode();
        // A fresh adapter is built and set, so the drawer rows are created again once the
        // connection is open.
        mDrawerAdapter=new DisplayNavigationDrawerAdapter(getApplicationContext());
        mDrawerList.setAdapter(mDrawerAdapter);
    }

    @Override
    public void onMaterialChanged() {

    }

    @Override
    public void onError(String message){
        progress.cancel();
        // Sets -1 as this screen's result before it closes; onActivityResult in this class treats
        // -1 from a child as an error.
        setResult(-1);
        finish();
    }

    @Override
    public void onNewValue(short x, short y) {

    }

    @Override
    public void onNewExpertValue(short x, short y, short ground){

    }

    @Override
    public void onMessage(String message){
        // Replaces the text of the progress dialog without changing whether it is showing.
        progress.setMessage(message);
    }

    @Override
    public void onActionDone(int action){
        // The progress dialog is cancelled for every action code, including ones that show no
        // toast.
        progress.cancel();
        // The three sensitivity codes all report a completed sensitivity change.
        switch(action){
            case AISDeviceHandler.ACTION_DO_CALIBRATION:
                Toast.makeText(getApplicationContext(),"Calibrated",Toast.LENGTH_SHORT).show();
                break;
            case AISDeviceHandler.ACTION_SET_SENSITIVITY_0:
            case AISDeviceHandler.ACTION_SET_SENSITIVITY_1:
            case AISDeviceHandler.ACTION_SET_SENSITIVITY_2:
                Toast.makeText(getApplicationContext(),"Sensitivity set",Toast.LENGTH_SHORT).show();
                updateSensitivityIcon();
                break;
            default:break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen that ends with -1 makes this screen end the same way, so the result
        // travels back through each screen that uses this check.
        if(resultCode==-1){
            onError("");
        } else {
            //If the drawer is open then close
            if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewHideStatus(boolean hidden, PointF hiddenPoint) {
        // Hide status is applied first, then the sensitivity item, which is removed while hidden.
        updateHideMode();
        updateSensitivityIcon();
    }

    @Override
    public void onTemperatureCompensationValue(short temperatureValue) {

    }

    @Override
    public void onNewBatteryValue(short batteryValue) {
        updateBatteryView(batteryValue);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A repeat of a held key is not consumed here and goes to the default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                mTrackingBack = true;
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP && mTrackingBack && !event.isCanceled()) {
                mTrackingBack = false;
                // The first back press closes an open drawer; with the drawer closed, the user is
                // asked to confirm before the screen closes.
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                    alertbox.setMessage(getString(R.string.connection_will_be_closed));
                    alertbox.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alertbox.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertbox.create().show();
                }
                // Both the press and the release are consumed, so the default back handling never
                // finishes the activity directly.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void updateBatteryView(short batteryMilliVolts){
        // linear scale starting at 15800 with a span of 3200
        float battLevel=(short)(batteryMilliVolts-15800)/3200f*100;
        mDrawerAdapter.setBatteryLevel(battLevel);
    }

    @Override
    public void onNewSystemState(short x, short y, short driftx, short drifty, short battery, short amplitude, short ground, short hideAngle){
        // Low-power warning: a reading equal to the previous one, taken while the processor is not
        // saturated and at least one of x, y, drift x or drift y is non-zero, adds one
        // to the count. A different reading resets it. After 20 such repeats the toast is shown on
        // every update until the reading changes.
        if(sameBatteryValueCount>=20){
            if(batteryToast==null){
                batteryToast=Toast.makeText(getApplicationContext(),"Low power, please replace batteries",Toast.LENGTH_SHORT);
            }
            // The toast is shown again only when it is not already on screen, so updates that
            // arrive while it is showing do not stack copies.
            if(!batteryToast.getView().isShown()) {
                batteryToast.show();
            }
            // Only a change of reading clears the count; until then the warning stays active.
            if(oldBatteryValue!=battery){
                sameBatteryValueCount=0;
            }
        }else if(!aishandler.dataProcessor.isSaturated() && (x!=0 || y!=0 || driftx!=0 || drifty!=0)) {
            if (oldBatteryValue == battery) {
                sameBatteryValueCount++;
            } else {
                sameBatteryValueCount = 0;
            }
        }
        // Always stored, so the next update compares against this reading even when it was not
        // counted.
        oldBatteryValue=battery;
        // The drawer's battery level is updated only from readings taken while the processor is
        // not saturated.
        if(!aishandler.dataProcessor.isSaturated()) {
            updateBatteryView(battery);
        }
    }

}

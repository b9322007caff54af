/*
 * Hosts the signed-in home screen: a tab pager with a camera list and a record list, and a route
 * from list selections into video playback. A selected camera or record goes to a player fragment
 * embedded in the layout if there is one, and otherwise to PlayerActivity, started for a result. A
 * push notification sets the pending-notification fields and posts a delayed task. That task
 * checks authorization, then launches the player for the notified camera or refreshes the current
 * list. onResume skips its own authorization check while a notification is pending, so the delayed
 * task decides between playback and login. Every login redirect copies the stored notification
 * action and extras so the notification survives sign-in.
 */
package com.tellelin.android.home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.filters.FilterActivity;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.login.LoginActivity;
import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.notifications.FCMHelper;
import com.tellelin.android.notifications.VPMessagingService;
import com.tellelin.android.player.PlayerActivity;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.settings.SettingsActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * Implements the user, filter, record-list and camera-list callbacks itself, so the fragments and
 * managers report straight back to this activity.
 */
public class HomeActivity extends AppCompatActivity implements UserChangedListener, FilterManager.FilterInitListener, RecordListFragment.RecordListFragmentListener, CameraListFragment.CameraListFragmentListener {
    public static final String TAG_LOGS = HomeActivity.class.getSimpleName();

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private RecordListFragment recordListFragment;
    private CameraListFragment cameraListFragment;
    private UserManager userManager;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private AuthStateManager mAuthStateManager;
    private LinearLayout mLayout;
    /**
     * Position of the tab last chosen by the user (0 cameras, 1 records); setupCurrentListFragment
     * reads it to decide which list to reload.
     */
    private int selectedTab = 0;

    /**
     * Set to false by launchPlayerActivity and back to true only when the player returns
     * ACTIVITY_RESULT_MEMORY_RELEASED.
     */
    private boolean isSafeToStartPlayer = true;

    /**
     * Notification id parsed from the intent action; processNotification needs it to be positive
     * and uses it to cancel the shown notification.
     */
    private long notifId;
    /**
     * Both pending values fall back to -1 when the notification extras lack the key.
     */
    private long pendingNotifCameraId;
    private long pendingNotifDate;
    /**
     * True from handleIntentForNotification until the notification is consumed; while true,
     * onResume does no authorization check or list refresh.
     */
    private boolean isNotificationPending = false;
    /**
     * Handler bound to the thread that builds the activity, so processNotification runs there
     * after the posted delay.
     */
    private final Handler mNotifHandler = new Handler();
    private final Runnable mNotifRunnable = new Runnable() {
        @Override
        public void run() {
            processNotification();
        }
    };

    @Override
    public void onCameraSelected(CameraTO camera) {

        // Users who are only VSP admins get an indefinite snackbar instead of playback; a tab
        // change, a non-empty list or onPause dismisses it.
        if(userManager.isUserVSPAdminOnly()){
            currentSnackbar = Snackbar.make(mLayout,R.string.no_rights_for_viewing_images, Snackbar.LENGTH_INDEFINITE);
            currentSnackbar.show();
        }else {

            // A non-null fragment that is in the layout means a two-pane layout, so the camera
            // plays in place without a new activity.
            PlayerFragment playerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.playerFragment);
            if (playerFragment != null && playerFragment.isInLayout()) {
                playerFragment.initializePlayer(camera.getCameraId());
            } else {
                Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);
                intent.putExtra(PlayerActivity.BUNDLE_TAG_CAMERA_ID, camera.getCameraId());
                intent.putExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE, Csts.MediaType.CAMERA);
                // REORDER_TO_FRONT brings an existing PlayerActivity forward instead of stacking a
                // second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                launchPlayerActivity(intent);
            }
        }

    }
    @Override
    public void onRecordSelected(RecordTO recordTO) {

        // Same two-pane check as for cameras, but the whole RecordTO is passed, since a record
        // needs more than an id.
        PlayerFragment playerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.playerFragment);


        if (playerFragment != null && playerFragment.isInLayout()) {
            playerFragment.initializePlayer(recordTO);
        } else {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra(PlayerActivity.BUNDLE_TAG_RECORDDTO, recordTO);
            intent.putExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE, Csts.MediaType.RECORD);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            launchPlayerActivity(intent);
        }
    }

    /**
     * Creates the record list fragment on first use and reloads it for the given customer ids,
     * normally filterManager.getAllSelectedIds().
     */
    private void setupRecordListFragment( List<Long> selectedCustomersIdsList){
        if (recordListFragment == null)
            recordListFragment = RecordListFragment.newInstance(this);

        recordListFragment.initFragment(selectedCustomersIdsList);
    }

    /**
     * Creates the camera list fragment on first use, then reloads it.
     */
    private void setupCameraListFragment(){
        if (cameraListFragment == null)
            cameraListFragment = CameraListFragment.newInstance(this);

        cameraListFragment.initFragment();
    }

    /**
     * Feeds the pager from the activity's own fragment fields, so the tabs and the setup methods
     * share the same fragment instances.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the camera list and 1 the record list, each made lazily if the setup
            // methods have not made it yet.
            switch (position) {
                case 0:
                    if (cameraListFragment == null)
                        cameraListFragment = CameraListFragment.newInstance(HomeActivity.this);

                    return cameraListFragment;
                case 1:
                    if ( recordListFragment == null )
                        recordListFragment = RecordListFragment.newInstance(HomeActivity.this);

                    return recordListFragment;
            }
            // Positions outside 0 and 1 get a blank fragment.
            return new Fragment();
        }

        @Override
        public int getCount() {
            // Only users who are neither live-viewer-only nor VSP-admin-only see the record page;
            // for example a live-viewer-only user gets a count of 1, so only the camera tab
            // exists.
            boolean isManagementUser = !(userManager.isUserLiveViewerOnly() || userManager.isUserVSPAdminOnly());

            return isManagementUser ? 2 : 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onCreate");
        // Passing null instead of savedInstanceState means the framework restores no saved state,
        // so the pager fragments are built fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        mLayout = (LinearLayout) findViewById(R.id.container);
        userManager = UserManager.getInstance(getApplicationContext());
        // The filter manager must be set before any list setup, because every list reload reads
        // the selected ids from it.
        filterManager = FilterManager.getInstance(getApplicationContext());
        mAuthStateManager = AuthStateManager.getInstance(this);

        FCMHelper.checkIfPlayServicesAreAvailable(this);
        FCMHelper.createNotificationChannels(this);

        //Check if user was redirected to HomeActivity from a push Notification
        Bundle extras = getIntent().getExtras();
        // On the notification path the user fetch waits for processNotification; otherwise it
        // starts now and answers through onUserInfoUpdated or onUserInfoUnavailable.
        if(extras != null && extras.getBoolean(VPMessagingService.IS_PUSH_NOTIFICATION)){
            //if the app is started by clicking on a push notification
            pushNotificationBundle = extras;

            if(getIntent() != null && getIntent().getAction() != null){
                try {
                    pushNotificationIntentAction = getIntent().getAction();
                    // The intent action carries the notification id as text, so an action of "42"
                    // gives id 42; a non-numeric action throws, is logged and leaves no pending
                    // notification.
                    long notifId = Long.valueOf(pushNotificationIntentAction);
                    handleIntentForNotification(notifId, extras, 1000);
                } catch (NumberFormatException e) {
                    Log.e(TAG_LOGS, e.getLocalizedMessage(), e);
                }
            }

        }else{
            userManager.retrieveCurrentUser(this);
        }

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            // A branding flag picks either a full background image with an empty title, or the
            // launcher icon shown beside the title.
            if(getResources().getBoolean(R.bool.wl_using_full_actionbar_background)){
                getSupportActionBar().setTitle("");
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

            }else{
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_launcher_bar);
            }

        }


        // view pager
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        // The adapter must be on the pager before setupWithViewPager so the tab layout builds one
        // tab per page.
        mViewPager = (ViewPager) findViewById(R.id.homeViewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // tabs
        mTabLayout = (TabLayout) findViewById(R.id.homeTabLayout);
        mTabLayout.setupWithViewPager(mViewPager);
        // Tab 1 exists only when getCount returned 2, which is why its icon depends on the same
        // role test.
        mTabLayout.getTabAt(0).setIcon(R.drawable.camera_tab);

        if(!userManager.isUserLiveViewerOnly() && !userManager.isUserVSPAdminOnly()){
            mTabLayout.getTabAt(1).setIcon(R.drawable.record_tab);
        }

        // With a single page the tab strip is hidden; the camera list is still shown.
        if(userManager.isUserLiveViewerOnly() || userManager.isUserVSPAdminOnly()){
            mTabLayout.setVisibility(View.GONE);
        }else{
            mTabLayout.setVisibility(View.VISIBLE);
        }

        // Refreshes the page count after the role-based tab setup.
        mSectionsPagerAdapter.notifyDataSetChanged();

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Besides turning the page, clears any snackbar and loads the newly selected list
                // only if it is not showing yet.
                mViewPager.setCurrentItem(tab.getPosition());
                if(currentSnackbar != null)
                    currentSnackbar.dismiss();

                selectedTab = tab.getPosition();
                if(selectedTab == 0){
                    if(cameraListFragment != null && !cameraListFragment.isListDisplayed())
                        setupCameraListFragment();

                    // Stops the other list's background loading; choosing tab 1, for example,
                    // loads records for the selected ids and cancels camera tasks.
                    if(recordListFragment != null)
                        recordListFragment.cancelAsyncTasks();
                }else {
                    if(recordListFragment != null && !recordListFragment.isListDisplayed())
                        setupRecordListFragment(filterManager.getAllSelectedIds());

                    if(cameraListFragment != null)
                        cameraListFragment.cancelAsyncTasks();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /******************************************* RequestCodes ***************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100: filter screen, 101: player screen
        if (resultCode == RESULT_OK && requestCode == Csts.FILTER_ACTIVITY_RESULT_CODE) {
            // After the filter screen returns OK both lists reload, so the hidden tab is current
            // too once it is opened.
            setupCameraListFragment();
            setupRecordListFragment(filterManager.getAllSelectedIds());

        }else if(resultCode == Csts.ACTIVITY_RESULT_MEMORY_RELEASED && requestCode == Csts.PLAYER_ACTIVITY_RESULT_CODE){
            // The player reports it has released its memory; a notification that arrived while it
            // ran can now open a new player.
            isSafeToStartPlayer = true;
            activatePlayerFragmentFromNotification();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Settings opens without a result; the filter screen is started for a result so
        // onActivityResult can reload the lists.
        switch (id){
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_filter:
                startActivityForResult(new Intent(this, FilterActivity.class), Csts.FILTER_ACTIVITY_RESULT_CODE);
                return true;
            default:
                return false;
        }

    }
/************************************ Listeners **********************************************/
    @Override
    public void onUserInfoUnavailable(int resId) {
        // resId is a string resource with the error to show.
        Log.d(TAG_LOGS, "HomeActivity can't retrieve the info of the user");
        Toast.makeText(HomeActivity.this, resId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUserInfoUpdated() {
        Log.d(TAG_LOGS, "HomeActivity was notified that the current user was changed");

        // Role test matching getCount, so visibility, page count and tab icons stay consistent
        // when the user's roles change.
        boolean isManagementUser = !(userManager.isUserLiveViewerOnly() || userManager.isUserVSPAdminOnly());
        if( isManagementUser ){
            mTabLayout.setVisibility(View.VISIBLE);
        }else{
            mTabLayout.setVisibility(View.GONE);
        }

        // Must run before getTabAt(1), because the record tab appears only after the adapter
        // reports its new count.
        mSectionsPagerAdapter.notifyDataSetChanged();
        mTabLayout.getTabAt(0).setIcon(R.drawable.camera_tab);
        if(!userManager.isUserLiveViewerOnly() && !userManager.isUserVSPAdminOnly()){
            mTabLayout.getTabAt(1).setIcon(R.drawable.record_tab);
        }

        // A super operator with no customer selected (-1) first gets a default filter;
        // onFilterInitiated then loads the list.
        if(userManager.isUserInRoleSuperOperator() && filterManager.getSelectedCustomerId() == -1){
            filterManager.initFilterForSuperOperator(this);
        }else{
            setupCurrentListFragment(filterManager.getAllSelectedIds());
        }
    }

    /***********************************  Push Notif  *************************************/
    private Bundle pushNotificationBundle;
    private String pushNotificationIntentAction;

    /**
     * Builds an AppAuth service on the application context using the library's default HTTP
     * connection builder.
     */
    private AuthorizationService createAuthService() {
        AppAuthConfiguration configuration = new AppAuthConfiguration.Builder()
                .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                .build();
        return new AuthorizationService(getApplicationContext(), configuration);
    }

    /**
     * Set the pending notification and start a counter to call processNotification
     *
     * @param notifId id of the notification
     * @param bundle extras of the notification
     * @param timeout delay in milliseconds before processing
     */
    private void handleIntentForNotification(long notifId, Bundle bundle, int timeout) {
        // Records the notification so onResume stays out of the way until the delayed
        // processNotification handles it.
        isNotificationPending = true;
        pendingNotifCameraId = bundle.getLong(VPMessagingService.CAMERA_ID_KEY, -1);
        pendingNotifDate = bundle.getLong(VPMessagingService.EVENT_DATE_MS, -1);
        this.notifId = notifId;
        // onCreate posts with 1000 ms and onNewIntent with 100 ms, giving the activity time to
        // finish starting.
        mNotifHandler.postDelayed(mNotifRunnable, timeout);
        Log.d(TAG_LOGS, String.format("Pending Notification %s with cameraId : %s and date : %s", this.notifId, pendingNotifCameraId, pendingNotifDate));
    }

    /**
     * Transform the pending notification into an intent. Ensure we are authenticated, if
     * not, redirect to login.
     */
    private void processNotification() {
        Log.d(TAG_LOGS, "processNotification");
        // Playback needs a token and a service configuration; missing either sends the user to
        // login with the notification data.
        if(mAuthStateManager.getCurrent().isAuthorized()) {
            Log.d(TAG_LOGS, "mAuthStateManager isAuthorized = true");
            if(mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() != null) {
                if(isNotificationPending) {
                    // Both ids must be positive; a notification without a camera id keeps the -1
                    // default and only refreshes the current list.
                    if(pendingNotifCameraId > 0 && notifId > 0) {
                        Log.d(TAG_LOGS, "activatePlayerFragmentFromNotification");
                        activatePlayerFragmentFromNotification();
                        //Dismiss the notification
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notification was posted under the parsed id, so the id narrowed to
                        // int removes it from the tray.
                        manager.cancel((int)notifId);
                    }else { // did not receive notification with cameraId
                        Log.d(TAG_LOGS, "setupCurrentListFragment");
                        setupCurrentListFragment(filterManager.getAllSelectedIds());
                        // Cleared here only on the no-camera path;
                        // activatePlayerFragmentFromNotification clears it on the other.
                        isNotificationPending = false;
                    }
                }
                //check for user changes
                userManager.retrieveCurrentUser(this);
            }
            else {  // authState has no auth config
                Log.d(TAG_LOGS, "mAuthStateManager isAuthorized = false - go to LoginActivity");
                Intent goToLogin = new Intent(this, LoginActivity.class);

                //add these in case user click on push notification
                if(pushNotificationIntentAction != null)
                    goToLogin.setAction(pushNotificationIntentAction);

                if(pushNotificationBundle != null)
                    goToLogin.putExtras(pushNotificationBundle);

                // The stored action and extras let LoginActivity hand the notification on; finish
                // removes this screen.
                startActivity(goToLogin);
                finish();
            }
        }else {
            Log.d(TAG_LOGS, "mAuthStateManager isAuthorized = false - go to LoginActivity");
            Intent goToLogin = new Intent(this, LoginActivity.class);

            //add these in case user click on push notification
            if(pushNotificationIntentAction != null)
                goToLogin.setAction(pushNotificationIntentAction);

            if(pushNotificationBundle != null)
                goToLogin.putExtras(pushNotificationBundle);

            startActivity(goToLogin);
            finish();
        }
    }

    /**
     * Launch a new instance of the Player Activity and show the player if a notification is pending.
     */
    private void activatePlayerFragmentFromNotification() {
        // Does nothing but clear the flag when no notification is pending, which is the case when
        // the player returns without one.
        if(isNotificationPending) {
            Log.d(TAG_LOGS, "activatePlayerFragmentFromNotification: cameraId = " + pendingNotifCameraId);

            final Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);
            intent.putExtra(VPMessagingService.IS_PUSH_NOTIFICATION, true);
            intent.putExtra(PlayerActivity.BUNDLE_TAG_CAMERA_ID, pendingNotifCameraId);
            intent.putExtra(VPMessagingService.EVENT_DATE_MS, pendingNotifDate);
            // A date of 0 opens the live camera and any other value an event; a missing date, read
            // as -1, therefore selects EVENT.
            intent.putExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE, pendingNotifDate == 0 ? Csts.MediaType.CAMERA : Csts.MediaType.EVENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // launch the player after a short delay
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    launchPlayerActivity(intent);
                }
            }, 1000);

        }
        // Cleared even when nothing was pending, so each notification launches at most one player.
        isNotificationPending = false;
    }


    /******************************************************************************/

    private void setupCurrentListFragment(List<Long> selectedCustomersIdsList){
        // Reloads only the list on the tab last chosen by the user.
        if(selectedTab == 0){
            setupCameraListFragment();
        }else{
            setupRecordListFragment(selectedCustomersIdsList);
        }
    }

    private Snackbar currentSnackbar;
    private FilterManager filterManager;
    @Override
    public void onFilterInitiated() {
        // Runs after initFilterForSuperOperator has picked a default customer; the snackbar tells
        // the user the list is filtered by that customer.
        Log.d(TAG_LOGS, "onFilterInitiated");
        setupCurrentListFragment(filterManager.getAllSelectedIds());
        String selectedCustomer = filterManager.getSelectedCustomerName();
        if(selectedCustomer != null) {
            currentSnackbar = Snackbar.make(mLayout, String.format(getString(R.string.list_filtered_by_customer), selectedCustomer), Snackbar.LENGTH_LONG);
            currentSnackbar.show();
        }

    }

    /**
     * Messages that warrant a snackbar on the camera tab: empty list, no list, or no network.
     */
    private boolean isCameraResourceValid(@StringRes int resourceId){
        return resourceId == R.string.camera_list_empty || resourceId == R.string.camera_list_null || resourceId == R.string.no_network_connection;
    }

    /**
     * Same set for the record tab, with the record versions of the empty and null messages.
     */
    private boolean isRecordResourceValid(@StringRes int resourceId){
        return resourceId == R.string.record_list_empty || resourceId == R.string.record_list_null || resourceId == R.string.no_network_connection;
    }

    @Override
    public void onListChanged(boolean listEmpty, @StringRes final int resourceId) {
        Log.d(TAG_LOGS, "onListChanged");
        if(listEmpty){

            // An empty camera list caused by the filter gets an indefinite snackbar whose action
            // opens the filter screen.
            if((mTabLayout.getSelectedTabPosition() == 0 && resourceId == R.string.camera_list_empty_with_filter)){

                currentSnackbar = Snackbar.make(mLayout, resourceId, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.open_filter, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivityForResult(new Intent(HomeActivity.this, FilterActivity.class), Csts.FILTER_ACTIVITY_RESULT_CODE);
                            }
                        });
                currentSnackbar.show();
            }else if((mTabLayout.getSelectedTabPosition() == 0 && isCameraResourceValid(resourceId)) ||
                    (mTabLayout.getSelectedTabPosition() == 1 && isRecordResourceValid(resourceId))){
                currentSnackbar = Snackbar.make(mLayout, resourceId, Snackbar.LENGTH_INDEFINITE);
                currentSnackbar.show();
            }

        }else{

            // A non-empty list removes whichever message is showing.
            if(currentSnackbar != null && currentSnackbar.isShownOrQueued()){
                currentSnackbar.dismiss();
            }


        }
    }

    /**
     * Starts the player activity and waits for its result.
     *
     * @param intent intent for the player activity
     */
    private void launchPlayerActivity(Intent intent) {
        // Clears the flag before starting; the player's memory-released result sets it again.
        isSafeToStartPlayer = false;
        startActivityForResult(intent,Csts.PLAYER_ACTIVITY_RESULT_CODE);
    }

    /*********************************************  Life Cycle  ******************************************/

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG_LOGS, "onNewIntent");
        Bundle extras = intent.getExtras();

        // Handles a notification tapped while this activity already exists, with a shorter 100 ms
        // delay than in onCreate.
        if(extras != null && extras.getBoolean(VPMessagingService.IS_PUSH_NOTIFICATION)) {
            // Kept so that a redirect to login hands this notification on, not an older one.
            pushNotificationBundle = extras;
            pushNotificationIntentAction = intent.getAction();
            // As in onCreate, an action that is missing or not a number is only logged.
            try {
                handleIntentForNotification(Long.valueOf(intent.getAction()), extras, 100);
            } catch (NumberFormatException e) {
                Log.e(TAG_LOGS, e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG_LOGS, "onResume");
        super.onResume();

        FCMHelper.checkIfPlayServicesAreAvailable(this);
        // While a notification is pending the delayed task does the authorization check, so
        // onResume skips it and the list refresh.
        if(!isNotificationPending) {
            if (mAuthStateManager.getCurrent().isAuthorized()) {
                Log.d(TAG_LOGS, "mAuthStateManager isAuthorized = true");
                // A token without a service configuration cannot be used, so it counts as signed
                // out.
                if (mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() == null) {
                    Log.d(TAG_LOGS, "mAuthStateManager AuthorizationServiceConfiguration = null - go to LoginActivity");
                    Intent goToLogin = new Intent(this, LoginActivity.class);

                    //add these in case user click on push notification
                    if (pushNotificationIntentAction != null)
                        goToLogin.setAction(pushNotificationIntentAction);

                    if (pushNotificationBundle != null)
                        goToLogin.putExtras(pushNotificationBundle);

                    startActivity(goToLogin);
                    finish();
                }else {
                    Log.d(TAG_LOGS, "setupCurrentListFragment");
                    // Reloads the visible list on every resume so filter changes made elsewhere
                    // show up.
                    setupCurrentListFragment(filterManager.getAllSelectedIds());

                    String selectedCustomer = filterManager.getSelectedCustomerName();
                    if(selectedCustomer != null) {
                        currentSnackbar = Snackbar.make(mLayout, String.format(getString(R.string.list_filtered_by_customer), selectedCustomer), Snackbar.LENGTH_LONG);
                        currentSnackbar.show();
                    }
                }
            } else {
                Log.d(TAG_LOGS, "mAuthStateManager isAuthorized = false - go to LoginActivity");

                Intent goToLogin = new Intent(this, LoginActivity.class);

                //add these in case user click on push notification
                if (pushNotificationIntentAction != null)
                    goToLogin.setAction(pushNotificationIntentAction);

                if (pushNotificationBundle != null)
                    goToLogin.putExtras(pushNotificationBundle);

                startActivity(goToLogin);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG_LOGS, "onPause");
        super.onPause();
        // Drops any snackbar, including indefinite ones, so it does not remain when the user comes
        // back.
        if(currentSnackbar != null && currentSnackbar.isShownOrQueued()){
            currentSnackbar.dismiss();
        }
    }


}

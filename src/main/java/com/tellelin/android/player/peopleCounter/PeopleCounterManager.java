/*
 * Drives the player's people-counter feature. A popup menu offers disabled, weekly, daily and live
 * choices. A click either hides the views, builds a chart URL for a web view, or starts polling
 * real-time attendance. onMenuItemClick sets the camera id, reference time and resolution that
 * loadUrl and loadAttendanceData read, so a click must come before those calls. displayPopupMenu
 * must have run before the deactivate and error methods, because only it creates popupMenu.
 */
package com.tellelin.android.player.peopleCounter;

import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.OccupancyWSAsyncTasks;
import com.tellelin.android.network.rest.asynctasks.PeopleCounterWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.RealtimeAttendanceInfoWSListener;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.util.CameraHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PeopleCounterManager implements PopupMenu.OnMenuItemClickListener, RealtimeAttendanceInfoWSListener {

    private static final String TAG = PeopleCounterManager.class.getSimpleName();

    /**
     * /vms-api/app/v1/peoplecounter/history
     */
    public static final String PEOPLE_COUNTER_HISTORY_URI = "/vms-api/app/v1/peoplecounter/history";

    /**
     * One hour (ms)
     */
    private static final long DAILY_RESOLUTION = 3600000;

    /**
     * One day (ms)
     */
    private static final long WEEKLY_RESOLUTION = 86400000;

    /**
     * 10 s (ms)
     */
    private static final long REAL_TIME_DATA_REFRESH = 10000;

    private PlayerFragment playerFragment;

    private PeopleCounterWSAsyncTasks peopleCounterWSAsyncTasks;

    private OccupancyWSAsyncTasks occupancyWSAsyncTasks;

    private UserManager userManager;

    private PopupMenu popupMenu;

    private String mPrimaryColor;

    private String mSecondaryColor;

    private long mTimeMs;

    private long mRefDate;

    private long mCameraId;

    /**
     * Stays false until the first live response arrives, and every menu click clears it. The timer
     * reads it to decide whether to poll again.
     */
    private boolean isRealTimeRunning = false;

    /**
     * Index passed to getItem for the checked menu entry: 0 for disabled, 1 for weekly, 2 for
     * daily and 3 for live, as onMenuItemClick assigns them. Only 3 lets live responses through.
     */
    private int crtItemCheckedIdx;

    public PeopleCounterManager(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
        peopleCounterWSAsyncTasks = new PeopleCounterWSAsyncTasks(playerFragment.getActivity().getApplicationContext());
        occupancyWSAsyncTasks = new OccupancyWSAsyncTasks(playerFragment.getActivity().getApplicationContext());
        userManager = UserManager.getInstance(playerFragment.getActivity().getApplicationContext());
        configureTintColors();
    }

    /**
     * Drops the alpha byte and keeps six hex digits, so 0xFF3F51B5 gives "3F51B5". When primary
     * equals accent, the dark primary is used as the second colour so the two colours sent differ.
     */
    private void configureTintColors() {
        int primaryColor = playerFragment.getResources().getColor(R.color.color_primary);
        int primaryColorDark = playerFragment.getResources().getColor(R.color.color_primary_dark);
        int accentColor = playerFragment.getResources().getColor(R.color.color_accent);
        if (primaryColor != accentColor) {
            mPrimaryColor = String.format("%06X", (0xFFFFFF & primaryColor));
            mSecondaryColor = String.format("%06X", (0xFFFFFF & accentColor));
        } else {
            mPrimaryColor = String.format("%06X", (0xFFFFFF & primaryColor));
            mSecondaryColor = String.format("%06X", (0xFFFFFF & primaryColorDark));
        }
    }

    /**
     * Chooses the occupancy or the people-counter service by camera capability. Either service
     * answers through this object's listener methods.
     */
    private void loadAttendanceData() {
        if (CameraHelper.hasOccupancy(playerFragment.getCamera())) {
            occupancyWSAsyncTasks.getRealTimeData(mCameraId, PeopleCounterManager.this);
        } else {
            peopleCounterWSAsyncTasks.getRealTimeData(mCameraId, PeopleCounterManager.this);
        }
    }

    /**
     * Moves the check back to position 0 and hides the overlay. The flag stays set, so a pending
     * timer still sends one more request. Its answer is then dropped because the index is no
     * longer 3.
     */
    public void deactivatePeopleCounterLiveMode() {
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        crtItemCheckedIdx = 0;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(true);
        playerFragment.hidePeopleCounterOverlay();
    }

    /**
     * Same menu reset as deactivatePeopleCounterLiveMode, but hides the web view instead of the
     * overlay.
     */
    public void deactivatePeopleCounterWebview() {
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        crtItemCheckedIdx = 0;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(true);
        playerFragment.hidePeopleCounterWebview();
    }

    /**
     * The menu is built once, on the first call, and anchored to the view passed then. Later calls
     * reuse it with that same anchor. Dismissing it switches the activity back to full-screen
     * mode.
     */
    public void displayPopupMenu(View v) {
        if (popupMenu == null) {
            // Instantiate popup menu
            popupMenu = new PopupMenu(playerFragment.getActivity(), v);
            // Inflate menu
            popupMenu.getMenuInflater().inflate(R.menu.people_counter, popupMenu.getMenu());
            // Add on click listener
            popupMenu.setOnMenuItemClickListener(this);
            // Add a listener when the popup menu is dismissed
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    playerFragment.getPlayerActivityCallback().modeFullScreen();
                }
            });
        }
        popupMenu.show();
    }

    /**
     * The arguments must follow the placeholder order of the chosen template. The occupancy
     * template takes seven values, with the secondary colour twice. The people-counter template
     * takes six. The bearer string always comes last.
     */
    public void loadUrl() {
        String url;
        if (CameraHelper.hasOccupancy(playerFragment.getCamera())) {
            url = String.format(userManager.getCurrentUser().getServer() + Csts.OCCUPANCY_URI,
                    mCameraId,
                    mPrimaryColor,
                    mSecondaryColor,
                    mSecondaryColor,
                    mTimeMs,
                    mRefDate,
                    userManager.getBearerAuthString()
            );
        } else {
            url = String.format(userManager.getCurrentUser().getServer() + Csts.PEOPLE_COUNTER_URI,
                    mCameraId,
                    mPrimaryColor,
                    mSecondaryColor,
                    mTimeMs,
                    mRefDate,
                    userManager.getBearerAuthString()
            );
        }
        playerFragment.displayPeopleCounterWebview(url);
    }

    /**
     * Resets the menu like the deactivate methods, shows a short error toast and hides the web
     * view.
     */
    public void manageWebappError() {
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        crtItemCheckedIdx = 0;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(true);
        Toast.makeText(playerFragment.getActivity(), R.string.people_counter_err_msg, Toast.LENGTH_SHORT).show();
        playerFragment.hidePeopleCounterWebview();
    }

    @Override
    public void onGetRealTimeDataSuccessfully(@NonNull AttendanceInfo attendanceInfo) {
        // When the fragment is no longer added, or live mode (position 3) was left before the
        // answer came, nothing is shown and no refresh is scheduled, so the polling chain ends. The
        // overlay gets the flag's previous value: false for the first response of a live session,
        // true afterwards.
        if (playerFragment.isAdded() && crtItemCheckedIdx == 3) {
            // Manage attendance info
            playerFragment.displayPeopleCounterOverlay(attendanceInfo, isRealTimeRunning);

            // Realtime mode is started, schedule the next refresh
            isRealTimeRunning = true;
            // Each success schedules one one-shot refresh on a new Timer, whose thread ends once it
            // fired. The flag is read when it fires, so choosing any menu item, which clears it,
            // stops the chain.
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            if (isRealTimeRunning) {
                                loadAttendanceData();
                            }
                        }
                    },
                    REAL_TIME_DATA_REFRESH
            );
        }
    }

    /**
     * Nothing is scheduled on failure, so live polling stops after a failed request and the
     * overlay keeps its last data.
     */
    @Override
    public void onGetRealTimeDataFailure() {
    }

    /**
     * The flag is cleared first, which stops any running live chain. The camera id and reference
     * time are read before the switch so loadUrl and loadAttendanceData see current values.
     * Returning true marks the click as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        isRealTimeRunning = false;
        mCameraId = playerFragment.getCamera().getCameraId();
        Date date = playerFragment.getCurrentTimelineTime();
        // Uses the timeline position when there is one, otherwise the current time, in epoch
        // milliseconds.
        mRefDate = (date == null ? new Date() : date).getTime();

        // Uncheck item
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);

        // Check item
        menuItem.setChecked(true);

        switch (menuItem.getItemId()) {
            // Disabled
            case R.id.people_counter_disabled:
                crtItemCheckedIdx = 0;
                playerFragment.hidePeopleCounterWebview();
                playerFragment.hidePeopleCounterOverlay();
                break;

            // Daily
            case R.id.people_counter_daily:
                crtItemCheckedIdx = 2;
                // Daily charts use hourly buckets: mTimeMs becomes 3600000.
                mTimeMs = DAILY_RESOLUTION;
                loadUrl();
                break;

            // Weekly
            case R.id.people_counter_weekly:
                crtItemCheckedIdx = 1;
                // Weekly charts use daily buckets: mTimeMs becomes 86400000.
                mTimeMs = WEEKLY_RESOLUTION;
                loadUrl();
                break;

            // Live
            case R.id.people_counter_live:
                // mTimeMs is left unchanged for live mode. Only this first request is sent here;
                // the timer in onGetRealTimeDataSuccessfully sends the rest.
                crtItemCheckedIdx = 3;
                loadAttendanceData();
                break;
            default:
                break;
        }
        return true;
    }
}

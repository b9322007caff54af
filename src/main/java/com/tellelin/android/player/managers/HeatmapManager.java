/*
 * Drives the heatmap overlay shown over a PlayerFragment. loadHeatmapIntervals fetches the
 * available look-back intervals for a camera, and on success they are stored and the fragment
 * shows the heatmap icon. displayPopupMenu then offers a radio list made of a "disabled" entry
 * plus one entry per interval. Choosing an interval asks for an image covering the window that
 * ends at the fragment's timeline time, or at the current time if that is null. The bitmap is sent
 * to the fragment, and a load error reverts the selection to disabled. crtIntervals,
 * crtItemCheckedIdx and crtCameraId are the state that the menu and the request share.
 */
package com.tellelin.android.player.managers;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.HeatmapIntervalsTO;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.asynctasks.HeatmapWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetHeatmapIntervalsWSListener;
import com.tellelin.android.player.PlayerFragment;

import java.util.Date;

public class HeatmapManager implements PopupMenu.OnMenuItemClickListener, GetHeatmapIntervalsWSListener, Response.Listener<Bitmap>, Response.ErrorListener {

    //region Properties

    private static final String TAG = HeatmapManager.class.getSimpleName();

    private PlayerFragment playerFragment;
    private PopupMenu popupMenu;
    private HeatmapWSAsyncTasks heatmapWSAsyncTasks;
    /**
     * Intervals from the last successful fetch. Position n-1 belongs to the menu item with id n.
     */
    private HeatmapIntervalsTO crtIntervals;
    /**
     * Index of the checked menu item. 0 means disabled, and n >= 1 selects interval n-1.
     */
    private int crtItemCheckedIdx;
    private long crtCameraId;
    private RestClientManager restClientManager;

    //endregion

    //region Constructors

    public HeatmapManager(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
        // The fragment must already be attached to an activity here, because its application
        // context is read.
        heatmapWSAsyncTasks = new HeatmapWSAsyncTasks(playerFragment.getActivity().getApplicationContext());
        this.restClientManager = RestClientManager.getInstance(playerFragment.getActivity().getApplicationContext());
    }

    //endregion

    //region Override functions

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d(TAG, "Heatmap overlay couldn't be loaded");

        // revert to "Disabled" option
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        popupMenu.getMenu().getItem(0).setChecked(true);
        crtItemCheckedIdx = 0;

        playerFragment.hideHeatmap();
        Toast.makeText(playerFragment.getActivity(), R.string.heatmap_unavailable, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGetHeatmapIntervalsFailure() {
    }

    @Override
    public void onGetHeatmapIntervalsSuccesfully(@NonNull HeatmapIntervalsTO listOfIntervals) {
        crtIntervals = listOfIntervals;
        playerFragment.displayHeatmapIcon();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // UI management for radio buttons
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        // An interval item's id equals its position (1, 2, ...), so the id is stored directly as
        // the checked index.
        crtItemCheckedIdx = item.getItemId();
        item.setChecked(true);

        // fetching new heatmap
        if (item.getItemId() != R.id.heatmap_item_disabled) {
            Date currentTimelineMoment = playerFragment.getCurrentTimelineTime();
            if (currentTimelineMoment == null) {
                currentTimelineMoment = new Date();
            }
            loadHeatmapOverlay(currentTimelineMoment);
        }
        else {
            // The disabled item's id is a resource id rather than 0, so the index is reset to 0 by
            // hand.
            crtItemCheckedIdx = 0;
            playerFragment.hideHeatmap();
        }

        return true;
    }

    @Override
    public void onResponse(Bitmap response) {
        Log.d(TAG, "Heatmap overlay received");
        playerFragment.displayHeatmap(response);
    }

    //endregion

    //region Public methods

    /**
     * Deactivates the heatmap and checks the "disabled" item (index 0) of the popup menu
     */
    public void deactivateHeatmap() {
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        crtItemCheckedIdx = 0;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(true);

        playerFragment.hideHeatmap();
    }

    public void displayPopupMenu(View anchor) {
        // The menu is built only on the first call and reused after that, so intervals loaded
        // later do not change it. crtIntervals must already be set.
        if (popupMenu == null) {
            popupMenu = new PopupMenu(playerFragment.getActivity(), anchor);

            // build menu skeleton
            popupMenu.getMenuInflater().inflate(R.menu.heatmap, popupMenu.getMenu());
            // build menuitems corresponding to preloaded intervals
            int itemsCounter = 1;
            for (Long item : crtIntervals.getIntervalsInSeconds()) {
                // Integer division truncates. 7200 s gives 2 and the plural "hours" text, 5400 s
                // gives 1 and the single-hour text, 86400 s gives 24 and the one-day text, and
                // 172800 s gives 48 hours, shown as 2 days.
                long nbOfHours = item/60/60;

                String itemName = null;
                if (nbOfHours < 24) {
                    itemName = nbOfHours == 1 ? playerFragment.getString(R.string.heatmap_interval_hour)
                            : String.format(playerFragment.getString(R.string.heatmap_interval_hours), nbOfHours);
                }
                else {
                    itemName = (nbOfHours == 24) ? playerFragment.getString(R.string.heatmap_interval_day)
                            : String.format(playerFragment.getString(R.string.heatmap_interval_days), nbOfHours/24);
                }
                popupMenu
                        .getMenu()
                        .add(Menu.NONE, itemsCounter, Menu.NONE, itemName)
                        .setCheckable(true);
                itemsCounter++;
            }

            popupMenu.setOnMenuItemClickListener(this);

            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // Dismissing the popup restores immersive fullscreen through the activity
                    // callback.
                    playerFragment.getPlayerActivityCallback().modeFullScreen();
                }
            });
        }
        popupMenu.show();
    }

    /**
     * Preloads heatmaps intervals
     * @param cameraId id of the camera whose intervals are loaded
     */
    public void loadHeatmapIntervals(long cameraId) {
        Log.d(TAG, "loadHeatmapIntervals for cameraId "+ cameraId);
        // The camera id is kept so later overlay requests target the same camera.
        this.crtCameraId = cameraId;
        heatmapWSAsyncTasks.getIntervals(cameraId, this);
    }

    public void reloadHeatmapOverlay() {
        Date currentTimelineMoment = playerFragment.getCurrentTimelineTime();
        if (currentTimelineMoment == null) {
            currentTimelineMoment = new Date();
        }
        loadHeatmapOverlay(currentTimelineMoment);
    }

    //endregion

    //region Private methods

    /**
     * Loads an heatmap image for a specific period corresponding to playertime - interval
     * @param relativeTo date (usually corresponding to the period of time the end user is looking at)
     */
    private void loadHeatmapOverlay(Date relativeTo) {
        Log.d(TAG, "loadHeatmapOverlay for cameraId "+ crtCameraId);

        if (crtItemCheckedIdx >= 1) {
            // Intervals are in seconds and times in milliseconds. For example, with index 2 and
            // intervals [3600, 7200], the window starts 7,200,000 ms before relativeTo.
            long beginDate = relativeTo.getTime() - crtIntervals.getIntervalsInSeconds().get(crtItemCheckedIdx - 1)*1000;
            long endDate = relativeTo.getTime();

            // get proper RestClient URL
            String restClientBaseUrl = restClientManager.getServerURL();
            // build url and fetch image
            String urlForHeatmapRequest = String.format(restClientBaseUrl + Csts.HEATMAP_WS_REST_URL + Csts.HEATMAP_WS_HISTORY_REQUEST, crtCameraId, beginDate, endDate);
            Log.v(TAG, "url for getting history : " + urlForHeatmapRequest);

            // fetch the heatmap image
            playerFragment.displayHeatmap(urlForHeatmapRequest, restClientManager.getImageLoader(this, this));
        }
        else {
            Log.e(TAG, "No period found to display heatmap");
            // With no interval selected there is no window to request, so the menu is reset to
            // disabled and the overlay is hidden.
            deactivateHeatmap();
        }
    }

    //endregion
}

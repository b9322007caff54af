package com.tellelin.android.home;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.CameraListWSAsyncTask;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListListener;
import com.tellelin.android.player.PlayerActivity;
import com.tellelin.android.ui.OkAlert;

import java.util.List;

/**
 * A list {@link ListFragment}
 */
public class CameraListFragment extends ListFragment implements GetCameraListListener {

    private String TAG_LOGS = CameraListFragment.class.getSimpleName();

    // Fragment configuration
    private UserManager userManager;
    /**
     * True while a camera list request is in flight; loadCamerasData starts no second request
     * until it is cleared.
     */
    private boolean isLoading;
    /**
     * True after an empty or failed load was reported, until a filled list is reported.
     */
    private boolean isListEmptyOrError;

    // Listener
    private CameraListFragmentListener mListener;
    private CameraListWSAsyncTask cameraListWSAsyncTask;

    // View
    private ListView listView;
    private ProgressBar loadIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayAdapter<CameraTO> cameraListAdapter;

    // Demo
    private Long autoLoginCameraId;

    /**
     * Cancels the current camera loading.
     */
    private void cancelLoading() {
        // Resets only the flag and the indicators; the running task itself is not stopped here.
        isLoading = false;
        showLoadIndicator(false);
    }

    /**
     * Checks whether the device is online.
     *
     * @return True if the device has a valid data connection.
     */
    private boolean isNetworkAvailable() {
        return NetworkConnectivityManager.isOnline(getActivity());
    }

    /**
     * Gets a new instance of {@link CameraListFragment}.
     *
     * @param context The parent context.
     * @return Gets a new instance of this {@link android.app.Fragment}.
     */
    public static CameraListFragment newInstance(Context context) {
        CameraListFragment cameraListFragment = new CameraListFragment();
        // The context must implement CameraListFragmentListener or this cast throws; onAttach sets
        // the listener again later.
        cameraListFragment.userManager = UserManager.getInstance(context.getApplicationContext());
        cameraListFragment.mListener = (CameraListFragmentListener) context;
        cameraListFragment.cameraListWSAsyncTask = new CameraListWSAsyncTask(context);
        return cameraListFragment;
    }

    /**
     * Manage the list display
     *
     * @param showLoadIndicator Enable the list load indicator
     */
    private void showLoadIndicator(boolean showLoadIndicator) {
        if (showLoadIndicator) {
            // Removing the adapter hides the old rows while the progress bar is shown.
            listView.setAdapter(null);
            loadIndicator.setVisibility(View.VISIBLE);
        } else {
            loadIndicator.setVisibility(View.GONE);
            // Also stops the swipe refresh animation, whether or not the load was started by a
            // swipe.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * If one of the {@link android.os.AsyncTask} are currently running, cancel all of them.
     */
    public void cancelAsyncTasks() {
        if (cameraListWSAsyncTask != null) {
            // Resetting the loading state here lets the next loadCamerasData start a fresh
            // request.
            cameraListWSAsyncTask.cancelTasks();
            cancelLoading();
        }
    }

    /**
     * Ask the list to reload by resetting its content and starting a new load.
     */
    public void initFragment() {
        Log.d(TAG_LOGS, "initFragment");
        // Dropping the adapter makes isListDisplayed false; if the view does not exist yet, no
        // load is started here.
        cameraListAdapter = null;
        if (listView != null) {
            showLoadIndicator(true);
            loadCamerasData();
        }
    }

    /**
     * @return True if the camera list adapter is set.
     */
    public boolean isListDisplayed() {
        return cameraListAdapter != null;
    }

    /**
     * Asks the parent webservice manager to get new data from the server for the camera list.
     */
    public void loadCamerasData() {
        // Without a current user no request is made and an alert is shown instead.
        if (userManager.getCurrentUser() == null) {
            Log.e(TAG_LOGS, "loadCamerasData, currentUser is null. Should not happen...");
            new OkAlert(getActivity(), R.string.no_currentuser, false);
            return;
        }

        // Only sets one webservice call at a time.
        if (!isLoading) {
            showLoadIndicator(true);
            Log.d(TAG_LOGS, "loadCamerasData, start service: getCamerasList");
            isLoading = true;
            cameraListWSAsyncTask.getCameraList(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof CameraListFragmentListener) {
            mListener = (CameraListFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }


    @Override
    public void onCameraListRetrievedFailure(@StringRes int resId) {
        // Results that arrive after the fragment is detached are ignored.
        if (isDetached() || mListener == null) {
            return;
        }

        cancelLoading();
        Log.w(TAG_LOGS, "CamerasList is null. Maybe no internet connection or server problem?");
        isListEmptyOrError = true;
        mListener.onListChanged(true, resId);
    }

    @Override
    public void onCameraListRetrievedSuccessfully(@NonNull List<CameraTO> cameraList) {
        Activity activity = getActivity();
        // Without an activity there is no context to build the adapter or start the player, so the
        // result is dropped.
        if(activity == null) {
            return;
        }

        Log.d(TAG_LOGS, "onCameraListRetrievedSuccessfully");
        isLoading = false;
        if (cameraList.isEmpty()) {
            Log.v(TAG_LOGS, "Cameralist is empty");
            cancelLoading();
            isListEmptyOrError = true;
            // The first argument is always true here, so the parent shows the empty list message,
            // with a way to the filter when the filter may be the cause.
            mListener.onListChanged(cameraList.isEmpty(), FilterManager.getInstance(activity).isFilterEnabled()
                    ? R.string.camera_list_empty_with_filter : R.string.camera_list_empty);
        } else {
            // The adapter is reused between refreshes; its contents are replaced with the new
            // list.
            if (cameraListAdapter == null) {
                cameraListAdapter = new CameraListAdapter(activity);
            }
            cameraListAdapter.clear();
            cameraListAdapter.addAll(cameraList);
            listView.setAdapter(cameraListAdapter);

            Log.v(TAG_LOGS, "Cameralist loaded");
            // A filled list after an empty or failed one lets the parent remove that message.
            if (isListEmptyOrError) {
                isListEmptyOrError = false;
                mListener.onListChanged(false, 0);
            }

            cameraListAdapter.notifyDataSetChanged();

            // Demo auto-login opens the player for the camera with the configured name; once
            // autoLoginCameraId is set, later refreshes do not open it again.
            if(getResources().getBoolean(R.bool.autologin_enabled) && autoLoginCameraId == null) {
                for(CameraTO cameraTO: cameraList) {
                    if(getString(R.string.demo_autologin_camera_name).equals(cameraTO.getName())) {
                        autoLoginCameraId = cameraTO.getCameraId();

                        Intent playerIntent = new Intent(activity, PlayerActivity.class);
                        playerIntent.putExtra(PlayerActivity.BUNDLE_TAG_CAMERA, cameraTO);
                        playerIntent.putExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE, Csts.MediaType.CAMERA);
                        // Brings an existing player activity to the front instead of stacking a
                        // new one.
                        playerIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        startActivity(playerIntent);
                    }
                }
            }
        }
        // Hides the indicators after both the empty and the filled result.
        showLoadIndicator(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cameralist, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the request so its result cannot arrive while the fragment is in the
        // background.
        cancelAsyncTasks();
        cancelLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.camera_swipe_refresh_layout);
        // If user does a down swipe to refresh, we load data again
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCamerasData();
            }
        });

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Send the clicked Camera to the Activity
                if (isNetworkAvailable()) {
                    mListener.onCameraSelected((CameraTO) parent.getItemAtPosition(position));
                } else {
                    new OkAlert(getActivity(), R.string.no_network_connection, false);
                }
            }
        });

        loadIndicator = (ProgressBar) view.findViewById(R.id.loadingIndicator);
    }

    /**
     * Implemented by the host activity, which receives camera selections and list state changes.
     */
    public interface CameraListFragmentListener {

        void onCameraSelected(CameraTO cameraTO);

        /**
         * cameraListEmpty is true both for an empty list and for a failed load; messageRes is the
         * text to show.
         */
        void onListChanged(boolean cameraListEmpty, int messageRes);
    }

}

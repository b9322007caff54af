package com.tellelin.android.home;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellelin.android.R;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.RecordWSAsyncTasks;
import com.tellelin.android.ui.OkAlert;

import java.util.List;

/**
 * The record tab: records of the selected customers, as {@link CameraListFragment} lists cameras.
 */
public class RecordListFragment extends ListFragment implements GetRecordListListener {

    private String TAG_LOGS = RecordListFragment.class.getSimpleName();


    /**
     * True after an empty or failed load was reported, until a filled list is reported.
     */
    private boolean isListEmptyOrError;

    private RecordListFragmentListener mListener;
    private RecordWSAsyncTasks recordWSAsyncTasks;

    private ListView listView;
    private ProgressBar loadIndicator;
    private ArrayAdapter<RecordTO> recordListAdapter;

    /**
     * @param listenerActivity The parent activity, which must implement {@link RecordListFragmentListener}.
     */
    public static RecordListFragment newInstance(Context listenerActivity) {
        RecordListFragment recordListFragment = new RecordListFragment();
        recordListFragment.mListener = (RecordListFragmentListener) listenerActivity;
        recordListFragment.recordWSAsyncTasks = new RecordWSAsyncTasks(listenerActivity);
        return recordListFragment;
    }

    private void showLoadIndicator(boolean showLoadIndicator) {
        if (showLoadIndicator) {
            listView.setAdapter(null);
        }
        loadIndicator.setVisibility(showLoadIndicator ? View.VISIBLE : View.GONE);
    }

    private void cancelLoading() {
        if (loadIndicator != null) {
            showLoadIndicator(false);
        }
    }

    /**
     * If a record request is running, cancel it.
     */
    public void cancelAsyncTasks() {
        recordWSAsyncTasks.cancelTasks();
        cancelLoading();
    }

    /**
     * Reloads the list with the records of these organizations (all of them when empty).
     */
    public void initFragment(List<Long> organizationIds) {
        Log.d(TAG_LOGS, "initFragment");
        recordListAdapter = null;
        if (listView != null) {
            // A request for other organizations still running is dropped.
            recordWSAsyncTasks.cancelTasks();
            showLoadIndicator(true);
            recordWSAsyncTasks.getRecords(organizationIds, this);
        }
    }

    /**
     * @return True if the record list adapter is set.
     */
    public boolean isListDisplayed() {
        return recordListAdapter != null;
    }

    @Override
    public void handleRecordsList(List<RecordTO> recordList) {
        Activity activity = getActivity();
        if (activity == null || mListener == null) {
            return;
        }
        cancelLoading();
        if (recordList.isEmpty()) {
            isListEmptyOrError = true;
            mListener.onListChanged(true, R.string.record_list_empty);
            return;
        }
        recordListAdapter = new ArrayAdapter<RecordTO>(activity, R.layout.row_list_record, recordList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                RecordTO record = getItem(position);
                row.setText(record.getName() + "\n" + DateUtils.formatDateRange(getContext(), record.getBeginDate(),
                        record.getEndDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
                return row;
            }
        };
        listView.setAdapter(recordListAdapter);
        // A filled list after an empty or failed one lets the parent remove that message.
        if (isListEmptyOrError) {
            isListEmptyOrError = false;
            mListener.onListChanged(false, 0);
        }
    }

    @Override
    public void handleRecordsListError(@StringRes int resId) {
        if (isDetached() || mListener == null) {
            return;
        }
        cancelLoading();
        isListEmptyOrError = true;
        mListener.onListChanged(true, resId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (RecordListFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recordlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadIndicator = (ProgressBar) view.findViewById(R.id.recordLoadingIndicator);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (NetworkConnectivityManager.isOnline(getActivity())) {
                    mListener.onRecordSelected((RecordTO) parent.getItemAtPosition(position));
                } else {
                    new OkAlert(getActivity(), R.string.no_network_connection, false);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelAsyncTasks();
    }

    /**
     * Implemented by the host activity, which receives record selections and list state changes.
     */
    public interface RecordListFragmentListener {

        void onRecordSelected(RecordTO recordTO);

        /**
         * listEmpty is true both for an empty list and for a failed load; messageRes is the text
         * to show.
         */
        void onListChanged(boolean listEmpty, int messageRes);
    }
}

/*
 * Receives the outcome of a record list request: the records, or a string resource id for the
 * error.
 */
package com.tellelin.android.home;

import android.support.annotation.StringRes;

import com.tellelin.android.data.RecordTO;

import java.util.List;

public interface GetRecordListListener {

    void handleRecordsList(List<RecordTO> recordList);

    void handleRecordsListError(@StringRes int resId);
}

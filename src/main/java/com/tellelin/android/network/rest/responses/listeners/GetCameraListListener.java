/*
 * Callback pair for a camera list request: success hands over a non-null list of cameras, failure
 * hands over a string resource id describing the error.
 */
package com.tellelin.android.network.rest.responses.listeners;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.tellelin.android.data.CameraTO;

import java.util.List;

/**
 * Interface used as a listener for the GetCameraListResponse.
 */
public interface GetCameraListListener {

    void onCameraListRetrievedSuccessfully(@NonNull List<CameraTO> cameras);

    void onCameraListRetrievedFailure(@StringRes int errorMsg);

}

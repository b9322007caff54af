package com.tellelin.android.network.rest.responses.listeners;

import android.support.annotation.StringRes;

import com.tellelin.android.data.CameraTO;

/**
 * Interface used as a listener for the GetCameraResponse.
 */
public interface GetCameraListener {

    void onCameraRetrievedSuccessfully(CameraTO camera);

    /**
     * errorMsg is a string resource id, not message text.
     */
    void onCameraRetrievedFailure(@StringRes int errorMsg);

}

package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.MobileDeviceTO;

/**
 * Answer whose data is a MobileDeviceTO.
 */
public class MobileDeviceTOResponse extends BaseResponse {
    private MobileDeviceTO data;

    public MobileDeviceTO getData() {
        return data;
    }
}

package com.tellelin.android.network.rest.parsers;

import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.RecordingTO;

import java.util.List;

/**
 * Parses the camera web services' answers; each returns null when the answer can't be read.
 */
public class CameraWSParsers {

    public static List<CameraTO> parseGetCameraListResponse(String json) {
        return DataParser.parseData(json, new TypeToken<List<CameraTO>>() {}.getType());
    }

    public static CameraTO parseGetCameraResponse(String json) {
        return DataParser.parseData(json, CameraTO.class);
    }

    /**
     * @return true when the server says the output was activated
     */
    public static boolean parseActivateOutputResponse(String json) {
        Boolean activated = DataParser.parseData(json, Boolean.class);
        return activated != null && activated;
    }

    /**
     * @return the URL to post the audio to, or null
     */
    public static String parseGetAudioOutputURLResponse(String json) {
        return DataParser.parseData(json, String.class);
    }

    public static LiveStreamCameraTO parseGetLiveStreamURLResponse(String json) {
        return DataParser.parseData(json, LiveStreamCameraTO.class);
    }

    public static OverlayTO parseGetOverlayResponse(String json) {
        return DataParser.parseData(json, OverlayTO.class);
    }

    public static CameraTimelineTO parseGetTimelineResponse(String json) {
        return DataParser.parseData(json, CameraTimelineTO.class);
    }

    public static RecordingTO parseRecordingTOResponse(String json) {
        return DataParser.parseData(json, RecordingTO.class);
    }
}

package com.tellelin.android.player.helpers;

import android.net.Uri;

import com.lanvirel.sfx100.RTSPTime;
import com.lanvirel.sfx100.RTSPUrl;

/**
 * Splits an rtsp stream URL into the address, credentials, play range and frame rate the SFX100
 * player takes.
 */
public class SFX100Helper {

    private static final int DEFAULT_RTSP_PORT = 554;

    private final RTSPUrl rtspUrl = new RTSPUrl();
    private final RTSPTime rtspTime = new RTSPTime();
    private int sfxFPS;

    /**
     * @param streamURL rtsp://[user:pass@]host[:port]/path[?query], where the query may carry
     *                  fps=&lt;frames per second&gt;
     */
    public void parse(String streamURL) {
        // The clients expect a seven-character scheme.
        String url = streamURL.replaceFirst("^rtsps://", "rtsp://");
        Uri uri = Uri.parse(url);
        rtspUrl.setHost(uri.getHost());
        rtspUrl.setPort(uri.getPort() > 0 ? uri.getPort() : DEFAULT_RTSP_PORT);
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            rtspUrl.setUser(colon < 0 ? userInfo : userInfo.substring(0, colon));
            rtspUrl.setPass(colon < 0 ? "" : userInfo.substring(colon + 1));
        }
        String path = uri.getEncodedPath() == null || uri.getEncodedPath().isEmpty() ? "/" : uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        rtspUrl.setUri(query == null ? path : path + "?" + query);
        // Without the credentials, which go in the Authorization header
        rtspUrl.setUrl(userInfo == null ? url : url.replace(uri.getEncodedUserInfo() + "@", ""));
        String fps = uri.getQueryParameter("fps");
        try {
            sfxFPS = fps == null ? 0 : Integer.parseInt(fps);
        } catch (NumberFormatException e) {
            sfxFPS = 0;
        }
    }

    public RTSPUrl getRTSPUrl() {
        return rtspUrl;
    }

    public RTSPTime getRTSPTime() {
        return rtspTime;
    }

    public int getSfxFPS() {
        return sfxFPS;
    }
}

package com.lanvirel.sfx100;

/**
 * The common face of the plain RTSP client and the HTTPS tunnelled one.
 */
public interface ClientInterface {

    void start();

    void stop();

    void pause();

    void play();

    void setURL(RTSPUrl url);

    RTSPUrl getURL();

    void setTime(RTSPTime time);

    RTSPTime getRtspTime();

    void setDelegate(ClientListener delegate);

    void setWidth(int width);

    void setHeight(int height);

    int getWidth();

    int getHeight();
}

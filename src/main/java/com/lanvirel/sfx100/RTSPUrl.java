/*
 * Mutable holder for a stream address and its credentials; every field stays null or 0 until set.
 * RTSPCommand puts getUrl into the request line and the digest uri, and Auth reads user and pass.
 */
package com.lanvirel.sfx100;

/**
 * The address of a stream and the credentials used to reach it.
 */
public class RTSPUrl {

    private String url;
    private String uri;
    private String host;
    private int port;
    /**
     * Credentials may stay null; Auth then sends empty strings.
     */
    private String user;
    private String pass;

    public RTSPUrl() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}

package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * A basic implementation of an RTSP client - uses http tunnels over SSL
 * expands on Constants interface
 */
public class TunneledClientSSL implements RTPFrame.OnRTSPFrameListener, Constants, ClientInterface {
    /**
     * Most callbacks carry clientTag. Frames, ticks and audio are dropped while this is null.
     */
    public ClientListener delegate;

    private VideoFrameBuffer frameBuffer;
    /**
     * stop() cancels this timer and sets it to null; the next start() makes a new one.
     */
    private Timer keepAliveHandler = new Timer();
    private Timer renderHandler = new Timer();

    private SSLSocket rtspGETSocket;
    private BufferedSink tcpGETSink;
    private BufferedSource tcpGETSource;
    private SSLSocket rtspPOSTSocket;
    private BufferedSink tcpPOSTSink;

    private Buffer bufferData;
    private Buffer describeData;
    private Buffer rtpData;

    private long packetPosition;
    private long packetRemaining;
    private long packetCount;
    private long processCount;

    private Constants.RTSPState state;
    private String session;
    private String firstLine;

    private volatile boolean reading;
    private Thread readThread; // runs rtpPacket(): a stop() on it (RTCP BYE, REDIRECT) does not wait for itself

    private boolean stopping;
    private boolean starting;
    private boolean describing;

    private boolean usingBuffer = false;
    private boolean UDP;

    private boolean payloadPreselected;
    private boolean isRTSPCommand;
    private volatile boolean tearingDown;
    private boolean closingStreams;
    private boolean retry;


    // End of header marker
    private ByteString endOfHeader;
    private byte[] eohBytes;
    private int contentLength, headerLength;
    private int lengthChar;
    private int clCount;
    private int zeroByteCount;
    private int bufferCount;
    private int readTag, writeTag;
    private long rtpLength;
    private int width, height;

    private float currentFrameRate;

    // This delegates the RTP implementation to RTPFrame
    private RTPFrame rtpFramer;

    private ArrayList<VideoFrameBuffer> videoBuffer;

    // A client tag passed to delegate callbacks
    private int clientTag;

    private int bufferAttempts;
    private int rtpChannel;
    private boolean buffering;
    private boolean startedTimer;
    private boolean cancelTimer;
    private boolean isAnnounce;
    private boolean isSetParam;
    private boolean isRedirect;
    private boolean isAnnounceData;
    private byte[] announceHeaders;

    private boolean nativePause;

    @Override
    public void setWidth(int width) {
        this.width = width;
        rtpFramer.setWidth(width);
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
        rtpFramer.setHeight(height);
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    // RTSP url
    private RTSPUrl url;
    private int preferredPayload;

    private RTSPTime rtspTime;

    private Auth auth;
    private int authAttempts;

    private SSLSocketFactory sslSocketFactory;

    @Override
    public void setTime(RTSPTime time) {
        this.rtspTime = time;
    }

    /**
     * Returns an RTSPTime object which describes the current timeline position for the stream
     */
    public RTSPTime getRtspTime() {
        return rtspTime;
    }

    // Transaction timer

    // Used to clear timeouts
    private void clearTransactionTimer() {
        // Removes the 15-second limit set by startTransactionTimer, so long-running stream reads
        // on the GET connection are not cut off. The null check matters because closeAll clears
        // the source.
        if (tcpGETSource != null) tcpGETSource.timeout().clearTimeout();
    }

    // A timer to send keepalive messages
    private TimerTask keepAliveRunnable = new TimerTask() {
        @Override
        public void run() {

            // Keepalives go out only while the read loop is active. teardown clears reading first.
            if (reading) {
                keepalive();
            }
        }
    };

    // A timer for rendering frames
    private TimerTask renderRunnable = new TimerTask() {
        @Override
        public void run() {
            sendVideoBuffer();
        }
    };

    // Array of RTSP commands
    private ArrayList<RTSPCommand> transactions = new ArrayList<>();

    // The sequence count - used to track the command/response sequence
    private int cSeq = 0;

    public TunneledClientSSL() {
        rtpFramer = new RTPFrame();
        rtpFramer.delegate = this;
        this.reading = true;

        // CR LF CR LF is the blank line that ends an HTTP or RTSP header block. Every header
        // search looks for this sequence.
        eohBytes = new byte[]{13, 10, 13, 10};
        endOfHeader = ByteString.of(eohBytes, 0, 4);
        retryCount = 0;

        rtpLength = -1;

        // The same cookie goes into the GET and into every POST, which pairs the two connections
        // into one tunnel. It is made once per instance, so a restart after a 401 reuses it.
        sessionCookie = UUID.randomUUID().toString();

        try {
            // Use the platform's default trust managers
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults. The host
            // name is checked separately in createVerifiedSocket.
            sslContext.init(null, null, new java.security.SecureRandom());

            // Create a ssl socket factory with the default trust managers
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Without a TLS context the client cannot work at all, so construction fails.
            throw new RuntimeException(e);
        }

        System.out.println("TunneledClientSSL init");
    }

    public RTSPUrl getURL() {
        return url;
    }

    private byte[] buildPOST(int contentLength) {
        // The digest calculation needs the method and URI of this request.
        Map<String,String> props = new HashMap<>();
        props.put("method", "POST");
        props.put("uri", url.getUri());

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("POST %s HTTP/1.0\r\n", url.getUri()));
        sb.append(String.format("X-Sessioncookie: %s\r\n", sessionCookie));
        // This must equal the byte length of the RTSP request written right after this header
        // block on the same socket.
        sb.append(String.format("Content-Length: %s\r\n", contentLength + ""));
        sb.append("Content-Type: application/x-rtsp-tunnelled\r\n");
        // Logged before the Authorization line, which carries the credentials
        Log.d("TunneledClientSSL", sb.toString());
        if (auth != null) {
            if (auth.isDigest()) {
                sb.append(auth.encodeDigest(props));
            } else {
                sb.append(auth.encodeBasic());
            }

            // Add two new lines
            sb.append("\r\n\r\n");
        } else {
            sb.append("\r\n");
        }

        return sb.toString().getBytes();
    }

    private void buildAuth(String[] headers) {
        boolean foundAuth = false;
        String auth = null;
        for (String line : headers) {
            if (line.startsWith("WWW-Authenticate")) {
                // "WWW-Authenticate: " is 18 characters, so the substring starts at the challenge
                // itself. If several lines match, the last one wins.
                auth = line.substring(18);
                foundAuth = true;
            }
        }
        // Only a GET sent without credentials is tried again. A GET refused with them, or a 401
        // without a challenge, ends the start with 401.
        if (foundAuth && this.auth == null) {
            this.auth = new Auth(auth);
            this.auth.setUrl(getURL());

            // The connection that got the 401 is dropped. start() opens a new one and sends the
            // GET again, now with credentials. The rest of the session runs nested inside this
            // call.
            try {
                tcpGETSink.close();
                tcpGETSource.close();
                rtspGETSocket.close();

            } catch (IOException e) {
                // Do nothing
            }
            start();
        } else if (closeAll() && delegate != null) {
            delegate.clientFailed(401, clientTag);
        }
    }

    private void startGet() {
        Map<String,String> props = new HashMap<>();
        props.put("method", "GET");
        props.put("uri", url.getUri());

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("GET %s HTTP/1.0\r\n", url.getUri()));
        sb.append(String.format("X-Sessioncookie: %s\r\n", sessionCookie));
        sb.append(String.format("Host: %s\r\n", url.getHost()));
        sb.append("Accept: application/x-rtsp-tunnelled\r\n");
        sb.append("Connection: keep-alive\r\n");
        // Logged before the Authorization line, which carries the credentials
        Log.d("TunneledClient", sb.toString());
        if (auth != null) {
            if (auth.isDigest()) {
                sb.append(auth.encodeDigest(props));
            } else {
                sb.append(auth.encodeBasic());
            }

            // Add two new lines
            sb.append("\r\n\r\n");
        } else {
            sb.append("\r\n");
        }
        if (stopping) {
            if (closeAll() && delegate != null) {
                delegate.clientStopped(clientTag);
            }
            return;
        }
        try {
            writeTag = 10;
            readTag = 10;

            // The GET goes out on the long-lived connection. Every later RTSP reply and all
            // interleaved media arrive on this same stream.
            tcpGETSink.write(sb.toString().getBytes());
            tcpGETSink.flush();

            // read returns whatever is available, up to 512 bytes. The loop keeps appending until
            // the blank line is in the buffer; an end of stream before it fails the start with 500.
            tcpGETSource.read(bufferData, 512);
            remainingBytesInBuffer = 0;
            boolean foundEnd = false;
            long index;
            do {
                index = bufferData.indexOf(endOfHeader);
                if (index == -1) {
                    // This will append the new data onto the existing array
                    if (tcpGETSource.read(bufferData, 512) == -1) throw new EOFException();
                } else {
                    foundEnd = true;
                    // These are the bytes already buffered past the header. For example, 300
                    // buffered with the marker at 200 leaves 300 - 204 = 96.
                    remainingBytesInBuffer = bufferData.size() - (index + 4);
                }
            } while (!foundEnd);

            Log.d("TunneledClient",bufferData.toString());
            // Consumes the header, including its four-byte marker.
            ByteString bytes = bufferData.readByteString(index + 4);
            String str = bytes.string(Charset.defaultCharset());
            System.out.println("Client Headers = " + str);
            String[] headers = str.split("[\\r\\n]+");
            // The status code is the second space-separated token of the first line, e.g.
            // "HTTP/1.0 200 OK" gives 200. A status line without it throws, and the catch below
            // reports 500.
            int responseCode = Integer.parseInt(headers[0].split(" ")[1]);

            // Clear all read data
            bufferData.clear();

            if (stopping) {
                if (closeAll() && delegate != null) {
                    delegate.clientStopped(clientTag);
                }
                return;
            }

            // Any code other than 200 or 401 fails the start with that code.
            if (responseCode == 200) describe();
            else if (responseCode == 401) buildAuth(headers);
            else if (closeAll() && delegate != null) delegate.clientFailed(responseCode, clientTag);
        } catch (Exception ex) {
            if (closeAll() && delegate != null) {
                delegate.clientFailed(500, clientTag);
            }
        }
    }

    // Read a describe response
    private void describe() {
        // Sends DESCRIBE on a fresh POST connection and reads the reply and its body from the GET
        // stream. On success it continues into setup(), so the whole start sequence runs on the
        // calling thread.
        System.out.println("Client describe");

        if (stopping) {
            if (closeAll() && delegate != null) {
                delegate.clientStopped(clientTag);
            }
            return;
        }

        // Every command carries a new sequence number. The first DESCRIBE after start() is 1.
        cSeq++;
        describing = true;

        // Clear all existing data
        bufferData.clear();

        RTSPDescribe describe = new RTSPDescribe();
        describe.setcSeq(cSeq);
        describe.setAuth(auth);
        describe.setUseHTTP(true);
        describe.startWithURL(url);

        // Bounds each blocking read of the reply to 15 seconds. A timeout throws and ends in the
        // catch with code 500.
        startTransactionTimer();

        try {
            // Get the data
            System.out.println("Write Describe");

            // Each request uses its own POST connection, which is closed once the reply headers
            // have arrived.
            setupPostSocket();

            writeTag = describe.getTag();
            readTag = describe.getTag();

            byte[] writeBytes = describe.getTransaction().getRequest().getData();
            tcpPOSTSink.write(buildPOST(writeBytes.length));
            tcpPOSTSink.write(writeBytes);
            tcpPOSTSink.flush();

            System.out.println("Read Describe");

            tcpGETSource.read(bufferData, 512);
            long index;

            // For reading and processing sequential calls to get data (when the server is still populating the response)
            boolean foundEnd = false;
            remainingBytesInBuffer = 0;
            do {
                index = bufferData.indexOf(endOfHeader);
                if (index == -1) {
                    System.out.println("Read Describe");
                    if (tcpGETSource.read(bufferData, 1024) == -1) throw new EOFException();
                } else {
                    remainingBytesInBuffer = bufferData.size() - (index + 4);
                    foundEnd = true;
                }
            } while (!foundEnd);

            // Returns a buffer from 0 to the end of header
            ByteString bytes = bufferData.readByteString(index + 4);

            String str = bytes.string(Charset.defaultCharset());
            System.out.println("Client Headers = " + str);
            String[] headers = str.split("[\\r\\n]+");

            // Now get the header and the data and process
            long contentLength = 0;
            for (String header : headers) {
                if (header.startsWith("Content-Length")) {
                    // "Content-Length: " is 16 characters, so the number starts right after it.
                    contentLength = Long.parseLong(header.substring(16));
                }
            }

            closePostSocket();

            if (contentLength > 0) {
                // Now get any remaining data in the buffer
                System.out.println("remainingBytesInBuffer = " + remainingBytesInBuffer);
                // Reads only the body bytes not already buffered, however many segments they take.
                // With Content-Length 500 and 120 bytes past the header, 380 more are read.
                bufferData.write(tcpGETSource, contentLength - remainingBytesInBuffer);
                System.out.println("bufferData = " + bufferData.toString());

                // Write to the test buffer for processing
                bufferData.copyTo(describeData, 0, contentLength);

                clearTransactionTimer();
                describe.receivedResponse(bytes.toByteArray(), describeData.readByteArray());
                // Without a media session the client reports 1000 and does not send SETUP.
                if (describe.getMediaSession() != null) {
                    rtpFramer.setSession(describe.getMediaSession());
                    if (stopping) {
                        if (closeAll() && delegate != null) {
                            delegate.clientStopped(clientTag);
                        }
                        return;
                    }
                    setup();
                } else if (closeAll() && delegate != null) {
                    delegate.clientFailed(1000, clientTag);
                }
            } else {
                // No content length
                describe.receivedResponse(bytes.toByteArray(), null);
                clearTransactionTimer();
                // A reply with no body is treated as an auth challenge. A new Auth is built from
                // its header and DESCRIBE is sent again.
                if (describe.isNeedAuth()) {
                    // Retry
                    authAttempts++;
                    auth = new Auth(describe.getAuthHeader());
                    auth.setUrl(url);
                    // Allows one retry with credentials. A second challenge reports 401.
                    if (authAttempts < 2) {
                        describe();
                    } else if (closeAll() && delegate != null) {
                        // Not allowed
                        this.delegate.clientFailed(401, clientTag);
                    }
                } else if (closeAll() && delegate != null) {
                    // Didn't get an auth response
                    this.delegate.clientFailed(500, clientTag);
                }
            }
            // This is reached only after any nested describe or setup call has returned.
            transactions.add(describe);
        } catch (Exception e) {
            if (closeAll() && delegate != null) {
                delegate.clientFailed(500, clientTag);
            }
        }
    }

    /**
     * Setup the web socket for the GET
     *
     * @return - status
     */
    private boolean setupSocket() {
        System.out.println("Client setupSocket: " + url.getHost() + ":" + url.getPort());
        try {
            // The GET socket stays open for the whole session.
            rtspGETSocket = createVerifiedSocket();
            System.out.println("Setup GET OKIO Source and Sink");
            tcpGETSink = Okio.buffer(Okio.sink(rtspGETSocket));
            tcpGETSource = Okio.buffer(Okio.source(rtspGETSocket));
            return true;
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
            return false;
        }
    }

    private SSLSocket createVerifiedSocket() throws IOException {
        String host = url.getHost();
        // A factory socket made from a resolved address checks no host name. So the handshake is
        // forced here, and the certificate is checked against the URL host with the default
        // HostnameVerifier.
        SSLSocket socket = (SSLSocket)sslSocketFactory.createSocket(InetAddress.getByName(host), url.getPort());
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            // On a mismatch the socket is closed and the exception is thrown. setupSocket turns it
            // into false.
            socket.close();
            throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
        }
        return socket;
    }

    /**
     * Setup the web socket for the POST
     *
     * @return - status
     */
    private boolean setupPostSocket() {
        System.out.println("Client setupPostSocket: " + url.getHost() + ":" + url.getPort());
        try {
            rtspPOSTSocket = createVerifiedSocket();
            System.out.println("Setup POST OKIO Sink");
            tcpPOSTSink = Okio.buffer(Okio.sink(rtspPOSTSocket));
            return true;
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
            return false;
        }
    }

    /**
     * Tear down the connection completely
     */
    @Override
    public void stop() {
        // Runs once. stopping stays true until start() clears it.
        if (!stopping) {
            System.out.println("stop()");
            stopping = true;
            describing = false;
            isRedirect = false;
            retry = false;

            if (keepAliveHandler != null) {
                keepAliveHandler.cancel();
                keepAliveHandler = null;
            }

            // Not starting so teardown
            if (!starting) {
                Log.d("TunneledClientSSL", "Call teardown");
                teardown();
            }
        }
    }

    /**
     * Sends a pause message to the server
     */
    @Override
    public void pause() {
        cSeq++;

        state = Constants.RTSPState.PAUSING;

        RTSPPause pause = new RTSPPause();
        pause.setcSeq(cSeq);
        pause.setSession(session);
        pause.setUseHTTP(true);
        pause.setAuth(auth);
        pause.setRtspTime(rtspTime);
        pause.startWithURL(url);

        startTransactionTimer();

        try {
            setupPostSocket();

            writeTag = pause.getTag();
            readTag = pause.getTag();

            byte[] writeBytes = pause.getTransaction().getRequest().getData();
            tcpPOSTSink.write(buildPOST(writeBytes.length));
            tcpPOSTSink.write(writeBytes);
            tcpPOSTSink.flush();

            // The reply comes on the GET stream, which the read loop owns: it takes it there.
            clearTransactionTimer();
            delegate.clientPaused(clientTag);

            transactions.add(pause);

            closePostSocket();
        } catch (Exception e) {
            if (closeAll() && delegate != null) {
                delegate.clientFailed(500, clientTag);
            }
        }
    }

    /**
     * Tells the server that the client is ready to start receiving data
     */
    @Override
    public void play() {
        // When called from setup() with state STARTED, this reads the reply and then stays in
        // rtpPacket() until reading goes false. So the call does not return while the stream runs.
        System.out.println("Client play");
        if (stopping) {
            if (closeAll() && delegate != null) {
                delegate.clientStopped(clientTag);
            }
            return;
        }


        cSeq++;

        RTSPPlay play = new RTSPPlay();
        play.setcSeq(cSeq);
        play.setSession(session);
        play.setUseHTTP(true);
        play.setAuth(auth);
        play.setRtspTime(rtspTime);
        play.startWithURL(url);

        startTransactionTimer();
        try {
            setupPostSocket();

            writeTag = play.getTag();
            readTag = play.getTag();

            byte[] writeBytes = play.getTransaction().getRequest().getData();
            tcpPOSTSink.write(buildPOST(writeBytes.length));
            tcpPOSTSink.write(writeBytes);
            tcpPOSTSink.flush();

            // Only the first PLAY reads the GET stream here; later replies go to the read loop.
            if (state == Constants.RTSPState.STARTED) tcpGETSource.read(bufferData, 512);
            // The first read picks up the start of the reply before the POST connection is closed.
            closePostSocket();

            // Only the first PLAY after setup parses its reply and starts streaming. In any other
            // state the bytes just read stay in bufferData.
            if (state == Constants.RTSPState.STARTED) {
                state = Constants.RTSPState.RESTARTING;

                // Read response
                tcpGETSource.read(bufferData, 512);

                // For reading and processing sequential calls to get data (when the server is still populating the response)
                boolean foundEnd = false;
                long index;
                do {
                    index = bufferData.indexOf(endOfHeader);
                    if (index == -1) {
                        if (tcpGETSource.read(bufferData, 512) == -1) throw new EOFException();
                    } else {
                        foundEnd = true;
                        remainingBytesInBuffer = bufferData.size() - (index + 4);
                    }
                } while (!foundEnd);

                // Returns a buffer from 0 to the end of header
                ByteString bytes = bufferData.readByteString(index + 4);

                // Now get the header and the data and process
                play.receivedResponse(bytes.toByteArray(), null);

                // Reset the packet tracking
                rtpLength = -1;
                // Resetting these drops any half-parsed packet state, so the stream starts at a
                // packet boundary.
                headerLength = -1;
                packetCount = 0;
                processCount = 0;

                clearTransactionTimer();

                // Set the timeline and the RTP clock rate
                rtspTime = play.getRtspTime();
                MediaSubsessionAttributes attr = rtpFramer.getSession().getSubsessions().get("video").getAttributes();
                // The clock rate comes from the video rtpmap. RTP timestamps are converted to time
                // with it.
                rtspTime.setRtpClock(Integer.parseInt(attr.getRtpMap().get("CLOCK")));

                // Use default rtpClock rate if none provided
                if (rtspTime.getRtpClock() == 0) {
                    // 90000 Hz is the standard RTP clock rate for video.
                    rtspTime.setRtpClock(90000);
                }

                state = Constants.RTSPState.PLAYING;
                delegate.clientPlaying(clientTag);

                // A stop() that arrived during PLAY is handled here, because stop() skipped
                // teardown while starting was still true.
                if (stopping) {
                    if (closeAll() && delegate != null) {
                        delegate.clientStopped(clientTag);
                    }
                    return;
                }


                // From here on, stop() goes through teardown.
                starting = false;
                setupKeepalive();
                rtpPacket();
            }

            // Reached after the read loop ends, or directly when the state was not STARTED.
            state = Constants.RTSPState.RESTARTING;
            transactions.add(play);
        } catch (Exception e) {
            if (closeAll() && delegate != null) {
                delegate.clientFailed(500, clientTag);
            }
        }
    }

    private void setupKeepalive() {
        if (keepAliveHandler != null) {
            // The first keepalive runs after 1 s, then every 30 s. A TimerTask can be scheduled
            // only once, so scheduling the same task again throws IllegalStateException.
            keepAliveHandler.schedule(keepAliveRunnable, 1000, 30000);
        }
    }

    private void startTransactionTimer() {
        // Each blocking operation on the GET source now fails after 15 s.
        tcpGETSource.timeout().timeout(15, TimeUnit.SECONDS);
    }

    private void setup() {
        System.out.println("Client setup");
        if (stopping) {
            if (closeAll() && delegate != null) {
                delegate.clientStopped(clientTag);
            }
            return;
        }
        try {
            describing = false;
            // bufferData is null once closeAll has run.
            if (bufferData == null) {
                if (closeAll() && delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
                return;
            }

            bufferData.clear();

            int index = 0;
            RTSPSetup setup;
            String location;
            MediaSubsessionAttributes attr;
            String control;

            // Sends one SETUP per subsession, in the map's iteration order. index counts them from
            // 0.
            Iterator<String> iterator = rtpFramer.getSession().getSubsessions().keySet().iterator();

            while(iterator.hasNext()){
                String key = iterator.next();

                if (stopping) {
                    if (closeAll() && delegate != null) {
                        delegate.clientStopped(clientTag);
                    }
                    return;
                }

                cSeq++;

                // Get the attributes (Data arranged by the sdp parser)
                attr = rtpFramer.getSession().getSubsessions().get(key).getAttributes();

                if (attr != null) {
                    control = attr.getControl();
                    location = control.startsWith("rtsp") ? attr.getControl() : String.format("%s/%s", this.url.getUrl(), attr.getControl());
                } else {
                    location = null;
                }

                // Strip the scheme to find the path
                String path = location.substring(7);
                int pos = path.indexOf('/');
                RTSPUrl setupUrl = new RTSPUrl();
                // Host, port and credentials come from the main URL.
                setupUrl.setPort(this.url.getPort());
                setupUrl.setHost(this.url.getHost());
                setupUrl.setPass(this.url.getPass());
                setupUrl.setUser(this.url.getUser());
                setupUrl.setUri(path.substring(pos));
                setupUrl.setUrl(location);

                setup = new RTSPSetup();
                setup.setcSeq(cSeq);
                setup.setUseHTTP(true);
                setup.setAuth(auth);
                setup.setSession(session);
                setup.setIdx(index);
                setup.startWithURL(setupUrl);

                startTransactionTimer();

                setupPostSocket();

                writeTag = setup.getTag();
                readTag = setup.getTag();

                byte[] writeBytes = setup.getTransaction().getRequest().getData();
                tcpPOSTSink.write(buildPOST(writeBytes.length));
                tcpPOSTSink.write(writeBytes);
                tcpPOSTSink.flush();

                // Get the response for this call
                tcpGETSource.read(bufferData, 512);
                System.out.println("bufferData = " + bufferData.toString());

                closePostSocket();

                boolean foundEnd = false;
                remainingBytesInBuffer = 0;
                long endHeader;
                do {
                    endHeader = bufferData.indexOf(endOfHeader);
                    if (endHeader == -1) {
                        // This will append the new data onto the existing array
                        if (tcpGETSource.read(bufferData, 512) == -1) throw new EOFException();
                        System.out.println("bufferData = " + bufferData.toString());
                    } else {
                        foundEnd = true;
                        remainingBytesInBuffer = bufferData.size() - (endHeader + 4);
                    }
                } while (!foundEnd);

                System.out.println("bufferData = " + bufferData.toString());
                // Returns a buffer from 0 to the end of header
                ByteString bytes = bufferData.readByteString(endHeader + 4);

                // Now get the header and the data and process
                setup.receivedResponse(bytes.toByteArray(), null);
                // The session id from each reply goes into the next SETUP and all later commands.
                session = setup.getSession();

                clearTransactionTimer();
                transactions.add(setup);
                index++;
            }

            // STARTED is what makes play() parse its reply and enter the read loop.
            state = Constants.RTSPState.STARTED;
            delegate.clientStarted(clientTag);

            if (stopping) {
                if (closeAll() && delegate != null) {
                    delegate.clientStopped(clientTag);
                }
                return;
            }

            play();
        } catch (Exception e) {
            if (closeAll() && delegate != null) {
                delegate.clientFailed(500, clientTag);
            }
        }
    }

    /**
     * Sends OPTIONS on a POST connection. It runs on the keepalive timer thread.
     */
    private void keepalive() {
        cSeq++;
        RTSPOptions options = new RTSPOptions();
        options.setcSeq(cSeq);
        options.setSession(session);
        options.setUseHTTP(true);
        options.setAuth(auth);
        options.startWithURL(url);

        try {
            setupPostSocket();

            writeTag = options.getTag();
            readTag = options.getTag();

            byte[] writeBytes = options.getTransaction().getRequest().getData();
            if (tcpPOSTSink != null) {
                tcpPOSTSink.write(buildPOST(writeBytes.length));
                tcpPOSTSink.write(writeBytes);
                tcpPOSTSink.flush();

                // The reply is read here only when paused. Otherwise it arrives on the GET stream,
                // where the read loop sees it as an RTSP message starting with 'R'.
                if (state == Constants.RTSPState.PAUSED) {
                    // Read the response
                    tcpGETSource.read(bufferData, 512);
                    boolean foundEnd = false;
                    remainingBytesInBuffer = 0;
                    do {
                        long index = bufferData.indexOf(endOfHeader);
                        if (index == -1) {
                            // This will append the new data onto the existing array
                            if (tcpGETSource.read(bufferData, 512) == -1) throw new EOFException();
                        } else {
                            foundEnd = true;
                            remainingBytesInBuffer = bufferData.size() - (index + 4);
                        }
                    } while (!foundEnd);

                    ByteString bytes = bufferData.readByteString(4);

                    options.receivedResponse(bytes.toByteArray(), null);
                }
                transactions.add(options);
                closePostSocket();
            } else {
                // A missing POST sink means setupPostSocket failed.
                closePostSocket();
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        } catch (Exception e) {
            closePostSocket();
            if (closeAll() && delegate != null) {
                delegate.clientFailed(500, clientTag);
            }
        }
    }

    private void forceStop() {
        describing = false;
        if (videoBuffer != null) {
            videoBuffer.clear();
            videoBuffer = null;
        }
        keepAliveHandler.cancel();
        renderHandler.cancel();
        state = Constants.RTSPState.STOPPED;
        transactions.clear();
        closeAll();
        if (retry) {
            // With retry set, one restart is tried. The next failure resets the count and reports
            // 1002.
            if (++retryCount < 2) {
                start();
            } else {
                retry = false;
                retryCount = 0;
                if (delegate != null) {
                    delegate.clientFailed(1002, clientTag);
                }
            }
        } else {
            retry = false;
            retryCount = 0;
            if (delegate != null) {
                delegate.clientFailed(1002, clientTag);
            }
        }
    }

    private void retry() {
        describing = false;
        isAnnounce = false;
        teardown();
    }

    // Teardown
    private void teardown() {
        try {

            if (!tearingDown) {

                // Without a session there is no read loop to wait for, so it returns at once. The
                // finally block still closes everything and reports stopped.
                if (session != null) {
                    tearingDown = true;
                } else {
                    return;
                }

                if (videoBuffer != null) {
                    videoBuffer.clear();
                    videoBuffer = null;
                }

                // Ends the loop in rtpPacket, which then clears tearingDown.
                reading = false;

                // Wait for the read loop to finish, unless this is the read loop's own thread
                while (tearingDown && Thread.currentThread() != readThread) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TunneledClientSSL", e.getLocalizedMessage(), e);
        } finally {
            Log.d("TunnelledClientSSL", "teardown complete");
            closeAll();
            if (delegate != null) {
                delegate.clientStopped(clientTag);
            }
        }
    }

    private boolean closeAll() {
        Log.d("TunnelledClientSSL", "Attempting to closeALL");
        // Only the first call closes anything and returns true. Later calls return false, so
        // callers report a stop or failure once.
        if (closingStreams) return false;
        closingStreams = true;
        try {
            if (bufferData != null) {
                bufferData.clear();
                bufferData.close();
                bufferData = null;
            }
            if (tcpGETSink != null) {
                tcpGETSink.close();
                tcpGETSink = null;
            }
            if (tcpGETSource != null) {
                tcpGETSource.close();
                tcpGETSource = null;
            }
            if (rtspGETSocket != null) {
                rtspGETSocket.close();
                rtspGETSocket = null;
            }
            if (tcpPOSTSink != null) {
                tcpPOSTSink.close();
                tcpPOSTSink = null;
            }
            if (rtspPOSTSocket != null) {
                rtspPOSTSocket.close();
                rtspPOSTSocket = null;
            }
        } catch (Exception e) {
            Log.e("TunnelledClientSSL", e.getLocalizedMessage(), e);
        }
        return true;
    }

    private void closePostSocket() {
        // Failures while closing are ignored. The GET connection stays open.
        try {
            if (tcpPOSTSink != null) {
                tcpPOSTSink.close();
                tcpPOSTSink = null;
            }
            if (rtspPOSTSocket != null) {
                rtspPOSTSocket.close();
                rtspPOSTSocket = null;
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void newNALUnit(VideoFrameBuffer buffer, boolean keyFrame, long timestamp) {
        if (buffer == null) return;

        // With usingBuffer, frames are queued and paced by renderHandler. Otherwise each frame
        // goes straight to the delegate.
        if (usingBuffer) {
            videoBuffer.add(buffer);

            if (videoBuffer.size() >= bufferCount) {
                buffering = false;
            }
            if (!buffering) {
                // Buffering starts again when less than half a second of frames is queued. The
                // target then grows with each attempt, e.g. 30 fps and bufferAttempts 2 give 60
                // frames.
                if (videoBuffer.size() < currentFrameRate / 2) {
                    buffering = true;
                    if (currentFrameRate > 1) {
                        bufferCount = (int)(currentFrameRate * bufferAttempts);
                    } else {
                        bufferCount = 1 * bufferAttempts;
                    }
                    bufferAttempts++;
                }
            }
            if (delegate != null) {
                delegate.clientBuffering(buffering, clientTag);
            }
            if (!buffering) {
                // The period is one frame interval, e.g. 25 fps gives 40 ms.
                renderHandler.schedule(renderRunnable, 0, (long)((1.0 / currentFrameRate) * 1000));
            }

        } else {
            if (delegate != null) {
                delegate.clientFrame(buffer, buffer.isKeyFrame());
                delegate.clientTick(buffer.getTick());
                rtspTime.setuFrom(buffer.getTick());
            }
        }
    }

    private void sendVideoBuffer() {
        VideoFrameBuffer buffer = videoBuffer.get(0);
        if (delegate != null) {
            delegate.clientFrame(buffer, buffer.isKeyFrame());
            // This path reports the timestamp, whereas the direct path reports getTick.
            delegate.clientTick(buffer.getTimestamp());
            rtspTime.setuFrom(buffer.getTimestamp());
        }
    }

    @Override
    public void newAudioNALUnit(AudioFrameBuffer buffer, long timestamp) {
        if (buffer == null) return;
        if (delegate != null) {
            delegate.clientAudioFrame(buffer);
        }
    }

    @Override
    public void mediaFormatReady(MediaFormat mediaFormat, StreamInfo streamInfo) {
        if (delegate != null) {
            if (mediaFormat != null) {
                delegate.clientMediaFormatReady(mediaFormat, streamInfo, clientTag);
            }
        }
    }

    @Override
    public void audioMediaFormatReady(MediaFormat mediaFormat) {
        if (delegate != null) {
            if (mediaFormat != null) {
                delegate.clientAudioMediaFormatReady(mediaFormat, clientTag);
            }
        }
    }

    private int retryCount;

    private void rtpPacket() {

        readThread = Thread.currentThread();
        try {
            // Blocks on the GET stream until reading is cleared.
            while (reading) {
                // closeAll ran on another thread (e.g. a failed keepalive): the stream is gone
                if (tcpGETSource == null || bufferData == null) {
                    break;
                }

                // Now read some data; count consecutive reads at end of stream, five in a row stop
                // the client (also with part of a packet still buffered)
                if (tcpGETSource.read(bufferData, 4096) == -1) {
                    zeroByteCount++;
                } else {
                    zeroByteCount = 0;
                }

                if (zeroByteCount == 5) {
                    starting = false;
                    reading = false;
                    closeAll();
                    if (delegate != null) {
                        delegate.clientStopped(clientTag);
                        Log.d("TunneledClientSSL", "Client stopped callback");
                    }
                } else {
                    interleavedPacket();
                }
            }
            // Releases teardown(), which waits for this flag.
            tearingDown = false;
        } catch (Exception e) {
            // The connection failed: the stream stops (and a waiting teardown is released).
            tearingDown = false;
            if (closeAll() && delegate != null) delegate.clientStopped(clientTag);
            Log.e("TunneledClientSSL", "Read RTP error.", e);
        }
    }

    private long remainingBytesInBuffer;

    private void interleavedPacket() {
        // Consumed bytes are removed from bufferData, so the next packet always starts at offset
        // 0. Any exception leaves the unparsed bytes for the next read.
        try {
            packetPosition = 0;
            packetRemaining = bufferData.size();

            // Loop through remaining data
            while (packetRemaining > 0) {
                // rtpLength is -1 when a new packet header needs to be read
                // Once a packet is processed then set rtpLength back to -1 and loop

                if (rtpLength == -1) {
                    // An interleaved frame header is 4 bytes. rtpLength stays -1 and the bytes
                    // stay buffered until more arrive.
                    if (packetRemaining < 4) {
                        // Incomplete packet - so exit and wait for remaining packet to arrive
                        return;
                    }
                    int command = bufferData.getByte(packetPosition);

                    // RTSP messages on the tunnel start with 'R' (replies, "RTSP/1.0 ..."), 'A'
                    // (ANNOUNCE) or 'S'. Their length runs up to and including the blank line, and
                    // the header is not consumed yet.
                    if (command == 'S' || command == 'R' || command == 'A') {
                        // This is a RTSP Command
                        long index = bufferData.indexOf(endOfHeader);
                        if (index == -1) {
                            // No header found - return and try when next packet arrives
                            rtpLength = -1;
                            packetRemaining = 0;
                            return;
                        }
                        rtpLength = index + 4;
                        isRTSPCommand = true;
                        System.out.println("RTSP Packet Length - " + rtpLength);
                    } else if (command == '$') {
                        // An interleaved frame is '$', then the channel, then a 16-bit big-endian
                        // length. Bytes 24 00 05 DC mean channel 0 and 1500 bytes.
                        byte[] bytes = bufferData.readByteArray(4);
                        int length = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
                        isRTSPCommand = false;
                        // Will always be 1 or 3 if we are processing RTCP packets - otherwise it will be 2 or 0
                        rtpChannel = bytes[1];
                        // rtpLength is kept across calls. When a payload is split, the next call
                        // skips the header and waits for the remaining bytes.
                        rtpLength = length;
                        packetRemaining -= 4;
                    } else {
                        // unknown packet
                        // Clear the buffer and return
                        bufferData.clear();
                        return;
                    }
                }
                if (packetRemaining < rtpLength) {
                    // Incomplete packet - so exit and wait for remaining packet to arrive
                    return;
                }

                // We have a packet
                if (rtpData != null) {
                    rtpData.clear();
                    rtpData = null;
                }
                rtpData = new Buffer();
                // Copies exactly one packet out and consumes rtpLength bytes from bufferData.
                rtpData.write(bufferData.readByteArray(rtpLength));

                if (isRTSPCommand) {
                    System.out.println("this.bufferData.size() = " + this.bufferData.size());
                    System.out.println("this.rtpData.size() = " + this.rtpData.size());
                }
                packetRemaining -= rtpLength;

                if (rtpChannel == 0 || rtpChannel == 2) {
                    // All message data and audio data are associated with these channels
                    if (rtpData.size() > 0 && !isRTSPCommand) {
                        // After an ANNOUNCE header, the next packet is its body, which replaces
                        // the media session.
                        if (isAnnounceData) {
                             ByteString data = rtpData.readByteString();
                             System.out.println(data.toString());
                             isAnnounceData = false;
                             cSeq++;
                             // Parse the announced session
                             RTSPAnnounce announce = new RTSPAnnounce();
                             announce.setcSeq(cSeq);
                             announce.setAuth(auth);
                             announce.receivedResponse(announceHeaders, data.toByteArray());
                             // Now set up new session
                             rtpFramer.setSession(announce.getMediaSession());
                             rtpFramer.getSession().setSelectedPayload("0");
                             transactions.add(announce);
                        } else {
                            // RTP gets a clone because rtpData is cleared at the end of this
                            // iteration.
                            RTP rtp = new RTP(rtpData.clone());
                            rtp.setRtspTime(rtspTime);
                            rtpFramer.processRTP(rtp);
                        }
                    }
                }
                if (rtpChannel == 1 || rtpChannel == 3) {
                    // RTCP packet
                    if (rtpData.size() > 0) {
                        RTCP rtcp = new RTCP(rtpData.clone());
                        // An RTCP BYE from the server stops the client.
                        if (rtcp.isBye()) {
                            stop();
                        }
                    }
                }
                // Marks the next bytes as a new packet header. The ANNOUNCE branch below may
                // override this.
                rtpLength = -1;

                if (isRTSPCommand) {
                    isRTSPCommand = false;
                    ByteString bytes = rtpData.readByteString();
                    String str = bytes.string(Charset.defaultCharset());
                    System.out.println(str);

                    isAnnounce = false;
                    isSetParam = false;
                    isRedirect = false;
                    if (str.startsWith("ANNOUNCE")) isAnnounce = true;
                    if (str.startsWith("SETPARAMETER")) isSetParam = true;
                    if (str.startsWith("REDIRECT")) isRedirect = true;

                    if (isAnnounce) {
                        announceHeaders = bytes.toByteArray();
                        String[] headers = str.split("[\\r\\n]+");
                        long contentLength = -1;
                        for (String header : headers) {
                            if (header.startsWith("Content-Length")) {
                                contentLength = Long.parseLong(header.substring(16));
                            }
                        }
                        // The next iteration reads Content-Length bytes as the announce body
                        // without parsing a frame header. With no Content-Length this is -1, and
                        // the next packet is parsed normally.
                        rtpLength = (short)contentLength;

                        // And read the rest of the announce data
                        isAnnounceData = true;
                        isAnnounce = false;
                    } else if (isRedirect) {
                        isRedirect = false;

                        cSeq++;
                        // Add session that has the redirect
                        RTSPRedirect redirect = new RTSPRedirect();
                        redirect.setcSeq(cSeq);
                        redirect.setAuth(auth);
                        redirect.receivedResponse(bytes.toByteArray(), null);
                        transactions.add(redirect);
                        // A REDIRECT ends the session through stop().
                        stop();
                    }
                }
                rtpData.clear();
                rtpData = null;
            }
        } catch (Exception e) {
            // Catch an error: the failed packet's bytes are consumed, so the next bytes start a
            // new packet. Return and wait for more packets
            rtpLength = -1;
            return;
        }
    }

    private String sessionCookie;

    @Override
    public void setURL(RTSPUrl url) {
        // Must be set before start(). Every request and socket uses it.
        this.url = url;
    }

    @Override
    public void setDelegate(ClientListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void start() {
        // Set up socket with url host and port
        cancelTimer = false;
        describing = false;
        starting = true;
        stopping = false;
        // A start after a stop or failure begins a new session: its streams are closed once again,
        // its read loop runs, its keepalives go out and its DESCRIBE may be challenged once more.
        closingStreams = false;
        reading = true;
        zeroByteCount = 0;
        session = null;
        authAttempts = 0;
        // A TimerTask runs on one timer only, so each start gets a new timer and task.
        if (keepAliveHandler != null) keepAliveHandler.cancel();
        keepAliveHandler = new Timer();
        keepAliveRunnable = new TimerTask() {
            @Override
            public void run() {
                if (reading) keepalive();
            }
        };

        // Sequence numbers restart for each start.
        cSeq = 0;

        // Now rather than calling describe etc. Instead write every command as an rtsp command (e.g. setup, play, pause)
        // On the output and read the result of the command. Then send to the rtsp completion.

        // First send a GET to the destination and open receive loop
        // Then send POST commands
        System.out.println("TunneledClient start");

        // Buffers exist only after the GET socket connects. startGet then runs the whole start
        // sequence on this thread.
        if (setupSocket()) {
            bufferData = new Buffer();
            describeData = new Buffer();
            videoBuffer = new ArrayList<>();

            startGet();
        } else {
            // Setup failed
            if (delegate != null) {
                // 1002 is also reported when retries run out in forceStop.
                delegate.clientFailed(1002, clientTag);
            }
        }
    }
}

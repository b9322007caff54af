/*
 * Runs an RTSP session over one TCP connection, with RTP and RTCP interleaved on the same socket,
 * and reports progress, frames and failures to a ClientListener along with clientTag. start()
 * opens the socket and chains describe(), setup() and play() on the calling thread. play() then
 * stays in rtpPacket(), which reads from the socket and hands the bytes to interleavedPacket().
 * That method splits RTSP messages from '$'-framed data until reading is cleared or the connection
 * ends. Video and audio come back from the RTPFrame through newNALUnit(), newAudioNALUnit() and
 * the format callbacks, while a timer sends OPTIONS keepalives during playback. The stopping flag
 * is checked between setup steps, and closeAll() lets only one caller per session close the
 * streams and send the final report.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.util.Log;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

public class Client implements RTPFrame.OnRTSPFrameListener, Constants, ClientInterface {

    /**
     * Receives every report; each report carries clientTag so one listener can tell several
     * clients apart.
     */
    public ClientListener delegate;

    private Timer keepAliveHandler = new Timer();
    private Timer renderHandler = new Timer();

    /**
     * Sends nothing once reading is cleared, so a tick that fires during teardown writes no
     * OPTIONS request.
     */
    private TimerTask keepAliveRunnable = new TimerTask() {
        @Override
        public void run() {
            if (reading) {
                keepalive();
            }
        }
    };

    /**
     * Used only in buffered playback, where newNALUnit() schedules it at the frame interval.
     */
    private TimerTask renderRunnable = new TimerTask() {
        @Override
        public void run() {
            sendVideoBuffer();
        }};

    private boolean payloadPreselected;
    private int preferredPayload;

    private int clientTag;

    private RTSPUrl url;

    private int authAttempts;
    private Auth auth;
    private Socket rtspTCPSocket;

    /**
     * Set to STARTED after all SETUPs, RESTARTING and then PLAYING in the first play(), PAUSING in
     * pause() and STOPPED in forceStop(); play() and keepalive() branch on it.
     */
    private RTSPState state;


    /**
     * Each sent request object is appended here; only forceStop() clears the list.
     */
    private ArrayList<RTSPCommand> transactions = new ArrayList<>();
    private ArrayList<VideoFrameBuffer> videoBuffer;

    /**
     * Raised before each request, and start() resets it, so sequence numbers run from 1 in each
     * session.
     */
    private int cSeq = 0;


    private boolean nativePause;
    private boolean usingBuffer = false;
    private boolean buffering;

    private float currentFrameRate;


    /**
     * Holds only the DESCRIBE body, which is read out whole for the media session.
     */
    private Buffer describeData;

    /**
     * Null until the first SETUP reply; later SETUP, PLAY, PAUSE and OPTIONS requests carry it,
     * and teardown() waits for the read thread only when it is set.
     */
    private String session;
    /**
     * -1 while the next frame's header has not been parsed; otherwise the byte count of the frame
     * in progress, kept across interleavedPacket() calls so a frame split over several reads
     * resumes when enough bytes arrive.
     */
    private long rtpLength;

    private boolean isRTSPCommand;
    private boolean isAnnounce;
    /**
     * Set after ANNOUNCE headers, so that the next frame of rtpLength bytes is read as the
     * announce body.
     */
    private boolean isAnnounceData;
    private boolean isSetParam;
    private boolean isRedirect;
    private int clCount;
    private byte[] announceHeaders;

    private boolean startedTimer;
    /**
     * Lets closeAll() run once per session; start() clears it.
     */
    private boolean closingStreams;
    /**
     * Volatile because teardown() sets it on one thread and the read loop clears it on another to
     * end teardown's wait.
     */
    private volatile boolean tearingDown;

    private boolean stopping;
    private boolean starting;


    private RTSPTime rtspTime;

    private int writeTag;
    private int readTag;

    private boolean describing;
    private boolean cancelTimer;
    private boolean socketSetupComplete;


    private long packetPosition;
    private long packetRemaining;

    /**
     * Volatile because teardown() clears it from another thread to end the loop in rtpPacket().
     */
    private volatile boolean reading;
    private Thread readThread; // runs rtpPacket(): a stop() on it (RTCP BYE, REDIRECT) does not wait for itself

    private int bufferAttempts;
    private int bufferCount;

    private RTPFrame rtpFramer;

    private BufferedSink tcpSink;
    private BufferedSource tcpSource;
    private long remainingBytesInBuffer;
    /**
     * Bytes read from the socket and not yet consumed; replies and frames are taken from its head,
     * so parsing offsets start at 0.
     */
    private Buffer bufferData;
    private Buffer rtpData;
    private long processCount;
    private long packetCount;
    private byte[] eohBytes;
    /**
     * CRLFCRLF, the blank line that ends an RTSP header block.
     */
    private ByteString endOfHeader;
    private int rtpChannel;
    private int headerLength;
    private int width;
    private int height;
    private boolean retry;
    private int retryCount = 0;

    /**
     * Wires the framer's callbacks back to this client and puts reading and rtpLength in their
     * idle states; the socket is opened later, by start().
     */
    public Client() {
        rtpFramer = new RTPFrame();
        rtpFramer.delegate = this;
        reading = true;
        eohBytes = new byte[]{(byte)'\r',(byte)'\n',(byte)'\r',(byte)'\n'};
        endOfHeader = ByteString.of(eohBytes, 0, eohBytes.length);
        this.rtpLength = -1;
        System.out.println("Client init");
    }


    /**
     * Removes the 15-second read limit set by startTransactionTimer(), so the long blocking reads
     * of the streaming loop are not cut off; without a source it does nothing.
     */
    private void clearTransactionTimer() {
        if (tcpSource != null) {
            tcpSource.timeout().clearTimeout();
        }
    }

    /**
     * Closes the buffer, sink, source and socket in that order and nulls each. Only the first call
     * in a session does this and returns true; later calls return false until start() resets
     * closingStreams, so callers that report on true send one stopped or failed report per
     * session. The finally block returns true even after a close throws and is logged.
     */
    private boolean closeAll() {
        Log.d("Client", "Attempting to closeAll");
        if (!closingStreams) {
            closingStreams = true;
            try {
                if (bufferData != null) {
                    bufferData.clear();
                    bufferData.close();
                    bufferData = null;
                }

                if (this.tcpSink != null) {
                    tcpSink.close();
                    tcpSink = null;
                }
                if (this.tcpSource != null) {
                    tcpSource.close();
                    tcpSource = null;
                }

                if (this.rtspTCPSocket != null) {
                    Log.d("Client", "Attempting to close rtspTCPSocket");
                    this.rtspTCPSocket.close();
                    this.rtspTCPSocket = null;
                }
                return true;
            } catch (Exception e) {
                Log.e("Client", e.getLocalizedMessage(), e);
            } finally {
                return true;
            }
        }
        return false;
    }




    /**
     * Sends DESCRIBE, reads the reply on the caller's thread and moves on to setup() when the body
     * yields a media session; replies without a body are handled as an auth challenge or an error.
     */
    private void describe() {
        Log.d("Client", "Client describe");
        // A stop() made during connection setup ends here: the streams close and the stop is
        // reported instead of sending the request.
        if (stopping) {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
            return;
        }
        cSeq++;
        describing = true;
        // Drops bytes left from an earlier attempt, such as the reply to a challenged request, so
        // indexOf finds this reply's header end.
        bufferData.clear();

        RTSPDescribe describe = new RTSPDescribe();
        describe.setcSeq(cSeq);
        describe.setAuth(auth);
        describe.startWithURL(url);
        try {
            Log.d("Client", "Write Describe");
            writeTag = describe.getTag();
            readTag = describe.getTag();
            tcpSink.write(describe.getTransaction().getRequest().getData());
            tcpSink.flush();

            boolean foundEOH = false;
            Log.d("Client", "Read Describe");
            tcpSource.read(bufferData, 512);
            remainingBytesInBuffer = 0L;
            long endHeader = -1L;
            do {
                endHeader = bufferData.indexOf(endOfHeader);
                if (endHeader == -1) {
                    System.out.println("Read Describe");
                    if (tcpSource.read(bufferData, 512) == -1) throw new EOFException();
                }
                else {
                    // Counts body bytes that arrived with the header: if 600 bytes are buffered
                    // and CRLFCRLF starts at 396, the header is 400 bytes long and 200 body bytes
                    // are already here.
                    remainingBytesInBuffer = bufferData.size() - (endHeader + 4);
                    foundEOH = true;
                }
            }
            while (!foundEOH);

            // Consumes the header, so bufferData now starts at the first body byte.
            ByteString data = bufferData.readByteString(endHeader + 4);

            String headers = data.string(Charset.defaultCharset());
            System.out.println("Client Headers = " + headers);
            String[] parts = headers.split("[\\r\\n]+");
            long contentLength = 0L;
            for (String line : parts) {
                if (line.startsWith("Content-Length")) {
                    // "Content-Length: " is 16 characters, so substring(16) leaves the value;
                    // "Content-Length: 300" gives 300.
                    contentLength = Long.parseLong(line.substring(16));
                }
            }

            if (contentLength > 0) {
                System.out.println("remainingBytesInBuffer = " + remainingBytesInBuffer);
                if (remainingBytesInBuffer < contentLength) { // a read of nothing would wait for more data
                    tcpSource.read(bufferData, contentLength - remainingBytesInBuffer);
                }
                // A read may return fewer bytes than asked, so this loops until the whole body is
                // buffered; with 200 bytes already present and a 300-byte body, about 100 more are
                // needed.
                if (bufferData.size() < contentLength) {
                    do {
                        if (tcpSource.read(bufferData, contentLength - bufferData.size()) == -1) throw new EOFException();
                    } while (bufferData.size() < contentLength);
                }
                // copyTo does not consume, so the body also stays in bufferData until setup()
                // clears it.
                bufferData.copyTo(describeData, 0, contentLength);
                describe.receivedResponse(data.toByteArray(), describeData.readByteArray());

                if (describe.getMediaSession() != null) {
                    rtpFramer.setSession(describe.getMediaSession());
                    if (stopping) {
                        if (closeAll()) {
                            if (delegate != null) {
                                delegate.clientStopped(clientTag);
                            }
                        }
                        return;
                    }

                    setup();
                }
                else {
                    // A reply whose body holds no media session is reported as failure 1000.
                    delegate.clientFailed(1000, clientTag);
                    bufferData.clear();
                    bufferData.close();
                }
            }
            else {
                describe.receivedResponse(data.toByteArray(), null);
                clearTransactionTimer();
                // The first challenge raises authAttempts to 1 and repeats describe() once with
                // the new credentials; a second challenge reaches 2 and reports 401.
                if (describe.isNeedAuth()) {
                    authAttempts++;
                    this.auth = new Auth(describe.getAuthHeader());
                    auth.setUrl(this.url);
                    if (authAttempts < 2) {
                        describe(); // retry
                    }
                    else {
                        delegate.clientFailed(401, clientTag);
                        bufferData.clear();
                        bufferData.close();
                    }
                }
                else {
                    // Any other reply without a body is reported as failure 500.
                    delegate.clientFailed(500, clientTag);
                    bufferData.clear();
                    bufferData.close();
                }
            }
            transactions.add(describe);

        } catch (Exception e) {
            // Any read, write or parse error, including EOFException when the server closes before
            // the header ends, closes the streams and reports 500 once.
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }
    }

    /**
     * Cancels both timers, marks the session STOPPED, forgets transactions and closes the
     * connection, then restarts or reports 1002. With retry set, the first call raises retryCount
     * to 1 and calls start(); the second raises it to 2 and reports failure with the counter
     * reset.
     */
    private void forceStop() {
        describing = false;
        if (videoBuffer != null) {
            videoBuffer.clear();
            videoBuffer = null;
        }
        keepAliveHandler.cancel();
        renderHandler.cancel();

        this.state = RTSPState.STOPPED;
        transactions.clear();
        closeAll();

        if (retry) {
            retryCount++;
            if (retryCount < 2) {
                start();
            }
            else {
                retry = false;
                retryCount = 0;
                if (delegate != null) {
                    delegate.clientFailed(1002, clientTag);
                }
            }
        }
        else {
            retry = false;
            retryCount = 0;
            if (delegate != null) {
                delegate.clientFailed(1002, clientTag);
            }
        }
    }

    // Receive commands in interleaved mode.
    private void interleavedPacket(){

        try {
            // Takes frames off the head of bufferData while packetRemaining counts the unconsumed
            // bytes; packetPosition stays 0 because each taken frame is removed from the front.
            // Each pass parses a header if none is pending, takes the frame once all its bytes are
            // present, routes it and returns when a frame is incomplete.
            packetPosition = 0;
            packetRemaining = bufferData.size();
            while (packetRemaining > 0) {

                if (rtpLength == -1) {
                    // Fewer than 4 bytes cannot hold a '$' header, so parsing waits for the next
                    // read.
                    if (packetRemaining >= 4) {
                        byte startByte = bufferData.getByte(packetPosition);
                        // 'R', 'S' and 'A' open RTSP replies or server requests such as ANNOUNCE;
                        // the whole message up to and including CRLFCRLF becomes the frame, and
                        // its bytes stay buffered until taken below.
                        if (startByte == 0x52 || startByte == 0x53 || startByte == 0x41) { //'R', 'S', 'A'
                            System.out.println("startByte = " + startByte);
                            long endHeader = bufferData.indexOf(endOfHeader);
                            // The header end has not arrived yet; rtpLength stays -1, so the
                            // message is found again after the next read.
                            if (endHeader == -1) {
                                rtpLength = -1;
                                packetRemaining = 0L;
                                return; // not enough data to sort out headers.
                            }
                            else {
                                rtpLength = endHeader + 4;
                                isRTSPCommand = true;
                                System.out.println("RTSP Packet Length - " + rtpLength);
                            }
                        }
                        else if (startByte == 0x24) { // '$'
                            // A '$' frame has a 4-byte header: marker, channel and a big-endian
                            // 16-bit length; bytes 24 00 05 DC give channel 0 and 1500 payload
                            // bytes. The header is consumed here, so an incomplete payload resumes
                            // later without it.
                            byte[] rawData = bufferData.readByteArray(4);
                            int leading = rawData[2] & 0xFF;
                            int trailing = rawData[3] & 0xFF;
                            isRTSPCommand = false;
                            this.rtpChannel = rawData[1];
                            this.rtpLength = (leading << 8) | trailing;
                            packetRemaining -= 4;
                        }
                        else {
                            // With no known start byte the frame boundary cannot be found, so the
                            // whole buffer is dropped.
                            bufferData.clear();
                            return;
                        }
                    }
                    else {
                        return;
                    }
                }
                // The frame is taken only when all rtpLength bytes are present; otherwise
                // rtpLength is kept and the next read resumes this frame.
                if (packetRemaining >= rtpLength) { // if this packet ends before the end of the receivedData.
                    if (rtpData != null) {
                        rtpData.clear();
                        rtpData = null;
                    }
                    rtpData = new Buffer();
                    rtpData.write(bufferData.readByteArray(rtpLength));
                    if (isRTSPCommand) {
                        System.out.println("this.bufferData.size() = " + bufferData.size());
                        System.out.println("this.rtpData.size() = " + rtpData.size());
                    }
                    packetRemaining -= rtpLength;
                } else {
                    return;
                }
                // Channels 0 and 2 carry RTP and 1 and 3 carry RTCP; rtpChannel keeps the value of
                // the last '$' header.
                if ((rtpChannel == 0 || rtpChannel == 2) && rtpData.size() > 0 && isRTSPCommand == false) {
                    // The frame right after ANNOUNCE headers is that request's body: it replaces
                    // the framer's media session and selects payload "0" instead of going to the
                    // framer as RTP.
                    if (isAnnounceData) {
                        ByteString data = rtpData.readByteString();
                        System.out.println(data.toString());
                        isAnnounceData = false;

                        cSeq++;
                        RTSPAnnounce announce = new RTSPAnnounce();
                        announce.setcSeq(cSeq);
                        announce.setAuth(auth);
                        announce.receivedResponse(announceHeaders, data.toByteArray());
                        rtpFramer.setSession(announce.getMediaSession());
                        rtpFramer.getSession().setSelectedPayload("0");
                        transactions.add(announce);

                    }
                    else {
                        // Each RTP packet gets a copy of the frame and the current rtspTime before
                        // the framer parses it.
                        RTP rtp = new RTP(rtpData.clone());
                        rtp.setRtspTime(rtspTime);
                        rtpFramer.processRTP(rtp);
                    }
                }

                if ((rtpChannel == 1 || rtpChannel == 3) && rtpData.size() > 0) {
                    RTCP rtcp = new RTCP(rtpData.clone());
                    // An RTCP BYE ends the session through stop() on this same read thread.
                    if (rtcp.isBye()) {
                        stop();
                    }
                }

                // prepare for next network packet.
                rtpLength = -1;
                // An RTSP message is read as text and classified by its first word; rtpLength has
                // been reset, so an ANNOUNCE can set it to the body length.
                if (isRTSPCommand) {
                    isRTSPCommand = false;
                    ByteString data = rtpData.readByteString();
                    String s = data.string(Charset.defaultCharset());
                    System.out.println(s);
                    isAnnounce = false;
                    isRedirect = false;
                    isSetParam = false;
                    if (s.startsWith("ANNOUNCE")) { isAnnounce = true; }
                    if (s.startsWith("SETPARAMETER")) { isSetParam = true; }
                    if (s.startsWith("REDIRECT")) { isRedirect = true; }
                    // ANNOUNCE headers are kept for RTSPAnnounce and rtpLength becomes the
                    // Content-Length, so the next frame taken is the body, which has no '$'
                    // header; without Content-Length rtpLength stays -1 and the next bytes are
                    // parsed as a new frame.
                    if (isAnnounce) {
                        announceHeaders = data.toByteArray();
                        String[] parts = s.split("[\\r\\n]+");
                        long contentLength = -1;
                        for (String each : parts) {
                            if (each.startsWith("Content-Length")) {
                                contentLength = Long.parseLong(each.substring(16));
                            }
                        }
                        if (contentLength < 0) {
                            contentLength = -1;
                        }
                        this.rtpLength = contentLength;
                        isAnnounceData = true;
                        isAnnounce = false;
                    }
                    // A REDIRECT is recorded and ends the session through stop().
                    if (isRedirect) {
                        isRedirect = false;
                        cSeq++;
                        RTSPRedirect redirect = new RTSPRedirect();
                        redirect.setcSeq(cSeq);
                        redirect.setAuth(auth);
                        redirect.receivedResponse(data.toByteArray(), null);
                        transactions.add(redirect);
                        stop();
                    }
                }
                rtpData.clear();
                rtpData = null;
            }
        }
        catch (Exception e) {
            // The bytes of the failed packet are taken: the next read starts at a packet header.
            rtpLength = -1;
            Log.e("Client", "Interleaved packet error.", e);
        }

    }



    /**
     * Sends OPTIONS with the session on the keepalive timer's thread, sharing the sink with the
     * other requests. The reply is read here only in the PAUSED state; otherwise the read loop
     * takes it as an RTSP message.
     */
    private void keepalive() {
        cSeq++;
        RTSPOptions options = new RTSPOptions();
        options.setcSeq(cSeq);
        options.setSession(session);
        options.setUseHTTP(false);
        options.setAuth(auth);
        options.startWithURL(url);

        try {
            writeTag = options.getTag();
            readTag = options.getTag();

            // A null sink means the streams are closed, so the timer is cancelled and failure 500
            // reported.
            if (tcpSink != null) {
                tcpSink.write(options.getTransaction().getRequest().getData());
                tcpSink.flush();
                if (state == RTSPState.PAUSED) {
                    if (tcpSource != null) {
                        tcpSource.read(bufferData, 512);
                        boolean foundEOH = false;
                        long endHeader;
                        remainingBytesInBuffer = 0L;
                        do {
                            endHeader = bufferData.indexOf(endOfHeader);
                            if (endHeader == -1) {
                                if (tcpSource.read(bufferData, 512) == -1) throw new EOFException();
                            }
                            else {
                                remainingBytesInBuffer = bufferData.size() - (endHeader + 4);
                                foundEOH = true;
                            }
                        } while (!foundEOH);
                        options.receivedResponse(bufferData.readByteString(4).toByteArray(), null);
                    }
                }
                transactions.add(options);
            }
            else {
                if (keepAliveHandler != null) {
                    keepAliveHandler.cancel();
                    keepAliveHandler = null;
                }
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        } catch (Exception e) {
            // An error cancels keepalives and closes the streams, reporting 500 if this call
            // closed them.
            Log.e("Client", e.getLocalizedMessage(), e);
            if (keepAliveHandler != null) {
                keepAliveHandler.cancel();
                keepAliveHandler = null;
            }
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }
    }


    /**
     * Clears the describe and announce flags and tears down the current session; nothing here
     * starts a new one.
     */
    private void retry() {
        describing = false;
        isAnnounce = false;
        teardown();
    }

    // Receive RTP data.
    private void rtpPacket() {
        // Runs on the thread that called play(), blocking until reading is cleared or the socket
        // fails; readThread lets teardown() tell whether it is called from inside this loop. Each
        // pass reads up to 4096 bytes, throws EOFException at end of stream and parses what
        // arrived.
        readThread = Thread.currentThread();
        try {
            while (reading) {
                if (tcpSource != null && bufferData != null) {
                    if (tcpSource.read(bufferData, 4096) == -1) throw new EOFException();
                    interleavedPacket();
                }
            }
            // A normal exit means teardown() cleared reading; clearing tearingDown releases its
            // wait.
            tearingDown = false;
        }
        catch (Exception e) {
            // The connection ended (the stream stops) or failed (a socket error); a waiting teardown is released.
            tearingDown = false;
            // Only the caller that closed the streams reports: end of stream as stopped, any other
            // error as failure 500.
            if (closeAll() && delegate != null) {
                if (e instanceof EOFException) delegate.clientStopped(clientTag);
                else delegate.clientFailed(500, clientTag);
            }
        }
    }


    /**
     * Runs on renderHandler's thread at the frame interval, delivering the frame at the head of
     * videoBuffer and moving rtspTime to its timestamp.
     */
    private void sendVideoBuffer() {
        VideoFrameBuffer frame = videoBuffer.get(0);
        if (delegate != null) {
            delegate.clientFrame(frame, frame.isKeyFrame());
            delegate.clientTick(frame.getTimestamp());
            rtspTime.setuFrom(frame.getTimestamp());
        }
    }

    /**
     * Sends one SETUP per media subsession of the framer's session, waiting for each reply before
     * the next, then reports started and goes on to play(). Each reply's session id replaces
     * session, so later requests carry it, and idx numbers the subsessions in iteration order.
     */
    private void setup() {
        Log.d("Client", "Client setup");
        if (stopping) {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
            return;
        }
        try {
            describing = false;
            if (bufferData == null) {
                if (closeAll()) {
                    if (delegate != null) {
                        delegate.clientFailed(500, clientTag);
                    }
                }
                return;
            }
            // Drops the DESCRIBE body that copyTo left in the buffer.
            bufferData.clear();

            int idx = 0;
            for (String key : rtpFramer.getSession().getSubsessions().keySet()) {

                // Checked before each SETUP, so a stop between subsessions ends the chain without
                // further requests.
                if (stopping) {
                    if (closeAll()) {
                        if (delegate != null) {
                            delegate.clientStopped(clientTag);
                        }
                    }
                    return;
                }

                cSeq++;
                MediaSubsession subsession = rtpFramer.getSession().getSubsessions().get(key);
                MediaSubsessionAttributes attributes = subsession.getAttributes();
                String subsessionURL = null;
                if (attributes != null) {
                    if (attributes.getControl().startsWith("rtsp")) {
                        subsessionURL = attributes.getControl();
                    }
                    else {
                        subsessionURL = String.format("%s/%s", url.getUrl(), attributes.getControl());
                    }
                }

                // Strip the "rtsp://" scheme to find the path part.
                String subsessionPath = subsessionURL.substring(7);
                // In host:554/live/trackID=1 the first '/' is at index 8, so the URI becomes
                // /live/trackID=1.
                int offset = subsessionPath.indexOf('/');

                RTSPUrl subsessionSetupURL = new RTSPUrl();
                // Host, port and credentials come from the base URL, so only the path differs
                // between subsessions.
                subsessionSetupURL.setPort(url.getPort());
                subsessionSetupURL.setHost(url.getHost());
                subsessionSetupURL.setPass(url.getPass());
                subsessionSetupURL.setUser(url.getUser());
                subsessionSetupURL.setUri(subsessionPath.substring(offset));
                subsessionSetupURL.setUrl(subsessionURL);

                RTSPSetup setup = new RTSPSetup();
                setup.setcSeq(cSeq);
                setup.setUseHTTP(false);
                setup.setAuth(auth);
                setup.setSession(session);
                setup.setIdx(idx);
                setup.startWithURL(subsessionSetupURL);

                // Bounds the wait for this SETUP reply to 15 seconds; it is cleared after the
                // reply.
                startTransactionTimer();

                writeTag = setup.getTag();
                readTag = setup.getTag();

                byte[] request = setup.getTransaction().getRequest().getData();
                tcpSink.write(request);
                tcpSink.flush();

                boolean foundEOH = false;
                tcpSource.read(bufferData, 512);
                System.out.println("bufferData = " + bufferData.toString());
                long endHeader;
                remainingBytesInBuffer = 0L;
                do {
                    endHeader = bufferData.indexOf(endOfHeader);
                    if (endHeader == -1) {
                        if (tcpSource.read(bufferData, 512) == -1) throw new EOFException();
                        System.out.println("bufferData = " + bufferData.toString());
                    }
                    else {
                        remainingBytesInBuffer = bufferData.size() - (endHeader + 4);
                        foundEOH = true;
                    }
                } while (!foundEOH);
                System.out.println("bufferData = " + bufferData.toString());
                // Only the header bytes are consumed; bytes after them stay in bufferData.
                setup.receivedResponse(bufferData.readByteString(endHeader + 4).toByteArray(), null);

                this.session = setup.getSession();

                clearTransactionTimer();

                idx++;
                transactions.add(setup);
            }
            // STARTED tells play() that this is the first PLAY, whose reply it reads itself.
            state = RTSPState.STARTED;


            delegate.clientStarted(clientTag);
            if (stopping) {
                if (closeAll()) {
                    if (delegate != null) {
                        delegate.clientStopped(clientTag);
                    }
                }
                return;
            }
            play();
        }
        catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }
    }

    /**
     * The first OPTIONS goes out 1 second after playback begins, then every 30 seconds, on the new
     * timer's own thread.
     */
    private void setupKeepalive() {
        // A stop cancels the timer, and a task runs on one timer only: each start schedules anew.
        if (keepAliveHandler != null) {
            keepAliveHandler.cancel();
        }
        keepAliveHandler = new Timer();
        keepAliveHandler.schedule(new TimerTask() {
            @Override
            public void run() {
                keepAliveRunnable.run();
            }
        }, 1000, 30000);
    }

    /**
     * Opens a blocking TCP connection to the URL's host and port and wraps its streams in a
     * buffered Okio sink and source; on failure it prints the message and returns false, and
     * start() reports 1002.
     */
    private boolean setupSocket() {
        System.out.println("Client setupSocket: " + url.getHost() + ":" + url.getPort());
        try {
            rtspTCPSocket = new Socket(InetAddress.getByName(url.getHost()), url.getPort());
            System.out.println("Setup OKIO Source and Sink");
            tcpSink = Okio.buffer(Okio.sink(this.rtspTCPSocket));
            tcpSource = Okio.buffer(Okio.source(this.rtspTCPSocket));
            return true;
        } catch (Exception e1) {
            System.err.println(e1.getMessage());
            return false;
        }
    }

    /**
     * Limits each blocking read on the source to 15 seconds; a read that waits longer throws, and
     * the current step reports failure.
     */
    private void startTransactionTimer() {
        this.tcpSource.timeout().timeout(15, TimeUnit.SECONDS);
    }

    /**
     * Ends the streaming session from any thread: it clears reading so rtpPacket() leaves its
     * loop, then polls every 100 ms until that loop clears tearingDown, unless it runs on the read
     * thread itself. With no session, or with a teardown already in progress, it goes straight to
     * closing; the finally block reports stopped only if this call closed the streams.
     */
    private void teardown() {
        Log.d("Client", "Client stop");
        try {
            // Check that not already tearing down (or socket not connected) otherwise don't do anything.
            if (!tearingDown && session != null) {
                tearingDown = true;


                if (videoBuffer != null) {
                    videoBuffer.clear();
                    videoBuffer = null;
                }

                reading = false;
                // reading is checked only between reads, so the wait lasts until the pending read
                // returns or the socket fails.
                while (tearingDown && Thread.currentThread() != readThread) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                }
            }
        }
        catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
        } finally {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
        }
    }


    @Override
    public void audioMediaFormatReady(MediaFormat format) {
        // Null formats are dropped; others are forwarded with this client's tag.
        if (delegate != null && format != null) {
            delegate.clientAudioMediaFormatReady(format, clientTag);
        }
    }

    @Override
    public int getHeight() {
        return height;
    }

    public RTSPTime getRtspTime() {
        return rtspTime;
    }

    public RTSPUrl getURL() {
        return url;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void mediaFormatReady(MediaFormat format, StreamInfo info) {
        // Null formats are dropped; others go to the listener with their stream info and this
        // client's tag.
        if (delegate != null && format != null) {
            delegate.clientMediaFormatReady(format, info, clientTag);
        }
    }

    @Override
    public void newAudioNALUnit(AudioFrameBuffer frame, long pts) {
        if (frame == null) {
            return;
        }
        if (delegate != null) {
            delegate.clientAudioFrame(frame);
        }
    }

    /**
     * Passes video frames from the framer to the listener. With usingBuffer false, its initial
     * value, each frame goes straight out with its tick and rtspTime follows it; with it set,
     * frames are queued and buffering is switched on and off.
     */
    @Override
    public void newNALUnit(VideoFrameBuffer frame, boolean keyFrame, long pts) {
        if (frame == null) {
            return;
        }

        if (usingBuffer) {

            videoBuffer.add(frame);

            // Reaching the target count ends buffering.
            if (videoBuffer.size() >= bufferCount) {
                buffering = false;
            }

            if (!buffering) {
                // At 30 fps with bufferAttempts 2, buffering resumes when fewer than 15 frames are
                // queued and the target becomes 60; bufferAttempts then grows, so each rebuffer
                // waits longer.
                if (videoBuffer.size() < currentFrameRate / 2.0f) {
                    buffering = true;
                    if (currentFrameRate > 1) {
                        bufferCount = (int) (bufferAttempts * currentFrameRate);
                    }
                    else {
                        bufferCount = bufferAttempts;
                    }
                    bufferAttempts++;
                }
            }
            if (delegate != null) {
                delegate.clientBuffering(buffering, clientTag);
            }

            if (!buffering) {
                // The render period is the frame interval in milliseconds; 30 fps gives 33 ms
                // after truncation.
                double speed = 1.0 / currentFrameRate * 1000.0;
                renderHandler.schedule(renderRunnable, 0, (long)speed);
            }
        }
        else {
            if (delegate != null) {
                delegate.clientFrame(frame, frame.isKeyFrame());
                delegate.clientTick(frame.getTick());
                rtspTime.setuFrom(frame.getTick());
            }
        }
    }

    /**
     * Sends PAUSE and reports paused once the request is flushed; the reply is not read here but
     * reaches the read loop as an RTSP message.
     */
    @Override
    public void pause() {
        cSeq++;
        state = RTSPState.PAUSING;
        RTSPPause pause = new RTSPPause();
        pause.setcSeq(cSeq);
        pause.setSession(session);
        pause.setUseHTTP(false);
        pause.setAuth(auth);
        pause.setRtspTime(rtspTime);
        pause.startWithURL(url);

        // The 15-second limit covers this request and is cleared once it is flushed.
        startTransactionTimer();
        try {
            writeTag = pause.getTag();
            readTag = pause.getTag();
            tcpSink.write(pause.getTransaction().getRequest().getData());
            tcpSink.flush();

            clearTransactionTimer();

            delegate.clientPaused(clientTag);
            transactions.add(pause);

        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e );
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }
    }

    /**
     * Sends PLAY. On the first call after setup() it reads the reply, takes the RTSP time from it,
     * sets the video RTP clock, reports playing, starts keepalives and then blocks in rtpPacket()
     * for the life of the stream. A later call only writes the request and leaves its reply to the
     * read loop.
     */
    @Override
    public void play() {
        Log.d("Client", "Client play");
        if (stopping) {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
            return;
        }
        cSeq++;
        RTSPPlay play = new RTSPPlay();
        play.setcSeq(cSeq);
        play.setSession(session);
        play.setUseHTTP(false);
        play.setAuth(auth);
        play.setRtspTime(rtspTime);
        play.startWithURL(url);


        try {
            writeTag = play.getTag();
            readTag = play.getTag();
            tcpSink.write(play.getTransaction().getRequest().getData());
            tcpSink.flush();
            if (state == RTSPState.STARTED) {
                state = RTSPState.RESTARTING;

                boolean foundEOH = false;

                tcpSource.read(bufferData, 512);
                long endHeader;
                do {
                    endHeader = bufferData.indexOf(endOfHeader);
                    if (endHeader == -1) {
                        if (tcpSource.read(bufferData, 512) == -1) throw new EOFException();
                    }
                    else {
                        remainingBytesInBuffer = bufferData.size() - (endHeader + 4);
                        foundEOH = true;
                    }
                } while (!foundEOH);
                play.receivedResponse(bufferData.readByteString(endHeader + 4).toByteArray(), null);

                // Resets framing state so the first byte after the PLAY reply is parsed as a new
                // frame header.
                rtpLength = -1;
                headerLength = -1;
                packetCount = 0L;
                processCount = 0L;

                this.rtspTime = play.getRtspTime();
                // The clock rate comes from the video subsession's CLOCK entry; a missing video
                // subsession or CLOCK value throws and is reported as 500.
                MediaSubsession subsession = rtpFramer.getSession().getSubsessions().get("video");
                MediaSubsessionAttributes attributes = subsession.getAttributes();
                rtspTime.setRtpClock(Integer.parseInt(attributes.getRtpMap().get("CLOCK")));
                // A clock of 0 would break timestamp conversion, so 90000 is used instead.
                if (rtspTime.getRtpClock() == 0) {
                    rtspTime.setRtpClock(90000);
                }
                state = RTSPState.PLAYING;
                delegate.clientPlaying(clientTag);
                if (stopping) {
                    if (closeAll()) {
                        if (delegate != null) {
                            delegate.clientStopped(clientTag);
                        }
                    }
                    return;
                }
                // From here stop() goes through teardown() rather than the setup-chain checks.
                starting = false;
                setupKeepalive();

                rtpPacket(); //Receive network packets and process.
            }
            // Reached when the read loop returns, or directly on a later PLAY.
            state = RTSPState.RESTARTING;
            transactions.add(play);

        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }
    }


    @Override
    public void setDelegate(ClientListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setHeight(int height) {
        // The framer gets the same height as this client.
        this.height = height;
        rtpFramer.setHeight(height);
    }

    @Override
    public void setTime(RTSPTime time) {
        rtspTime = time;
    }

    @Override
    public void setURL(RTSPUrl url) {
        this.url = url;
    }

    @Override
    public void setWidth(int width) {
        // The framer gets the same width as this client.
        this.width = width;
        rtpFramer.setWidth(width);
    }

    /**
     * Resets the per-session flags, opens the socket and runs describe() on the calling thread,
     * which goes on through setup() and play(); the call returns only when streaming ends or a
     * step fails.
     */
    @Override
    public void start() {
        socketSetupComplete = false;
        cancelTimer = false;
        describing = false;
        starting = true;
        stopping = false;
        closingStreams = false; // a new session's socket and streams are closed again
        reading = true; // teardown ended the last session's read loop
        authAttempts = 0;
        cSeq = 0;
        Log.d("Client", "Client start");
        if (setupSocket()) {
            socketSetupComplete = true;
            // New buffers for each session, so nothing from an earlier connection is parsed.
            bufferData = new Buffer();
            describeData = new Buffer();
            videoBuffer = new ArrayList<>();
            describe();
        }
        else {
            // A failed connect is reported as 1002 unless a stop was already requested.
            if (delegate != null && !stopping) {
                delegate.clientFailed(1002, clientTag);
            }
        }
    }

    /**
     * Acts once per session because of stopping. Before streaming begins with the socket already
     * open, it only sets the flag, and the describe, setup and play steps then close and report
     * stopped themselves; once streaming has begun, teardown() ends the read loop.
     */
    @Override
    public void stop() {
        if (!stopping) {
            Log.d("Client", "Client stop");
            stopping = true;
            describing = false;
            isRedirect = false;
            retry = false;

            // Keepalives end first, so no OPTIONS request is written while the connection closes.
            if (keepAliveHandler != null) {
                keepAliveHandler.cancel();
                keepAliveHandler = null;
            }

            if (!starting) { // Stop after start has been called
                Log.d("Client", "Stream started so call teardown");
                teardown(); // Stop called while streaming.
            } else { // Stop called during connection setup.
                if (!socketSetupComplete) { // Stop while opening client socket.
                    Log.d("Client", "Socket setup not complete force close.");
                    if (closeAll()) {
                        if (delegate != null) {
                            delegate.clientStopped(clientTag);
                        }
                    }
                }
            }
        }
    }

}

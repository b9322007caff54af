package com.lanvirel.sfx100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.tellelin.android.player.helpers.SFX100Helper;
import com.tellelin.android.testing.StandIns;
import com.tellelin.android.util.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;
import stub.camera.CameraStandIn;

/** The rules the streaming jobs rest on: SDP, RTP depacketising, play range and time, URL parsing, a camera's BYE. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {

    // SPS of the 320x180 camera clip (frame cropping: 12 macroblock rows less 12 lines), and a PPS
    private static final String SDP = "v=0\r\ns=x\r\na=control:*\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0LAHtkBQZ+fARAAAAMAEAAAAwFA8WLkgA==,aMuMsg==\r\n"
            + "a=control:trackID=1\r\n"
            + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/16000/1\r\n"
            + "a=fmtp:97 mode=AAC-hbr;config=1408;sizelength=13;indexlength=3;indexdeltalength=3\r\n"
            + "a=control:rtsp://cam/s/trackID=2\r\n";

    @Test
    public void sdpGivesTracksInOrderAndDecoderFormats() {
        MediaSession session = MediaSession.parse(SDP);
        assertEquals(Arrays.asList("video", "audio"), new ArrayList<>(session.getSubsessions().keySet()));
        MediaSubsessionAttributes video = session.getSubsessions().get("video").getAttributes();
        assertEquals("trackID=1", video.getControl());
        assertEquals("90000", video.getRtpMap().get("CLOCK"));
        assertEquals("13", session.getSubsessions().get("audio").getAttributes().getFmtp().get("SIZELENGTH"));
        assertTrue(session.checkAudio(97));
        assertFalse(session.checkAudio(96));

        MediaFormat vfd = session.getVFD(0, 0);
        assertTrue(session.isVfdCreated());
        assertEquals(320, vfd.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(180, vfd.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(180, session.getCurrentSI().getHeight());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68}, Arrays.copyOf(vfd.getByteBuffer("csd-1").array(), 5));

        MediaFormat afd = session.getAfd();
        assertEquals(16000, afd.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertArrayEquals(new byte[]{0x14, 0x08}, afd.getByteBuffer("csd-0").array());

        assertNull(MediaSession.parse("v=0\r\ns=no media\r\n"));
    }

    @Test
    public void rtpBecomesAnnexBUnitsAndAacFrames() throws Exception {
        RTPFrame framer = new RTPFrame();
        framer.setSession(MediaSession.parse(SDP));
        List<Object[]> out = new ArrayList<>();
        framer.delegate = new RTPFrame.OnRTSPFrameListener() {
            public void newNALUnit(VideoFrameBuffer b, boolean key, long ts) { out.add(new Object[]{b.getData(), key, b.getTick()}); }
            public void mediaFormatReady(MediaFormat f, StreamInfo i) { out.add(new Object[]{f}); }
            public void newAudioNALUnit(AudioFrameBuffer b, long ts) { out.add(new Object[]{b.getData()}); }
            public void audioMediaFormatReady(MediaFormat f) { out.add(new Object[]{f}); }
        };
        RTSPTime time = new RTSPTime();
        RTSPPlay play = new RTSPPlay();
        play.setRtspTime(time);
        play.receivedResponse("RTSP/1.0 200 OK\r\nRange: npt=12.5-\r\nRTP-Info: url=a;seq=1;rtptime=1000,url=b;rtptime=7\r\n\r\n"
                .getBytes(StandardCharsets.UTF_8), null);
        assertSame(time, play.getRtspTime());
        assertEquals(12, time.getFrom());
        time.setRtpClock(90000);
        RTP twoSeconds = rtp(96, 1000 + 2 * 90000);
        twoSeconds.setRtspTime(time);
        assertEquals(14, twoSeconds.getTick()); // npt: the range's start, then the seconds since its rtptime

        // An IDR slice (header 0x65) in three FU-A fragments, 2 s after the PLAY's rtptime
        long ts = 1000 + 2 * 90000;
        framer.processRTP(rtp(96, ts, 0x7c, 0x85, 1, 2));
        framer.processRTP(rtp(96, ts, 0x7c, 0x05, 3));
        framer.processRTP(rtp(96, ts, 0x7c, 0x45, 4));
        assertTrue(out.get(0)[0] instanceof MediaFormat); // the format comes before the first unit
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4}, (byte[]) out.get(1)[0]);
        assertEquals(true, out.get(1)[1]);
        assertEquals(2L, out.get(1)[2]);

        // A single P slice; a lone middle fragment is dropped; a STAP-A is split, its SPS kept back as a single one is
        framer.processRTP(rtp(96, ts + 9000, 0x41, 9));
        framer.processRTP(rtp(96, ts, 0x7c, 0x05, 3));
        framer.processRTP(rtp(96, ts, 0x78, 0, 2, 0x67, 1, 0, 2, 0x41, 5, 0, 1, 0x01));
        assertEquals(5, out.size());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 9}, (byte[]) out.get(2)[0]);
        assertEquals(false, out.get(2)[1]);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 5}, (byte[]) out.get(3)[0]);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x01}, (byte[]) out.get(4)[0]);

        // AAC-hbr: AU-headers-length 16 bits, one AU header (size 3), the raw frame
        framer.processRTP(rtp(97, 0, 0x00, 0x10, 0x00, 0x18, 7, 8, 9));
        assertTrue(out.get(5)[0] instanceof MediaFormat);
        assertArrayEquals(new byte[]{7, 8, 9}, (byte[]) out.get(6)[0]);
    }

    @Test
    public void requestsCarryRangeTransportAndBase64InTunnel() {
        SFX100Helper helper = new SFX100Helper();
        helper.parse("rtsps://user:p%40ss@cam.local/live/1?fps=12");
        RTSPUrl url = helper.getRTSPUrl();
        assertSame(url, helper.getRTSPUrl());
        assertEquals("rtsp://cam.local/live/1?fps=12", url.getUrl());
        assertEquals("/live/1?fps=12", url.getUri());
        assertEquals(554, url.getPort());
        assertEquals("p@ss", url.getPass());
        assertEquals(12, helper.getSfxFPS());

        RTSPTime time = helper.getRTSPTime();
        time.setRangeType("clock");
        time.setRangeFrom(DateHelper.dateToDateSFX100String(new Date(1706696100000L)));
        RTSPPlay play = new RTSPPlay();
        play.setcSeq(4);
        play.setSession("77");
        play.setRtspTime(time);
        play.startWithURL(url);
        String request = new String(play.getTransaction().getRequest().getData(), StandardCharsets.UTF_8);
        assertTrue(request, request.startsWith("PLAY rtsp://cam.local/live/1?fps=12 RTSP/1.0\r\nCSeq: 4\r\nSession: 77\r\n"));
        assertTrue(request, request.contains("Range: clock=20240131T101500Z-\r\n"));

        RTSPSetup setup = new RTSPSetup();
        setup.setIdx(1);
        setup.setUseHTTP(true);
        setup.setSession("old");
        setup.startWithURL(url);
        String decoded = new String(android.util.Base64.decode(setup.getTransaction().getRequest().getData(), 0));
        assertTrue(decoded, decoded.contains("Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n"));
        setup.receivedResponse("RTSP/1.0 200 OK\r\nSession: 1234;timeout=60\r\n\r\n".getBytes(), null);
        assertEquals("1234", setup.getSession());

        RTSPDescribe describe = new RTSPDescribe();
        describe.receivedResponse("RTSP/1.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n\r\n".getBytes(), null);
        assertTrue(describe.isNeedAuth());
        assertTrue(new Auth(describe.getAuthHeader()).isDigest());
        assertNull(describe.getMediaSession());
    }

    @Test
    public void rtcpByeIsFoundInCompoundPacketsAndJunkIsIgnored() {
        Buffer compound = new Buffer().write(new byte[]{(byte) 0x80, (byte) 200, 0, 1, 0, 0, 0, 0, (byte) 0x81, (byte) 203, 0, 1, 1, 2, 3, 4});
        assertTrue(new RTCP(compound).isBye());
        assertFalse(new RTCP(new Buffer().writeUtf8("RTSP/1.0 200 OK\r\n\r\n")).isBye());
    }

    @Test
    public void cameraByeEndsTheStreamFromTheReadLoop() throws Exception {
        StandIns.server(); // trusts the stand-ins' certificate
        CameraStandIn camera = CameraStandIn.start(0);
        try {
            for (ClientInterface client : new ClientInterface[]{new Client(), new TunneledClientSSL()}) {
                List<String> calls = listen(client, client instanceof Client ? camera.lanUrl("cam1") : camera.wanUrl("cam1"));
                Thread start = new Thread(client::start);
                start.start();
                await(calls, "clientFrame");
                camera.bye();
                start.join(10000);
                assertFalse("read loop still running", start.isAlive());
                assertEquals(1, Collections.frequency(calls, "clientStopped"));
            }
        } finally {
            camera.stop();
        }
    }

    @Test
    public void lanClientStartsAgainAfterAStop() throws Exception {
        CameraStandIn camera = CameraStandIn.start(0);
        try {
            Client client = new Client();
            List<String> calls = listen(client, camera.lanUrl("cam1"));
            for (int run = 0; run < 2; run++) {
                calls.clear();
                Thread start = new Thread(client::start);
                start.start();
                await(calls, "clientFrame");
                client.stop();
                start.join(10000);
                assertFalse("read loop still running", start.isAlive());
                assertEquals(1, Collections.frequency(calls, "clientStopped"));
            }
        } finally {
            camera.stop();
        }
    }

    @Test
    public void lanClientEndsOnACutHeaderAClosedOrAResetConnection() throws Exception {
        // 0: the DESCRIBE reply ends within its header; 1: the connection ends, 2: it is reset, once playing.
        // The whole DESCRIBE reply comes in one short write.
        String[] ends = {"clientFailed", "clientStopped", "clientFailed"};
        String sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n";
        for (int mode = 0; mode < 3; mode++) {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                Client client = new Client();
                List<String> calls = listen(client, "rtsp://127.0.0.1:" + server.getLocalPort() + "/s");
                Thread start = new Thread(client::start);
                start.start();
                Socket camera = server.accept();
                camera.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(camera.getInputStream()));
                OutputStream out = camera.getOutputStream();
                for (String method = ""; !method.equals("PLAY"); ) {
                    method = in.readLine().split(" ")[0];
                    while (!in.readLine().isEmpty()) {
                        // the request's headers
                    }
                    if (mode == 0) {
                        break;
                    }
                    out.write(("RTSP/1.0 200 OK\r\nSession: 1\r\n" + (method.equals("DESCRIBE")
                            ? "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp : "\r\n")).getBytes());
                }
                if (mode == 0) {
                    out.write("RTSP/1.0 200 OK\r\nCont".getBytes());
                } else {
                    await(calls, "clientPlaying");
                    camera.setSoLinger(mode == 2, 0);
                }
                camera.close();
                start.join(10000);
                assertFalse("client still running", start.isAlive());
                calls.retainAll(Arrays.asList("clientStopped", "clientFailed"));
                assertEquals(ends[mode], calls.get(0));
            }
        }
    }

    static List<String> listen(ClientInterface client, String url) {
        SFX100Helper helper = new SFX100Helper();
        helper.parse(url);
        client.setURL(helper.getRTSPUrl());
        client.setTime(helper.getRTSPTime());
        List<String> calls = new CopyOnWriteArrayList<>();
        client.setDelegate((ClientListener) Proxy.newProxyInstance(ClientListener.class.getClassLoader(),
                new Class<?>[]{ClientListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        return calls;
    }

    private static void await(List<String> calls, String call) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !calls.contains(call); Thread.sleep(20)) {
            assertTrue("no " + call, System.currentTimeMillis() < end);
        }
    }

    private static RTP rtp(int pt, long timestamp, int... payload) {
        Buffer b = new Buffer().writeByte(0x80).writeByte(pt).writeShort(1).writeInt((int) timestamp).writeInt(42);
        for (int p : payload) {
            b.writeByte(p);
        }
        RTP rtp = new RTP(b);
        RTSPTime time = new RTSPTime();
        time.parseRtpInfo("url=a;rtptime=1000");
        time.setRtpClock(90000);
        rtp.setRtspTime(time);
        return rtp;
    }
}

package com.lanvirel.sfx100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.tellelin.android.player.helpers.SFX100Helper;
import com.tellelin.android.testing.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.camera.CameraStandIn;

/** Jobs 20 and 21: a stream from the camera stand-in played through SFX100Player onto a decoder. */
@RunWith(RobolectricTestRunner.class)
public class SFX100PlayerTest implements SFX100Player.SFX100PlayerListener {

    private CameraStandIn camera;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Long> ticks = new CopyOnWriteArrayList<>();
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private final List<byte[]> decodedAudio = new CopyOnWriteArrayList<>();
    private volatile MediaFormat configured;

    @Before
    public void setUp() throws Exception {
        StandIns.server(); // trusts the stand-ins' certificate
        camera = CameraStandIn.start(0);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] unit = new byte[in.remaining()];
                        in.get(unit);
                        decoded.add(unit);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int f) {
                        configured = format;
                    }
                }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> {
                    decodedAudio.add(new byte[in.remaining()]);
                    out.put(in);
                }));
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void playsOverTcpStopsAndStartsAgain() {
        SFX100Player player = player(camera.lanUrl("cam1?fps=10"), false);
        for (int run = 0; run < 2; run++) {
            events.clear();
            ticks.clear();
            decoded.clear();
            player.startRTSP();
            await(() -> ticks.size() >= 2 && ticks.get(ticks.size() - 1) >= 1);
            assertEquals(Arrays.asList("buffering true", "playing", "buffering false"), events.subList(0, 3));
            assertEquals(SFX100Player.Live555State.PLAYING, player.getLive555State());
            assertEquals(CameraStandIn.WIDTH, player.getVideoWidth());
            assertEquals(CameraStandIn.HEIGHT, player.getVideoHeight());
            assertEquals(CameraStandIn.WIDTH, configured.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(0x67, configured.getByteBuffer("csd-0").get(4) & 0xff); // SPS from the SDP
            // Annex-B units, the first one an IDR slice; a frame every 100 ms
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, Arrays.copyOf(decoded.get(0), 5));
            assertTrue(decoded.size() >= 10);
            assertTrue(!decodedAudio.isEmpty());

            player.stopRTSP();
            await(() -> events.contains("stopped"));
            assertEquals(SFX100Player.Live555State.STOPPED, player.getLive555State());
            assertTrue(!player.isRunning());
        }
    }

    @Test
    public void playsThroughHttpsTunnelPausesAndResumes() {
        SFX100Player player = player(camera.wanUrl("split"), true); // the SDP comes in two segments
        player.startRTSP();
        await(() -> ticks.size() >= 2);
        assertEquals(CameraStandIn.HEIGHT, player.getVideoHeight());

        player.pauseRTSP();
        await(() -> events.contains("paused"));
        long end = System.currentTimeMillis() + 20000;
        int taken;
        do { // frames already sent are still taken in: wait until 300 ms bring none
            assertTrue("still playing", System.currentTimeMillis() < end);
            taken = decoded.size();
            sleep(300);
        } while (decoded.size() != taken);
        int frames = taken;
        sleep(500);
        assertEquals(frames, decoded.size());

        events.clear();
        player.resumeRTSP();
        await(() -> events.contains("playing") && decoded.size() > frames + 3);

        player.stopRTSP();
        await(() -> events.contains("stopped"));
        assertTrue(!events.contains("error 500"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Authorization")));
    }

    @Test
    public void tunnelRefusedOrCutShortIsReported() {
        for (String path : new String[]{"refused", "cut"}) { // 401 to the GET with credentials too; header cut
            events.clear();
            player(camera.wanUrl(path), true).startRTSP();
            await(() -> events.contains(path.equals("refused") ? "error 401" : "error 500"));
        }
    }

    @Test
    public void tunnelClientStartsAgainAfterStopOrFailure() throws Exception {
        TunneledClientSSL client = new TunneledClientSSL();
        String wrong = camera.wanUrl("cam1").replace(CameraStandIn.PASSWORD, "wrong");
        for (String url : new String[]{camera.wanUrl("cam1"), camera.wanUrl("cam1"), wrong}) {
            List<String> calls = StreamRulesTest.listen(client, url);
            Thread start = new Thread(client::start);
            start.start();
            await(() -> calls.contains(url.equals(wrong) ? "clientFailed" : "clientFrame"));
            client.stop();
            start.join(10000);
            assertFalse("read loop still running", start.isAlive());
            assertEquals(1, Collections.frequency(calls, url.equals(wrong) ? "clientFailed" : "clientStopped"));
        }
    }

    @Test
    public void cameraGoingAwayEndsThePlayback() {
        SFX100Player player = player(camera.lanUrl("cam3"), false);
        player.startRTSP();
        await(() -> !ticks.isEmpty());
        camera.stop();
        await(() -> events.contains("end") && events.contains("stopped"));
        assertEquals(SFX100Player.Live555State.STOPPED, player.getLive555State());
    }

    @Test
    public void wrongPasswordIsRetriedOnceThenReported() {
        SFX100Player player = player(camera.lanUrl("cam1").replace(CameraStandIn.PASSWORD, "wrong"), false);
        player.startRTSP();
        await(() -> events.contains("error 401"));
        assertEquals(SFX100Player.Live555State.STOPPED, player.getLive555State());
        assertTrue(decoded.isEmpty());
    }

    /** As PlayerManager joins them: the URL parsed by SFX100Helper, the port forced, the player started. */
    private SFX100Player player(String url, boolean wan) {
        SFX100Helper helper = new SFX100Helper();
        helper.parse(url);
        helper.getRTSPUrl().setPort(wan ? camera.getTlsPort() : camera.getPort());
        SFX100Player player = new SFX100Player(RuntimeEnvironment.getApplication(), this);
        player.setVolume(0);
        if (helper.getSfxFPS() > 0) {
            player.setVideoFrameRate(helper.getSfxFPS());
        }
        player.initRTSP(helper.getRTSPUrl(), helper.getRTSPTime(), wan, wan);
        return player;
    }

    /** Runs the main looper (at least once, so that calls already posted come first) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(50);
        } while (!condition.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void playerBuffering(boolean buffering) {
        events.add("buffering " + buffering);
    }

    @Override
    public void playerEndReached() {
        events.add("end");
    }

    @Override
    public void playerError(int code) {
        events.add("error " + code);
    }

    @Override
    public void playerMediaCodecError() {
        events.add("codec error");
    }

    @Override
    public void playerPaused() {
        events.add("paused");
    }

    @Override
    public void playerPlaying() {
        events.add("playing");
    }

    @Override
    public void playerStopped() {
        events.add("stopped");
    }

    @Override
    public void playerTick(long displayTime) {
        ticks.add(displayTime);
    }
}

package com.tellelin.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.player.managers.VPAudioManager;
import com.tellelin.android.ptz.PTZGestureShowcaseActivity;
import com.tellelin.android.player.pushtotalk.G711;
import com.tellelin.android.testing.SignIn;
import com.tellelin.android.testing.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The player screen through PlayerActivity, against the server and camera stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void setUp() {
        // the device's decoders, with buffers of a real decoder's size
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() throws Exception {
        close();
        ShadowAudioRecord.clearSource();
        SignIn.signOut();
    }

    // ---- jobs 7, 12: live video, sound, back

    @Test
    public void liveLanCameraPlaysMutesAndBackGivesResultTwo() throws Exception {
        PlayerFragment player = openCamera("operator", 1);
        waitUntil(() -> videoFitted(player));
        assertTrue(player.playerManager.isLAN());
        assertTrue(player.playerManager.isMediaPlayerPlaying());
        assertTrue(player.getCurrentTimelineTime().getTime() > System.currentTimeMillis() - 5000);
        assertVisible(true, R.id.player_mute_btn, R.id.player_record_btn, R.id.player_ptt_btn,
                R.id.player_output_btn, R.id.player_people_counter_btn);

        click(R.id.player_mute_btn);
        assertTrue(VPAudioManager.getInstance(app).isMuted());
        click(R.id.player_mute_btn);
        assertFalse(VPAudioManager.getInstance(app).isMuted());

        activity.onBackPressed();
        assertEquals(Csts.ACTIVITY_RESULT_MEMORY_RELEASED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertFalse(player.playerManager != null && player.playerManager.isMediaPlayerPlaying());
    }

    @Test
    public void wanCameraTunnelsThenFallsBackToThePlatformPlayer() throws Exception {
        // under BEST camera 2, reached over the WAN, is asked through the tunnel (port 443, where no
        // camera answers here); the last resort is its HTTP stream
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> platformPlayers = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            mediaPlayer.setVolume(1, 1); // a new platform player plays at full volume
            platformPlayers.add(shadow);
        });
        PlayerFragment player = openCamera("operator", 2);
        click(R.id.player_mute_btn);
        waitUntil(() -> player.crtUrl != null && player.crtUrl.startsWith(StandIns.serverUrl()) && !platformPlayers.isEmpty());
        assertFalse(player.playerManager.isLAN());
        // muted before the stream came: the platform player stays silent
        assertEquals(0, platformPlayers.get(0).getLeftVolume(), 0);
    }

    @Test
    public void failingLanStreamFallsBackUnderBestAndShowsUnavailableUnderLan() throws Exception {
        StandIns.server().setStreamBase("rtsp://camera:camera-pw@127.0.0.1:9");
        try {
            setComType("LAN");
            openCamera("operator", 1);
            waitUntil(() -> view(R.id.error_layout).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.player_no_stream_available),
                    ((TextView) view(R.id.error_textview)).getText().toString());
            close();

            setComType("BEST");
            PlayerFragment best = openCamera("operator", 1);
            waitUntil(() -> best.playerManager.useFallbackComType());
            assertFalse(best.playerManager.isLAN());
            assertFalse(view(R.id.error_layout).getVisibility() == View.VISIBLE && app.getString(
                    R.string.player_no_stream_available).equals(((TextView) view(R.id.error_textview)).getText().toString()));
        } finally {
            StandIns.server().setStreamBase(StandIns.camera().getRtspBase());
        }
    }

    @Test
    public void failingCameraLoadShowsAlert() throws Exception {
        openCamera("operator", 999);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- jobs 8, 9: event replay, timeline, record playback

    @Test
    public void eventReplayThenSeekPausePlayAndBackToLive() throws Exception {
        long event = System.currentTimeMillis() - 2 * 3600000L;
        PlayerFragment player = open("operator", new Intent(app, PlayerActivity.class)
                .putExtra(PlayerActivity.BUNDLE_TAG_CAMERA_ID, 1L).putExtra("eventDateMillis", event)
                .putExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE, Csts.MediaType.EVENT));
        waitUntil(() -> videoFitted(player));
        assertNear(event, player);
        assertFalse(player.playerManager.isLive());

        // the user drags the timeline to one hour ago
        SeekBar seekBar = (SeekBar) view(R.id.seek_bar);
        long target = System.currentTimeMillis() - 3600000L;
        seekBar.setProgress((int) ((target - System.currentTimeMillis()) / 1000 + seekBar.getMax()));
        player.onStopTrackingTouch(seekBar);
        waitUntil(() -> player.playerManager.isMediaPlayerPlaying());
        assertNear(target, player);

        click(R.id.play_pause_btn);
        long paused = player.getCurrentTimelineTime().getTime();
        Thread.sleep(1500);
        assertEquals(paused, player.getCurrentTimelineTime().getTime());
        click(R.id.play_pause_btn);
        waitUntil(() -> player.playerManager.isMediaPlayerPlaying());
        assertNear(paused, player);

        click(R.id.go_live_BT);
        waitUntil(() -> player.playerManager.isLive() && player.playerManager.isMediaPlayerPlaying());
        assertTrue(((ToggleButton) view(R.id.go_live_BT)).isChecked());
    }

    @Test
    public void recordPlaysFromItsBeginning() throws Exception {
        RecordTO record = new Gson().fromJson(
                "{recordId:1,cameraId:1,beginDate:1709287200000,endDate:1709287320000}", RecordTO.class);
        PlayerFragment player = open("operator", new Intent(app, PlayerActivity.class)
                .putExtra(PlayerActivity.BUNDLE_TAG_RECORDDTO, record)
                .putExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE, Csts.MediaType.RECORD));
        waitUntil(() -> videoFitted(player));
        assertNear(record.getBeginDate(), player);
        assertVisible(false, R.id.player_record_btn, R.id.go_live_BT);
    }

    // ---- jobs 10, 11, 13: recording, output, push to talk

    @Test
    public void operatorRecordsActivatesOutputAndTalks() throws Exception {
        PlayerFragment player = openCamera("operator", 1);
        waitUntil(() -> player.getCamera() != null);
        click(R.id.player_record_btn);
        waitUntil(() -> toasted(R.string.player_record_started));
        assertTrue(commands().contains("start-recording 1"));
        click(R.id.player_record_btn);
        waitUntil(() -> toasted(R.string.player_record_stopped));
        assertTrue(commands().contains("stop-recording 1"));
        click(R.id.player_output_btn);
        waitUntil(() -> toasted(R.string.player_output_activated));
        assertTrue(commands().contains("activate-output 1"));

        // push to talk: every sample read, a steady one, reaches the camera as G.711 mu-law
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger bytesRead = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) 0xE8; // 1000, little-endian
                    data[i + 1] = 0x03;
                }
                try {
                    Thread.sleep(size / 16); // 16000 bytes a second
                } catch (InterruptedException e) {
                    return 0;
                }
                bytesRead.addAndGet(size);
                return size;
            }
        });
        View ptt = view(R.id.player_ptt_btn);
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(VPAudioManager.getInstance(app).isMuted());
        long talk = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > talk);
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 1, 1, 0));
        // the recorder stops 2 s after the release and the upload ends: nothing runs on into the next test
        waitUntil(() -> toasted(R.string.ptt_communication_closed));
        byte[] audio = StandIns.serverData().getAudio(1);
        assertTrue(audio.length > 0);
        assertEquals(bytesRead.get() / 2, audio.length);
        byte[] expected = new byte[audio.length];
        Arrays.fill(expected, (byte) G711.linear2ulaw(1000));
        assertArrayEquals(expected, audio);
    }

    @Test
    public void talkThatCannotReachTheCameraUnmutesThePlayer() throws Exception {
        PlayerFragment player = openCamera("operator", 1);
        waitUntil(() -> player.getCamera() != null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // the camera's audio input is out of reach
                return Collections.singletonList(uri.toString().contains("/audio-output/")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            View ptt = view(R.id.player_ptt_btn);
            ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            waitUntil(() -> toasted(R.string.activate_push_to_talk_failure_msg));
            ptt.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 1, 1, 0));
            assertFalse(VPAudioManager.getInstance(app).isMuted());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void liveViewerGetsOnlyTheSound() throws Exception {
        PlayerFragment player = openCamera("viewer", 1);
        waitUntil(() -> player.getCamera() != null);
        assertVisible(true, R.id.player_mute_btn);
        assertVisible(false, R.id.player_ptt_btn, R.id.player_record_btn, R.id.player_output_btn,
                R.id.player_people_counter_btn, R.id.player_timeline);
    }

    // ---- job 14: PTZ gestures and showcase

    @Test
    public void ptzGesturesReachTheCameraAndShowcaseHasFourPages() throws Exception {
        PlayerFragment player = openCamera("operator", 1);
        SurfaceView surface = (SurfaceView) view(R.id.media_surface_view);
        waitUntil(() -> videoFitted(player) && surface.getWidth() == surface.getLayoutParams().width);

        surface.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 100, 100));
        surface.dispatchTouchEvent(touch(50, MotionEvent.ACTION_UP, 100, 100));
        surface.dispatchTouchEvent(touch(150, MotionEvent.ACTION_DOWN, 100, 100));
        surface.dispatchTouchEvent(touch(200, MotionEvent.ACTION_UP, 100, 100));
        // the tapped point in video pixels
        int x = (int) (320 / ((float) surface.getWidth() / 100));
        int y = (int) (180 / ((float) surface.getHeight() / 100));
        waitUntil(() -> commands().contains("center 1 xCoordinate=" + x + " yCoordinate=" + y + " imageWidth=320 imageHeight=180"));

        // swipe to the right over most of the image: full pan speed, then a stop
        surface.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 10, 50));
        surface.dispatchTouchEvent(touch(1100, MotionEvent.ACTION_MOVE, 10 + surface.getWidth() * 3 / 4, 50));
        surface.dispatchTouchEvent(touch(1200, MotionEvent.ACTION_UP, 10 + surface.getWidth() * 3 / 4, 50));
        waitUntil(() -> commands().contains("continuouspantiltmove 1 panspeed=100 tiltspeed=0")
                && commands().get(commands().size() - 1).equals("continuouspantiltmove 1 panspeed=0 tiltspeed=0"));

        // spread two fingers
        surface.dispatchTouchEvent(touch(2000, MotionEvent.ACTION_DOWN, 60, 200));
        surface.dispatchTouchEvent(touch(2010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200));
        surface.dispatchTouchEvent(touch(2050, MotionEvent.ACTION_MOVE, 40, 200, 280, 200));
        surface.dispatchTouchEvent(touch(2100, MotionEvent.ACTION_MOVE, 0, 200, 320, 200));
        surface.dispatchTouchEvent(touch(2150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 320, 200));
        surface.dispatchTouchEvent(touch(2200, MotionEvent.ACTION_UP, 0, 200));
        waitUntil(() -> commands().contains("continuouszoommove 1 zoomspeed=50")
                && commands().get(commands().size() - 1).equals("continuouszoommove 1 zoomspeed=0"));

        // the showcase was opened on first use
        Intent showcase = SignIn.nextStarted(i -> i.getComponent() != null
                && i.getComponent().getClassName().endsWith("PTZGestureShowcaseActivity"));
        assertNotNull(showcase);
        PTZGestureShowcaseActivity page = Robolectric.buildActivity(PTZGestureShowcaseActivity.class, showcase).setup().get();
        int[] titles = {R.string.ptz_showcase_center_title, R.string.ptz_showcase_pantilt_title,
                R.string.ptz_showcase_zoom_title, R.string.ptz_showcase_zoomout_title};
        for (int title : titles) {
            assertEquals(app.getString(title), ((TextView) page.findViewById(R.id.ptzShowcaseTitle)).getText().toString());
            page.findViewById(R.id.ptzShowcaseButton).performClick();
        }
        assertTrue(page.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Csts.PTZ_SHOWCASE_ENABLED_KEY, true));
    }

    // ---- jobs 15, 16: heatmap and people counter

    @Test
    public void heatmapIntervalShowsOverlayAndDisableHidesIt() throws Exception {
        openCamera("operator", 4);
        waitUntil(() -> view(R.id.player_heatmap_btn).getVisibility() == View.VISIBLE);
        // camera 4 has no sound, no audio output
        assertVisible(false, R.id.player_mute_btn, R.id.player_ptt_btn);
        click(R.id.player_heatmap_btn);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(3, popup.getMenu().size());
        assertEquals(app.getString(R.string.heatmap_interval_hour), popup.getMenu().getItem(1).getTitle().toString());
        popup.getMenu().performIdentifierAction(1, 0);
        waitUntil(() -> view(R.id.overlay_image_view).getVisibility() == View.VISIBLE);
        popup.getMenu().performIdentifierAction(R.id.heatmap_item_disabled, 0);
        waitUntil(() -> view(R.id.overlay_image_view).getVisibility() == View.GONE);
    }

    @Test
    public void peopleCounterLiveCountsChartsAndDisable() throws Exception {
        openCamera("operator", 1);
        waitUntil(() -> view(R.id.player_people_counter_btn).getVisibility() == View.VISIBLE);
        click(R.id.player_people_counter_btn);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        TextView overlay = (TextView) view(R.id.people_counter_overlay);
        WebView charts = (WebView) view(R.id.people_counter_webview);

        popup.getMenu().performIdentifierAction(R.id.people_counter_live, 0);
        waitUntil(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.player_people_counter_counts, 124, 117), overlay.getText().toString());

        popup.getMenu().performIdentifierAction(R.id.people_counter_daily, 0);
        SignIn.idleUntil(() -> charts.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(shadowOf(charts).getLastLoadedUrl().contains("/cameraId/1/") );
        assertTrue(shadowOf(charts).getLastLoadedUrl().contains("/resolutionMs/3600000/"));

        popup.getMenu().performIdentifierAction(R.id.people_counter_disabled, 0);
        SignIn.idleUntil(() -> charts.getVisibility() == View.GONE && overlay.getVisibility() == View.GONE);

        // live left before its first answer: the late answer shows nothing
        popup.getMenu().performIdentifierAction(R.id.people_counter_live, 0);
        popup.getMenu().performIdentifierAction(R.id.people_counter_disabled, 0);
        long answered = System.currentTimeMillis() + 2000;
        waitUntil(() -> overlay.getVisibility() == View.VISIBLE || System.currentTimeMillis() > answered);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    // ---- rules

    @Test
    public void g711MuLawCodes() {
        assertEquals(0xFF, G711.linear2ulaw(0));
        assertEquals(0x7F, G711.linear2ulaw(-1));
        assertEquals(0x80, G711.linear2ulaw(32767));
        assertEquals(0x00, G711.linear2ulaw(-32768));
        assertEquals(0xCE, G711.linear2ulaw(1000));
    }

    // ---- helpers

    private PlayerFragment openCamera(String user, long cameraId) throws Exception {
        return open(user, new Intent(app, PlayerActivity.class)
                .putExtra(PlayerActivity.BUNDLE_TAG_CAMERA_ID, cameraId)
                .putExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE, Csts.MediaType.CAMERA));
    }

    /** Signs the user in (once), opens the player and lets the platform create its surface. */
    private PlayerFragment open(String user, Intent intent) throws Exception {
        if (controller == null) {
            SignIn.signIn(user, user + "-pw");
            // as the home screen does after a sign-in
            UserManager.getInstance(app).retrieveCurrentUser(new UserChangedListener() {
                @Override
                public void onUserInfoUnavailable(int resId) {
                }

                @Override
                public void onUserInfoUpdated() {
                }
            });
            waitUntil(() -> UserManager.getInstance(app).getCurrentUser() != null);
        }
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        PlayerFragment player = (PlayerFragment) activity.getFragmentManager().findFragmentById(R.id.playerFragment);
        SurfaceHolder holder = ((SurfaceView) view(R.id.media_surface_view)).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view(R.id.media_surface_view)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return player;
    }

    /** Leaves the screen, so that nothing it started plays into what follows. */
    private void close() {
        if (activity != null) {
            activity.onBackPressed();
            controller.pause().stop().destroy();
            activity = null;
        }
    }

    private void setComType(String type) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Csts.DIRECT_ACCESS_CONN_TYPE_KEY, type).commit();
    }

    /** The surface has the stand-in's 16:9 video shape: the stream's real size arrived. */
    private boolean videoFitted(PlayerFragment player) {
        ViewGroup.LayoutParams lp = view(R.id.media_surface_view).getLayoutParams();
        return lp.width > 0 && Math.abs(lp.height - lp.width * 180 / 320) <= 1;
    }

    private void assertNear(long expected, PlayerFragment player) {
        long shown = player.getCurrentTimelineTime().getTime();
        assertTrue("shown " + shown + " expected " + expected, Math.abs(shown - expected) < 30000);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void assertVisible(boolean visible, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visible, view(id).getVisibility() == View.VISIBLE);
        }
    }

    private boolean toasted(int resId) {
        return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    private static List<String> commands() {
        return StandIns.serverData().getCommands();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        SignIn.idleUntil(condition);
    }

    /** A touch at the given time with one (x, y) pair per finger. */
    private static MotionEvent touch(long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}

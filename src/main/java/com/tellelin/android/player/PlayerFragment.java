/*
 * Android fragment that plays a camera live, replays a camera from a chosen moment, or plays a
 * stored record as a list of chunks, all on one SurfaceView. A host calls one of the
 * initializePlayer overloads. That path goes through startPlayer, which builds a
 * MediaPlayerManager, and then either loadPlayer with requestLiveStream and
 * handleLiveStreamWithToken, or a chunk request answered in onChunks, then playChunk, then
 * onChunkUrl. Every path ends in play, which waits for surfaceCreated while the surface does not
 * exist. Each new stream replaces the manager through replaceManager. The shared flags (released,
 * live, pendingUrl, crtUrl) let late answers and player callbacks from other threads be dropped or
 * redirected. View changes from those callbacks go through runOnUi, and the seek bar, play/pause
 * and go-live buttons turn user input back into seekTo, playPause or goLive.
 */
package com.tellelin.android.player;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.asynctasks.RecordWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.ActivateOutputWSListener;
import com.tellelin.android.network.rest.responses.listeners.GetPermanentRecordListener;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;
import com.tellelin.android.network.rest.responses.listeners.GetTimelineListener;
import com.tellelin.android.player.managers.DirectAccessManager;
import com.tellelin.android.player.managers.HeatmapManager;
import com.tellelin.android.player.managers.MediaPlayerManager;
import com.tellelin.android.player.managers.PlayerToolbarManager;
import com.tellelin.android.player.managers.VPAudioManager;
import com.tellelin.android.player.managers.VideoPlayerManager;
import com.tellelin.android.player.peopleCounter.PeopleCounterManager;
import com.tellelin.android.player.pushtotalk.PushToTalkManager;
import com.tellelin.android.ptz.PTZManager;
import com.tellelin.android.util.CameraHelper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Plays a camera live, an event replay from a date or a stored record on its SurfaceView, with the
 * timeline, the toolbar actions (sound, push to talk, recording, output, heatmap, people counter)
 * and PTZ gestures. The players and the managers call it from their own threads too, so every view
 * change is run on the main thread.
 */
public class PlayerFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, GetTimelineListener, GetPermanentRecordListener, GetRecordChunksListener,
        RecordingServiceListener, ActivateOutputWSListener {

    private static final String TAG = PlayerFragment.class.getSimpleName();

    /**
     * Matched in onRequestPermissionsResult to recognise the microphone request made by push to
     * talk.
     */
    private static final int RECORD_AUDIO_REQUEST_CODE = 7;
    /** Length of a camera's timeline before now (ms). */
    static final long TIMELINE_SPAN = 24 * 3600 * 1000L;
    /** A seek closer to now than this (ms) goes back to live. */
    static final long LIVE_MARGIN = 10000;
    /** Port of a stream URL that names none. */
    private static final int RTSP_PORT = 554;
    /**
     * The timeline, permanent-record and record-chunk requests all ask only for RTSP URLs.
     */
    private static final List<CameraURLType> URL_TYPES = Collections.singletonList(CameraURLType.RTSP);

    /**
     * Set only when the host context implements PlayerFragmentListener, and cleared in onDetach,
     * so every use is null-checked.
     */
    private PlayerFragmentListener playerActivityCallback;

    private VideoPlayerManager videoPlayerManager;
    /**
     * Package-visible and replaced for every new stream by replaceManager. It is null after
     * stopStream until the next replaceManager, so callers in between must not use it.
     */
    MediaPlayerManager playerManager;
    private DirectAccessManager directAccessManager;
    /**
     * Created anew at each attach; releasePlayer cancels their pending requests.
     */
    private CameraWSAsyncTasks cameraWSAsyncTasks;
    private RecordWSAsyncTasks recordWSAsyncTasks;
    private VPAudioManager audioManager;
    private PlayerToolbarManager toolbarManager;
    /**
     * Created lazily in loadPlayer, only for a camera with the heatmap application and a user who
     * is not live-viewer-only; null otherwise.
     */
    private HeatmapManager heatmapManager;
    /**
     * Created lazily in loadPlayer for cameras with people counting or occupancy; the web view
     * error handler checks it for null.
     */
    private PeopleCounterManager peopleCounterManager;
    private PTZManager ptzManager;
    private UserManager userManager;

    private View rootView;
    private SurfaceView surfaceView;
    private ImageView overlayImageView;
    private View errorLayout;
    private TextView errorTextView;
    private View loadingIndicator;
    private TextView peopleCounterOverlay;
    private WebView peopleCounterWebView;
    private View timelineLayout;
    private FloatingActionButton playPauseBtn;
    private TextView crtTimeTextView;
    private SeekBar seekBar;
    private ToggleButton goLiveBtn;

    /**
     * Formats the timeline label in the default locale and time zone. It is only used from seek
     * bar callbacks and UI-thread runnables, never concurrently.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM HH:mm:ss");

    private CameraTO camera;
    private RecordTO record;
    /**
     * Set by replaceManager. It decides whether the timeline shows now or a replay position, and
     * whether a surface loss resumes playback.
     */
    private boolean live;
    /**
     * True from releasePlayer until the next startPlayer. Answers that arrive in between (camera,
     * live URL, chunks, chunk URL, surface) are ignored.
     */
    private boolean released;
    /**
     * Kept by the surface callbacks; play defers the URL into pendingUrl while this is false.
     */
    private boolean surfaceReady;
    /**
     * Set in surfaceDestroyed only for a live stream, so that surfaceCreated restarts live
     * playback; a replay is not resumed.
     */
    private boolean resumeOnSurface;
    /** Stream waiting for the surface. */
    private String pendingUrl;
    /** Stream given to the current player. */
    String crtUrl;
    /**
     * Allows the single HTTP retry in playWithOtherParams; startPlayer resets it.
     */
    private boolean otherParamsTried;
    /**
     * Both popup flags are set when their menu is opened; releasePlayer deactivates the matching
     * overlays only when they are set.
     */
    private boolean heatmapPopupShown;
    private boolean peopleCounterPopupShown;
    /**
     * Prevents adding the PTZ gesture detector twice; releasePlayer removes it and clears the
     * flag.
     */
    private boolean ptzActive;
    /**
     * Changes only when the server confirms a start or stop, so a failed request leaves the record
     * button as it was.
     */
    private boolean recording;
    /**
     * True while the user drags the seek bar, so that position updates do not move the thumb under
     * the finger.
     */
    private boolean tracking;

    /**
     * Communication type of the last stream request. Anything but WAN is played as LAN, and the
     * chunk URL requests reuse it.
     */
    private Csts.CommunicationType comType;
    /**
     * -1 means no event date; only the replay overload of initializePlayer sets it.
     */
    private long eventDateMillis = -1;
    /** Timeline time of the stream's position 0. */
    private Date streamStart;
    /** Moment the replay was paused at, null while playing. */
    private Date pausedAt;
    /** Moment a replay should start at in the next chunk played. */
    private Date replayTarget;
    /**
     * Chunks of the current replay or record; chunkIdx is the one playing, set by playChunk before
     * its URL is requested.
     */
    private List<PlayBackChunkTO> chunks;
    private int chunkIdx;
    /**
     * Recorded spans of the camera's timeline. While null, seeks are not checked against them and
     * always try a replay.
     */
    private List<PlayBackChunkTO> recordedSpans;
    /**
     * Epoch ms at seek bar progress 0; progress counts seconds from here.
     */
    private long timelineStart;
    /**
     * Video size reported by setSize; 0 until known, which keeps resizeSurfaceView from doing
     * anything.
     */
    private int videoWidth;
    private int videoHeight;

    //region Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the callback only if it implements the listener interface; otherwise
        // every host notification is skipped.
        if (context instanceof PlayerFragmentListener) {
            playerActivityCallback = (PlayerFragmentListener) context;
        }
        // Every manager and task helper is given the application context, none of them the
        // activity itself.
        Context appContext = context.getApplicationContext();
        videoPlayerManager = VideoPlayerManager.getInstance(appContext);
        directAccessManager = DirectAccessManager.getInstance(appContext);
        audioManager = VPAudioManager.getInstance(appContext);
        userManager = UserManager.getInstance(appContext);
        ptzManager = PTZManager.getInstance(appContext);
        cameraWSAsyncTasks = new CameraWSAsyncTasks(appContext);
        recordWSAsyncTasks = new RecordWSAsyncTasks(appContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_player, container, false);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.media_surface_view);
        overlayImageView = (ImageView) rootView.findViewById(R.id.overlay_image_view);
        errorLayout = rootView.findViewById(R.id.error_layout);
        errorTextView = (TextView) rootView.findViewById(R.id.error_textview);
        loadingIndicator = rootView.findViewById(R.id.player_loading_indicator);
        peopleCounterOverlay = (TextView) rootView.findViewById(R.id.people_counter_overlay);
        peopleCounterWebView = (WebView) rootView.findViewById(R.id.people_counter_webview);
        timelineLayout = rootView.findViewById(R.id.player_timeline);
        playPauseBtn = (FloatingActionButton) rootView.findViewById(R.id.play_pause_btn);
        crtTimeTextView = (TextView) rootView.findViewById(R.id.timeline_crt_time_text_view);
        seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
        goLiveBtn = (ToggleButton) rootView.findViewById(R.id.go_live_BT);

        // Registers the surface callbacks that keep surfaceReady, pendingUrl and resumeOnSurface.
        surfaceView.getHolder().addCallback(this);
        playPauseBtn.setOnClickListener(this);
        goLiveBtn.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // The people counter page needs JavaScript.
        peopleCounterWebView.getSettings().setJavaScriptEnabled(true);
        peopleCounterWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself is reported; failed sub-resources are ignored,
                // and there is nothing to report to without a people counter manager.
                if (request.isForMainFrame() && peopleCounterManager != null) {
                    peopleCounterManager.manageWebappError();
                }
            }
        });
        // The toolbar sends its clicks to onClick, which dispatches by view id, and its
        // push-to-talk touches to onPushToTalkTouch.
        toolbarManager = new PlayerToolbarManager(rootView, this, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPushToTalkTouch(v, event);
            }
        });
        // The mute icon starts from the audio manager's current state.
        toolbarManager.setMuted(audioManager.isMuted());
        // The timeline stays hidden until setTimeline shows it.
        timelineLayout.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the stream and the requests if the host has not already done so; a second call
        // only notifies the host again.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playerActivityCallback = null;
    }

    //endregion

    //region Called by the activities

    /** Plays a camera already loaded. */
    public void initializePlayer(CameraTO camera) {
        // startPlayer comes first so that a live manager exists when loadPlayer calls
        // requestLiveStream.
        startPlayer(true);
        loadPlayer(camera);
    }

    /** Loads the camera, then plays it live. */
    public void initializePlayer(long cameraId) {
        startPlayer(true);
        setLoadingIndicatorVisibility(true);
        // The player manager loads the camera; its answer is handled by loadPlayer or
        // onCameraRetrievedFailure.
        playerManager.loadCamera(cameraId);
    }

    /** Replays a camera from an event's date (epoch ms). */
    public void initializePlayer(long cameraId, long eventDateMillis) {
        // Stored before the camera arrives; loadPlayer then widens the timeline and starts the
        // replay from this date.
        this.eventDateMillis = eventDateMillis;
        startPlayer(false);
        setLoadingIndicatorVisibility(true);
        playerManager.loadCamera(cameraId);
    }

    /** Plays a stored record, chunk after chunk. */
    public void initializePlayer(RecordTO record) {
        // Stored first, because setTimeline hides go-live and seekTo and playChunk take their
        // record branch when it is set.
        this.record = record;
        startPlayer(false);
        toolbarManager.configureForRecord();
        comType = directAccessManager.getCurrentComTypeToUse(false, null);
        // The seek bar covers exactly the record, from its begin to its end date.
        setTimeline(record.getBeginDate(), record.getEndDate());
        setLoadingIndicatorVisibility(true);
        // The answer comes back through onRecordChunksRetrievedSuccessfully or
        // onRecordChunksRetrievedFailure, and both lead to onChunks.
        recordWSAsyncTasks.getPlayBackRecordChunks(record.getRecordId(), URL_TYPES, comType, this);
    }

    /**
     * Stops everything the screen started. The host is told each time, so that it can answer its
     * caller, even when this runs twice.
     */
    public void releasePlayer() {
        // The cleanup runs once per startPlayer; startPlayer clears released again.
        if (!released) {
            released = true;
            Log.d(TAG, "releasePlayer");
            if (ptzActive) {
                ptzManager.removePTZGestureDetector();
                ptzActive = false;
            }
            // The heatmap is turned off only if its popup was used and the overlay is still
            // showing.
            if (heatmapPopupShown && overlayImageView.getVisibility() == View.VISIBLE) {
                heatmapManager.deactivateHeatmap();
            }
            if (peopleCounterPopupShown) {
                if (peopleCounterOverlay.getVisibility() == View.VISIBLE) {
                    peopleCounterManager.deactivatePeopleCounterLiveMode();
                }
                if (peopleCounterWebView.getVisibility() == View.VISIBLE) {
                    peopleCounterManager.deactivatePeopleCounterWebview();
                }
            }
            // Cancelling the requests and setting released keeps late answers from starting a
            // stream after release.
            cameraWSAsyncTasks.cancelTasks();
            recordWSAsyncTasks.cancelTasks();
            stopStream();
        }
        // Outside the guard, so the host hears back on every call, as the method comment requires.
        if (playerActivityCallback != null) {
            playerActivityCallback.onMemoryReleased();
        }
    }

    /** Fits the video into the screen, keeping its aspect ratio. */
    public void resizeSurfaceView() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                int containerWidth = rootView.getWidth();
                int containerHeight = rootView.getHeight();
                // Does nothing until both the video size and the laid-out container size are
                // known.
                if (videoWidth <= 0 || videoHeight <= 0 || containerWidth <= 0 || containerHeight <= 0) {
                    return;
                }
                // Fits the width first and falls back to the height. For a 1920x1080 container and
                // a 640x480 video, the height would be 1920*480/640 = 1440, which is more than
                // 1080, so the size becomes 1440x1080. The long casts keep the products from
                // overflowing an int.
                int width = containerWidth;
                int height = (int) ((long) containerWidth * videoHeight / videoWidth);
                if (height > containerHeight) {
                    height = containerHeight;
                    width = (int) ((long) containerHeight * videoWidth / videoHeight);
                }
                // The overlay gets the same size so that a heatmap lines up with the video.
                fitView(surfaceView, width, height);
                fitView(overlayImageView, width, height);
            }
        });
    }

    public void setOrientation(int configOrientation) {
        if (playerManager != null) {
            playerManager.setOrientation(configOrientation);
        }
        // Only landscape asks the host for full screen; a portrait change is just forwarded to the
        // player.
        if (configOrientation == Configuration.ORIENTATION_LANDSCAPE && playerActivityCallback != null) {
            playerActivityCallback.modeFullScreen();
        }
    }

    public PlayerFragmentListener getPlayerActivityCallback() {
        return playerActivityCallback;
    }

    public CameraTO getCamera() {
        return camera;
    }

    //endregion

    //region Called by PlayerManager

    /** The camera arrived: set up the toolbar, PTZ, heatmap, timeline, then play. */
    public void loadPlayer(final CameraTO camera) {
        // A camera that arrives after release is dropped.
        if (released) {
            return;
        }
        this.camera = camera;
        // Live-viewer-only users get no heatmap, no people counter and no timeline.
        boolean liveViewerOnly = userManager.isUserLiveViewerOnly();
        toolbarManager.configure(camera, liveViewerOnly);
        if (!liveViewerOnly) {
            // Each manager is created at most once per fragment, on the first camera that supports
            // it.
            if (heatmapManager == null && camera.getApplications() != null && camera.getApplications().contains(Csts.APPLICATION_HEATMAP)) {
                heatmapManager = new HeatmapManager(this);
                heatmapManager.loadHeatmapIntervals(camera.getCameraId());
            }
            if (peopleCounterManager == null && CameraHelper.hasPeopleCounterOrOccupancy(camera)) {
                peopleCounterManager = new PeopleCounterManager(this);
            }
            // The timeline covers the last 24 hours, or starts an hour before the event if that is
            // earlier. An event 30 hours ago gives a start 31 hours ago; an event 2 hours ago
            // keeps the 24-hour start. The check >= 0 skips the -1 meaning no event.
            long now = System.currentTimeMillis();
            long start = now - TIMELINE_SPAN;
            if (eventDateMillis >= 0 && eventDateMillis - 3600000L < start) {
                start = eventDateMillis - 3600000L;
            }
            setTimeline(start, now);
            // The recorded spans arrive in onTimelineRetrievedSuccessfully and are then used by
            // seekTo.
            cameraWSAsyncTasks.getTimeline(camera, new Date(start), new Date(now), URL_TYPES, this);
        }
        // PTZ gestures are added once; releasePlayer removes them.
        if (camera.isPtzCompatible() && !ptzActive) {
            ptzManager.addPTZGestureDetector(getActivity(), surfaceView, camera);
            ptzActive = true;
        }
        // live was fixed by the initializePlayer overload through startPlayer.
        if (live) {
            requestLiveStream();
        } else {
            startReplay(new Date(eventDateMillis));
        }
    }

    public void onCameraRetrievedFailure(final int resId) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                setLoadingIndicatorVisibility(false);
                if (playerActivityCallback != null) {
                    playerActivityCallback.showOkAlert(resId);
                }
            }
        });
    }

    /** The live-stream URL arrived: choose LAN or WAN and play it. */
    public void handleLiveStreamWithToken(LiveStreamCameraTO liveStream) {
        if (released) {
            return;
        }
        // The stream's WAN flag picks the type; once the player manager reports that the fallback
        // is in use, WAN is forced. Any type other than WAN is treated as LAN.
        comType = directAccessManager.getCurrentComTypeToUse(liveStream.isWan(),
                playerManager.useFallbackComType() ? Csts.CommunicationType.WAN : null);
        playerManager.setIsLAN(!Csts.CommunicationType.WAN.equals(comType));
        // With no stream start, getCurrentTimelineTime reports the current time.
        streamStart = null;
        play(liveStream.getUrl(), liveStream.getPort());
    }

    /** The stored direct-access type, as the enum name. */
    public String getDefaultCommunicationType() {
        // Asked with no WAN flag and no override, as the replay requests also do.
        return directAccessManager.getCurrentComTypeToUse(false, null).toString();
    }

    /** The LAN stream failed under BEST: ask again, the fallback (WAN) now on. */
    public void renewLiveStream() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Asks again with the same manager; the fallback it then reports makes
                // handleLiveStreamWithToken choose WAN.
                requestLiveStream();
            }
        });
    }

    public void setNoStreamAvailableScreen(final boolean visible) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Resource id 0 hides the error screen.
                showError(visible ? R.string.player_no_stream_available : 0);
            }
        });
    }

    /** Last resort: a live stream is asked once more as HTTP for the platform player. */
    public void playWithOtherParams(String lastUrl) {
        Log.d(TAG, "playWithOtherParams - " + lastUrl);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Retried at most once per startPlayer, and only for a live camera. A replay, or a
                // second failure, ends with the stream-unavailable error.
                if (live && !otherParamsTried && camera != null) {
                    otherParamsTried = true;
                    playerManager.getLiveStreamCamera(camera.getCameraId(), CameraURLType.HTTP, sdkVersion());
                } else {
                    setLoadingIndicatorVisibility(false);
                    showError(R.string.player_stream_unavailable);
                }
            }
        });
    }

    /** The decoder failed: the stream is played again, unless another one has replaced it. */
    public void mediaCodecRestart() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // crtUrl set means a stream was handed to the player, and pendingUrl null means it
                // is not waiting for the surface. The null URL, as in surfaceCreated, replays the
                // current stream.
                if (crtUrl != null && pendingUrl == null) {
                    playerManager.playMediaPlayer(null);
                }
            }
        });
    }

    /** A replay stream stopped. */
    public void onPlayerStopped() {
        setViewPlay();
    }

    /** End of the media: the next chunk plays, if any. */
    public void playerEndReached() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // In a replay the next chunk gets a new replay manager. After the last chunk, or
                // when live, only the play icon is shown.
                if (!live && chunks != null && chunkIdx + 1 < chunks.size()) {
                    replaceManager(false);
                    playChunk(chunkIdx + 1);
                } else {
                    setViewPlay();
                }
            }
        });
    }

    /**
     * May be called off the main thread; the size is stored for resizeSurfaceView and passed on to
     * PTZ.
     */
    public void setSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        ptzManager.setVideoWidth(videoWidth);
        ptzManager.setVideoHeight(videoHeight);
    }

    public void playerPositionChanged() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // the position moves: the stream plays
                loadingIndicator.setVisibility(View.GONE);
                // Seek bar progress is seconds from timelineStart. With a 24-hour timeline and the
                // time now, it is 86400, the maximum.
                Date time = getCurrentTimelineTime();
                crtTimeTextView.setText(timeFormat.format(time));
                if (!tracking) {
                    seekBar.setProgress((int) ((time.getTime() - timelineStart) / 1000));
                }
                // The mute icon is refreshed on each position update, so mute changes made
                // elsewhere appear.
                toolbarManager.setMuted(audioManager.isMuted());
            }
        });
    }

    public void setLoadingIndicatorVisibility(final boolean visible) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Playing: the button offers pause. */
    public void setViewPause() {
        setPlayPauseIcon(R.drawable.ic_player_pause);
    }

    /** Paused or stopped: the button offers play. */
    public void setViewPlay() {
        setPlayPauseIcon(R.drawable.ic_player_play);
    }

    //endregion

    //region Timeline

    /** The moment shown: now when live, else the replay position. */
    public Date getCurrentTimelineTime() {
        // Live, a stream with no known start, or no player all give the current time.
        if (live || streamStart == null || playerManager == null) {
            return new Date();
        }
        // A paused replay stays frozen at the pause moment.
        if (pausedAt != null) {
            return pausedAt;
        }
        // The player's position is added as milliseconds: stream start 10:00:00 and position 90000
        // give 10:01:30.
        return new Date(streamStart.getTime() + playerManager.getPlayerTime());
    }

    private void setTimeline(long start, long end) {
        timelineStart = start;
        // Range in seconds: 24 hours gives a max of 86400. Live puts the thumb at the end, which
        // is now; a replay starts it at 0.
        seekBar.setMax((int) ((end - start) / 1000));
        seekBar.setProgress(live ? seekBar.getMax() : 0);
        timelineLayout.setVisibility(View.VISIBLE);
        // Records cannot go live, so the button is hidden for them.
        goLiveBtn.setVisibility(record == null ? View.VISIBLE : View.GONE);
        goLiveBtn.setChecked(live);
    }

    @Override
    public void onTimelineRetrievedSuccessfully(CameraTimelineTO timeline, Date start, Date end) {
        // A null timeline clears the spans, so that seeks are no longer checked. The requested
        // dates are not used.
        recordedSpans = timeline == null ? null : timeline.getChunks();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags update the label here; playerPositionChanged sets it for playback
            // updates.
            crtTimeTextView.setText(timeFormat.format(new Date(timelineStart + progress * 1000L)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // The seek happens when the finger is lifted, not during the drag.
        seekTo(new Date(timelineStart + seekBar.getProgress() * 1000L));
    }

    /**
     * A camera goes back to live near now; elsewhere it replays from there if something was
     * recorded then. A record plays the chunk holding that moment.
     */
    void seekTo(Date time) {
        if (record != null) {
            // A moment outside every chunk of the record shows a toast, and the current playback
            // goes on.
            int idx = chunkAt(chunks, time.getTime());
            if (idx < 0) {
                toast(R.string.player_record_unavailable);
                return;
            }
            // Set before playChunk so that onChunkUrl starts inside the chunk at this moment.
            replayTarget = time;
            replaceManager(false);
            playChunk(idx);
        } else if (camera != null) {
            // Ten seconds from now goes live: at 12:00:00, a seek to 11:59:55 goes live while one
            // to 11:59:45 replays.
            if (time.getTime() >= System.currentTimeMillis() - LIVE_MARGIN) {
                goLive();
            } else if (recordedSpans != null && chunkAt(recordedSpans, time.getTime()) < 0) {
                toast(R.string.player_record_unavailable);
                playerPositionChanged();
            } else {
                startReplay(time);
            }
        }
    }

    void goLive() {
        // Does nothing before a camera is loaded or after release.
        if (camera == null || released) {
            return;
        }
        // A new live manager replaces the replay before the live URL is requested.
        replaceManager(true);
        requestLiveStream();
        // The heatmap overlay is reloaded to follow the change of mode.
        if (heatmapPopupShown && overlayImageView.getVisibility() == View.VISIBLE) {
            heatmapManager.reloadHeatmapOverlay();
        }
    }

    void playPause() {
        if (playerManager.isMediaPlayerPlaying()) {
            // A replay remembers its moment before pausing, since the frozen value is read by
            // getCurrentTimelineTime; a live pause keeps none.
            pausedAt = live ? null : getCurrentTimelineTime();
            playerManager.pauseMediaPlayer(false);
            setViewPlay();
        } else if (live) {
            goLive();
        } else if (pausedAt != null) {
            // a replay starts again where it was paused
            Date from = pausedAt;
            pausedAt = null;
            // A replay is not resumed in the paused player; seekTo requests a new one from the
            // paused moment. pausedAt is cleared first so that the new stream reports its own
            // position.
            seekTo(from);
        }
    }

    /**
     * Returns the first span with begin <= time < end, or -1 for a null list or a gap. For spans
     * 10:00-10:05 and 10:05-10:10, 10:05 gives index 1.
     */
    private static int chunkAt(List<PlayBackChunkTO> spans, long time) {
        if (spans == null) {
            return -1;
        }
        for (int i = 0; i < spans.size(); i++) {
            if (spans.get(i).getEndDate().getTime() > time && spans.get(i).getBeginDate().getTime() <= time) {
                return i;
            }
        }
        return -1;
    }

    //endregion

    //region Replay

    private void startReplay(Date from) {
        // A new replay manager replaces the current one before the request, and replayTarget is
        // kept for onChunks and onChunkUrl.
        replaceManager(false);
        replayTarget = from;
        comType = directAccessManager.getCurrentComTypeToUse(false, null);
        // Asks for what was recorded from the moment to now; the answer arrives in
        // onPermanentRecordRetrievedSuccessfully.
        RecordTO span = new RecordTO();
        span.setCameraId(camera.getCameraId());
        span.setBeginDate(from.getTime());
        span.setEndDate(System.currentTimeMillis());
        setLoadingIndicatorVisibility(true);
        cameraWSAsyncTasks.getPlayBackPermanentRecord(camera.getCameraId(), span, comType, URL_TYPES, this);
        if (heatmapPopupShown && overlayImageView.getVisibility() == View.VISIBLE) {
            heatmapManager.reloadHeatmapOverlay();
        }
    }

    private void onChunks(RecordChunksTO recordChunks) {
        // Chunks that arrive after release are dropped.
        if (released) {
            return;
        }
        // A null answer covers the failure callbacks; no chunks ends in the record-unavailable
        // error.
        chunks = recordChunks == null ? null : recordChunks.getChunks();
        if (chunks == null || chunks.isEmpty()) {
            setLoadingIndicatorVisibility(false);
            showError(R.string.player_record_unavailable);
            return;
        }
        // Plays the chunk holding the target. With no target, or a target in none of the chunks,
        // it plays chunk 0. The target stays set for onChunkUrl.
        int idx = replayTarget == null ? 0 : chunkAt(chunks, replayTarget.getTime());
        playChunk(Math.max(idx, 0));
    }

    private void playChunk(int idx) {
        // chunkIdx is set before the request because onChunkUrl reads the chunk's begin from it.
        chunkIdx = idx;
        PlayBackChunkTO chunk = chunks.get(idx);
        setLoadingIndicatorVisibility(true);
        // Records and cameras use different URL requests, and both answers arrive in onChunkUrl.
        if (record != null) {
            recordWSAsyncTasks.getPlayBackRecordUrl(record.getRecordId(), chunk, comType, this);
        } else {
            cameraWSAsyncTasks.getPlayBackPermanentRecordUrl(camera.getCameraId(), chunk, comType, this);
        }
    }

    /**
     * RTSP replays start at the wanted moment (clock range); the platform player seeks to it in
     * the chunk.
     */
    private void onChunkUrl(RecordUrlTO recordUrl) {
        if (released) {
            return;
        }
        // A URL that arrives after release is dropped; a missing URL shows the record-unavailable
        // error.
        if (recordUrl == null || recordUrl.getUrl() == null) {
            setLoadingIndicatorVisibility(false);
            showError(R.string.player_record_unavailable);
            return;
        }
        Date chunkBegin = chunks.get(chunkIdx).getBeginDate();
        // Starts at the target if it is after the chunk begin, else at the chunk begin. The target
        // is then consumed, so the following chunks start from their beginning. For a chunk at
        // 10:00 and a target of 10:02:30, RTSP gets the clock time 10:02:30 as its start; another
        // URL gets an offset of 150000 ms with a stream start of 10:00.
        Date start = replayTarget != null && replayTarget.after(chunkBegin) ? replayTarget : chunkBegin;
        replayTarget = null;
        String url = recordUrl.getUrl();
        if (url.startsWith("rtsp")) {
            playerManager.setTimelineTime(start);
            streamStart = start;
        } else {
            playerManager.setPlayerTime(start.getTime() - chunkBegin.getTime());
            streamStart = chunkBegin;
        }
        playerManager.setIsLAN(!Csts.CommunicationType.WAN.equals(comType));
        // Uri.getPort gives -1 when the URL names no port, and 554 is then used.
        int port = Uri.parse(url).getPort();
        play(url, port > 0 ? port : RTSP_PORT);
        setViewPause();
    }

    @Override
    public void onPermanentRecordRetrievedSuccessfully(RecordChunksTO recordChunks) {
        onChunks(recordChunks);
    }

    @Override
    public void onPermanentRecordUrlRetrievedSuccessfully(RecordUrlTO recordUrl) {
        onChunkUrl(recordUrl);
    }

    @Override
    public void onRecordChunksRetrievedSuccessfully(RecordChunksTO recordChunks) {
        onChunks(recordChunks);
    }

    /**
     * A failure is handled like an empty list, so the error screen shows.
     */
    @Override
    public void onRecordChunksRetrievedFailure() {
        onChunks(null);
    }

    @Override
    public void onRecordChunksUrlRetrievedSuccessfully(RecordUrlTO recordUrl) {
        onChunkUrl(recordUrl);
    }

    @Override
    public void onRecordChunksUrlRetrievedFailure() {
        // A failure is handled like a missing URL, so the error screen shows.
        onChunkUrl(null);
    }

    //endregion

    //region Toolbar actions

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play_pause_btn) {
            playPause();
        } else if (id == R.id.go_live_BT) {
            // The click has already toggled the button. Setting it back to the live state keeps it
            // in sync, and goLive checks it again through replaceManager.
            goLiveBtn.setChecked(live);
            if (!live) {
                goLive();
            }
        } else if (id == R.id.player_mute_btn) {
            // Toggles, then shows the state the audio manager reports.
            audioManager.toggleMutePlayer(!audioManager.isMuted());
            toolbarManager.setMuted(audioManager.isMuted());
        } else if (id == R.id.player_record_btn) {
            // The server's answer arrives in handleRecordStart or handleRecordStop, which alone
            // change recording.
            if (recording) {
                cameraWSAsyncTasks.stopRecording(camera.getCameraId(), this);
            } else {
                cameraWSAsyncTasks.startRecording(camera.getCameraId(), this);
            }
        } else if (id == R.id.player_output_btn) {
            cameraWSAsyncTasks.activateCameraOutput(camera.getCameraId(), this);
        } else if (id == R.id.player_heatmap_btn) {
            // The flag tells releasePlayer to turn the heatmap off later.
            heatmapPopupShown = true;
            heatmapManager.displayPopupMenu(v);
        } else if (id == R.id.player_people_counter_btn) {
            // The flag tells releasePlayer to turn the people counter off later.
            peopleCounterPopupShown = true;
            peopleCounterManager.displayPopupMenu(v);
        }
    }

    /** Talks while the button is held; the microphone permission is asked first. */
    private boolean onPushToTalkTouch(View v, MotionEvent event) {
        PushToTalkManager pushToTalkManager = PushToTalkManager.getInstance(getActivity().getApplicationContext());
        // On press, talking starts only if the microphone is already granted. Otherwise the
        // permission is requested, and this press does not talk, so the user has to press again.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            v.setPressed(true);
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                pushToTalkManager.initialize(camera.getCameraId());
                toolbarManager.setMuted(true);
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            v.setPressed(false);
            pushToTalkManager.stopRecording();
        }
        // Consumes every event so that the up or cancel event also comes here.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as after a cancelled request, counts as a denial.
        if (requestCode == RECORD_AUDIO_REQUEST_CODE
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            toast(R.string.player_ptt_permission_denied);
        }
    }

    @Override
    public void handleRecordStart(boolean success) {
        // State and icon change only on success; the toast is shown either way.
        if (success) {
            recording = true;
            toolbarManager.setRecording(true);
        }
        toast(success ? R.string.player_record_started : R.string.player_record_start_failure);
    }

    @Override
    public void handleRecordStop(boolean success) {
        // State and icon change only on success; the toast is shown either way.
        if (success) {
            recording = false;
            toolbarManager.setRecording(false);
        }
        toast(success ? R.string.player_record_stopped : R.string.player_record_stop_failure);
    }

    @Override
    public void onOutputActivatedSuccesfully() {
        toast(R.string.player_output_activated);
    }

    @Override
    public void onOutputActivatedFailure() {
        toast(R.string.player_output_failure);
    }

    //endregion

    //region Heatmap and people counter

    public void displayHeatmapIcon() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                toolbarManager.showHeatmap();
            }
        });
    }

    /** Starts loading the overlay; the loader also reports to the heatmap manager. */
    public void displayHeatmap(String url, ImageLoader imageLoader) {
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The Volley loader can call back first with no bitmap while it is loading, so
                // only a real bitmap is shown.
                if (response.getBitmap() != null) {
                    displayHeatmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // reported to the heatmap manager by the loader
            }
        });
    }

    public void displayHeatmap(final Bitmap bitmap) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // May be called off the main thread, so the bitmap is set on the UI thread.
                overlayImageView.setImageBitmap(bitmap);
                overlayImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideHeatmap() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                overlayImageView.setVisibility(View.GONE);
                // Clearing the drawable drops the reference to the bitmap.
                overlayImageView.setImageDrawable(null);
            }
        });
    }

    public void displayPeopleCounterOverlay(final AttendanceInfo info, boolean alreadyRunning) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The counts overlay and the web view are never shown together.
                peopleCounterWebView.setVisibility(View.GONE);
                String text = getString(R.string.player_people_counter_counts, info.getPeopleIn(), info.getPeopleOut());
                // Cameras with occupancy get an occupancy line above the in/out counts.
                if (CameraHelper.hasOccupancy(camera)) {
                    text = getString(R.string.player_occupancy_counts, info.getOccupancy()) + "\n" + text;
                }
                peopleCounterOverlay.setText(text);
                peopleCounterOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hidePeopleCounterOverlay() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                peopleCounterOverlay.setVisibility(View.GONE);
            }
        });
    }

    public void displayPeopleCounterWebview(final String url) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The counts overlay is hidden while the web page shows.
                peopleCounterOverlay.setVisibility(View.GONE);
                peopleCounterWebView.setVisibility(View.VISIBLE);
                peopleCounterWebView.loadUrl(url);
            }
        });
    }

    public void hidePeopleCounterWebview() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                peopleCounterWebView.setVisibility(View.GONE);
                // Loading a blank page stops the people counter page instead of leaving it running
                // hidden.
                peopleCounterWebView.loadUrl("about:blank");
            }
        });
    }

    //endregion

    //region Surface

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before the released check so that a later play sees the surface.
        surfaceReady = true;
        if (released) {
            return;
        }
        // A URL waiting for the surface plays first; otherwise a live stream lost with the
        // previous surface restarts.
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            playerManager.playMediaPlayer(url);
        } else if (resumeOnSurface && playerManager != null) {
            playerManager.playMediaPlayer(null);
        }
        // The resume request applies only to the next surface.
        resumeOnSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface size change refits the video and the overlay.
        resizeSurfaceView();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (!released && playerManager != null && playerManager.isMediaPlayerCreated()) {
            // The player is paused while the surface is gone; only a live stream is marked for
            // restart.
            resumeOnSurface = live;
            playerManager.contextPaused();
        }
    }

    //endregion

    //region Private

    /** A new player for a new stream; the former one is released. */
    private void startPlayer(boolean live) {
        // Clears released so that answers for the new stream are accepted again, and allows a new
        // HTTP retry.
        released = false;
        otherParamsTried = false;
        replaceManager(live);
    }

    private void replaceManager(boolean live) {
        // The old stream is stopped before the new manager is created.
        stopStream();
        this.live = live;
        pausedAt = null;
        // Resource id 0 hides any error screen left by the previous stream.
        showError(0);
        // The button may not exist yet when this runs before the view is created.
        if (goLiveBtn != null) {
            goLiveBtn.setChecked(live);
        }
        playerManager = videoPlayerManager.createPlayer(this, surfaceView.getHolder(), null, live);
        // The audio manager follows the new player.
        audioManager.setPlayer(playerManager);
    }

    private void stopStream() {
        // Clearing both URLs keeps surfaceCreated and mediaCodecRestart from restarting the
        // stopped stream.
        pendingUrl = null;
        crtUrl = null;
        if (playerManager != null) {
            // Audio is detached before the player is released.
            audioManager.setPlayer(null);
            playerManager.releasePlayer();
            playerManager = null;
        }
    }

    private void requestLiveStream() {
        setLoadingIndicatorVisibility(true);
        // Asks for an RTSP URL along with the device SDK level; the answer arrives in
        // handleLiveStreamWithToken.
        playerManager.getLiveStreamCamera(camera.getCameraId(), CameraURLType.RTSP, sdkVersion());
    }

    private static String sdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private void play(String url, int port) {
        showError(0);
        crtUrl = url;
        // The player is configured now and started at once if the surface exists; otherwise
        // surfaceCreated plays the URL kept in pendingUrl.
        playerManager.createPlayer(surfaceView.getHolder(), new StreamingParamsDTO(url, port));
        if (surfaceReady) {
            playerManager.playMediaPlayer(url);
        } else {
            pendingUrl = url;
        }
    }

    private void showError(int resId) {
        // Nothing is done before the view is created. Id 0 hides the layout and leaves its text
        // unchanged.
        if (errorLayout == null) {
            return;
        }
        errorLayout.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
        if (resId != 0) {
            errorTextView.setText(resId);
        }
    }

    private void setPlayPauseIcon(final int resId) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                playPauseBtn.setImageResource(resId);
            }
        });
    }

    private void toast(int resId) {
        // No toast when the fragment is not attached.
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
        }
    }

    private static void fitView(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // setLayoutParams asks for a new layout, so it is skipped when the size is already right.
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            view.setLayoutParams(lp);
        }
    }

    private void runOnUi(Runnable runnable) {
        Activity activity = getActivity();
        // Nothing runs when the fragment is detached or has no view. runOnUiThread runs the task
        // at once on the main thread and otherwise posts it.
        if (activity != null && rootView != null) {
            activity.runOnUiThread(runnable);
        }
    }

    //endregion
}

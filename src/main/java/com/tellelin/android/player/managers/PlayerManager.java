/*
 * Plays a camera stream onto a SurfaceHolder with one of two engines: the platform MediaPlayer for
 * most URLs, or SFX100Player for URLs starting with "rtsp". createPlayer must run first to store
 * the surface and streaming params; playMediaPlayer then picks the engine from the remembered URL.
 * Camera and live-stream lookups go through CameraWSAsyncTasks, and their listener callbacks
 * forward results to PlayerFragment. SFX100 state callbacks clear the starting and stopping flags
 * that gate playMediaPlayer, and playerError may switch the config to WAN fallback. A Timer
 * updates the fragment's size and position from the MediaPlayer every 200 ms.
 */
package com.tellelin.android.player.managers;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lanvirel.sfx100.SFX100Player;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListener;
import com.tellelin.android.network.rest.responses.listeners.GetLiveStreamListener;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.helpers.SFX100Helper;
import com.tellelin.android.player.player.PlayerConfig;
import com.tellelin.android.util.DateHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerManager implements MediaPlayerManager, GetCameraListener, GetLiveStreamListener, SFX100Player.SFX100PlayerListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {
	
	private static final String TAG = PlayerManager.class.getSimpleName();
	
	private Context ctx;
	private boolean adjustVideo;
	
	private StreamingParamsDTO params;
	private PlayerFragment playerFragment;
	private CameraWSAsyncTasks cameraWSAsyncTasks;
	private String resolution;

	/**
	 * Only ever 0 or 1 after setPlayerVolume; starting at 0 means both engines play muted until a
	 * non-zero volume is set.
	 */
	private float volume = 0;
	
	//MediaPlayer web
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;
	/**
	 * Pending MediaPlayer seek in milliseconds; 0 means none. It is applied on replay or at the
	 * 50% buffering gate and then reset to 0.
	 */
	private int seekTime;
	/**
	 * True from prepareAsync until the first buffering update of at least 50%; while true the
	 * playback timer skips its updates.
	 */
	private boolean mediaPlayerStarting;
	/**
	 * Last non-null URL given to playMediaPlayer, so a later call with null replays it on the same
	 * engine.
	 */
	private String crtUrl;
	
	//SFX100
	private SFX100Player sfx100Player;
	/**
	 * Set by playerMediaCodecError and consumed by the next playerStopped, which then asks the
	 * fragment to restart.
	 */
	private boolean mediaCodecRestart;
	/**
	 * SFX100 position in milliseconds, built from ticks and reset to 0 on stop; getPlayerTime
	 * returns it when no MediaPlayer exists.
	 */
	private long sfxPosition;
	
	/**
	 * While set, playMediaPlayer returns at once, so a second RTSP session cannot start over one
	 * still connecting.
	 */
	private boolean starting;
	/**
	 * Set when an SFX100 stop is requested and cleared by playerStopped, playerPaused or
	 * playerPlaying; releasePlayer polls it.
	 */
	private boolean stopping;
	/**
	 * Set when SFX100 is being stopped on purpose, so playerTick stops pushing size and position
	 * to the fragment.
	 */
	private boolean release;
	private Timer playbackTimer;
	/**
	 * Display time of the previous tick; ticks 41 then 42 add 1000 ms to sfxPosition, while a jump
	 * from 41 to 45 adds nothing.
	 */
	private long lastVTimestamp;
	private int mOrientation;
	private boolean useSFX100;
	
	//replay
	private Date timelineTime;
	private boolean needSurface;
	
	/**
	 * Per-instance number from the static counter, used only in log messages.
	 */
	private int playerId;
	private static int nextPlayerId = 0;


	private PlayerConfig config;
	
	/**
	 * VideoPlayerManager fills this PlayerConfig argument with its isLive flag, so this
	 * constructor uses true for it.
	 */
	public PlayerManager(Context ctx, PlayerFragment playerFragment) {
		this(ctx, new PlayerConfig(true), playerFragment);
	}
	
	public PlayerManager(Context ctx, @NonNull PlayerConfig config, PlayerFragment playerFragment) {
		this.playerId = nextPlayerId++;
		this.playerFragment = playerFragment;
		this.ctx = ctx;
		this.config = config;
		this.cameraWSAsyncTasks = new CameraWSAsyncTasks(ctx);
	}
	
	/**
	 * Builds a player only when none exists and registers this object for all six callbacks, so
	 * prepare, buffering, seek, size, completion and error events come back here.
	 */
	private void createAndroidMediaPlayer() {
		if (mediaPlayer == null) {			
			// Create a new media player and set the listeners
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// A fresh player plays at full volume: the stored volume (0 when muted) is applied.
			mediaPlayer.setVolume(volume, volume);
		}
	}
	
	/**
	 * A non-null URL discards any existing MediaPlayer and prepares the new source asynchronously;
	 * a null URL resumes the current player instead, seeking first when a seek is pending.
	 */
	private void playAndroid(String streamUrl) {
		if (streamUrl != null && mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		createAndroidMediaPlayer();
		if (streamUrl != null) {
			Log.v(TAG, "mediaPlayer " + playerId + " starts playing stream URL : " + streamUrl);
			try {
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setDataSource(streamUrl);
				mediaPlayer.setLooping(false);
				mediaPlayer.prepareAsync();
				// Hands the actual start, or pending seek, to onBufferingUpdate once half the
				// buffer is filled.
				mediaPlayerStarting = true;
				// onPrepared() will be called when preparation is done
			} catch (Exception e) {
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = null;
				// Fall back to SFX100 for RTSP streams; any other stream failed.
				if (streamUrl.startsWith("rtsp")) {
					playSFX100(streamUrl);
				} else {
					playerFragment.playWithOtherParams(streamUrl);
				}
			}
		} else {
			Log.v(TAG, "mediaPlayer " + playerId + " plays again");
			if (seekTime > 0) {
				mediaPlayer.seekTo(seekTime);
			} else {
				mediaPlayer.start();
			}
			startPlayBackTimer();
		}
	}

	/**
	 * Only one SFX100 session at a time: a session not yet STOPPED makes this call a no-op, and a
	 * stopped one is dropped before a new one is built on the stored surface.
	 */
	private void playSFX100(String streamURL) {
		if (sfx100Player != null) {
			if (sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED) {
				Log.d(TAG, "SFX100 not stopped - " + sfx100Player.getLive555State());
				return;
			} else {
				Log.d(TAG, "release SFX100");
				sfx100Player = null;
			}
		}
		if (streamURL != null) {
			sfx100Player = new SFX100Player(ctx, this);
			sfx100Player.setSurface(surfaceHolder.getSurface());

			sfx100Player.setVideoResolution(resolution);
			release = false;

			SFX100Helper sfx100Helper = new SFX100Helper();
			sfx100Helper.parse(streamURL);
			
			// For replay with a chosen moment, the RTSP range is set to start from that clock time
			// instead of the URL's own range.
			if (!isLive() && timelineTime != null) {
				sfx100Helper.getRTSPTime().setRangeType("clock");
				sfx100Helper.getRTSPTime().setRangeFrom(DateHelper.dateToDateSFX100String(timelineTime));				
			}

			if (sfx100Helper.getSfxFPS() > 0) {
				sfx100Player.setVideoFrameRate(sfx100Helper.getSfxFPS());
			}
			
			// LAN uses the port from the stored params; otherwise port 443 is used, and the two
			// trailing initRTSP flags are true.
			if (isLAN()) {
				sfx100Helper.getRTSPUrl().setPort(params.getPort());
			} else {
				sfx100Helper.getRTSPUrl().setPort(443);
			}
			
			sfx100Player.initRTSP(sfx100Helper.getRTSPUrl(), sfx100Helper.getRTSPTime(), !isLAN(), !isLAN());
			Log.d(TAG, "playSFX100 - isLan =" + isLAN());
			Log.v(TAG, "Player " + playerId + " starts playing stream URL : " + streamURL);
			// Blocks playMediaPlayer until playerPlaying, playerPaused, playerStopped, playerError or
			// playerTick clears it.
			starting = true;
			sfx100Player.startRTSP();
		}
	}
	
	private void startPlayBackTimer() {
		// Cancelling first keeps a single timer running; repeated play calls would otherwise leave
		// older timers posting updates.
		stopPlaybackTimer();
		playbackTimer = new Timer();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// Fires on the Timer's own thread every 200 ms, from now on, and does its work on the main
		// thread, where the player is released, so it never calls into a released player. Fields
		// are copied to locals so each null check and its later use see the same reference.
		playbackTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						MediaPlayer screenPlayer = mediaPlayer;
						if (screenPlayer != null && !mediaPlayerStarting && screenPlayer.isPlaying()) {
							screenPlayer.getDuration();
							PlayerFragment fragment = playerFragment;
							if (fragment != null) {
								fragment.resizeSurfaceView();
								fragment.setSize(screenPlayer.getVideoWidth(),screenPlayer.getVideoHeight());
								fragment.playerPositionChanged();
							}
						}
					}
				});
			}
		}, 0, 200L);
	}
	
	/**
	 * A cancelled Timer cannot take new tasks, so the field is nulled and startPlayBackTimer
	 * builds a fresh one.
	 */
	private void stopPlaybackTimer() {
		if (playbackTimer != null) {
			playbackTimer.cancel();
			playbackTimer.purge();
			playbackTimer = null;
		}
	}
	
	@Override
	public void contextPaused() {
		Log.d(TAG, "contextPaused");
		seekTime = 0;
		stopPlaybackTimer();
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			Log.v(TAG, "PlayerFragment and vlcPlayer " + playerId + " paused");
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (isLive() && sfx100Player != null && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED) {
			release = true;
			Log.d(TAG, "stopMediaPlayer - contextPaused");
			sfx100Player.stopRTSP();
		}
	}

	@Override
	public boolean createPlayer(SurfaceHolder holder, StreamingParamsDTO params) {
		surfaceHolder = holder;
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		surfaceHolder.setKeepScreenOn(true);
		this.params = params;
		return true;
	}

	@Override
	public void getLiveStreamCamera(long cameraId, CameraURLType streamType, String sdkVersion) {
		cameraWSAsyncTasks.getLiveStreamWithToken(cameraId, streamType, sdkVersion, this);
	}

	@Override
	public long getPlayerTime() {
		if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return sfxPosition;
		}
	}

	@Override
	public boolean isLAN() {
		if (config.isUseFallbackComType()) {
			return false;
		}
		return config.isLAN();
	}

	@Override
	public boolean isLive() {
		return config.isLive();
	}

	@Override
	public boolean isMediaPlayerCreated() {
		return sfx100Player != null || mediaPlayer != null;
	}

	@Override
	public boolean isMediaPlayerPlaying() {
		// When both engines exist, the SFX100 state decides.
		return sfx100Player != null ? sfx100Player.isRunning() : mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}
	
	@Override
	public void loadCamera(long cameraId) {
		cameraWSAsyncTasks.getCamera(cameraId, this);
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.v(TAG, "onBufferingUpdate " + percent + "%");
		if (percent >= 50 && mediaPlayerStarting) {
			mediaPlayerStarting = false;
			if (seekTime > 0) {
				mp.seekTo(seekTime);
				seekTime = 0;
			} else {
				mp.start();
			}
		}
	}
	
	@Override
	public void onCameraRetrievedFailure(int errorCode) {
		stopMediaPlayer();
		playerFragment.onCameraRetrievedFailure(errorCode);
	}
	
	@Override
	public void onCameraRetrievedSuccessfully(CameraTO camera) {
		playerFragment.loadPlayer(camera);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "onCompletion");
		stopPlaybackTimer();
		if (playerFragment != null) {
			playerFragment.playerEndReached();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.v(TAG, "onError");
		stopPlaybackTimer();
		return true;
	}
	
	@Override
	public void onLiveStreamRetrievedFailure() {
		playerFragment.onCameraRetrievedFailure(R.string.player_stream_unavailable);
	}
	
	@Override
	public void onLiveStreamRetrievedSuccessfully(LiveStreamCameraTO liveStreamCamera) {
		playerFragment.handleLiveStreamWithToken(liveStreamCamera);
		playerFragment.setViewPause();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.v(TAG, "onPrepared media duration " + mediaPlayer.getDuration());
		mp.start();
		startPlayBackTimer();
		mp.pause();
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.v(TAG, "onSeekComplete");
		mp.start();
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged: " + width + "X" + height);
		if (playerFragment != null) {
			playerFragment.resizeSurfaceView();
			playerFragment.setSize(width, height);
		}
	}
	
	@Override
	public void pauseMediaPlayer(boolean isBackKeyPressed) {
		if (isBackKeyPressed) {
			stopMediaPlayer();
		} else {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				Log.d(TAG, "pauseMediaPlayer - mediaPlayer");
				stopPlaybackTimer();
				mediaPlayer.pause();
				PlayerFragment fragment = playerFragment;
				if (fragment != null) {
					fragment.setViewPlay();
				}
			} else {
				stopMediaPlayer();
			}
		}
	}
	
	@Override
	public void playMediaPlayer(@Nullable String streamUrl) {
		Log.d(TAG, "playMediaPlayer - " + starting + ", " + stopping + " - " + streamUrl);
		if (stopping) {
			return;
		}
		if (starting) {
			return;
		}
		if (streamUrl != null) {
			crtUrl = streamUrl;
		}
		useSFX100 = false;
		if (crtUrl != null) {
			if (crtUrl.startsWith("rtsp")) {
				useSFX100 = true;
			}
			Log.v(TAG, "useSFX100 = " + useSFX100);
		}
		if (useSFX100) {
			playSFX100(crtUrl);
		} else {
			playAndroid(crtUrl);
		}
	}
	
	@Override
	public void playerBuffering(boolean buffering) {
		playerFragment.setLoadingIndicatorVisibility(buffering);
		if (!buffering) {
			sfx100Player.setVolume(volume);
		}
	}
	
	@Override
	public void playerEndReached() {
		PlayerFragment fragment = playerFragment;
		if (fragment != null) {
			fragment.playerEndReached();
		}
	}
	
	@Override
	public void playerError(int i) {
		Log.d(TAG, "playerError(i) = " + i);
		sfx100Player = null;
		starting = false;
		if (isLAN() && playerFragment.getDefaultCommunicationType().equals(Csts.CommunicationType.BEST.toString())) {
			Log.d(TAG, "Cannot read local stream... use Fallback (WAN)");
			config.setUseFallbackComType(true);
			playerFragment.renewLiveStream();
		} else if (isLAN() && playerFragment.getDefaultCommunicationType().equals(Csts.CommunicationType.LAN.toString())) {
			Log.d(TAG, "Show LAN stream unavailable");
			playerFragment.playerPositionChanged();
			playerFragment.setLoadingIndicatorVisibility(false);
			playerFragment.setNoStreamAvailableScreen(true);
		} else {
			playerFragment.playWithOtherParams(crtUrl);
		}
	}

	@Override
	public void playerMediaCodecError() {
		Log.d(TAG, "playerMediaCodecError");
		mediaCodecRestart = true;
	}
	
	@Override
	public void playerPaused() {
		if (playerFragment != null) {
			playerFragment.setViewPlay();
		}
		starting = false;
		stopping = false;
	}
	
	@Override
	public void playerPlaying() {
		starting = false;
		stopping = false;
	}
	
	@Override
	public void playerStopped() {
		Log.d(TAG, "player stopped");
		stopping = false;
		starting = false;
		sfxPosition = 0;
		if (mediaCodecRestart) {
			Log.d(TAG, "mediaCodecRestart");
			mediaCodecRestart = false;
			sfx100Player = null;
			stopping = false;
			starting = false;
			playerFragment.mediaCodecRestart();
		} else {
			if (playerFragment != null && sfx100Player != null && !isLive()) {
				playerFragment.onPlayerStopped();
			}
			release = false;
			sfx100Player = null;
		}
	}
	
	@Override
	public void playerTick(long displayTime) {
		playerFragment.resizeSurfaceView();
		starting = false;
		if (!release && sfx100Player != null) {
			playerFragment.setSize(sfx100Player.getVideoWidth(), sfx100Player.getVideoHeight());
			if (sfx100Player.getLive555State() == SFX100Player.Live555State.PLAYING) {
				if (displayTime - lastVTimestamp == 1) {
					sfxPosition += 1000; // 1 sec ticks for SFX
				}
				lastVTimestamp = displayTime;
				playerFragment.playerPositionChanged();
			}
		}
	}
	
	@Override
	public void releasePlayer() {
		Log.v(TAG, "Release mediaPlayer " + playerId);
		cameraWSAsyncTasks.cancelTasks();
		stopPlaybackTimer();
		if (mediaPlayer == null) {
			Log.d(TAG, "Release mediaPlayer : already null !");
		} else {
			mediaPlayer.release();
			mediaPlayer = null;
			Log.d(TAG, "Release mediaPlayer: player released!");
		}
		Log.v(TAG, "Release SFX100Player " + playerId);
		if (sfx100Player == null) {
			Log.d(TAG, "Release SFX100Player : already null !");
			return;
		} else {
			release = true;
			// A stop is requested only when none is pending or under way, so a repeated release
			// does not call stopRTSP twice.
			if (!stopping && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPING) {
				Log.d(TAG, "Release SFX100Player: player stopping!");
				stopping = true;
				sfx100Player.stopRTSP();
			}
			// Wait up to 3 seconds for the player to report it stopped
			int i = 0;
			// stopping is cleared by an SFX100 callback; after the 30th 100 ms sleep the loop
			// gives up and the session is dropped anyway.
			while (stopping) {
				i++;
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				if (i == 30) {
					break;
				}
			}
			sfx100Player = null;
			Log.d(TAG, "Release SFX100Player: player released!");
		}
	}
	
	@Override
	public void setAdjustVideo(boolean streamFillsEntireViewOnDimmension) {
		adjustVideo = streamFillsEntireViewOnDimmension;
	}

	@Override
	public void setIsLAN(boolean isLan) {
		config.setIsLAN(isLan);
	}
	
	@Override
	public void setIsLive(boolean isLive) {
		config.setIsLive(isLive);
	}
	
	@Override
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}
	
	@Override
	public void setPlayerTime(long time) {
		Log.d(TAG, "Set player time : " + time);
		seekTime = (int) time;
		MediaPlayer screenPlayer = mediaPlayer;
		if (screenPlayer != null && screenPlayer.isPlaying()) {
			screenPlayer.seekTo(seekTime);
			seekTime = 0;
		}
	}
	
	@Override
	public void setPlayerVolume(int volume) {
		// Any non-zero level maps to full volume: 35 gives 1 and 0 gives 0, stored so players
		// created later pick it up.
		this.volume = (volume == 0) ? 0 : 1;
		Log.d(TAG, "setPlayerVolume = " + volume);
		if (sfx100Player != null) {
			sfx100Player.setVolume(this.volume);
		}
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(this.volume, this.volume);
		}
	}
	
	@Override
	public void setTimelineTime(Date time) {
		this.timelineTime = time;
	}

	@Override
	public void setVideoFrameRate(int framerate) {
		if (sfx100Player != null) {
			sfx100Player.setVideoFrameRate(framerate);
		}
	}

	@Override
	public void setVideoResolution(String resolution) {
		// Stored so an SFX100 session created later by playSFX100 gets the same resolution.
		this.resolution = resolution;
		if (sfx100Player != null) {
			sfx100Player.setVideoResolution(resolution);
		}
	}	

	@Override
	public void stopMediaPlayer() {
		if (mediaPlayer != null) {
			Log.d(TAG, "stopMediaPlayer - mediaPlayer");
			stopPlaybackTimer();
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (!stopping && sfx100Player != null && (sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPING)) {
			stopping = true;
			starting = false;
			release = true;
			Log.d(TAG, "stopMediaPlayer - SFX100");
			playerFragment.setViewPlay();
			if (sfx100Player != null) {
				sfx100Player.stopRTSP();
			}
		}
	}

	@Override
	public boolean useFallbackComType() {
		return config.isUseFallbackComType();
	}
}

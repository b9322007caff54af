package com.tellelin.android.player.pushtotalk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.OutputURLWSListener;
import com.tellelin.android.player.managers.VPAudioManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PushToTalk Manager
 */
public class PushToTalkManager implements OutputURLWSListener {

    private static final String TAG = "PushToTalkManager";
    /** Instance */
    private static PushToTalkManager instance;

    /**
     * UNINITIALIZED becomes STARTING in initialize, STARTED once the microphone records, STOPPING
     * on a stop request or when the loop ends, then UNINITIALIZED in onPostExecute (or at once
     * when the audio output URL could not be had). initialize
     * proceeds only from UNINITIALIZED.
     */
    private enum State {
        UNINITIALIZED, STARTING, STARTED, STOPPING
    }

    /**
     * At 8000 Hz mono 16-bit, the microphone gives 16000 bytes per second. Mu-law halves that to
     * 8000 bytes per second sent to the camera.
     */
    private final int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Buffer size is in bytes and is computed once, when the singleton is built.
     */
    private int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    private AudioRecord recorder;

    // Current push-to-talk state
    private State currentState;

    private Context context;

    // Manager
    private CameraWSAsyncTasks cameraWSAsyncTasks;
    private VPAudioManager vpAudioManager;

    /**
     * Private constructor
     */
    private PushToTalkManager() {
        currentState = State.UNINITIALIZED;
    }

    /**
     * The recorder is stopped 2 s after the request, which ends the read loop in openSocket. The
     * player is unmuted 3 s later, 5 s after stopRecording in total. Each call creates one Timer
     * thread, which ends after the unmute.
     */
    private void closeConnectionWithDelay() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                   recorder.stop();
                               }
                               timer.schedule(new TimerTask () {
                                   @Override
                                   public void run() {
                                       vpAudioManager.toggleMutePlayer(false);
                                       timer.cancel();
                                   }
                               }, 3000);
                           }
                       },
                2000
        );
    }

    /**
     * Get instance
     *
     * @return instance
     */
    public static PushToTalkManager getInstance(Context context) {
        // Only the context from the first call is kept. Later calls return the same instance and
        // ignore their argument.
        if (instance == null) {
            instance = new PushToTalkManager();
            instance.context = context;
            instance.cameraWSAsyncTasks = new CameraWSAsyncTasks(context);
            instance.vpAudioManager = VPAudioManager.getInstance(context);
        }
        return instance;
    }

    private void openSocket(String url) {
        Log.d(TAG, "openSocket with url " + url);
        // The whole capture and upload runs on the AsyncTask worker thread and returns only when
        // recording stops or fails.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Little/big endian of Android is opposite of camera
                boolean littleEndian = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    // Chunk length 0 selects the default chunk size, so the body streams without a
                    // known length.
                    connection.setChunkedStreamingMode(0);
                    // audio/basic is 8-bit mu-law at 8000 Hz mono, matching sampleRate and the
                    // G711 conversion below.
                    connection.setRequestProperty("Content-Type", "audio/basic");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");

                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    // The recorder field is replaced each session, and closeConnectionWithDelay
                    // stops whichever one is current.
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufferSize);
                    try {
                        recorder.startRecording();
                    } catch (IllegalStateException  e) {
                        Log.e(TAG, "Error when we try tu use microphone", e);
                        return false;
                    }

                    if (currentState == State.STOPPING) {
                        // Released before the URL came: this recorder is stopped like the others.
                        closeConnectionWithDelay();
                    } else {
                        currentState = State.STARTED;
                    }
                    byte[] audioData = new byte [minBufferSize];
                    int audioDataSize = audioData.length;
                    int step = 2;
                    int bytesRead = 0;
                    // The loop ends when recorder.stop() is called from closeConnectionWithDelay's
                    // timer.
                    while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        // Read the micro raw buffer
                        bytesRead = recorder.read(audioData, 0, audioDataSize);
                        Log.d(TAG, bytesRead + " bytes were read from recorder");
                        // Read errors skip the frame but keep looping while the recorder is
                        // recording.
                        if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION || bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                            Log.e(TAG, "Bad result read from micro");
                            continue;
                        }

                        // Send bytes to the camera
                        // Every step of the loop, we read two bytes (so 16 bits)
                        // So for each iteration of the loop, we have a 16 bits encoded linear sample
                        // This sample is transformed in 8 bits PCM 1 byte (G.711) to be sent to camera
                        // Only the bytesRead bytes read this time are sent.
                        for (int i = 0; i < bytesRead; i += step) {
                            byte byte1 = audioData[i];
                            byte byte2 = audioData[i+1];
                            // When the native order is little-endian, littleEndian is false and
                            // the second byte of each pair is passed as the high byte.
                            if (littleEndian) {
                                os.write(G711.linear2ulaw(bytesToInt16(byte1, byte2)));
                            } else {
                                os.write(G711.linear2ulaw(bytesToInt16(byte2, byte1)));
                            }
                        }
                        Log.d(TAG, String.format("Data sent to the camera (size : %s)", bytesRead));
                    }
                    Log.d(TAG, "Recording stopped");
                    // Closing flushes the buffer and ends the chunked body; reading the answer
                    // completes the request.
                    os.close();
                    Log.d(TAG, "Camera answered " + connection.getResponseCode());
                    currentState = State.STOPPING;
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "IOException when communicating with the camera", e);
                    return false;
                } finally {
                    // Release recorder and close stream
                    Log.d(TAG, "Closing the recorder and the connection to the camera");
                    // Runs on every exit, including the early return after startRecording fails.
                    // An IllegalStateException from stop or release is ignored so the connection
                    // is still disconnected.
                    if (recorder != null) {
                        try {
                            recorder.stop();
                            recorder.release();
                        } catch (IllegalStateException e) {

                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                // Returning to UNINITIALIZED here is what allows the next initialize call.
                currentState = State.UNINITIALIZED;
                // A failed session is not stopped by the release, which this state rejects: the
                // player is unmuted here.
                if (!success) {
                    vpAudioManager.toggleMutePlayer(false);
                }
                toaster(success
                        ? R.string.ptt_communication_closed
                        : R.string.activate_push_to_talk_failure_msg
                        , false);
            }
        };
        asyncTask.execute();
    }

    private void toaster(int msgid, boolean longDuration) {
        Toast.makeText(context, msgid, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Initialize push to talk
     *
     * @param cameraId
     */
    public void initialize(long cameraId) {
        if (currentState.equals(State.UNINITIALIZED)) {
            Log.d(TAG, "Initialize push to talk");
            currentState = State.STARTING;
            // The player stays muted for the session and is unmuted by closeConnectionWithDelay,
            // or at once when the audio output URL could not be had or the session failed.
            vpAudioManager.toggleMutePlayer(true);
            cameraWSAsyncTasks.getAudioOutputURL(cameraId, this);
        } else {
            Log.e(TAG, "Try to initialize in a wrong state");
        }
    }

    /**
     * On audio output URL retrieved successfully
     *
     * @param url Audio output URL
     */
    @Override
    public void onAudioOutputURLRetrievedSuccesfully(String url) {
        Log.d(TAG, "onAudioOutputURLRetrievedSuccesfully : url=" + url);
        openSocket(url);
    }

    /**
     * On audio output URL retrieved failure
     */
    @Override
    public void onAudioOutputURLRetrievedFailure() {
        Log.e(TAG, "onAudioOutputURLRetrievedFailure");
        currentState = State.UNINITIALIZED;
        vpAudioManager.toggleMutePlayer(false);
        toaster(R.string.ptt_url_not_retrieved_msg, true);
    }

    public void stopRecording() {
        // A stop during STARTING also schedules the delayed close. The state becomes STOPPING, so
        // a second stop is rejected.
        if (currentState == State.STARTED || currentState == State.STARTING) {
            Log.d(TAG, "StopRecording asked  ...");
            currentState = State.STOPPING;
            closeConnectionWithDelay();
        } else {
            Log.e(TAG, "StopRecording asked in a wrong state");
        }
    }

    /**
     * Combines two bytes into a signed 16-bit value: the high byte keeps its sign and the low byte
     * is masked to 0..255. Example: 0x12 and 0x34 give 4660, and 0xFF and 0x00 give -256.
     */
    public int bytesToInt16(byte high, byte low) {
        return high << 8 | low & 0xFF;
    }

}

/*
 * Finds the player's six toolbar buttons in the given layout, wires their listeners once, then
 * switches which buttons show for a camera or a stored record and swaps the mute and record icons.
 * Each call to configure or configureForRecord sets the visibility of every button, and
 * showHeatmap can add the heatmap icon afterwards. The icon setters change only images and leave
 * visibility alone.
 */
package com.tellelin.android.player.managers;

import android.view.View;
import android.widget.ImageButton;

import com.tellelin.android.R;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.enums.OutputType;
import com.tellelin.android.util.CameraHelper;

/**
 * Manages the player's toolbar icons: shows only the actions the camera offers and the user may
 * use, and the icon states (muted, recording).
 */
public class PlayerToolbarManager {

    private final ImageButton muteBtn;
    private final ImageButton pttBtn;
    private final ImageButton recordBtn;
    private final ImageButton outputBtn;
    private final ImageButton heatmapBtn;
    private final ImageButton peopleCounterBtn;

    /**
     * The root must hold all six button ids, or the listener calls below fail. The push-to-talk
     * button gets the touch listener instead of the click listener, so the caller sees both press
     * and release.
     */
    public PlayerToolbarManager(View root, View.OnClickListener clickListener, View.OnTouchListener pttListener) {
        muteBtn = (ImageButton) root.findViewById(R.id.player_mute_btn);
        pttBtn = (ImageButton) root.findViewById(R.id.player_ptt_btn);
        recordBtn = (ImageButton) root.findViewById(R.id.player_record_btn);
        outputBtn = (ImageButton) root.findViewById(R.id.player_output_btn);
        heatmapBtn = (ImageButton) root.findViewById(R.id.player_heatmap_btn);
        peopleCounterBtn = (ImageButton) root.findViewById(R.id.player_people_counter_btn);
        muteBtn.setOnClickListener(clickListener);
        recordBtn.setOnClickListener(clickListener);
        outputBtn.setOnClickListener(clickListener);
        heatmapBtn.setOnClickListener(clickListener);
        peopleCounterBtn.setOnClickListener(clickListener);
        pttBtn.setOnTouchListener(pttListener);
    }

    /**
     * A live-viewer-only user gets only the sound; the others get each action the camera has.
     * The heatmap icon waits for {@link #showHeatmap()}.
     */
    public void configure(CameraTO camera, boolean liveViewerOnly) {
        // True only when advanced settings exist and the output type is one of the two pulse
        // types; with no advanced settings the output icon stays hidden.
        boolean pulseOutput = camera.getCameraAdvanced() != null
                && (OutputType.PULSE_CLOSED.equals(camera.getCameraAdvanced().getOutputType())
                || OutputType.PULSE_OPEN.equals(camera.getCameraAdvanced().getOutputType()));
        // Sound depends on the camera's audio input alone. For example, with audio input on and
        // liveViewerOnly true, this is the only icon left visible.
        show(muteBtn, camera.isAudioInputEnabled());
        show(pttBtn, !liveViewerOnly && camera.isAudioOutputEnabled());
        show(recordBtn, !liveViewerOnly);
        show(outputBtn, !liveViewerOnly && pulseOutput);
        show(peopleCounterBtn, !liveViewerOnly && CameraHelper.hasPeopleCounterOrOccupancy(camera));
        // Hidden on every configure, so showHeatmap has to be called again after each one.
        show(heatmapBtn, false);
    }

    /**
     * A stored record offers only the sound.
     */
    public void configureForRecord() {
        show(muteBtn, true);
        show(pttBtn, false);
        show(recordBtn, false);
        show(outputBtn, false);
        show(peopleCounterBtn, false);
        show(heatmapBtn, false);
    }

    public void showHeatmap() {
        show(heatmapBtn, true);
    }

    public void setMuted(boolean muted) {
        muteBtn.setImageResource(muted ? R.drawable.ic_player_sound_off : R.drawable.ic_player_sound_on);
    }

    public void setRecording(boolean recording) {
        recordBtn.setImageResource(recording ? R.drawable.ic_player_record_on : R.drawable.ic_player_record_off);
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons give their room to the rest of the toolbar.
     */
    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

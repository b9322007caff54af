package com.tellelin.android.player.timeline;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellelin.android.R;
import com.tellelin.android.player.managers.TimerManager;
import com.tellelin.android.player.managers.VPAudioManager;

import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TimelineFragment.OnTimelineInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TimelineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TimelineFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Bundle key for the startLive argument. newInstance writes it and onCreate reads it back, so
     * both must use this constant.
     */
    private static final String START_LIVE_PARAM = "startLive";
    private VPAudioManager audioManager;
    private SeekBar seekBar;
    private RelativeLayout timelineStaticContentLayout;
    private RelativeLayout timelineDynamicContentLayout;
    private TextView crtTimeTextView;
    private FloatingActionButton playPauseBtn;
    private ToggleButton goLiveBtn;

    /**
     * Set only from the arguments in onCreate, and false when there are none.
     */
    private boolean mStartLiveParam;
    private OnTimelineInteractionListener mListener;
    private TimerManager timerManager;

    public TimelineFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment TimelineFragment.
     */
    public static TimelineFragment newInstance(boolean startLive) {
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putBoolean(START_LIVE_PARAM, startLive);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnTimelineInteractionListener. Any other host makes attaching
        // throw, so a wrong host fails at attach time.
        if (context instanceof OnTimelineInteractionListener) {
            mListener = (OnTimelineInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor instead of
        // newInstance. mStartLiveParam then stays false.
        if (getArguments() != null) {
            mStartLiveParam = getArguments().getBoolean(START_LIVE_PARAM);
        }
        // getActivity() is non-null here because onCreate runs after onAttach.
        audioManager = VPAudioManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timeline2, container, false);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        timelineStaticContentLayout = (RelativeLayout) view.findViewById(R.id.timeline_static_overlay);
        timelineDynamicContentLayout = (RelativeLayout) view.findViewById(R.id.timeline_content_layout);
        crtTimeTextView = (TextView) view.findViewById(R.id.timeline_crt_time_text_view);

        playPauseBtn = (FloatingActionButton) view.findViewById(R.id.play_pause_btn);
        playPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        goLiveBtn = (ToggleButton) view.findViewById(R.id.go_live_BT);
        goLiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity after it has detached. Code that calls the
        // listener must allow for null.
        mListener = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnTimelineInteractionListener {

        void onStartPressed(Date startTime);

        void onPausePressed(Date crtTime);

        void seekTo(Date newTime);

        void seekToLive();
    }
}

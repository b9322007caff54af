package com.tellelin.android.player.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellelin.android.R;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.player.managers.DirectAccessManager;
import com.tellelin.android.player.managers.MediaPlayerManager;
import com.tellelin.android.player.managers.PlayerToolbarManager;
import com.tellelin.android.player.managers.VideoPlayerManager;
import com.tellelin.android.ptz.PTZManager;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SinglePlayerFragment#newInstance} factory method to
 * create an instance of this fragment.
 * <p/>
 */
public class SinglePlayerFragment extends Fragment {

    /** Manager of the video player */
    private MediaPlayerManager playerManager;

    /** Manager of the direct access mode */
    private DirectAccessManager directAccessManager;

    /** Manager of the player's toolbar */
    private PlayerToolbarManager toolbarManager;

    /** Manager of the PTZ capability */
    private PTZManager ptzManager;

    private VideoPlayerManager videoPlayerManager;

    private OnPlayerInteractionListener mListener;

    private CameraTO camera;

    // Layout elements
    private SurfaceView surfaceView;

    private RelativeLayout errorLayout;

    private TextView errorTextView;

    private ImageView overlayImageView;

    private Toolbar toolbar;

    private ImageButton muteBtn;

    private ImageButton outputBtn;

    private ImageButton recordBtn;

    private ImageButton ptzBtn;

    private ImageButton comTypeButton;

    public SinglePlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SinglePlayerFragment.
     */
    public static SinglePlayerFragment newInstance() {
        // Takes no arguments and sets no bundle. The empty public constructor above is what the
        // system uses to recreate the fragment.
        return new SinglePlayerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPlayerInteractionListener. Any other host fails at
        // attach time with a RuntimeException.
        if (context instanceof OnPlayerInteractionListener) {
            mListener = (OnPlayerInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onCreate runs after onAttach.
        videoPlayerManager = VideoPlayerManager.getInstance(getActivity().getApplicationContext());
    }

    /**
     * The layout is inflated with attachToRoot false because the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_player, container, false);

        // Get references for controls
        surfaceView = (SurfaceView) view.findViewById(R.id.media_surface_view);
        overlayImageView = (ImageView) view.findViewById(R.id.overlay_image_view);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_layout);
        errorTextView = (TextView) view.findViewById(R.id.error_textview);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the detached activity.
        mListener = null;
    }

    public interface OnPlayerInteractionListener {
        /**
         * This interface must be implemented by activities that contain this
         * fragment to allow an interaction in this fragment to be communicated
         * to the activity and potentially other fragments contained in that
         * activity.
         */
        void onFragmentInteraction(Uri uri);
    }
}

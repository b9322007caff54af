/*
 * Binds each camera to one list row: name, location, a server thumbnail and capability icons.
 * getView builds a ViewHolder once per inflated row, keeps it as the view's tag, and reuses it
 * when the list recycles that row. Thumbnails load through the shared Volley ImageLoader only for
 * connected cameras. Disconnected cameras show a gray name and the placeholder image. The
 * capability icons are updated only for users who are not live-viewer-only.
 */
package com.tellelin.android.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.ConnectionStatus;
import com.tellelin.android.data.enums.OutputType;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.util.CameraHelper;

import java.lang.ref.WeakReference;

public class CameraListAdapter extends ArrayAdapter<CameraTO> {

	/**
	 * Held weakly so the adapter keeps no strong path through the inflater to the context. getView
	 * dereferences it without a null check.
	 */
	private WeakReference<LayoutInflater> inflater;
    private RestClientManager restClientManager;
    private UserManager userManager;
    /**
     * This timeout-configured loader is shared by every row's NetworkImageView, so all thumbnail
     * requests go through one queue and cache.
     */
    private ImageLoader mImageLoader;

	public CameraListAdapter(Context context) {
		super(context, R.layout.row_list_camera);
		inflater = new WeakReference<>(LayoutInflater.from(context));
		restClientManager = RestClientManager.getInstance(context);
		userManager = UserManager.getInstance(context);
        mImageLoader = restClientManager.getImageLoaderWithTimeout();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A null convertView means a new row: inflate it, look up its children once, and store the
		// holder as the tag. Otherwise the recycled row's holder is taken back from its tag.
		if (convertView == null) {
			convertView = inflater.get().inflate(R.layout.row_list_camera, null);

			holder = new ViewHolder();
			holder.cameraName = (TextView) convertView.findViewById(R.id.name);
			// Saves the layout's original name colors so a connected camera can undo the gray set
			// for a disconnected one on a recycled row.
			holder.cameraNameColors = holder.cameraName.getTextColors();
			holder.cameraLocation = (TextView) convertView.findViewById(R.id.location);

			holder.thumbnailView = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
            // Default and error images are the same placeholder, so a pending load, a failed load
            // and a null URL all look alike.
            holder.thumbnailView.setDefaultImageResId(R.drawable.no_thumbnail_image);
            holder.thumbnailView.setErrorImageResId(R.drawable.no_thumbnail_image);

			holder.audioOutputEnabled = (ImageView) convertView.findViewById(R.id.audio_output_enabled);
            holder.audioInputEnabled = (ImageView) convertView.findViewById(R.id.audio_input_enabled);
			holder.outputEnabled = (ImageView) convertView.findViewById(R.id.output_enabled);
			holder.ptzEnabled = (ImageView) convertView.findViewById(R.id.ptz_enabled);
			holder.heatmapEnabled = (ImageView) convertView.findViewById(R.id.heatmap_enabled);
			holder.peopleCounterEnabled = (ImageView) convertView.findViewById(R.id.people_counter_enabled);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CameraTO camera = getItem(position);
		holder.cameraId = camera.getCameraId();
        // The camera id is appended last, so camera 42 yields a URL ending in 42.
        String url = restClientManager.getServerURL() + Csts.SNAPSHOT_WS_REST_URL + Csts.SNAPSHOT_WS_GET_THUMBNAIL_REQUEST+holder.cameraId;

		holder.cameraName.setText(camera.getName());
		holder.cameraLocation.setText(camera.getLocation());

		if(ConnectionStatus.CONNECTED.equals(camera.getStatus().getConnectionStatus())) {
            // Recycled rows may still carry the gray color of a disconnected camera
            if (holder.cameraNameColors != null) {
                holder.cameraName.setTextColor(holder.cameraNameColors);
            }
            holder.thumbnailView.setImageUrl(url, mImageLoader);
        } else {
            holder.cameraName.setTextColor(getContext().getResources().getColor(R.color.gray));
            // In Volley, a null URL cancels any request still pending for this recycled view and
            // shows the default image. A late response for another camera therefore cannot land
            // here.
            holder.thumbnailView.setImageUrl(null, mImageLoader);
        }

        // For live-viewer-only users these icons are not touched and keep whatever visibility the
        // row already has.
        if(!userManager.isUserLiveViewerOnly()) {
            holder.ptzEnabled.setVisibility(camera.isPtzCompatible() ? View.VISIBLE : View.GONE);

            holder.audioOutputEnabled.setVisibility(camera.isAudioOutputEnabled() ? View.VISIBLE : View.GONE);
            holder.audioInputEnabled.setVisibility(camera.isAudioInputEnabled() ? View.VISIBLE : View.GONE);

            // Shown only when advanced settings exist and the output type is PULSE_CLOSED or
            // PULSE_OPEN. Null advanced settings hide it.
            holder.outputEnabled.setVisibility(camera.getCameraAdvanced() != null
                    && (OutputType.PULSE_CLOSED.equals(camera.getCameraAdvanced().getOutputType())
                    || OutputType.PULSE_OPEN.equals(camera.getCameraAdvanced().getOutputType())) ? View.VISIBLE : View.GONE);

            holder.heatmapEnabled.setVisibility(camera.getApplications().contains(Csts.APPLICATION_HEATMAP) ? View.VISIBLE : View.GONE);

            boolean hasPeopleCounter = CameraHelper.hasPeopleCounterOrOccupancy(camera);
            holder.peopleCounterEnabled.setVisibility(!hasPeopleCounter ? View.GONE : View.VISIBLE);
        }

		return convertView;
	}

	/**
	 * Caches child views so findViewById runs once per inflated row rather than on every bind.
	 */
	static class ViewHolder {
		NetworkImageView thumbnailView;
		TextView cameraName;
		ColorStateList cameraNameColors;
		TextView cameraLocation;
		ImageView ptzEnabled;
		ImageView audioOutputEnabled;
        ImageView audioInputEnabled;
		ImageView outputEnabled;
		ImageView heatmapEnabled;
		ImageView peopleCounterEnabled;
		long cameraId;
	}
}

/*
 * Walks the user through four PTZ gesture hints, one screen at a time, then turns the hints off.
 * onCreate shows the first hint. Each button press bumps a counter and redraws the title, text,
 * image and button label for the next step. After the fourth hint the button reads close, and
 * pressing it saves the showcase as disabled through PTZManager and finishes the activity.
 */
package com.tellelin.android.ptz;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelin.android.R;

public class PTZGestureShowcaseActivity extends AppCompatActivity implements View.OnClickListener {

    private PTZManager ptzManager;
    private TextView ptzShowcaseTitle;
    private TextView ptzShowcaseDescription;
    private ImageView ptzShowcaseGestureImage;
    private Button ptzShowcaseButton;

    /**
     * Number of button presses so far; the step shown is this value plus one.
     */
    private int countShowcase = 0;

    public PTZGestureShowcaseActivity() {
    }

    private void changeShowcase() {
        // Steps 1 to 4 are hints and step 5 closes the screen. With 0 presses step 1 shows, and
        // after 4 presses step 5 runs. Higher counts, such as extra taps before the activity
        // finishes, fall to the default and change nothing.
        switch (countShowcase + 1) {
            case 1:
                ptzShowcaseTitle.setText(R.string.ptz_showcase_center_title);
                ptzShowcaseDescription.setText(R.string.ptz_showcase_center_description);
                ptzShowcaseGestureImage.setImageResource(R.drawable.ic_double_tap);
                ptzShowcaseButton.setText(R.string.ptz_showcase_next_button);
                break;
            case 2:
                ptzShowcaseTitle.setText(R.string.ptz_showcase_pantilt_title);
                ptzShowcaseDescription.setText(R.string.ptz_showcase_pantilt_description);
                ptzShowcaseGestureImage.setImageResource(R.drawable.ic_swipe);
                ptzShowcaseButton.setText(R.string.ptz_showcase_next_button);
                break;
            case 3:
                ptzShowcaseTitle.setText(R.string.ptz_showcase_zoom_title);
                ptzShowcaseDescription.setText(R.string.ptz_showcase_zoom_description);
                ptzShowcaseGestureImage.setImageResource(R.drawable.ic_spread);
                ptzShowcaseButton.setText(R.string.ptz_showcase_next_button);
                break;
            case 4:
                ptzShowcaseTitle.setText(R.string.ptz_showcase_zoomout_title);
                ptzShowcaseDescription.setText(R.string.ptz_showcase_zoomout_description);
                ptzShowcaseGestureImage.setImageResource(R.drawable.ic_pinch);
                ptzShowcaseButton.setText(R.string.ptz_showcase_close_button);
                break;
            case 5:
                // Writes false to the preference that PTZManager checks before launching this
                // screen, so it is not shown again unless that check's live-viewer rule applies.
                ptzManager.setDisplayShowcaseEnabled(getApplicationContext(), false);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        countShowcase++;
        changeShowcase();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ptz_showcase);

        this.ptzManager = PTZManager.getInstance(getApplicationContext());

        this.ptzShowcaseTitle = (TextView) findViewById(R.id.ptzShowcaseTitle);
        this.ptzShowcaseDescription = (TextView) findViewById(R.id.ptzShowcaseDescription);
        this.ptzShowcaseGestureImage = (ImageView) findViewById(R.id.ptzShowcaseImageGesture);
        this.ptzShowcaseButton = (Button) findViewById(R.id.ptzShowcaseButton);

        ptzShowcaseButton.setOnClickListener(this);

        changeShowcase();
    }
}

/*
 * A timeline tick label: a view inflated from a layout that shows a stored time as hours, minutes
 * and seconds, is placed horizontally by its left margin, and sorts by that time.
 */
package com.tellelin.android.player.timeline;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellelin.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeTickView extends RelativeLayout implements Comparable<TimeTickView> {

    /**
     * Shared by every tick, so all labels use the same 24-hour pattern.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    RelativeLayout.LayoutParams lp;
    Date time;
    TextView timeTV;

    public TimeTickView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.timeline_timetick_view, this, true);
        timeTV = (TextView) findViewById(R.id.timeline_timetick_TV);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public Date getTime() {
        return time;
    }

    /**
     * Reuses the one params object made in the constructor; pos becomes the left margin in pixels
     * inside the parent RelativeLayout.
     */
    public void setPosition(int pos) {
        lp.leftMargin = (pos);
        setLayoutParams(lp);
    }

    public void setTime(long time) {
        setTime(new Date(time));
    }

    public void setTime(Date time) {
        this.time = time;
        timeTV.setText(dateFormat.format(time));
    }

    /**
     * Orders ticks by epoch milliseconds; both ticks need a time set before they are compared.
     */
    @Override
    public int compareTo(@NonNull TimeTickView another) {
        return Long.compare(this.getTime().getTime(), another.getTime().getTime());
    }
}

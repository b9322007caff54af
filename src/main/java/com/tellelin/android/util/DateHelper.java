package com.tellelin.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats used by the app.
 */
public class DateHelper {

    /**
     * The RTSP absolute time (RFC 2326 "clock" range, UTC) of a date, e.g. 20240131T101500Z.
     */
    public static String dateToDateSFX100String(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}

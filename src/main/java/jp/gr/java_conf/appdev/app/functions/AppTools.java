package jp.gr.java_conf.appdev.app.functions;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

public class AppTools {

    /**
     * @param context for the user's date and time formats
     * @param time    milliseconds since 1970
     * @return date and time, such as "12/17/2026 9:34 PM"
     */
    public static String getTimeString( Context context, long time ){
        Date date = new Date( time );
        return DateFormat.getDateFormat( context ).format( date ) + " "
                + DateFormat.getTimeFormat( context ).format( date );
    }
}

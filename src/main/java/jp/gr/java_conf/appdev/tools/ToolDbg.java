package jp.gr.java_conf.appdev.tools;

import android.util.Log;

/**
 * Debug log of the app.
 */
public class ToolDbg {
    public static final String TAG = "htmldownload";

    public static void logout( String text ){
        Log.d( TAG, String.valueOf( text ));
    }
}

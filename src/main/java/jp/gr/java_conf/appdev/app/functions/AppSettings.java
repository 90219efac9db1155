package jp.gr.java_conf.appdev.app.functions;

import android.content.Context;

import java.io.File;

import jp.gr.java_conf.appdev.tools.ToolFilePath;

/**
 * Where the saved sites go.
 */
public class AppSettings {
    /** The folder under the app's files folder; res/xml/file_paths.xml shares it. */
    public static final String SAVE_FOLDER = "download";

    private static long sLastFName = 0;

    private final Context mContext;

    public AppSettings( Context context ){
        mContext = context;
    }

    /**
     * @return the app's own folder for saved sites, ending in "/"
     */
    public String getSavePathRoot(){
        String path = new File( mContext.getFilesDir(), SAVE_FOLDER ).getPath() + "/";
        ToolFilePath.makeDir( path );
        return path;
    }

    /**
     * @return a folder name never given before, from the current time in milliseconds, counted up
     * when two are asked for within one millisecond
     */
    public static synchronized String createSavePathFName(){
        sLastFName = Math.max( sLastFName + 1, System.currentTimeMillis() );
        return "site" + sLastFName;
    }
}

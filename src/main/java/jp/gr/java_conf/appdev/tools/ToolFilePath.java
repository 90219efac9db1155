package jp.gr.java_conf.appdev.tools;

import java.io.File;

/**
 * File path helpers.
 */
public class ToolFilePath {

    /**
     * @param path file or folder path
     * @return true when the file or folder exists
     */
    public static boolean isExist( String path ){
        return path != null && new File( path ).exists();
    }

    /**
     * @param str  string
     * @param tail string to end with
     * @return str with tail added when str doesn't end with it
     */
    public static String addStrIfNot( String str, String tail ){
        if( str == null || tail == null || str.endsWith( tail )){
            return str;
        }
        return str + tail;
    }

    /**
     * Makes the folder and the folders above it.
     * @param path folder path
     * @return true when the folder exists after
     */
    public static boolean makeDir( String path ){
        if( path == null ) return false;
        File dir = new File( path );
        dir.mkdirs();
        return dir.isDirectory();
    }

    /**
     * @param path a file or an empty folder
     * @return true when it was deleted
     */
    public static boolean deleteFile( String path ){
        return path != null && new File( path ).delete();
    }

    /**
     * @param path path or URL
     * @return the extension of the last path part ("png" of "a/b.png"), null when it has none
     */
    public static String splitPath_ext( String path ){
        if( path == null ) return null;
        String name = path.substring( path.lastIndexOf( '/' ) + 1 );
        int pos = name.lastIndexOf( '.' );
        if( pos < 0 || pos == name.length() - 1 ){
            return null;
        }
        return name.substring( pos + 1 );
    }
}

package jp.gr.java_conf.appdev.tools;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers: sizes, resources, toasts, folders.
 */
public class Tools {

    /**
     * @param size bytes
     * @return the size for a person to read, such as "512 B", "1.5 KB" or "2.0 MB"
     */
    public static String getDiskSizeString( long size ){
        if( size < 1024 ){
            return size + " B";
        }
        String[] units = { "KB", "MB", "GB", "TB" };
        double value = size;
        int i = -1;
        do {
            value /= 1024;
            i++;
        } while( value >= 1024 && i < units.length - 1 );
        return String.format( Locale.US, "%.1f %s", value, units[i] );
    }

    public static String getResString( int id, Context context ){
        return context.getString( id );
    }

    public static void showToast( int id, Context context ){
        Toast.makeText( context, id, Toast.LENGTH_SHORT ).show();
    }

    /**
     * Deletes everything in the folder, sub-folders too, so that the folder itself can then be
     * deleted. A folder that isn't there is left alone.
     * @param path folder path
     */
    public static void deleteFilesInFolder( String path ){
        File[] files = path == null ? null : new File( path ).listFiles();
        if( files == null ) return;
        for( File file : files ){
            if( file.isDirectory() ){
                deleteFilesInFolder( file.getPath() );
            }
            file.delete();
        }
    }
}

package jp.gr.java_conf.appdev.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Binary file writing: openData, writeByte, closeData.
 */
public class ToolFileInOut {
    private boolean mAbsPath = false;
    private FileOutputStream mOut = null;

    /**
     * @param flag true: paths are absolute; false: they are under the app's files folder
     */
    public void setAbsPath( boolean flag ){ mAbsPath = flag; }

    /**
     * @param path    file path
     * @param append  true to add to the end of the file
     * @param context the app, for paths that are not absolute
     * @return true when the file is open for writing
     */
    public boolean openData( String path, boolean append, Context context ){
        closeData();
        try {
            File file = mAbsPath ? new File( path ) : new File( context.getFilesDir(), path );
            mOut = new FileOutputStream( file, append );
        } catch( Exception e ){
            ToolDbg.logout( "openData " + path + " " + e );
        }
        return mOut != null;
    }

    public boolean writeByte( byte[] data ){
        try {
            mOut.write( data );
            return true;
        } catch( Exception e ){
            ToolDbg.logout( "writeByte " + e );
            return false;
        }
    }

    public void closeData(){
        if( mOut != null ){
            try { mOut.close(); } catch( Exception e ){ }
            mOut = null;
        }
    }
}

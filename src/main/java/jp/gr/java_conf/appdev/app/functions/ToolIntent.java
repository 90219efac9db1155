package jp.gr.java_conf.appdev.app.functions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import jp.gr.java_conf.appdev.tools.ToolDbg;
import jp.gr.java_conf.appdev.tools.ToolFilePath;

public class ToolIntent {

    /**
     * Opens the file with another app: an ACTION_VIEW intent of the file's MIME type, on a
     * content:// URI of the FileProvider that the manifest declares.
     * @param context the activity
     * @param path    file path, under AppSettings.getSavePathRoot()
     * @return true when an app was started
     */
    public static boolean executeFile( Context context, String path ){
        try {
            String ext = ToolFilePath.splitPath_ext( path );
            String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension( ext.toLowerCase());
            Uri uri = FileProvider.getUriForFile( context, context.getPackageName() + ".fileprovider", new File( path ));
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setDataAndType( uri, mime == null ? "*/*" : mime );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            context.startActivity( intent );
            return true;
        } catch( ActivityNotFoundException | IllegalArgumentException e ){
            ToolDbg.logout( "executeFile " + path + " " + e );
            return false;
        }
    }
}

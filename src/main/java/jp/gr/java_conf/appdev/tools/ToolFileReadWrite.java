package jp.gr.java_conf.appdev.tools;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text file writing.
 */
public class ToolFileReadWrite {

    public static boolean saveString( String text, String path ){
        return saveString( text, path, null );
    }

    /**
     * @param text    text to write
     * @param path    file path
     * @param charset charset name, null for UTF-8
     * @return true when the file was written
     */
    public static boolean saveString( String text, String path, String charset ){
        if( text == null || path == null ) return false;
        try( OutputStream out = new FileOutputStream( path )){
            out.write( text.getBytes( charset == null ? StandardCharsets.UTF_8 : Charset.forName( charset )));
            return true;
        } catch( Exception e ){
            ToolDbg.logout( "saveString " + path + " " + e );
            return false;
        }
    }
}

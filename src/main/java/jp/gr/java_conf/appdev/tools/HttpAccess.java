package jp.gr.java_conf.appdev.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP GET over java.net.HttpURLConnection.
 */
public class HttpAccess {
    /** Logs each access when true. */
    public static boolean mFlagLog = false;

    private static final int TIMEOUT_MS = 15000;

    private String mUserAgent = null;

    public void setUserAgent( String userAgent ){ mUserAgent = userAgent; }

    /**
     * @param url URL
     * @return the body, or null on failure or an answer that is not 2xx
     */
    public byte[] getUrlData( String url ){
        HttpURLConnection con = null;
        try {
            con = open( url, mUserAgent );
            int code = con.getResponseCode();
            if( mFlagLog ) ToolDbg.logout( "GET " + url + " -> " + code );
            if( code / 100 != 2 ) return null;
            try( InputStream in = con.getInputStream()){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for( int n; ( n = in.read( buf )) > 0; ){
                    out.write( buf, 0, n );
                }
                return out.toByteArray();
            }
        } catch( Exception e ){
            if( mFlagLog ) ToolDbg.logout( "GET " + url + " -> " + e );
            return null;
        } finally {
            if( con != null ) con.disconnect();
        }
    }

    /**
     * @return the body as text, or null
     */
    public String getUrlString( String url ){
        byte[] data = getUrlData( url );
        return data == null ? null : urlDataToString( data );
    }

    /**
     * @param url  URL
     * @param path file to write
     * @return the bytes written to path; 0 or less on failure
     */
    public int downloadUrlData( String url, String path ){
        byte[] data = getUrlData( url );
        if( data == null ) return -1;
        ToolFileInOut file = new ToolFileInOut();
        file.setAbsPath( true );
        boolean written = false;
        if( file.openData( path, false, null )){
            written = file.writeByte( data );
            file.closeData();
        }
        return written ? data.length : -1;
    }

    /**
     * @param data body
     * @return the body decoded as UTF-8
     */
    public static String urlDataToString( byte[] data ){
        return data == null ? null : new String( data, StandardCharsets.UTF_8 );
    }

    /**
     * @param url URL
     * @return true when the URL answers with 2xx
     */
    public static boolean connectCheck( String url ){
        HttpURLConnection con = null;
        try {
            con = open( url, null );
            return con.getResponseCode() / 100 == 2;
        } catch( Exception e ){
            return false;
        } finally {
            if( con != null ) con.disconnect();
        }
    }

    private static HttpURLConnection open( String url, String userAgent ) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL( url ).openConnection();
        con.setConnectTimeout( TIMEOUT_MS );
        con.setReadTimeout( TIMEOUT_MS );
        con.setInstanceFollowRedirects( true );
        if( userAgent != null ) con.setRequestProperty( "User-Agent", userAgent );
        return con;
    }
}

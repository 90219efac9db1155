/*
 * Serves fixed byte bodies over HTTP on a loopback port that the system picks, so tests can
 * download pages without the network. put fills the path-to-body map that the single handler reads
 * on each request, and url builds addresses from the port the server is bound to. A request whose
 * path equals mHeldPath makes its handler wait on release for up to ten seconds, so a test can
 * catch a download in flight and then count release down to let it finish. close stops the server
 * without waiting.
 */
package jp.gr.java_conf.appdev.app.functions;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A small web site on 127.0.0.1 for the tests: the files put in it, 404 for any other path.
 * A request for the held path waits until release counts down.
 */
public class TestSite implements AutoCloseable {
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /**
     * Set from the test thread and read by the handler on the server's thread, hence volatile;
     * null holds no path.
     */
    public volatile String mHeldPath = null;
    /**
     * Once counted down, it lets the held request through, and any later one as well.
     */
    public final CountDownLatch release = new CountDownLatch( 1 );

    public TestSite() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        mServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        mServer.createContext( "/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // Only the held path waits; after ten seconds or an interrupt it is answered
                // anyway.
                if( path.equals( mHeldPath )) release.await( 10, TimeUnit.SECONDS );
            } catch( InterruptedException e ){
                Thread.currentThread().interrupt();
            }
            byte[] body = mFiles.get( path );
            if( body == null ){
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders( 404, -1 );
            } else {
                exchange.sendResponseHeaders( 200, body.length );
                try( OutputStream out = exchange.getResponseBody()){
                    out.write( body );
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    public TestSite put( String path, byte[] body ){
        mFiles.put( path, body );
        return this;
    }

    public TestSite put( String path, String body ){
        return put( path, body.getBytes( StandardCharsets.UTF_8 ));
    }

    public String url( String path ){
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close(){
        mServer.stop( 0 );
    }
}

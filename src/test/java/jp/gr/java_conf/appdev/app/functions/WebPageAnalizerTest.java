/*
 * Tests WebPageAnalizer against a TestSite whose index page links a stylesheet, a script, an
 * image, a second page under sub/ and a page on another host. Most tests call start on a page URL
 * and inspect the folder it saved into: which files were written, and whether the references that
 * the references regex pulls out of the saved text name those local files. Other tests cover the
 * title, page charsets, the null result on failure, replacing a given folder, and the helpers
 * convertFullUrl and getUrlType. JUnit builds a new instance for each test, so each test gets a
 * fresh site and analizer, and tearDown stops the site.
 */
package jp.gr.java_conf.appdev.app.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebPageAnalizerTest {
    /**
     * Two different byte contents, so a saved image can be matched to the file it was taken from.
     */
    static final byte[] LOGO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    static final byte[] BACKGROUND = { (byte) 0x89, 'P', 'N', 'G', 9, 8 };
    /**
     * A link to another host; the test expects it to stay unchanged in the saved page.
     */
    static final String OTHER_HOST = "http://example.invalid/other.html";

    private final TestSite mSite;
    private final WebPageAnalizer mAnalizer = new WebPageAnalizer( new AppSettings( RuntimeEnvironment.getApplication()));

    public WebPageAnalizerTest() throws Exception {
        mSite = new TestSite()
            .put( "/index.html", "<html><head><title>&nbsp;Top page</title>"
                    + "<link rel=\"stylesheet\" href=\"style.css\"><script src='app.js'></script></head>"
                    + "<body><img src=\"logo.png\"><a href=\"sub/page2.html\">next</a>"
                    + "<a href=\"" + OTHER_HOST + "\">other</a></body></html>" )
            .put( "/style.css", "body { background: url(\"bg.png\"); }" )
            .put( "/app.js", "var a = 1;" )
            .put( "/logo.png", LOGO )
            .put( "/bg.png", BACKGROUND )
            .put( "/sub/page2.html", "<html><body><img src=\"../logo.png\"><a href=\"../index.html\">back</a></body></html>" );
    }

    @After
    public void tearDown(){
        mSite.close();
    }

    static String read( File file ) throws Exception {
        return new String( Files.readAllBytes( file.toPath()), StandardCharsets.UTF_8 );
    }

    /** The quoted src and href values and the url() values of the text */
    static Set<String> references( String text ){
        Set<String> refs = new TreeSet<>();
        // Group 1 holds a quoted src or href value, and group 2 holds everything inside url( ),
        // quotes included, so a url() reference only equals a file name when it is written without
        // quotes.
        Matcher m = Pattern.compile( "(?:src|href)=[\"']([^\"']*)[\"']|url\\(([^)]*)\\)" ).matcher( text );
        while( m.find()) refs.add( m.group( 1 ) != null ? m.group( 1 ) : m.group( 2 ));
        return refs;
    }

    @Test
    public void savesSiteWithEveryReferenceOnLocalCopies() throws Exception {
        // Depth 2, so the second page linked from the index is fetched and saved too.
        mAnalizer.setLinkLevelMax( 2 );
        String index = mAnalizer.start( mSite.url( "/index.html" ), null );

        File folder = new File( index ).getParentFile();
        assertEquals( "index.html", new File( index ).getName());
        // index, stylesheet, its image, script, logo, second page; its "../logo.png" is the same logo
        File[] files = folder.listFiles();
        assertEquals( 6, files.length );
        long size = 0;
        Set<String> names = new TreeSet<>();
        for( File file : files ){
            size += file.length();
            names.add( file.getName());
        }
        // The reported download size must equal the sum of the saved file sizes.
        assertEquals( size, mAnalizer.getDownloadSize());
        // The leading &nbsp; in the source title is expected to be dropped.
        assertEquals( "Top page", mAnalizer.getTitle());

        String indexText = read( new File( index ));
        Set<String> refs = references( indexText );
        // Once the other-host link is taken out, the four left (stylesheet, script, logo, second
        // page) must each equal a saved file name, so they were rewritten to local names.
        assertTrue( refs.remove( OTHER_HOST ));
        assertEquals( 4, refs.size());
        assertTrue( names.containsAll( refs ));

        for( File file : files ){
            String name = file.getName();
            if( name.endsWith( ".css" )){
                String css = read( file );
                Set<String> cssRefs = references( css );
                assertEquals( 1, cssRefs.size());
                // The stylesheet's one reference names the saved copy of bg.png.
                assertArrayEquals( BACKGROUND, Files.readAllBytes( new File( folder, cssRefs.iterator().next()).toPath()));
            } else if( name.endsWith( ".html" ) && !name.equals( "index.html" )){
                // the second page: its "../" links lead to the saved index and the saved logo
                Set<String> pageRefs = references( read( file ));
                assertTrue( pageRefs.contains( "index.html" ));
                assertTrue( names.containsAll( pageRefs ));
                for( String ref : pageRefs ){
                    // "../logo.png" on the second page must lead to the same logo file that the
                    // index uses.
                    if( ref.endsWith( ".png" )) assertArrayEquals( LOGO, Files.readAllBytes( new File( folder, ref ).toPath()));
                }
            }
        }
    }

    @Test
    public void depthOneSavesThePageAloneAndLeavesTheLinkToTheSecondPage() throws Exception {
        // No depth is set here, and five files are expected: page, stylesheet, its image, script
        // and logo; the link to the second page keeps its original relative form.
        String index = mAnalizer.start( mSite.url( "/index.html" ), null );
        File[] files = new File( index ).getParentFile().listFiles();
        assertEquals( 5, files.length );
        assertTrue( references( read( new File( index ))).contains( "sub/page2.html" ));
    }

    @Test
    public void failuresGiveNull() throws Exception {
        // A 404 gives null, and after close the connection fails, which also gives null.
        assertNull( mAnalizer.start( mSite.url( "/missing.html" ), null ));
        String url = mSite.url( "/index.html" );
        mSite.close();
        assertNull( mAnalizer.start( url, null ));
    }

    @Test
    public void nextRunReplacesTheFolderItIsGiven() throws Exception {
        String first = mAnalizer.start( mSite.url( "/index.html" ), null );
        // The first run's folder is passed to the second run, which must delete it and save into a
        // different place, so the two index paths differ.
        String firstFolder = mAnalizer.getSavePath();
        String second = mAnalizer.start( mSite.url( "/index.html" ), firstFolder );
        assertFalse( new File( firstFolder ).exists());
        assertFalse( first.equals( second ));
        assertTrue( new File( second ).exists());
    }

    @Test
    public void charsetOfThePageDecodesItsTitleAndIsKeptInTheSavedFile() throws Exception {
        // The page declares Shift_JIS in a meta tag and uses an upper-case TITLE tag.
        Charset sjis = Charset.forName( "Shift_JIS" );
        String page = "<html><head><meta charset=\"Shift_JIS\"><TITLE>日本語のページ</TITLE></head><body>本文</body></html>";
        mSite.put( "/sjis.html", page.getBytes( sjis ));
        String index = mAnalizer.start( mSite.url( "/sjis.html" ), null );
        assertEquals( "日本語のページ", mAnalizer.getTitle());
        // The saved bytes decode with Shift_JIS back to the exact page, so the file keeps the
        // page's own charset.
        assertEquals( page, new String( Files.readAllBytes( new File( index ).toPath()), sjis ));
    }

    @Test
    public void charsetWithoutQuotesOrAtTheEndOfThePageIsRead() throws Exception {
        // charset without quotes, followed by a newline; end.html stops right after
        // "charset=UTF-8" with no closing tag, and start must still return a path.
        String page = "<html><head><meta charset=Shift_JIS>\n<title>日本語のページ</title></head><body>本文 です</body></html>";
        mSite.put( "/bare.html", page.getBytes( Charset.forName( "Shift_JIS" )))
             .put( "/end.html", "<html><body>charset=UTF-8" );
        assertNotNull( mAnalizer.start( mSite.url( "/bare.html" ), null ));
        assertEquals( "日本語のページ", mAnalizer.getTitle());
        assertNotNull( mAnalizer.start( mSite.url( "/end.html" ), null ));
    }

    @Test
    public void stylesheetInAFolderAndApostrophesInTheTextKeepEveryReference() throws Exception {
        byte[] cssBackground = { 1, 2 };
        byte[] cssTitle = { 3, 4 };
        // The apostrophes in the body text must leave both references, the stylesheet and the
        // logo, readable.
        mSite.put( "/folder.html", "<html><head><link rel=\"stylesheet\" href=\"css/site.css\"></head>"
                    + "<body><p>Bob's page</p><img src=\"logo.png\"><p>It's here</p></body></html>" )
             .put( "/css/site.css", "p { background: url(bg.png); } h1 { background: url(\"title.png\"); }" )
             .put( "/css/bg.png", cssBackground )
             .put( "/css/title.png", cssTitle );
        String index = mAnalizer.start( mSite.url( "/folder.html" ), null );
        File folder = new File( index ).getParentFile();
        Set<String> names = new TreeSet<>( Arrays.asList( folder.list()));
        // the page, its stylesheet, the logo and the stylesheet's two images
        assertEquals( 5, names.size());
        Set<String> refs = references( read( new File( index )));
        assertEquals( 2, refs.size());
        assertTrue( names.containsAll( refs ));

        for( String ref : refs ){
            if( ref.endsWith( ".css" )){
                // The two url() values are checked in order, first bg.png, then title.png, each
                // used directly as a file name in the folder.
                Matcher m = Pattern.compile( "url\\(([^)]*)\\)" ).matcher( read( new File( folder, ref )));
                assertTrue( m.find());
                assertArrayEquals( cssBackground, Files.readAllBytes( new File( folder, m.group( 1 )).toPath()));
                assertTrue( m.find());
                assertArrayEquals( cssTitle, Files.readAllBytes( new File( folder, m.group( 1 )).toPath()));
            }
        }
    }

    @Test
    public void titleGivenBeforeTheRunIsKept() throws Exception {
        // A title set before the run stays, and is not replaced by the page's own title.
        mAnalizer.setTitle( "Mine" );
        mAnalizer.start( mSite.url( "/index.html" ), null );
        assertEquals( "Mine", mAnalizer.getTitle());
    }

    @Test
    public void relativeUrlsResolveAgainstTheFolder(){
        String folder = "http://host/dir/";
        assertEquals( "http://host/a.html", mAnalizer.convertFullUrl( "../a.html", folder ));
        assertEquals( "http://host/dir/b.html", mAnalizer.convertFullUrl( "b.html", folder ));
        // A base without a trailing slash is still treated as the folder.
        assertEquals( "http://host/dir/b.html", mAnalizer.convertFullUrl( "b.html", "http://host/dir" ));
        assertEquals( "http://host/dir/c.png", mAnalizer.convertFullUrl( "./c.png", folder ));
        assertEquals( "http://host/root.css", mAnalizer.convertFullUrl( "/root.css", folder ));
        // "//" takes the scheme of the base, https here.
        assertEquals( "https://cdn/x.js", mAnalizer.convertFullUrl( "//cdn/x.js", "https://host/dir/" ));
        assertEquals( "http://other/y.html", mAnalizer.convertFullUrl( "http://other/y.html", folder ));
        // Each "../" climbs one folder: from /a/b/ two of them reach the root.
        assertEquals( "http://host/z.html", mAnalizer.convertFullUrl( "../../z.html", "http://host/a/b/" ));
    }

    @Test
    public void urlTypesFollowTheExtension(){
        // The extension check ignores case, as "b.JPEG" shows.
        for( String name : Arrays.asList( "a.jpg", "b.JPEG", "c.gif", "d.png" )){
            assertEquals( name, WebPageAnalizer.CONTENTSTYPE_IMAGE, mAnalizer.getUrlType( name ));
        }
        // A trailing slash and a name with no extension both count as HTML.
        for( String name : Arrays.asList( "a.html", "b.htm", "c.php", "dir/", "page" )){
            assertEquals( name, WebPageAnalizer.CONTENTSTYPE_HTML, mAnalizer.getUrlType( name ));
        }
        assertEquals( WebPageAnalizer.CONTENTSTYPE_CSS, mAnalizer.getUrlType( "s.css" ));
        assertEquals( WebPageAnalizer.CONTENTSTYPE_JS, mAnalizer.getUrlType( "s.js" ));
        assertEquals( WebPageAnalizer.CONTENTSTYPE_OTHER, mAnalizer.getUrlType( "f.pdf" ));
        // An empty name gives UNKNOWN, not HTML.
        assertEquals( WebPageAnalizer.CONTENTSTYPE_UNKNOWN, mAnalizer.getUrlType( "" ));
    }
}

/*
 * Drives MainActivity under Robolectric through its project list: rows, buttons, the add and
 * settings dialogs, the long-press menu, a download run, viewing and opening with another app.
 * Helpers find views by walking the tree under the project-list view, read rows through the list
 * adapter, and idle the main looper after each action so that posted work reaches the screen.
 * Items are seeded by saving a DownloadProjectMgr to the app's project-list file before the
 * activity starts. Results are checked on screen and by loading that file again. Download runs go
 * to a TestSite, and waitTasks polls isExecuting so background work ends before the asserts.
 */
package jp.gr.java_conf.appdev.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.gr.java_conf.appdev.app.functions.AppStatics;
import jp.gr.java_conf.appdev.app.functions.DownloadProjectMgr;
import jp.gr.java_conf.appdev.app.functions.DownloadProjectMgr.DownloadItem;
import jp.gr.java_conf.appdev.app.functions.TestSite;
import jp.gr.java_conf.appdev.app.ui.ViewListItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Depth first, parent before children, so index 0 is the first match in layout order. The
     * children of a ListView are skipped unless ListView itself is sought, so the views inside
     * rows never shift the indexes used by find and click.
     */
    static <T extends View> List<T> findAll( View view, Class<T> type, List<T> found ){
        if( type.isInstance( view )) found.add( type.cast( view ));
        if( view instanceof ViewGroup && !( view instanceof ListView && type != ListView.class )){
            ViewGroup group = (ViewGroup) view;
            for( int i = 0; i < group.getChildCount(); i++ ) findAll( group.getChildAt( i ), type, found );
        }
        return found;
    }

    static <T extends View> T find( MainActivity activity, Class<T> type, int index ){
        // Throws IndexOutOfBoundsException when fewer than index + 1 views of that type exist.
        return findAll( activity.findViewById( AppStatics.VIEWTYPE_PROJECTLIST ), type, new ArrayList<T>()).get( index );
    }

    /** The texts of the rows: title, then status */
    static List<String> rows( MainActivity activity ){
        // Idle first, so queued list updates are in the adapter before it is read.
        shadowOf( Looper.getMainLooper()).idle();
        ListView list = find( activity, ListView.class, 0 );
        List<String> rows = new ArrayList<>();
        for( int i = 0; i < list.getAdapter().getCount(); i++ ){
            // Each row is built afresh from the adapter with no view to reuse, so rows off screen
            // are read too; text 0 is the title and text 1 the status.
            ViewListItem row = (ViewListItem) list.getAdapter().getView( i, null, list );
            rows.add( row.getTextView( 0 ).getText() + "|" + row.getTextView( 1 ).getText());
        }
        return rows;
    }

    static String title( MainActivity activity ){
        return find( activity, TextView.class, 0 ).getText().toString();
    }

    static MainActivity start(){
        // setup takes the activity through creation to a resumed, visible state.
        return Robolectric.buildActivity( MainActivity.class ).setup().get();
    }

    static DownloadProjectMgr savedList(){
        // The same file the app reads: FNAME_PROJECTLIST in the app's files folder.
        return new DownloadProjectMgr( new File(
                RuntimeEnvironment.getApplication().getFilesDir(), AppStatics.FNAME_PROJECTLIST ).getPath());
    }

    /**
     * Adds every URL and saves once; the manager is returned so a caller can change items and save
     * again.
     */
    static DownloadProjectMgr saveItems( String... urls ){
        DownloadProjectMgr mgr = savedList();
        for( String url : urls ) mgr.add( url );
        mgr.save();
        return mgr;
    }

    /** Saves one item as a download run leaves it, with its folder and index.html */
    static DownloadItem saveDownloadedItem() throws Exception {
        DownloadProjectMgr mgr = savedList();
        DownloadItem item = mgr.add( "http://example.com/" );
        // Under the files folder at download/site1/, which is the path the content URI in the
        // open-with test is expected to carry.
        item.mSavePath = RuntimeEnvironment.getApplication().getFilesDir() + "/download/site1/";
        item.mResultFilePath = item.mSavePath + "index.html";
        new File( item.mSavePath ).mkdirs();
        // "<html></html>" is 6 + 7 = 13 bytes, the size set below.
        java.nio.file.Files.write( new File( item.mResultFilePath ).toPath(), "<html></html>".getBytes());
        item.mState = DownloadItem.STATE_COMPLETE;
        item.mTitle = "Example";
        item.mSizeDownloaded = 13;
        mgr.save();
        return item;
    }

    static DownloadItem item( MainActivity activity, int index ){
        return activity.getAppData().getDownloadProjectMgr().get( index );
    }

    /** Lets the running task end and its commands reach the screen */
    static void waitTasks( MainActivity activity ) throws Exception {
        // A do-while idles at least once even when nothing is running, and the last idle after the
        // loop lets the task's final commands update the screen; the wait ends after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf( Looper.getMainLooper()).idle();
            Thread.sleep( 10 );
        } while( activity.getAppData().isExecuting() && System.currentTimeMillis() < end );
        shadowOf( Looper.getMainLooper()).idle();
    }

    static View row( MainActivity activity, int index ){
        shadowOf( Looper.getMainLooper()).idle();
        // getChildAt counts only the rows on screen, so index is the position on screen, equal to
        // the item index while the list is not scrolled.
        return find( activity, ListView.class, 0 ).getChildAt( index );
    }

    static void click( MainActivity activity, String button ){
        for( Button b : findAll( activity.findViewById( AppStatics.VIEWTYPE_PROJECTLIST ), Button.class, new ArrayList<Button>())){
            // Clicks every button whose text matches, not only the first.
            if( b.getText().toString().equals( button )) b.performClick();
        }
        shadowOf( Looper.getMainLooper()).idle();
    }

    static List<EditText> dialogFields(){
        // The EditText fields of the latest dialog, in layout order.
        return findAll( ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
    }

    /** Fills the fields of the open dialog and presses OK */
    static void fillDialog( String... texts ){
        List<EditText> edits = dialogFields();
        // Fields past the given texts keep what they hold.
        for( int i = 0; i < texts.length; i++ ) edits.get( i ).setText( texts[i] );
        ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the menu entry */
    static void menu( MainActivity activity, int index, int entry ){
        ListView list = find( activity, ListView.class, 0 );
        // Calls the long-click listener directly with the row view, passing index as both position
        // and id.
        list.getOnItemLongClickListener().onItemLongClick( list, row( activity, index ), index, index );
        // Menu entries used here: 0 deletes the files, 1 deletes the item, 2 opens its settings, 3
        // opens the page with another app.
        shadowOf( ShadowAlertDialog.getLatestAlertDialog()).clickOnItem( entry );
        shadowOf( Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsSavedItemsAgainAfterRestart(){
        saveItems( "http://example.com/a.html", "https://example.com/b/" );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        MainActivity activity = controller.get();
        // The title reads the count followed by two spaces and "items".
        assertEquals( "2  items", title( activity ));
        // Before a download, a row with no title shows its URL and an empty status.
        assertEquals( List.of( "http://example.com/a.html|", "https://example.com/b/|" ), rows( activity ));
        assertEquals( "start download", button( activity ));
        assertEquals( "add new", find( activity, Button.class, 1 ).getText().toString());
        // Destroying the first activity lets the next one load the items from the saved file.
        controller.pause().stop().destroy();

        MainActivity again = start();
        assertEquals( "2  items", title( again ));
        assertEquals( 2, rows( again ).size());
    }

    @Test
    public void addNewUrlAddsAnEnabledItemThatIsSaved() throws Exception {
        MainActivity activity = start();
        click( activity, "add new" );
        // The add dialog starts with STRING_URL_TOP in its field.
        assertEquals( AppStatics.STRING_URL_TOP, dialogFields().get( 0 ).getText().toString());
        fillDialog( "https://example.com/new.html" );
        waitTasks( activity );
        assertEquals( "1  items", title( activity ));
        assertEquals( List.of( "https://example.com/new.html|" ), rows( activity ));

        DownloadProjectMgr saved = savedList();
        saved.load();
        assertEquals( "https://example.com/new.html", saved.get( 0 ).mUrl );
        assertTrue( saved.get( 0 ).mEnable );
    }

    @Test
    public void wrongUrlsAreRefusedWithAToast(){
        MainActivity activity = start();
        // An empty URL and one with only the scheme both get "Enter a URL"; any other scheme gets
        // the scheme message.
        String[][] cases = {
            { "", "Enter a URL" },
            { "http://", "Enter a URL" },
            { "ftp://example.com/", "A URL starts with http:// or https://" },
        };
        for( String[] c : cases ){
            click( activity, "add new" );
            fillDialog( c[0] );
            assertEquals( c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals( "0  items", title( activity ));
        // No refused URL adds a row or starts a task.
        assertFalse( activity.getAppData().isExecuting());
    }

    @Test
    public void enableCheckBoxIsStoredAndSaved(){
        saveItems( "http://example.com/" );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        // The row's check box; a new item starts enabled.
        CheckBox check = findAll( row( controller.get(), 0 ), CheckBox.class, new ArrayList<CheckBox>()).get( 0 );
        assertTrue( check.isChecked());
        check.performClick();
        // The click changes the item at once, and the activity started afterwards reading false
        // shows the change reached the file.
        assertFalse( item( controller.get(), 0 ).mEnable );
        controller.pause().stop().destroy();
        assertFalse( item( start(), 0 ).mEnable );
    }

    @Test
    public void deleteDownloadedFilesTakesTheRowBackToNotDownloaded() throws Exception {
        DownloadItem saved = saveDownloadedItem();
        MainActivity activity = start();
        // "Example|updated: " is 7 + 1 + 9 = 17 characters; the time after it varies, so it is cut
        // off.
        assertEquals( "Example|updated: ", rows( activity ).get( 0 ).substring( 0, 17 ));
        // Deleting the files removes the folder and resets state, result path and size, leaving
        // the title with an empty status.
        menu( activity, 0, 0 );
        waitTasks( activity );
        assertFalse( new File( saved.mSavePath ).exists());
        DownloadItem item = item( activity, 0 );
        assertEquals( DownloadItem.STATE_NONE, item.mState );
        assertNull( item.mResultFilePath );
        assertEquals( 0, item.mSizeDownloaded );
        assertEquals( List.of( "Example|" ), rows( activity ));
    }

    @Test
    public void deleteItemRemovesItAndItsFiles() throws Exception {
        DownloadItem saved = saveDownloadedItem();
        MainActivity activity = start();
        menu( activity, 0, 1 );
        waitTasks( activity );
        assertFalse( new File( saved.mSavePath ).exists());
        assertEquals( "0  items", title( activity ));
        // A new activity also shows no items, so the removal was saved.
        assertEquals( "0  items", title( start()));
    }

    @Test
    public void itemSettingsEditUrlTitleAndDepthAndRefuseAWrongUrl() throws Exception {
        saveItems( "http://example.com/" );
        MainActivity activity = start();
        menu( activity, 0, 2 );
        // The settings dialog has three fields in this order: URL, title, depth.
        fillDialog( "https://example.org/top.html", "Top", "3" );
        waitTasks( activity );
        assertEquals( List.of( "Top|" ), rows( activity ));
        menu( activity, 0, 2 );
        // Only the URL is changed, to one with no scheme; it is refused, so the item keeps the
        // values saved above.
        fillDialog( "example.org" );
        assertEquals( "A URL starts with http:// or https://", ShadowToast.getTextOfLatestToast());

        DownloadItem item = item( start(), 0 );
        assertEquals( "https://example.org/top.html", item.mUrl );
        assertEquals( "Top", item.mTitle );
        assertEquals( 3, item.mLinkLevel );
    }

    static String button( MainActivity activity ){
        return find( activity, Button.class, 0 ).getText().toString();
    }

    @Test
    public void downloadRunSavesTheEnabledItemsAndSkipsTheDisabled() throws Exception {
        try( TestSite site = new TestSite().put( "/good.html", "<html><head><title>Good</title></head><body>ok</body></html>" )){
            // Three items: a page that exists, one that gets a 404, and the first page again with
            // a fragment, disabled below.
            DownloadProjectMgr mgr = saveItems( site.url( "/good.html" ), site.url( "/gone.html" ), site.url( "/good.html#off" ));
            // Disabled and saved again before the activity starts, so the run reads it as
            // disabled.
            mgr.get( 2 ).mEnable = false;
            mgr.save();
            MainActivity activity = start();
            click( activity, "start download" );
            waitTasks( activity );

            DownloadItem good = item( activity, 0 );
            assertEquals( DownloadItem.STATE_COMPLETE, good.mState );
            assertEquals( "Good", good.mTitle );
            assertTrue( new File( good.mResultFilePath ).exists());
            assertEquals( new File( good.mResultFilePath ).length(), good.mSizeDownloaded );
            assertEquals( DownloadItem.STATE_FAIL, item( activity, 1 ).mState );
            // The disabled item is left untouched: state NONE and no save folder.
            assertEquals( DownloadItem.STATE_NONE, item( activity, 2 ).mState );
            assertNull( item( activity, 2 ).mSavePath );

            List<String> rows = rows( activity );
            // A complete row shows the update time and the size; this page is small enough for a
            // plain byte count.
            assertTrue( rows.get( 0 ), rows.get( 0 ).matches( "Good\\|updated: .+  size: " + good.mSizeDownloaded + " B" ));
            assertEquals( site.url( "/gone.html" ) + "|download failed", rows.get( 1 ));
            assertEquals( site.url( "/good.html#off" ) + "|", rows.get( 2 ));
            // The button shows "start download" again when the run is over.
            assertEquals( "start download", button( activity ));

            DownloadProjectMgr saved = savedList();
            saved.load();
            assertEquals( good.mResultFilePath, saved.get( 0 ).mResultFilePath );
        }
    }

    @Test
    public void stopPressedDuringARunEndsIt() throws Exception {
        try( TestSite site = new TestSite().put( "/slow.html", "<html><body>slow</body></html>" )){
            // Holds the request, so the item stays downloading until release is counted down.
            site.mHeldPath = "/slow.html";
            saveItems( site.url( "/slow.html" ));
            MainActivity activity = start();
            click( activity, "start download" );
            // The button turns to stop as soon as the run starts.
            assertEquals( "stop download", button( activity ));
            long end = System.currentTimeMillis() + 10000;
            // Polls the item's state directly for up to ten seconds, without idling the looper.
            while( item( activity, 0 ).mState != DownloadItem.STATE_DOWNLOADING && System.currentTimeMillis() < end ){
                Thread.sleep( 10 );
            }
            assertEquals( site.url( "/slow.html" ) + "|downloading", rows( activity ).get( 0 ));

            // Stop is pressed while the request is still held; then the request is let through,
            // and the item must end STOPPED, not COMPLETE.
            click( activity, "stop download" );
            site.release.countDown();
            waitTasks( activity );
            assertEquals( DownloadItem.STATE_STOPPED, item( activity, 0 ).mState );
            assertEquals( "start download", button( activity ));
        }
    }

    @Test
    public void tapOnADownloadedRowShowsTheSavedPageAndBackClosesIt() throws Exception {
        DownloadItem saved = saveDownloadedItem();
        MainActivity activity = start();
        ListView list = find( activity, ListView.class, 0 );
        list.performItemClick( row( activity, 0 ), 0, 0 );
        shadowOf( Looper.getMainLooper()).idle();
        WebView web = activity.findViewById( AppStatics.ID_APPWEBVIEW );
        assertEquals( "file://" + saved.mResultFilePath, shadowOf( web ).getLastLoadedUrl());
        assertEquals( ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height );

        // A back press, down then up, removes the web view and leaves the activity running.
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ));
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ));
        assertNull( activity.findViewById( AppStatics.ID_APPWEBVIEW ));
        assertFalse( activity.isFinishing());

        // Once the file is gone, a tap opens no web view.
        new File( saved.mResultFilePath ).delete();
        list.performItemClick( row( activity, 0 ), 0, 0 );
        shadowOf( Looper.getMainLooper()).idle();
        assertNull( activity.findViewById( AppStatics.ID_APPWEBVIEW ));
    }

    @Test
    public void openWithAnotherAppSendsTheContentUriOrAToastForAMissingFile() throws Exception {
        DownloadItem saved = saveDownloadedItem();
        MainActivity activity = start();
        menu( activity, 0, 3 );
        Intent intent = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, intent.getAction());
        // ACTION_VIEW with a content URI from the app's file provider, whose path is
        // download/site1/index.html as set in saveDownloadedItem.
        assertEquals( "content://jp.gr.java_conf.appdev.app.htmldownload.fileprovider/download/site1/index.html",
                intent.getData().toString());
        assertEquals( "text/html", intent.getType());
        assertTrue(( intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION ) != 0 );

        // With the file gone, entry 3 starts no activity and shows a toast instead.
        new File( saved.mResultFilePath ).delete();
        menu( activity, 0, 3 );
        assertNull( shadowOf( activity ).getNextStartedActivity());
        assertEquals( "The downloaded HTML could not be opened", ShadowToast.getTextOfLatestToast());
    }
}

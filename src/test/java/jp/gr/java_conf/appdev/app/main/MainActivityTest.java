package jp.gr.java_conf.appdev.app.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import jp.gr.java_conf.appdev.app.functions.AppStatics;
import jp.gr.java_conf.appdev.app.functions.DownloadProjectMgr;
import jp.gr.java_conf.appdev.app.ui.ViewListItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static <T extends View> List<T> findAll( View view, Class<T> type, List<T> found ){
        if( type.isInstance( view )) found.add( type.cast( view ));
        if( view instanceof ViewGroup && !( view instanceof ListView && type != ListView.class )){
            ViewGroup group = (ViewGroup) view;
            for( int i = 0; i < group.getChildCount(); i++ ) findAll( group.getChildAt( i ), type, found );
        }
        return found;
    }

    static <T extends View> T find( MainActivity activity, Class<T> type, int index ){
        return findAll( activity.findViewById( AppStatics.VIEWTYPE_PROJECTLIST ), type, new ArrayList<T>()).get( index );
    }

    /** The texts of the rows: title, then status */
    static List<String> rows( MainActivity activity ){
        shadowOf( Looper.getMainLooper()).idle();
        ListView list = find( activity, ListView.class, 0 );
        List<String> rows = new ArrayList<>();
        for( int i = 0; i < list.getAdapter().getCount(); i++ ){
            ViewListItem row = (ViewListItem) list.getAdapter().getView( i, null, list );
            rows.add( row.getTextView( 0 ).getText() + "|" + row.getTextView( 1 ).getText());
        }
        return rows;
    }

    static String title( MainActivity activity ){
        return find( activity, TextView.class, 0 ).getText().toString();
    }

    static MainActivity start(){
        return Robolectric.buildActivity( MainActivity.class ).setup().get();
    }

    static void saveItems( String... urls ){
        DownloadProjectMgr mgr = new DownloadProjectMgr( new File(
                RuntimeEnvironment.getApplication().getFilesDir(), AppStatics.FNAME_PROJECTLIST ).getPath());
        for( String url : urls ) mgr.add( url );
        mgr.save();
    }

    @Test
    public void startShowsSavedItemsAgainAfterRestart(){
        saveItems( "http://example.com/a.html", "https://example.com/b/" );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        MainActivity activity = controller.get();
        assertEquals( "2  items", title( activity ));
        assertEquals( List.of( "http://example.com/a.html|", "https://example.com/b/|" ), rows( activity ));
        assertEquals( "start download", find( activity, Button.class, 0 ).getText().toString());
        assertEquals( "add new", find( activity, Button.class, 1 ).getText().toString());
        controller.pause().stop().destroy();

        MainActivity again = start();
        assertEquals( "2  items", title( again ));
        assertEquals( 2, rows( again ).size());
    }
}

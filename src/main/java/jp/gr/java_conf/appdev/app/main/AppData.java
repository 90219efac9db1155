package jp.gr.java_conf.appdev.app.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import jp.gr.java_conf.appdev.app.functions.AdMgr;
import jp.gr.java_conf.appdev.app.functions.AppSettings;
import jp.gr.java_conf.appdev.app.functions.AppStatics;
import jp.gr.java_conf.appdev.app.functions.AppThreadFuncMgr;
import jp.gr.java_conf.appdev.app.functions.DownloadProjectMgr;
import jp.gr.java_conf.appdev.app.functions.DownloadProjectMgr.DownloadItem;
import jp.gr.java_conf.appdev.app.htmldownload.R;
import jp.gr.java_conf.appdev.tools.Tools;

/**
 * The app's state and managers, shared by MainActivity and its views. Commands sent here reach
 * MainActivity.onCommand on the main thread.
 */
public class AppData {
    private final MainActivity          mMainActivity;
    private final AppSettings           mAppSettings;
    private final DownloadProjectMgr    mDownloadProjectMgr;
    private final AppThreadFuncMgr      mAppThreadFuncMgr;
    private final AdMgr                 mAdMgr;
    private final Handler               mHandler;

    public AppData( final MainActivity mainActivity ){
        mMainActivity = mainActivity;
        mAppSettings = new AppSettings( mainActivity );
        mDownloadProjectMgr = new DownloadProjectMgr(
                new File( mainActivity.getFilesDir(), AppStatics.FNAME_PROJECTLIST ).getPath());
        mAppThreadFuncMgr = new AppThreadFuncMgr( this );
        mAdMgr = new AdMgr();
        mHandler = new Handler( Looper.getMainLooper(), new Handler.Callback(){
            @Override
            public boolean handleMessage( Message msg ){
                mainActivity.onCommand( msg.what, msg.arg1, msg.arg2, (String) msg.obj );
                return true;
            }
        });
    }

    public MainActivity getMainActivity(){ return mMainActivity; }
    public AppSettings getAppSettings(){ return mAppSettings; }
    public DownloadProjectMgr getDownloadProjectMgr(){ return mDownloadProjectMgr; }
    public AppThreadFuncMgr getAppThreadFuncMgr(){ return mAppThreadFuncMgr; }
    public AdMgr getAdMgr(){ return mAdMgr; }

    public float getScaledDensity(){
        return mMainActivity.getResources().getDisplayMetrics().scaledDensity;
    }

    public String getString( int id ){ return mMainActivity.getString( id ); }

    /**
     * @return true while a task of the AppThreadFuncMgr runs
     */
    public boolean isExecuting(){ return mAppThreadFuncMgr.isExecuting(); }

    public void sendCommand( int command ){
        sendCommand( command, 0, 0 );
    }

    public void sendCommand( int command, int arg1, int arg2 ){
        sendCommand( command, arg1, arg2, null, 0 );
    }

    /**
     * Posts a command (AppStatics.COMMAND_*) to MainActivity; callable from any thread.
     * @param option not read by any command
     */
    public void sendCommand( int command, int arg1, int arg2, String str, int option ){
        mHandler.sendMessage( mHandler.obtainMessage( command, arg1, arg2, str ));
    }

    /**
     * @param url URL typed by the user
     * @return 0 when the URL can be added, else the string id of the reason it can't
     */
    public static int checkUrl( String url ){
        if( url.isEmpty() || url.equals( AppStatics.STRING_URL_TOP ) || url.equals( AppStatics.STRING_URL_TOP_S )){
            return R.string.msg_error_url_empty;
        }
        if( !url.startsWith( AppStatics.STRING_URL_TOP ) && !url.startsWith( AppStatics.STRING_URL_TOP_S )){
            return R.string.msg_error_url_scheme;
        }
        return 0;
    }

    /**
     * The dialog of an item's URL, title and link depth; OK stores them and saves the list.
     * @param item the item, or null for the dialog of a new URL, which has the URL field alone and
     *             adds an enabled item at the end of the list
     */
    public void showUrlProperty( final DownloadItem item ){
        LinearLayout layout = new LinearLayout( mMainActivity );
        layout.setOrientation( LinearLayout.VERTICAL );
        final EditText editUrl = addEditText( layout, R.string.text_url,
                item == null ? AppStatics.STRING_URL_TOP : item.mUrl,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI );
        final EditText editTitle = item == null ? null
                : addEditText( layout, R.string.text_title, item.mTitle, InputType.TYPE_CLASS_TEXT );
        final EditText editLevel = item == null ? null
                : addEditText( layout, R.string.text_linklevel, "" + item.mLinkLevel, InputType.TYPE_CLASS_NUMBER );

        new AlertDialog.Builder( mMainActivity )
            .setTitle( item == null ? R.string.text_addnew : R.string.text_item_settig )
            .setView( layout )
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick( DialogInterface dialog, int which ){
                    String url = editUrl.getText().toString().trim();
                    int error = checkUrl( url );
                    if( error != 0 ){
                        Tools.showToast( error, mMainActivity );
                        return;
                    }
                    if( item == null ){
                        mDownloadProjectMgr.add( url );
                    } else {
                        item.mUrl = url;
                        item.mTitle = editTitle.getText().toString().trim();
                        try {
                            item.mLinkLevel = Math.max( 1, Integer.parseInt( editLevel.getText().toString()));
                        } catch( NumberFormatException e ){
                            // an empty field keeps the depth
                        }
                    }
                    sendCommand( AppStatics.COMMAND_INVALIDATE_PROJECTLIST );
                    mAppThreadFuncMgr.start( AppStatics.APPTHREADFUNC_SERIALIZE_PROJECT, 0, 0, 0 );
                }
            })
            .setNegativeButton( android.R.string.cancel, null )
            .show();
    }

    private EditText addEditText( LinearLayout layout, int hint, String text, int inputType ){
        EditText edit = new EditText( mMainActivity );
        edit.setHint( hint );
        edit.setInputType( inputType );
        edit.setText( text );
        layout.addView( edit );
        return edit;
    }
}

/*
 * Builds the screen from AppData and the item list view, and carries out the commands that AppData
 * posts on the main thread. onCreate loads the saved list before the list view is built, and
 * onPause writes it back. A saved page opens in a WebView laid over the list. Back closes that
 * view first and leaves the activity only when none is open. Download commands go to
 * AppThreadFuncMgr, whose start and end notices switch the list's controls and refresh it.
 */
package jp.gr.java_conf.appdev.app.main;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;

import jp.gr.java_conf.appdev.app.functions.AppStatics;
import jp.gr.java_conf.appdev.app.ui.View_ProjectList;

/**
 * The launcher activity: the list of download items, and the viewer of a saved page over it.
 */
public class MainActivity extends Activity {
    private AppData             mAppData = null;
    private FrameLayout         mRootView = null;
    private View_ProjectList    mViewProjectList = null;
    private WebView             mWebView = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        mAppData = new AppData( this );
        // Loaded before the list view is built, so the first list shows the saved items.
        mAppData.getDownloadProjectMgr().load();

        mViewProjectList = new View_ProjectList( this, AppStatics.VIEWTYPE_PROJECTLIST, mAppData );
        mViewProjectList.initCtrl();
        mRootView = new FrameLayout( this );
        mRootView.addView( mViewProjectList );
        setContentView( mRootView );
    }

    @Override
    protected void onPause(){
        super.onPause();
        // the enable flags are changed in place by the list
        mAppData.getDownloadProjectMgr().save();
    }

    @Override
    public void onBackPressed(){
        if( mWebView != null ){
            mRootView.removeView( mWebView );
            // Destroyed as well as removed, and the field is cleared so the next showWebView call
            // can open a page.
            mWebView.destroy();
            mWebView = null;
        } else {
            super.onBackPressed();
        }
    }

    public AppData getAppData(){ return mAppData; }

    /**
     * Handles the commands that AppData.sendCommand posts.
     */
    void onCommand( int command, int arg1, int arg2, String str ){
        switch( command ){
            case AppStatics.COMMAND_ADD_NEW_URL:
                mAppData.showUrlProperty( null );
                break;
            case AppStatics.COMMAND_DOWNLOAD_STARTSTOP:
                if( mAppData.isExecuting() ){
                    mAppData.getAppThreadFuncMgr().stop();
                } else {
                    // arg1 serves as both the first and the last item, so one row downloads; -1
                    // means all items.
                    mAppData.getAppThreadFuncMgr().start( AppStatics.APPTHREADFUNC_DOWNLOAD, 0, arg1, arg1 );
                }
                break;
            case AppStatics.COMMAND_APPTHREADFUNC:
                mViewProjectList.updateCtrlState( true );
                break;
            case AppStatics.COMMAND_APPTHREADFUNC_ENDNOTIFY:
                mViewProjectList.updateCtrlState( false );
                mViewProjectList.updateList();
                break;
            case AppStatics.COMMAND_INVALIDATE_PROJECTLIST:
                mViewProjectList.invalidateList();
                break;
            case AppStatics.COMMAND_SHOW_APPWEBVIEW:
                showWebView( str );
                break;
            default:
                break;
        }
    }

    private void showWebView( String path ){
        // A second request while a page is open is ignored.
        if( mWebView != null ) return;
        mWebView = new WebView( this );
        mWebView.setId( AppStatics.ID_APPWEBVIEW );
        mWebView.getSettings().setAllowFileAccess( true );
        // A plain WebViewClient keeps link taps inside this view.
        mWebView.setWebViewClient( new WebViewClient());
        mWebView.loadUrl( Uri.fromFile( new File( path )).toString());
        mRootView.addView( mWebView, new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));
    }
}

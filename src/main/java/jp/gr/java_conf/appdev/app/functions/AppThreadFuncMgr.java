/*
 * Runs one list task at a time on a new thread and reports it to the UI through
 * AppData.sendCommand. start() claims the single running slot, makes a fresh WebPageAnalizer,
 * posts the start command and launches a thread that runs execute(). That thread always clears the
 * slot and posts the end command, even if the task throws. execute() picks the task, then saves
 * the list with DownloadProjectMgr.save(). stop() only raises the stop request on the current
 * analyzer, which the download loop checks before each item and after each page run.
 */
package jp.gr.java_conf.appdev.app.functions;

import jp.gr.java_conf.appdev.app.functions.DownloadProjectMgr.DownloadItem;
import jp.gr.java_conf.appdev.app.main.AppData;

/**
 * Runs one task (AppStatics.APPTHREADFUNC_*) at a time in the background. It posts
 * COMMAND_APPTHREADFUNC when a task starts and COMMAND_APPTHREADFUNC_ENDNOTIFY when it ends, and
 * saves the item list at the end of each task.
 */
public class AppThreadFuncMgr {
    private final AppData mAppData;
    /**
     * Volatile because the worker thread clears it while the UI thread reads it through
     * isExecuting().
     */
    private volatile boolean mExecuting = false;
    private WebPageAnalizer mAnalizer = null;

    public AppThreadFuncMgr( AppData appData ){
        mAppData = appData;
    }

    public boolean isExecuting(){ return mExecuting; }

    /**
     * @param type   AppStatics.APPTHREADFUNC_*
     * @param option not read by any task
     * @param from   first item; -1 = all items
     * @param to     last item
     * @return false when a task is running already
     */
    public synchronized boolean start( final int type, int option, final int from, final int to ){
        // The check and the set happen together under the lock, so two callers can't both start a
        // task.
        if( mExecuting ) return false;
        mExecuting = true;
        mAnalizer = new WebPageAnalizer( mAppData.getAppSettings() );
        // Posted before the thread starts, so the start command always reaches MainActivity ahead
        // of the end command.
        mAppData.sendCommand( AppStatics.COMMAND_APPTHREADFUNC, type, 0 );
        new Thread( new Runnable(){
            @Override
            public void run(){
                try {
                    execute( type, from, to );
                } finally {
                    mExecuting = false;
                    mAppData.sendCommand( AppStatics.COMMAND_APPTHREADFUNC_ENDNOTIFY, type, 0 );
                }
            }
        }).start();
        return true;
    }

    /**
     * Asks the running download to stop.
     */
    public void stop(){
        mAnalizer.setReqStop( true );
    }

    private void execute( int type, int from, int to ){
        DownloadProjectMgr mgr = mAppData.getDownloadProjectMgr();
        if( from < 0 ){
            from = 0;
            // An empty list gives to = -1, so no loop runs, but the list is still saved.
            to = mgr.getDownloadItemList().size() - 1;
        }
        switch( type ){
            case AppStatics.APPTHREADFUNC_DOWNLOAD:
                download( mgr, from, to );
                break;
            case AppStatics.APPTHREADFUNC_CLEAR_FILE:
                for( int i = from; i <= to; i++ ){
                    DownloadItem item = mgr.get( i );
                    if( item != null ) item.clearFiles();
                }
                break;
            case AppStatics.APPTHREADFUNC_DELETE_ITEM:
                // Removes from the end down: with from 1 and to 3, removing 3, 2, then 1 leaves
                // the lower indices unshifted, whereas removing 1 first would move item 2 into
                // slot 1.
                for( int i = to; i >= from; i-- ){
                    mgr.remove( i );
                }
                break;
            default:
                break;
        }
        mgr.save();
    }

    private void download( DownloadProjectMgr mgr, int from, int to ){
        WebPageAnalizer analizer = mAnalizer;
        for( int i = from; i <= to && !analizer.isReqStop(); i++ ){
            DownloadItem item = mgr.get( i );
            if( item == null || !item.mEnable ) continue;

            item.mState = DownloadItem.STATE_DOWNLOADING;
            mAppData.sendCommand( AppStatics.COMMAND_INVALIDATE_PROJECTLIST );

            analizer.setLinkLevelMax( item.mLinkLevel );
            analizer.setTitle( item.mTitle );
            String result = analizer.start( item.mUrl, item.mSavePath );
            item.mSavePath = analizer.getSavePath();
            item.mResultFilePath = null;
            // The stop check comes first, so a stopped run counts as stopped even when it returned
            // a page.
            if( analizer.isReqStop() ){
                item.mState = DownloadItem.STATE_STOPPED;
            } else if( result == null ){
                item.mState = DownloadItem.STATE_FAIL;
            } else {
                item.mState = DownloadItem.STATE_COMPLETE;
                item.mTitle = analizer.getTitle();
                item.mUpdateTime = System.currentTimeMillis();
                item.mSizeDownloaded = analizer.getDownloadSize();
                item.mResultFilePath = result;
            }
            mAppData.sendCommand( AppStatics.COMMAND_INVALIDATE_PROJECTLIST );
        }
    }
}

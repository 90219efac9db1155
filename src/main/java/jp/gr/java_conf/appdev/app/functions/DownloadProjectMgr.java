/*
 * Keeps the ordered list of download items in memory and stores the whole list as one
 * Java-serialized file. load() replaces the list from the file only after a full read succeeds,
 * and save() rewrites the file from the list. Each item carries its URL, link depth, state, and
 * the folder and page of its last download. Removing an item or clearing it deletes that folder
 * first. get, add, remove, load and save are synchronized on the manager, so the worker thread and
 * the UI take turns in them.
 */
package jp.gr.java_conf.appdev.app.functions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.appdev.tools.ToolDbg;
import jp.gr.java_conf.appdev.tools.ToolFilePath;
import jp.gr.java_conf.appdev.tools.Tools;

/**
 * The download items ("projects"), saved in one file.
 */
public class DownloadProjectMgr {

    public static class DownloadItem implements Serializable {
        /**
         * Fixed, so files written by save() keep loading while the fields stay compatible.
         */
        private static final long serialVersionUID = 1L;

        public static final int STATE_NONE          = 0;
        public static final int STATE_DOWNLOADING   = 30;
        public static final int STATE_COMPLETE      = 50;
        public static final int STATE_FAIL          = 70;
        public static final int STATE_STOPPED       = 80;

        public boolean  mEnable = true;
        public int      mState = STATE_NONE;
        public String   mTitle = null;
        public String   mUrl = null;
        public long     mUpdateTime = 0;
        public long     mSizeDownloaded = 0;
        /** The saved index.html */
        public String   mResultFilePath = null;
        /** The folder of the last run, which the next run replaces */
        public String   mSavePath = null;
        /** Link depth for WebPageAnalizer.setLinkLevelMax; 1 = the page alone */
        public int      mLinkLevel = 1;

        public DownloadItem( String url ){
            mUrl = url;
        }

        /**
         * Removes the saved folder; the item is back to not downloaded.
         */
        public void clearFiles(){
            Tools.deleteFilesInFolder( mSavePath );
            // File.delete removes a folder only when it is empty, so its files go first.
            ToolFilePath.deleteFile( mSavePath );
            mSavePath = null;
            mResultFilePath = null;
            mState = STATE_NONE;
            mUpdateTime = 0;
            mSizeDownloaded = 0;
        }
    }

    private final String mFilePath;
    private final ArrayList<DownloadItem> mItems = new ArrayList<>();

    /**
     * @param filePath the file that holds the list
     */
    public DownloadProjectMgr( String filePath ){
        mFilePath = filePath;
    }

    /**
     * @return the item at that position, or null
     */
    public synchronized DownloadItem get( int index ){
        // Out of range, such as -1 or size(), gives null rather than an exception.
        return index >= 0 && index < mItems.size() ? mItems.get( index ) : null;
    }

    /**
     * The live list, not a copy; callers read its size from it.
     */
    public List<DownloadItem> getDownloadItemList(){ return mItems; }

    public synchronized DownloadItem add( String url ){
        DownloadItem item = new DownloadItem( url );
        mItems.add( item );
        return item;
    }

    /**
     * Removes the item and its saved files.
     */
    public synchronized void remove( int index ){
        DownloadItem item = get( index );
        if( item != null ){
            // Files are cleared before the item leaves the list; an index out of range does
            // nothing.
            item.clearFiles();
            mItems.remove( index );
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized boolean load(){
        if( !ToolFilePath.isExist( mFilePath )) return false;
        try( ObjectInputStream in = new ObjectInputStream( new FileInputStream( mFilePath ))){
            List<DownloadItem> items = (List<DownloadItem>) in.readObject();
            // Cleared only after readObject succeeded, so a failed read leaves the current list as
            // it was.
            mItems.clear();
            mItems.addAll( items );
            return true;
        } catch( Exception e ){
            ToolDbg.logout( "load " + e );
            return false;
        }
    }

    public synchronized boolean save(){
        // Overwrites the file with the full list.
        try( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( mFilePath ))){
            out.writeObject( mItems );
            return true;
        } catch( Exception e ){
            ToolDbg.logout( "save " + e );
            return false;
        }
    }
}

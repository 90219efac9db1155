/*
 * Mirrors a web page and its same-domain linked pages into a local folder, rewriting links so the
 * saved copies point at each other. start() resets state, registers the start URL as "index.html"
 * and calls execute(). execute() fetches a URL; when the body is HTML, getUrlList() scans quoted
 * href/src/background values, resolves them to full URLs, downloads images, scripts and
 * stylesheets at once, rewrites the quoted values to local names and saves the page, and execute()
 * then recurses into the HTML entries it registered. mReplaceStringList collects every mapping
 * across pages so a URL seen earlier keeps its local name, mReplaceIndex numbers new names, and
 * mDownloadSize totals the bytes. DownloadCssFile rewrites url() references inside stylesheets,
 * and setReqStop(true) is polled throughout to end every loop early.
 */
package jp.gr.java_conf.appdev.app.functions;

import java.util.ArrayList;

import jp.gr.java_conf.appdev.tools.HttpAccess;
import jp.gr.java_conf.appdev.tools.ToolDbg;
import jp.gr.java_conf.appdev.tools.ToolFileInOut;
import jp.gr.java_conf.appdev.tools.ToolFilePath;
import jp.gr.java_conf.appdev.tools.ToolFileReadWrite;
import jp.gr.java_conf.appdev.tools.Tools;

public class WebPageAnalizer {

    /**
     * Content-type codes; only their distinctness matters. execute() recurses into entries typed
     * HTML or UNKNOWN, while IMAGE, CSS and JS are downloaded during the scan and OTHER is never
     * registered.
     */
    public static final int     CONTENTSTYPE_UNKNOWN    = 0;
    public static final int     CONTENTSTYPE_HTML       = CONTENTSTYPE_UNKNOWN + 100;
    public static final int     CONTENTSTYPE_IMAGE      = CONTENTSTYPE_UNKNOWN + 110;
    public static final int     CONTENTSTYPE_CSS        = CONTENTSTYPE_UNKNOWN + 120;
    public static final int     CONTENTSTYPE_JS         = CONTENTSTYPE_UNKNOWN + 130;
    public static final int     CONTENTSTYPE_OTHER      = CONTENTSTYPE_UNKNOWN + 700;

    /**
     * Used both as the URL path separator and as the folder separator appended to the save path,
     * so local names are joined to mSavePath with no extra separator.
     */
    public static final String URL_SPLIT = "/";

    private AppSettings     mAppSettings = null;
    /**
     * Counter for generated local file names. See getLocalIndexBaseName().
     */
    private int             mReplaceIndex = 0;
    /**
     * Folder ending in "/" into which every page, image, script and stylesheet of a run is
     * written; set by setSavePath()/updateSavePath() during init_execute().
     */
    private String          mSavePath = null;
    /**
     * Current recursion depth of execute(): incremented on entry and decremented on exit, so it is
     * 1 while the start page is being processed.
     */
    private int             mLinkLevel = 0;
    /**
     * Depth limit checked both in execute() and in getUrlList(). With the default of 1 the start
     * page runs at level 1, 1 < 1 is false, so its HTML links are neither followed nor rewritten,
     * though its images, scripts and stylesheets are still downloaded.
     */
    private int             mLinkLevelMax = 1;
    /**
     * The scan loop breaks only once linkInPageNum exceeds this value, so up to one more than it
     * (101 here) same-domain HTML links can be registered from one page.
     */
    private int             mLinkInPageMax = 100;
    /**
     * Total number of HTML links registered across a whole run; init_execute() replaces this
     * default with 500.
     */
    private int             mLinkPageMax = 300;
    /**
     * Counts registered same-domain HTML links across all pages of a run; compared against
     * mLinkPageMax before each quoted value is examined.
     */
    private int             mCurrentLinkNum = 0;

    private HttpAccess      mHttpAccess = null;

    /**
     * Stop request polled by execute(), getUrlList() and the stylesheet download loop.
     * init_execute() does not reset it, so after a stop it must be set back to false before
     * start() can fetch anything.
     */
    private boolean         mReqStop = false;    

    /**
     * Start URL of the run; its domain, as getDomain() extracts it, decides which HTML links are
     * followed.
     */
    private String          mRootUrl = null;
    /**
     * A single instance reused for every stylesheet; its scan position lives in its mNextPos
     * field.
     */
    private DownloadCssFile mdlCss = new DownloadCssFile();

    /**
     * Filled from the start page's <title> only while it is null or empty; init_execute() does not
     * clear it.
     */
    private String          mTitle = null;
    /**
     * Running total of bytes written: downloaded files, rewritten pages and rewritten stylesheets.
     */
    private long            mDownloadSize = 0;

    /**
     * Mapping of every link seen in the run to its local name. It is merged from each page's list
     * before that page's children are fetched, so later pages can reuse names instead of
     * downloading again.
     */
    public ReplaceStringList mReplaceStringList = null;

    public WebPageAnalizer( AppSettings appSettings )
    {
        mAppSettings = appSettings;
        mHttpAccess = new HttpAccess();
    }
    /**
     * Null settings make init_execute(), execute() and getUrlList() do nothing.
     */
    private AppSettings getAppSettings(){ return mAppSettings; }


    /**
     * Read between steps of the crawl, so a stop takes effect at the next check rather than
     * interrupting a download in progress.
     */
    public void setReqStop( boolean flag ){ mReqStop = flag; }
    public boolean isReqStop() { return mReqStop; }



    /**
     * タイトルを取得する
     * @return タイトル
     */
    public String getTitle(){ return mTitle; }

    /**
     * タイトルを設定する
     * @param title タイトル
     */
    public void setTitle(String title){ mTitle = ( title == null ? null : new String(title)); }

    /**
     * ダウンロードサイズを取得する
     * @return ダウンロードサイズ
     */
    public long getDownloadSize(){ return mDownloadSize; }

    /**
     * ダウンロードサイズを設定する
     * @param downloadSize ダウンロードサイズ
     */
    public void setDownloadSize(long downloadSize){ mDownloadSize = downloadSize; }

    /**
     * 保存先パスを取得する
     * @return 保存先パス
     */
    public String getSavePath(){ return mSavePath; }

    /**
     * 保存先パスを設定する
     * @param savePath 保存先パス
     */
    public void setSavePath(String savePath){
        // A null argument derives a new folder from the settings; otherwise a trailing "/" is
        // added if missing and the folder is created, and the result of makeDir is not checked
        // here.
        if(savePath == null) {
            updateSavePath();
        } else {
            mSavePath = new String(savePath);
            mSavePath = ToolFilePath.addStrIfNot(mSavePath, URL_SPLIT);
            ToolFilePath.makeDir(mSavePath);
        }
    }

    /**
     * 保存パスを更新する
     * @return 更新成功したたらtrue
     */
    private boolean updateSavePath()
    {
        // Returns false when there are no settings; otherwise it returns whatever makeDir reports
        // for the new folder.
        boolean ret = false;
        if( getAppSettings() != null ){
            mSavePath = getAppSettings().getSavePathRoot();
            // The folder is the settings root plus a generated name from
            // AppSettings.createSavePathFName() plus "/", so each run writes into a fresh
            // subfolder.
            mSavePath = mSavePath + AppSettings.createSavePathFName() + URL_SPLIT;
            ToolDbg.logout("mSavePath\t: " + mSavePath );
            ret = ToolFilePath.makeDir(mSavePath);
            ToolDbg.logout("makeDir -> \t" + ret);
        }
        return ret;
    }

    /**
     * リンク階層の上限を設定する
     * @param level リンク階層の上限レベル
     */
    public void setLinkLevelMax(int level){ mLinkLevelMax = level; }


    /**
     * リンク階層の上限を取得する
     * @return リンク階層の上限レベル
     */
    public int getLinkLevelMax() { return mLinkLevelMax; }

    /**
     * リンク取得処理の前処理
     * @param SavePath ファイル保存先
     * @return 処理可能ならtrue
     */
    private boolean init_execute( String SavePath )
    {
        // Must run before each crawl: it resets depth, counters, the name index, the byte total
        // and the global mapping list. It returns false only when there are no settings.
        boolean ret = false;
        ToolDbg.logout("init_execute");

        AppSettings appSettings = getAppSettings();

        if( appSettings != null ){
            ToolDbg.logout("init_execute\t-1");
            mReplaceIndex = 0;
            mLinkLevel = 0;
            mLinkInPageMax = 100;
            // Overrides the field default of 300, so each run allows 500 registered HTML links in
            // total.
            mLinkPageMax = 500;
            mCurrentLinkNum = 0;
            mDownloadSize = 0;
            ret = true;

            if( mHttpAccess == null )
                mHttpAccess = new HttpAccess();

            // Every fetch of the run sends this fixed mobile browser user-agent string.
            mHttpAccess.setUserAgent("Mozilla/5.0 (Linux; Android 7.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.116 Mobile Safari/537.36");
            if( mReplaceStringList == null )
                mReplaceStringList = new ReplaceStringList();

            // This clear() releases each entry (nulls its fields) before emptying the list.
            mReplaceStringList.clear();

            // The folder passed in is only emptied and deleted. Files are then written to a new
            // folder chosen by setSavePath(null), not to the path the caller gave.
            Tools.deleteFilesInFolder( SavePath );
            ToolFilePath.deleteFile( SavePath );

            setSavePath(null);
        }

        ToolDbg.logout("init_execute  -end " + ret);
        return ret;
    }

    /**
     * リンク取得処理の開始
     * @param url_fullpath exec url string("http://www.example.com/html/index.html")
     * @param SavePath ファイル保存先
     * @return 保存成功したらファイル名-フルパスを返す。失敗したらnull
     */
    public String start( String url_fullpath, String SavePath )
    {
        String ret = null;
        // init_execute() fails only without settings, and start() then returns null. A non-null
        // result means the start page was fetched, not that every link was saved.
        if( init_execute( SavePath )){
            this.mRootUrl = url_fullpath;
            // The start page is saved as "index.html" in the newly chosen folder, matching the
            // name registered below.
            String SaveFullPath = this.mSavePath + "index.html";
            // The start URL is registered as "index.html" before crawling. An href that resolves
            // to this URL, ignoring any anchor, then maps to the local index instead of being
            // fetched again.
            mReplaceStringList.add( url_fullpath, url_fullpath, "index.html", null, CONTENTSTYPE_HTML, false );
            // CONTENTSTYPE_UNKNOWN makes execute() decide from the body whether the start URL is
            // HTML (it must contain "<html" or "<HTML") or a file to save as raw bytes.
            int n = execute( url_fullpath, SaveFullPath, CONTENTSTYPE_UNKNOWN );
            // n counts the URLs that execute() processed, including the start page; 0 means the
            // start page could not be fetched, decoded or was skipped.
            if( n > 0 ){
                ret = SaveFullPath;
            }
        }

        return ret;
    }



    /**
     * リンク取得処理の実行
     * @param url_fullpath exec url string("http://www.example.com/html/index.html")
     * @param SavePath ファイル保存先
     * @param fContentsType コンテンツタイプ
     * @return 処理成功ファイル数
     */
    private int execute( String url_fullpath, String SavePath, int fContentsType )
    {
        // Returns the number of URLs handled in this call plus all its recursive calls. Returns 0
        // past the depth limit, after a stop request, or when fetching or decoding fails.
        ToolDbg.logout("execute ( " + url_fullpath + " )");
        ToolDbg.logout("mLinkLevel\t\t: " + mLinkLevel);

        int ret = 0;
        // Depth gate: with mLinkLevelMax 2, the start page runs at level 1 and its children at
        // level 2. A call that would reach level 3 returns 0 without fetching.
        if( mLinkLevel < mLinkLevelMax ) {
            mLinkLevel++;

            if(( isReqStop() == false ) && ( getAppSettings() != null )){

                HttpAccess.mFlagLog = true;

                byte[] bytes = mHttpAccess.getUrlData( url_fullpath );
                if( bytes == null ){
                    ToolDbg.logout("error getUrlData");

                } else {
                    String pageData = HttpAccess.urlDataToString( bytes );

                    if( pageData != null ){
                        if( pageData.length() > 0 ){

                            ToolDbg.logout("fileType\t: " + fContentsType );

                            // A page is HTML when its registered type says so or its text contains
                            // "<html"/"<HTML". Anything else is written out as the raw bytes
                            // fetched.
                            if( fContentsType == CONTENTSTYPE_HTML || isHtmlPageData( pageData )){

                                boolean flag_urlConvert = false;


                                //文字コードの取得と設定
                                String charsetName = getCharset(pageData);
                                // The page is decoded again from the raw bytes whenever a charset
                                // other than exactly "UTF-8" is declared; the comparison is
                                // case-sensitive, so "utf-8" is also decoded again.
                                if(charsetName != null && !charsetName.equals("UTF-8")){
                                    flag_urlConvert = true;

                                    gc();
                                    try {
                                        // An unsupported charset name throws here, pageData
                                        // becomes null, and the page is neither scanned nor saved
                                        // and adds nothing to ret.
                                        pageData = new String(bytes, charsetName );
                                    }catch( Exception e ){
                                        ToolDbg.logout("Exception\tnew String  " + e);
                                        pageData = null;
                                    }
                                }

                                gc();

                                if(( pageData != null ) && ( pageData.length() > 0 )){

                                    //取得したHTMLデータからタイトルを抜き出す
                                    if(( mLinkLevel == 1 ) &&
                                       (( mTitle == null ) || ( mTitle.length() <= 0 ))){
                                        // Only the exact lowercase or uppercase "<title>" tag is
                                        // found; a title tag with attributes is not matched.
                                        int pos1 = pageData.indexOf( "<title>", 0 );
                                        if(pos1 < 0){ pos1 = pageData.indexOf( "<TITLE>", 0 ); }

                                        if( pos1 >= 0 ){
                                            int pos2 = pageData.indexOf( "</title", pos1 );
                                            if(pos2 < 0){ pos2 = pageData.indexOf( "</TITLE", pos1 ); }

                                            if( pos2 >= 0 ){
                                                // pos1+7 skips the seven characters of "<title>".
                                                // The text up to the closing tag becomes the title
                                                // after "&nbsp;" removal.
                                                mTitle = pageData.substring( pos1+7, pos2 );
                                                mTitle = convertPlainText( mTitle );

                                                if( flag_urlConvert ){
                                                    try {
                                                        // When the page was decoded again, the title is
                                                        // encoded as UTF-8 bytes and decoded with the
                                                        // platform default charset.
                                                        mTitle = new String(mTitle.getBytes("UTF-8"));
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // getUrlList() also writes the rewritten page to SavePath. Its
                                    // result is null both when no link was registered and when its
                                    // preconditions fail.
                                    ReplaceStringList replaceStringList = getUrlList( url_fullpath, pageData, SavePath, charsetName );
                                    gc();

                                    if( replaceStringList != null ){
                                        // Merging before recursion lets the child pages find these
                                        // URLs in the global list. addList() skips any entry whose
                                        // original text is already there.
                                        mReplaceStringList.addList( replaceStringList );
                                        int rests = replaceStringList.size();

                                        // Counts this page once, however many of its links are
                                        // followed below.
                                        ++ret;
                                        for( int k = 0; k < rests; k++ ){
                                            if( this.isReqStop() )
                                                break;

                                            ReplaceString rep = replaceStringList.get(k);

                                            if( rep != null  ){

                                                // Only entries registered with the downloaded flag
                                                // false are fetched here, which means new
                                                // same-domain HTML links. Entries that reused an
                                                // existing local name, and downloaded assets, were
                                                // registered with the flag true.
                                                if(( rep.mFileType == CONTENTSTYPE_HTML ) ||
                                                   ( rep.mFileType == CONTENTSTYPE_UNKNOWN ))
                                                {

                                                    if( rep.mFlagDownloaded == false ){
                                                        String url = rep.mFullPathUrl;
                                                        // The child is saved under the local name already
                                                        // written into this page, so the rewritten link
                                                        // resolves to it.
                                                        String savePath = mSavePath + rep.mReplacedPath;

                                                        ret += execute( url, savePath, rep.mFileType );
                                                    }
                                                }
                                            }
                                        }
                                        // addList() stored new ReplaceString copies in the global
                                        // list, so releasing these entries leaves the global
                                        // mappings intact.
                                        replaceStringList.clear();
                                        gc();
                                    } else {
                                        // A page with no registered links still counts as
                                        // processed.
                                        ++ret;
                                    }
                                }

                            } else {
                                // Non-HTML data is counted as processed even when the write fails;
                                // only the byte total depends on success.
                                if( writeData( bytes, SavePath )){
                                    mDownloadSize += (bytes.length);
                                }
                                gc();

                                ++ret;
                            }
                        }
                    }
                }
            }
            // Pairs with the increment at the gate, so every return leaves the depth unchanged.
            --mLinkLevel;

        }
        ToolDbg.logout("--end--mLinkLevel\t\t: " + mLinkLevel);
        ToolDbg.logout("--end--execute ( " + url_fullpath + " )  -> " + ret);

        return ret;
    }


    /**
     * HTML*からリンクURL一覧を取得する
     * @param url_fullpath exec url string("http://www.example.com/html/index.html")
     * @param pageData    取得したHTML*
     * @param SavePath ファイル保存先
     * @param charsetName 保存時の文字コード
     * @return リンクURL一覧を返す。なければ、null
     */
    public ReplaceStringList getUrlList( String url_fullpath, String pageData, String SavePath, String charsetName )
    {

        ToolDbg.logout("getUrlList ( " + url_fullpath + " )");
        ToolDbg.logout("pageData.len\t: " + pageData.length() );
        // Stays null unless the URL and settings are present, connectCheck accepts the URL and at
        // least one mapping is registered.
        ReplaceStringList replaceStringList = null;


        if(( url_fullpath != null ) && ( getAppSettings() != null )  ) {

            String url_folder = url_fullpath;

            if( isFileUrl( url_fullpath )){
                url_folder = getUpUrl( url_fullpath );
            }

            ToolDbg.logout("url_folder = " + url_folder );

            // When connectCheck rejects the URL, the page is neither scanned nor saved.
            if(( url_folder != null ) && ( HttpAccess.connectCheck( url_fullpath )) ) {

                ToolDbg.logout("getUrlString ->");

                if( pageData != null ){
                    replaceStringList = new ReplaceStringList();

                    int     startpos = 0;
                    boolean fContinue = true;
                    // Only the first <base href> changes the folder, and only for links that
                    // appear after it in the text. Its value is used as written, without resolving
                    // it.
                    boolean F_baseChanged = false;
                    int     linkInPageNum = 0;


                    ToolDbg.logout("-------------roop start------------");
                    while( fContinue ) {

                        if( isReqStop() ){
                            break;
                        }

                        //1ページ内の上限を超えたら、処理を中断する
                        if( mLinkInPageMax < linkInPageNum ){
                            ToolDbg.logout("max per 1page!!");
                            break;
                        }

                        //リンク取得の総数が超えたら、処理を中断する
                        if( mLinkPageMax <= mCurrentLinkNum ){
                            ToolDbg.logout("");
                            break;
                        }

                        // Each pass examines one quoted attribute value: pos1 is its opening quote
                        // and pos2 its closing quote.
                        int[] posInfo = getNextQuotePos( pageData, startpos );

                        if( posInfo == null ){
                            fContinue = false;
                            break;
                        }

                        String urlString = null;

                        boolean fFindUrl = false;

                        int pos1 = posInfo[0];
                        int pos2 = posInfo[1];

                        if( pos1 < pos2 ){
                            //01234567890
                            //href="aa"
                            if( pos1 >= 6 ){

                                if( pageData.substring( pos1-5, pos1 ).equalsIgnoreCase( "href=" )){

                                    // For `<base href="x/">` the tag before the quote is "base".
                                    // Any other tag makes this href a link to collect.
                                    String frontTag = getFrontTag( pageData, pos1 );

                                    if(( frontTag != null ) && ( frontTag.length() > 0 ) && frontTag.equalsIgnoreCase("base")  ){

                                        if( F_baseChanged == false ){
                                            F_baseChanged = true;
                                            url_folder = pageData.substring( pos1 + 1, pos2 );
                                            ToolDbg.logout( "change! base url " + url_folder );
                                        }
                                    } else {
                                        fFindUrl = true;
                                    }
                                }
                            }

                            if( fFindUrl == false ){
                                // "src=" is the four characters before the quote; the length check
                                // keeps pos1-4 in range.
                                if( pos1 >= 5 && ( pageData.substring( pos1 - 4 , pos1 ).equalsIgnoreCase("src=") == true ) ){
                                    //src=" link
                                    fFindUrl = true;
                                }
                            }

                            if( fFindUrl == false ){
                                // "background=" is the eleven characters before the quote.
                                if( pos1 >= 12 && ( pageData.substring( pos1 - 11 , pos1 ).equalsIgnoreCase("background=") == true ) ){
                                   //background=" link
                                    fFindUrl = true;
                                }
                            }

                            if( fFindUrl ){
                                urlString = pageData.substring( pos1 + 1, pos2 );
                                // アンカー付きの元の文字列（置き換え対象）
                                String orgUrlString = urlString;

                                // A value that starts with "#" only points into the same page and
                                // is skipped. For "page.html#top" the URL becomes "page.html" and
                                // the anchor "#top".
                                int pos5 = urlString.lastIndexOf( "#" );
                                if( pos5 == 0 ){
                                    fFindUrl = false;
                                } else {
                                    String anchor = null;
                                    if( pos5 >= 0 ){
                                        anchor = urlString.substring( pos5, urlString.length());
                                        urlString = urlString.substring(0,pos5);
                                    }

                                    // An empty value gives UNKNOWN and an unrecognized extension
                                    // such as ".pdf" gives OTHER. Neither type is registered, and
                                    // both reach the "error cgi" log below.
                                    int fileType = getUrlType( urlString );

                                    boolean isAddInList = false;
                                    if(fileType == CONTENTSTYPE_IMAGE ){
                                        isAddInList = true;
                                    } else
                                    if(fileType == CONTENTSTYPE_HTML ){
                                        isAddInList = true;
                                    } else
                                    if(fileType == CONTENTSTYPE_CSS ){
                                        isAddInList = true;
                                    } else
                                    if(fileType == CONTENTSTYPE_JS ){
                                        isAddInList = true;
                                    }

                                    if( isAddInList ){

                                        String fullup = convertFullUrl( urlString, url_folder );
                                        boolean fFindThisUrl = false;

                                        String ext = ToolFilePath.splitPath_ext( fullup );
                                        if( ext == null && fileType == CONTENTSTYPE_HTML ){
                                            ext = "html";
                                        }

                                        //すでに同じurlが登録されていないなら登録。あれば、フラグだけ立てる。
                                        int listSize = replaceStringList.size();
                                        // Repeats on the same page are matched by their relative
                                        // text without the anchor. The repeat reuses the first
                                        // local name and is flagged downloaded so it is not
                                        // fetched twice.
                                        for( int k = 0; k < listSize; k++ ){
                                            if( isReqStop() ){
                                                break;
                                            }

                                            ReplaceString oldString = replaceStringList.get(k);
                                            if(( oldString != null ) && ( oldString.mOrgUrl != null )){

                                                if( splitUrlParam( oldString.mOrgUrl ).equals( urlString )) {
                                                    //すでに同じファイルがある
                                                    replaceStringList.add( orgUrlString, fullup, oldString.mReplacedPath, anchor, fileType, true );
                                                    fFindThisUrl = true;
                                                    break;
                                                }
                                            }
                                        } // replaceStringList for

                                        // A stop request during the search abandons the scan
                                        // before anything is downloaded for this value.
                                        if( fFindThisUrl == false && isReqStop() ){
                                            break;
                                        }

                                        //全体リストから、すでに同じファイルを検索する。
                                        listSize = mReplaceStringList.size();

                                        // Next the global list is searched by full URL, so a file
                                        // already saved from another page keeps its name.
                                        if( fFindThisUrl == false ){
                                            for( int k = 0; k < listSize; k++ ){
                                                ReplaceString oldString = mReplaceStringList.get( k );
                                                if(( oldString != null ) && ( oldString.mOrgUrl != null )){

                                                    // Pages of other folders write the same file
                                                    // differently, so the full URLs are compared.
                                                    if( fullup.equals( splitUrlParam( oldString.mFullPathUrl ))) {
                                                        //すでに同じファイルがある
                                                        replaceStringList.add( orgUrlString, fullup, oldString.mReplacedPath, anchor, fileType, true );
                                                        fFindThisUrl = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if( isReqStop() ){
                                            break;
                                        }
                                        // Each new local name takes the next number from
                                        // getLocalIndexBaseName(). External links consume a number
                                        // too even when they are never saved, so numbers can skip.
                                        if( fFindThisUrl == false ) {
                                            //まったく違うから、新規登録する。
                                            String localPath = getLocalIndexBaseName();


                                            if( ext != null ){
                                                localPath = localPath + "." + ext;
                                            }

                                            if( fileType == CONTENTSTYPE_UNKNOWN ||
                                                fileType == CONTENTSTYPE_HTML ){

                                                // At the depth limit HTML links are not registered,
                                                // so they keep their original values in the saved
                                                // page.
                                                if( mLinkLevel < mLinkLevelMax ) {
                                                    if( isRootUrlInnerLink( fullup ) ){
                                                        //リストに登録
                                                        replaceStringList.add( orgUrlString, fullup, localPath, anchor, fileType, false );
                                                        linkInPageNum++;
                                                        mCurrentLinkNum++;
                                                    } else{
                                                        ToolDbg.logout( "*+***+*+*+*+*+ nit root " + fullup );

                                                        // An external link written relatively or as
                                                        // "//host/..." is mapped to its full remote URL, so
                                                        // the saved copy still reaches it. Values starting
                                                        // with "http" are left as they are.
                                                        if( orgUrlString.indexOf("http") != 0 ){
                                                            //http外は登録だけしておく
                                                            replaceStringList.add( orgUrlString, fullup, fullup, anchor, fileType, true );
                                                        }
                                                    }
                                                }
                                            } else
                                            if( fileType == CONTENTSTYPE_IMAGE) {
                                                //すぐダウンロードする。
                                                String savePath = this.mSavePath + localPath;

                                                // Images are saved at once and registered only when
                                                // some bytes were downloaded. After a failed
                                                // download the page keeps its original reference.
                                                int dlSize = mHttpAccess.downloadUrlData( fullup, savePath );
                                                if( dlSize > 0 ){
                                                    mDownloadSize += dlSize;
                                                    replaceStringList.add( orgUrlString, fullup, localPath, anchor, fileType, true );
                                                }

                                            } else
                                            if( fileType == CONTENTSTYPE_CSS ) {
                                                //cssダウンロード処理
                                                String savePath = this.mSavePath + localPath;
                                                // Relative url() references in the stylesheet are
                                                // resolved against the stylesheet's own folder. The
                                                // entry is registered whatever download() returns.
                                                mdlCss.download( fullup,  savePath, getUpUrl( fullup ));
                                                replaceStringList.add( orgUrlString, fullup, localPath, anchor, fileType, true );

                                            } else
                                            if( fileType == CONTENTSTYPE_JS ) {
                                                //スクリプトファイルダウンロード
                                                String savePath = this.mSavePath + localPath;

                                                // Scripts are handled like images: downloaded at
                                                // once and registered only when the download
                                                // produced bytes.
                                                int dlSize = mHttpAccess.downloadUrlData( fullup, savePath );
                                                if( dlSize > 0 ){
                                                    mDownloadSize += dlSize;
                                                    replaceStringList.add( orgUrlString, fullup, localPath, anchor, fileType, true );
                                                }
                                            }
                                        }

                                    } else {  
                                        ToolDbg.logout("error cgi");
                                    }
                                } 
                            }
                        }

                        // The next search starts just past the closing quote, so each quoted value
                        // is examined once.
                        startpos = pos2 + 1;
                    }
                    ToolDbg.logout("-------------roop end------------");

                    // Each mapping replaces the exact original value in both double- and
                    // single-quoted form, for every occurrence in the page. For example
                    // `"img/a.png"` becomes `"webpageddl3.png"`.
                    int listSize = replaceStringList.size();

                    if( listSize > 0 ){
                        ToolDbg.logout("replace+++++++++++++++++pageData");
                        ToolDbg.logout("replace+++++++++++++++++");

                        for( int i = 0; i < listSize; i++ ){
                            if( isReqStop() ){
                                break;
                            }

                            ReplaceString str = replaceStringList.get(i);

                            if( str != null ){
                                pageData = pageData.replace( "\"" + str.mOrgUrl + "\"", "\"" + str.mReplacedPath + "\"" );
                                pageData = pageData.replace( "\'" + str.mOrgUrl + "\'", "\'" + str.mReplacedPath + "\'" );

                                gc();
                            }
                        }

                        ToolDbg.logout("replace+++++++++++++++++end");

                        ToolDbg.logout("replace+++++++++++++++++pageData-end");
                        ToolDbg.logout("replace+++++++++++++++++pageData-end-end");
                    } else
                        replaceStringList = null; // no list

                    // The page is saved with the charset read from it. The byte total adds its
                    // length in the platform default encoding, not in that charset.
                    if( pageData != null && isReqStop() == false &&
                        ToolFileReadWrite.saveString( pageData, SavePath, charsetName )){
                        mDownloadSize += pageData.getBytes().length;
                    }

                } else {
                    ToolDbg.logout("getUrlString -> error");
                }
            }
        }

        ToolDbg.logout("getUrlList - end ");
        return replaceStringList;
    }

    private int[] getNextQuotePos(String pageData, int startpos){

        int[] ret = null;

        // Takes whichever quote character opens a value first. In `src='a.png' alt="x"` the
        // single-quoted pair wins. Returns null when neither quote character has a closing partner.
        int[] retoj1 = getNextQuotePos( pageData, startpos, '\"', '\"' );
        int[] retoj2 = getNextQuotePos( pageData, startpos, '\'', '\'' );

        if(( retoj1 != null ) && retoj2 != null ){
            if( retoj1[0] < retoj2[0] )
                ret = retoj1;
            else
                ret = retoj2;

        } else
        if( retoj1 != null ){
            ret = retoj1;
        } else
        if( retoj2 != null ){
            ret = retoj2;
        }

        return ret;
    }

    /**
     * Returns {opening quote index, closing quote index, quote character, quote character}, or
     * null; the caller here reads only the first two.
     */
    private int[] getNextQuotePos(String pageData, int startpos, int quotekigou1, int quotekigou2){

        int[] ret = null;
        // Only a quote right after "=" opens a value, so an apostrophe in the text pairs with
        // nothing.
        int pos1 = pageData.indexOf( "=" + (char)quotekigou1, startpos );
        if( pos1 >= 0 ){
            // Moves from the "=" to the quote itself. In `a="x"` the "=" is at 1, so pos1 becomes
            // 2, the closing quote is found at 4 and the value is "x".
            pos1++;

            int pos2 = pageData.indexOf( quotekigou2, pos1+1 );
            if( pos2 >= 0 ){
                ret = new int[4];
                ret[0] = pos1;
                ret[1] = pos2;
                ret[2] = quotekigou1;
                ret[3] = quotekigou2;
            }
        }

        return ret;
    }


    /**
     * ルートURLと同じドメインのURLかを返す
     * @param url_fullpath URL
     * @return 同じドメインならtrue
     */
    private boolean isRootUrlInnerLink( String url_fullpath ){

        // False when either URL has no domain that getDomain() can parse, so such links are never
        // followed.
        boolean ret = false;

        if( mRootUrl != null ){
            if( url_fullpath != null ){

                String domain1 = getDomain( mRootUrl );
                if( domain1 != null ){
                    ToolDbg.logout("domain1\t" + domain1);
                    String domain2 = getDomain( url_fullpath );
                    if( domain2 != null ){

                        ToolDbg.logout("domain2\t" + domain2);

                        if( domain1.equals( domain2)){
                            ret = true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    private String getDomain( String url ){
        ToolDbg.logout("getDomain " + url);

        String ret = null;
        String head = null;
        if( url != null ){
            if( url.indexOf( head = "http://") == 0 || url.indexOf( head = "https://") == 0 ){
                int pos1 = url.indexOf( "/", head.length());
                int pos2 = url.indexOf( ".", head.length());

                // pos1 marks the end of the host: the first "/" after the scheme, or the end of
                // the text.
                if( pos1 < 0 ) pos1 = url.length();

                if( pos2 < 0 ){
                    pos2 = head.length();
                } else {
                    pos2++;

                    int pos3 = url.indexOf( ".", pos2 );
                    // A second dot at or before the host's end means the first label is dropped.
                    // Otherwise the domain starts right after the scheme.
                    if( pos3 >= 0 && pos3 <= pos1 ){

                    } else {
                        pos2 = head.length();
                    }
                }

                if( pos2 < pos1 ){
                    ret = url.substring( pos2, pos1 );
                }
            }
        }

        ToolDbg.logout("getDomain -end -> " + ret);
        return ret;
    }


    /**
     * URLからアンカー（#以降）を除去して取得
     * @param urlOrg URL
     * @return URL
     */
    private String splitUrlParam(String urlOrg){
        // Cuts at the last "#", so "a.html#x" becomes "a.html". Text without "#" is returned
        // unchanged.
        if( urlOrg != null ){
            int pos = urlOrg.lastIndexOf("#");
            if( pos >= 0 ){
                urlOrg = urlOrg.substring(0,pos);
            }
        }
        return urlOrg;
    }


    /**
     * ページソースをチェックする
     * ページをダウンロードしたが、コンテンツファイル判定ができなかった場合に、
     * ページソースが"htmlだ"ってチェックする
     * @param pageData ページデータ
     * @return pageDataが"html"なら、true
     */
    private boolean isHtmlPageData(String pageData){
        // The match is case-sensitive: only "<html" or "<HTML" count, so "<Html" is not detected.
        boolean ret = false;
        if( pageData != null ) {
            if( pageData.length() > 0 ){
                if( pageData.length() > 0 ){
                    if( pageData.indexOf( "<html" ) >= 0 || pageData.indexOf( "<HTML" ) >= 0 ){
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * ファイルデータかチェックする
     * @param url チェック対象UR
     * @return ファイルとして取得したらtrue
     */
    public boolean isFileUrl(String url)
    {
        boolean ret = true;
        if( url == null ) return false;
        int len = url.length();
        if( len <= 0 ) return false;

        int pos1 = url.lastIndexOf( "/" );

        if( pos1 == len-1 ){
            //http://******/
            ret = false;

        } else {

            pos1 = url.indexOf("//");
            if( pos1 >= 0 ){
                pos1 += 2;
                pos1 = url.indexOf( "/", pos1 );

                if( pos1 ==  -1 ){
                    //http://******
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * 文字列の終了文字列かどうかチェックする
     * @param ch チェック文字列。1byteのみ
     * @return 終了文字列ならtrue
     */
    private static boolean isTermStr(String ch)
    {
        // True only for a one-character string that is a quote, space, ")", ",", ">", "/", tab, CR
        // or LF. The "___end" entry only ends the scan of the table.
        boolean ret = false;
        if( ch != null ){
            if( ch.length() == 1 )
            {
                String[] kigom = { "\"", "\'", " ", ")", ",", ">", "/", "\t", "\r", "\n", "___end" };
                for( int i = 0; !kigom[i].equals("___end"); i++ ){
                    if( kigom[i].equals( ch )){
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }


    /**
     * 文字コードを取得する
     * @param pageData html
     * @return 文字コード。NULLは見つからなかった。
     */
    private static String getCharset( String pageData )
    {
        String ret = null;
        if( pageData != null ){
            // Only the first lowercase "charset=" in the page is read. One opening quote is
            // skipped, and reading stops at a quote, white space, ")", ",", ">" or "/", within
            // about 100 characters. For example, `charset="Shift_JIS"` gives "Shift_JIS". A
            // terminator right after the "=", or the end of the text, gives null.
            int pos1 = pageData.indexOf( "charset=" );
            if( pos1 >= 0 ){
                // Skips the eight characters of "charset=".
                pos1 += 8;

                int pos = pos1 + 1;
                String ch = ( pos <= pageData.length()) ? pageData.substring( pos1, pos ) : null;

                // One opening quote (or other terminator) right after "=" is skipped, so the name
                // starts at the next character.
                if( isTermStr( ch )){
                    pos1++;
                }

                pos = pos1;
                while(true)
                {
                    ch = ( pos < pageData.length()) ? pageData.substring(pos, pos+1) : null;

                    if( ch == null ) break;
                    if( isTermStr( ch )){
                       
                        if( pos1 < pos ){
                            ret = pageData.substring( pos1, pos );
                        } else {
                            ToolDbg.logout("error \tpos1=" + pos1 + "   pos=" + pos );
                        }
                        break;
                    }

                    // Gives up after about 100 characters without a terminator, leaving the result
                    // null.
                    if( ( pos+1 ) >= pos1 + 100 )
                        break;

                    pos++;
                }
            }
        }

        ToolDbg.logout("getCharset end -> " + ret );
        return ret;
    }


   /**
     * 指定位置より前にある直近タグを取得する
     * @param html_data html
     * @param position 位置
     * @return タグ。なければnull
     */
    String getFrontTag( String html_data, int position) {

        // Returns the text between the nearest "<" before position and the first space after it,
        // but only when that "<" is not closed by a ">" before position. For `<base href="` this
        // gives "base".
        String ret = null;
        if(( html_data != null ) && ( position >= 0 )){

            if( html_data.length() >= 1 ){

                // Position must lie within the text; otherwise the result is null.
                if( position <= html_data.length()-1 ){

                    int pos1 = html_data.lastIndexOf( '<', position );
                    int pos2 = html_data.lastIndexOf( '>', position );

                    if(( pos1 >= 0 ) && (( pos2 < 0 ) || ( pos1 >= pos2 ))){
                        //<tag  so
                        int pos3 = html_data.indexOf(' ', pos1 );
                        if( pos3 >= 0 )
                            ret = html_data.substring( pos1+1, pos3 );
                    }
                }
            }
        }
        return ret;
    }


    /**
     * 親URLを取得する
     * @param url_fullpath URL
     * @return 親URL。falseなら、null
     */
    public String getUpUrl( String url_fullpath ){

        ToolDbg.logout("getUpUrl " + url_fullpath );

        String ret = null;

        if( url_fullpath != null ){
            int l = url_fullpath.length();
            if( l > 1 ){
                int pos = url_fullpath.lastIndexOf( URL_SPLIT, l-2 );
                if( pos >= 0 ){

                    // A slash at index 0, as in "/x", gives "". A text with no earlier slash, such
                    // as "abc", gives null.
                    if( pos < 1 ){
                        ret = "";
                    } else {
                        ret = url_fullpath.substring( 0,pos + 1 );
                    }
                }
            }
        }

        ToolDbg.logout("getUpUrl ret->" + ret);

        return ret;
    }

    /**
     * URLファイル名よりコンテンツタイプを取得する
     * @param url_filename URLファイル名
     * @return コンテンツタイプ
     */
    public int getUrlType( String url_filename ){

        // Starts as HTML, so folders and extension-less names count as pages. Empty or null input
        // gives UNKNOWN, and an unlisted extension gives OTHER.
        int ret = CONTENTSTYPE_HTML;
        if(( url_filename == null ) || ( url_filename.length() < 1 )){
            ret = CONTENTSTYPE_UNKNOWN;

        }else {
            //search url
            String ext = ToolFilePath.splitPath_ext( url_filename );
            if( ext == null ){
                //no ext

                int pos = url_filename.lastIndexOf( URL_SPLIT );
                if( pos >= url_filename.length()-1 ){
                    //folder
                } else {
                    //file without ext
                }
            }
            else{
                //extend image
                if(( ext.equalsIgnoreCase( "jpg")) ||
                   ( ext.equalsIgnoreCase( "jpeg")) ||
                   ( ext.equalsIgnoreCase( "gif")) ||
                   ( ext.equalsIgnoreCase( "png")) ||
                   ( ext.equalsIgnoreCase( "png"))){
                    ret = CONTENTSTYPE_IMAGE;

                }else if(( ext.equalsIgnoreCase( "html")) ||
                         ( ext.equalsIgnoreCase( "htm")) ||
                         ( ext.equalsIgnoreCase( "php"))){

                       ret = CONTENTSTYPE_HTML;

                   }else if( ext.equalsIgnoreCase( "css")){

                       ret = CONTENTSTYPE_CSS;

                   }else if( ext.equalsIgnoreCase( "js")){

                       ret = CONTENTSTYPE_JS;

                   }else{
                       ret = CONTENTSTYPE_OTHER;
                   }
            }
        }

        return ret;
    }


    /**
     * 相対パス→フルパスURL変換する
     * @param url_relative 相対URL
     * @param url_fullpath 基準となるURL
     * @return 変換後のフルパスURL。"http://"から始まるURL
     */
    public String convertFullUrl( String url_relative, String url_fullpath )
    {
        String ret = url_relative;

        if(( url_fullpath != null ) && ( url_relative != null )){
            //変換しないといけない

            int pos1 = url_relative.indexOf("//");
            if( pos1 <= 0 ){

                if(pos1 == 0){
                    //protocol only

                    int pos2 = url_fullpath.indexOf("//");
                    if( pos2 > 0  ){
                        ret = url_fullpath.substring( 0, pos2 ) + url_relative;
                    }

                } else {

                    boolean toFullPath = false;
                    int folderNeedNum = 0;

                    String relativePath = new String( url_relative );
                    //http以外の。相対パス

                    if( url_fullpath.lastIndexOf("/") != ( url_fullpath.length() - 1 )) {
                        // The base is treated as a folder by adding a trailing "/", which also
                        // gives getRootBaseUrl() its third slash.
                        url_fullpath += "/"; // "/"がなければ足す
                    }
                    String fullPath = new String(url_fullpath);

                    while(true){
                        String nn = null;
                        if( (nn = removeFrontStr( relativePath, "../")) != null ){
                            //上のフォルダへ
                            fullPath = getUpUrl( fullPath );

                            ++folderNeedNum;
                            relativePath = nn;

                            // Only the "../" branch loops. A leading "./" is removed once and ends
                            // the loop, so whatever follows it is appended as it stands.
                            continue;

                        } else if(( nn = removeFrontStr( relativePath, "./")) != null ){
                            //同じフォルダへ
                            relativePath = nn;

                        } else {

                            if( folderNeedNum == 0 ){
                                //フォルダは不要、ルートから
                                String rootUrl = getRootBaseUrl(fullPath);
                                if( rootUrl != null ){
                                    nn = removeFrontStr( relativePath, "/");
                                    if( nn != null ){
                                        toFullPath = true;
                                        ret = rootUrl + nn;
                                    }
                                }
                            }
                        }
                        break;
                    } //while

                    if( toFullPath == false ){
                        // Otherwise one leading "/" is dropped and the rest is appended to the
                        // current folder.
                        String nn = removeFrontStr( relativePath, "/");
                        if( nn == null ){
                            nn = relativePath;
                        }

                        ret = fullPath + nn;
                    }
                }
            }
        }

        return ret;
    }


    /**
     * URLのドメイン URL部分を取得する
     * @param url 対象パスURL
     * @return ドメイン URL
     */
    private String getRootBaseUrl(String url)
    {
        String ret = null;
        if( url != null ){
            int pos1 = url.indexOf( URL_SPLIT, 0 );

            if( pos1 >= 0 ){
                pos1 = url.indexOf( URL_SPLIT, pos1+1 );

                if( pos1 >= 0 ){
                    pos1 = url.indexOf( URL_SPLIT, pos1+1 );

                    if( pos1 >= 0 ){
                        ret = url.substring( 0, pos1+1 );
                    }
                }
            }
        }
        return ret;
    }


    /**
     * str1からstr2文字列が残っていたら、取り除いて、結果文字列を返す
     * @param str1 元文字列
     * @param str2 取り除きたい文字列 str1の文字列の前からの比較
     * @return 残り文字列
     */
    private String removeFrontStr( String str1, String str2 ){

        // Returns the rest of str1 when str2 is its prefix, otherwise null. For example ("./",
        // "./") gives "". An empty str2 always gives null, so callers can test the result against
        // null.
        String ret = null;
        if( str1 == null || str2 == null ){
            return null;
        }

        int l = str2.length();

        if( l > 0 && str1.length() >= l ){
            if( str1.substring( 0, l ).equals( str2 )){
                ret = str1.substring( l, str1.length() );
            }
        }

        return ret;
    }


    /**
     * インデックスベース名を、自動生成して返す
     * 都度、追加番号がカウントアップされる。
     * @return インデックスベース名
     */
    private String getLocalIndexBaseName()
    {
        // Gives "webpageddl0", "webpageddl1" and so on. init_execute() resets the counter, and
        // stylesheet downloads share it, so names are unique within one run.
        String ret = "webpageddl" + mReplaceIndex;
        mReplaceIndex++;
        return ret;
    }

    /**
     * byteデータをファイル出力する
     * @param byteData byteデータ
     * @param FullPath savepath
     * @return 書き込み成功したらtrue
     */
    private boolean writeData( byte [] byteData, String FullPath )
    {
        // The file is closed only when it was opened, and the write's own result is what gets
        // returned.
        boolean ret = false;

        ToolFileInOut fileInOut = new ToolFileInOut();
        fileInOut.setAbsPath( true );
        if( fileInOut.openData( FullPath, false, null )){
            ret = fileInOut.writeByte( byteData );
            fileInOut.closeData();
        }

        return ret;
    }


    /**
     * System.gc() only asks the JVM for a collection; any exception from it is ignored.
     */
    private void gc()
    {
        try
        {
            System.gc();
        }
        catch (Exception e) {}
    }

    public String convertPlainText( String htmlText )
    {
        String ret = htmlText;
        if( ret != null ){
            // Only "&nbsp;" is removed. Other entities stay as they are.
            ret = ret.replace("&nbsp;","");
        }
        return ret;
    }

    /**
     * Inner class that uses the outer object's HTTP client, save folder, name counter and byte
     * total, so stylesheet assets land beside the page files and are counted in the same total.
     */
    public class DownloadCssFile
    {
        /**
         * Set by getKakkoString(): -1 when nothing matched, otherwise the index just past the
         * matched closing delimiter. download() continues from it or stops.
         */
        private int mNextPos = 0;
        public boolean download( String targetUrl, String savePath, String RootDir )
        {
            boolean ret = false;


            if( targetUrl != null ){
                // The stylesheet is fetched as text, so its references can be rewritten before it
                // is saved.
                String cssData = mHttpAccess.getUrlString( targetUrl );

                if( cssData != null ){

                    ReplaceStringList replaceStringList = new ReplaceStringList();

                    int startPos = 0;

                    while(true){

                        String urlKakko = null;

                        // url(...) 全体。置き換え対象になる
                        // Each form is tried at the next "url(" alone, so a later quoted reference
                        // never skips an earlier unquoted one.
                        int urlPos = cssData.indexOf( "url(", startPos );
                        // When no "url(" remains, urlPos is -1 and startsWith returns false for a
                        // negative offset. The quoted forms are then skipped, and the unquoted
                        // search below ends the loop.
                        String kakkoString = cssData.startsWith( "url(\"", urlPos ) ? getKakkoString( cssData, "url(\"", "\")", startPos ) : null;
                        if( kakkoString != null ){
                            // Strips the five characters of `url("` and the two of `")`:
                            // `url("a/b.png")` gives "a/b.png".
                            urlKakko = kakkoString.substring( 5, kakkoString.length()-2 );
                        }

                        if(urlKakko == null && cssData.startsWith( "url(\'", urlPos )){
                            kakkoString = getKakkoString( cssData, "url(\'", "\')", startPos );
                            if( kakkoString != null ){
                                urlKakko = kakkoString.substring( 5, kakkoString.length()-2 );
                            }
                        }

                        if(urlKakko == null ){
                            kakkoString = getKakkoString( cssData, "url(", ")", startPos );
                            if( kakkoString != null ){
                                // The unquoted form strips "url(" and ")", so `url(a.png)` gives
                                // "a.png".
                                urlKakko = kakkoString.substring( 4, kakkoString.length()-1 );
                            }
                        }


                        // mNextPos reflects only the last getKakkoString() call. When that call
                        // found nothing, the scan ends.
                        if( mNextPos < 0 ) break;
                        startPos = mNextPos;


                        int fileType = getUrlType( urlKakko );
                        // Only images and nested stylesheets are downloaded. A nested stylesheet
                        // is saved as fetched, without rewriting its own url() references.
                        if( fileType == CONTENTSTYPE_IMAGE || fileType == CONTENTSTYPE_CSS )
                        {
                            // RootDir is the stylesheet's own folder, so "../img/a.png" resolves
                            // relative to the stylesheet rather than the page.
                            String url_fullpath = convertFullUrl( urlKakko, RootDir );

                            if( url_fullpath != null ){
                                String ext = ToolFilePath.splitPath_ext( url_fullpath );
                                String localFileName = getLocalIndexBaseName();

                                if( ext != null ){
                                    localFileName = localFileName + "." + ext;
                                }


                                String fullPath = mSavePath + localFileName;

                                int dlSize = mHttpAccess.downloadUrlData( url_fullpath, fullPath );
                                if( dlSize > 0 ){
                                    mDownloadSize += dlSize;
                                    // Maps the whole matched text, quotes included, to an unquoted
                                    // `url(localName)`. It is registered only after a download
                                    // that produced bytes.
                                    replaceStringList.add( kakkoString, url_fullpath, "url(" + localFileName + ")", null, CONTENTSTYPE_IMAGE, true );
                                }
                            }
                        }

                    }

                    int cnt = replaceStringList.size();
                    for( int i = 0; i < cnt && isReqStop() == false; i++ ){
                        ReplaceString replaceString = replaceStringList.get(i);

                        if( replaceString != null ){
                            // Replaces every occurrence of the exact matched text anywhere in the
                            // stylesheet.
                            cssData = cssData.replace( replaceString.mOrgUrl, replaceString.mReplacedPath );
                            if( i%3 == 0 ) gc();
                        }
                    }

                    if( cssData != null && isReqStop() == false ){

                        // The stylesheet is saved through the overload that takes no charset, and
                        // its size is added only when the save succeeds.
                        if( ToolFileReadWrite.saveString( cssData, savePath )){
                            mDownloadSize += cssData.getBytes().length;
                        }

                    }
                    gc();

                }
            }

            return ret;
        }


        /**
         * Returns the text from spliter_start through spliter_end, or null. For "a{b:url(x.png)}"
         * with "url(" and ")" it gives "url(x.png)" and sets mNextPos to 14.
         */
        private String getKakkoString( String pageData, String spliter_start, String spliter_end, int startPos ){

            // Reset first, so a failed search leaves -1 and ends the caller's loop.
            mNextPos = -1;

            String retStr = null;
            if( pageData != null ){
                int pos1 = pageData.indexOf( spliter_start, startPos );
                if( pos1 >= 0 ){
                    int pos2 = pageData.indexOf( spliter_end, pos1 + 1 );
                    if( pos2 >= 0 && pos2 > pos1 ){
                        retStr = pageData.substring(pos1, pos2 + spliter_end.length());
                        mNextPos = pos2 + spliter_end.length();
                    }
                }
            }

            return retStr;
        }
    }


    /**
     * List of link mappings whose original texts are unique, because add() rejects a repeat of
     * mOrgUrl.
     */
    public class ReplaceStringList extends ArrayList<ReplaceString> 
    {

        /**
         * 登録リストをすべてクリアする
         */
        @Override
        public void clear(){

            // Each entry's fields are nulled before the list is emptied, so other holders of the
            // same objects see them emptied too.
            int size = size();
            for( int i = 0; i < size; i++ ){
                ReplaceString replaceString = get(i);
                if( replaceString != null ){
                    replaceString.release();
                }
            }
            super.clear();
        }


        /**
         * 登録リストに追加する
         * @param orgUrl                        元URL
         * @param fullPathUrl           フルパスURL(http://)
         * @param replacedPath          置き換え相対パス(fork後)
         * @param linkLabel                 LinkLabel(fork前)
         * @param fileType                  ファイル種別
         * @param f_download            ダウンロードフラグ
         * @return 最終的に追加された場合は、true
         */
        public boolean add(String orgUrl, String fullPathUrl, String replacedPath, String linkLabel, int fileType, boolean f_download ){

            // Uniqueness is by the original text alone. The first registration wins, and a later
            // add with the same text returns false even if its full URL or local name differs.
            boolean ret = false;
            if( search( orgUrl, null, null, 0 ) < 0){
                ret = super.add( new ReplaceString( orgUrl, fullPathUrl, replacedPath, linkLabel, fileType, f_download ) );
            } else {
                //すでにある
            }

            return ret;
        }

        /**
         * 検索を行う
         * @param orgUrl                        元URL
         * @param fullPathUrl           フルパスURL(http://)
         * @param replacedPath          置き換え相対パス(fork後)
         * @param start_index           検索開始位置
         * @return 検索にヒットしたインデックス位置。なければ-1
         */
        public  int search(String orgUrl, String fullPathUrl, String replacedPath, int start_index)
        {
            // Arguments given as null are ignored and every non-null one must match exactly. With
            // all three null the result is -1. The search starts at start_index and returns the
            // first hit.
            int ret = -1;
            if( orgUrl != null || fullPathUrl != null || replacedPath != null ){

                int size = size();
                while( start_index < size ){
                    ReplaceString data = get(start_index);
                    if( data != null ){
                        boolean isHit = true;

                        if( orgUrl != null ) {
                            if(( data.mOrgUrl == null ) || !data.mOrgUrl.equals( orgUrl ))
                                isHit = false;
                        }

                        if( isHit ){
                            if(fullPathUrl != null){
                                if(( data.mFullPathUrl != null ) && data.mFullPathUrl.equals( fullPathUrl ))
                                    isHit = true;
                                else
                                    isHit = false;
                            }
                        }

                        if( isHit ){
                            if(replacedPath != null){
                                if(( data.mReplacedPath != null ) && data.mReplacedPath.equals( replacedPath ))
                                    isHit = true;
                                else
                                    isHit = false;
                            }
                        }

                        if( isHit ){
                            ret = start_index;
                            break;
                        }
                    }
                    start_index++;
                }
            }

            return ret;
        }


        /**
         * 配列を取り出す
         * @param index 配列位置
         * @return 配列データ。位置外ならnull
         */
        @Override
        public ReplaceString get(int index)
        {
            ReplaceString ret = null;
            // Returns null for an index outside the list instead of throwing, which is why the
            // callers' loops check for null.
            if( index <= size()-1 ){
                if( index >= 0 ){
                    ret = super.get(index);
                }
            }

            return ret;
        }


        /**
         * 別のリストを追加する
         * @param aList 追加したいList
         * @return 最終的に追加されたらtrue
         */
        public boolean addList( ReplaceStringList aList )
        {
            // Copies each entry through add(), so duplicates of an existing original text are
            // skipped. The result is true if at least one entry was added.
            boolean ret = false;

            if( aList != null  ){
                int size = aList.size();
                for( int i = 0; i < size; i++ ){
                    ReplaceString replaceString = aList.get( i );
                    if( replaceString != null ){
                        boolean ret2 = add( replaceString.mOrgUrl,
                                            replaceString.mFullPathUrl,
                                            replaceString.mReplacedPath,
                                            replaceString.mLinkLabel,
                                            replaceString.mFileType,
                                            replaceString.mFlagDownloaded );

                        if( ret2 ){
                            ret = true;
                        }
                    }
                }
            }

            return ret;
        }
    }

    /**
     * One mapping from a link as written in the page to its full URL and its replacement text,
     * with its content type and whether execute() should skip fetching it.
     */
    public class ReplaceString
    {
        public String   mOrgUrl = null;       //substring of <a href="ORG_URL>...</a>
        public String   mFullPathUrl = null;     //url string
        public String   mReplacedPath = null;    //replace to this file name
        public String   mLinkLabel = null;    //link label of ... <a href="ORG_URL>mLinkLabel</a>
        /**
         * One of the CONTENTSTYPE codes; HTML or UNKNOWN lets execute() follow the link.
         */
        public int      mFileType = CONTENTSTYPE_UNKNOWN;
        /**
         * True means execute() does not fetch this link: it was already downloaded, reuses an
         * existing name, or points to an external URL.
         */
        public boolean  mFlagDownloaded = false;


       public ReplaceString( String org_url, String fullPath, String replacedPath, String linkLabel, int contentsType, boolean f_download ){
           this.add( org_url, fullPath, replacedPath, linkLabel, contentsType, f_download );
        }

       public void add( String org_url, String fullPath, String replacedPath, String linkLabel, int contentsType, boolean f_download ){
           // Each string is copied with new String, and nulls stay null.
           mOrgUrl = ( org_url == null ? null : new String(org_url) );
           mFullPathUrl = ( fullPath == null ? null : new String(fullPath) );
           mReplacedPath = ( replacedPath == null ? null : new String(replacedPath) );
           mLinkLabel = ( linkLabel == null ? null : new String(linkLabel) );
           mFileType = contentsType;
           mFlagDownloaded = f_download;
        }


       /**
        * Clears every field back to its default; called from ReplaceStringList.clear().
        */
       public void release( ){
           mOrgUrl = null;
           mFullPathUrl = null;
           mReplacedPath = null;
           mLinkLabel = null;
           mFileType = CONTENTSTYPE_UNKNOWN;
           mFlagDownloaded = false;
       }

        public boolean isSaveFullpathUrl( String fullPathUrl ){
            boolean ret = false;

            return ret;
        }
    }
}

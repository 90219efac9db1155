/*
 * Holds the app's shared constants: command codes, view and background-task identifiers, URL
 * prefixes, file names, ARGB colours, text sizes, request codes, ad identifiers and a test-mode
 * flag. The colours are computed through Color calls once, when the class loads.
 */
package jp.gr.java_conf.appdev.app.functions;

import android.graphics.Color;

public class AppStatics {
    /**
     * The fourteen COMMAND_ codes are all distinct, so a switch on them cannot confuse two
     * commands. They are not listed in numeric order: EXITAPP (105) sits between INITAPP (100) and
     * APPTHREADFUNC (110).
     */
    public static final int COMMAND_INITAPP = 100;                      //画面再構築
    public static final int COMMAND_APPTHREADFUNC = 110;                //スレッド開始
    public static final int COMMAND_APPTHREADFUNC_ENDNOTIFY = 120;       //スレッド終了通知

    public static final int COMMAND_SHOWVIEW = 200;                     //各Viewへの遷移表示

    public static final int COMMAND_EXITAPP = 105;                      //アプリ終了
    public static final int COMMAND_SHOW_TITLEPROGRESS = 250;           //タイトル部プログレス表示更新
    public static final int COMMAND_INVALIDATE_PROJECTLIST = 230;       //プロジェクトリスト　更新
    public static final int COMMAND_DOWNLOAD_STARTSTOP = 330;           //ダウンロード開始・停止
    public static final int COMMAND_ADD_NEW_URL = 300;                  //新規URL
    public static final int COMMAND_SHOW_PROGRESS = 270;                //プログレス表示更新
    public static final int COMMAND_UPDATE_LISTTITLE = 280;             //リストタイトル更新
    public static final int COMMAND_SHOW_APPWEBVIEW = 500;              //ブラウザ表示
    public static final int COMMAND_REQGDPR = 510;                      //GDPR同意要求
    public static final int COMMAND_PREAPP = 530;                       //事前処理
    public static final int COMMAND_SHOW_TOAST = 550;                   //Toast表示

    /**
     * An int field that is never assigned is 0, which equals VIEWTYPE_UNKNOWN.
     */
    public static final int VIEWTYPE_UNKNOWN = 0;
    public static final int VIEWTYPE_FIRSTSHOW = 100;
    public static final int VIEWTYPE_PROJECTLIST = 110;

    /**
     * APPTHREADFUNC_UNKNOWN is 0 for the same reason. The other codes are not in ascending order:
     * CLEAR_FILE (310) comes before DOWNLOAD (300).
     */
    public static final int APPTHREADFUNC_UNKNOWN = 0;
    public static final int APPTHREADFUNC_INITAPP = 100;
    public static final int APPTHREADFUNC_EXITAPP = 110;
    public static final int APPTHREADFUNC_CLEAR_FILE = 310;
    public static final int APPTHREADFUNC_DOWNLOAD = 300;
    public static final int APPTHREADFUNC_DELETE_ITEM = 330;
    public static final int APPTHREADFUNC_SERIALIZE_PROJECT = 350;

    public static final String STRING_URL_TOP = "http://";

    public static final int ID_APPWEBVIEW = 123;

    public static final String FNAME_SETTINGDATA = "appsetting.dat";
    public static final String FNAME_PROJECTLIST = "project.list";

    /**
     * Color.rgb gives an opaque colour, so COLOR_BASE and COLOR_BASE_TEXT (argb with alpha 255)
     * hold the same int.
     */
    public static final int COLOR_BASE = Color.rgb(77,77,77);
    public static final int COLOR_VOIDBASE = Color.BLACK;
    public static final int COLOR_FIRSTVIEW = Color.BLACK;

    public static final int COLOR_BASE_LIST = Color.WHITE;

    public static final int COLOR_BASE_TEXT = Color.argb(255,77,77,77);

    public static final int COLOR_LISTTITLE_BASE = Color.rgb(87,87,157);
    public static final int COLOR_LISTTITLE_TEXT = Color.WHITE;

    /**
     * Alpha 170 of 255 is about two-thirds opaque. UNKNOWN and WAIT are equal, so these two states
     * look the same.
     */
    public static final int COLOR_STATECOLOR_UNKNOWN = Color.argb(170,255,255,255);
    public static final int COLOR_STATECOLOR_WAIT = Color.argb(170,255,255,255);
    public static final int COLOR_STATECOLOR_EXECUTING = Color.argb(170,255,255,187);
    public static final int COLOR_STATECOLOR_FAIL = Color.argb(170,157,157,157);
    public static final int COLOR_STATECOLOR_COMPLETE = Color.argb(170,200,255,210);


    public static final int SIZE_BASETEXT = 14;
    public static final int SIZE_TITLETEXT = 15;

    /**
     * The two request codes differ, so their results can be told apart.
     */
    public static final int REQCODE_PERMISSION_WRITEEXTERNALSTORAGE = 777;
    public static final int REQCODE_OPENOSAPPSETTING = 778;

    public static final String STRING_URL_TOP_S = "https://";

    public static final String ADMOB_APPID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    public static final String PUBCODE = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * This flag is not final. It can change at run time, and all readers share the one static
     * value.
     */
    public static boolean APPMODE_TEST = false;

    public static final int GDPRTEST = 0;
}

package jp.gr.java_conf.appdev.app.ui;

import android.content.Context;
import android.widget.LinearLayout;

import jp.gr.java_conf.appdev.app.main.AppData;

/**
 * A screen of the app: a LinearLayout whose id is its view type (AppStatics.VIEWTYPE_*).
 */
public class ViewBase extends LinearLayout {
    protected AppData mAppData = null;

    public ViewBase( Context context, int viewid, AppData appData ){
        super( context );
        setId( viewid );
        mAppData = appData;
    }

    /**
     * Clears the view for the subclass to build its controls.
     * @return false without AppData
     */
    public boolean initCtrl(){
        removeAllViews();
        return mAppData != null;
    }

    public LinearLayout getClientView(){ return this; }
}

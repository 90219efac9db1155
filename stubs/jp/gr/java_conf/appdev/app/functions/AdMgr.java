package jp.gr.java_conf.appdev.app.functions;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad network's banner manager, which can't be had here: it loads no ad and
 * reaches no network. It shows a solid placeholder banner, getAdHeight() dp high, in the ad row.
 */
public class AdMgr {
    private static final int AD_HEIGHT_DP = 50;

    /**
     * @return the banner's height in dp
     */
    public int getAdHeight(){ return AD_HEIGHT_DP; }

    public void add( Activity activity, LinearLayout layout ){
        TextView banner = new TextView( activity );
        banner.setText( "Ad" );
        banner.setGravity( Gravity.CENTER );
        banner.setTextColor( Color.WHITE );
        banner.setBackgroundColor( Color.rgb( 40, 110, 160 ));
        int height = (int) ( AD_HEIGHT_DP * activity.getResources().getDisplayMetrics().density );
        layout.addView( banner, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, height ));
    }

    /**
     * A real banner would load a new ad here; the placeholder stays as it is.
     */
    public void update( long time ){
    }
}

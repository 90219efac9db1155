/*
 * Adds a styled, full-width title TextView to a given LinearLayout.
 */
package jp.gr.java_conf.appdev.app.ui;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.gr.java_conf.appdev.app.functions.AppStatics;

public class UISubFunc {

    /**
     * Adds a title bar to the layout.
     * @param padding padding in dp
     * @return the title's TextView
     */
    public static TextView addTitle( Context context, LinearLayout layout, String text, int padding ){
        TextView title = new TextView( context );
        // Converts dp to pixels and truncates: 8 dp at density 2.0 gives 16 px, and at 1.5 gives
        // 12 px.
        int pad = (int) ( padding * context.getResources().getDisplayMetrics().density );
        title.setPadding( pad, pad, pad, pad );
        title.setBackgroundColor( AppStatics.COLOR_LISTTITLE_BASE );
        title.setTextColor( AppStatics.COLOR_LISTTITLE_TEXT );
        title.setTextSize( AppStatics.SIZE_TITLETEXT );
        title.setText( text );
        // Full width, as tall as its text, and placed after the layout's current children.
        layout.addView( title, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ));
        return title;
    }
}

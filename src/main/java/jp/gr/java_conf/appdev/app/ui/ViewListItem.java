/*
 * Builds one row of the download item list in code: a check box at the left and two stacked text
 * views filling the rest, with the row's background showing the item's state. The row does not
 * fill in its texts; the caller sets them through getTextView. Toggling the check box reports the
 * row's position through OnUpdateImteListener, and the caller updates the item.
 */
package jp.gr.java_conf.appdev.app.ui;

import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.gr.java_conf.appdev.app.functions.AppStatics;
import jp.gr.java_conf.appdev.app.functions.DownloadProjectMgr.DownloadItem;
import jp.gr.java_conf.appdev.app.main.AppData;
import jp.gr.java_conf.appdev.app.main.MainActivity;

/**
 * A row of the item list: the enable check box, then the title (text 0) over the status (text 1),
 * on the colour of the item's state.
 */
public class ViewListItem extends LinearLayout {
    /** The itemtype that the check box reports */
    public static final int ITEMTYPE_ENABLE = 0;

    public interface OnUpdateImteListener {
        /**
         * id is the row position, itemtype is ITEMTYPE_ENABLE, and enable is the new checked
         * state.
         */
        void update( int id, int itemtype, boolean enable );
    }

    /**
     * Index 0 is the title and 1 the status; both are filled in the constructor.
     */
    private final TextView[] mTextViews = new TextView[2];

    /**
     * @param height   row height in dp
     * @param position the row, reported as the listener's id
     */
    public ViewListItem( MainActivity activity, AppData appData, int height, final int position, int state,
                         boolean enable, final OnUpdateImteListener listener ){
        super( activity );
        setOrientation( HORIZONTAL );
        setGravity( Gravity.CENTER_VERTICAL );
        // Converts dp to pixels by the scaled density: 60 dp at 3.0 gives a minimum of 180 px.
        setMinimumHeight( (int) ( height * appData.getScaledDensity() ));
        setBackgroundColor( getStateColor( state ));

        CheckBox check = new CheckBox( activity );
        check.setChecked( enable );
        // the row keeps its taps and long presses
        check.setFocusable( false );
        check.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged( CompoundButton button, boolean checked ){
                // setChecked above ran before the listener was attached, so building the row
                // reports nothing.
                listener.update( position, ITEMTYPE_ENABLE, checked );
            }
        });
        addView( check, new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));

        LinearLayout texts = new LinearLayout( activity );
        texts.setOrientation( VERTICAL );
        for( int i = 0; i < mTextViews.length; i++ ){
            TextView text = new TextView( activity );
            text.setTextColor( AppStatics.COLOR_BASE_TEXT );
            text.setTextSize( i == 0 ? AppStatics.SIZE_TITLETEXT : AppStatics.SIZE_BASETEXT );
            texts.addView( text );
            mTextViews[i] = text;
        }
        // Width 0 with weight 1 gives the texts all the width the check box leaves.
        addView( texts, new LayoutParams( 0, LayoutParams.WRAP_CONTENT, 1.0f ));
    }

    /**
     * @param index 0 = title, 1 = status
     */
    public TextView getTextView( int index ){
        // Any other index gives null.
        return index >= 0 && index < mTextViews.length ? mTextViews[index] : null;
    }

    static int getStateColor( int state ){
        switch( state ){
            case DownloadItem.STATE_DOWNLOADING:
                return AppStatics.COLOR_STATECOLOR_EXECUTING;
            case DownloadItem.STATE_COMPLETE:
                return AppStatics.COLOR_STATECOLOR_COMPLETE;
            case DownloadItem.STATE_FAIL:
            // Failed and stopped rows share one colour; STATE_NONE and any unlisted state fall to
            // the default.
            case DownloadItem.STATE_STOPPED:
                return AppStatics.COLOR_STATECOLOR_FAIL;
            default:
                return AppStatics.COLOR_STATECOLOR_UNKNOWN;
        }
    }
}

/*
 * Builds MainActivity, idles the main looper so posted layout work is done, and prints the text of
 * each TextView in the window, depth first. Then it draws the whole window into an ARGB bitmap and
 * writes it as a PNG to target/screen.png, relative to the working folder. NATIVE graphics mode
 * makes the drawing produce real pixels.
 */
package jp.gr.java_conf.appdev.app.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, prints the texts on its screen and saves a screenshot to
 * target/screen.png. Not a test: run it with `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        shadowOf( Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        printTexts( screen );
        Bitmap bitmap = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 );
        screen.draw( new Canvas( bitmap ));
        try( OutputStream out = new FileOutputStream( "target/screen.png" )){
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
    }

    static void printTexts( View view ){
        // Buttons and EditTexts are TextViews, so their texts are printed too.
        if( view instanceof TextView ) System.out.println( "screen: " + ((TextView) view).getText());
        if( view instanceof ViewGroup ){
            for( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ ) printTexts( ((ViewGroup) view).getChildAt( i ));
        }
    }
}

/*
 * The launch intent comes from the manifest unless -Dstart names an activity class, and that class
 * is built visible from the same intent. The main looper then gets about three seconds to run
 * posted work. Afterwards the visible texts are printed depth first, and the whole window is drawn
 * into a PNG.
 */
package si.dratatia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: brings the stand-in server up, lets Robolectric create the application and the
 * launcher activity from the manifest (or the activity named by -Dstart), prints the texts on the
 * screen and writes a screenshot to target/start.png.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class BigbangStart
{
    @Test
    public void start() throws Exception
    {
        StandInServer.start();
        // The package manager's launch intent names the manifest's launcher activity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage( "si.dratatia" );
        String name = System.getProperty( "start", "" );
        if( !name.isEmpty() )
        {
            // -Dstart must be a fully qualified class name that Class.forName can load.
            intent = new Intent( RuntimeEnvironment.getApplication(), Class.forName( name ) );
        }
        @SuppressWarnings( "unchecked" )
        Class<? extends Activity> activityClass = (Class<? extends Activity>)Class.forName( intent.getComponent().getClassName() );
        // visible() attaches the window, which gives the decor view a real size for the bitmap
        // below.
        Activity activity = Robolectric.buildActivity( activityClass, intent ).setup().visible().get();
        // 30 rounds of 100 ms come to about 3 s for background work to post its results.
        for( int i = 0; i < 30; i++ )
        {
            Thread.sleep( 100 );
            // Runs everything posted to the main looper so far, including results from background
            // threads.
            shadowOf( Looper.getMainLooper() ).idle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println( "Screen of " + activityClass.getName() + ":" );
        printTexts( root );

        Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
        root.draw( new Canvas( bitmap ) );
        // The relative path resolves against the working directory, so target must exist there.
        File png = new File( "target/start.png" );
        try( FileOutputStream out = new FileOutputStream( png ) )
        {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.out.println( "Screenshot: " + png.getPath() );
    }

    private static void printTexts( View view )
    {
        // A view that is invisible or gone is skipped together with all its children.
        if( view.getVisibility() != View.VISIBLE )
        {
            return;
        }
        // Only non-empty texts are printed, each indented by two spaces.
        if( view instanceof TextView && ( (TextView)view ).getText().length() > 0 )
        {
            System.out.println( "  " + ( (TextView)view ).getText() );
        }
        if( view instanceof ViewGroup )
        {
            ViewGroup group = (ViewGroup)view;
            for( int i = 0; i < group.getChildCount(); i++ )
            {
                printTexts( group.getChildAt( i ) );
            }
        }
    }
}

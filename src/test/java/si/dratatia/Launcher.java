/*
 * Starts an activity the way the launcher would, for tests that select a screen by its label. It
 * queries the package manager for si.dratatia's MAIN/LAUNCHER activities, takes the first entry
 * whose label equals the one given, and builds that activity with Robolectric. The intent is a
 * copy of the query intent with the entry's class set. If no entry matches, the method throws an
 * AssertionError.
 */
package si.dratatia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a screen the way the launcher does: from the package manager's MAIN / LAUNCHER entry of
 * si.dratatia with the label.
 */
public final class Launcher
{
    /**
     * The cast to T is unchecked, so the caller's expected type must match the activity behind the
     * label.
     */
    @SuppressWarnings( "unchecked" )
    public static <T extends Activity> T start( String label )
    {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( "si.dratatia" );
        for( ResolveInfo entry : packageManager.queryIntentActivities( main, 0 ) )
        {
            // loadLabel gives the entry's own label, or the application's label when the entry has
            // none.
            if( label.equals( entry.loadLabel( packageManager ).toString() ) )
            {
                Intent intent = new Intent( main ).setClassName( entry.activityInfo.packageName, entry.activityInfo.name );
                try
                {
                    return (T)Robolectric.buildActivity( Class.forName( entry.activityInfo.name ).asSubclass( Activity.class ), intent ).setup().get();
                }
                catch( ClassNotFoundException e )
                {
                    // A class listed in the manifest but missing from the classpath fails the
                    // test, not just this call.
                    throw new AssertionError( e );
                }
            }
        }
        throw new AssertionError( "No launcher entry " + label );
    }
}

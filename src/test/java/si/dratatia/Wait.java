package si.dratatia;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background work (AsyncTask, AQuery, image loads, downloads) runs on real threads and posts its
 * results to the main looper: lets it run until the condition holds, for 10 s at most.
 */
public final class Wait
{
    /**
     * It polls every 50 ms, 200 times at most: 200 × 50 ms = 10 s. A condition already true
     * returns at once without idling the looper. The last assert rechecks after the final idle.
     */
    public static void until( BooleanSupplier condition )
    {
        for( int i = 0; i < 200 && !condition.getAsBoolean(); i++ )
        {
            try
            {
                Thread.sleep( 50 );
            }
            catch( InterruptedException e )
            {
                throw new AssertionError( e );
            }
            // Posted results reach the UI only through this idle, because Robolectric's main
            // looper runs nothing by itself.
            shadowOf( Looper.getMainLooper() ).idle();
        }
        assertTrue( "Timed out waiting", condition.getAsBoolean() );
    }
}

/*
 * Checks that a Bonus tab fragment refreshes when it is shown only once its last refresh time,
 * kept in the Bonus shared preferences, is older than BonusConsts.REFRESH_INTERVAL_MINS.
 */
package si.dratatia.bonus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import si.dratatia.bonus.account.LoginActivity;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class AbstractBonusFragmentTest
{
    /**
     * Counts its onRefreshView calls, so the test can see whether showing the fragment refreshed
     * it.
     */
    public static class CountingFragment extends AbstractBonusFragment
    {
        int refreshes;

        @Override
        public String getHelpText()
        {
            return null;
        }

        @Override
        public void onRefreshView()
        {
            refreshes++;
        }
    }

    @Test
    public void aShownTabRefreshesOnlyAfterTheRefreshInterval()
    {
        LoginActivity activity = Robolectric.buildActivity( LoginActivity.class ).setup().get();
        CountingFragment fragment = new CountingFragment();
        activity.getSupportFragmentManager().beginTransaction().add( fragment, "counting" ).commit();
        // commit() only schedules the add; executing the pending transactions attaches the
        // fragment before the test calls it.
        activity.getSupportFragmentManager().executePendingTransactions();

        fragment.saveLastRefreshDate();
        fragment.onFragmentShown();
        assertEquals( 0, fragment.refreshes );

        // A refresh one interval plus one second ago must still count as fresh; one more minute
        // must bring exactly one refresh.
        lastRefresh( activity, BonusConsts.REFRESH_INTERVAL_MINS );
        fragment.onFragmentShown();
        assertEquals( 0, fragment.refreshes );

        lastRefresh( activity, BonusConsts.REFRESH_INTERVAL_MINS + 1 );
        fragment.onFragmentShown();
        assertEquals( 1, fragment.refreshes );
    }

    private static void lastRefresh( LoginActivity activity, int minutesAgo )
    {
        // Example: minutesAgo 3 gives now minus 180000 minus 1000 ms, that is 181 seconds ago; the
        // time is stored under "counting", the tag the fragment was added with.
        long time = new Date().getTime() - minutesAgo * 60 * 1000L - 1000;
        activity.getSharedPreferences( BonusConsts.PREFS_NAME, 0 ).edit().putLong( "counting", time ).commit();
    }
}

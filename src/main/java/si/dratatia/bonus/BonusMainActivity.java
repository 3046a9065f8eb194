/*
 * Hosts the bonus tabs and routes help and refresh to the fragment of the selected tab, found
 * through the tabs fragment's currentTabTag.
 */
package si.dratatia.bonus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.androidquery.AQuery;

import si.dratatia.R;

public class BonusMainActivity extends AbstractBonusActivity
{

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.bonus_main );
        new AQuery( this ).id( R.id.actionbar_big_title ).text( R.string.bonus_general_title );
    }

    @Override
    public String getHelpText()
    {
        AbstractBonusFragment currentFragment = getSelectedFragment();
        // Requires a selected AbstractBonusFragment, since the result is used without a null
        // check.
        return currentFragment.getHelpText();
    }

    /**
     * Returns null when tabs_fragment is not a BonusTabsFragment or the fragment tagged with its
     * currentTabTag is not an AbstractBonusFragment.
     */
    private AbstractBonusFragment getSelectedFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment tabsFragment = fm.findFragmentById( R.id.tabs_fragment );
        if( tabsFragment instanceof BonusTabsFragment )
        {
            Fragment contentFragment = fm.findFragmentByTag( ( (BonusTabsFragment)tabsFragment ).currentTabTag );
            if( contentFragment instanceof AbstractBonusFragment )
            {
                return (AbstractBonusFragment)contentFragment;
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // load the menu from resource
        getMenuInflater().inflate( R.layout.bonus_general_options_menu, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if( item.getItemId() == R.id.bonus_refresh_menuitem )
        {
            // The menu refresh calls refreshView directly, bypassing the time check in
            // onFragmentShown, though it is still skipped while the fragment shows a progress
            // dialog.
            getSelectedFragment().refreshView();
        }
        return super.onOptionsItemSelected( item );
    }

}

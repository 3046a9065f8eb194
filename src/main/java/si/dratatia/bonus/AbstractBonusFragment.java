/*
 * Base class for the bonus tab fragments. In onCreate it keeps its host if that is an
 * AbstractBonusActivity, then delegates credentials, JSON checks, URLs and the dialog context to
 * it. It also throttles automatic refreshes: saveLastRefreshDate records a timestamp under the
 * fragment's tag in the shared bonus preferences, and onFragmentShown calls refreshView only when
 * more than REFRESH_INTERVAL_MINS minutes have passed.
 */
package si.dratatia.bonus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Date;

import org.json.JSONObject;

import si.dratatia.TransparentProgressDialog;
import si.dratatia.bonus.account.UserCredentials;

public abstract class AbstractBonusFragment extends Fragment {
    
    /**
     * The host must be an AbstractBonusActivity, since the delegating methods call this field
     * without a null check.
     */
    private AbstractBonusActivity _bonusActivity;
    private TransparentProgressDialog _progressDialog;
    
    // region Help
    
    public abstract String getHelpText();
    
    // endregion
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        Activity activity = getActivity();
        
        if( activity instanceof AbstractBonusActivity )
        {
            _bonusActivity = (AbstractBonusActivity)activity;
        }
    }
    
    public AbstractBonusActivity getBonusActivity()
    {
        return _bonusActivity;
    }
    
    public UserCredentials getUserCredentials()
    {
        return getBonusActivity().getUserCredentials();
    }
    
    public boolean checkJsonResponse( JSONObject jsonObject )
    {
        return getBonusActivity().checkJsonResponse( jsonObject );
    }
    
    public String getUrl( int resource_id )
    {
        return getBonusActivity().getUrl( resource_id );
    }
    
    public void saveLastRefreshDate()
    {
        SharedPreferences settings = getBonusActivity().getSharedPreferences( BonusConsts.PREFS_NAME, 0 );
        SharedPreferences.Editor editor = settings.edit();
        
        // The fragment tag is the preference key, so fragments sharing a tag share one timestamp.
        editor.putLong( getTag(), new Date().getTime() );
        editor.commit();
    }
    
    private boolean shouldRefreshView() {

        boolean shouldRefreshView = false;
        
        try
        {
            SharedPreferences settings = getBonusActivity().getSharedPreferences( BonusConsts.PREFS_NAME, 0 );
            
            long currDate = new Date().getTime();
            // A missing entry defaults to now, giving a zero duration, so a fragment never saved
            // through saveLastRefreshDate is not refreshed by onFragmentShown.
            long dateLastRefresh = settings.getLong( getTag(), currDate );
            
            // check if refresh time has passed
            long duration = currDate - dateLastRefresh;
            // Integer division truncates: 15 min 59 s gives 15, which is not greater than 15,
            // while 16 min gives 16 and triggers a refresh.
            long minutes = duration / ( 1000 * 60 );
            shouldRefreshView = ( minutes > BonusConsts.REFRESH_INTERVAL_MINS );
        }
        catch( Exception e )
        {}
        
        return shouldRefreshView;
    }
    
    public void refreshView()
    {
        try
        {
            // A non-null dialog means this fragment is showing progress, so a further refresh is
            // skipped; exceptions from onRefreshView are swallowed.
            if( _progressDialog == null )
            {
                onRefreshView();
            }
        }
        catch( Exception e )
        {}
    }
    
    public abstract void onRefreshView();
    
    public void onFragmentShown()
    {
        if( shouldRefreshView() )
        {
            refreshView();
        }
    }
    
    public void showProgressDialog()
    {
        if( _progressDialog == null )
        {
            _progressDialog = TransparentProgressDialog.show( getBonusActivity() );
        }
    }
    
    public void hideProgressDialog()
    {
        if( _progressDialog != null )
        {
            TransparentProgressDialog.dismiss( _progressDialog );
            _progressDialog = null;
        }
    }
    
}

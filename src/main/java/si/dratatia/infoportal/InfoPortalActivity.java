package si.dratatia.infoportal;

import si.dratatia.R;
import si.dratatia.common.AbstractWebActivity;

/**
 * Web activity showing the info portal; links outside it open in the browser.
 */
public class InfoPortalActivity extends AbstractWebActivity
{
    public InfoPortalActivity()
    {
        super( R.string.bb_main_info_portal );
    }
    
    @Override
    protected String getRootUrl()
    {
        return getString( R.string.bb_info_portal_url );
    }
    
    @Override
    protected boolean isInternalUrl( String url )
    {
        return url.startsWith( getRootUrl() );
    }
}

/*
 * Sets up the whole process and holds data shared by screens. onCreate runs the base setup,
 * installs an empty user login and a download listener that ignores events, makes memory and disk
 * caching the image loader's default, and registers with Urban Airship for push messages routed to
 * IntentReceiver. Screens get the stores model through StoresReader callbacks and the dictionary
 * model through a lazily loaded, cached field.
 */
package si.dratatia;

import android.util.Log;
import android.view.Display;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.download.DownloadInfo;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import si.dratatia.dictionary.DictionaryModel;
import si.dratatia.dictionary.DictionaryReader;
import si.dratatia.pushnotification.IntentReceiver;
import si.dratatia.stores.StoresReader;

public class BigbangApplication extends ZalneviaApplication
{
    private static final String LOG_TAG = "BigbangApplication";
    
    private DictionaryModel mDictionaryModel;
    
    public BigbangApplication()
    {
        super();
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        setLogedUserInfo( new UserLoginInfo( "", "", "", null ) );
        
        // The dispatcher body is empty, so download progress and cancellation produce no reaction
        // here.
        downloadProgressDispatcher = new DownloadProgressDispatcher() {

            @Override
            public void notify( DownloadInfo downloadInfo, boolean canceled )
            {
            }
        };
        
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( getApplicationContext() )
                .defaultDisplayImageOptions( defaultOptions )
                .build();
        // This runs once per process, before any screen can ask ImageLoader to display an image.
        ImageLoader.getInstance().init( config );
        
        // takeOff comes first because the PushManager calls below depend on the airship being
        // initialised.
        UAirship.takeOff( this );
        PushManager.enablePush();
        PushManager.shared().setIntentReceiver( IntentReceiver.class );
    }
    
    public void getStoresModel( StoresReader.OnStoresModelReceivedEvent listener )
    {
        // Passes false for skipCache, so cached store data may be served.
        StoresReader.from( listener, BigbangApplication.this, false );
    }
    
    public void getStoresModel( StoresReader.OnStoresModelReceivedEvent listener, boolean skipCache )
    {
        StoresReader.from( listener, BigbangApplication.this, skipCache );
    }
    
    public DictionaryModel getDictionaryModel()
    {
        // Loaded on the first call only; the result, including the empty fallback, stays cached,
        // so a failed read is not retried unless setDictionaryModel replaces it.
        if( mDictionaryModel == null )
        {
            try
            {
                mDictionaryModel = DictionaryReader.from( "dicts.json", BigbangApplication.this );
            }
            catch( Exception e )
            {
                Log.e( LOG_TAG, "Error reading dicts.json", e );
                // An empty model keeps callers from receiving null when reading dicts.json throws.
                mDictionaryModel = new DictionaryModel();
            }
        }
        return mDictionaryModel;
    }
    
    public void setDictionaryModel( DictionaryModel instance )
    {
        mDictionaryModel = instance;
    }
    
    @Override
    public boolean isTablet( Display display )
    {
        // Always reports a phone, whatever the display.
        return false;
    }
    
}

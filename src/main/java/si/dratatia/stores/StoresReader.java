package si.dratatia.stores;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import si.dratatia.R;

/**
 * Reads the StoresModel from the web site. The last good answer is kept in the shared
 * preferences: it is answered first (unless the cache is skipped), and it is answered
 * instead when the web site can't be read.
 */
public class StoresReader
{
    /** Path of the stores JSON under the common root URL. */
    private static final String STORES_PATH = "stores.json";

    private static final String LOG_TAG = "StoresReader";
    private static final String PREFS_NAME = "bb_web_data";
    private static final String PREFS_STORES_JSON = "bb_stores_json";

    /**
     * Receives the stores model, on the main thread.
     */
    public interface OnStoresModelReceivedEvent
    {
        public void onStoresModelReceived( StoresModel model );
    }

    /**
     * Reads the stores model in the background. The listener gets the cached model first
     * (unless skipCache is set or there is none), then the model read from the web site. When
     * the web site can't be read and nothing was answered yet, it gets the cached model, or an
     * empty one.
     */
    public static void from( OnStoresModelReceivedEvent listener, Context context, boolean skipCache )
    {
        // The path is joined to the root URL resource as is, with no separator added between them.
        String url = context.getString( R.string.bb_common_root_url ) + STORES_PATH;
        new ReadStoresTask( listener, context, skipCache ).execute( url );
    }

    /**
     * Parses the JSON array of stores.
     */
    private static StoresModel parse( String json ) throws JsonParseException
    {
        Store[] stores = new Gson().fromJson( json, Store[].class );
        // Gson gives null for an empty answer. That counts as a parse error, so an empty body is
        // never cached and never answered.
        if( stores == null )
        {
            throw new JsonParseException( "No stores in the answer" );
        }
        return new StoresModel( stores );
    }

    /**
     * Progress carries the cached model. The result carries the model read from the web site or
     * the fallback, and a null result means there is nothing more to send.
     */
    private static class ReadStoresTask extends AsyncTask<String, StoresModel, StoresModel>
    {
        private final OnStoresModelReceivedEvent mListener;
        private final Context mContext;
        private final boolean mSkipCache;

        public ReadStoresTask( OnStoresModelReceivedEvent listener, Context context, boolean skipCache )
        {
            mListener = listener;
            mContext = context;
            mSkipCache = skipCache;
        }

        @Override
        protected StoresModel doInBackground( String... urls )
        {
            SharedPreferences prefs = mContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
            // Only JSON that parsed is ever cached.
            String cachedJson = prefs.getString( PREFS_STORES_JSON, null );
            // The cache is parsed before the request, so it can still serve as the fallback after
            // a failed read.
            StoresModel cachedModel = cachedJson != null ? parse( cachedJson ) : null;
            if( !mSkipCache && cachedModel != null )
            {
                publishProgress( cachedModel );
            }

            try
            {
                HttpGet httpGet = new HttpGet( urls[0] );

                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts are in milliseconds: 30 s to connect and 50 s between reads.
                HttpConnectionParams.setConnectionTimeout( httpParameters, 30000 );
                HttpConnectionParams.setSoTimeout( httpParameters, 50000 );

                DefaultHttpClient httpClient = new DefaultHttpClient( httpParameters );
                HttpResponse response = httpClient.execute( httpGet );
                String json = EntityUtils.toString( response.getEntity(), "UTF-8" );
                httpClient.getConnectionManager().shutdown();

                // The answer is parsed before it is stored, so a body that fails to parse never
                // replaces the cached one.
                StoresModel model = parse( json );
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString( PREFS_STORES_JSON, json );
                // commit writes synchronously, which is acceptable on this background thread.
                editor.commit();
                return model;
            }
            catch( Exception e )
            {
                // Any failure, in the network, the read or the parse, falls through to the
                // fallback below.
                Log.e( LOG_TAG, "Error reading the stores from " + urls[0], e );
            }

            if( !mSkipCache && cachedModel != null )
            {
                // The listener already has the cached model.
                return null;
            }
            // Even with skipCache set, the cached model is answered here when the web site fails.
            // An empty model is answered only when nothing is cached.
            return cachedModel != null ? cachedModel : new StoresModel();
        }

        @Override
        protected void onProgressUpdate( StoresModel... models )
        {
            // Runs on the main thread, always before onPostExecute.
            mListener.onStoresModelReceived( models[0] );
        }

        @Override
        protected void onPostExecute( StoresModel model )
        {
            // Null means the listener already has the cached model and gets nothing more.
            if( model != null )
            {
                mListener.onStoresModelReceived( model );
            }
        }
    }
}

/*
 * Lists web products, each with its name, price and first picture, and opens a tapped product's
 * page in an external viewer. On create it first fills the list from JSON cached in shared
 * preferences, then always starts a background download of the same list. The download stores new
 * JSON in the cache and replaces the list only when the text differs from the cached copy. The
 * progress bar stays up until either source yields data or the download fails. Adapter rows
 * alternate between two layouts by position.
 */
package si.dratatia.hitonweb;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.dratatia.BigbangActivity;
import si.dratatia.R;

public class HitOnWebActivity extends ListActivity {

    /**
     * Set only after the cached JSON has produced a list. OnError checks it so it switches the
     * views only when the cache showed nothing, because otherwise they are already switched.
     */
    private boolean weHaveData;
    /**
     * The click handlers index into this list by position, so it is replaced together with each
     * new adapter to stay aligned with the rows shown.
     */
    private List<Product> products;
    private View listLayout;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bb_hit_on_web);
        weHaveData = false;

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        listLayout = findViewById(R.id.listLayout);
        // Kept invisible, not gone, until data arrives or the download fails.
        listLayout.setVisibility(View.INVISIBLE);

        // Set header text
        AQuery aq = new AQuery(this);
        aq.id(R.id.actionbar_big_title).getTextView().setText(R.string.bb_main_hit_on_net);

        //Get JSON data
        SharedPreferences prefs = getSharedPreferences("bb_web_data", MODE_PRIVATE);
        // Written by DownloadWebpageTask after each changed download. It is null on a first run,
        // which leaves the screen waiting for the download.
        String json = prefs.getString("bb_hit_on_web_json", null);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                products = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each item has its own try, so an object that fails to parse, such as one
                    // without a Pictures array, is logged and skipped while the rest still show.
                    try {
                        final JSONObject jsonObj = jsonArray.getJSONObject(i);
                        Product product = new Product(jsonObj);
                        products.add(product);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                setListAdapter(new HitOnWebAdapter(HitOnWebActivity.this, products));
                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int pos, long id) {
                        String sUrl = products.get(pos).Url;
                        // Relative product paths get the site root prepared. For example, "/p/1"
                        // becomes the root followed by "/p/1", while any value starting with
                        // "http", https included, is used as it is.
                        if (!sUrl.startsWith("http")) {
                            sUrl = "http://www.dratatia.si" + sUrl;
                        }
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)));
                    }
                });

                progressBar.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                weHaveData = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Download from web
        new DownloadWebpageTask(new OnProductsRecievedListener() {
            @Override
            public void OnStart() {
            }

            // Runs on the UI thread from onPostExecute, and only when the downloaded JSON differs
            // from the cache. The field is replaced before the new adapter and click listener are
            // set, so click positions refer to the list being displayed.
            @Override
            public void OnProductsRecieved(List<Product> products) {
                HitOnWebActivity.this.products = products;

                setListAdapter(new HitOnWebAdapter(HitOnWebActivity.this, products));

                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int pos, long id) {
                        String sUrl = HitOnWebActivity.this.products.get(pos).Url;
                        if (!sUrl.startsWith("http")) {
                            sUrl = "http://www.dratatia.si" + sUrl;
                        }
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)));
                    }
                });

                progressBar.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void OnError() {
                // Also reached when the download succeeded but matched the cache, because the task
                // returns null then; with cached data on screen, nothing changes.
                if(!weHaveData) {
                    progressBar.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                }
            }
        }).execute(getResources().getString(R.string.bb_hit_on_web_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the user clicks the "Up" button.
     */
    public void onUp(View view) {
        // Start a new instance of the main activity (which might be on the top already),
        // clearing all activities from the stack.
        Intent intent = new Intent(HitOnWebActivity.this, BigbangActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Callbacks from DownloadWebpageTask, all on the UI thread. OnStart comes before the request,
     * then either OnProductsRecieved with a changed list or OnError for a failure or unchanged
     * data.
     */
    public interface OnProductsRecievedListener {
        public void OnStart();

        public void OnProductsRecieved(List<Product> products);

        public void OnError();
    }

    /**
     * Even positions inflate listview_item_hitonweb_right and odd positions inflate
     * listview_item_hitonweb_left. For example, position 3 gives type 1 and the left layout.
     */
    private class HitOnWebAdapter extends ArrayAdapter<Product> {

        private LayoutInflater mInflater;

        public HitOnWebAdapter(final Context context, final List<Product> products) {
            // Resource id 0 is passed because getView inflates its rows itself and never uses
            // ArrayAdapter's default view creation.
            super(context, 0, products);
            mInflater = (LayoutInflater) HitOnWebActivity.this.
                    getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            final int type = getItemViewType(position);
            View v = convertView;
            ViewHolder holder;

            // A recycled convertView already carries a holder for the same layout, because the
            // list only reuses views within the type reported by getItemViewType.
            if (v == null) {
                holder = new ViewHolder();
                switch (type) {
                    case 0:
                        v = mInflater.inflate(
                                R.layout.listview_item_hitonweb_right, parent, false);
                        break;
                    case 1:
                        v = mInflater.inflate(
                                R.layout.listview_item_hitonweb_left, parent, false);
                        break;
                }
                // Both layouts must contain these three ids, since the holder looks them up the
                // same way for either type.
                holder.textViewName  = (TextView)  v.findViewById(R.id.listview_item_hitonweb_name);
                holder.textViewPrice = (TextView)  v.findViewById(R.id.listview_item_hitonweb_price);
                holder.imageView     = (ImageView) v.findViewById(R.id.listview_item_hitonweb_image);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            Product product = getItem(position);
            holder.textViewName.setText(product.Name);
            holder.textViewPrice.setText(product.Prices.FormatedPrice);
            // Only the first picture is loaded, so each displayed product needs at least one. The
            // image loader fetches it asynchronously into the possibly recycled ImageView.
            ImageLoader.getInstance().displayImage(product.Pictures.get(0).ImageUrl, holder.imageView);

            return v;
        }

        @Override
        public final int getViewTypeCount() {
            // Must cover every value getItemViewType can return, which is 0 or 1.
            return 2;
        }

        @Override
        public final int getItemViewType(final int position) {
            return position % 2;
        }

        public class ViewHolder {
            public TextView  textViewName;
            public TextView  textViewPrice;
            public ImageView imageView;
        }
    }

    /**
     * Downloads the product JSON on a worker thread, parses it and compares the raw text with the
     * cached copy. It returns the list only when the text changed; otherwise it returns null.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, List<Product>> {
        OnProductsRecievedListener onProductsRecievedListener;

        public DownloadWebpageTask(final OnProductsRecievedListener onProductsRecievedListener) {
            this.onProductsRecievedListener = onProductsRecievedListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (onProductsRecievedListener != null) {
                onProductsRecievedListener.OnStart();
            }
        }

        @Override
        protected List<Product> doInBackground(String... urls) {
            try {
                // Only the first URL argument is used.
                HttpGet httpGet = new HttpGet(urls[0]);

                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 50000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpResponse response = httpClient.execute(httpGet);
                String json = EntityUtils.toString(response.getEntity());
                // The body is already held in json, so releasing the connection here does not
                // affect parsing.
                httpClient.getConnectionManager().shutdown();

                // A body that is not a JSON array throws JSONException, which is caught below and
                // ends in null and OnError.
                final JSONArray jsonArray = new JSONArray(json);
                List<Product> products = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        final JSONObject jsonObj = jsonArray.getJSONObject(i);
                        Product product = new Product(jsonObj);
                        products.add(product);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The cache is checked only after parsing, so a download that fails to parse never
                // overwrites it. The empty default makes a first run always count as changed.
                SharedPreferences prefs = getSharedPreferences("bb_web_data", MODE_PRIVATE);
                String oldJson = prefs.getString("bb_hit_on_web_json", "");
                // Identical text returns null, which onPostExecute reports as OnError, so the
                // screen keeps the cached list.
                if (oldJson.equals(json)) {
                    return null;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("bb_hit_on_web_json", json);
                // commit writes synchronously, and this runs on the worker thread rather than the
                // UI thread.
                editor.commit();
                return products;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Product> products) {
            super.onPostExecute(products);
            if (products != null) {
                if (onProductsRecievedListener != null) {
                    onProductsRecievedListener.OnProductsRecieved(products);
                }
            } else {
                if (onProductsRecievedListener != null) {
                    onProductsRecievedListener.OnError();
                }
            }
        }
    }
}

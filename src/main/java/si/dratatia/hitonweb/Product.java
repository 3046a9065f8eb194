/*
 * Builds a product from one JSON object of the web list, reading its link, name, formatted prices
 * and picture addresses.
 */
package si.dratatia.hitonweb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public String Url;
    public String Name;
    public Price Prices;
    public List<Picture> Pictures;

    public Product(final JSONObject jsonObj) throws JSONException {
        // optString gives an empty string for a missing key, so Url and Name are never null.
        Url = jsonObj.optString("Url");
        Name = jsonObj.optString("Name");
        // optJSONObject returns null when Prices is absent or not an object, and Price then leaves
        // its three fields null.
        Prices = new Price(jsonObj.optJSONObject("Prices"));
        // Pictures is required: a missing or non-array value throws JSONException, and both
        // callers skip that product.
        JSONArray array = jsonObj.getJSONArray("Pictures");
        Pictures = new ArrayList<>();
        for(int n = 0; n < array.length(); n++) {
            JSONObject object = array.getJSONObject(n);
            Pictures.add(new Picture(object));
        }
    }

    public static class Price {
        public String FormatedPrice;
        public String FormatedOldPrice;
        public String FormatedSaving;

        public Price(final JSONObject jsonObj) {
            if(jsonObj != null) {
                FormatedPrice = jsonObj.optString("FormatedPrice");
                FormatedOldPrice = jsonObj.optString("FormatedOldPrice");
                FormatedSaving = jsonObj.optString("FormatedSaving");
            }
        }
    }

    public static class Picture {
        public String ImageUrl;

        public Picture(final JSONObject jsonObj) {
            if(jsonObj != null) {
                ImageUrl = jsonObj.optString("ImageUrl");
            }
        }
    }
}

package si.dratatia.dictionary;

import android.content.Context;

import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a DictionaryModel from either an asset in the project or a reader.
 */
public class DictionaryReader {

    /**
     * Reads a dictionary model from an asset in the project.
     *
     * @param asset Name of the asset to read. Also see {@link android.content.res.AssetManager#open(String)}.
     * @param context Used to get the {@link android.content.res.AssetManager}. Also see {@link Context#getAssets()}.
     * @return A new {@link DictionaryModel}.
     * @throws IOException Error reading the asset.
     * @throws IllegalStateException The JSON contains something unexpected.
     */
    public static DictionaryModel from(String asset, Context context)
            throws IOException, IllegalStateException {
        InputStream is = null;
        try {
            is = context.getAssets().open(asset);
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            Reader reader = new BufferedReader(new InputStreamReader(is));
            return from(reader);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Reads a dictionary model from a reader.
     *
     * @param reader Reader to use. This method will close the reader before returning.
     * @return A new {@link DictionaryModel}.
     * @throws IOException Error reading from the reader.
     * @throws IllegalStateException The JSON contains something unexpected.
     */
    public static DictionaryModel from(Reader reader)
            throws IOException, IllegalStateException {
        JsonReader json = null;
        try {
            json = new JsonReader(reader);
            return readDictionaries(json);
        } finally {
            if (json != null) {
                // JsonReader.close also closes the reader it wraps. The second close below covers
                // the case where the JsonReader constructor throws.
                json.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Parses the array of dictionaries. On error, exceptions are thrown instead of returning a
     * partial dictionary model.
     */
    private static DictionaryModel readDictionaries(JsonReader json)
            throws IOException, IllegalStateException {
        List<Dictionary> dicts = new ArrayList<>();

        // The top level must be a JSON array of objects. Anything else throws
        // IllegalStateException before any dictionary is built.
        json.beginArray();
        while (json.hasNext()) {
            // this must be an object with name=value
            Dictionary dict = new Dictionary();
            json.beginObject();
            // Defaults, so absent fields read as empty strings rather than null.
            dict.category = "";
            dict.description = "";
            dict.image = "";
            dict.url = "";
            while (json.hasNext()) {
                String name = json.nextName();
                if ("category".equals(name)) {
                    // nextString also accepts a number and returns its text. A null, object or
                    // array here throws IllegalStateException.
                    dict.category = json.nextString();
                } else if ("description".equals(name)) {
                    dict.description = json.nextString();
                } else if ("image".equals(name)) {
                    dict.image = json.nextString();
                } else if ("url".equals(name)) {
                    dict.url = json.nextString();
                } else if ("entries".equals(name)) {
                    // A repeated field keeps its last value. A second "entries" array replaces the
                    // first.
                    dict.entries = readEntries(json);
                } else {
                    // Unknown fields are skipped whole, including nested objects and arrays, so
                    // extra fields don't break parsing.
                    json.skipValue();
                }
            }
            json.endObject();

            // Guarantees a non-null array, so findDictionaryEntry and WordListActivity iterate
            // without a check.
            if (dict.entries == null) {
                dict.entries = new Dictionary.Entry[0];
            }

            dicts.add(dict);
        }
        json.endArray();

        // Reached only after the whole array parsed. Any exception earlier means no model is
        // returned.
        Dictionary[] dictsArray = dicts.toArray(new Dictionary[dicts.size()]);
        return new DictionaryModel(dictsArray);
    }

    /**
     * Parses the array of dictionary entries.
     */
    private static Dictionary.Entry[] readEntries(JsonReader json) throws IOException, IllegalStateException {
        List<Dictionary.Entry> dictEntries = new ArrayList<>();

        json.beginArray();
        while (json.hasNext()) {
            // this must be an object with name=value
            Dictionary.Entry entry = new Dictionary.Entry();
            json.beginObject();
            // Same defaults as the dictionary fields: absent values read as "".
            entry.key = "";
            entry.url = "";
            entry.description = "";
            entry.image = "";
            while (json.hasNext()) {
                String name = json.nextName();
                if ("key".equals(name)) {
                    entry.key = json.nextString();
                } else if ("url".equals(name)) {
                    entry.url = json.nextString();
                } else if ("description".equals(name)) {
                    entry.description = json.nextString();
                } else if ("image".equals(name)) {
                    entry.image = json.nextString();
                } else {
                    json.skipValue();
                }
            }
            // If endObject then throws, the whole read fails anyway, so this entry never escapes.
            dictEntries.add(entry);
            json.endObject();
        }
        json.endArray();

        return dictEntries.toArray(new Dictionary.Entry[dictEntries.size()]);
    }
}

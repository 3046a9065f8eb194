package si.dratatia.dictionary;

import android.content.Context;

/**
 * Dictionary model.
 *
 */
public class DictionaryModel {

    /**
     * Stored and handed out as given, without copying. Callers share this one array.
     */
    private final Dictionary[] dicts;
    
    public DictionaryModel() {
        this(new Dictionary[0]);
    }
    
    /**
     * Creates a new dictionary model.
     * 
     * @param dicts The list of dictionaries. Cannot be null.
     */
    public DictionaryModel(Dictionary[] dicts) {
        this.dicts = dicts;
    }
    
    /**
     * Returns the dictionaries. The returned array must <em>not</em> be modified.
     */
    public Dictionary[] getDictionaries() {
        return dicts;
    }
    
    /**
     * Finds a dictionary by its category name. If not found returns null.
     * Comparison is case-sensitive.
     */
    public Dictionary findDictionary(String category) {
        // Linear scan in array order, so the first dictionary with an equal category wins. A null
        // category argument throws NullPointerException.
        for (int i = 0; i < dicts.length; i++) {
            Dictionary d = dicts[i];
            if (category.equals(d.category)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Finds an entry by its key in the dictionary with the given category name.
     * If not found returns null. Comparison is case-sensitive.
     */
    public Dictionary.Entry findDictionaryEntry(String category, String key) {
        // Null comes back both when the category is unknown and when the key is absent from it.
        Dictionary d = findDictionary(category);
        if (d != null) {
            for (int i = 0; i < d.entries.length; i++) {
                Dictionary.Entry e = d.entries[i];
                if (key.equals(e.key)) {
                    return e;
                }
            }
        }
        return null;
    }

    
    /** 
     * Retrieves a drawable resource ID by its drawable name with any extension stripped. 
     */
    public int getImageResourceId(String name, Context context) {
        // Only the last dot is cut. For example, "flag.big.png" becomes "flag.big". getIdentifier
        // returns 0 for an unknown name.
        int pos = name.lastIndexOf('.');
        if (pos >= 0) {
            name = name.substring(0, pos);
        }
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }
}

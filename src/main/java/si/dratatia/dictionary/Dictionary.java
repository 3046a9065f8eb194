/*
 * Plain data classes for one dictionary category parsed from JSON, holding its metadata and an
 * array of word entries.
 */
package si.dratatia.dictionary;

/**
 * POJO model of a Dictionary.
 *
 */
public class Dictionary {

    public static class Entry {
        public String key;
        public String url;
        public String description;
        public String image;
    }

    public String category;
    public String description;
    public String image;
    public String url;
    public Entry[] entries;
}

/*
 * Describes one page of a publication with its mime type, name, url list, position, type and size,
 * and can travel in a Parcel. The first url serves as the external link and as the source for
 * thumbnail links. applyFixForThumbnail rewrites that url into a thumb path ending in a page id
 * and one of four fixed width/height pairs. The Parcel constructor must read the six values in the
 * order writeToParcel writes them.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Page implements Parcelable {
    /**
     * The two arrays are paired by index and sorted ascending, so index i gives the pair 130x180,
     * 250x360, 450x650 or 650x930.
     */
    private static final int[] ALLOWED_THUMB_WIDTHS = {130, 250, 450, 650};
    private static final int[] ALLOWED_THUMB_HEIGHTS = {180, 360, 650, 930};
	
    private String mimeType;
    private String name;
    private List<String> urls;
    private int position;
    private int type;
    private int size;
    
    public Page() {
        super();
        mimeType = "";
        name = "";
        urls = new ArrayList<String>();
        position = 0;
        // The default page starts with an empty, modifiable url list so addUrl works, and with
        // type -1.
        type = -1;
        size = 0;
    }

    public Page(String mimeType, String name, List<String> urls, int position, int type, int size) {
        super();
        this.mimeType = mimeType;
        this.name = name;
        this.urls = urls;
        this.position = position;
        this.type = type;
        this.size = size;
    }
    
    public Page(Parcel in) {
        setMimeType(in.readString());
        setName(in.readString());
        // readStringList fills an existing list, so a fresh one is made first.
        urls = new ArrayList<String>();
        in.readStringList(urls);
        setPosition(in.readInt());
        setType(in.readInt());
        setSize(in.readInt());
    }
    
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
    
    public void addUrl(String url) {
        if (urls != null) {
            this.urls.add(url);
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getThumbnailUrl() {
        if (urls != null && urls.size() > 0) {
            // Asks for width 250, which selects the 250x360 pair.
            return applyFixForThumbnail(urls.get(0), 250, 360);
        } else {
            return null;
        }
    }
    
    public String getExternalUrl() {
        if (urls != null && urls.size() > 0) {
            return urls.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same rewrite as the sized overload, but always with the smallest pair, 130x180.
     */
    public static String applyFixForThumbnail(String url) {
        String fix = new String(url);
        String[] parts = url.split("/");
        if (parts.length > 3) {
            String pageId = parts[parts.length - 1];
            fix = fix.replaceAll("/download.*", "/download/thumb/");
            fix += pageId + "/130/180/";
        } else {
            fix = "";
        }
        return fix;
    }
    
    public static String applyFixForThumbnail(String url, int width, int height) {

        // Picks the largest allowed width not above the requested width. A request below 130 keeps
        // index 0, a request of 300 stops at index 1 for 250x360, and a request of 1000 ends at
        // index 3 for 650x930.
        int idx = 0;
        for (int i = 0; i < ALLOWED_THUMB_WIDTHS.length; i++) {
            if (ALLOWED_THUMB_WIDTHS[i] <= width) {
                idx = i;
            } else {
                // already sorted smallest -> biggest
                break;
            }
        }
        int thumbWidth = ALLOWED_THUMB_WIDTHS[idx];
        int thumbHeight = ALLOWED_THUMB_HEIGHTS[idx];

        String fix = new String(url);
        String[] parts = url.split("/");
        // Needs more than three slash-separated pieces, else the result is an empty string. For
        // a/b/download/x/42 the page id is 42, everything from the first /download is replaced,
        // and with 250x360 the result is a/b/download/thumb/42/250/360/. A url without /download
        // keeps its whole text and only gets the suffix.
        if (parts.length > 3) {
            String pageId = parts[parts.length - 1];
            fix = fix.replaceAll("/download.*", "/download/thumb/");
            fix += pageId + "/" + thumbWidth + "/" + thumbHeight + "/";
        } else {
            fix = "";
        }
        return fix;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getMimeType());
        parcel.writeString(getName());
        parcel.writeStringList(getUrls());
        parcel.writeInt(getPosition());
        parcel.writeInt(getType());
        parcel.writeInt(getSize());
    }

    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

}

package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable issue record. Parcelling carries the pages but not the product keys, so those come
 * back null on the receiving side.
 */
public class Issue implements Parcelable {
    
    public static final int SUBSCRIPTION_TYPE_REGULAR = 0;
    public static final int SUBSCRIPTION_TYPE_EXISTING = 1;
    
    /**
     * subscriptionStatus takes one of these values. The default constructor sets -1, which matches
     * none of them and means not set yet.
     */
    public static final int SUBSCRIPTION_STATUS_FREE = 0;
    public static final int SUBSCRIPTION_STATUS_PURCHASED = 1;
    public static final int SUBSCRIPTION_STATUS_SUBSCRIBED = 2;
    public static final int SUBSCRIPTION_STATUS_BUY = 3;
    public static final int SUBSCRIPTION_STATUS_TRIAL_EXPIRED = 4;
    public static final int SUBSCRIPTION_STATUS_SUBSCRIPTION_EXPIRED = 5;
    public static final int SUBSCRIPTION_STATUS_ADMIN = 6;
    public static final int SUBSCRIPTION_STATUS_FREE_PUBLICATION = 7;
    public static final int SUBSCRIPTION_STATUS_VALIDATION_IN_PROGRESS = 8;
    public static final int SUBSCRIPTION_STATUS_REJECTED = 9;
    
    private String id;
    private TDate subscriptionStartDate;
    private boolean interactive;
    private int subscriptionStatus;
    private String description;
    private String title;
    private int subscriptionType;
    private TDate subscriptionEndDate;
    private String subscriberProductIdentifier;
    private String challenge;
    private boolean draft;
    private String subscriberHelpText;
    private TDate date;
    private String publicationTitile;
    private boolean consumable;
    private Page thumbnail;
    private List<Page> pages;
    private ArrayList<ProductKey> subscriptionKeys;
    private ProductKey productKey;
    
    /**
     * Defaults: id "0", and status and type -1, which matches none of the constants. Dates and
     * thumbnail are null. challenge, productKey and subscriptionKeys also stay null, but pages
     * starts as an empty, mutable list.
     */
    public Issue() {
        id = "0";
        subscriptionStartDate = null;
        interactive = false;
        subscriptionStatus = -1;
        description = "";
        title = "";
        subscriptionType = -1;
        subscriptionEndDate = null;
        subscriberProductIdentifier = "";
        draft = false;
        subscriberHelpText = "";
        date = null;
        publicationTitile = "";
        consumable = false;
        thumbnail = null;
        pages = new ArrayList<Page>();
    }
    
    /**
     * Pages always start empty here. Product keys are not set and stay null until setProductKeys
     * is called.
     */
    public Issue(String id, TDate subscriptionStartDate, boolean interactive, int subscriptionStatus, String description, String title, int subscriptionType,
            TDate subscriptionEndDate, String subscriberProductIdentifier, boolean draft, String subscriberHelpText, TDate date, String publicationTitile,
            boolean consumable, Page thumbnail, String challenge) {
        
        this.id = id;
        this.subscriptionStartDate = subscriptionStartDate;
        this.interactive = interactive;
        this.subscriptionStatus = subscriptionStatus;
        this.description = description;
        this.title = title;
        this.subscriptionType = subscriptionType;
        this.subscriptionEndDate = subscriptionEndDate;
        this.subscriberProductIdentifier = subscriberProductIdentifier;
        this.draft = draft;
        this.subscriberHelpText = subscriberHelpText;
        this.date = date;
        this.publicationTitile = publicationTitile;
        this.consumable = consumable;
        this.thumbnail = thumbnail;
        this.challenge = challenge;
        this.pages = new ArrayList<Page>();
    }
    
    /**
     * Must mirror writeToParcel field for field. Each boolean was written as a one-element array,
     * so each read needs a fresh array of length 1 to match the written length.
     */
    public Issue(Parcel in) {
        setId(in.readString());
        setSubscriptionStartDate((TDate) in.readParcelable(TDate.class.getClassLoader()));
        boolean[] array = new boolean[1];
        in.readBooleanArray(array);
        setInteractive(array[0]);
        setSubscriptionStatus(in.readInt());
        setDescription(in.readString());
        setTitle(in.readString());
        setSubscriptionType(in.readInt());
        setSubscriptionEndDate((TDate) in.readParcelable(TDate.class.getClassLoader()));
        setSubscriberProductIdentifier(in.readString());
        array = new boolean[1];
        in.readBooleanArray(array);
        setDraft(array[0]);
        setSubscriberHelpText(in.readString());
        setDate((TDate) in.readParcelable(TDate.class.getClassLoader()));
        setPublicationTitile(in.readString());
        array = new boolean[1];
        in.readBooleanArray(array);
        setConsumable(array[0]);
        setThumbnail((Page) in.readParcelable(Page.class.getClassLoader()));
        setChallenge(in.readString());
        // Product keys are not read back, so productKey and subscriptionKeys are null after
        // unparcelling.
        setPages(in.createTypedArrayList(Page.CREATOR));
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public TDate getSubscriptionStartDate() {
        return subscriptionStartDate;
    }
    
    public void setSubscriptionStartDate(TDate subscriptionStartDate) {
        this.subscriptionStartDate = subscriptionStartDate;
    }
    
    public boolean isInteractive() {
        return interactive;
    }
    
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }
    
    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }
    
    public void setSubscriptionStatus(int subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public int getSubscriptionType() {
        return subscriptionType;
    }
    
    public void setSubscriptionType(int subscriptionType) {
        this.subscriptionType = subscriptionType;
    }
    
    public TDate getSubscriptionEndDate() {
        return subscriptionEndDate;
    }
    
    public void setSubscriptionEndDate(TDate subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }
    
    public String getSubscriberProductIdentifier() {
        return subscriberProductIdentifier;
    }
    
    public void setSubscriberProductIdentifier(String subscriberProductIdentifier) {
        this.subscriberProductIdentifier = subscriberProductIdentifier;
    }
    
    public String getChallenge() {
        return challenge;
    }
    
    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }
    
    public boolean isDraft() {
        return draft;
    }
    
    public void setDraft(boolean draft) {
        this.draft = draft;
    }
    
    public String getSubscriberHelpText() {
        return subscriberHelpText;
    }
    
    public void setSubscriberHelpText(String subscriberHelpText) {
        this.subscriberHelpText = subscriberHelpText;
    }
    
    public TDate getDate() {
        return date;
    }
    
    public void setDate(TDate date) {
        this.date = date;
    }
    
    public String getPublicationTitile() {
        return publicationTitile;
    }
    
    public void setPublicationTitile(String publicationTitile) {
        this.publicationTitile = publicationTitile;
    }
    
    public boolean isConsumable() {
        return consumable;
    }
    
    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }
    
    public Page getThumbnail() {
        return thumbnail;
    }
    
    public void setThumbnail(Page thumbnail) {
        this.thumbnail = thumbnail;
    }
    
    public void setPages(List<Page> pages) {
        this.pages = pages;
    }
    
    public List<Page> getPages() {
        return pages;
    }
    
    /**
     * Page names act as unique keys: a page whose name equals an existing one is dropped, and the
     * first one added wins. pages must be non-null, and every page already in it needs a non-null
     * name, or this throws.
     */
    public void addPage(Page page) {
    	for(Page p: pages) {
    		if (p.getName().equals(page.getName())) {
    			return;
    		}
    	}
        pages.add(page);
    }
    
    /**
     * Null until setProductKeys has run.
     */
    public ArrayList<ProductKey> getSubscriptionKeys() {
        return subscriptionKeys;
    }

	public ProductKey getProductKey() {
		return productKey;
	}
	
    /**
     * Splits the keys on the last dot-separated segment of the identifier. Take "a.b.42" and
     * "a.b.monthly": the all-digit "42" makes the first the single productKey, and the second goes
     * into subscriptionKeys. A null list or a null identifier throws.
     */
    public void setProductKeys(ArrayList<ProductKey> productKeys) {
        this.productKey = getNonSubscriptionKey(productKeys);
        this.subscriptionKeys = getSubscriptionKeys(productKeys);
    }

    /**
     * If several identifiers end in digits, the last one in the list wins and the earlier ones are
     * dropped. Returns null when none match.
     */
    private ProductKey getNonSubscriptionKey(ArrayList<ProductKey> productKeys) {
        ProductKey nonSubscriptionKey = null;
        for (int i = 0; i < productKeys.size(); i++) {
            String[] split = productKeys.get(i).getProductIdentifier().split("\\.");
            if (split[split.length - 1].matches("^[0-9]*$")) {
                nonSubscriptionKey = productKeys.get(i);
            }
        }
        return nonSubscriptionKey;
    }

    private ArrayList<ProductKey> getSubscriptionKeys(ArrayList<ProductKey> productKeys) {
        ArrayList<ProductKey> subscriptionKeys = new ArrayList<ProductKey>();

        for (int i = 0; i < productKeys.size(); i++) {
            String[] split = productKeys.get(i).getProductIdentifier().split("\\.");
            // This is the exact negation of the test in getNonSubscriptionKey, so every key falls
            // into exactly one of the two groups.
            if (!split[split.length - 1].matches("^[0-9]*$")) {
                subscriptionKeys.add(productKeys.get(i));
            }
        }
        return subscriptionKeys;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The write order is a contract with Issue(Parcel). Booleans go out as one-element arrays to
     * match the reads there.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getId());
        parcel.writeParcelable(getSubscriptionStartDate(), i);
        boolean[] array = { isInteractive() };
        parcel.writeBooleanArray(array);
        parcel.writeInt(getSubscriptionStatus());
        parcel.writeString(getDescription());
        parcel.writeString(getTitle());
        parcel.writeInt(getSubscriptionType());
        parcel.writeParcelable(getSubscriptionEndDate(), i);
        parcel.writeString(getSubscriberProductIdentifier());
        array = new boolean[] { isDraft() };
        parcel.writeBooleanArray(array);
        parcel.writeString(getSubscriberHelpText());
        parcel.writeParcelable(getDate(), i);
        parcel.writeString(getPublicationTitile());
        array = new boolean[] { isConsumable() };
        parcel.writeBooleanArray(array);
        parcel.writeParcelable(getThumbnail(), i);
        parcel.writeString(getChallenge());
        parcel.writeTypedList(getPages());
    }

    public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
        
        @Override
        public Issue createFromParcel(Parcel in) {
            return new Issue(in);
        }
        
        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };
    
}

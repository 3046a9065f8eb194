/*
 * Carries one gift record as nine string fields so it can pass between Android components inside a
 * Parcel. writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The two sequences must change together, or
 * values land in the wrong fields on the receiving side. The no-argument constructor leaves every
 * field null.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

public class Gift implements Parcelable {
	
	private String mSender;
	private String mGiftId;
	private String mIssueTitle;
	private String mIssueDate;
	private String mIssueThumbnail;
	private String mPublicationTitle;
	private String mIssueId;
	private String mPublicationId;
	private String mGiftDate;
	
	public String getGiftDate() {
		return mGiftDate;
	}
	
	public void setGiftDate(String giftDate) {
		this.mGiftDate = giftDate;
	}
	
	public String getGiftId() {
		return mGiftId;
	}
	
	public void setGiftId(String giftId) {
		this.mGiftId = giftId;
	}
	
	public String getIssueDate() {
		return mIssueDate;
	}
	
	public void setIssueDate(String issueDate) {
		this.mIssueDate = issueDate;
	}
	
	public String getIssueId() {
		return mIssueId;
	}
	
	public void setIssueId(String issueId) {
		this.mIssueId = issueId;
	}
	
	public String getIssueThumbnail() {
		return mIssueThumbnail;
	}
	
	public void setIssueThumbnail(String issueThumbnail) {
		this.mIssueThumbnail = issueThumbnail;
	}
	
	public String getIssueTitle() {
		return mIssueTitle;
	}
	
	public void setIssueTitle(String issueTitle) {
		this.mIssueTitle = issueTitle;
	}
	
	public String getPublicationId() {
		return mPublicationId;
	}
	
	public void setPublicationId(String publicationId) {
		this.mPublicationId = publicationId;
	}
	
	public String getPublicationTitle() {
		return mPublicationTitle;
	}
	
	public void setPublicationTitle(String publicationTitle) {
		this.mPublicationTitle = publicationTitle;
	}
	
	public String getSender() {
		return mSender;
	}
	
	public void setSender(String sender) {
		this.mSender = sender;
	}
	
	public Gift() {
		
	}
	
	/**
	 * Reads sender, gift id, issue title, issue date, thumbnail, publication title, issue id,
	 * publication id and gift date, the exact order writeToParcel uses; inserting or reordering a
	 * field here alone shifts every later value.
	 */
	public Gift(Parcel in) {
		setSender(in.readString());
		setGiftId(in.readString());
		setIssueTitle(in.readString());
		setIssueDate(in.readString());
		setIssueThumbnail(in.readString());
		setPublicationTitle(in.readString());
		setIssueId(in.readString());
		setPublicationId(in.readString());
		setGiftDate(in.readString());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(getSender());
		parcel.writeString(getGiftId());
		parcel.writeString(getIssueTitle());
		parcel.writeString(getIssueDate());
		parcel.writeString(getIssueThumbnail());
		parcel.writeString(getPublicationTitle());
		parcel.writeString(getIssueId());
		parcel.writeString(getPublicationId());
		parcel.writeString(getGiftDate());
	}
	
	/**
	 * Required by the Parcelable contract; the system calls createFromParcel to rebuild a Gift and
	 * newArray to size arrays of them.
	 */
	public static final Parcelable.Creator<Gift> CREATOR = new Parcelable.Creator<Gift>() {
		public Gift createFromParcel(Parcel in) {
			return new Gift(in);
		}
		
		public Gift[] newArray(int size) {
			return new Gift[size];
		}
	};
	
}

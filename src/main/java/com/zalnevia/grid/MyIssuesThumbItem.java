/*
 * Thumbnail data for a publication with downloaded issues, holding the issue count as given and
 * the total byte size turned once into display text.
 */
package com.zalnevia.grid;

import com.zalnevia.base.TDate;

public class MyIssuesThumbItem extends ThumbItem {
	// Downloaded issues 
	private String mDownloadedIssuesCount;
	private String mDownloadedIssuesSize;
	
	public MyIssuesThumbItem(String id, String title, String description, String thumbnailUrl, double popularity, TDate releaseDate, 
			String mDownloadedIssuesCount, long mDownloadedIssuesSize) {
		super(id, title, description, thumbnailUrl, popularity, releaseDate);
		
		this.mDownloadedIssuesCount = mDownloadedIssuesCount;
		// The size is formatted only here, so setDownloadedIssuesSize expects text that is already
		// formatted.
		this.mDownloadedIssuesSize = convertDownloadSizeText(mDownloadedIssuesSize);
				
	}

	/**
	 * Decimal units with one decimal place and the default locale's separator: 1,500,000 bytes
	 * gives 1.5MB, while exactly 1,000,000 is not above the MB limit and gives 1000.0KB.
	 */
	private String convertDownloadSizeText(long size){
		// check if it's GB, MB or KB
		if(size > 1000000000L){
			return String.format("%.01f", size/1000000000F) +"GB";
		}
		else if(size > 1000000L){
			return String.format("%.01f", size/1000000F) +"MB";
		}
		else{
			return String.format("%.01f", size/1000F) +"KB";
		}
	}

	public String getDownloadedIssuesSize() {
		return mDownloadedIssuesSize;
	}

	public void setDownloadedIssuesSize(String mDownloadedIssuesSize) {
		this.mDownloadedIssuesSize = mDownloadedIssuesSize;
	}

	public String getDownloadedIssuesCount() {
		return mDownloadedIssuesCount;
	}

	public void setDownloadedIssuesCount(String mDownloadedIssuesCount) {
		this.mDownloadedIssuesCount = mDownloadedIssuesCount;
	}

}

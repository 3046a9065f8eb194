/*
 * An immutable value holder for listing a stored issue. It is built once from a DIssue and the
 * issue's byte count, formats the publish date and the size for display, and exposes them through
 * getters.
 */
package com.zalnevia.grid;

import com.zalnevia.base.TDate;
import com.zalnevia.database.entities.DIssue;

public class ManageIssueItem {
	private String title;
	private String subtitle;
	private String description;
	private String imageRowUrl;
	private String imageUrl;
	private String publishDate;
	private String publicationName;
	private String issueId;
	private String publicationId;
	private String size;

	/**
	 * A null issue leaves every field null. A non-null issue must have a publication. The subtitle
	 * keeps the raw publish date, while publishDate holds the TDate output string.
	 */
	public ManageIssueItem(DIssue issue, long numBytesLong) {
		if (issue != null) {
			this.title = issue.getTitle();
			this.subtitle = issue.getPublishDate();
			this.description = issue.getDescription();
			this.imageRowUrl = issue.getImageRowUrl();
			this.imageUrl = issue.getImageUrl();
			
			TDate date = new TDate(issue.getPublishDate());
			this.publishDate = date.toOutString();
			
			this.publicationName = issue.getPublication().getName();
			this.issueId = issue.getExternalId();
			this.publicationId = Integer.toString(issue.getPublication().getId());
			this.size = convertDownloadSizeText(numBytesLong);
		}
	}
	
	/**
	 * Uses decimal units with strict thresholds and one decimal place, in the default locale:
	 * 1,500,000 gives 1.5MB, exactly 1,000,000 gives 1000.0KB, and 500 gives 0.5KB.
	 */
	public static String convertDownloadSizeText(long downloadBytes) {
		String downChar;
		float downloadSize;

		if (downloadBytes > 1000000000) {
			downChar = "GB";
			downloadSize = downloadBytes / 1000000000f;
		} else if (downloadBytes > 1000000) {
			downChar = "MB";
			downloadSize = downloadBytes / 1000000f;
		} else {
			downChar = "KB";
			downloadSize = downloadBytes / 1000f;
		}
		
		return String.format("%.01f", downloadSize) + downChar;
	}


	public String getDescription() {
		return description;
	}

	public String getImageRowUrl() {
		return imageRowUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getIssueId() {
		return issueId;
	}

	public String getPublicationId() {
		return publicationId;
	}

	public String getPublicationName() {
		return publicationName;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}
	
	public String getSize() {
		return size;
	}
}

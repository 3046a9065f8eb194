/*
 * Flattens an Issue into the values the grid needs, copied once in the constructor: title,
 * description, ids, subscription status, product key, a date subtitle and thumbnail urls. Only the
 * downloaded flag can change later, through setDownloaded.
 */
package com.zalnevia.grid;

import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.TDate;

/**
 * An issue of a publication as the online issues grid shows it.
 */
public class IssueItem {
	private String title;
	private String subtitle;
	private String description;
	private String imageRowUrl;
	private String imageUrl;
	private TDate publishDate;
	private String issueId;
	private String publicationId;
	private int subscriptionStatus;
	private ProductKey productKey;
	private boolean downloaded;

	public IssueItem(Issue issue, String publicationId, boolean downloaded) {
		this.title = issue.getTitle();
		this.publishDate = issue.getDate();
		// The issue must have a date, since toOutString is called on it; the subtitle is its d. M.
		// yyyy form, e.g. 14. 5. 2013.
		this.subtitle = publishDate.toOutString();
		this.description = issue.getDescription();

		// Both urls stay empty strings when the issue has no thumbnail or the thumbnail lists no
		// url.
		this.imageRowUrl = "";
		this.imageUrl = "";
		if ((issue.getThumbnail() != null) && (issue.getThumbnail().getUrls().size() > 0)) {
			this.imageRowUrl = issue.getThumbnail().getUrls().get(0);
			// Only the first listed url is used; the display url is derived from it with the sizes
			// 250 and 360.
			this.imageUrl = Page.applyFixForThumbnail(imageRowUrl, 250, 360);
		}

		this.issueId = issue.getId();
		this.publicationId = publicationId;
		this.subscriptionStatus = issue.getSubscriptionStatus();
		this.productKey = issue.getProductKey();
		this.downloaded = downloaded;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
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

	public TDate getPublishDate() {
		return publishDate;
	}

	public String getIssueId() {
		return issueId;
	}

	public String getPublicationId() {
		return publicationId;
	}

	public int getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public ProductKey getProductKey() {
		return productKey;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
}

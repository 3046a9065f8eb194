/*
 * Holds the state of one issue download that the dispatcher passes to listeners: the issue, the
 * page being fetched, a progress percentage, a status and the publication id. Getters are public
 * while the constructor and setters are protected, so only code in this package changes it. A new
 * object starts PENDING with progress 0 and no current page.
 */
package com.zalnevia.download;

import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;

public class DownloadInfo {

	public enum Status {
		PENDING,
		DOWNLOADING,
		PAUSED,
		FINISHED,
		ERROR
	};
	
	private Issue issue;
	private Page currentPage; 
	private int progress;
	private Status status;
	private String publicationId;
	
	protected DownloadInfo(Issue issue, String publicationId) {
		this.issue = issue;
		this.currentPage = null;
		this.progress = 0;
		this.status = Status.PENDING;
		this.publicationId = publicationId;
	}
	public Issue getIssue() {
		return issue;
	}
	protected void setIssue(Issue issue) {
		this.issue = issue;
	}
	public Page getCurrentPage() {
		return currentPage;
	}
	protected void setCurrentPage(Page currentPage) {
		this.currentPage = currentPage;
	}
	public int getProgress() {
		return progress;
	}
	protected void setProgress(int progress) {
		this.progress = progress;
	}
	public Status getStatus() {
		return status;
	}
	protected void setStatus(Status status) {
		this.status = status;
	}
	public String getPublicationId() {
		return publicationId;
	}
	protected void setPublicationId(String publicationId) {
		this.publicationId = publicationId;
	};
	
}

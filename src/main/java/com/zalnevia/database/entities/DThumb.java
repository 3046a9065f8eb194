/*
 * ORMLite entity for the thumb table: each row stores a URL, a width, a height and a number, and
 * links to both a page and an issue by foreign id. The two links let DatabaseHelper find thumbs
 * either per page, which deleteIssue uses before removing pages, or per issue.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "thumb")
public class DThumb {
	public static final String COL_ID = "id";
	public static final String COL_URL = "URL";
	public static final String COL_PAGE_ID = "page_id";
	public static final String COL_ISSUE_ID = "issue_id";
	public static final String COL_NUMBER = "number";
	public static final String COL_WIDTH = "width";
	public static final String COL_HEIGHT = "height";

	@DatabaseField(columnName = COL_ID, generatedId = true)
	private int id;
	@DatabaseField(columnName = COL_URL)
	private String url;
	/**
	 * Only the page's id is stored, read when the thumb row is created, so the page should already
	 * have its generated id by then.
	 */
	@DatabaseField(columnName = COL_PAGE_ID, foreign = true)
	private DPage page;
	/**
	 * Stored separately from the page link, so a query by issue does not depend on the linked
	 * page.
	 */
	@DatabaseField(columnName = COL_ISSUE_ID, foreign = true)
	private DIssue issue;
	/**
	 * Stored in the number column and filled from the constructor's number argument.
	 */
	@DatabaseField(columnName = COL_NUMBER)
	private int pageNumber;
	@DatabaseField(columnName = COL_WIDTH)
	private int width;
	@DatabaseField(columnName = COL_HEIGHT)
	private int height;

	public DThumb() {
		// needed by ormlite
	}

	public DThumb(DIssue issue, DPage page, int number, String url, int width, int height) {
		this.issue = issue;
		this.page = page;
		this.pageNumber = number;
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public int getId() {
		return id;
	}

	public DIssue getIssue() {
		return issue;
	}

	public void setIssue(DIssue issue) {
		this.issue = issue;
	}

	public DPage getPage() {
		return page;
	}

	public void setPage(DPage page) {
		this.page = page;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

}

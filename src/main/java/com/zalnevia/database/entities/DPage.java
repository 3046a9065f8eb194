/*
 * ORMLite entity for the page table: each row belongs to one issue through issue_id and stores a
 * MIME type, a name, external, local and thumbnail URLs, a position, a type and a size.
 * DatabaseHelper returns an issue's pages ordered by position, deleteIssue removes them after
 * their thumbs, and DIssue.calculateSize adds up their size values. Thumbs refer back to a page by
 * its generated id.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "page")
public class DPage {
	public static final String COL_ID = "id";
	/**
	 * Holds the owning issue's id; getPages filters on this column.
	 */
	public static final String ISSUE_ID = "issue_id";
	public static final String COL_MIMETYPE = "mimetype";
	public static final String COL_NAME = "name";
	public static final String COL_EXTERNAL_URL = "external_url";
	public static final String COL_LOCAL_URL = "local_url";
	public static final String COL_THUMBNAIL_URL = "thumbnail_url";
	public static final String COL_POSITION = "position";
	public static final String COL_TYPE = "type";
	public static final String COL_SIZE = "size";
	
	@DatabaseField(columnName = COL_ID, generatedId = true)
	private int id;
	/**
	 * Stores only the issue's id, so the issue should be inserted before the page; DIssue's lazy
	 * pages collection finds rows through this field.
	 */
	@DatabaseField(columnName = ISSUE_ID, foreign = true)
	private DIssue issue;
	@DatabaseField(columnName = COL_MIMETYPE)
	private String mimeType;
	@DatabaseField(columnName = COL_NAME)
	private String name;
	@DatabaseField(columnName = COL_EXTERNAL_URL)
	private String externalUrl;
	@DatabaseField(columnName = COL_LOCAL_URL)
	private String localUrl;
	@DatabaseField(columnName = COL_THUMBNAIL_URL)
	private String thumbnailUrl;
	/**
	 * Sort key for getPages, which orders pages from the lowest position up.
	 */
	@DatabaseField(columnName = COL_POSITION)
	private int position;
	@DatabaseField(columnName = COL_TYPE)
	private int type;
	/**
	 * Each page's value is added into a long total by DIssue.calculateSize.
	 */
	@DatabaseField(columnName = COL_SIZE)
	private int size;

	public DPage() {
		// needed by ormlite
	}

	/**
	 * The id stays 0 until DatabaseHelper.insertPage creates the row.
	 */
	public DPage(DIssue issue, String mimeType, String name, String externalUrl, String localUrl, String thumbnailUrl, int position, int type, int size) {
		this.issue = issue;
		this.mimeType = mimeType;
		this.name = name;
		this.externalUrl = externalUrl;
		this.localUrl = localUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.position = position;
		this.type = type;
		this.size = size;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return the issue
	 */
	public DIssue getIssue() {
		return issue;
	}

	/**
	 * @param issue the issue to set
	 */
	public void setIssue(DIssue issue) {
		this.issue = issue;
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

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String url) {
		this.externalUrl = url;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnaillUrl(String thumbnaillUrl) {
		this.thumbnailUrl = thumbnaillUrl;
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

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

}

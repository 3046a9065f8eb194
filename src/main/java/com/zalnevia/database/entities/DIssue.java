/*
 * ORMLite entity for the issue table: each row has a generated id, an external id, a nullable link
 * to a publication, text and URL fields, and deleted and downloaded flags. The column constants
 * feed both the field annotations and DatabaseHelper's queries, so changing a constant's value
 * changes the stored column and the query together. Pages link back through their issue_id column
 * and are exposed as a lazy foreign collection. calculateSize adds up page sizes over a list of
 * issues by asking the helper for each issue's pages.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalnevia.database.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "issue")
public class DIssue {
	public static final String COL_ID = "id";
	public static final String COL_PUBLICATION = "publication_id";
	public static final String COL_EXTERNAL_ID = "external_id";
	public static final String COL_TITLE = "title";
	public static final String COL_SUBTITLE = "subtitle";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_CONTENT_URL = "content_url";
	public static final String COL_IMAGE_URL = "image_url";
	public static final String COL_IMAGE_ROW_URL = "image_row_url";
	public static final String COL_PUBLISH_DATE = "publish_date";
	public static final String COL_IS_DELETED = "is_deleted";
	public static final String COL_IS_DOWNLOADED = "is_downloaded";
	public static final String COL_CHALLENGE = "challenge";

	/**
	 * Stays 0 until ORMLite assigns the generated value on create; DatabaseHelper passes this id
	 * as the foreign key value when it queries pages and thumbs.
	 */
	@DatabaseField(columnName = COL_ID, generatedId = true)
	private int id;
	@DatabaseField(columnName = COL_EXTERNAL_ID)
	private String externalId;
	
	/**
	 * Only the publication's id is stored in this column; after loading, the linked object carries
	 * that id unless it is refreshed separately.
	 */
	@DatabaseField(columnName = COL_PUBLICATION, canBeNull = true, foreign = true)
	private DPublication publication;
	
	@DatabaseField(columnName = COL_TITLE)
	private String title;
	@DatabaseField(columnName = COL_SUBTITLE)
	private String subtitle; 
	@DatabaseField(columnName = COL_DESCRIPTION)
	private String description; 
	@DatabaseField(columnName = COL_CONTENT_URL)
	private String contentUrl; 
	@DatabaseField(columnName = COL_IMAGE_URL)
	private String imageUrl; 
	@DatabaseField(columnName = COL_IMAGE_ROW_URL)
	private String imageRowUrl; 
	@DatabaseField(columnName = COL_PUBLISH_DATE)
	private String publishDate; 
	/**
	 * getIssues(publication, returnDeleted) filters on this column.
	 */
	@DatabaseField(columnName = COL_IS_DELETED)
	private boolean deleted; 
	@DatabaseField(columnName = COL_IS_DOWNLOADED)
	private boolean downloaded; 
	@DatabaseField(columnName = COL_CHALLENGE)
	private String challenge; 

	/**
	 * With eager false, pages are not loaded with the issue; the collection reads them from the
	 * page table through DPage's foreign issue field when it is used.
	 */
	@ForeignCollectionField(eager = false)
	ForeignCollection<DPage> pages;
	
	public DIssue() {
		// needed by ormlite
	}

	/**
	 * A new issue always starts not deleted and not downloaded; its id stays 0 until
	 * DatabaseHelper.insertIssue creates the row.
	 */
	public DIssue(String externalId, String title, String subtitle, String description, String contentUrl, String imageUrl, String imageRowUrl, String publishDate, String challenge, DPublication publication) {
		this.externalId = externalId;
		this.publication = publication;
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
		this.contentUrl = contentUrl;
		this.imageUrl = imageUrl;
		this.imageRowUrl = imageRowUrl;
		this.publishDate = publishDate;
		this.deleted = false;
		this.downloaded = false;
		this.challenge = challenge;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	} 
	
	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public DPublication getPublication() {
		return publication;
	}

	public void setPublication(DPublication publication) {
		this.publication = publication;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageRowUrl() {
		return imageRowUrl;
	}

	public void setImageRowUrl(String imageRowUrl) {
		this.imageRowUrl = imageRowUrl;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * One page query runs per issue. Sizes are summed into a long, so a total beyond the int range
	 * does not wrap. For example, issues with pages of size 100 and 200, and 50, give 350; an
	 * empty list gives 0.
	 */
	public static long calculateSize(List<DIssue> issues, DatabaseHelper dbHelper) throws SQLException {
	    long size = 0;
	    
	    for(DIssue issue : issues) {
	        List<DPage> pages = dbHelper.getPages(issue);
	        for(DPage page : pages) {
	            size += page.getSize();
	        }
	    }
	    return size;
	}
}

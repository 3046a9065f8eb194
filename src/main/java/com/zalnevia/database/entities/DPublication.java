/*
 * ORMLite entity for the publication table: a generated id, an external id that
 * DatabaseHelper.insertIssue looks up to reuse an existing row instead of inserting a duplicate, a
 * name, and two flags, is_deleted and has_deleted, that DatabaseHelper's publication queries
 * filter on.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "publication")
public class DPublication {
	public static final String COL_ID = "id";
	public static final String COL_EXT_ID = "external_id";
	public static final String COL_NAME = "name";
	public static final String COL_IS_DELETED = "is_deleted";
	public static final String COL_HAS_DELETED = "has_deleted";
	
	@DatabaseField(columnName = COL_ID, generatedId = true)
	private int id;
	@DatabaseField(columnName = COL_EXT_ID)
	private String externalId;
	@DatabaseField(columnName = COL_NAME)
	private String name;
	/**
	 * getPublications(returnDeleted) returns only rows whose value equals its argument.
	 */
	@DatabaseField(columnName = COL_IS_DELETED)
	private boolean isDeleted;
	/**
	 * getHasDeletedPublications returns the rows where this is true.
	 */
	@DatabaseField(columnName = COL_HAS_DELETED)
	private boolean hasDeleted;

	public DPublication() {
		// needed by ormlite
	}

	/**
	 * Both flags start false; the id stays 0 until the row is created.
	 */
	public DPublication(String externalId, String name) {
		this.externalId = externalId;
		this.name = name;
		this.isDeleted = false;
		this.hasDeleted = false;
	}

	public int getId() {
		return id;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean getHasDeleted() {
		return hasDeleted;
	}

	public void setHasDeleted(boolean hasDeleted) {
		this.hasDeleted = hasDeleted;
	}

}

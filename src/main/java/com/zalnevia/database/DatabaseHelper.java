/*
 * Opens the SQLite database through ORMLite, builds its tables from a raw configuration resource,
 * creates the publication, issue, page and thumb tables on first open, and hands out one cached
 * DAO per entity. Every query and write method here goes through those cached DAO getters, and
 * close clears all four caches so the next getter call fetches fresh DAOs. Publications are shared
 * between issues by external id: insertIssue reuses a stored publication before it creates the
 * issue row. Deleting an issue removes its thumbs first, then its pages, then the issue row.
 */
package com.zalnevia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalnevia.R;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.database.entities.DThumb;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "zalnevia.db";
	/**
	 * When this number rises above the version stored in the database file, onUpgrade runs with
	 * the stored value as oldVersion.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private Dao<DPublication, Integer> mPublicationDao;
	private Dao<DIssue, Integer> mIssueDao;
	private Dao<DPage, Integer> mPageDao;
	private Dao<DThumb, Integer> mThumbDao;

	public DatabaseHelper(Context context) {
		// Passes R.raw.ormlite_config so ORMLite reads table configuration from that resource, the
		// format DatabaseConfigUtil writes.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Tables are created in this order; an SQLException is only logged, so a failure skips the
		// remaining tables and onCreate still returns normally.
		try {
			TableUtils.createTable(connectionSource, DPublication.class);
			TableUtils.createTable(connectionSource, DIssue.class);
			TableUtils.createTable(connectionSource, DPage.class);
			TableUtils.createTable(connectionSource, DThumb.class);
		} catch (SQLException ex) {
			Log.e(DatabaseHelper.class.getName(), "Can't create databases", ex);
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// The cases have no break and fall through: oldVersion 1 runs UpgradeToVersion2 and then
		// UpgradeToVersion3, oldVersion 2 runs only UpgradeToVersion3, and any other value runs
		// nothing.
		switch (oldVersion) {
		// Upgrade logic from version 1
		case 1:
			UpgradeToVersion2(db, connectionSource);
		// Upgrade logic from version 2
		case 2:
			UpgradeToVersion3(db, connectionSource);
		}
	}
	
	private void UpgradeToVersion2(SQLiteDatabase db, ConnectionSource connectionSource) {
	}
	
	private void UpgradeToVersion3(SQLiteDatabase db, ConnectionSource connectionSource) {
	}

	
	/**
	 * Builds the DAO on the first call and returns that same instance until close clears it; the
	 * other three getters follow the same pattern.
	 */
	public Dao<DPublication, Integer> getPublicationDao() throws SQLException {
		if (mPublicationDao == null) {
			mPublicationDao = getDao(DPublication.class);
		}
		return mPublicationDao;
	}
	
	public Dao<DIssue, Integer> getIssueDao() throws SQLException {
		if(mIssueDao == null) {
			mIssueDao = getDao(DIssue.class);
		}
		return mIssueDao;
	}
	
	public Dao<DPage, Integer> getPageDao() throws SQLException {
		if(mPageDao == null) {
			mPageDao = getDao(DPage.class);
		}
		return mPageDao;
	}
	
	public Dao<DThumb, Integer> getThumbDao() throws SQLException {
		if(mThumbDao == null) {
			mThumbDao = getDao(DThumb.class);
		}
		return mThumbDao;
	}

	@Override
	public void close() {
		super.close();
		// Clearing the cached DAOs makes each getter fetch a new DAO on its next call after the
		// helper is closed.
		mIssueDao = null;
		mPublicationDao = null;
		mPageDao = null;
		mThumbDao = null;
	}

	/**
	 * The issue's publication must be non-null, because its external id is read at once. For
	 * example, two issues whose publications both have external id "p1": the first call creates
	 * the publication row, and the second finds that row and points its issue at it, so only one
	 * publication row exists.
	 */
	public void insertIssue(DIssue issue) throws SQLException {
		//update publication object to avoid duplication
		DPublication publication = issue.getPublication();

		DPublication storedPublication = getPublication(publication.getExternalId());
		
		if (storedPublication != null) {
			issue.setPublication(storedPublication);
		} else {
			// ORMLite fills the generated id into this object on create, so the issue's
			// publication column receives a real id.
			getPublicationDao().create(publication);
			issue.setPublication(publication);
		}

		// The issue is created only after its publication has an id, so the stored foreign key
		// refers to an existing row.
		getIssueDao().create(issue);
	}

	public void insertPage(DPage page) throws SQLException {
		getPageDao().create(page);
	}
	
	public void updateIssue(DIssue issue) throws SQLException {
		getIssueDao().update(issue);
	}
	
	public void updatePublication(DPublication publication) throws SQLException {
		getPublicationDao().update(publication);
	}

	/**
	 * Children go first: each page's thumbs, then the pages, then the issue. An SQLException is
	 * only logged, so a failure partway leaves the deletions already done in place, and the caller
	 * is not told.
	 */
	public void deleteIssue(DIssue issue) {
		try {
			List<DPage> pages = getPages(issue);
			for (DPage p : pages) {
				// Runs one thumb query per page, so the number of queries grows with the page
				// count.
				List<DThumb> thumbs = getPageThumbs(p);				
				getThumbDao().delete(thumbs);
			}
			getPageDao().delete(pages);			
			getIssueDao().delete(issue);
		} catch(SQLException e) {
			Log.e("Delete issue", "Error while deleting issue: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Removes only the publication row; issues pointing at it are not deleted here.
	 */
	public void deletePublication(DPublication publication) {
		try {
			getPublicationDao().delete(publication);
		} catch(SQLException e) {
			Log.e("Delete publication",  "Error while deleting publication: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the first issue with this external id, or null if none. No ordering is set, so if
	 * several rows share the id, which one is returned depends on the database.
	 */
	public DIssue getIssue(String externalId) throws SQLException {
		
		//create query builder for given dao
		final Dao<DIssue, Integer> dao = getIssueDao();
		final QueryBuilder<DIssue, Integer> q = dao.queryBuilder();
		
		q.where().eq(DIssue.COL_EXTERNAL_ID, externalId);
		
		// run query
		final List<DIssue> issues = q.query();
		
		return issues.size() > 0 ? issues.get(0) : null;
	}

	/**
	 * Same lookup shape as getIssue; insertIssue relies on it to detect an already stored
	 * publication.
	 */
	public DPublication getPublication(String externalId) throws SQLException {
		
		final Dao<DPublication, Integer> dao = getPublicationDao();
		final QueryBuilder<DPublication, Integer> query = dao.queryBuilder();
		
		query.where().eq(DPublication.COL_EXT_ID, externalId);
		
		// run query
		PreparedQuery<DPublication> preparedQuery = query.prepare();
		List<DPublication> publications = dao.query(preparedQuery);
		
		return publications.size() > 0 ? publications.get(0) : null;

	}

	/**
	 * Returns null for a null issue; otherwise returns that issue's pages sorted by position,
	 * lowest first.
	 */
	public List<DPage> getPages(DIssue issue) throws SQLException {
		if (issue == null) {
			return null;
		}
		Dao<DPage, Integer> dao = getPageDao();

		QueryBuilder<DPage, Integer> query = dao.queryBuilder();
		query.where().eq(DPage.ISSUE_ID, issue.getId());
		query.orderBy(DPage.COL_POSITION, true);
		PreparedQuery<DPage> preparedQuery = query.prepare();

		return dao.query(preparedQuery);
	}

	/**
	 * returnDeleted selects exactly one side: true returns only deleted issues and false only
	 * issues that are not deleted, never both. A null publication yields null rather than an empty
	 * list.
	 */
	public List<DIssue> getIssues(DPublication publication, boolean returnDeleted) throws SQLException {
		if(publication == null) {
			return null;
		}
			
		Dao<DIssue, Integer> dao = getIssueDao();

		QueryBuilder<DIssue, Integer> query = dao.queryBuilder();

		query.where().eq(DIssue.COL_PUBLICATION, publication.getId()).and().eq(DIssue.COL_IS_DELETED, returnDeleted);

		PreparedQuery<DIssue> preparedQuery = query.prepare();

		return dao.query(preparedQuery);

	}

	/**
	 * Returns every issue row, whatever its publication or deleted flag.
	 */
	public List<DIssue> getIssues() throws SQLException {
		Dao<DIssue, Integer> dao = getIssueDao();

		return dao.queryForAll();
	}

	/**
	 * As with getIssues, true returns only publications flagged deleted and false only those not
	 * flagged.
	 */
	public List<DPublication> getPublications(boolean returnDeleted) throws SQLException {
		Dao<DPublication, Integer> dao = getPublicationDao();

		QueryBuilder<DPublication, Integer> query = dao.queryBuilder();

		query.where().eq(DPublication.COL_IS_DELETED, returnDeleted);

		PreparedQuery<DPublication> preparedQuery = query.prepare();

		return dao.query(preparedQuery);
	}

	public List<DPublication> getHasDeletedPublications() throws SQLException {
		Dao<DPublication, Integer> dao = getPublicationDao();
		QueryBuilder<DPublication, Integer> query = dao.queryBuilder();
		query.where().eq(DPublication.COL_HAS_DELETED, true);
		PreparedQuery<DPublication> preparedQuery = query.prepare();

		return dao.query(preparedQuery);
	}

	public List<DThumb> getPageThumbs(DPage page) throws SQLException {
		Dao<DThumb, Integer> dao = getThumbDao();

		QueryBuilder<DThumb, Integer> query = dao.queryBuilder();
		// Matches thumbs by their page link; deleteIssue uses this overload.
		query.where().eq(DThumb.COL_PAGE_ID, page.getId());
		return dao.query(query.prepare());
	}
	
	/**
	 * Matches thumbs by their own issue column, independent of which page each one links to.
	 */
	public List<DThumb> getPageThumbs(DIssue issue) throws SQLException {
		Dao<DThumb, Integer> dao = getThumbDao();

		QueryBuilder<DThumb, Integer> query = dao.queryBuilder();
		query.where().eq(DThumb.COL_ISSUE_ID, issue.getId());
		return dao.query(query.prepare());
	}

	public void insertPageThumb(DThumb thumb) throws SQLException {
		getThumbDao().create(thumb);
	}

}

/*
 * Downloads every page of one issue into app-specific external storage, records the issue, its
 * pages and their thumbnails through the manager's database helper, and reports status and
 * progress through the application's progress dispatcher. start() runs the whole job synchronously
 * on the caller's thread. cancel() may be called from another thread; it only sets a flag, guarded
 * by mCancelCallLock, which start() checks after each chunk it reads. On cancellation or any
 * failure the partly written directory and the issue row are removed, so an issue is marked
 * downloaded only after all of its pages succeed.
 */
package com.zalnevia.download;

import android.util.Log;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.database.entities.DThumb;
import com.zalnevia.download.DownloadInfo.Status;
import com.zalnevia.pdfviewer.PDFRenderer;
import com.zalnevia.pdfviewer.PDFRenderer.PageThumbnail;
import com.zalnevia.pdfviewer.PDFSecurity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class Download{
	private ZalneviaApplication mApp;
	private DownloadInfo mDownloadInfo;
	private PDFRenderer mPdfRenderer;
	/**
	 * Last percentage sent to the dispatcher, so a listener is updated once per whole-percent
	 * change rather than on every chunk.
	 */
	private int mLastProgress = 0;
	private String mIssueId;
	private DownloadManager mDownloadManager;
	/**
	 * Guards mDownloadCanceled, which cancel() writes from another thread and the copy loop in
	 * start() reads.
	 */
	private Object mCancelCallLock = new Object();
	private boolean mDownloadCanceled = false;
	
	/**
	 * Size in bytes of both the input stream buffer and the copy array.
	 */
	private final int DOWNLOAD_CHUNK_SIZE = 4096;
	
	public Download(DownloadInfo downloadInfo, ZalneviaApplication app, DownloadManager downloadManager) {
		mDownloadInfo = downloadInfo;
		mApp = app;
		// Kept separately so the manager can match cancel requests by issue id.
		mIssueId = new String(downloadInfo.getIssue().getId());
		mDownloadManager = downloadManager;
		mPdfRenderer = new PDFRenderer(app);
	}
	
	public void start() {
		
		// Clears any earlier cancel, so a cancel() made before start() has no effect on this run.
		synchronized (mCancelCallLock) {
			mDownloadCanceled = false;
		}
		
		mDownloadInfo.setStatus(Status.DOWNLOADING);
		mApp.downloadProgressDispatcher.update(mDownloadInfo);
		
		int count;
		long total = 0;
		
		// Expected bytes of all pages, used as the progress denominator; progress is cumulative
		// across pages, e.g. pages of 300 and 700 bytes reach 30% when the first one ends.
		long size = 0;
		for (Page p : mDownloadInfo.getIssue().getPages())
			size += p.getSize();
		
		//Get the Application root directory
		File root = mApp.getExternalFilesDir(null);
		
		String pagesRoot = root.getAbsolutePath() + "/data/" + mDownloadInfo.getIssue().getId();
		
		// Rejects ids that resolve outside <root>/data, such as ones containing "..", before
		// anything is written or inserted.
		if (!isInside(new File(root.getAbsolutePath() + "/data"), new File(pagesRoot))) {
			Log.e("Download", "Invalid issue id: " + mDownloadInfo.getIssue().getId());
			mDownloadInfo.setStatus(Status.ERROR);
			mApp.downloadProgressDispatcher.update(mDownloadInfo);
			return;
		}
		
		DIssue dIssue;
		String challengePassword;
		try {
			Issue issue = mDownloadInfo.getIssue();
			String image = "";
			String thumb = "";
			// Without a thumbnail both fields stay empty strings; otherwise the first URL is
			// stored as is and, resized to 250x360, as the image.
			if ((issue.getThumbnail() != null) && (issue.getThumbnail().getUrls().size() > 0)) {
				thumb = issue.getThumbnail().getUrls().get(0);
				image = Page.applyFixForThumbnail(issue.getThumbnail().getUrls().get(0), 250, 360);
			}
			
			dIssue = new DIssue(issue.getId(), issue.getTitle(), "", issue.getDescription(), 
					pagesRoot, image, thumb, issue.getDate().toString(), issue.getChallenge(), 
					new DPublication(mDownloadInfo.getPublicationId(), issue.getPublicationTitile()));
	
			// The issue row is inserted before any page so page and thumbnail rows can refer to
			// it; it is deleted again on failure or cancel.
			mDownloadManager.getHelper().insertIssue(dIssue);
			
			// Password later handed to the renderer to open each downloaded page file.
			challengePassword = PDFSecurity.getPassword(mDownloadInfo.getPublicationId(), issue.getId(), issue.getChallenge());
		} catch (SQLException e1) {
			Log.e("Download", "Error while saving issue to db: " + e1.getLocalizedMessage());
			mDownloadInfo.setStatus(Status.ERROR);
			mApp.downloadProgressDispatcher.update(mDownloadInfo);
			return;
		}
		
		Iterator<Page> iterator = mDownloadInfo.getIssue().getPages().iterator();
		int percentage;
		while (iterator.hasNext()) {
			
			Page page = iterator.next();
			mDownloadInfo.setCurrentPage(page);
			
			try {
				// The session token is sent only when a user is logged in.
				String session = null;
				if (mApp.getLoggedInUserInfo() != null)
					session = mApp.getLoggedInUserInfo().getSessionToken();
				ZalneviaDownloadRequest request = new ZalneviaDownloadRequest(mApp.getUniqueDeviceId(), mApp.getAppVersion(), session, page);
				URL url = new URL(request.getFullUrl());
				URLConnection conection = url.openConnection();
				conection.connect();
				
				InputStream input = new BufferedInputStream(url.openStream(), DOWNLOAD_CHUNK_SIZE);
				String pageToSave = pagesRoot + "/" + page.getName();
				File file = new File(pageToSave);
				// Page names that resolve outside the issue directory abort this page, which sends
				// it to the general error handling below.
				if (!isInside(new File(pagesRoot), file)) {
					input.close();
					throw new IOException("Invalid page name: " + page.getName());
				}
				file.mkdirs();
				// A file left by an earlier attempt is replaced, so restarting an issue rewrites
				// each page.
				if (file.exists())
					file.delete();
				
				file.createNewFile();
				
				OutputStream output = new FileOutputStream(file);
				byte data[] = new byte[DOWNLOAD_CHUNK_SIZE];
				
				while (true) {
					
					count = input.read(data);
					if (count == -1) break;
					// Cancel is checked after every read, so it takes effect within one chunk; the
					// streams are closed, the issue directory and row removed, and start() returns
					// without changing the status.
					synchronized (mCancelCallLock) {
						if (mDownloadCanceled) {
							output.flush();
							output.close();
							input.close();
							
							deleteEverything(pagesRoot);
							
							mDownloadManager.getHelper().deleteIssue(dIssue);
							
							Log.d("Download", "Download succesfully canceled");
							return;
						}
					}
					total += count;
					// Integer percent of all pages, e.g. 2,048 of 8,192 total bytes gives 25.
					percentage = (int)(total * 100 / size);
					
					if (percentage != mLastProgress) {
						mDownloadInfo.setProgress(percentage);
						mApp.downloadProgressDispatcher.update(mDownloadInfo);
						mLastProgress = percentage;
					}
					output.write(data, 0, count);
				}
				

				output.flush();
				output.close();
				input.close();
				
				Log.d("Download", "File downloded :" + page.getName());
				
				//Create page thumbnails && add to db
				List<PDFRenderer.PageThumbnail> pageThumbs = mPdfRenderer.generatePageThumbs(pageToSave, challengePassword);
				// Thumbnails come from the saved file opened with the issue password; the first
				// one's URL, or an empty string when there are none, becomes the page's thumbnail.
				DPage dPage = new DPage(dIssue, page.getMimeType(), page.getName(), page.getExternalUrl(), pageToSave, (pageThumbs.size() > 0) ? pageThumbs.get(0).url : "", page.getPosition(), page.getType(), page.getSize());
				mDownloadManager.getHelper().insertPage(dPage);
				
				// Each thumbnail gets its own row linked to both the issue and the page.
				for (PageThumbnail thumb : pageThumbs) {
					
					DThumb dThumb = new DThumb(dIssue, dPage, thumb.number, thumb.url, thumb.width, thumb.height);
					mDownloadManager.getHelper().insertPageThumb(dThumb);
				}
				
				Log.d("Download", "Page inserted to db: " + page.getName());
				
			} catch (SQLException e) {
				Log.d("Download SQL error", "Error while inserting page to db :" + e.getLocalizedMessage());
				mDownloadInfo.setStatus(Status.ERROR);
				mApp.downloadProgressDispatcher.update(mDownloadInfo);
				deleteEverything(pagesRoot);
				mDownloadManager.getHelper().deleteIssue(dIssue);
				return;
			} catch (Exception e) {
				Log.d("Download error", "Error while downloading page :" + e.getLocalizedMessage());
				e.printStackTrace();
				mDownloadInfo.setStatus(Status.ERROR);
				mApp.downloadProgressDispatcher.update(mDownloadInfo);
				deleteEverything(pagesRoot);
				mDownloadManager.getHelper().deleteIssue(dIssue);
				return;
			}
		}
		// Only after every page succeeded is the issue flagged as downloaded; failing here also
		// undoes everything.
		try {
			dIssue.setDownloaded(true);
			mDownloadManager.getHelper().updateIssue(dIssue);
			Log.d("Download", "Issue updated / db / as downloaded");
		} catch (Exception e) {
			Log.d("Download SQL error", "Error while updating issue in db :" + e.getLocalizedMessage());
			mDownloadInfo.setStatus(Status.ERROR);
			mApp.downloadProgressDispatcher.update(mDownloadInfo);
			deleteEverything(pagesRoot);
			mDownloadManager.getHelper().deleteIssue(dIssue);
			return;
		}
		// Progress is forced to 100 so listeners see completion even if rounding stopped short.
		mDownloadInfo.setStatus(Status.FINISHED);
		mDownloadInfo.setProgress(100);
		mApp.downloadProgressDispatcher.update(mDownloadInfo);
	}
	
	/**
	 * True only when target's canonical path lies strictly below base: the separator in the prefix
	 * makes /x/data1 fail against /x/data, and base itself fails too. Canonical paths resolve ".."
	 * and symlinks; if either path cannot be resolved the answer is false.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			return target.getCanonicalPath().startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes the directory's direct entries and then the directory; a missing path skips the loop
	 * and the final delete simply returns false.
	 */
	public static void deleteEverything(String pagesRoot) {
		File dirToDelete = new File(pagesRoot);
		if (dirToDelete.exists()) {
			if (dirToDelete.isDirectory()) {
				File files[] = dirToDelete.listFiles();
				for (File f : files) {
					f.delete();
					Log.d("Download error", "Deleting downloded file :" + f.getName());
				}
			}
		}
		dirToDelete.delete();
	}
	
	/**
	 * Only sets the flag; the running start() notices it after its next read and performs the
	 * cleanup itself.
	 */
	public void cancel() {
		synchronized (mCancelCallLock) {
			mDownloadCanceled = true;
		}
	}
	
	/**
	 * True until cancel() is called, including before start() has run.
	 */
	public boolean isDownloading() {
		synchronized (mCancelCallLock) {
			return !mDownloadCanceled;
		}
	}
	
	public String getIssueId() {
		return mIssueId;
	}
	
	public DownloadInfo getDownloadInfo() {
		return mDownloadInfo;
	}
}

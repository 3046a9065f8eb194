/*
 * Runs as an Android service that owns a first-in, first-out queue of pending downloads and one
 * worker thread that processes them one at a time. download() and the static initial fields add to
 * the queue, onStartCommand starts the worker once, and the worker builds a Download for each
 * entry, runs it to completion, then posts stopSelf to the main thread when the queue is empty.
 * Separate locks guard the queue and the current download, so cancelDownload and cancelAll can
 * reach either while a download runs. getInstance returns the live service between onCreate and
 * onDestroy.
 */
package com.zalnevia.download;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Issue;
import com.zalnevia.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager extends OrmLiteBaseService<DatabaseHelper> {

	ZalneviaApplication mApp;
	
	/**
	 * Guarded by mDownloadQueueLock once the worker is running; onCreate fills it before the
	 * thread starts.
	 */
	private List<DownloadInfo> mDownloadQueue;
	private Download mCurrentDownload;
	private Object mDownloadQueueLock = new Object();
	private Object mCurrentDownloadLock = new Object();
	
	// Singleton instance
	private static DownloadManager mInstance = null;
	
	// Service thread that download files
	private class DownloadThread extends Thread {
		private DownloadManager mManager;
		private Handler mHandler;
		public DownloadThread(DownloadManager manager) {
			mManager = manager;
			// Created in the constructor, which runs from onCreate on the main thread, so posted
			// runnables execute on the main looper.
			mHandler = new Handler();
		}
		
		@Override
		public void run() {
			super.run();
			// The unlocked size check only steers the loop; the locked isEmpty check decides, so a
			// cancel that empties the queue in between ends the loop cleanly.
			while(mDownloadQueue.size() > 0) {
				Download toDownload;
				synchronized (mDownloadQueueLock) {
					if (mDownloadQueue.isEmpty()) break;
					toDownload = new Download(mDownloadQueue.remove(0), (ZalneviaApplication)getApplicationContext(), DownloadManager.this);
				}

				synchronized (mCurrentDownloadLock) {
					mCurrentDownload = toDownload;
				}

				// The whole download runs on this thread outside both locks, so cancel calls can
				// take mCurrentDownloadLock meanwhile.
				toDownload.start();

				synchronized (mCurrentDownloadLock) {
					mCurrentDownload = null;
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mManager.stopSelf();					
				}
			});
			
			
		}
	}
	
	public static DownloadManager getInstance() {
		return mInstance;
	}
	
	private DownloadThread mThread;
	
	/**
	 * The initial issue to start downloading once the service comes up
	 */
	public static Issue initialIssue = null;
	/**
	 * Publication id paired with initialIssue; both are read in onCreate.
	 */
	public static String initialPublicationId = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mApp = (ZalneviaApplication)getApplicationContext();
		mDownloadQueue = new ArrayList<DownloadInfo>();
		mThread = new DownloadThread(this);
		mInstance = this;

		if (initialIssue != null) { // first time the service comes up and an intial download is started
             DownloadInfo downloadInfo = new DownloadInfo(initialIssue, initialPublicationId);
             mDownloadQueue.add(downloadInfo);
             mApp.downloadProgressDispatcher.update(downloadInfo);
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling first lets a running download remove its partial files and issue row.
		if (mThread.isAlive())
			cancelAll();
		mThread.interrupt();
		mInstance = null;
		initialIssue = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A Thread can be started only once, so later start commands just return; START_STICKY
		// asks the system to recreate the service if it is killed.
		if (mThread.getState() == Thread.State.NEW)
			mThread.start();
		return START_STICKY;
	}

	public void download(Issue issue, String publicationId) {
		DownloadInfo downloadInfo = new DownloadInfo(issue, publicationId);
		synchronized (mDownloadQueueLock) {
			mDownloadQueue.add(downloadInfo);
		}
		// Listeners are told about the new PENDING entry outside the queue lock.
		mApp.downloadProgressDispatcher.update(downloadInfo);
	}
	
	public void cancelDownload(String issueId) {
		synchronized (mCurrentDownloadLock) {
			// Only a running download with a matching id is cancelled; its cleanup happens inside
			// its own start().
			if ((mCurrentDownload != null) && (mCurrentDownload.getIssueId().equals(issueId))) {
				mCurrentDownload.cancel();
				mApp.downloadProgressDispatcher.notify(mCurrentDownload.getDownloadInfo(), true);
			}
		}
		
		synchronized (mDownloadQueueLock) {
			for (int i=0; i < mDownloadQueue.size(); i++) {
				if (mDownloadQueue.get(i).getIssue().getId().equals(issueId)) {
					mApp.downloadProgressDispatcher.notify(mDownloadQueue.get(i), true);
					mDownloadQueue.remove(i);
					// Stepping back after a removal makes the element shifted into index i get
					// checked too, so every entry with the id is removed.
					i--;
				}
			}
		}
		
		// Listeners for the id are unregistered only after they have been notified.
		mApp.downloadProgressDispatcher.unregister(issueId);
	}
	
	public void cancelAll() {
		synchronized (mCurrentDownloadLock) {
			if (mCurrentDownload != null) {
				mCurrentDownload.cancel();
				mApp.downloadProgressDispatcher.unregister(mCurrentDownload.getIssueId());
				mApp.downloadProgressDispatcher.notify(mCurrentDownload.getDownloadInfo(), true);
			}
				
		}
		
		synchronized (mDownloadQueueLock) {
			for (int i=0; i < mDownloadQueue.size(); i++) {
				mApp.downloadProgressDispatcher.unregister(mDownloadQueue.get(i).getIssue().getId());
				mApp.downloadProgressDispatcher.notify(mDownloadQueue.get(i), true);
				mDownloadQueue.remove(i);
				// Each pass removes index 0 again, emptying the queue after each entry is
				// unregistered and notified.
				i--;
			}
		}
	}
	
	public Download getCurrentDownload() {
		synchronized (mCurrentDownloadLock) {
			return mCurrentDownload;
		}
	}
}

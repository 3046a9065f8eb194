/*
 * Holds process-wide state for the app: a device identifier resolved once at startup, the loaded
 * publications content, the logged-in user's info, and single listeners that login and payment
 * events are forwarded to. onCreate must run before getUniqueDeviceId returns a non-empty value
 * and before the nested download dispatcher exists. The dispatcher keeps per-issue maps of grid
 * items, last known download info and status-bar notifications. It pushes each progress update to
 * the matching grid item on the UI thread and to a notification. A static key/value store lets
 * components pass objects to each other within the process.
 */
package com.zalnevia;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.billing.BillingService;
import com.zalnevia.billing.Consts;
import com.zalnevia.download.DownloadInfo;
import com.zalnevia.grid.AbstractGridItem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ZalneviaApplication extends Application {

	public DownloadProgressDispatcher downloadProgressDispatcher;

	private PublicationsContent mContent;
	private String mDeviceId = null;
	private UserLoginInfo mUserLoginInfo;
	private Login.Listener mLoginListener;
	
	private final static String EMULATOR_DEVICE_ID = "111111";
	private final static double MIN_SCREEN_DIAGONAL_FOR_TABLET = 6.5;
	private final static float APPLICATION_VERSION = 2.2f;

	@Override
	public void onCreate() {
		super.onCreate();

		// The id falls back in order: telephony device id, then the secure Android id, then a
		// fixed constant, so mDeviceId is non-null once onCreate finishes.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		if (manager != null) {
			deviceId = manager.getDeviceId();
		}
		if (deviceId==null) {
			deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (deviceId==null) {
			deviceId = EMULATOR_DEVICE_ID;
		}
		
		// Written under the same static lock that getUniqueDeviceId reads under.
		synchronized (mDeviceIdLock) {
			mDeviceId = deviceId;
		}
		
		// Built here rather than at field initialisation because its constructor fetches the
		// notification service through getBaseContext().
		downloadProgressDispatcher = new DownloadProgressDispatcher();
	}
	
	public PublicationsContent getContent() {
		return mContent;
	}
	
	public void setContent(PublicationsContent content) {
		mContent  = content;
	}
	
	@SuppressWarnings("deprecation")
	public boolean isTablet(Display pDisplay){
		DisplayMetrics metrics = new DisplayMetrics();
		
		int width;
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			pDisplay.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = pDisplay.getWidth();
			height = pDisplay.getHeight();
		}	
		pDisplay.getMetrics(metrics);
		double screenDiagonal = Math.sqrt( Math.pow(width / metrics.xdpi, 2) +
										   Math.pow(height / metrics.ydpi, 2));
		return screenDiagonal >= MIN_SCREEN_DIAGONAL_FOR_TABLET;
	}
	
	/**
	 * Copies the id under the lock and returns an empty string if onCreate has not set it yet.
	 */
	public String getUniqueDeviceId(){
		String result="";
		synchronized (mDeviceIdLock) {
			if (mDeviceId!=null){
				result = new String(mDeviceId);
			}
		}
		return result;
	}
	
	public String getAppVersion(){
		// String.valueOf on the float constant yields "2.2".
		return String.valueOf(APPLICATION_VERSION);
	}
	
	private static Object mDeviceIdLock = new Object();
	
	public void setLoginListener(Login.Listener pListener){
		mLoginListener = pListener;
	}
	
	/**
	 * Forwards to the one registered listener, or drops the event if none is set; it does not
	 * store the info, so setLogedUserInfo is a separate call.
	 */
	public void userLogedIn(UserLoginInfo pUserLoginInfo){
		if (mLoginListener!=null){
			mLoginListener.UserLogedIn(pUserLoginInfo);
		}
	}
	
	public void userLogedOut(){
		if (mLoginListener!=null){
			mLoginListener.UserLogedOut();
		}
	}
	
	public void setLogedUserInfo(UserLoginInfo pUserLoginInfo){
		mUserLoginInfo = pUserLoginInfo;
	}
	
	public UserLoginInfo getLoggedInUserInfo(){
		return mUserLoginInfo;
	}
	
	/**
	 * Formats the current display size as width then height, for example "720x1280".
	 */
	public String getDimensions(){
		int height = getResources().getDisplayMetrics().heightPixels;
		int width = getResources().getDisplayMetrics().widthPixels;
		return Integer.toString(width) + "x" + Integer.toString(height);
	}
	
	@Override
		public void onLowMemory(){
			super.onLowMemory();
			try {
				Debug.dumpHprofData(new File(getFilesDir(), "issues_dump.hprof").getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	//PAYMENT ERROR LISTENER
	private BillingService.PaymentErrorListener mPaymentErrorListener;
	/**
	 * Only one payment listener is held, so setting a new one replaces the previous one, and
	 * events arriving with none set are discarded.
	 */
	public void setPaymentErrorListener(BillingService.PaymentErrorListener pPaymentErrorListener){
		mPaymentErrorListener =pPaymentErrorListener;
	}
	public void onPaymentError(String message){
		if(mPaymentErrorListener!=null){
			mPaymentErrorListener.onPaymentError(message);
		}
	}
	public void onPurchaseResponse(Consts.PurchaseState purchaseState, String productId, String orderId,long purchaseTime, String developerPayload){
		if (mPaymentErrorListener!=null){
			mPaymentErrorListener.onPurchaseResponse(purchaseState, productId, orderId, purchaseTime, developerPayload);
		}
	}
	
	
	/*
	 * DOWNLOAD PROGRESS DISPATCHER
	 */
	public class DownloadProgressDispatcher {

		/**
		 * Used to post item updates onto the UI thread; while it is null, update skips grid items
		 * and only posts the notification.
		 */
		private Activity mActivity = null;

		/**
		 * Maps an issue id to the grid item currently showing it, guarded by mItemsMapLock.
		 */
		private Map<String, AbstractGridItem> mItemsMap;
		private Object mItemsMapLock;

		/**
		 * Maps an issue id to its latest DownloadInfo, guarded by mProgressMapLock; registerItem
		 * reads it to restore the state of a newly bound item.
		 */
		private Map<String, DownloadInfo> mProgressMap;
		private NotificationManager mNotificationManager;

		/**
		 * Maps an issue id to its notification; puts and removes happen under mProgressMapLock.
		 */
		private Map<String, CNotification> mNotificationsMap;

		private Object mProgressMapLock;

		
		/**
		 * Wraps one status-bar notification that is reposted under the same Id, so each update
		 * replaces the previous text instead of adding a new entry.
		 */
		private class CNotification {

			protected Notification Notification;
			protected int Id;
			protected Context Context;
			protected PendingIntent Intent;
			protected String Title;

			public CNotification(int pId, Context pContext, String pTitle,
					PendingIntent pIntent) {
				this.Id = pId;
				this.Context = pContext;
				this.Title = pTitle;
				this.Intent = pIntent;
				this.Notification = new Notification(
						R.drawable.notification_icon, getResources().getString(
								R.string.downloadNotification_bar_title),
						System.currentTimeMillis());

			}

			/**
			 * A cancel overrides any status. DOWNLOADING substitutes the progress number for {0}
			 * in the text, and a status not listed leaves the text empty.
			 */
			public void update(DownloadInfo pDownloadInfo, boolean pCanceled) {

				String strStatus = "";
				if (pCanceled) {
					strStatus = getString(R.string.downloadNotification_status_canceled);
				} else {
					switch (pDownloadInfo.getStatus()) {
					case PENDING:
						strStatus = getResources().getString(
								R.string.downloadNotification_status_pending);
						break;
					case DOWNLOADING:
						String progress = pDownloadInfo.getProgress() + "";
						strStatus = getResources()
								.getString(
										R.string.downloadNotification_status_downloading)
								.replace("{0}", progress);
						break;
					case FINISHED:
						strStatus = getResources()
								.getString(
										R.string.downloadNotification_status_transfered);
						break;
					case ERROR:
						strStatus = getResources().getString(
								R.string.downloadNotification_status_error);
						break;
					default:
						break;
					}
				}

				this.Notification.setLatestEventInfo(this.Context, this.Title,
						strStatus, this.Intent);

				mNotificationManager.notify(this.Id, this.Notification);

			}

		}

		public DownloadProgressDispatcher() {
			mItemsMapLock = new Object();
			mProgressMapLock = new Object();
			mItemsMap = new HashMap<String, AbstractGridItem>();
			mProgressMap = new HashMap<String, DownloadInfo>();
			mNotificationsMap = new HashMap<String, CNotification>();
			mNotificationManager = (NotificationManager) getBaseContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		/**
		 * Clears the item map because items registered under the previous activity no longer
		 * belong to the shown grid; the progress map is kept so items registered again can restore
		 * their state.
		 */
		public void registerActivity(Activity pActivity) {

			mActivity = pActivity;
			synchronized (mItemsMapLock) {
				mItemsMap.clear();
			}

		}

		/**
		 * Replaces any earlier item for the issue, then restores a pending or downloading state
		 * from the last known info; finished or error states leave the item untouched.
		 */
		public void registerItem(String pIssueId, AbstractGridItem pItem) {

			synchronized (mItemsMapLock) {
				mItemsMap.remove(pIssueId);
				mItemsMap.put(pIssueId, pItem);
			}

			DownloadInfo downloadInfo = null;
			synchronized (mProgressMapLock) {
				downloadInfo = mProgressMap.get(pIssueId);
			}

			if (downloadInfo != null) {
				if (downloadInfo.getStatus() == DownloadInfo.Status.PENDING) {
					pItem.setWaitingState();
				} else if (downloadInfo.getStatus() == DownloadInfo.Status.DOWNLOADING) {
					pItem.setDownloadingState();
					pItem.setDownloadProgress(downloadInfo.getProgress());
				}
			}

		}

		/**
		 * Drops the progress and notification entries but keeps the item mapping; an already
		 * posted notification stays on screen.
		 */
		public void unregister(String pIssueId) {
			synchronized (mProgressMapLock) {
				mProgressMap.remove(pIssueId);
				mNotificationsMap.remove(pIssueId);
			}
		}

		/**
		 * Progress is recorded only when both an activity and an item exist for the issue.
		 */
		public void update(final DownloadInfo downloadInfo) {

			AbstractGridItem item = null;

			synchronized (mItemsMapLock) {
				item = mItemsMap.get(downloadInfo.getIssue().getId());
			}

			if (mActivity != null && item != null) {
				synchronized (mProgressMapLock) {
					mProgressMap.put(downloadInfo.getIssue().getId(),
							downloadInfo);
				}
				final AbstractGridItem finalItem = item;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A progress of 0 switches the item into the downloading state. A progress
						// of 100 unregisters the issue and marks the item finished, so a FINISHED
						// update at 100 ends tracking.
						if (downloadInfo.getStatus() == DownloadInfo.Status.DOWNLOADING || downloadInfo.getStatus() == DownloadInfo.Status.FINISHED) {
							if (downloadInfo.getProgress() == 0) {
								finalItem.setDownloadingState();
							}
							finalItem.setDownloadProgress(downloadInfo
									.getProgress());
							if (downloadInfo.getProgress() == 100) {
								unregister(downloadInfo.getIssue().getId());
								finalItem.downloadFinished();
							}
						}
					}
				});
			}

			// Runs whether or not a grid item is registered, so downloads without a visible item
			// still update their notification.
			notify(downloadInfo, false);

		}

		/**
		 * Creates the notification lazily on the first update for an issue. The title template
		 * gets the publication title in {0} and the issue title in {1}, and tapping the
		 * notification opens ZalneviaActivity.
		 */
		public void notify(DownloadInfo pDownloadInfo, boolean pCanceled) {

			CNotification notification = mNotificationsMap.get(pDownloadInfo
					.getIssue().getId());

			if (notification == null) {
				String textTitle = getResources().getString(
						R.string.downloadNotification_title);

				textTitle = textTitle.replace("{0}", pDownloadInfo.getIssue()
						.getPublicationTitile());

				textTitle = textTitle.replace("{1}", pDownloadInfo.getIssue()
						.getTitle());

				String textContent = pDownloadInfo.getIssue()
						.getPublicationTitile();

				Intent notificationIntent = new Intent(getBaseContext(),
						ZalneviaActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
						getBaseContext(), 0, notificationIntent, 0);

				// The id comes from the first DownloadInfo seen for the issue; later updates reuse
				// this CNotification and therefore its id.
				notification = new CNotification(pDownloadInfo.hashCode(),
						getBaseContext(), textTitle, contentIntent);
				synchronized (mProgressMapLock) {
					mNotificationsMap.put(pDownloadInfo.getIssue().getId(), notification);
				}
			}

			notification.update(pDownloadInfo, pCanceled);

		}

	}
	
	/**
	 * A static map shared across the process. put ignores null values, so a null from get or pop
	 * means the key is absent; pop removes the entry and returns it.
	 */
	public static class TempStorage {
		private static HashMap<String, Object> mStorage = new HashMap<String, Object>();
		
		public static void put(String pKey, Object pObject) {
			if (pObject!=null) {
				mStorage.put(pKey, pObject);
			}
		}
		
		public static Object get(String pKey) {
			return mStorage.get(pKey);
		}
		
		public static Object pop(String pKey) {
			return mStorage.remove(pKey);
		}

		public static boolean containsKey(String pKey) {
			return mStorage.containsKey(pKey);
		}
	}

}

/*
 * Main screen: picks a tablet or phone fragment, restores a saved login from activity preferences,
 * and loads the publication list from the server. On creation it either reuses content that
 * onSaveInstanceState put in the application's TempStorage, or first deletes issues the database
 * marks as deleted and only then runs InitTask. InitTask fetches the publications and hands them
 * to the fragment. Every creation also starts CheckGiftTask, which opens GiftActivity when gifts
 * are pending, and GetNotificationsTask, which shows a banner image or message unless its id
 * matches the last one shown. Login and logout callbacks save or clear the session and reload the
 * issue list. onDestroy cancels running tasks and releases the database helper.
 */
package com.zalnevia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.base.Gift;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.ZalneviaNotification;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.fragments.AbstractZalneviaFragment;
import com.zalnevia.fragments.ZalneviaMobileFragment;
import com.zalnevia.fragments.ZalneviaTabletFragment;
import com.zalnevia.issues.DeleteIssuesTask;
import com.zalnevia.menu.SortMenu;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.views.BannerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ZalneviaActivity extends FragmentActivity implements Login.Listener,
		DeleteIssuesTask.OnDeleteCompletedListener
{
	/**
	 * Written by InitTask on its background thread, then read by getContent and
	 * onSaveInstanceState. Null until a load succeeds or content is restored.
	 */
	private PublicationsContent mContent;
	/**
	 * Created lazily by getHelper and released in onDestroy.
	 */
	private DatabaseHelper mDatabaseHelper;
	private UserLoginInfo mUserLoginInfo;
	private SortMenu.SortOrder mSelectedOrder;
	private ZalneviaApplication mApplication;
	private AbstractZalneviaFragment mFragment;
	private DeleteIssuesTask mDeleteIssuesTask;
	private InitTask mInitTask;
	private CheckGiftTask mCheckGiftTask;
	/**
	 * Holds the last non-empty gift list received by CheckGiftTask.
	 */
	protected ArrayList<Gift> mGifts;
	private GetNotificationsTask mGetNotificationsTask;

	public ZalneviaActivity()
	{
		this.mDatabaseHelper = null;
		this.mUserLoginInfo = null;
		this.mSelectedOrder = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_fragment_container);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		this.mApplication = (ZalneviaApplication) getApplicationContext();

		// el fragmento que controla la info si el usuario hizo login o log out
		this.mApplication.setLoginListener(this);

		// si es tablet usa el fragmento para tablet
		if (this.mApplication.isTablet(this.getWindowManager()
				.getDefaultDisplay()))
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			this.mFragment = new ZalneviaTabletFragment();
		} else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			this.mFragment = new ZalneviaMobileFragment();
		}

		// incializar el fragmetno principal (made again, the activity keeps the one restored)
		if (savedInstanceState == null)
		{
			ft.add(R.id.main_fragment_container, this.mFragment);
			ft.commit();
		} else
			this.mFragment = (AbstractZalneviaFragment) fm.findFragmentById(R.id.main_fragment_container);

		// Null when the preferences hold no session token.
		this.mUserLoginInfo = this.restoreSession();

		if (this.mUserLoginInfo != null)
		{
			// cargamos el usuario loggeado
			this.mApplication.setLogedUserInfo(this.mUserLoginInfo);
		}

		// Release date is the order after every creation; the chosen order is not persisted.
		this.mSelectedOrder = SortMenu.SortOrder.ReleaseDate;

		PublicationsContent restored = (PublicationsContent) ZalneviaApplication.TempStorage
				.pop("publications_content");
		// Restored content skips both deletion and the server reload; only the database helper is
		// opened.
		if (restored != null)
		{
			this.mContent = restored;

			this.mDatabaseHelper = this.getHelper();
		} else
			try
			{
				// Pending deletions run first, and onDeletedCompleted then starts InitTask, so
				// only one of the two branches starts the load. A SQLException here means neither
				// task runs.
				ArrayList<DPublication> markedForDeletion = (ArrayList<DPublication>) this
						.getHelper().getHasDeletedPublications();
				if (markedForDeletion.size() != 0)
				{
					this.mDeleteIssuesTask = new DeleteIssuesTask(
							this.getExternalFilesDir(null), this.getHelper(),
							this);
					this.mDeleteIssuesTask.execute(markedForDeletion);
				} else
				{
					mInitTask = new InitTask(
							this.mUserLoginInfo != null ? this.mUserLoginInfo
									.getSessionToken() : null);
					mInitTask.execute();
				}
			} catch (SQLException e)
			{
			}
		
		// Gift and notification checks run on every creation, restored content included. A null
		// token is passed when no one is logged in.
		mCheckGiftTask = new CheckGiftTask(
				this.mUserLoginInfo != null ? this.mUserLoginInfo
						.getSessionToken() : null);
		mCheckGiftTask.execute();
		
		mGetNotificationsTask = new GetNotificationsTask(this.mUserLoginInfo != null ? this.mUserLoginInfo.getSessionToken(): null);
		mGetNotificationsTask.execute();
	}

	/*
	 * ############################################################################
	 * Metodos para almacenar o recuperar al usuario de SharedPreferences.
	 * ############################################################################
	 */

	private void storeSession(UserLoginInfo userLoginInfo)
	{
		// getPreferences is private to this activity, so only restoreSession and deleteSession
		// here see these keys.
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ss_name_token", userLoginInfo.getName());
		editor.putString("ss_username_token", userLoginInfo.getUsername());
		editor.putString("ss_email_token", userLoginInfo.getEmail());
		editor.putString("ss_session_token", userLoginInfo.getSessionToken());

		editor.commit();
	}

	private UserLoginInfo restoreSession()
	{
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		// Only the session token key decides whether a session exists; a missing name, username or
		// email becomes an empty string.
		if (settings.contains("ss_session_token"))
			return new UserLoginInfo(
					settings.getString("ss_name_token", ""),
					settings.getString("ss_username_token", ""),
					settings.getString("ss_email_token", ""),
					settings.getString("ss_session_token", null));
		else
			return null;
	}

	/**
	 * All four keys are removed, so the next restoreSession returns null.
	 */
	private void deleteSession()
	{
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("ss_name_token");
		editor.remove("ss_username_token");
		editor.remove("ss_email_token");
		editor.remove("ss_session_token");
		editor.commit();

	}

	// #####################################################################################

	public UserLoginInfo getUserLoginInfo()
	{
		return this.mUserLoginInfo;
	}

	/**
	 * Getter para la orden seleccionada por el usuario para ordenar la lista de
	 * issues.
	 * 
	 * @return
	 */
	public SortMenu.SortOrder getSortOrder()
	{
		return this.mSelectedOrder;
	}

	/**
	 * Getter para el contenido que la aplicacion va a desplegar.
	 * 
	 * @return
	 */
	public PublicationsContent getContent()
	{
		return this.mContent;
	}

	/**
	 * Getter para el ORM HelperDatabase.
	 * 
	 * @return
	 */
	public DatabaseHelper getDatabaseHelper()
	{
		return this.mDatabaseHelper;
	}

	/*
	 * ############################################################################
	 * Implementacion de los metodos para la interfaz de la clase Login lista
	 * para escuchar los eventos.
	 * ############################################################################
	 */

	/**
	 * Reemplaza la orden anterior con la que se paso por parametro al metodo.
	 * 
	 * @param newOrder
	 */
	public void changeSortOrder(SortMenu.SortOrder newOrder)
	{
		// The order is stored before the fragment is told, so getSortOrder already returns the new
		// value during the fragment call.
		this.mSelectedOrder = newOrder;
		((ZalneviaMobileFragment)this.mFragment).changeSortOrder();
	}

	/**
	 * Metodo llamado cuando el usuario se logea en la aplicacion. Se cambia el
	 * contenido de MainFragment por el contenido para usuario loggeado y se
	 * actualize la lista de publicaciones con las que el usuario tiene acceso.
	 * 
	 * @param userLoginInfo
	 */
	@Override
	public void UserLogedIn(UserLoginInfo userLoginInfo)
	{
		// The field is assigned before the null check, so a null argument clears it without
		// touching preferences. Otherwise the order is: persist, update the application, reload
		// issues, check gifts, notify the fragment.
		this.mUserLoginInfo = userLoginInfo;
		if (this.mUserLoginInfo != null)
		{
			this.storeSession(this.mUserLoginInfo);
			this.mApplication.setLogedUserInfo(this.mUserLoginInfo);

			this.refreshIssuesGrid(this.mUserLoginInfo.getSessionToken());
			
			mCheckGiftTask = new CheckGiftTask(
					this.mUserLoginInfo != null ? this.mUserLoginInfo
							.getSessionToken() : null);
			mCheckGiftTask.execute();
			
			this.mFragment.userLoggedIn();
		}
	}

	/**
	 * Metodo llamado cuando el usuario hace logout. Se cambia el contenido del
	 * MainFragment por el contenido para usuario no loggeado.
	 */
	@Override
	public void UserLogedOut()
	{
		// Logout clears the field, the stored preferences and the application's copy, and cancels
		// every download before reloading the issue list with a null token.
		this.mUserLoginInfo = null;
		this.deleteSession();
		this.mApplication.setLogedUserInfo(null);

		DownloadManager downloadManager = DownloadManager.getInstance();

		if (downloadManager != null)
			downloadManager.cancelAll();

		this.refreshIssuesGrid(null);
		this.mFragment.userLoggedOut();
	}

	/**
	 * Metodo para cargar la nueva lista de issues a desplegar.
	 * 
	 * @param sessionToken
	 *            El session token del usuario loggeado. Necesario para traer la
	 *            lista de issues a los que eltiene acceso. Valor NULL si es
	 *            para usuario no loggeado.
	 *            {@link InitTask#onPostExecute(Void)}
	 */
	private void refreshIssuesGrid(String sessionToken)
	{
		// Each call makes a new task. Only the latest one is kept in mInitTask, so it is the only
		// one onDestroy can cancel; a task still running from an earlier call is left alone.
		mInitTask = new InitTask(sessionToken);
		mInitTask.execute();
	}


	private DatabaseHelper getHelper()
	{
		// The null check makes every caller share one helper obtained from OpenHelperManager,
		// which is paired with the single releaseHelper call in onDestroy.
		if (this.mDatabaseHelper == null)
			this.mDatabaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);

		return this.mDatabaseHelper;
	}

	/**
	 * Cuando se terminan de borrar los archivos marcados para borrar y la db
	 * refleja las publicaciones que se borraron se actualize el numero de
	 * publicaciones descargadas.
	 */
	@Override
	public void onDeletedCompleted()
	{
		// After deletion, the load uses whatever session is current at that moment.
		mInitTask = new InitTask(
				this.mUserLoginInfo != null ? this.mUserLoginInfo
						.getSessionToken() : null);
		mInitTask.execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Content is kept in application-wide TempStorage under the key onCreate pops, not in the
		// Bundle, so a recreated activity can skip the server reload.
		ZalneviaApplication.TempStorage.put("publications_content", this.mContent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this.getApplicationContext(),
				"YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this.getApplicationContext());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Only tasks in RUNNING state are cancelled; a cancelled AsyncTask does not call
		// onPostExecute, so it won't touch the destroyed activity's views.
		if (mInitTask != null && mInitTask.getStatus() == AsyncTask.Status.RUNNING)
			mInitTask.cancel(true);
		if (mCheckGiftTask != null && mCheckGiftTask.getStatus() == AsyncTask.Status.RUNNING)
			mCheckGiftTask.cancel(true);
		if (mGetNotificationsTask != null && mGetNotificationsTask.getStatus() == AsyncTask.Status.RUNNING)
			mGetNotificationsTask.cancel(true);
		if (mDeleteIssuesTask != null && mDeleteIssuesTask.getStatus() == AsyncTask.Status.RUNNING)
			mDeleteIssuesTask.cancel(true);
		
		// Setting the field to null after releasing keeps the helper from being released twice.
		if (this.mDatabaseHelper != null)
		{
			OpenHelperManager.releaseHelper();
			this.mDatabaseHelper = null;
		}
	}

	/**
	 * Asks the server for pending gifts. Server errors are dropped, leaving the result null so
	 * that nothing is shown.
	 */
	private class CheckGiftTask extends AsyncTask<Void, Void, ArrayList<Gift>> {
		private ZalneviaServer mServer;
		private String mSessionToken;
		
		public CheckGiftTask(String sessionToken) {
			mServer = new ZalneviaServer(
					ZalneviaActivity.this.mApplication.getUniqueDeviceId(),
					ZalneviaActivity.this.mApplication.getAppVersion(),
					ZalneviaActivity.this.mApplication.getDimensions());
			
			mSessionToken = sessionToken;
		}

		@Override
		protected ArrayList<Gift> doInBackground(Void... params) {
			ArrayList<Gift> giftList = null;
			try {
				giftList = mServer.checkGifts(mSessionToken);
			} catch (ZalneviaServer.ZalneviaServerException e) {
			}

			return giftList;
		}

		@Override
		protected void onPostExecute(ArrayList<Gift> result) {
			super.onPostExecute(result);
			// Only a non-empty list opens GiftActivity. The list travels as a parcelable extra
			// under "gift_extra".
			if (result != null && result.size() > 0) {
				mGifts = result;
				Intent intent = new Intent(getApplicationContext(), GiftActivity.class);
				intent.putParcelableArrayListExtra("gift_extra", result);
				startActivity(intent);
			}

		}
	}
	
	/**
	 * Fetches the current notification and, if it has an image URL, downloads that image in the
	 * background. onPostExecute decides whether to show the image, the text message or nothing.
	 */
	private class GetNotificationsTask extends AsyncTask<Void, Void, Void> {
		private ZalneviaServer mServer;
		private String mSessionToken;
		private ZalneviaNotification mNotification;
		private Bitmap mBitmap;
		
		public GetNotificationsTask(String sessionToken)  {
			mServer = new ZalneviaServer(
					ZalneviaActivity.this.mApplication.getUniqueDeviceId(),
					ZalneviaActivity.this.mApplication.getAppVersion(),
					ZalneviaActivity.this.mApplication.getDimensions());
			mSessionToken = sessionToken;
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			try {
				mNotification = mServer.getNotifications(mSessionToken);
				
				// download the image
				if (mNotification != null && mNotification.getUrl() != null && mNotification.getUrl().length() > 0) {
					URL bitmapFile = new URL(mNotification.getUrl());
					HttpURLConnection conn = (HttpURLConnection) bitmapFile.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					// decodeStream returns null for data it cannot decode, which also falls back
					// to the text message.
					mBitmap = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				}
			} catch (Exception e) {
				// Any failure, including a server error, is only logged. A notification already
				// fetched is kept, with mBitmap null.
				Log.e(ZalneviaActivity.class.getName(), "Unabel to retrieve notifications.");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// An inactive notification shows nothing. For a positive id, the stored last id
			// (default 0) is compared: stored 5 with id 5 returns silently, while id 7 stores 7
			// and goes on to display. An id of zero or less is never recorded, so it is shown on
			// every run.
			if (mNotification != null) {
				if (!mNotification.isActive())
					// banner is no longer present
					mBitmap = null;
				else  {
					// banner has to be displayed
					if (mNotification.getId() > 0) {
						// determine whether it has been seen already or not (offline)
						int notificationId = mNotification.getId();
						SharedPreferences settings = getSharedPreferences("BANNER_SETTINGS", MODE_PRIVATE);
						int last_displayed_id = settings.getInt("last_idsplayed_id", 0);
						if (notificationId == last_displayed_id) {
							mBitmap = null;
							return;
						} else {
							// this is the banner
							SharedPreferences.Editor editor = settings.edit();
							// The id is saved before checking whether there is an image or
							// message, so a notification with neither still counts as shown.
							editor.putInt("last_idsplayed_id", notificationId);
							editor.commit();
						}
					}
					// The image takes priority; the message dialog appears only when no bitmap was
					// decoded.
					if (mBitmap != null) {
						// display bitmap
						BannerView bannerView = (BannerView) findViewById(R.id.bannerView_banner);
						bannerView.setBannerImage(mBitmap);
						bannerView.setVisibility(View.VISIBLE);
					}
					else if (mNotification.getMessage() != null)
						// display message
						Information.show(ZalneviaActivity.this, getResources().getText(R.string.banner_view_message_title).toString(), mNotification.getMessage());
				}
			}
		}
	}

	/**
	 * Tarea para inicalizar el MainFragment. Obtiene la lista de issues del
	 * servidor.
	 */
	private class InitTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Loads the publication list for the given token (null for anonymous) and reports the
		 * result to the fragment.
		 */
		private ZalneviaServer mServer;
		private String mSessionToken;
		private ZalneviaServer.ZalneviaServerException mServerException;

		public InitTask(String sessionToken)
		{
			this.mServer = new ZalneviaServer(
					ZalneviaActivity.this.mApplication.getUniqueDeviceId(),
					ZalneviaActivity.this.mApplication.getAppVersion(),
					ZalneviaActivity.this.mApplication.getDimensions());

			this.mSessionToken = sessionToken;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				List<Publication> publications = this.mServer
						.getPublications(this.mSessionToken);
				// Assigned on the background thread; onPostExecute reads it afterwards on the UI
				// thread.
				ZalneviaActivity.this.mContent = new PublicationsContent(
						publications);

			} catch (ZalneviaServer.ZalneviaServerException e)
			{
				this.mServerException = e;
			}

			return null;
		}

		/*
		 * Al terminar de traer los datos los pasa al MainFragment.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			// The splash is hidden whether the load succeeded or failed.
			ZalneviaActivity.this.mFragment.hideSplash();

			if (this.mServerException != null)
			{
				// On failure mContent keeps its previous value; the fragment is told and a fixed
				// toast is shown.
				ZalneviaActivity.this.mFragment.onInitTaskFailed();
				Toast.makeText(
						ZalneviaActivity.this.getApplicationContext(),
						"Ni povezave!",
						Toast.LENGTH_LONG).show();
			} else
			{
				// On success the content is published to the application before the fragment is
				// notified.
				ZalneviaActivity.this.mApplication
						.setContent(ZalneviaActivity.this.mContent);
				ZalneviaActivity.this.mFragment.onInitTaskFinished();
			}
		}
	}
}

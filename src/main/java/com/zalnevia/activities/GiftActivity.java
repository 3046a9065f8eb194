/*
 * Shows the gifts passed in the launching intent as a list whose rows each offer accept and
 * refuse. A tap starts a background task that reports the choice to the server and, on accept,
 * fetches the issue and hands it to the download service. On success the processed gift is removed
 * from the activity's list by id, and a new adapter replaces the old one. The activity closes
 * after any accept or when no gifts remain, while a server failure only shows a toast.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Gift;
import com.zalnevia.base.Issue;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.rest.ZalneviaServer.ZalneviaServerException;

import java.util.ArrayList;
import java.util.List;

public class GiftActivity extends Activity{
	public static final String GIFT_EXTRA = "gift_extra";
	
	private TextView mCloseButton;
	private ListView mGiftsList;
	private ArrayList<Gift> mGifts;
	
	private GiftAdapter mAdapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The gifts arrive as a parcelable list under GIFT_EXTRA; this list backs the first
		// adapter and is later replaced, never edited in place.
		mGifts = getIntent().getParcelableArrayListExtra(GIFT_EXTRA);
		
		setContentView(R.layout.gift_grid);
		
		Display display = getWindowManager().getDefaultDisplay();
		// Tablets follow the sensor; every other device gets the nosensor orientation.
		if (((ZalneviaApplication)getApplication()).isTablet(display)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		
		mCloseButton =(TextView) findViewById(R.id.gift_grid_cancel);
		mCloseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		mGiftsList = (ListView)findViewById(R.id.gift_grid_gifts_list);
		// A null divider with zero height makes the rows sit flush against each other.
		mGiftsList.setDivider(null);
		mGiftsList.setDividerHeight(0);
		mAdapter =  new GiftAdapter(getApplicationContext(), 0, mGifts);
		mGiftsList.setAdapter(mAdapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The analytics session is opened here and closed in onStop, so each start has a matching
		// end.
		FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(getApplicationContext());
	}
	
	/**
	 * The adapter keeps its own reference to the list it was built with. The resource id of 0 has
	 * no effect because getView inflates its own row layout.
	 */
	private class GiftAdapter extends ArrayAdapter<Gift> {
		private List<Gift> mGifts;
		private LayoutInflater mInflater;
		
		public GiftAdapter(Context context, int textViewResourceId,
				List<Gift> objects) {
			super(context, textViewResourceId, objects);
			mGifts = objects;
			mInflater = getLayoutInflater();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row, and the title joins the publication and issue titles
			// with one space.
			View v = mInflater.inflate(R.layout.gift_grid_item, null);
			
			TextView publicationTitle = (TextView) v.findViewById(R.id.gift_grid_item_title);
			publicationTitle.setText(mGifts.get(position).getPublicationTitle() + " " + mGifts.get(position).getIssueTitle());
			
			TextView senderText = (TextView) v.findViewById(R.id.gift_grid_item_sender);
			senderText.setText(mGifts.get(position).getSender());
			
			// "1" accepts the gift, "0" refuses it
			View acceptButton = v.findViewById(R.id.gift_grid_item_accept);
			// The final position is captured so each button acts on the gift of its own row.
			acceptButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ProccessGiftTask pt = new ProccessGiftTask(mGifts.get(position), "1", getApplicationContext());
					pt.execute();
					
				}
			});
			
			View refuseButton = v.findViewById(R.id.gift_grid_item_refuse);	
			refuseButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ProccessGiftTask pt = new ProccessGiftTask(mGifts.get(position), "0", getApplicationContext());
					pt.execute();
					
				}
			});
			
			return v;
		}
		
		/**
		 * Rows report themselves as disabled so the list itself takes no taps; only the row
		 * buttons respond.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}
	
	private class ProccessGiftTask extends AsyncTask<Void, Void, Void> {
		private ZalneviaServer mServer;
		/**
		 * Stays null when no user is logged in, and is then passed to the server as null.
		 */
		private String mSessionToken;
		private ZalneviaServerException mServerException;
		
		private Gift mGift;
		private String mAcceptParameter;
		private Issue mIssue;
		private Context mContext;
		
		/**
		 * The server client is built from the device id, the app version and the screen size as
		 * width x height, so 1080 by 1920 gives "1080x1920". The context is kept for starting the
		 * download service later.
		 */
		public ProccessGiftTask(Gift gift, String accept, Context ctx) {
			ZalneviaApplication app = ((ZalneviaApplication)getApplicationContext());
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			String resolution = new StringBuilder(Integer.toString(metrics.widthPixels)).append("x").append(Integer.toString(metrics.heightPixels)).toString();
			mServer = new ZalneviaServer(app.getUniqueDeviceId(), app.getAppVersion(), resolution);
			mContext = ctx;
			
			if (app.getLoggedInUserInfo() != null) {
				mSessionToken = app.getLoggedInUserInfo().getSessionToken();
			}
			
			mGift = gift;
			mAcceptParameter = accept;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The issue is fetched only on accept. A server exception from either call is
				// stored for onPostExecute rather than thrown, so the UI thread decides what to
				// show.
				mServer.proccesGift(mGift.getGiftId(), mGift.getIssueId(), mAcceptParameter, mSessionToken);
				if (mAcceptParameter.equalsIgnoreCase("1")) {
					mIssue = mServer.getIssue(mGift.getPublicationId(), mGift.getIssueId(), mSessionToken);
				}
			} catch (ZalneviaServerException e) {
				mServerException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (mServerException == null) {
				if (mAcceptParameter.equalsIgnoreCase("0")) {
					Toast.makeText(getApplicationContext(), "Publikacija zavrnjena", Toast.LENGTH_LONG).show();	
				}
				else {
					Toast.makeText(getApplicationContext(), "Publikacija sprejeta. Za\u010detek prenosa.", Toast.LENGTH_LONG).show();
					
					// With no running DownloadManager, the issue and publication id go into static
					// fields before the service starts; otherwise the existing instance downloads
					// at once.
					DownloadManager dm = DownloadManager.getInstance();
					if(dm == null) {
						Intent downloadIntent = new Intent(mContext, DownloadManager.class);
						DownloadManager.initialIssue = mIssue;
						DownloadManager.initialPublicationId = mGift.getPublicationId();
						mContext.startService(downloadIntent);
					}
					else {
						dm.download(mIssue, mGift.getPublicationId());
					}
					
					// Finishing here does not stop the list rebuild below from running.
					finish();
				}
				
				// Keeps every gift whose id differs, ignoring case, from the processed one; three
				// gifts with one match leave two.
				ArrayList<Gift> giftCopy = new ArrayList<Gift>();
				for (Gift g:mGifts) {
					if (!g.getGiftId().equalsIgnoreCase(mGift.getGiftId())) {
						giftCopy.add(g);
					}
				}
				mGifts = giftCopy;
				
				if (giftCopy.size() == 0) {
					finish();
				}
				
				// A new adapter is set, rather than the old one being notified, because the old
				// adapter still holds the previous list.
				mAdapter = new GiftAdapter(getApplicationContext(), 0, giftCopy);
				mGiftsList.setAdapter(mAdapter);
			}
			else {
				Toast.makeText(getApplicationContext(), "Problem pri obdelavi publikacije!", Toast.LENGTH_LONG).show();
			}
		}
	}
}

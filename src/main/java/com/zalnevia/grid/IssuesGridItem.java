/*
 * A grid cell that shows one issue: its cover, its texts, an action button and a gift button, with
 * progress views for purchases and downloads. onFinishInflate binds the child views, most of them
 * into fields inherited from AbstractGridItem. addViews must run next, because it creates the two
 * buttons that setItemData then wires up. setItemData fills the cell and picks a starting state.
 * Each state setter toggles the progress views and calls setActionState, which records
 * mActionState and relabels the button. The click handler later dispatches on that recorded state
 * to mListener or to an activity.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.base.ProductKey;
import com.zalnevia.pdfviewer.PdfActivity;

public class IssuesGridItem extends AbstractGridItem {

	/**
	 * Null until setItemData runs; the click handlers and downloadFinished read it.
	 */
	private IssueItem mIssueItem;
	private ImageButton mGiftButton;

	private LinearLayout mButtonContainer;
	
	private Context mContext;
	
	/**
	 * Used only to check whether a user is logged in before any button acts.
	 */
	private ZalneviaApplication mApp;

	private TextView mDescriptionView;

	public IssuesGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Throws ClassCastException if the application object is not a ZalneviaApplication.
		mApp = ((ZalneviaApplication) mContext.getApplicationContext());
	}

	@Override
	protected void onFinishInflate() {

		mImageView = (ImageView) findViewById(R.id.issues_grid_item_image);

		mProgressView = (RelativeLayout) findViewById(R.id.issues_grid_item_progress_image);

		mTitleView = (TextView) findViewById(R.id.issues_grid_item_title);
		mSubtitleView = (TextView) findViewById(R.id.issues_grid_item_subtitle);
		mDescriptionView = (TextView) findViewById(R.id.issues_grid_item_description);

		mButtonContainer = (LinearLayout) findViewById(R.id.issues_grid_item_button_container);

		mProgressCircle = (RelativeLayout) findViewById(R.id.issues_grid_item_progressCircle);
		mProgressCircleText = (TextView) findViewById(R.id.issues_grid_item_progressCircle_text);

		mDownloadProgressView = (RelativeLayout) findViewById(R.id.issues_grid_item_progress);
		mDownloadProgressText = (TextView) findViewById(R.id.issues_grid_item_progress_text);
		mDownloadProgressDescription = (TextView) findViewById(R.id.issues_grid_item_progress_description);
	}
	
	/**
	 * The scale is densityDpi / 160; at 320 dpi, 64 px becomes 32 dp.
	 */
	public static float convertPixelsToDp(float px,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}

	/**
	 * Inverse of convertPixelsToDp; at 480 dpi, 120 dp becomes 360 px.
	 */
	public static float convertDpToPixel(float dp,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Needs mButtonContainer from onFinishInflate. Each call inflates fresh buttons, appends them
	 * to the container and replaces the field references, so a second call leaves four buttons.
	 */
	public void addViews() {

		LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mActionButton = (TextView) inflator.inflate(R.layout.issues_grid_item_action_button, null);
		
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		// 35% of screen width, capped at 120 dp: a 720 px screen at 320 dpi gives 252 px, which is
		// cut to 240 px; a 480 px screen at 240 dpi gives 168 px, under the 180 px cap.
		int buttonWidth = (int) (screenWidth * 0.35F);
		
		if (buttonWidth > convertDpToPixel(120, getContext())) {
			buttonWidth = (int) convertDpToPixel(120, getContext());
		}
		
		mActionButton.setLayoutParams(new LinearLayout.LayoutParams(
				buttonWidth, (int) convertDpToPixel(32, getContext())));

		mGiftButton = (ImageButton) inflator.inflate(R.layout.issues_grid_item_button, null);
		mGiftButton.setBackgroundResource(R.drawable.btn_gift_selector);
		mGiftButton.setImageResource(R.drawable.ic_gift);
		
		// Square 32 dp button, matching the action button's height, with a 10 dp gap to its left.
		LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams((int) convertDpToPixel(32, getContext()), 
				(int) convertDpToPixel(32, getContext()));
		
		layoutParms.setMargins((int) convertDpToPixel(10, getContext()), 0, 0, 0);
		
		mGiftButton.setLayoutParams(layoutParms);
		
		mButtonContainer.addView(mActionButton);
		mButtonContainer.addView(mGiftButton);
	}

	public void setItemData(IssueItem issue) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();

		// The overlay shows while the cover loads and hides on success or failure; a cancelled
		// load leaves it as it is.
		imageLoader.displayImage(issue.getImageUrl(), mImageView, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mProgressView.setVisibility(VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mProgressView.setVisibility(GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mProgressView.setVisibility(GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});

		mTitleView.setText(issue.getTitle());

		mSubtitleView.setText(issue.getSubtitle());
		// The description is treated as HTML, so its markup is rendered rather than shown as text.
		mDescriptionView.setText(Html.fromHtml(issue.getDescription()));

		mIssueItem = issue;

		// The subscription status sets a download or purchase state first; an already downloaded
		// issue then overrides it with the read state.
		handleState(mIssueItem.getSubscriptionStatus());

		if (issue.isDownloaded()) {
			setReadState();
		}

		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Without a logged-in user, every action opens Login, and the cell's state stays
				// unchanged.
				if (mApp.getLoggedInUserInfo() == null) {
					Intent intent = new Intent(mContext, Login.class);
					mContext.startActivity(intent);
				} else {
				
					switch (mActionState) {
					case PURCHASE_ISSUE:
						// The button changes to the waiting label before the request, so it does
						// nothing if tapped again while a purchase is pending.
						setWaitingForPurchaseState();
	
						ProductKey prodKey = mIssueItem.getProductKey();
	
						// without a product key no purchase can be requested
						if (prodKey == null) {
							// With no product key, the cell shows an error and returns to the
							// purchase state.
							Information.show(
									mContext,
									getResources().getString(R.string.info_payment_error_title),
									getResources().getString(R.string.info_payment_canceled_error_text));
							setPurchaseState();
						} else {
							mListener.requestPurchase(prodKey.getProductIdentifier());
						}
						break;
	
					case TRANSFER_ISSUE:
						// Switches to the waiting state, whose button is cancel, before the
						// download is requested.
						setWaitingState();
						mListener.startIssueDownload(mIssueItem.getIssueId());
						break;
	
					case CANCEL_ISSUE_TRANSFER:
						mListener.cancelIssueDownload(mIssueItem);
						break;
	
					case READ_ISSUE:
						// external_id carries the issue id, next to the publication id.
						Intent intent = new Intent(mContext, PdfActivity.class);
						intent.putExtra("publication_id", mIssueItem.getPublicationId());
						intent.putExtra("external_id", mIssueItem.getIssueId());
						mContext.startActivity(intent);
						break;
					// WAITING_FOR_PURCHASE lands here, so taps during a pending purchase are
					// ignored.
					default:
						break;
					}	
				}
			}
		});

		
		mGiftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mApp.getLoggedInUserInfo() == null) {
					Intent intent = new Intent(mContext, Login.class);
					mContext.startActivity(intent);
				} else {
					// Gifting has the same login gate as the action button.
					mListener.sendGift(mIssueItem.getIssueId());
				}
			}
		});
	}

	/**
	 * Status codes outside both groups leave the button and progress views as they were.
	 */
	public void handleState(int status) {

		switch (status) {
		// statuses that allow a download
		case 0:
		case 1:
		case 2:
		case 6:
		case 7:
			setNormalState();
			break;
		// statuses that require a purchase
		case 3:
		case 4:
		case 5:
		case 8:
		case 9:
			setPurchaseState();
			break;

		default:
			break;
		}
	}

	@Override
	protected void setActionState(ActionState state) {
		switch (state) {

		case PURCHASE_ISSUE:
			mActionState = ActionState.PURCHASE_ISSUE;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_buy, 0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.issueGridItem_button_text_buy));
			break;

		case TRANSFER_ISSUE:
			mActionState = ActionState.TRANSFER_ISSUE;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_dark, 0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.issueGridItem_button_text_download));
			break;

		case CANCEL_ISSUE_TRANSFER:
			mActionState = ActionState.CANCEL_ISSUE_TRANSFER;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_dark, 0, 0, 0);
			mActionButton.setText(getResources().getString(
					R.string.issueGridItem_button_text_cancle_download));
			break;

		case READ_ISSUE:
			mActionState = ActionState.READ_ISSUE;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.issueGridItem_button_text_read));
			break;
			
		case WAITING_FOR_PURCHASE:
			mActionState = ActionState.WAITING_FOR_PURCHASE;
			// No icon is shown while a purchase is pending, only the waiting text.
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mActionButton.setText(getResources().getString(
					R.string.issueGridItem_button_text_waiting));
			break;
		default:
			break;
		}
	}

	@Override
	public void setWaitingState() {
		mProgressCircle.setVisibility(VISIBLE);
		mProgressCircleText.setText(mContext.getResources().getString(R.string.issueGrid_download_waiting));

		mDownloadProgressView.setVisibility(GONE);
		mDownloadProgressText.setVisibility(GONE);
		mDownloadProgressDescription.setVisibility(GONE);

		setActionState(ActionState.CANCEL_ISSUE_TRANSFER);
	}

	@Override
	public void setDownloadingState() {
		mProgressCircle.setVisibility(GONE);

		mDownloadProgressView.setVisibility(View.VISIBLE);
		mDownloadProgressText.setVisibility(View.VISIBLE);
		mDownloadProgressText.setText("0 %");
		mDownloadProgressDescription.setVisibility(View.VISIBLE);

		setActionState(ActionState.CANCEL_ISSUE_TRANSFER);
	}

	/**
	 * Same layout as setWaitingState, with the pending text instead.
	 */
	public void setPendingState() {
		mProgressCircle.setVisibility(VISIBLE);
		mProgressCircleText
				.setText(mContext.getResources().getString(R.string.issueGrid_download_pending_progress));

		mDownloadProgressView.setVisibility(GONE);
		mDownloadProgressText.setVisibility(GONE);
		mDownloadProgressDescription.setVisibility(GONE);

		setActionState(ActionState.CANCEL_ISSUE_TRANSFER);
	}

	/**
	 * Clears every progress view and offers a download.
	 */
	public void setNormalState() {
		mProgressCircle.setVisibility(GONE);

		mDownloadProgressView.setVisibility(GONE);
		mDownloadProgressText.setVisibility(GONE);
		mDownloadProgressDescription.setVisibility(GONE);

		setActionState(ActionState.TRANSFER_ISSUE);
	}
	
	/**
	 * Shows the circle with the purchase-pending text; the button falls into the click handler's
	 * default branch.
	 */
	public void setWaitingForPurchaseState() {
		mProgressCircle.setVisibility(VISIBLE);
		mProgressCircleText
			.setText(mContext.getResources().getString(R.string.issueGrid_purchase_pending));

		mDownloadProgressView.setVisibility(GONE);
		mDownloadProgressText.setVisibility(GONE);
		mDownloadProgressDescription.setVisibility(GONE);

		setActionState(ActionState.WAITING_FOR_PURCHASE);
	}

	/**
	 * Clears every progress view and offers reading.
	 */
	public void setReadState() {
		mProgressCircle.setVisibility(GONE);

		mDownloadProgressView.setVisibility(GONE);
		mDownloadProgressText.setVisibility(GONE);
		mDownloadProgressDescription.setVisibility(GONE);

		setActionState(ActionState.READ_ISSUE);
	}

	/**
	 * Clears every progress view and offers buying.
	 */
	public void setPurchaseState() {
		mProgressCircle.setVisibility(GONE);

		mDownloadProgressView.setVisibility(GONE);
		mDownloadProgressText.setVisibility(GONE);
		mDownloadProgressDescription.setVisibility(GONE);

		setActionState(ActionState.PURCHASE_ISSUE);
	}
	
	@Override
	public void downloadFinished() {
		setReadState();
		if (mListener != null) {
			mListener.issueDownloaded(mIssueItem);
		}
		
		mIssueItem.setDownloaded(true);
	}
}

/*
 * Shows one downloaded or downloading issue in the manage-issues grid, with its cover, title,
 * publish date, size, an action button and a remove button. addViews builds both buttons in code
 * and must run before setItemData. setItemData binds an issue, starts the cover load, switches to
 * the read state and wires the click handlers. The item then moves between a read state and a
 * downloading state. setActionState keeps mActionState in step with the button's icon and text, so
 * one click handler either asks to cancel the transfer or opens the PDF viewer. Removal,
 * cancellation and size lookups go through mListener.
 */
package com.zalnevia.grid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import com.zalnevia.download.DownloadManager;
import com.zalnevia.pdfviewer.PdfActivity;

public class ManageIssuesGridItem extends AbstractGridItem {
	// data
	private ManageIssueItem mIssueItem;
	
	// UI
	private LinearLayout mButtonContainer;
	/**
	 * Created in addViews rather than found in the layout, so it stays null until addViews has
	 * run.
	 */
	private ImageButton mRemoveButton;
	private TextView mSizeView;

	public ManageIssuesGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Binds the inflated layout's views to the fields inherited from AbstractGridItem; the
		// download progress views use the my_issues ids, so this item's layout has to contain
		// them.
		this.mImageView = (ImageView) findViewById(R.id.manage_issues_grid_item_image);
		this.mProgressView = (RelativeLayout) findViewById(R.id.manage_issues_grid_item_progress_image);
		this.mTitleView = (TextView) findViewById(R.id.manage_issues_grid_item_title);
		this.mSubtitleView = (TextView) findViewById(R.id.manage_issues_grid_item_subtitle);
		this.mSizeView = (TextView) findViewById(R.id.manage_issues_grid_item_size);
		this.mDownloadProgressView = (RelativeLayout) findViewById(R.id.my_issues_grid_item_progress); 
		this.mDownloadProgressText = (TextView) findViewById(R.id.my_issues_grid_item_progress_text);
		this.mDownloadProgressDescription = (TextView) findViewById(R.id.my_issues_grid_item_progress_description);
		this.mProgressCircle = (RelativeLayout) findViewById(R.id.my_issues_grid_item_progressCircle);
		this.mProgressCircleText = (TextView) findViewById(R.id.my_issues_grid_item_progressCircle_text);
		// addViews adds the action and remove buttons to this container, so it has to be found
		// before addViews runs.
		this.mButtonContainer = (LinearLayout) findViewById(R.id.manage_issues_grid_item_button_container);
	}
		
	/**
	 * Binds an issue to this view and replaces both click listeners on each call; needs addViews
	 * to have run, since it calls setReadState and uses mActionButton and mRemoveButton.
	 */
	public void setItemData(ManageIssueItem issue) {
		this.mIssueItem = issue;
		
		// load the image asynchronously
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Sets up the shared loader with a default configuration each time before the display
		// call.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		
		// specify whether the image should be cached in memory, on disc, or both
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		
		// The progress overlay is shown when loading starts and hidden once the bitmap arrives;
		// the failed and cancelled callbacks leave it as it is.
		imageLoader.displayImage(issue.getImageUrl(), this.mImageView, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mProgressView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mProgressView.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
        });
			
		
		// Set other data
		this.mTitleView.setText(issue.getTitle());
		this.mSubtitleView.setText(issue.getPublishDate());
		// The size text is the localised label, a space, then the item's size string as stored.
		this.mSizeView.setText(getResources().getString(R.string.my_issues_size_text) + " "+issue.getSize());
				
		// set read state
		setReadState();
		
		// One listener serves both action states; it branches on mActionState at click time, which
		// setActionState keeps matched to the button label.
		mActionButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (mActionState) {
				case CANCEL_ISSUE_TRANSFER:
					// Build an AlertDialog to check if it is sure to delete 
					// selection
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					// The {0} placeholder in the confirmation text is replaced by the issue title;
					// both dialog buttons share confirmDeleteClickListener, which tells them apart
					// by the button code.
					builder.setMessage(getResources().getString(R.string.confirmationDialog_cancle_issue_download_text).replace("{0}", mIssueItem.getTitle()))
						   .setPositiveButton(getResources().getString(R.string.confirmationDialog_button_yes), 
								   	confirmDeleteClickListener)
						   .setNegativeButton(getResources().getString(R.string.confirmationDialog_button_no), 
								   	confirmDeleteClickListener)
						   .show();

					break;
					
				case READ_ISSUE:
					// Opens the PDF viewer with the publication id and with the issue id passed
					// under the key external_id.
					Intent intent = new Intent(getContext(), PdfActivity.class);
					intent.putExtra("publication_id", mIssueItem.getPublicationId());
					intent.putExtra("external_id", mIssueItem.getIssueId());
					getContext().startActivity(intent);
					break;

				default:
					break;
				}
			}
		});
		
		mRemoveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removal itself is left to the listener, keyed by the issue id.
				mListener.removeIssue(mIssueItem.getIssueId());
			}
		});
	}
	
    /**
     * Handles both confirmation buttons. Yes cancels this issue's download and then tells the
     * listener the data set changed for that issue; both steps are skipped when
     * DownloadManager.getInstance returns null. No only closes the dialog.
     */
    DialogInterface.OnClickListener confirmDeleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
    			DownloadManager download_manager = DownloadManager.getInstance();
    			if(download_manager != null){
    				download_manager.cancelDownload(mIssueItem.getIssueId());
    				mListener.datasetChanged(mIssueItem.getIssueId());
    			}
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
            }
        }
    };
	
    /**
     * Divides by the density factor densityDpi / 160: at 320 dpi the factor is 2, so 64 px gives
     * 32 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
    
    /**
     * Multiplies by the density factor densityDpi / 160: at 320 dpi, 120 dp gives 240 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
	
	@Override
	public void addViews() {
	    // Generate the button programmatically because its size depends on the screen size
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	    // Inflated without a parent, so the LayoutParams set below alone decide its size.
	    this.mActionButton = (TextView) inflater.inflate(R.layout.issues_grid_item_action_button, null);
	    
	    // Compute and set button size: 35% of screen width, at most 120dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dispW = metrics.widthPixels;
        // Example at 320 dpi: a 1080 px wide screen gives 378 px, which the 120 dp cap cuts to 240
        // px, while a 480 px screen keeps 168 px; the height is a fixed 32 dp, 64 px there.
        int btnWidth = (int) (dispW * 0.35f);
        if(btnWidth > convertDpToPixel(120, getContext())) btnWidth = (int) convertDpToPixel(120, getContext());
        int btnHeight = (int) convertDpToPixel(32, getContext());
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        this.mActionButton.setLayoutParams(btnParams);
        // This starting text is replaced as soon as setActionState runs from setReadState or
        // setDownloadingState.
        this.mActionButton.setText(getContext().getString(R.string.my_issues_remove_issue));

		// Create the removeIssue programmatically because its size depends on the screen size
	    this.mRemoveButton = (ImageButton) inflater.inflate(R.layout.issues_grid_item_button, null);	    
	    this.mRemoveButton.setBackgroundResource(R.drawable.btn_remove_default);
	    this.mRemoveButton.setImageResource(R.drawable.ic_delete);
	    	    
		// The remove button is a 32 dp square with a 10 dp left margin from the action button.
		LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams((int) convertDpToPixel(32, getContext()), (int) convertDpToPixel(32, getContext()));
		removeParams.setMargins((int)convertDpToPixel(10, getContext()), 0, 0, 0);
	    this.mRemoveButton.setLayoutParams(removeParams);
		
		// The action button is added before the remove button, so it comes first in the container.
		this.mButtonContainer.addView(this.mActionButton);
		this.mButtonContainer.addView(this.mRemoveButton);
	}

	@Override
	protected void setActionState(ActionState state) {
		// Stores the state and sets the button's left icon and text together, so the click handler
		// and the label agree; any other state changes nothing.
		switch (state) {
		case CANCEL_ISSUE_TRANSFER:
			mActionState = ActionState.CANCEL_ISSUE_TRANSFER;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_dark, 0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.issueGridItem_button_text_cancle_download));
			break;

		case READ_ISSUE:
			mActionState = ActionState.READ_ISSUE;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.issueGridItem_button_text_read));
			break;
			
		default:
			break;
		}
	}

	@Override
	public void downloadFinished() {
		// Update download size and set action state to READ_ISSUE 
		setReadState();
		// Replaces the size from setItemData with one recalculated through mListener for this
		// issue id and formatted by ManageIssueItem.convertDownloadSizeText.
		this.mSizeView.setText(getResources().getString(R.string.my_issues_size_text) +" "+ManageIssueItem.convertDownloadSizeText(mListener.calculateIssueSize(mIssueItem.getIssueId())));
	}

	@Override
	public void setWaitingState() {
		// TODO show Progress circle and refresh button state
	}
	
	/**
	 * Read state shows the remove button and size, hides every download progress view and switches
	 * the action button to reading.
	 */
	public void setReadState() {
		this.mRemoveButton.setVisibility(View.VISIBLE);
		this.mProgressCircle.setVisibility(View.GONE);
		this.mDownloadProgressView.setVisibility(View.GONE);			
		this.mDownloadProgressText.setVisibility(View.GONE);
		this.mDownloadProgressDescription.setVisibility(View.GONE);
		setActionState(ActionState.READ_ISSUE);
		this.mSizeView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setDownloadingState() {
		// show download view and change the action button respectively
		this.mProgressCircle.setVisibility(View.GONE);
		this.mDownloadProgressView.setVisibility(View.VISIBLE);			
		this.mDownloadProgressText.setVisibility(View.VISIBLE);
		// The progress text restarts at 0 % each time this state is entered; the remove button and
		// size stay hidden while downloading.
		this.mDownloadProgressText.setText("0 %");
		this.mDownloadProgressDescription.setVisibility(View.VISIBLE);
		this.setActionState(ActionState.CANCEL_ISSUE_TRANSFER);
		this.mRemoveButton.setVisibility(View.GONE);
		this.mSizeView.setVisibility(View.GONE);
	}
	

}

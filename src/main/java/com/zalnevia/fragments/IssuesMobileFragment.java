/*
 * Phone layout for the issue list. onCreateView inflates one layout holding the grid, a
 * configuration popup and a details pane behind a ViewSwitcher. It fills the base class's
 * protected view fields and wires two separate action bars. Selecting an issue fills the details
 * pane, sizes its image box from its width, loads a thumbnail through Universal Image Loader and
 * slides to details. Picking a date rewrites the list subtitle after the base class forwards the
 * date.
 */
package com.zalnevia.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.base.Page;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.issues.ConfigurationPopup;

public class IssuesMobileFragment extends AbstractIssuesFragment
{


  /**
   * Top bar of the list side, holding the titles, back button and date button.
   */
  private RelativeLayout mActionBar;
  private ImageButton mHomeButton;
  private ImageButton mChangeDateButton;

  private TextView mTitleView;
  private TextView mSubtitleView;

  /**
   * Views of the details pane's own action bar and body, filled in issueSelected.
   */
  private ImageButton mDetailsHomeButton;
  private RelativeLayout mDetailsViewActionBar;
  private TextView mDetailsTitleView;
  private TextView mDetailsSubtitleView;
  private TextView mDetailsDescriptionView;
  private ImageView mDetailsImageView;
  private ProgressBar mDetailsProgressBar;
  private RelativeLayout mDetailsImageLayout;
  private RelativeLayout mDetailsView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    // Inflated without a parent, and the caller attaches the returned view.
    View layout = inflater.inflate(R.layout.issues_grid_mobile, null);
    mViewSwitcher = (ViewSwitcher) layout.findViewById(R.id.issues_grid_mobile_switcher);
    mIssuesGrid = (IssuesGrid) layout.findViewById(R.id.issues_grid_mobile_issues_grid);
    // The grid reports selections, downloads and dialog requests back to this fragment through the
    // base class's listener methods.
    mIssuesGrid.setListener(this);

    emptyTextView = (TextView) layout.findViewById(R.id.issues_grid_mobile_empty_list_item);

    mProgressView = (RelativeLayout) layout.findViewById(R.id.issues_grid_mobile_progress_view);

    mConfigurationView = (ConfigurationPopup) layout.findViewById(R.id.issues_grid_mobile_configuration_popup);
    // setCalendarViewShown exists only from API 11 on, so older devices keep the picker's default
    // look.
    if (Build.VERSION.SDK_INT >= 11)
    {
      DatePicker datePicker = (DatePicker) mConfigurationView.findViewById(R.id.configuration_popup_datepicker);
      datePicker.setCalendarViewShown(false);
    }
    mConfigurationView.setListener(this);


    mActionBar = (RelativeLayout) layout.findViewById(R.id.issues_grid_mobile_actionbar);
    // The shared action-bar layout is switched from the big title to the two-line title block.
    mActionBar.findViewById(R.id.actionbar_big_title).setVisibility(View.GONE);
    mActionBar.findViewById(R.id.actionbar_titles).setVisibility(View.VISIBLE);
    mTitleView = (TextView) mActionBar.findViewById(R.id.actionbar_small_title);
    mSubtitleView = (TextView) mActionBar.findViewById(R.id.actionbar_subtitle);

    String title = mActivity.getPublicationTitle();
    // A null publication title shows empty text instead of throwing.
    mTitleView.setText(title != null ? title.toUpperCase() : "");

    mSubtitleView.setText(getResources().getString(R.string.online_issue_issues_list));

    mHomeButton = (ImageButton) mActionBar.findViewById(R.id.actionbar_home);
    mHomeButton.setImageResource(R.drawable.ac_back);
    mHomeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mActivity.finish();
      }
    });
    // Outside issue-management mode, the delimiter and date button are made visible. In management
    // mode they keep the visibility from the layout, but the icon and click handler are still set.
    if(!((IssuesActivity)getActivity()).isManageIssues())
      mActionBar.findViewById(R.id.actionbar_right_delimiter).setVisibility(View.VISIBLE);
    mChangeDateButton = (ImageButton) mActionBar.findViewById(R.id.actionbar_action_one);
    if(!((IssuesActivity)getActivity()).isManageIssues())
      mChangeDateButton.setVisibility(View.VISIBLE);
    mChangeDateButton.setImageResource(R.drawable.ac_change_date);
    mChangeDateButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Toggles the popup; bringToFront moves it above its siblings so the grid does not cover
        // it.
        if (mConfigurationView.getVisibility() == View.VISIBLE)
        {
          mConfigurationView.setVisibility(View.GONE);
        }
        else
        {
          mConfigurationView.setVisibility(View.VISIBLE);
          mConfigurationView.bringToFront();
        }
      }
    });

    mDetailsViewActionBar = (RelativeLayout) layout.findViewById(R.id.issues_grid_mobile_details_view_actionbar);
    // The details bar reuses the same action-bar ids, so looking them up inside
    // mDetailsViewActionBar keeps them apart from the list bar's views.
    mDetailsHomeButton = (ImageButton) mDetailsViewActionBar.findViewById(R.id.actionbar_home);
    mDetailsHomeButton.setImageResource(R.drawable.ac_back);
    mDetailsHomeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Returns to the list without finishing the activity, unlike the list bar's back button.
        showListView();
      }
    });
    mDetailsViewActionBar.findViewById(R.id.actionbar_big_title).setVisibility(View.GONE);
    mDetailsViewActionBar.findViewById(R.id.actionbar_titles).setVisibility(View.VISIBLE);
    mDetailsTitleView = (TextView) mDetailsViewActionBar.findViewById(R.id.actionbar_small_title);
    mDetailsSubtitleView = (TextView) mDetailsViewActionBar.findViewById(R.id.actionbar_subtitle);

    mDetailsDescriptionView = (TextView) layout.findViewById(R.id.issues_grid_mobile_issue_details_description);
    mDetailsImageView = (ImageView) layout.findViewById(R.id.issues_grid_mobile_details_image);
    mDetailsProgressBar = (ProgressBar) layout.findViewById(R.id.issues_grid_mobile_details_progress);
    mDetailsView = (RelativeLayout) layout.findViewById(R.id.issues_grid_mobile_details);

    mDetailsImageLayout = (RelativeLayout) layout.findViewById(R.id.issues_grid_mobile_details_image_container);
    return layout;
  }

  @Override
  public void onIssuesLoadFinished(Publication publication, int issuesCount)
  {

  }

  @Override
  public void onIssuesLoadFailed()
  {

  }

  @Override
  public void onLoadIssuesFromDbFinished()
  {

  }

  @Override
  public void onLoadIssuesFromDbFailed()
  {

  }

  @Override
  public void dateSelected(TDate date)
  {
    super.dateSelected(date);
    // super runs first so the activity receives the date. The {0} placeholder in the resource
    // string is replaced with the formatted date.
    mSubtitleView.setText(getResources().getString(R.string.online_issue_issues_list_from).replace("{0}", date.toOutString()));
  }

  @Override
  public void issueSelected(IssueItem issue)
  {
    super.issueSelected(issue);
    mDetailsTitleView.setText(issue.getTitle());
    mDetailsSubtitleView.setText(issue.getPublishDate().toOutString());
    mDetailsDescriptionView.setText(issue.getDescription());

    // Uses the container's last measured width, which is 0 before the first layout pass. The
    // height is 1.1 times the width, so a box 400 px wide becomes 440 px high.
    int imageWidth = mDetailsImageLayout.getMeasuredWidth();
    int imageHeight = (int) (imageWidth * 1.1);

    // Fresh params give full width and the computed height, replacing whatever params the layout
    // had.
    mDetailsImageLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight));
    mDetailsImageView.setMinimumHeight(imageHeight);


    // display issue row image
    ImageLoader imageLoader = ImageLoader.getInstance();
    // Configures the shared ImageLoader singleton with default settings from the application
    // context before it is used.
    imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
    // Caches in memory and on disk, so reopening the same issue can reuse the image.
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();

    // The URL comes from Page.applyFixForThumbnail, given the row image URL and the box size
    // computed above.
    imageLoader.displayImage(Page.applyFixForThumbnail(issue.getImageRowUrl(), imageWidth, imageHeight), mDetailsImageView, options, new ImageLoadingListener()
    {
      @Override
      public void onLoadingStarted(String imageUri, View view)
      {
        // While loading, the spinner and frame show. On success the frame is cleared to
        // transparent; on failure only the spinner is hidden, so the frame stays.
        mDetailsProgressBar.setVisibility(View.VISIBLE);
        mDetailsImageLayout.setBackgroundResource(R.drawable.issue_frame);
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason)
      {
        mDetailsProgressBar.setVisibility(View.GONE);
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
      {
        mDetailsProgressBar.setVisibility(View.GONE);
        mDetailsImageLayout.setBackgroundResource(android.R.color.transparent);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view)
      {

      }
    });

    // Slides to the details pane once its text and image request are set up.
    showDetailsView();
  }

}

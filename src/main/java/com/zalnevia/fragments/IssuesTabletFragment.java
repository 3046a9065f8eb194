/*
 * Tablet layout for the issue list. onCreateView inflates the tablet layout, fills the base
 * class's protected view fields and wires the close, configure and details-back buttons. Selecting
 * an issue passes its title, date, description and image URL to an IssueDetailsView and slides the
 * switcher to it, leaving image loading to that view. The load-result hooks are left empty.
 */
package com.zalnevia.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zalnevia.R;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.issues.ConfigurationPopup;
import com.zalnevia.issues.IssueDetailsView;

public class IssuesTabletFragment extends AbstractIssuesFragment
{


  private TextView mTitle;
  private TextView mSubtitle;
  private ImageView mCloseButton;
  private ImageView mConfigButton;
  private ImageView mDetailsBackButton;
  private IssueDetailsView mIssueDetails;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    // Inflated without a parent, and the caller attaches the returned view.
    View layout = inflater.inflate(R.layout.issues_grid, null);

    mViewSwitcher = (ViewSwitcher) layout.findViewById(R.id.online_issues_switcher);

    mTitle = (TextView) layout.findViewById(R.id.online_issues_title);
    mSubtitle = (TextView) layout.findViewById(R.id.online_issues_subtitle);
    mProgressView = (RelativeLayout) layout.findViewById(R.id.online_issues_progress_view);

    mConfigurationView = (ConfigurationPopup) layout.findViewById(R.id.online_issues_configuration);
    mConfigurationView.setListener(this);
    // setCalendarViewShown exists only from API 11 on, hence the version check.
    if (Build.VERSION.SDK_INT >= 11)
    {
      DatePicker datePicker = (DatePicker) mConfigurationView.findViewById(R.id.configuration_popup_datepicker);
      datePicker.setCalendarViewShown(false);
    }

    String title = mActivity.getPublicationTitle();
    // A null publication title shows empty text instead of throwing.
    mTitle.setText(title != null ? title.toUpperCase() : "");

    mCloseButton = (ImageView) layout.findViewById(R.id.online_issues_close_button);
    mCloseButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Closing finishes the whole activity.
        mActivity.finish();
      }
    });

    mConfigButton = (ImageView) layout.findViewById(R.id.online_issues_configure_button);
    mConfigButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Toggles the popup; bringToFront keeps it above the grid when shown.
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

    mDetailsBackButton = (ImageView) layout.findViewById(R.id.online_issues_issue_details_back_button);
    mDetailsBackButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Returns from the details pane to the grid and clears the base class's details flag.
        showListView();
      }
    });

    mIssuesGrid = (IssuesGrid) layout.findViewById(R.id.online_issues_issues_grid);
    // The grid reports its events back to this fragment through the base class's listener methods.
    mIssuesGrid.setListener(this);

    mIssueDetails = (IssueDetailsView) layout.findViewById(R.id.online_issues_issue_details);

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
    // Only forwards to the activity through the base class; unlike the phone fragment, no subtitle
    // is rewritten.
    super.dateSelected(date);
  }

  @Override
  public void issueSelected(IssueItem issue)
  {
    super.issueSelected(issue);

    // The details view receives the raw row image URL, without the thumbnail sizing the phone
    // fragment applies.
    mIssueDetails.setTitle(issue.getTitle());
    mIssueDetails.setSubtitle(issue.getPublishDate().toOutString());
    mIssueDetails.setDescription(issue.getDescription());
    mIssueDetails.setImageUrl(issue.getImageRowUrl());
    // The switch happens after the details view has been filled.
    showDetailsView();
  }

}

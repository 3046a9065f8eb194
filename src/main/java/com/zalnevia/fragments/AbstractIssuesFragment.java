/*
 * Shared base for the issue-list screens. onCreate casts the host to IssuesActivity, and most
 * IssuesGrid and ConfigurationPopup callbacks are forwarded to it, while the dialog requests open
 * fragments here. Subclasses must assign the protected view fields in onCreateView, because the
 * navigation and back-press methods here use them directly. A flag records whether the
 * ViewSwitcher shows details, so Back first returns to the list and then closes the popup.
 */
package com.zalnevia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zalnevia.R;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.activities.dialog.CustomDialogFragment;
import com.zalnevia.activities.dialog.SendGiftDialogFragment;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.issues.ConfigurationPopup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractIssuesFragment extends Fragment implements IssuesGrid.Listener, ConfigurationPopup.Listener
{
  /** Logging tag. */
  public static final String TAG = "AbstractIssuesFragment";

  /**
   * Set in onCreate, so the forwarding callbacks must not run before onCreate.
   */
  protected IssuesActivity mActivity;

  /**
   * Only showListView and showDetailsView change this; onBackPressed reads it.
   */
  private boolean mIsDetailsActive = false;

  protected ViewSwitcher mViewSwitcher;

  protected IssuesGrid mIssuesGrid;

  protected TextView emptyTextView;

  protected RelativeLayout mProgressView;

  protected ConfigurationPopup mConfigurationView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The cast throws ClassCastException if the host is any activity other than an IssuesActivity.
    mActivity = (IssuesActivity) this.getActivity();
  }

  @Override
  public void moreIssuesRequested()
  {
    mActivity.moreIssuesRequested();
  }

  /**
   * Empty here; both subclasses call super and then fill in their own details view.
   */
  @Override
  public void issueSelected(IssueItem issue)
  {

  }

  @Override
  public void issueDownloaded(IssueItem issue)
  {
    mActivity.issueDownloaded(issue);
  }

  @Override
  public void requestPurchase(String productKey)
  {
    mActivity.requestPurchase(productKey);
  }

  @Override
  public void issueSubscriptionRequest(ArrayList<ProductKey> productKeys)
  {
    mActivity.issueSubscriptionRequest(productKeys);
  }

  @Override
  public void removeIssue(String issueId)
  {
    // A dialog already showing under the same tag is removed in the same transaction, so a
    // repeated request replaces it. addToBackStack lets Back undo the dialog.
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("remove_issue_dialog");

    if (prev != null)
    {
      ft.remove(prev);
    }
    ft.addToBackStack(null);

    // Only the issue id is passed, and the IssueItem argument is null; cancelIssueDownload does
    // the reverse.
    CustomDialogFragment dlgFrag = CustomDialogFragment.newInstance(CustomDialogFragment.REMOVE_ISSUE_DIALOG, null, issueId);
    dlgFrag.show(ft, "remove_issue_dialog");
  }

  @Override
  public void sendGift(String issueId)
  {
    // Same replace-then-show pattern as removeIssue, under its own tag.
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("send_gift_dialog");
    if (prev != null)
    {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    SendGiftDialogFragment sendGift = SendGiftDialogFragment.newInstance(issueId);

    sendGift.show(ft, "send_gift_dialog");
  }

  @Override
  public void cancelIssueDownload(IssueItem issueItem)
  {
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("cancel_issue_download_dialog");
    if (prev != null)
    {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    // Passes the whole IssueItem and no id.
    CustomDialogFragment dlgFrag = CustomDialogFragment.newInstance(CustomDialogFragment.CANCEL_ISSUE_DOWNLOAD_DIALOG, issueItem, null);

    dlgFrag.show(ft, "cancel_issue_download_dialog");
  }
  @Override
  public long calculateIssueSize(String issueId)
  {
    // Sums the sizes of the issue's stored pages; for example, pages of 100, 250 and 50 give 400.
    long issueSize = 0;
    try
    {
      DIssue issue = mActivity.getDatabaseHelper().getIssue(issueId);
      List<DPage> pages = mActivity.getDatabaseHelper().getPages(issue);
      for (DPage page : pages)
      {
        issueSize += page.getSize();
      }
      return issueSize;
    }
    catch (SQLException e){}
    return issueSize;
  }

  @Override
  public void datasetChanged(String issueId)
  {
    mActivity.datasetChanged(issueId);
  }

  @Override
  public void startIssueDownload(String issueId)
  {
    ((IssuesActivity) getActivity()).startIssueDownload(issueId);
  }

  @Override
  public void dateSelected(TDate date)
  {
    mActivity.dateSelected(date);

  }

  /**
   * The animations are set before showPrevious so this transition uses them. Clearing the flag
   * lets onBackPressed know the list is showing.
   */
  protected void showListView()
  {
    mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.left_in));
    mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.right_out));
    mViewSwitcher.showPrevious();
    mIsDetailsActive = false;
  }

  /**
   * Mirror of showListView: slides right-in/left-out to the next child and sets the flag.
   */
  public void showDetailsView()
  {
    mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.right_in));
    mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.left_out));
    mViewSwitcher.showNext();
    mIsDetailsActive = true;
  }

  /**
   * Load-result hooks every subclass must implement; both subclasses in this package leave them
   * empty.
   */
  public abstract void onIssuesLoadFinished(Publication publication, int issuesCount);

  public abstract void onIssuesLoadFailed();

  public abstract void onLoadIssuesFromDbFinished();

  public abstract void onLoadIssuesFromDbFailed();

  public IssuesGrid getIssuesGrid()
  {
    return mIssuesGrid;
  }

  public RelativeLayout getProgressView()
  {
    return mProgressView;
  }

  /**
   * Returns true when it consumed the press: it first closes the details view, otherwise it hides
   * a visible configuration popup. Returning false leaves Back to the host.
   */
  public boolean onBackPressed()
  {
    if (mIsDetailsActive)
    {
      showListView();
      return true;
    }
    else if (mConfigurationView.getVisibility() == View.VISIBLE)
    {
      mConfigurationView.setVisibility(View.GONE);
      return true;
    }
    return false;
  }

  public void showEmptyText()
  {
    // Only shows the text; nothing here hides it again.
    emptyTextView.setVisibility(View.VISIBLE);
  }
}

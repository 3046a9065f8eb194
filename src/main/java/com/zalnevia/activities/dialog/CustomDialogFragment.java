/*
 * Builds a two-button confirmation dialog for an issue in one of two modes chosen by an int:
 * removing an issue or cancelling its download. newInstance packs the mode, issue id and title
 * into the fragment arguments, onCreate copies them into fields, and onCreateDialog inflates a
 * custom layout, fills its texts by mode and wires the buttons. A positive press calls into the
 * hosting activity, which must be an IssuesActivity, and then dismisses. A negative press only
 * dismisses. Keeping the data in arguments lets the framework recreate the fragment with the same
 * state.
 */
package com.zalnevia.activities.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.grid.IssueItem;

public class CustomDialogFragment extends DialogFragment {

   private String mIssueId;
   private String mIssueTitle;
   private int mDialogType;

   public static final int REMOVE_ISSUE_DIALOG = 0;
   public static final int CANCEL_ISSUE_DOWNLOAD_DIALOG = 1;

   /**
    * When item is given, its id and title are stored and the issueId parameter is ignored. With a
    * null item, only issueId is stored and no title, so newInstance(REMOVE_ISSUE_DIALOG, null,
    * "42") yields id "42" and a null title.
    */
   static public CustomDialogFragment newInstance(int dialogType, IssueItem item, String issueId) {
      CustomDialogFragment fragment = new CustomDialogFragment();
      Bundle args = new Bundle();

      args.putInt("dialog_type", dialogType);
      if (item != null) {
         args.putString("issue_id", item.getIssueId());
         args.putString("issue_title", item.getTitle());
      } else {
         args.putString("issue_id", issueId);
      }

      fragment.setArguments(args);
      return fragment;
   }

   /**
    * Reads the dialog type and issue data from the arguments.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // getInt returns 0, the REMOVE_ISSUE_DIALOG value, if no type was stored.
      mDialogType = getArguments().getInt("dialog_type");
      mIssueId = getArguments().getString("issue_id");
      mIssueTitle = getArguments().getString("issue_title");
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      // Use the Builder class for convenient dialog construction
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View v = inflater.inflate(R.layout.dialog_custom_layout, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setView(v);
      
      TextView title = (TextView) v.findViewById(R.id.dialog_custom_layout_title);
      TextView content = (TextView) v.findViewById(R.id.dialog_custom_layout_content);
      TextView negativeAction = (TextView) v.findViewById(R.id.dialog_custom_layout_button_negative);
      TextView positiveAction = (TextView) v.findViewById(R.id.dialog_custom_layout_button_positive);

      // Set values according to dialog type
      switch (mDialogType) {
      case REMOVE_ISSUE_DIALOG:
         title.setText(R.string.my_issues_remove_issue);
         content.setText(getString(R.string.deleteIssueDialogMessage));
         negativeAction.setText(R.string.deleteIssueCancel);
         negativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dismiss();
            }
         });
         positiveAction.setText(R.string.deleteIssueDialogConfirm);
         positiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ((IssuesActivity)getActivity()).deleteIssue(mIssueId);
               dismiss();
            }
         });
         break;
      case CANCEL_ISSUE_DOWNLOAD_DIALOG:
         title.setText(R.string.confirmationDialog_title);
         // The issue title is spliced into the message wherever the {0} token appears.
         content.setText(getString(R.string.confirmationDialog_cancle_issue_download_text).replace("{0}", mIssueTitle));
         negativeAction.setText(R.string.confirmationDialog_button_no);
         negativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dismiss();
            }
         });
         positiveAction.setText(R.string.confirmationDialog_button_yes);
         positiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ((IssuesActivity)getActivity()).cancelIssueDownload(mIssueId);
               dismiss();
            }
         });
         break;
      }

      // Create the AlertDialog object and return it
      return builder.create();
   }
}

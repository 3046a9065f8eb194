/*
 * Background task that removes downloaded issues for a list of publications, then notifies a
 * listener on the UI thread. For each publication it deletes the folder and database row of every
 * issue returned by getIssues(pub, true). It then sets the publication's deleted flag to false and
 * saves it. Finally it deletes the publication if getIssues(pub, false) returns nothing.
 */
package com.zalnevia.issues;

import android.os.AsyncTask;

import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.download.Download;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeleteIssuesTask extends AsyncTask<ArrayList<DPublication>, Void, Void> {

    private OnDeleteCompletedListener mListener;
    File mExternalFilesDir;
    DatabaseHelper mHelper;

    public DeleteIssuesTask(File externalFilesDir, DatabaseHelper dbHelper, OnDeleteCompletedListener listener) {
        mExternalFilesDir = externalFilesDir;
        mHelper = dbHelper;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ArrayList<DPublication>... params) {
        // Only the first list passed to execute is processed.
        ArrayList<DPublication> publications = params[0];
            try {
                for (DPublication pub : publications) {
                    List<DIssue> issues = mHelper.getIssues(pub, true);
                    for (DIssue issue : issues) {
                        // Each issue's files live in data/<external id> under the external files
                        // directory.
                        final String downloadDirectory = mExternalFilesDir.getAbsolutePath() + "/data/" + issue.getExternalId();
                        Download.deleteEverything(downloadDirectory);
                        mHelper.deleteIssue(issue);
                    }
                    pub.setHasDeleted(false);
                    mHelper.updatePublication(pub);
                    
                    if (mHelper.getIssues(pub, false).size() == 0) {
                        mHelper.deletePublication(pub);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        mListener.onDeletedCompleted();
    }

    public interface OnDeleteCompletedListener {
        public void onDeletedCompleted();
    }
}

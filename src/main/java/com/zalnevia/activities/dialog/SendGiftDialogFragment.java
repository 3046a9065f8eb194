/*
 * Shows a dialog where the user types an email address and sends a gift of one issue to it through
 * the server. The issue id comes from the arguments set by newInstance. Each tap on send starts a
 * new background task with that id and the typed address. The task reports the outcome in a toast,
 * calls the listener only on success and dismisses the dialog either way. A task still running
 * when the fragment is destroyed is cancelled.
 */
package com.zalnevia.activities.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.rest.ZalneviaServer;

public class SendGiftDialogFragment extends DialogFragment {

    private String mIssueId;
    private SendGiftTask mTask;
    private  ZalneviaApplication mApp;
    private GiftSentListener mListener;

    /**
     * Keeps the issue id in the arguments Bundle, which the framework restores when it recreates
     * the fragment, so onCreateDialog can read it back.
     */
    public static SendGiftDialogFragment newInstance(String issueId) {
        SendGiftDialogFragment fragment = new SendGiftDialogFragment();

        Bundle args = new Bundle();
        args.putString("issue_id", issueId);
        fragment.setArguments(args);

        return fragment;
    }

    public SendGiftDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        mIssueId = getArguments().getString("issue_id");
        mApp = (ZalneviaApplication) getActivity().getApplication();

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_gift, null);
        final EditText mailBox = (EditText) dialogView.findViewById(R.id.dialog_send_gift_email);
        TextView cancelTextView = (TextView) dialogView.findViewById(R.id.dialog_send_gift_button_cancle);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView sendGiftTextView = (TextView) dialogView.findViewById(R.id.dialog_send_gift_button);
        sendGiftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mailBox.getText().toString();
                // mTask refers to the latest task started, which is the one onDestroy checks.
                mTask = new SendGiftTask();
                mTask.execute(mIssueId, email);
            }
        });

        Dialog d = new Dialog(getActivity(), R.style.ZalneviaNoTitleDialogTheme);
        d.setContentView(dialogView);
        return d;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker thread. After cancellation AsyncTask calls
        // onCancelled instead of onPostExecute, so no toast or dismiss follows.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
    }

    /**
     * Optional; when no listener is set, a successful send only shows the toast.
     */
    public void setListener(GiftSentListener listener) {
        mListener = listener;
    }

    private class SendGiftTask extends AsyncTask<String, Void, Void> {
        private ZalneviaServer mServer;
        private ZalneviaServer.ZalneviaServerException mServerException;
        private String mSessionToken;

        public SendGiftTask() {
            int width = SendGiftDialogFragment.this.getResources().getDisplayMetrics().widthPixels;
            int height = SendGiftDialogFragment.this.getResources().getDisplayMetrics().heightPixels;
            String screenResolution = Integer.toString(width) + "x"	+ Integer.toString(height);

            mServer = new ZalneviaServer(mApp.getUniqueDeviceId(), mApp.getAppVersion(), screenResolution);
            // With no logged-in user the token stays null and is passed to sendGift as null.
            if (SendGiftDialogFragment.this.mApp.getLoggedInUserInfo() != null)
                mSessionToken = SendGiftDialogFragment.this.mApp.getLoggedInUserInfo().getSessionToken();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The arguments arrive in the order given to execute: issue id first, then email.
            String issueId = strings[0];
            String email = strings[1];

            try {
                mServer.sendGift(email, issueId, mSessionToken);
            } catch (ZalneviaServer.ZalneviaServerException e) {
                mServerException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            if (mServerException != null) {
                //show error toast
                String message = "";
                // Only these three codes copy the server's message. Any other code leaves the text
                // empty, so the toast appears with no text.
                if (mServerException.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_CODE_REQUEST_TO_SERVER_FAILED || mServerException.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_CODE_INVALID_JSON_FORMAT)
                    message = mServerException.getErrorMessage();
                else if (mServerException.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_CODE_ALL_GIFTS_SENT) {
                    message = mServerException.getErrorMessage();
                } else if (mServerException.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_CODE_CANNOT_SEND_GIFT_TO_YOURSELF) {
                    message = mServerException.getErrorMessage();
                }

                Toast.makeText(SendGiftDialogFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SendGiftDialogFragment.this.getActivity(), getString(R.string.gift_sent_successful), Toast.LENGTH_LONG).show();
                if (mListener != null)
                    mListener.OnGiftSent(mIssueId);
            }

            // Runs after both outcomes, so the dialog closes whether the send succeeded or failed.
            SendGiftDialogFragment.this.dismiss();
        }
    }

    public interface GiftSentListener {
        void OnGiftSent(String issueId);
    }
}

/*
 * A borderless progress spinner shown as a dialog. The static show builds the dialog with the
 * TransparentProgressDialog style, adds a wrap-content ProgressBar and displays it; the static
 * dismiss closes it. Both catch and log every exception, so show returns null on failure and
 * dismiss never throws.
 */
package si.dratatia;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class TransparentProgressDialog extends Dialog
{
	private static final String TAG = "TransparentProgressDialog";
	
	public static TransparentProgressDialog show(Context context) 
	{
		TransparentProgressDialog dialog = null;
		
		try
		{
			dialog = new TransparentProgressDialog(context);
			
			
			ProgressBar progressBar = new ProgressBar(context);
	        
			dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			dialog.show();
		}
		catch (Exception e)
		{
			String message = e.getMessage();
			Log.e(TAG, StaticHelper.isNullOrEmpty(message) ? "[no message]" : message);
			dialog = null;
		}
		
		return dialog;
	}

	public TransparentProgressDialog(Context context) 
	{
		super(context, R.style.TransparentProgressDialog);
	}
	
	public static void dismiss(TransparentProgressDialog progressDialog)
	{
		try
		{
			// A null argument raises a NullPointerException here, which the catch logs as well.
			progressDialog.dismiss();
		}
		catch (Exception e)
		{
			String message = e.getMessage();
			Log.e(TAG, StaticHelper.isNullOrEmpty(message) ? "[no message]" : message);
		}
	}

}

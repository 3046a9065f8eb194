/*
 * Array-backed list adapter that inflates one row layout and writes each item's text into either
 * the row itself or a child TextView. getView reuses or inflates a row, then calls
 * populateItemView, which subclasses can override, to fill it using getItemTextView and
 * getItemString.
 */
package si.dratatia.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class EasyAdapter<T> extends ArrayAdapter<T>
{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Zero, set by the constructors without a text view id, means only a row that is itself a
	 * TextView gets text.
	 */
	private int mTextId;
	private int mResource;

	public EasyAdapter(Context context, int resource, T[] objects)
	{
		super(context, resource, objects);
		init(context, resource, 0);
	}


	public EasyAdapter(Context context, int resource, List<T> objects)
	{
		super(context, resource, objects);
		init(context, resource, 0);
	}


	public EasyAdapter(Context context, int resource, int textViewResourceId, T[] objects)
	{
		super(context, resource, textViewResourceId, objects);
		init(context, resource, textViewResourceId);
	}


	private void init(Context context, int resource, int textViewResourceId)
	{
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResource = resource;
		mTextId = textViewResourceId;
	}


	public CharSequence getItemString(T item)
	{
		// CharSequence items keep any styling spans; anything else shows its toString().
		return (item instanceof CharSequence ? (CharSequence)item : item.toString());
	}
	

	public TextView getItemTextView(View view)
	{
		// A row that is itself a TextView wins over mTextId.
		if (view instanceof TextView)
			return (TextView)view;
		else if (mTextId != 0)
			return (TextView)view.findViewById(mTextId);
		else
			return null;	
			
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			// Passing parent with attachToRoot false gives the row the parent's layout params
			// without adding it; the list adds the row itself.
			view = mInflater.inflate(mResource, parent, false);
		}

		T item = getItem(position);
		populateItemView(view, item, position);	
		
		return view;
	}
	
	
	
	public void populateItemView(View view, T item, int position)
	{

		TextView text = getItemTextView(view);
		// Rows with no matching TextView are left as inflated.
		if (text != null)
			text.setText(getItemString(item));
		
	}

}

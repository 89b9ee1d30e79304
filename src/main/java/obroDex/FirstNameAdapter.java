/*
 * List adapter that shows one row per string, each row pairing the string with the icon at the
 * same index. The super constructor gets no list, so row count and items come only from the
 * overridden methods and the two arrays.
 */
package obroDex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import rd.AThaiID.R;

public class FirstNameAdapter extends ArrayAdapter
{
	
	private LayoutInflater mInflater;
	private int mViewResourceId;
	private String[] mStrings;
	private int[] mIcons;
	
	public FirstNameAdapter(Context context, int textViewResourceId, String[] strings, int[] icons) 
	{
		super(context, textViewResourceId);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStrings = strings;
		mIcons = icons;
		mViewResourceId = textViewResourceId;
	}
	
	@Override
	public int getCount() 
	{
		// mIcons must be at least this long, since getView indexes it by the same position.
		return mStrings.length;
	}
	
	@Override
	public String getItem(int position) 
	{
		return mStrings[position];
	}
	
	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A fresh row is inflated on every call, and its image and text views are looked up by id
		// inside it.
		convertView = mInflater.inflate(mViewResourceId, null);
		
		ImageView imageView = convertView.findViewById(R.id.img_blue);
		imageView.setImageResource(mIcons[position]);
		imageView.setVisibility(View.VISIBLE);
		
		TextView textView = convertView.findViewById(R.id.tv_device_name);
		textView.setText(mStrings[position]);
		
		return convertView;
	}

}

package obroDex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import rd.AThaiID.R;

/**
 * The list of readers found: one row layout per label, whose second child (tv_device_name) shows
 * the label, as the row click listener reads it back.
 */
public class ListNameAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;
	private int mViewResourceId;

	public ListNameAdapter(Context context, int resource) {
		super(context, resource);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(mViewResourceId, parent, false);
		TextView textView = convertView.findViewById(R.id.tv_device_name);
		textView.setText(getItem(position));
		return convertView;
	}
}

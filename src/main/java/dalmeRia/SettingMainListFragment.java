/*
 * Shows a fixed list of five setting pages and opens the one the user taps. In landscape, a detail
 * fragment is shown beside the list through runFragment, and the tapped row is highlighted. In
 * portrait, a separate activity is started by its action string instead. Array order sets each
 * item's position, and the landscape start-up pane depends on that order.
 */
package dalmeRia;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import rd.AThaiID.R;

public class SettingMainListFragment extends ListFragment {
	/**
	 * Index 0 is the label handled by NIDCardReadFragment, so the 0 passed in onCreateView must
	 * stay in step with this order.
	 */
	static final String[] mSettingMainItems = new String[] {
			"ตั้งค่าระบบ", "การบันทึกแฟ้มข้อมูล",
			"การแจ้งเตือน", "การเชื่อมต่อ",
			"การแสดงผล" };
	/**
	 * Set in onAttach, which runs before onCreateView and any click, so runFragment gets the
	 * attached host activity.
	 */
	Activity mActivity;
	/**
	 * Throws ArrayIndexOutOfBoundsException for any position outside 0 to 4.
	 */
	public static String getMenuItem(int pos) {
		return mSettingMainItems[pos];
	}
	public static String getFragmentTag() {
		return "SettingMain.Fragment";
	}
	@Override
	public void onAttach(Activity activity) {
		 super.onAttach(activity);
		 mActivity=activity;
	}
	SettingMainAdapter mSettingMainAdapter = null;
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
        // The adapter is rebuilt on every view creation, using the inflater's context for its
        // rows.
        mSettingMainAdapter = new SettingMainAdapter(inflater.getContext());
		setListAdapter(mSettingMainAdapter);
		// In landscape the detail pane starts with the first setting page
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
		   new NIDCardReadFragment().runFragment(mActivity, 0);
		}
		// The superclass builds the default list view, and the adapter set above is bound to it.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private class SettingMainAdapter extends ArrayAdapter<String> {
		private final Context context;

		public SettingMainAdapter(Context context) {
			super(context, R.layout.nidsetting_main_list_fragment,
					mSettingMainItems);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(
					R.layout.nidsetting_main_list_fragment, parent, false);
			TextView labelView = rowView.findViewById(R.id.info_label);
			// Each row's text comes from the same shared array given to the adapter, by position.
			labelView.setText(getMenuItem(position));
			labelView.setTextSize(18.f);
			ImageView imageView = rowView.findViewById(R.id.info_icon);
			return rowView;
		};
	} 		
		

	// Landscape shows the chosen page beside the list; portrait opens its own activity
	public void onListItemClick(ListView l, View v, int position, long id) {

		int orientation = getResources().getConfiguration().orientation;

		// Clears the colour on the rows currently on screen, so only the row tapped now stays
		// highlighted.
		for(int a=0; a<l.getChildCount(); a++){
			l.getChildAt(a).setBackgroundColor(Color.TRANSPARENT);
		}

		// Routing matches on label text rather than index, and each test is a separate if, not an
		// else chain.
		if (getMenuItem(position).contains("การบันทึกแฟ้มข้อมูล")) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				new NIDCardConfigFragment().runFragment(mActivity, position);
				// Only landscape highlights, because there the list stays visible next to the
				// detail pane.
				v.setBackgroundColor(Color.argb(255, 255, 195, 85));
			} else {
				// Portrait starts an activity by action string and passes the tapped position as
				// the "position" extra.
				Intent intent = new Intent(
						"nidSetting.NIDCardConfigActivity");
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
		if(getMenuItem(position).contains("การแจ้งเตือน")){
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				new NIDCardAlertFragment().runFragment(mActivity, position);
				v.setBackgroundColor(Color.argb(255, 255, 195, 85));
			} else {
				Intent intent = new Intent(
						"nidSetting.NIDCardAlertActivity");
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
		if(getMenuItem(position).contains("การเชื่อมต่อ")){
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				new NIDCardBluetoothFragment().runFragment(mActivity, position);
				v.setBackgroundColor(Color.argb(255, 255, 195, 85));
			} else {
				Intent intent = new Intent(
						"nidSetting.NIDCardBluetoothActivity");
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
		if(getMenuItem(position).contains("การแสดงผล")){
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				new NIDCardDisplayFragment().runFragment(mActivity, position);
				v.setBackgroundColor(Color.argb(255, 255, 195, 85));
			} else {
				Intent intent = new Intent(
						"nidSetting.NIDCardDisplayActivity");
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
		// The first item reuses NIDCardReadFragment, the same page onCreateView opens at position
		// 0 in landscape.
		if(getMenuItem(position).contains("ตั้งค่าระบบ")){
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				new NIDCardReadFragment().runFragment(mActivity, position);
				v.setBackgroundColor(Color.argb(255, 255, 195, 85));
			} else {
				Intent intent = new Intent(
						"nidSetting.NIDCardReadActivity");
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
		
	}


}

/*
 * Left-hand menu of the info screen, listing two entries with icons taken from parallel label and
 * icon arrays. In landscape the activity has a detail pane, so a tap swaps the matching detail
 * fragment into it and highlights the row. In portrait a tap starts a separate screen through an
 * implicit intent action and passes the row position as the "position" extra. When the view is
 * created in landscape, the card details page is shown at once so the pane is not empty.
 */
package brimeVex;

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

public class InfoMainListFragment extends ListFragment{
	
	InfoMainAdapter mInfoMainAdapter= null;
	Activity mActivity;
	
	int mCurrentIndex=99;
	/**
	 * Labels and icons are matched by index, so both arrays must keep the same length and order.
	 * Row 0 is the latest-card entry and row 1 is the system-info entry.
	 */
	final static String[] mInfoMainItems= {"ข้อมูลบัตรล่าสุด","ข้อมูลระบบ"};
	final static int[] mInfoMainItemsIcon= {R.drawable.nid_2b_rl_bb_rc,R.drawable.icon
																,};

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity=activity;
	}
	
	public static String getMenuItem(int position) {
		return mInfoMainItems[position];
	}
	
	public static int getMenuIcon(int position) {
		return mInfoMainItemsIcon[position];
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
			ViewGroup container,Bundle saveinstance) {
		mInfoMainAdapter = new InfoMainAdapter(inflater.getContext());
		this.setListAdapter(mInfoMainAdapter);
		// mActivity is set in onAttach, which runs before onCreateView, so it is ready here.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			NIDCardInfoFragment ncf= new NIDCardInfoFragment();			
			ncf.runFragment(mActivity, 0);	
		}	
		return super.onCreateView(inflater, container,saveinstance);
	}
	
	private class InfoMainAdapter extends ArrayAdapter<String>{
		 
		private final Context context;
		
		public InfoMainAdapter(Context context) 
		{ 
		        super(context, R.layout.nidinfo_readerinfo_main_list_fragment, mInfoMainItems); 
		        this.context = context; 
		} 
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		        // A fresh row is inflated on every call, and convertView is not reused.
		        View rowView = inflater.inflate(R.layout.nidinfo_readerinfo_main_list_fragment, parent, false); 
		        TextView textView = rowView.findViewById(R.id.info_label); 
		        textView.setText(getMenuItem(position)); 	        
		        textView.setTextSize(18);
		        ImageView  imageView = rowView.findViewById(R.id.info_icon);
		        imageView.setImageResource(getMenuIcon(position));
		
		        return rowView; 
		} 
}
	 
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		int orientation =getResources().getConfiguration().orientation;
		
		// Only the rows currently on screen are cleared. The tapped row is recoloured below, and
		// only in landscape.
		for (int i = 0; i < l.getChildCount(); i++) {
			(l.getChildAt(i)).setBackgroundColor(Color.TRANSPARENT);
		}
		
		mCurrentIndex = position;
		
		// Routing goes by label text rather than by index, so renaming a label in mInfoMainItems
		// changes where a tap leads. The two labels are distinct, so at most one branch runs.
		if(getMenuItem(position).contains("ข้อมูลระบบ")){	
	
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				ReaderInfoFragment nrf= new ReaderInfoFragment();			
				nrf.runFragment(mActivity, position);	
				v.setBackgroundColor(Color.argb(0xff, 0xff, 0xc3, 0x55));
			}else{
				Intent intent = new Intent("nidInfo.ReaderInfoActivity");
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
		
		if(getMenuItem(position).contains("ข้อมูลบัตรล่าสุด")){
			
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				NIDCardInfoFragment ncf= new NIDCardInfoFragment();			
				ncf.runFragment(mActivity, position);	
				v.setBackgroundColor(Color.argb(0xff, 0xff, 0xc3, 0x55));
			}else{
				Intent intent = new Intent("nidInfo.NIDCardInfoActivity");
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
	}
}

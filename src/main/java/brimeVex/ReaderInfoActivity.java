/*
 * Standalone portrait screen for reader details. It builds a reader-info fragment and lets
 * runActivity set the layout and read the position extra.
 */
package brimeVex;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class ReaderInfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReaderInfoFragment rif= new ReaderInfoFragment();
		rif.runActivity(this, R.layout.nidinfo_readerinfo_details_container, R.id.readerinfo_details_container);
		
	}
}

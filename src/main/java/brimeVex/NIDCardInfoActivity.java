/*
 * Standalone portrait screen for card details. It builds a card-details fragment and lets
 * runActivity set the layout and read the position extra.
 */
package brimeVex;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class NIDCardInfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NIDCardInfoFragment ncf= new NIDCardInfoFragment();
		ncf.runActivity(this, R.layout.nidinfo_cardinfo_details_container, R.id.nidcardinfo_details_container);
	}
}

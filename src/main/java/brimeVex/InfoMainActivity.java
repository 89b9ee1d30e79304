/*
 * Shows the info screen by inflating its main layout resource and doing nothing else.
 */
package brimeVex;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class InfoMainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nidinfo_readerinfo_main_activity);
	}
}

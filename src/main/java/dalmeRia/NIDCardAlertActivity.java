package dalmeRia;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class NIDCardAlertActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NIDCardAlertFragment cmf = new NIDCardAlertFragment();
		// Passes the settings container layout and its id on to runActivity.
		cmf.runActivity(this, R.layout.nidsetting_read, R.id.nidsetting_read);
	}
}

package dalmeRia;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class NIDCardConfigActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NIDCardConfigFragment cmf = new NIDCardConfigFragment();
		// Passes the settings container layout and its id on to runActivity.
		cmf.runActivity(this, R.layout.nidsetting_read, R.id.nidsetting_read);
	}
}

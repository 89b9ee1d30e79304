/*
 * Hosts the registration-details fragment, passing its layout and container id to the
 * three-argument runActivity inherited from SettingMainFragmentLayout.
 */
package dalmeRia;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class NIDCardRegisterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NIDCardRegisterFragment cmf = new NIDCardRegisterFragment();
		cmf.runActivity(this, R.layout.nidsetting_register_details_container,
				R.id.nidsetting_register_details_container);

	}
}

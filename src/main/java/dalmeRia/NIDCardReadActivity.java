/*
 * Hosts the read-settings fragment, passing a layout and container id to the three-argument
 * runActivity inherited from SettingMainFragmentLayout.
 */
package dalmeRia;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class NIDCardReadActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NIDCardReadFragment cmf = new NIDCardReadFragment();
		cmf.runActivity(this, R.layout.nidsetting_read, R.id.nidsetting_read);
	}
}

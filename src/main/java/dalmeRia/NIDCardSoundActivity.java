/*
 * Hosts the sound-setting fragment, passing its layout and container id to the three-argument
 * runActivity inherited from SettingMainFragmentLayout.
 */
package dalmeRia;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class NIDCardSoundActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NIDCardSoundFragment cmf = new NIDCardSoundFragment();
		cmf.runActivity(this, R.layout.nidsetting_sound, R.id.nidsetting_sound);
	}
}

/*
 * Shows the reader settings screen by setting its layout; nothing else is prepared here.
 */
package dalmeRia;

import android.app.Activity;
import android.os.Bundle;

import rd.AThaiID.R;

public class SettingMainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.nidsetting_main_activity);

    }

}

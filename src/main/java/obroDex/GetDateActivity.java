/*
 * Screen that edits three test values held in ConfigApp: a birth date, a current date and an
 * expiry date. The fields are filled from ConfigApp on create, and the OK button writes all three
 * back and closes the screen.
 */
package obroDex;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import rd.AThaiID.R;

public class GetDateActivity extends Activity {
	

	EditText et_bd;
	EditText et_now;
	EditText et_ExpireDate;
	Button bt_ok;
	
	ConfigApp configApp ;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_date);
		
		configApp = ConfigApp.getConfigApp();
		bt_ok = findViewById(R.id.bt_setDate);
		
		et_bd = findViewById(R.id.et_bd);
		et_now = findViewById(R.id.et_now);
		et_ExpireDate = findViewById(R.id.et_ExpireDate);
		
		et_bd.setText(configApp.gettestAge());
		et_now.setText(configApp.gettestnow());
		et_ExpireDate.setText(configApp.gettestExpire());
		et_bd.addTextChangedListener(new TextWatcher()	{

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
		
		bt_ok.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			
			// Whatever text is in the fields is stored as is, with no parsing or check, so an
			// empty field saves an empty string.
			String bds = et_bd.getText().toString();
			String nows = et_now.getText().toString();
			String expires = et_ExpireDate.getText().toString();
			
			configApp.settestAge(bds);
			configApp.settestnow(nows);
			configApp.settestExpire(expires);
				
			// Closing returns to the screen that launched this one, which can then read the new
			// values from ConfigApp.
			GetDateActivity.this.finish();
			}
		});
	}
}

/*
 * Shows the agreement screen and reports the user's choice to the caller through the activity
 * result: RESULT_OK for agree, RESULT_CANCELED for ignore. The launching Intent must carry an
 * extras Bundle, since its "Activity" string decides whether the ignore button is offered.
 */
package obroDex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import rd.AThaiID.R;

public class Agreement extends Activity{
	Button Agreebt;
	Button Ignorebt;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement);
        String headerData = null;
        Intent intent = getIntent();
        Bundle b = intent.getExtras();         	
        headerData = b.getString("Activity");  
        Agreebt = this.findViewById(R.id.ageeBt);
        Ignorebt = this.findViewById(R.id.IgnoreBt);
        // Without the "Activity" key both buttons keep the visibility set in the layout; only the
        // exact value "About" hides the ignore button.
        if(headerData !=null)
        {
        	if(headerData.compareTo("About")==0){
	        	Ignorebt.setVisibility(View.GONE);
        	}else{
        		Ignorebt.setVisibility(View.VISIBLE);
        	}
        }
        Agreebt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) { 
            	   
        		Intent result = new Intent();
        		
        		// The result Intent is empty, so the caller learns the choice from the result code
        		// alone.
        		Agreement.this.setResult(RESULT_OK, result);
        		Agreement.this.finish();
        		
			}
        });
        
        Ignorebt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) { 
            	   
        		Intent result = new Intent();
        		
        		Agreement.this.setResult(RESULT_CANCELED, result);
        		Agreement.this.finish();
        		
			}
        });
    }
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and does nothing, so the screen closes only through one of the two
        // buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	return true; 
        }
   		  return super.onKeyDown(keyCode, event);
    }
}

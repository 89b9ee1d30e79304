/*
 * Downloads a reader data file from the configured URL and installs it over the current copy only
 * when the download's creation stamp is newer. run() is the entry point. When a network is up it
 * calls DownloadDLA directly. Otherwise it shows a non-cancelable dialog on the UI thread and
 * spins on the volatile go flag until one of the dialog's buttons sets it. DownloadDLA retries
 * once on any transfer error, using the retry field as its counter, and reports a second failure
 * with a toast.
 */
package obroDex;

import norviTo.DLX;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class DLY_Retry {
	
	Activity activity;
	/**
	 * Counts failed attempts within one DownloadDLA chain; the outermost call puts it back to 0
	 * once its nested attempt returns.
	 */
	int retry = 0;
	volatile boolean go = false; // set on the UI thread, polled by the reader thread in run()
	 ConfigApp mConfigApp = ConfigApp.getConfigApp();
	    
	 public DLY_Retry(Activity activity) {
			this.activity = activity;
	 }
	 public void DownloadDLA()
	    {
	        try{    
	        
	        
	        URL url = new URL(mConfigApp.getURLDLJ());      


	        URLConnection conection = url.openConnection();
	        
	        conection.connect();
	        
	        // download the file
	        InputStream input = new BufferedInputStream(conection.getInputStream());
	        // The download goes to a staging file beside the current one and is only moved into
	        // place after the date check below.
	        OutputStream output = new FileOutputStream(mConfigApp.getNIDReaderFolder()+"/rdnidlib.cdla");

	        byte[] data = new byte[1024];

	        int count=0;
	        
	        while ((count = input.read(data)) != -1) {                                                                                                                                      

	            output.write(data, 0, count);
	            
	        }

	        // flushing output
	        output.flush();
	        
	        // closing streams
	        output.close();
	        input.close();
	        
	        }
	        catch(Exception e)
	        {
	        	// retry the download once, then report the failure
	        	retry = retry + 1;
	        	// Trace: the first failure sets retry to 1 and recurses, and that nested call does
	        	// the whole download and swap. A second failure sets it to 2 and shows the toast.
	        	// This frame then resets it to 0 and returns, so a later call starts fresh.
	        	if(retry == 1)
	        	{
	        		DownloadDLA();
	        		retry = 0;
	        	} 
	        	else
	        	{
	        		  // The toast is posted through runOnUiThread because DownloadDLA is also
	        		  // reached from run(), off the dialog's click handler.
	        		  activity.runOnUiThread(new Runnable() {
	                         @Override
	                         public void run() {
	        		
	        		Toast.makeText(activity, "อัปเดตข้อมูลเครื่องอ่าน ล้มเหลว", Toast.LENGTH_SHORT).show();
	                         }
	        		  });
	        	}
	        	return;
	        }
	        
	        // Both files are loaded with the same tail value so their creation stamps can be
	        // compared. A load exception is only printed, and the comparison still runs on
	        // whatever the objects hold.
	        DLX mDLX = new DLX();
	        DLX mDLX_old = new DLX();
	        try {
	        	
				mDLX.LoadLIC(mConfigApp.getNIDReaderFolder()+"/rdnidlib.cdla", mConfigApp.getTailDLJ());
				mDLX_old.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ());
				
				
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}
	        
	        int start_date_old = mDLX_old.getCreateDateTime();
            int start_date = mDLX.getCreateDateTime();
            File rdnid_bk = null;
            File old_path = new File(mConfigApp.getDLJPath());
	        File new_path = new File(mConfigApp.getNIDReaderFolder()+"/rdnidlib.cdla");
	        
            // The swap happens only when the current file has a nonzero stamp and the download is
            // strictly newer. An equal, older or zero case deletes the staged download and keeps
            // the current file.
            if(start_date_old != 0 && start_date > start_date_old){
                try{
                    // The current file is moved aside to rdnid.bk first, so the second catch can
                    // move it back if installing the new file throws.
                    old_path.renameTo(new File(mConfigApp.getNIDReaderFolder()+"/rdnid.bk"));
                    rdnid_bk = new File(mConfigApp.getNIDReaderFolder()+"/rdnid.bk");
                } catch (Exception e) {
                	new_path.delete();
                    return;
                }
                try{
                    new_path.renameTo(new File(mConfigApp.getDLJPath()));
                } catch (Exception e) {
                	new_path.delete();
                    rdnid_bk.renameTo(new File(mConfigApp.getDLJPath()));
                    return;
                }
                rdnid_bk.delete();
            }else {
            	new_path.delete();
            }    
	    }
	    
	    
	    
	    /**
	     * True only when an active network exists and is connected or connecting; no active
	     * network gives false.
	     */
	    public boolean isOnline() {
	        ConnectivityManager cm =
	            (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	    }
	    public void run() {
	    	if (isOnline()) {
	    		DownloadDLA();
	       	} else {
	    		BlockingOnUIRunnableListener listener = new BlockingOnUIRunnableListener()
				{
					@Override
					public void onRunOnUIThread() 
					{
						// go is cleared before the dialog appears, so the wait loop below holds
						// until a button sets it.
						go = false;
				        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				  
				        builder.setPositiveButton("ตกลง",new DialogInterface.OnClickListener() {							
							public void onClick(DialogInterface dialog, int which) {
							}
							
						});
				        
				        // Cancel lets run() return without downloading.
				        builder.setNegativeButton("ยกเลิก",new DialogInterface.OnClickListener() {							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								go = true;
							}
							
						});
				        
				        final AlertDialog dialog = builder.create();
				        dialog.setTitle(mConfigApp.getAppName()+" : การเชื่อมต่อล้มเหลว");
				        dialog.setMessage("กรุณาเชื่อมต่ออินเทอร์เน็ต\nเพื่ออัปเดตข้อมูลเครื่องอ่าน");
				        dialog.setCanceledOnTouchOutside(false);
				        dialog.setCancelable(false);
				        dialog.show();
				        
				        // Replaces the positive button's default handling, which would close the
				        // dialog, so the dialog stays open with a retry message while still
				        // offline.
				        class CustomListener implements View.OnClickListener {
				            private final AlertDialog dialog;
				            public CustomListener(AlertDialog dialog) {
				                this.dialog = dialog;
				            }
				            @Override
				            public void onClick(View v) {
								// permitAll lifts the StrictMode thread policy because DownloadDLA
								// runs here on the UI thread, inside the click handler.
								StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
								StrictMode.setThreadPolicy(policy); 
								if (isOnline()) {
									DownloadDLA();
									go = true;
									dialog.dismiss();
								} else {
									dialog.setMessage("ลองใหม่อีกครั้ง\nกรุณาเชื่อมต่ออินเทอร์เน็ต\nเพื่ออัปเดตข้อมูลเครื่องอ่าน");
								}
				            }

				        }

				        // The button is fetched after show(), since the dialog's buttons exist
				        // only once it has been shown.
				        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CustomListener(dialog));
					}
				};
				BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(activity, listener);
				runnable.startOnUiAndWait();
				
				// Spins until a button handler sets go. The field is volatile, so the write made
				// on the UI thread becomes visible here.
				while (true)
				{
					if (go == true) 
					{
						break;	
					}
				}
			}
	    }
}

/*
 * Lists the "_card.jpg" images in the configured save folder on a background AsyncTask, newest
 * first, and sizes each one to fit the display before showing them in a Gallery. The task fills
 * the shared arrays listFile, FilePathStrings, FileNameStrings, width and height, which
 * onPostExecute, zoomImage and the share dialog then read by the same index. Tapping an image
 * opens a zoom dialog, and the dialogShown flag keeps repeated taps from reopening it until the
 * dialog is cancelled or closed with back. The share button opens a dialog with three actions:
 * send the selected image through FileProvider, process the CSV through Util.readAndInsert, or
 * gather every saved file plus the CSV into a Util.zip task. onActivityResult copies a zip from
 * the external cache into a Backup folder.
 */
package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import rd.AThaiID.R;

public class AndroidCustomGallery extends Activity {
    /**
     * Sorted newest first by the background task; null until the task lists the folder, and the
     * share action treats null or empty as having no images.
     */
    private File[] listFile;
	private String[] FilePathStrings;
	 private String[] FileNameStrings;
	GridViewAdapter adapter;
	Gallery gallery;
	/**
	 * Display-fitted sizes per image, parallel to FilePathStrings by index.
	 */
	int[] width,height;
	ProgressDialog progressBar;
	Button et_shared;
	Dialog dialog;
    /**
     * True while the zoom dialog is open; cleared by the dialog's cancel listener and by the back
     * key.
     */
    boolean dialogShown = false;
    File file;
    ConfigApp mConfigApp;
    /**
     * Forms the middle of the zip name read from the external cache and written to Backup in
     * onActivityResult.
     */
    String NameCSV = null;
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.gridview_main);
          	
		
		dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.image_zoomdialog);
        // Cancelling resets dialogShown so the next gallery tap can open the zoom again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                dialogShown = false;
            }
        });
       
        mConfigApp = ConfigApp.getConfigApp();
		progressBar = new ProgressDialog(this);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.setMessage("Loading...");
			
        		
		et_shared = this.findViewById(R.id.sharedgellerys_bt);
		
		
		et_shared.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) { 
		          messageDialog("\u0e41\u0e1a\u0e48\u0e07\u0e1b\u0e31\u0e19\u0e41\u0e25\u0e30\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01",v.getContext());      
			}
		});
		
        final AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();		
		alertDialog.setTitle(mConfigApp.getAppName()+ " : \u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25");
		alertDialog.setMessage("\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25");
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.setButton("\u0e15\u0e01\u0e25\u0e07", new DialogInterface.OnClickListener() 
		{	
			public void onClick(DialogInterface dialog, int which){
				finish();
				dialog.dismiss();
			} 
		});
		// The progress dialog is created above before the task starts, because onPreExecute shows
		// it.
		MyTask task = new MyTask(alertDialog,this);
		task.execute();
		
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // For request code 1, the zip named from NameCSV is copied from the external cache into
      // Backup, then AThaiID.csv in the app folder is deleted. A failed copy is logged and the
      // CSV file kept.
      if (requestCode == 1) {
    	 // The copy happens before the CSV lookup, and the early return on failure means the CSV
    	 // is deleted only after the zip is in Backup.
    	 File file_restore = new File(Environment.getExternalStorageDirectory()+"/"+ mConfigApp.AppName);
    	 File[] listfile_restore = null;
    	 File sourceLocation = new File (getExternalCacheDir()+"/AThaiID_Data_CSV_"+this.NameCSV+".zip");
    	 // mkdirs runs before the copy so FileOutputStream has a parent folder to create the
    	 // target in; when the folder already exists it just returns false.
    	 new File(Environment.getExternalStorageDirectory()+"/"+ mConfigApp.AppName+"/Backup/").mkdirs();
    	 File targetLocation = new File (Environment.getExternalStorageDirectory()+"/"+ mConfigApp.AppName+"/Backup/AThaiID_Data_CSV_"+this.NameCSV+".zip"); 
    	 try
    	 {
			copy(sourceLocation,targetLocation);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}  
    	 if(file_restore.isDirectory())
    	 {	 
    		 // The filter matches only the exact name "AThaiID.csv", so any other file in the app
    		 // folder stays.
    		 listfile_restore = file_restore.listFiles(new FilenameFilter() {  
    			 public boolean accept(File dir, String name) {
    		            return name.compareTo("AThaiID.csv")==0;
    		     }
    		});
    	 }
    	 if(listfile_restore != null)
    	 {
    		for (File InFile  : listfile_restore) {
    			InFile.delete();
    		}
    	}
      }
    	  
    }
	/**
	 * Each button closes this dialog after its action, except the "All" path where the save folder
	 * cannot be listed, which returns early and leaves it open behind the alert.
	 */
	public void messageDialog(String Message,final Context Mcontext){
		final Dialog messageDialog = new Dialog(Mcontext);
		messageDialog.setContentView(R.layout.shared_gallery);
		messageDialog.setTitle(Message);
		messageDialog.setCancelable(true);

		Button OkBt = messageDialog.findViewById(R.id.Shared_This); // OK Button Click
		OkBt.setOnClickListener(new Button.OnClickListener() {
		
			public void onClick(View v) {
				// A non-empty listFile means onPostExecute built the gallery from the same sorted
				// array, so the selected position indexes the matching file.
				if(listFile != null && listFile.length !=0)
				{
					int selectedPosition = gallery.getSelectedItemPosition();
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpeg");
					File imageFile = listFile[selectedPosition];
					if (!imageFile.exists()) {
						return;
					}
					// The authority string has to match a FileProvider declared in the app
					// manifest, or getUriForFile throws.
					Uri imageUri = FileProvider.getUriForFile(v.getContext(), "rd.AThaiID.provider", imageFile);
					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
					startActivity(Intent.createChooser(shareIntent, "\u0e2a\u0e48\u0e07\u0e23\u0e39\u0e1b\u0e20\u0e32\u0e1e\u0e1a\u0e31\u0e15\u0e23\u0e42\u0e14\u0e22\u0e43\u0e0a\u0e49:"));
				}else{
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(v.getContext()).create();		
					alertDialog.setTitle(mConfigApp.getAppName() +" : \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49");
					alertDialog.setMessage("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e44\u0e21\u0e48\u0e21\u0e35\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25");
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.setButton("\u0e15\u0e01\u0e25\u0e07", new DialogInterface.OnClickListener() 
					{	
						public void onClick(DialogInterface dialog, int which){ 
							dialog.dismiss();
						} 
					});
					alertDialog.show();
				}
				messageDialog.dismiss(); 

			}
		});

		Button shareCsvBt = messageDialog.findViewById(R.id.Shared_CSV);
		shareCsvBt.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) { 
				try {
					File selectedFile = new File(Environment.getExternalStorageDirectory()+"/" + mConfigApp.getAppName()+
							"/AThaiID.csv");
					File selectedFile2 = new File(Environment.getExternalStorageDirectory()+"/" + mConfigApp.AppName+
								"/System/AThaiID.cso");
					// Either the CSV in the app folder or the .cso file under System is enough to
					// go ahead; the alert appears only when both are missing.
					if(selectedFile.isFile()|| selectedFile2.isFile())
					{
						Util.readAndInsert(mConfigApp,v.getContext(),progressBar);					
					}else{

						AlertDialog alertDialog;
						alertDialog = new AlertDialog.Builder(v.getContext()).create();		
						alertDialog.setTitle(mConfigApp.getAppName() +" : \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49");
						alertDialog.setMessage("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e44\u0e21\u0e48\u0e21\u0e35\u0e44\u0e1f\u0e25\u0e4c CSV");
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setCancelable(false);
						alertDialog.setButton("\u0e15\u0e01\u0e25\u0e07", new DialogInterface.OnClickListener() 
						{	
							public void onClick(DialogInterface dialog, int which){ 
								dialog.dismiss();
							} 
						});

						alertDialog.show();
					}
				} catch (UnsupportedEncodingException e) {
					// Both checked exceptions are only logged, and the dialog is still dismissed
					// below.
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			messageDialog.dismiss(); 	
			} 
		});
		Button AllBt = messageDialog.findViewById(R.id.Shared_All);
		AllBt.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) { 
				
				  // Dots between the time fields keep ':' out of the zip file name built from this
				  // stamp.
				  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
				  String currentDateandTime = sdf.format(new Date());
				File selectedFile = new File(Environment.getExternalStorageDirectory()+"/" + mConfigApp.getAppName()+
						"/AThaiID.csv");
				if(selectedFile.isFile())
				{
					File sourceLocation = new File (mConfigApp.getSaveDataFolder());
					File[] listFile_data= sourceLocation.listFiles();
					File[] Complete_listFile;
					File listFile_csv = new File (Environment.getExternalStorageDirectory()+"/" + mConfigApp.getAppName()+
					"/AThaiID.csv");
					// The first loop only counts entries so the array can hold every listed file
					// plus one slot for the CSV; for example, 3 files in the save folder give an
					// array of 4 with the CSV at index 3.
					int len=0;
					if(listFile_data !=null)
					{
						for (File InFile  : listFile_data) {
							len++;
						}				
						Complete_listFile = new File[len+1];
						len =0;			
						for (File InFile  : listFile_data) {
						    	Complete_listFile[len] = InFile;
						    	len++;
						}
						Complete_listFile[Complete_listFile.length-1] = listFile_csv;
					}else{
						// An unlistable save folder still lets the CSV go out alone in a
						// one-element array.
						Complete_listFile = new File[1];
						Complete_listFile[Complete_listFile.length-1] = listFile_csv;
					} 
					
					new Util.zip(progressBar,Complete_listFile,getExternalCacheDir()+"/AThaiID_AllData_"+currentDateandTime+".zip",currentDateandTime,v.getContext()).execute();
			
				} else{
				// Without the CSV only the save folder's entries are passed on; an empty folder or
				// one that cannot be listed gets an alert instead of a Util.zip task.
				File sourceLocation = new File (mConfigApp.getSaveDataFolder());
				File[] listFile= sourceLocation.listFiles();
				if(listFile !=null)
				{
				int len=0;
				for (File InFile  : listFile) {
				    len++;
				}
				File[] Complete_listFile = new File[len];
				len =0;
				for (File InFile  : listFile) {
				    	Complete_listFile[len] = InFile;
				    	len++;
				}
					if(Complete_listFile.length!=0)
					{
						new Util.zip(progressBar,Complete_listFile,getExternalCacheDir()+"/AThaiID_AllData_"+currentDateandTime+".zip",currentDateandTime,v.getContext()).execute();
					}else{
						final AlertDialog alertDialog;
						alertDialog = new AlertDialog.Builder(v.getContext()).create();		
						alertDialog.setTitle(mConfigApp.getAppName()+ " : \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49");
						alertDialog.setMessage("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e44\u0e21\u0e48\u0e21\u0e35\u0e44\u0e1f\u0e25\u0e4c");
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setCancelable(false);
						alertDialog.setButton("\u0e15\u0e01\u0e25\u0e07", new DialogInterface.OnClickListener() 
						{	
							public void onClick(DialogInterface dialog, int which){ 
								dialog.dismiss();
							} 
						});
						alertDialog.show();
					}
				}else{		
					final AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(v.getContext()).create();		
					alertDialog.setTitle(mConfigApp.getAppName()+ ": \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49");
					alertDialog.setMessage("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e48\u0e07\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e44\u0e21\u0e48\u0e21\u0e35\u0e44\u0e1f\u0e25\u0e4c");
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					alertDialog.setButton("\u0e15\u0e01\u0e25\u0e07", new DialogInterface.OnClickListener() 
					{	
						public void onClick(DialogInterface dialog, int which){ 
							dialog.dismiss();
						} 
					});
					alertDialog.show();
					return;
				}
			}			
			messageDialog.dismiss(); 
			} 
		});
		messageDialog.show();
		}
	/**
	 * Reads in 1024-byte chunks until read returns -1; FileOutputStream truncates dst, so an
	 * existing target is overwritten.
	 */
	public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}	

     @Override
    protected void onDestroy() {
        // A progress dialog still showing when the activity is destroyed would leak its window, so
        // it is dismissed first.
        dismissProgressDialog();
        super.onDestroy();
    }
    

    
    /**
     * Recreates the progress dialog with the same settings as onCreate when the field is null.
     */
    private void ShowProgressDialog() {
        if (null == progressBar) {
            progressBar = new ProgressDialog(this);
    		progressBar.setCanceledOnTouchOutside(false);
    		progressBar.setMessage("Loading...");
        }
        progressBar.show();
    }

    private void dismissProgressDialog() {
        if (null != progressBar && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }
   
    /**
     * Holds the Activity given at construction for the adapter it builds in onPostExecute.
     */
    public class MyTask extends AsyncTask<Void, Void, Void> {

       Activity context;
       AlertDialog alertDialog;
       public MyTask(AlertDialog alert,Activity cox) 
       {
    	   context = cox;
    	   alertDialog = alert;
       }
		public void onPreExecute() {
			ShowProgressDialog();
       	}
		
		public Void doInBackground(Void... unused) {	
        	// The folder is created only when external storage is mounted; otherwise file keeps
        	// its earlier value, null on the first run, and the directory check below skips
        	// listing.
        	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
    		{
        		file = new File(mConfigApp.getSaveDataFolder());
    			file.mkdirs();
    		}
        	
        if (file != null && file.isDirectory())
   		{
        	
   			// The name is lowercased before the test, so "_CARD.JPG" matches too.
   			listFile = file.listFiles( new FilenameFilter() {

			public boolean accept(File dir, String name) 
      	     {
				if (name.toLowerCase().endsWith("_card.jpg"))
				{
					return true;
				} 
				else
				{
					return false;
				}
      	      }
      	   } ); 
        	if (listFile == null) return (null); // the folder could not be listed
        	// newest first
        	Arrays.sort(listFile, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {

					if (((File)o1).lastModified() > ((File)o2).lastModified()) {
						return -1;
					} else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
						return +1;
					} else {
						return 0;
					}
				}
	
			});
        	FilePathStrings = new String[listFile.length];
        	FileNameStrings = new String[listFile.length];
        	width = new int[listFile.length];
        	height = new int[listFile.length];
   			for (int i = 0; i < listFile.length; i++)
   			{
   				BitmapFactory.Options bfo = new BitmapFactory.Options();
   			    // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
   			    // decoded, keeping this loop light.
   			    bfo.inJustDecodeBounds = true;
   			    BitmapFactory.decodeFile(listFile[i].getAbsolutePath(),bfo);
   			    Display display= getWindowManager().getDefaultDisplay();
   			    int devwidth = display.getWidth();
   			    int devheight = display.getHeight();
   			    width[i] = bfo.outWidth;
   			    height[i] = bfo.outHeight;
   			    // Each clamp keeps the aspect ratio; for example, a 2000x1000 image on a 1080x1920
   			    // display becomes 1080 wide and 1000*1080/2000 = 540 high.
   			    if(devwidth < width[i])
   			    {
   			    	width[i] = devwidth;
   			    	height[i] = (height[i]*devwidth)/bfo.outWidth;
   			    }
   			    // For example, an 800x3000 image on the same display becomes 1920 high and
   			    // 800*1920/3000 = 512 wide.
   			    if(devheight < height[i])
   			    {
   			    	height[i] = devheight;
   			    	width[i] = (width[i]*height[i])/bfo.outHeight;
   			    }
   			    // The paths and names are taken after the sort, so index i matches the same file
   			    // in every array.
   			    FilePathStrings[i] = listFile[i].getAbsolutePath();
   			    FileNameStrings[i] = listFile[i].getName();
   			 }   		
   		}   		   
            return (null);
        }
     
        public void onPostExecute(Void unused) {
        	// isDestroyed exists only from API 18; the check stops the views being touched after
        	// the activity has gone.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isDestroyed()) {
                return;
            }
        	if(FilePathStrings != null && FilePathStrings.length>0){
         gallery = findViewById(R.id.gridview);
         adapter = new GridViewAdapter(context, FilePathStrings,FileNameStrings,width,height);
         gallery.setSpacing(2);
         gallery.setAdapter(adapter);
      
     
         // The position given here indexes FilePathStrings, which zoomImage reads.
         gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!dialogShown) {
                	
                    dialogShown = true;
                    zoomImage(position);
                }
                
				}
	        });
         dismissProgressDialog();
        }else{
        	// With no images the adapter gets a null path array and a single 100x100 entry that
        	// carries only this message string as its name.
        	String[] FilePathStrings_No = { "\u0e44\u0e21\u0e48\u0e21\u0e35\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e20\u0e32\u0e1e\u0e1a\u0e31\u0e15\u0e23" };
        	int[] width_no = new int[1];
        	int[] height_no = new int[1];
        	width_no[0] = 100;
        	height_no[0] = 100;
        	
        	gallery = findViewById(R.id.gridview);
            adapter = new GridViewAdapter(context, null,FilePathStrings_No,width_no,height_no);
            gallery.setSpacing(2);
            gallery.setAdapter(adapter);
            dismissProgressDialog();
        }
       }
 }
    
	/**
	 * Scales to the display width for landscape images and to the display height otherwise; for
	 * example, on a 1080x1920 display a 1600x1000 image becomes 1080x675, and a 1000x1600 image
	 * becomes 1200x1920.
	 */
	private void zoomImage(int position)
    {
        Bitmap bm ;
        Display display= getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        ImageView imageView = dialog.findViewById(R.id.imagePhoto);
        bm = BitmapFactory.decodeFile(FilePathStrings[position]);
        if (bm.getWidth() > bm.getHeight()) {
            bm = Bitmap.createScaledBitmap(bm, width, width * bm.getHeight() / bm.getWidth(), false);
        } else {
            bm = Bitmap.createScaledBitmap(bm, height * bm.getWidth() / bm.getHeight(), height, false);
        }
        
        imageView.setImageBitmap(bm);
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open zoom first and clears dialogShown; only when no zoom is showing does
        // it finish the activity, and either way the key is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialogShown = false;
            } else {
                 finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

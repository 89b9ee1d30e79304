/*
 * Polls a USB smart-card reader for Thai national ID cards, reads each new card in a background
 * task, checks its data against configured alert rules, draws a card-like image onto a template
 * bitmap, and saves image, photo, text and CSV outputs. The run loop calls DoAttachUSB to find,
 * attach and bind the reader, then asks the static card engine to connect and return the card
 * number. It starts performBackgroundTask only for a number not already held in mLastReadPID. The
 * task fills mRawData, a '#'-separated record indexed by position (0 card number, 1–8 name parts,
 * 9–16 address, 17 sex code, 18 birth, 19 issuer, 20 issue, 21 expiry, 26 the value shown as
 * CardCodePID), and its onPostExecute draws and saves it through DoShowNIDCard(true). The flags
 * Reading and m_bDrawingNID keep to one poll or read at a time, and card dates are Buddhist-era
 * yyyyMMdd strings converted with the offset 543.
 */
package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import ralviNo.RDJavaCard;
import ralviNo.bt_RDJavaCard;
import ralviNo.enginNIDCard;
import ralviNo.usb_RDJavaCard;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import rd.AThaiID.R;

/**
 * The constructor stores each new instance in mthis, and the card objects and card engine are
 * static, so every instance shares one reader and one engine. run is a polling loop for a
 * dedicated thread, while drawing and dialogs go through runOnUiThread and the Handlers.
 */
@SuppressWarnings("deprecation")
public class AutoReadNIDUSB implements Runnable {
	/**
	 * Action string of the broadcast intent wrapped by mPermissionIntent in the constructor.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbManager mUsbManager;
	private PendingIntent mPermissionIntent;
	private String ReaderName;
	private static final int Shared = 0x00000003;
	public String app_ver;
	public ConfigApp mConfigApp;
	private static bt_RDJavaCard mCard_BT = new bt_RDJavaCard();
	private static usb_RDJavaCard mCard_USB = new usb_RDJavaCard();
	private Bitmap mLastReadCardBmp;
	/**
	 * Static card engine used by the poll loop, Detect, DoAttachUSB, DLJWork and the read task: it
	 * binds the reader, connects to the card, and returns the card number, the '#'-separated card
	 * text, extra data and photo bytes.
	 */
	private static enginNIDCard mNID = new enginNIDCard();
	/**
	 * Most recently constructed instance, returned by getAutoReadNID; null until the constructor
	 * runs.
	 */
	private static AutoReadNIDUSB mthis;
	/**
	 * The USB reader that DoAttachUSB detaches, re-attaches to the chosen UsbDevice and passes to
	 * BindReader; getRDJavaCard hands out this same object.
	 */
	private static usb_RDJavaCard mCard = new usb_RDJavaCard();
	public static RDJavaCard getRDJavaCard() {
		return mCard;
	}
	public static Thread mDLYThread = null;
	/**
	 * DoAttachUSB and DLJWork replace this with a new DLY_Retry before each bind retry; its run()
	 * is called directly, so the retry executes on the calling thread.
	 */
	public static DLY_Retry mDLYNID = null;
	/**
	 * formatter gives the yyyy-MM-dd read date for the saved text, formatter2 gives tDate as
	 * yyyyMMdd for the date alerts, and formatterTime gives the HH:mm:ss read time; all three
	 * format ReadTime.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMdd");
	private final SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Placeholder record used when no card data exists. String.split drops trailing empty strings,
	 * so splitting this on '#' yields 21 fields: "unknown" first, then blanks. The "unknown" first
	 * field makes DataText return its error text.
	 */
	private String mDefaultRawData=	"unknown"+"########## ########## ##########";
	/**
	 * Read date and time text handed to ConfigApp.setCreateTime; it starts as the Thai "no data"
	 * text and is rebuilt by each BindNID2ImageView call that draws card data.
	 */
	private String gCreateTime = "ไม่มีข้อมูล";


	/**
	 * Handler bound to the Looper of the thread that constructs this object; the poll loop posts
	 * through it to start performBackgroundTask and to clear the display away from its own thread.
	 */
	private Handler mReadNIDProgressBarHandler = new Handler();
	public ProgressDialog mReadNIDProgressBar;
	public ArrayList<BluetoothDevice> arrayForBlueToothDevice = new ArrayList<BluetoothDevice>();
	public BluetoothAdapter mBlueToothAdapter = null;
	private Activity mMainActivity;
	public Handler handler = new Handler();
	/**
	 * Number of the card last handled, or one of the markers "unknown", "error" and "lastcard".
	 * The poll loop skips a card whose number this string contains. After "error", the same card
	 * can be read again once it is removed. "lastcard" is set when a stored or demo card is shown,
	 * and it stops card removal from overwriting this field.
	 */
	public String mLastReadPID="unknown";
	/**
	 * Name parts joined with underscores in doInBackground; together with mlastReadNameEn and
	 * mlastReadLastNameEn they name saved and shared files when getrg_NIDName selects 1, 2 or 3.
	 */
	public  String mLastReadNameth="unknown";
	public  String mlastReadNameEn="unknown";
	public  String mlastReadLastNameEn="unknown";
	/**
	 * True from the moment a read task is scheduled until onPostExecute ends it; run and Detect
	 * leave the card alone while it is set.
	 */
	public boolean m_bDrawingNID=false;

	/**
	 * When true, DLJWork returns 1 without binding the reader.
	 */
	public  boolean flag = false;

	/**
	 * The poll loop connects to a card only while this is true.
	 */
	public boolean bDialog = true;
	/**
	 * Bind attempts counted by DLJWork; the attempt that brings it to 2 shows the
	 * unregistered-reader dialog, and later calls no longer retry.
	 */
	public int  count = 0;

	/**
	 * Millisecond timestamps around each card step; EndTime minus textStartTime is the total
	 * passed to setTimer at the end of onPostExecute.
	 */
	public long powerOnStartTime = 0;
	public long powerOnEndTime = 0;
	public long textStartTime = 0;
	public long textEndTime = 0;
	public long extraTextStartTime = 0;
	public long extraTextEndTime = 0;
	public long photoStartTime = 0;
	public long photoEndTime = 0;
	public long EndTime = 0;


	/**
	 * Age as {years, months, days}, filled by CalculateAge in doInBackground and shown through
	 * setAge; all zeros when the birth date fails CheckDate.
	 */
	public int age[] = new int[3];
	
	/**
	 * Current card record. performBackgroundTask builds it from the card text plus extra data, and
	 * DoShowLastReadNID and DoShowDemoCard replace it. The drawing and saving methods read it by
	 * field index, so a record with too few fields throws ArrayIndexOutOfBoundsException there.
	 */
	public String mRawData = mDefaultRawData;

	/**
	 * Owner photo decoded in doInBackground. It is null when photos are off, the read is minimized
	 * or the bytes do not decode, and then BindNID2ImageView(true) resets the display instead of
	 * drawing, provided photos are enabled.
	 */
	public Bitmap PhotoNIDBmp;
	/**
	 * Display strings set by the BindNID2ImageView overloads from the record; CreateDate and
	 * CreateTime are set in onPreExecute or by the overload that takes data.
	 */
	String PID;
	String CardCodePID; 
	String TFullName;
	String EFullName;
	String ELastName;
	String EName;
	String FullAddress;
	String Addr1;
	String Addr2;
	String TBirthDate;
	String EBirthDate; 
	String TIssueDate ;
	String EIssueDate ;
	String TExpireDate;
	String EExpireDate; 
	String CreateDate; 
	String CreateTime;
	/**
	 * Raw photo bytes as read from the card, written unchanged as the .jpg photo file by
	 * DoSaveNIDFile.
	 */
	byte[] bPic;
	/**
	 * Alert dialog of the last read; the poll loop waits while it is showing, and the next read
	 * task dismisses it.
	 */
	public AlertDialog alertDialog;
	public TouchImageView mImgBgview;
	/**
	 * Time stamped in onPreExecute. The saved text, CSV row, generated file names, tDate and the
	 * duplicate-read check all use it, and formatting it while null throws.
	 */
	Date ReadTime;
	/**
	 * Read date as Christian-era yyyyMMdd, compared with converted card dates in OverDate and
	 * CalculatorDate.
	 */
	public String tDate;
	/**
	 * Alert text of the last read, empty when there was none, copied into the saved text and CSV
	 * row by getNIDDataSaveFile and getNIDDataSaveCSV.
	 */
	public String Alert;
	/**
	 * Reference date for CalculateAge and getAge; doInBackground sets it to now or to the test
	 * date, and DoShowDemoCard sets it again.
	 */
	public Calendar today;
	/**
	 * The poll loop waits while this is true; it changes through setstopRead.
	 */
	public boolean stopRead = false;
	/**
	 * True while performBackgroundTask runs, from onPreExecute to the end of onPostExecute.
	 */
	public boolean bgThread = false;
	private Runnable uiRunnable;

	/**
	 * Fixed labels that both BindNID2ImageView overloads draw at fixed pixel positions on the 1271
	 * by 802 canvas; DFooter is drawn followed by app_ver.
	 */
	String DTHeader = "ข้อมูลประจำตัวประชาชน";
	String DEHeader = "Thai National ID Card Data";
	String DPID = "เลขประจำตัวประชาชน";
	String DEPID = "Identification Number";
	String DTFullName = "ชื่อตัวและชื่อสกุล";
	String DEName = "Name";
	String DELastName = "Last name";
	String DTBirthDate = "เกิดวันที่";
	String DEBirthDate = "Date of Birth";
	String DFullAddress = "ที่อยู่";
	String DTIssueDate = "วันออกบัตร";
	String DEIssueDate = "Date of Issue";
	String DTExpireDate = "วันบัตรหมดอายุ";
	String DEExpireDate = "Date of Expiry";
	String DFooter = "ไม่ใช่บัตรประจำตัวประชาชน สร้างภาพบัตรโดย AThaiID ";
	String DCreateDate = "วันเวลาที่อ่านบัตร";
	String DWebsite = "www.vendor.example";

	/**
	 * Runs the delayed clear Runnable below. The poll loop posts it after a card is removed and
	 * removes it when a new card is read, so a pending clear cannot wipe the new card.
	 */
	Handler handler1 = new Handler();
	// Clears the displayed card and the age on the UI thread
	Runnable run = new Runnable() {
		public void run() {
			mMainActivity.runOnUiThread(new Runnable() {
				public void run() {
					DoShowNIDCard(false);
					((MainActivity)mMainActivity).setAge(0,0,0);
				}
			});
		}
	};
	/**
	 * Lets only one poll or read run at a time. It is set at the start of each poll and cleared on
	 * each path that ends without a read; otherwise onPostExecute clears it.
	 */
	boolean Reading = false;
	/**
	 * DoAttachUSB attaches and binds the reader only while this is true; it is set back to true
	 * whenever no reader is found.
	 */
	boolean onceDeAttach = true;
	/**
	 * Device whose binding failed through every retry; DoAttachUSB returns the failure for it at
	 * once, so its unregistered-reader dialog is not shown a second time.
	 */
	UsbDevice remember = null;

	/**
	 * resourceBG is the template path read from configs.txt, and bMap is the template decoded from
	 * it; every card image is drawn on a scaled copy of bMap.
	 */
	public String resourceBG;
	public Bitmap bMap;
	public Context fileContext;

	/**
	 * Needs the activity's layout to contain idImgViewNID already, because the
	 * DoShowNIDCard(false) call below draws the blank template into that view. That call also sets
	 * mLastReadCardBmp, which the show, share and save methods check first.
	 */
	public AutoReadNIDUSB(Activity MainActivity,Context myContext) {
		fileContext = myContext;
		mConfigApp = ConfigApp.getConfigApp();
		// readFromFile returns an empty string when configs.txt is missing, and decoding that path
		// gives null, which leads to the default template being copied.
		bMap = BitmapFactory.decodeFile(resourceBG = readFromFile());
		if(bMap == null){
			// No usable background yet: copy the default template from the assets
			ConfigApp.createDirIfNotExists(mConfigApp.mNIDReader+"/Template");
			File filePhoto = new File(mConfigApp.getTemplate());
			AssetManager assetManager = myContext.getAssets();
			try {
				InputStream is = assetManager.open("bg/"+"nid_2b_rl_bb_rc.png");
				byte[] buffer = new byte[1024];
				int readByte;
				FileOutputStream out = new FileOutputStream(filePhoto);
				// Copies in 1024-byte chunks until read returns -1; an IOException leaves a
				// partial or empty file, and the second decode below then returns null.
				while((readByte = is.read(buffer, 0, 1024)) >= 0)
				{
					out.write(buffer, 0, readByte);
				}
				out.flush();
				out.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Records the copied template's path in configs.txt so the next construction decodes
			// it directly.
			writeToFile(mConfigApp.getTemplate());
			bMap = BitmapFactory.decodeFile(resourceBG = readFromFile());
		}

		mMainActivity = MainActivity;
		mUsbManager = (UsbManager) mMainActivity.getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(mMainActivity, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filterDeviceAttach = new IntentFilter();
		filterDeviceAttach.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filterDeviceAttach.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mthis = this;
		mConfigApp.setCreateTime(gCreateTime);
		try {
			// app_ver is appended to the card footer and to the saved product name; it stays null
			// when the package lookup fails.
			String version = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0).versionName;

			app_ver = version;
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		mConfigApp = ConfigApp.getConfigApp();
		DoShowNIDCard(false);
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				((MainActivity)mMainActivity).setAge(0,0,0);
			}
		});
	}



	/**
	 * Reformats a '#'-separated saved line into the record layout the drawing code reads. Fields 5
	 * to 22 and 24 are kept in order, field 22 becomes the sex code, and fields 23, 25 and 26
	 * become Buddhist-era yyyyMMdd dates. The output therefore has the sex code at 17, birth at
	 * 18, field 24 at 19, issue date at 20 and expiry at 21.
	 */
	public String getFormatDataSaveFile(String rawData){
		// The input needs at least 27 fields with a non-empty last one, or the indexing below
		// throws; String.split drops trailing empty fields.
		String[] Data = rawData.split("#");
		String CardCodePID = Data[5];
		String TFullName = Data[6];
		String TYearBorn = Data[7];
		String TMonthBorn = Data[8];
		String TDayBorn = Data[9];
		String EFullName = Data[10];
		String EMonthBorn = Data[11];
		String EDayBorn = Data[12];
		String EYearBorn = Data[13];
		String TFName = Data[14];
		String EFName = Data[15];
		String Item16 = Data[16];
		String Item17 = Data[17];
		String Item18 = Data[18];
		String Item19 = Data[19];
		String TIssueDate = Data[20];
		String TExpireDate = Data[21];
		String TSex = Data[22];
		String Item24 = Data[24];
		
		// Only an exact match of the Thai word for male gives code 1; anything else, including an
		// empty field, gives 2.
		if(TSex.compareTo("ชาย") == 0){
			TSex = "1";
		}else{
			TSex = "2";
		}
		// Dates are "yyyy-MM-dd" (Christian era), turned into "yyyyMMdd" (Buddhist era)
		int iTemp1 = Integer.parseInt(Data[23].substring(0, 4)) + 543;
		String Temp1 = Data[23].substring(5, 7);
		String Temp2 = Data[23].substring(8, 10);
		// Add 543 to turn the Christian-era year into a Buddhist-era one. A result below 2484 in
		// January to March is one year less, as those months closed the Buddhist year before 1941
		// (the reverse in getNIDDataSaveFile). For example, "1930-02-15" gives 2473, and month 02
		// lowers it to "24720215". "1990-05-01" gives "25330501". Each of Data[23], [25] and [26]
		// needs at least ten characters, or substring throws.
		if(iTemp1 < 2484 && Integer.parseInt(Temp1) < 4){
			iTemp1 = iTemp1 - 1; 
		}
		Data[23] = iTemp1+""+Temp1+""+Temp2;
		
		iTemp1 = Integer.parseInt(Data[25].substring(0, 4)) + 543;
		 Temp1 = Data[25].substring(5, 7);
		 Temp2 = Data[25].substring(8, 10);
		if(iTemp1 < 2484 && Integer.parseInt(Temp1) < 4){
			iTemp1 = iTemp1 - 1; 
		}
		Data[25] = iTemp1+""+Temp1+""+Temp2;

		iTemp1 = Integer.parseInt(Data[26].substring(0, 4)) + 543;
		Temp1 = Data[26].substring(5, 7);
		Temp2 = Data[26].substring(8, 10);
		if(iTemp1 < 2484 && Integer.parseInt(Temp1) < 4){
			iTemp1 = iTemp1 - 1; 
		}
		Data[26] = iTemp1+""+Temp1+""+Temp2;
		
		return CardCodePID+"#"+TFullName+"#"+TYearBorn+"#"+TMonthBorn+"#"+TDayBorn+"#"+
		EFullName+"#"+EMonthBorn+"#"+EDayBorn+"#"+EYearBorn+"#"+TFName+"#"+
		EFName+"#"+Item16+"#"+Item17+"#"+Item18+"#"+Item19+"#"+
		TIssueDate+"#"+TExpireDate+"#"+TSex+"#"+Data[23]+"#"+Item24+"#"+
		Data[25]+"#"+Data[26]+"#####";
	}
	
	/**
	 * Builds the '#'-separated line written to the _Data.txt file and the last-read text. It holds
	 * the read date and time, the read counter, a fixed Thai label and the alert text. Then come
	 * field 26 split as 4-2-rest, raw fields 0 to 17 (17 as a Thai gender word), the birth date,
	 * field 19, the issue and expiry dates in Christian-era yyyy-MM-dd, the photo path and link,
	 * and product details. ReadTime must be set.
	 */
	public String getNIDDataSaveFile(String photoPath){
		String[] Data 	= mRawData.split("#");
		String Date 	= formatter.format(ReadTime);
		String Time 	= formatterTime.format(ReadTime);
		// The counter file holds the number that onPostExecute wrote after the previous successful
		// read.
		String ReadCnt	= Util.ReadTextFile(mConfigApp.getNIDReaderFolder()+"/read.cnt");
		String[] splitAlt;
		String Alt="";
		// Flattens the alert text. It splits on runs of newlines, drops the first two characters
		// of the first line, turns the first '*' of each later line into ';', and joins the lines
		// without separators: "* A\n* B" becomes "A; B". A first line shorter than two characters
		// throws.
		if(Alert!=null && !Alert.equals("")){
			splitAlt = Alert.split("\\n+");
			for(int i=0;i<splitAlt.length;i++){
				if(i==0){
					splitAlt[i] = splitAlt[i].substring(2, splitAlt[i].length());
				}else{
					splitAlt[i] = splitAlt[i].replaceFirst("\\*", ";");
				}
			}
			for(int i=0;i<splitAlt.length;i++){
				Alt += splitAlt[i];
			}
		}
		String tCID 	= "ตรวจบัตร";
		String tIssuer 	= Alt;

		String tExpire 	= Data[26];
		// Example: "1234567890" becomes "1234-56-7890"; a value shorter than six characters
		// throws.
		String Expire 	= tExpire.substring(0, 4)+"-"+tExpire.substring(4, 6)+"-"+tExpire.substring(6);
		String TFullname 	= Data[0];
		String EFullname	= Data[1];
		String TFirstname 	= Data[2];
		String EFirstname 	= Data[3];
		String TLastname 	= Data[4];
		String ELastname 	= Data[5];
		String PID	    	= Data[6];
		String CID    		= Data[7];
		String THAddress	= Data[8];
		String Address		= "เลขที่ "+Data[9];
		String Soi			= Data[10];
		String Village 	= Data[11];
		String Tambon 	= Data[12];
		String Amphoe 	= Data[13];
		String Province = Data[14];
		String Postcode = Data[15];
		String CID2 	= Data[16];
		String Gender 	= Data[17];
		// Code "1" gives the Thai word for male; any other value gives the word for female.
		if(Gender.compareTo("1") == 0){
			Gender = "ชาย";
		}else{
			Gender = "หญิง";
		}

		// Dates are "yyyyMMdd" (Buddhist era), turned into "yyyy-MM-dd" (Christian era);
		// unknown month or day ("00"/"99") gets a default value
		String tIssueBorn 	= Data[18];
		String BornYear = tIssueBorn.substring(0, 4);
		String BornMonth = tIssueBorn.substring(4, 6);
		String BornDay = tIssueBorn.substring(6, 8);
		// Trace: "25330000" has month "00" and year 2533, above 2483, so the month becomes "01",
		// the day "01" and the year 2533-543=1990, giving "1990-01-01". "24800215" keeps its
		// parts, and month 02 with year 2480 adds one year back: 1937+1 gives "1938-02-15".
		if(BornMonth.compareTo("00") == 0 || BornMonth.compareTo("99") == 0){
			if(Integer.parseInt(BornYear) <= 2483){
				BornMonth = "04";
			}else{
				BornMonth = "01";
			}
		}
		if(BornDay.compareTo("99") == 0 || BornDay.compareTo("00") == 0){
			BornDay = "01";
		}
		int iBornYear = Integer.parseInt(BornYear) - 543;
		if(Integer.parseInt(BornYear) <= 2483 && Integer.parseInt(BornMonth) < 4){
			iBornYear = iBornYear + 1;
		}
		String IssueBorn = iBornYear+"-"+BornMonth+"-"+BornDay;

		String Item19 	= Data[19];

		String tIssueDate 	= Data[20];
		String IssueYear = tIssueDate.substring(0, 4);
		String IssueMonth = tIssueDate.substring(4, 6);
		String IssueDay = tIssueDate.substring(6, 8);
		if(IssueMonth.compareTo("00") == 0 || IssueMonth.compareTo("99") == 0){
			if(Integer.parseInt(IssueYear) <= 2483){
				IssueMonth = "04";
			}else{
				IssueMonth = "01";
			}
		}
		if(IssueDay.compareTo("99") == 0 || IssueDay.compareTo("00") == 0){
			IssueDay = "01";
		}
		int iIssueYear = Integer.parseInt(IssueYear) - 543;
		if(Integer.parseInt(IssueYear) < 2484 && Integer.parseInt(IssueMonth) < 4){
			iIssueYear = iIssueYear + 1;
		}
		String IssueDate = iIssueYear+"-"+IssueMonth+"-"+IssueDay;
		
		String tExpireDate 	= Data[21];
		String ExpireYear = tExpireDate.substring(0, 4);
		String ExpireMonth = tExpireDate.substring(4, 6);
		String ExpireDay = tExpireDate.substring(6, 8);
		if(ExpireMonth.compareTo("00") == 0 || ExpireMonth.compareTo("99") == 0){
			if(Integer.parseInt(ExpireYear) <= 2483){
				ExpireMonth = "04";
			}else{
				ExpireMonth = "01";
			}
		}
		if(ExpireDay.compareTo("99") == 0 || ExpireDay.compareTo("00") == 0){
			ExpireDay = "01";
		}
		int iExpireYear = Integer.parseInt(ExpireYear) - 543;
		if(Integer.parseInt(ExpireYear) < 2484 && Integer.parseInt(ExpireMonth) < 4){
			iExpireYear = iExpireYear + 1;
		}
		String ExpireDate = iExpireYear+"-"+ExpireMonth+"-"+ExpireDay;

		String Photolink = "";
		// The photo path is cleared unless automatic photo saving and photos are both on, the read
		// is not minimized and naming option 4 is not chosen.
		if((!mConfigApp.getAutoSavePhoto()) || (!mConfigApp.getPhoto() || mConfigApp.getMinimize()==true || mConfigApp.getrg_NIDName() == 4)){
			photoPath = "";
		}else{
			// Removes the last nine characters and appends ".jpg". DoSaveNIDFile passes
			// "<name>_Data.txt", and "_Data.txt" is nine characters long, so the result is
			// "<name>.jpg", the name under which that method writes the photo.
			photoPath = photoPath.substring(0,photoPath.length()-9)+".jpg";
			String[] temp1 = photoPath.split("/");
			String temp2 = temp1[temp1.length-1];
			// getrg_csv picks the hyperlink target: 0 the local path, 1 to 3 fixed Windows
			// folders, 4 a configured folder; other values leave the link empty. The doubled
			// quotes are the CSV escape for a quote inside a quoted cell.
			if(mConfigApp.getrg_csv() == 0){
				Photolink = "=hyperlink(\"\""+photoPath+"\"\",\"\"ดูรูปถ่าย\"\")";
			}else if(mConfigApp.getrg_csv() == 1){
				Photolink = "=hyperlink(\"\"D:\\AThaiID_CSV\\"+mConfigApp.AppName+"_Data\\"+temp2+"\"\",\"\"ดูรูปถ่าย\"\")";
			}else if(mConfigApp.getrg_csv() == 2){
				Photolink = "=hyperlink(\"\"C:\\Documents and Settings\\All Users\\ThaiID\\"+mConfigApp.AppName+"_Data\\"+temp2+"\"\",\"\"ดูรูปถ่าย\"\")";
			}else if(mConfigApp.getrg_csv() == 3){
				Photolink = "=hyperlink(\"\"C:\\Users\\Public\\ThaiID\\"+mConfigApp.AppName+"_Data\\"+temp2+"\"\",\"\"ดูรูปถ่าย\"\")";
			}else if(mConfigApp.getrg_csv() == 4){
				String tDirPath = mConfigApp.getPath_csv();

				if(tDirPath.compareTo("") != 0){
					if(tDirPath.endsWith("\\") || tDirPath.endsWith("/")){
						tDirPath = tDirPath.substring(0, tDirPath.length()-1);
					}
					// Use the separator that appears last in the configured path
					int i = tDirPath.lastIndexOf("/");
					int j = tDirPath.lastIndexOf("\\");
					String a = "/";
					// Example: "E:\data\" loses its trailing backslash and contains no '/', so '\'
					// is used. In "C:\a/b" the '/' comes last, so '/' is used. A path with neither
					// separator gets '/'.
					if(i < 0 || j < 0){
						if(j >= 0){
							a = "\\";
						}
					}else if(i > j){
						a = "/";
					}else{
						a = "\\";
					}
					Photolink = "=hyperlink(\"\""+tDirPath+a+mConfigApp.AppName+"_Data"+a+temp2+"\"\",\"\"ดูรูปถ่าย\"\")";
				}else{
					// With no configured folder the link is relative to the spreadsheet: the
					// AppName plus "_Data" folder, then the photo name.
					Photolink = "=hyperlink(\"\""+mConfigApp.AppName+"_Data\\"+temp2+"\"\",\"\"ดูรูปถ่าย\"\")";
				}
			} 
		}

		String product_name = mConfigApp.getAppName() + " " + app_ver;
		String product_model = mConfigApp.getModel();
		String product_des = mConfigApp.getDescription();
		String temp3	 	= Photolink;
		String product_sn 	= mConfigApp.getExtra3();
		
		
		// Values are joined without escaping, so no value may contain '#'; eleven separators end
		// the line.
		return Date+"#"+Time+"#"+ReadCnt+"#"+tCID+"#"+tIssuer+"#"+Expire+"#"+
		TFullname+"#"+EFullname+"#"+TFirstname+"#"+EFirstname+"#"+
		TLastname+"#"+ELastname+"#"+PID+"#"+CID+"#"+THAddress+"#"+
		Address+"#"+Soi+"#"+Village+"#"+Tambon+"#"+Amphoe+"#"+
		Province+"#"+Postcode+"#"+CID2+"#"+Gender+"#"+
		IssueBorn+"#"+Item19+"#"+IssueDate+"#"+ExpireDate+"#"+photoPath+"#"+
		temp3+"#"+product_name+"#"+product_model+"#"+
		product_des+"#"+product_sn+"###########";
	}

	/**
	 * Builds one CSV row for Util.appendLog. The row begins with CRLF, quotes every value and
	 * separates values with commas. It has the same columns as getNIDDataSaveFile plus a final
	 * empty one. p_NIDFile is the _Data.txt path and is used only to derive the photo name.
	 */
	public String getNIDDataSaveCSV(String p_NIDFile) {
		String nid_true;
		String[] nid_data = mRawData.split("#");

		// Read date and time
		String issue_date = "";
		String issue_time = "";

		issue_date = formatter.format(ReadTime);
		issue_time = formatterTime.format(ReadTime);

		String Count = Util.ReadTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt");
		// Alert
		String alertText;
		if (Alert != null && !Alert.equals("")) {
			String[] lines = Alert.split("\\n+");
			for (int i = 0; i < lines.length; i++) {
				if (i == 0)
					lines[i] = lines[i].substring(2, lines[i].length());
				else
					lines[i] = lines[i].replaceFirst("\\*", ";");
			}
			alertText = "";
			for (int i = 0; i < lines.length; i++)
				alertText += lines[i];
		} else
			alertText = "";

		// Field 26, split as 4-2-rest

		String issueFormat = "";
		{
			String issue = nid_data[26];
			issue = issue.substring(0, 4) + "-" + issue.substring(4, 6) + "-" + issue.substring(6);
			issueFormat = issue;
		}
		String issuer = nid_data[0];
		String n1 = nid_data[1];
		String n2 = nid_data[2];
		String n3 = nid_data[3];
		String n4 = nid_data[4];
		String n5 = nid_data[5];
		String n6 = nid_data[6];
		String n7 = nid_data[7];
		String n8 = nid_data[8];
		String n9 = "เลขที่ " + nid_data[9];
		String n10 = nid_data[10];
		String n11 = nid_data[11];
		String n12 = nid_data[12];
		String n13 = nid_data[13];
		String n14 = nid_data[14];
		String n15 = nid_data[15];
		String n16 = nid_data[16];
		String sex;
		nid_true = nid_data[17];
		sex = ((nid_true.compareTo("1") == 0) ? "ชาย" : "หญิง");
		// issue_d, issue_m and issue_y take the first four, middle two and last two characters of
		// field 18; issue_d ends up holding the converted date.
		String issue_d = nid_data[18].substring(0, 4);
		String issue_m = nid_data[18].substring(4, 6);
		String issue_y = nid_data[18].substring(6, 8);
		if (issue_m.compareTo("00") == 0 || issue_m.compareTo("99") == 0) {
			int temp_issue_m = Integer.parseInt(issue_d);
			if (temp_issue_m <= 2483)
				issue_m = "04";
			else
				issue_m = "01";
		}
		if (issue_y.compareTo("99") == 0 || issue_y.compareTo("00") == 0)
			issue_y = "01";
		int temp = Integer.parseInt(issue_d) - 543;
		// Years above 2483 just lose 543; earlier years lose 543 and gain one back in January to
		// March. Example: "24830115" gives 1940+1, so "1941-01-15".
		String tmp_date_to_send = String.valueOf((Integer.parseInt(issue_d) > 2483) ? temp : (Integer.parseInt(issue_m) < 4) ? temp + 1 : temp);
		tmp_date_to_send = tmp_date_to_send + "-" + issue_m + "-" + issue_y;
		issue_d = tmp_date_to_send;
		String issue_place = nid_data[19];
		String expire_date_d = nid_data[20].substring(0, 4);
		String expire_date_m = nid_data[20].substring(4, 6);
		String expire_date_y = nid_data[20].substring(6, 8);
		if (expire_date_m.compareTo("00") == 0 || expire_date_m.compareTo("99") == 0) {
			int temp_expire_date_m = Integer.parseInt(expire_date_d);
			if (temp_expire_date_m <= 2483)
				expire_date_m = "04";
			else
				expire_date_m = "01";
		}
		if (expire_date_y.compareTo("99") == 0 || expire_date_y.compareTo("00") == 0)
			expire_date_y = "01";
		int temp_expire_date = Integer.parseInt(expire_date_d) - 543;
		// Same rule for field 20: "25670315" gives 2024 and "2024-03-15".
		tmp_date_to_send = String.valueOf((Integer.parseInt(expire_date_d) < 2484) ? ((Integer.parseInt(expire_date_m) < 4) ? temp_expire_date + 1 : temp_expire_date) : temp_expire_date);
		tmp_date_to_send = tmp_date_to_send + "-" + expire_date_m + "-" + expire_date_y;
		expire_date_d = tmp_date_to_send;

		String bday_d = nid_data[21].substring(0, 4);
		String bday_m = nid_data[21].substring(4, 6);
		String bday_y = nid_data[21].substring(6, 8);

		if (bday_m.compareTo("00") == 0 || bday_m.compareTo("99") == 0) {
			int temp_bday_m = Integer.parseInt(bday_d);
			if (temp_bday_m <= 2483)
				bday_m = "04";
			else
				bday_m = "01";
		}
		if (bday_y.compareTo("99") == 0 || bday_y.compareTo("00") == 0)
			bday_y = "01";

		int temp_bday = Integer.parseInt(bday_d) - 543;

		// Same rule for field 21. "99999999" has month 99, which becomes "01", and day 99, which
		// becomes "01", so the year 9999-543 gives "9456-01-01".
		tmp_date_to_send = String.valueOf((Integer.parseInt(bday_d) < 2484) ? ((Integer.parseInt(bday_m) < 4) ? temp_bday + 1 : temp_bday) : temp_bday);
		tmp_date_to_send = tmp_date_to_send + "-" + bday_m + "-" + bday_y;
		bday_d = tmp_date_to_send;

		String image = "";

		String link = "";
		// The image and link columns are filled only when automatic photo saving and photos are
		// on, the read is not minimized and naming option 4 is off; otherwise both stay empty.
		if (mConfigApp.getAutoSavePhoto() && mConfigApp.getPhoto() && !mConfigApp.getMinimize()
				&& mConfigApp.getrg_NIDName() != 4) {
			// Photo path: the last 9 characters of the file name are replaced by ".jpg"
			String fileName = p_NIDFile.substring(0, p_NIDFile.length() - 9) + ".jpg";
			String image_str[] = (fileName.split("/"));
			// The last '/'-separated part is the photo file name used by the non-local links.
			String imageName = fileName.split("/")[image_str.length - 1];
			image = fileName;

			if (mConfigApp.getrg_csv() == 0) {
				link = "=hyperlink(\"\"" + fileName + "\"\",\"\"ดูรูปถ่าย\"\")";
			} else if (mConfigApp.getrg_csv() == 1) {
				link = "=hyperlink(\"\"D:\\AThaiID_CSV\\" + mConfigApp.AppName + "_Data" + "\\" + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
			} else if (mConfigApp.getrg_csv() == 2) {
				link = "=hyperlink(\"\"C:\\Documents and Settings\\All Users\\ThaiID\\" + mConfigApp.AppName + "_Data" + "\\" + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
			} else if (mConfigApp.getrg_csv() == 3) {
				link = "=hyperlink(\"\"C:\\Users\\Public\\ThaiID\\" + mConfigApp.AppName + "_Data" + "\\" + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
			} else if (mConfigApp.getrg_csv() == 4) {
				String rawURLFolder = mConfigApp.getPath_csv();
				if (rawURLFolder.compareTo("") == 0) {
					link = "=hyperlink(\"\"" + mConfigApp.AppName + "_Data" + "\\" + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else {
					if (rawURLFolder.endsWith("\\") || rawURLFolder.endsWith("/"))
						rawURLFolder = rawURLFolder.substring(0, rawURLFolder.length() - 1);
					// Example: "D:/csv/" loses its trailing slash and has no backslash, so '/'
					// joins the folder, the AppName plus "_Data" folder and the photo name.
					int a = rawURLFolder.lastIndexOf("/");
					int b = rawURLFolder.lastIndexOf("\\");
					// Use the separator that appears last in the folder path
					String xslash = (a < 0 || b < 0) ? (b < 0 ? "/" : "\\") : (a > b ? "/" : "\\");
					link = "=hyperlink(\"\"" + rawURLFolder + xslash + mConfigApp.AppName + "_Data" + xslash + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
				}
			}
		}
		String appName = mConfigApp.getAppName() + " " + app_ver;
		String model = mConfigApp.getModel();
		String description = mConfigApp.getDescription();
		String extra_3 = mConfigApp.getExtra3();

		String outstr = "";
		// In Excel-compatible mode field 0 is written as ="..." so a spreadsheet keeps the digits
		// as text instead of turning them into a number.
		if (mConfigApp.getExcel_Comp()) {
			// Tab character appended to non-empty model and description
			byte[] array = new byte[] { 9 };
			try {
				// UTF-8 is a charset every Java platform must support, so this decoding does not
				// fail and t is a one-character tab string.
				String t = new String(array, "UTF-8");
				outstr = "\r\n\"" + issue_date + "\",\"" + issue_time + "\",\"" + Count + "\",\"ตรวจบัตร\",\"" + alertText + "\",\"" + issueFormat + "\",=\"" + issuer
						+ "\",\"" + n1 + "\",\"" + n2 + "\",\"" + n3 + "\",\"" + n4 + "\",\"" + n5 + "\",\"" + n6 + "\",\"" + n7
						+ "\",\"" + n8 + "\",\"" + n9 + "\",\"" + n10 + "\",\"" + n11 + "\",\"" + n12
						+ "\",\"" + n13 + "\",\"" + n14 + "\",\"" + n15 + "\",\"" + n16 + "\",\"" + sex
						+ "\",\"" + issue_d + "\",\"" + issue_place + "\",\"" + expire_date_d + "\",\"" + bday_d + "\",\"" + image
						+ "\",\"" + link + "\",\"" + appName + "\",\"" + ((model.compareTo("") != 0) ? (model + t) : model)
						+ "\",\"" + ((description.compareTo("") != 0) ? (description + t) : description)
						+ "\",\"" + extra_3 + "\",\"\"";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			outstr = "\r\n\"" + issue_date + "\",\"" + issue_time + "\",\"" + Count + "\",\"ตรวจบัตร\",\"" + alertText + "\",\"" + issueFormat + "\",\"" + issuer + "\",\""
					+ n1 + "\",\"" + n2 + "\",\"" + n3 + "\",\"" + n4 + "\",\"" + n5 + "\",\""
					+ n6 + "\",\"" + n7 + "\",\"" + n8 + "\",\"" + n9 + "\",\"" + n10 + "\",\""
					+ n11 + "\",\"" + n12 + "\",\"" + n13 + "\",\"" + n14 + "\",\"" + n15 + "\",\""
					+ n16 + "\",\"" + sex + "\",\"" + issue_d + "\",\"" + issue_place + "\",\"" + expire_date_d + "\",\""
					+ bday_d + "\",\"" + image + "\",\"" + link + "\",\"" + appName + "\",\"" + model + "\",\"" + description
					+ "\",\"" + extra_3 + "\",\"\"";
		}
		return outstr;
	}

	/**
	 * Builds a readable block of 26 "label : value" lines, each ending in CRLF, with Thai labels.
	 * Labels without data get the Thai "no data" text or an empty value. The method returns a Thai
	 * error text instead when field 0 is empty or contains "unknown".
	 */
	private String DataText() {
		String dataText = "";
		String[] type;
		type = new String[26];

		type[0] = "เลขประจำตัวประชาชน";
		type[1] = "ชื่อตัวและชื่อสกุล";
		type[2] = "Name";
		type[3] = "ที่อยู่";
		type[4] = "เกิดวันที่";
		type[5] = "วันออกบัตร";
		type[6] = "วันบัตรหมดอายุ";
		type[7] = "เพศ";
		type[8] = "หน่วยงานที่ออกบัตร";
		type[9] = "วันเวลาที่อ่านบัตร/เก็บข้อมูล";
		type[10] = "โปรแกรม";
		type[11] = "ชื่อเครื่อง/จุดตรวจ/สาขา";
		type[12] = "อายุ";
		type[13] = "เลขหมายคำขอบัตรประจำตัวประชาชน";
		type[14] = "ชนิดเอกสาร";
		type[15] = "หมายเหตุ";
		type[16] = "บันทึก 1";
		type[17] = "บันทึก 2";
		type[18] = "บันทึก 3";
		type[19] = "บันทึก 4";
		type[20] = "บันทึก 5";
		type[21] = "บันทึก 6";
		type[22] = "บันทึก 7";
		type[23] = "บันทึก 8";
		type[24] = "บันทึก 9";
		type[25] = "บันทึก 10";

		String[] data;

		data = new String[type.length];
		data[0] = "ไม่มีข้อมูล";
		data[1] = "ไม่มีข้อมูล";
		data[2] = "ไม่มีข้อมูล";
		data[3] = "ไม่มีข้อมูล";
		data[4] = "ไม่มีข้อมูล";
		data[5] = "ไม่มีข้อมูล";
		data[6] = "ไม่มีข้อมูล";
		data[7] = "ไม่มีข้อมูล";
		data[8] = "ไม่มีข้อมูล";
		data[9] = "ไม่มีข้อมูล";
		data[10] = "ไม่มีข้อมูล";
		data[11] = "ไม่มีข้อมูล";
		data[12] = "ไม่มีข้อมูล";
		data[13] = "ไม่มีข้อมูล";
		data[14] = "ไม่มีข้อมูล";

		data[15] = "";
		data[16] = "";
		data[17] = "";
		data[18] = "";
		data[19] = "";
		data[20] = "";
		data[21] = "";
		data[22] = "";
		data[23] = "";
		data[24] = "";
		data[25] = "";

		String[] nid_data = mRawData.split("#");

		// Trims every field so that blank name and address parts count as empty below.
		for (int i = 0; i < nid_data.length; i++) {
			nid_data[i] = nid_data[i].trim();
		}

		if (nid_data[0].compareTo("") == 0)
			return "บันทึกข้อมูลผิดพลาด";
		else {
			String card = nid_data[0];
			if (card.contains("unknown") || card.compareTo("") == 0)
				return "บันทึกข้อมูลผิดพลาด";

			// Groups the number 1-4-5-2-rest, for example "1234567890121" as "1 2345 67890 12 1";
			// a value shorter than 12 characters throws. The output loop removes the spaces again
			// for this entry.
			data[0] = card.substring(0, 1) + " " +
					card.substring(1, 5) + " " +
					card.substring(5, 10) + " " +
					card.substring(10, 12) + " " +
					card.substring(12);

			// Thai name
			data[1] = "";
			// Joins the non-empty parts with single spaces: parts "A", "", "B", "C" give "A B C".
			// An empty first part leaves a leading space.
			for (int i = 1; i <= 4; i++) {
				if ((nid_data[i].length() > 0)) {
					if (i != 1)
						data[1] += " " + nid_data[i];
					else
						data[1] += nid_data[i];
				}
			}

			// English name
			data[2] = "";
			for (int i = 5; i <= 8; i++) {
				if ((nid_data[i].length() > 0)) {
					if (i != 5)
						data[2] += " " + nid_data[i];
					else
						data[2] += nid_data[i];
				}
			}

			// DoB
			data[4] = Util.BcToThaiFormat(nid_data[18].replace("-", ""));

			// Address
			data[3] = "";
			for (int i = 9; i <= 16; i++) {
				if ((nid_data[i].length() > 0)) {
					if (i != 9)
						data[3] += " " + nid_data[i];
					else
						data[3] += nid_data[i];
				}
			}

			// Dashes are removed so that yyyy-MM-dd and yyyyMMdd both reach these checks as eight
			// digits; all zeros or all nines show the Thai "lifelong" text.
			nid_data[20] = nid_data[20].replace("-", "");
			if (nid_data[20].contains("00000000") || nid_data[20].contains("99999999")) {
				data[5] = "ตลอดชีพ";
			} else {
				data[5] = Util.BcToThaiFormat(nid_data[20]);
			}

			nid_data[21] = nid_data[21].replace("-", "");
			if (nid_data[21].contains("00000000") || nid_data[21].contains("99999999")) {
				data[6] = "ตลอดชีพ";
			} else {
				data[6] = Util.BcToThaiFormat(nid_data[21]);
			}

			// A non-numeric or empty field 17 throws NumberFormatException; 1 and 2 give the Thai
			// words for male and female, and any other number gives the word for unknown.
			Integer nid_true = Integer.parseInt(nid_data[17]);
			if (nid_true == 1)
				data[7] = "ชาย";
			else if (nid_true == 2)
				data[7] = "หญิง";
			else
				data[7] = "ไม่ทราบ";

			
			 if(nid_data.length >= 22) 
			 data[8] = nid_data[19];
			 
			// The read time comes from ConfigApp, as the last drawing set it, not from ReadTime.
			data[9] = mConfigApp.getCreateTime();
			data[10] = mConfigApp.getAppName() + " " + mConfigApp.getAppver();
			data[11] = mConfigApp.getModel();

			data[13] = nid_data[26];

			data[14] = mConfigApp.getExtra3();

			data[15] = mConfigApp.getDescription();

			// Entry 0 prints the number with its spaces removed, entry 12 prints the age text from
			// a freshly fetched ConfigApp (or "no data" when it is empty), and the other entries
			// print data in label order.
			for (int i = 0; i < type.length; i++) {
				dataText += type[i];

				if (i == 0)
					dataText += " : " + data[i].replace(" ", "");
				else if (i == 12) {
					mConfigApp = ConfigApp.getConfigApp();
					if (mConfigApp.getAge() != null && !mConfigApp.getAge().equals(""))
						dataText += " : " + mConfigApp.getAge();
					else
						dataText += " : ไม่มีข้อมูล";
				} else
					dataText += " : " + data[i];

				dataText += "\r\n";
			}
		}
		return dataText;
	}

    /**
     * False while no alert dialog has been created yet.
     */
    public boolean alertDialogIsShow()
    {
        if (alertDialog != null)
            return alertDialog.isShowing();
        return false;
    }

    public static AutoReadNIDUSB getAutoReadNID() {
        return mthis;
    }

    /**
     * Poll loop for a dedicated thread; it never returns. Each pass waits while any dialog is up,
     * reading is stopped or the Bluetooth reader is busy. It then sleeps one second and, if no
     * read is active, attaches the reader and connects to the card. A removed or unreadable card
     * is reported once, a card already handled is skipped, and a new card number schedules
     * performBackgroundTask.
     */
    @Override
    public void run() {
        m_bDrawingNID = false;

        // The Bluetooth reader instance; when it is null the Bluetooth conditions of the wait
        // below are skipped.
        AutoReadNIDBT mThreadRead = AutoReadNIDBT.getAutoReadNID();
        // last reported card state, kept between polls so that a state is reported only once
        String PID = "error";

        while (true) {
            try {
                // wait while a dialog is open, reading is stopped or the Bluetooth reader is busy
                while (mThreadRead != null && mThreadRead.alertDialogIsShow()
                        || ((MainActivity) mMainActivity).addMoreDialog != null && ((MainActivity) mMainActivity).addMoreDialog.isShowing()
                        || alertDialog != null && alertDialog.isShowing()
                        || stopRead || mThreadRead != null && mThreadRead.bgThread) {
                }
                // The wait above has an empty body and re-checks its conditions continuously; once
                // they are all false, this one-second pause spaces out the polls.
                Thread.sleep(1000L);
                // Reading is taken here. Every branch below releases it, except a scheduled read,
                // which onPostExecute releases.
                if (!Reading) {
                    Reading = true;
                    if (m_bDrawingNID) {
                        Reading = false;
                    } else {
                        // Results 0 and 1 count as attached. Other codes, such as -2 with no
                        // reader or -1 when permission is missing or binding failed, mark the USB
                        // state as disconnected.
                        int isAttach = DoAttachUSB();
                        if ((isAttach != 0) && (isAttach != 1)) {
                            ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                public void run() {
                                    ((MainActivity) mMainActivity).setUSBDisConnect();
                                }
                            });
                            Reading = false;
                        } else {
                            ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                public void run() {
                                    ((MainActivity) mMainActivity).setUSBConnect();
                                }
                            });
                            if (bDialog) {
                                int ec;
                                powerOnStartTime = System.currentTimeMillis();
                                // Non-zero results -1 and -2 are handled as a missing card, and -3
                                // and -4 as an unreadable card.
                                ec = mNID.ConnectCardNID();
                                powerOnEndTime = System.currentTimeMillis();
                                if (ec != 0) {
                                    boolean report = true;
                                    switch (ec) {
                                        case -2:
                                        case -1: {
                                            // The display timeout applies only when the shown card
                                            // came from a real read (readerMain 1, set by
                                            // onPostExecute). Option 0 clears at once, option 1
                                            // posts the clear after 60 and again after 300
                                            // seconds, and option 2 after 300 seconds.
                                            if (mConfigApp.getReaderMain() == 1) {
                                                switch (mConfigApp.getrg_display()) {
                                                    case 0:
                                                        ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                DoShowNIDCard(false);
                                                                ((MainActivity) mMainActivity).setAgeInvi();
                                                            }
                                                        });
                                                        break;

                                                    case 1:
                                                        handler1.postDelayed(run, 60000);
                                                        handler1.postDelayed(run, 300000);
                                                        break;

                                                    case 2:
                                                        handler1.postDelayed(run, 300000);
                                                        break;
                                                }

                                            }
                                            // The local PID keeps the last state reported, so a
                                            // removal is handled once. The first pass sets it to
                                            // "error" and reports, and later passes with the card
                                            // still out find "error" and skip.
                                            if (PID.contains("error")) {
                                                report = false;
                                            } else {
                                                PID = "error";
                                            }
                                            break;
                                        }
                                        case -3:
                                        case -4: {
                                            // Same once-only rule for an unreadable card, using
                                            // "unknown"; mLastReadPID becomes "unknown", so any
                                            // readable card inserted next counts as new.
                                            if (PID.contains("unknown")) {
                                                report = false;
                                            } else {
                                                mLastReadPID = "unknown";
                                                PID = "unknown";
                                            }
                                            break;
                                        }
                                    }
                                    // While mLastReadPID holds "lastcard", card removal (-1,
                                    // -2) does not overwrite it; an unreadable card (-3, -4) has
                                    // reset it above and clears the screen.
                                    if (report && !mLastReadPID.contains("lastcard")) {
                                        // After a removal mLastReadPID becomes "error", so the
                                        // same card inserted again no longer matches it and is
                                        // read and drawn again.
                                        mLastReadPID = PID;
                                        if (!PID.contains("error")) {
                                            mRawData = mDefaultRawData;
                                            mConfigApp.setRawData(mRawData);
                                            mReadNIDProgressBarHandler.post(new Runnable() {
                                                public void run() {
                                                    DoShowNIDCard(false);
                                                    ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            ((MainActivity) mMainActivity).setAge(0, 0, 0);
                                                        }
                                                    });
                                                    m_bDrawingNID = false;
                                                }

                                            });
                                        }
                                    }
                                    Reading = false;
                                }
                                else {
                                    // A null number releases Reading, and the next pass tries
                                    // again.
                                    PID = mNID.getNID();
                                    if (PID != null) {
                                        PID = PID.trim();
                                        // The test uses contains, not equals: the card is skipped
                                        // when its trimmed number occurs inside mLastReadPID, as
                                        // when the same card stays in the reader. The engine
                                        // connection is then closed, and the next pass connects
                                        // again.
                                        if (mLastReadPID.contains(PID)) {
                                            mNID.DisconnectNID();
                                            Reading = false;
                                        } else {
                                            mLastReadPID = PID;
                                            // Set before scheduling, so the passes in between skip
                                            // the card until onPostExecute clears it.
                                            m_bDrawingNID = true;
                                            handler1.removeCallbacks(run);
                                            ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    DoShowNIDCard(false);
                                                    ((MainActivity) mMainActivity).setAge(0, 0, 0);
                                                }
                                            });
                                            // The task is started through the Handler rather than
                                            // from this thread, as AsyncTask.execute belongs on
                                            // the main thread; that holds when this object was
                                            // constructed there.
                                            mReadNIDProgressBarHandler.post(new Runnable() {
                                                public void run() {
                                                    // If the Bluetooth reader is busy, the background
                                                    // read is not started and the reading flags are
                                                    // cleared so that the next poll reads again.
                                                    AutoReadNIDBT mThreadRead = AutoReadNIDBT.getAutoReadNID();
                                                    if (mThreadRead != null && mThreadRead.bgThread) {
                                                        m_bDrawingNID = false;
                                                        Reading = false;
                                                        return;
                                                    }
                                                    new performBackgroundTask().execute();
                                                }
                                            });
                                        }
                                    } else {
                                        Reading = false;
                                    }
                                }
                            } else {
                                // With bDialog false nothing touches the card, and the pass just
                                // ends.
                                Reading = false;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop goes on, so interrupting this thread does
                // not stop it.
                Reading = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * One-shot form of a poll pass that reports whether a read was started. It returns true when
     * it scheduled performBackgroundTask or when a read already holds Reading. It returns false
     * when drawing is in progress, no reader is ready (only result 0 counts here), or the card is
     * missing, failing or unreadable. Unlike the loop, it does not skip a card that was already
     * read.
     */
    public boolean Detect()
    {
        String PID;
        if (!Reading) {
            Reading = true;
            if (m_bDrawingNID) {
                Reading = false;
                return false;
            } else {
                int isAttach = DoAttachUSB();
                if (isAttach == 0) {
                    int ec = mNID.ConnectCardNID();
                    if (ec != 0)
                        switch (ec) {
                            case -2:
                            case -1: {
                                Reading = false;
                                return false;
                            }
                            // Case order does not matter in a switch: other non-zero codes land
                            // here as an error, and -3 and -4 still reach their own case below.
                            default: {
                                PID = "error";
                                break;
                            }
                            case -3:
                            case -4: {
                                PID = "unknown";
                                mLastReadPID = PID;
                                break;
                            }
                        }
                    else {
                        // Reading stays taken on this path; onPostExecute of the scheduled task
                        // releases it together with m_bDrawingNID.
                        m_bDrawingNID = true;
                        mReadNIDProgressBarHandler.post(new Runnable() {
                            public void run() {
                                new performBackgroundTask().execute();
                            }
                        });
                        return true;
                    }

                    // A shown stored or demo card keeps its "lastcard" marker. Otherwise an error
                    // just returns false, and an unreadable card also resets the record and clears
                    // the display.
                    if (mLastReadPID.contains("lastcard")) {
                        Reading = false;
                        return false;
                    } else {
                        mLastReadPID = PID;
                        if (PID.contains("error")) {
                            Reading = false;
                            return false;
                        } else {
                            mRawData = mDefaultRawData;
                            mConfigApp.setRawData(mRawData);
                            mReadNIDProgressBarHandler.post(new Runnable() {
                                public void run() {
                                    DoShowNIDCard(false);
                                    ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                        public void run() {
                                            ((MainActivity) mMainActivity).setAge(0, 0, 0);
                                        }
                                    });
                                    m_bDrawingNID = false;
                                }

                            });
                            Reading = false;
                            return false;
                        }
                    }
                }
                else
                {
                    Reading = false;
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Turns "d/M/yyyy" into the day, a Thai month abbreviation and the year, separated by spaces:
     * "15/2/2533" gives 15, the February abbreviation and 2533. Null or empty input is returned
     * unchanged, a month outside 1 to 12 gives null, and input without two '/' throws.
     */
    public String ChangeMonth(String Date)
    {
        String ad = null;
        String Month = "";
        if((Date != null) && (Date.compareTo("") != 0)) {
            String[] split = Date.split("/");
            int month = Integer.parseInt(split[1]);
            switch (month) {
                case 1:
                    Month = "ม.ค.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 2:
                    Month = "ก.พ.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 3:
                    Month = "มี.ค.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 4:
                    Month = "เม.ย.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 5:
                    Month = "พ.ค.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 6:
                    Month = "มิ.ย.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 7:
                    Month = "ก.ค.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 8:
                    Month = "ส.ค.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 9:
                    Month = "ก.ย.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 10:
                    Month = "ต.ค.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 11:
                    Month = "พ.ย.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;

                case 12:
                    Month = "ธ.ค.";
                    ad = split[0] + " " + Month + " " + split[2];
                    break;
            }
        }
        else
            ad = Date;
        return ad;
    }

    /**
     * Whole years from the given Christian-era date (month 1 to 12) to the field today, which must
     * be set. The birth date is moved back one day first, so the age rises on the day before each
     * birthday. With today 2024-03-14 and birth 2000-03-15 the shifted date is 2000-03-14 and the
     * result is 24. A negative result throws IllegalArgumentException.
     */
    public  double getAge(int year, int month, int day) {
        GregorianCalendar cal = new GregorianCalendar();
        int y2 = today.get(Calendar.YEAR);
        int m2 = today.get(Calendar.MONTH) + 1; // Months start at 0
        int d2 = today.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month - 1, day);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        float age = y2 - cal.get(Calendar.YEAR);
        if (m2 < cal.get(Calendar.MONTH) + 1 || (m2 == cal.get(Calendar.MONTH) + 1 && d2 < cal.get(Calendar.DAY_OF_MONTH))) {
            --age;
        }

        if(age < 0) {
            throw new IllegalArgumentException("Age < 0");
        } else {
            return (double)age;
        }
    }

    /**
     * Milliseconds from the second date (dd/MM/yyyy) to the first (yyyyMMdd), positive when the
     * first is later. Both dates are parsed at midnight in the default time zone with lenient
     * parsing, so a day such as 32 rolls into the next month. A parse failure is printed and
     * returns 0, the same value as for equal dates.
     */
    public long CalculatorDate(String yyyymmdd, String ddmmyyyy)
    {
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy");
        long interval = 0;
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = dateFormat1.parse(yyyymmdd);
            date2 = dateFormat2.parse(ddmmyyyy);
            interval = date1.getTime() - date2.getTime();
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        return interval;
    }

    /**
     * Validates a Buddhist-era yyyyMMdd date and returns 0 when it is valid, or else the first
     * failing rule. The codes are 1 wrong length, 2 non-digit year, 3 month outside 01–12, 4 day
     * outside 01–31, 5 day 31 in April, June, September or November, 6 over 29 days in a leap
     * February, and 7 over 28 days in any other February. A year is leap when year minus 543
     * divides by 4: "25350230" (1992) gives 6, and "25330229" (1990) gives 7.
     */
    public int CheckDate(String Date) {
        if(Date.length() != 8)
            return 1;		//1 - ข้อมูลไม่ครบ8 ตัว
        else {
            String YYYY = Date.substring(0, 4);
            String MM = Date.substring(4, 6);
            String DD = Date.substring(6, 8);
            if(!YYYY.matches("[0-9][0-9][0-9][0-9]"))
                return 2;	// 2 - ปี เป็นตัวอักษร ไม่ตรง ตามรูปแบบ
            else if(!MM.matches("0[1-9]|1[0-2]"))
                return 3;	// 3 - เดือน ไม่ตรง ตามรูปแบบ
            else if(!DD.matches("0[1-9]|1[0-9]|2[0-9]|3[0-1]"))
                return 4;	// 4 - วัน ไม่ตรง ตามรูปแบบ
            else if(((MM.compareTo("04") == 0) ||
                    (MM.compareTo("06") == 0) ||
                    (MM.compareTo("09") == 0) ||
                    (MM.compareTo("11") == 0))
                    && (Integer.parseInt(DD) > 30))
                return 5;	// 5 - มี31 วัน
            else if((MM.compareTo("02") == 0)
                    &&((Integer.parseInt(YYYY)-543)%4 == 0)
                    && (Integer.parseInt(DD) > 29))
                return 6;	// 6 - มี วันที่30 - 31 เกิน
            else if((MM.compareTo("02") == 0)
                    && ((Integer.parseInt(YYYY)-543)%4 != 0)
                    && (Integer.parseInt(DD) > 28))
                return 7;	// 7 - เดือนกุมภาได้ไม่เกิน28 วัน
        }
        return 0;	// 	0 - วันที่/เดือน/ปี ถูกต้อง
    }

    /**
     * True when the Buddhist-era date Exdate, turned into a Christian-era yyyyMMdd number, is on
     * or before the first eight characters of Ydate. The subtraction happens before the string
     * concatenation: "25670101" gives 2024 and then 20240101. "99999999" gives 94569999, later
     * than any real date, and "00000000" gives -5430000, earlier than any.
     */
    public boolean OverDate(String Exdate, String Ydate)
    {
        String Ed = Ydate.substring(0,8);

        int FullExdate = Integer.parseInt(Integer.parseInt(Exdate.substring(0,4))-543
                +Exdate.substring(4,8));
        if (FullExdate <=Integer.parseInt(Ed))
            return true;
        return false;
    }

    /**
     * Checks the check digit of a 13-digit number. The first twelve digits are weighted 13 down to
     * 2 and summed, and the thirteenth must equal (11 - sum mod 11) mod 10. For "1234567890121"
     * the sum is 352, 352 mod 11 is 0, and (11 - 0) mod 10 is 1, which matches. Anything other
     * than 13 ASCII digits is rejected.
     */
    public boolean CheckID(String IONo)
    {
        int Count = 0;
        if(IONo.length() != 13)
            return false;
        else if(!IONo.matches("[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]"))
            return false;
        else
        {
            for(int i = 0; i < 12; i++)
            {
                Count += Float.parseFloat(IONo.substring(i, (i + 1))) * (13 - i);
            }

            return  ((11 - Count %11) % 10) == Integer.parseInt(IONo.substring(12, 13));
        }
    }

    /**
     * True for any non-empty string; a null argument throws NullPointerException.
     */
    public boolean Checknull(String Word)
    {
        return Word.compareTo("") != 0;
    }

    /**
     * Returns the last device in the USB manager's list whose first interface has the smart-card
     * class, or null. A device without interfaces throws inside the loop and is skipped. With
     * several readers attached, the one returned depends on the map's iteration order.
     */
    public UsbDevice getLastAttachDevice()
    {
        UsbDevice mLastAttachDevice = null;
        for (UsbDevice mDevice : mUsbManager.getDeviceList().values()) {
            try {
                UsbInterface mInterface = mDevice.getInterface(0);
                if (mInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                    mLastAttachDevice = mDevice;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        return mLastAttachDevice;
    }

    /**
     * Prepares the USB reader and returns a status. It gives -2 with no reader attached, 0 without
     * doing anything while onceDeAttach is false, and -1 without USB permission. Otherwise it
     * detaches and re-attaches mCard, stores the reader name and binds. A bind result of -2 gets
     * up to two retries; if they fail, the blocking dialog is shown, the device is remembered and
     * -1 is returned.
     */
    int DoAttachUSB(){
        UsbDevice mDevice = getLastAttachDevice();
        if(mDevice == null){
            onceDeAttach = true;
            return -2;
        }else
        if(!onceDeAttach) return 0;
        if(!mUsbManager.hasPermission(mDevice)) return -1;
        mCard.DeattachDevice();
        mCard.AttachDevice(mUsbManager, mDevice);
        mConfigApp.setUSBName(mCard.getReaderName());
        int ec;
        ec = mNID.BindReader(fileContext, mCard);
        if(ec == -2){
            for(int i=0;i<2;i++){
                // A remembered device returns -2 at once, with no retry and no dialog.
                if (remember == null || !remember.equals(mDevice)){
                    mDLYNID = new DLY_Retry(mMainActivity);
                    // run() is called directly, so the retry finishes on this thread before the
                    // bind is tried again.
                    mDLYNID.run();
                    ec = mNID.BindReader(fileContext, mCard);
                    if(ec == 0) {
                        return ec;
                    }
                }else{
                    return ec;
                }
            }
            // The unregistered-reader dialog is built on the UI thread and can only be closed
            // through its two buttons.
            new BlockingOnUIRunnable(mMainActivity, new BlockingOnUIRunnableListener() {
                public void onRunOnUIThread() {
                    AlertDialog.Builder alertDialog= new AlertDialog.Builder((Activity) mMainActivity);
                    alertDialog.setTitle(mConfigApp.getAppName() + " : พบข้อผิดพลาด");
                    alertDialog.setMessage("เครื่องอ่าน USB นี้ (" + mCard.getReaderName() + ") ยังไม่ได้ลงทะเบียน\n" +
                            "โปรดติดต่อ Example Tech");

                    alertDialog.setNegativeButton("ตกลง", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                public void run() {
                                    ((MainActivity) mMainActivity).setStatusDemo();
                                }
                            });
                            // The negative button switches the screen to the demo card.
                            DoShowDemoCard();
                            dialog.dismiss();
                        }
                    });

                    alertDialog.setPositiveButton("ลองใหม่อีกครั้ง", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                public void run() {
                                   Intent mIntent = new Intent(fileContext, ReaderDiscovery.class);
                                   ((Activity) mMainActivity).startActivity(mIntent);
                                   // After starting ReaderDiscovery, System.exit ends the whole
                                   // process.
                                   System.exit(0);
                                }
                            });
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog aa = alertDialog.create();
                    aa.setCanceledOnTouchOutside(false);
                    aa.setCancelable(false);
                    aa.show();
                }}).startOnUiAndWait();
            // Remembered so that a later call for the same device skips the retries and the
            // dialog.
            remember = mDevice;
            ec = -1;
        }
        return ec;
    }


    /**
     * Binds the reader while flag is false. A bind result of -2 counts one failed attempt and runs
     * a retry, and the attempt that brings count to 2 shows the unregistered-reader dialog. Those
     * attempts return -1, and any call after count has reached 2 returns -2. Other bind results
     * pass through, and flag true returns 1.
     */
    public int DLJWork()
    {
        int ec = 0;
        if(!flag) {
            ec = mNID.BindReader(fileContext, mCard);
            if(ec == -2)
            {
                if(count < 2)
                {
                    count++;
                    mDLYNID =  new DLY_Retry(mMainActivity);
                    mDLYNID.run();
                    if(count >= 2) {
                        new BlockingOnUIRunnable(mMainActivity, new BlockingOnUIRunnableListener() {
                            public void onRunOnUIThread() {
                                AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity).create();
                                alertDialog.setTitle(mConfigApp.getAppName() + " : พบข้อผิดพลาด");
                                alertDialog.setMessage("เครื่องอ่าน USB นี้ (" + mCard.getReaderName() + ") ยังไม่ได้ลงทะเบียน\n" +
                                        "โปรดติดต่อ Example Tech");
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.setCancelable(false);

                                alertDialog.setButton("ตกลง", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int which) {
                                        ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                            public void run() {
                                                ((MainActivity) mMainActivity).setStatusDemo();
                                            }
                                        });
                                        DoShowDemoCard();
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                            }}).startOnUiAndWait();
                    }
                    ec = -1;
                }
            }
            return ec;

        }else return 1;
    }

	/**
	 * Draws the card with BindNID2ImageView and, when AutoSave is true, saves it with the
	 * auto-save options. A null drawing shows a Thai "cannot read card" toast, beeps when sound is
	 * on, and marks no card as shown. A false AutoSave sets readerMain to 0, so the poll loop
	 * skips display timeouts and DoShareNID uses the demo file name.
	 */
	void DoShowNIDCard( boolean AutoSave ) {
		Bitmap NIDCard;

		NIDCard = BindNID2ImageView( AutoSave );

		if ( NIDCard == null ) {
			Toast.makeText(fileContext,"อ่านบัตรไม่ได้", Toast.LENGTH_SHORT).show();

			if(mConfigApp.getSound()){
				final ToneGenerator toneG  = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							toneG.startTone(32);
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}

			mConfigApp.setShowCard( false );

			return;
		}

		if ( AutoSave ) {

			DoSaveNIDFile( mConfigApp.getAutoSaveCard(), mConfigApp.getAutoSavePhoto(), mConfigApp.getAutoSaveText(), mConfigApp.getAutoSaveLastOnly(), mConfigApp.getAutoSaveData(), mConfigApp.getAutoSaveCSV() );
			mConfigApp.setShowCard(true);

		}
		else  {
			mConfigApp.setShowCard( false );
			mConfigApp.setReaderMain( 0 );
		}
	}

	/**
	 * Scales the template to 1271 by 802, makes a mutable copy and, when AutoSave is true, draws
	 * the record from mRawData on it; the result goes into idImgViewNID and becomes
	 * mLastReadCardBmp. With AutoSave false only the blank template is shown. With photos on and
	 * no decoded photo, it resets the display through DoShowNIDCard(false) and returns null.
	 */
	public Bitmap BindNID2ImageView( boolean AutoSave ) {

		int w, h;
		Bitmap mutableBitmap = Bitmap.createScaledBitmap(bMap, 1271,  802, true).copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawARGB(0, 0, 0, 0);
		Paint paint = new Paint();
		paint.setColor(0xFF424242);

		if ( AutoSave ) {

			// The record needs at least 27 fields, a card number of at least 12 characters and a
			// field 26 of at least six characters, or the code below throws.
			String NIDStr[] = mRawData.split("#");

			for (int i = 0 ; i < NIDStr.length; i++) {
				NIDStr[i] = NIDStr[i].trim();
			}

			PID = NIDStr[0];
			// The middle part in field 3 is included only when it is non-empty; fields 1, 2 and 4
			// are always included, separated by single spaces.
			TFullName = NIDStr[1] + " " + NIDStr[2] + " " + NIDStr[4];
			if( NIDStr[3].compareTo( "" ) != 0 )
				TFullName = NIDStr[1] + " " + NIDStr[2] + " " + NIDStr[3] + " " + NIDStr[4];

			EFullName = NIDStr[5] + " " + NIDStr[6] + " " + NIDStr[7] + " " + NIDStr[8];

			EName     = NIDStr[5] + " " + NIDStr[6];
			ELastName = NIDStr[7] + " " + NIDStr[8];

			TBirthDate = Util.BcToThaiFormat(NIDStr[18]);
			EBirthDate = Util.BcToEngFormat(NIDStr[18]);

			String HouseNo = NIDStr[9].trim();
			if( HouseNo.length() > 0 )
				HouseNo = HouseNo + " ";

			String Moo =  NIDStr[10].trim();
			if( Moo.length() > 0 )
				Moo = Moo + " ";

			String Village = NIDStr[11].trim();
			if( Village.length() > 0 )
				Village = Village + " ";

			NIDStr[12].trim();
			// The full Thai words in these address parts are replaced by their short forms to save
			// width.
			String SoiAddr = NIDStr[12].replace("ซอย", "ซ.");

			if( SoiAddr.length() > 0 )
				SoiAddr = SoiAddr + " ";

			NIDStr[13].trim();
			String Road = NIDStr[13].replace("ถนน", "ถ.");
			if( Road.length() > 0 )
				Road = Road + " ";

			NIDStr[14].trim();
			String TambonAddr = NIDStr[14].replace("ตำบล", "ต.");
			if( TambonAddr.length() > 0 )
				TambonAddr = TambonAddr + " ";

			// Addr1, Addr2 and FullAddress are kept as fields; the drawn address is laid out
			// separately below from the single parts.
			Addr1 = HouseNo +  Moo + Village + SoiAddr + Road + TambonAddr;

			String AmphurAddr = NIDStr[15].replace("อำเภอ", "อ.");
			String CityAddr = NIDStr[16].replace("จังหวัด", "จ.");
			Addr2 = AmphurAddr + " " + CityAddr;

			FullAddress = Addr1 + " " + Addr2;

			// All-nines or all-zeros dates show the Thai and English "lifelong" texts instead of a
			// formatted date.
			if ( NIDStr[20].contains("99999999" )|| NIDStr[20].contains("00000000")) {
				TIssueDate = "ตลอดชีพ";
				EIssueDate = "LIFELONG";

			} else {
				TIssueDate = Util.BcToThaiFormat(NIDStr[20]);
				EIssueDate = Util.BcToEngFormat(NIDStr[20]);
			}
			if ( NIDStr[21].contains("99999999") || NIDStr[21].contains("00000000" )) {
				TExpireDate = "ตลอดชีพ";
				EExpireDate = "LIFELONG";
			} else {
				TExpireDate = Util.BcToThaiFormat(NIDStr[21]);
				EExpireDate = Util.BcToEngFormat(NIDStr[21]);
			}

			// CreateDate and CreateTime come from onPreExecute, so the printed read time is the
			// moment the read task started.
			gCreateTime = CreateDate + " " + CreateTime + " น.";
			mConfigApp.setCreateTime(gCreateTime);
			CardCodePID = NIDStr[26];
			CardCodePID = CardCodePID.substring( 0, 4 ) + "-" + CardCodePID.substring( 4 , 6) + "-" + CardCodePID.substring( 6 );

			w=bMap.getWidth();
			h=bMap.getHeight();

			if ( ( mConfigApp.getPhoto() ) && ( !mConfigApp.getMinimize() ) ) {
				if ( PhotoNIDBmp == null ) {

					// Resets the view to the blank template and the age to zero before returning
					// null; the outer DoShowNIDCard then shows its toast.
					DoShowNIDCard( false );

					mMainActivity.runOnUiThread(new Runnable() {
						public void run() {
							((MainActivity)mMainActivity).setAge( 0, 0, 0 );
						}
					});

					return null;

				}
				// The photo is scaled without filtering to 280 by 334 and drawn at (958, 380).
				Bitmap Photo = Bitmap.createScaledBitmap(PhotoNIDBmp, 280, 334, false);
				canvas.drawBitmap(Photo, 958.0f, 380.0f, paint);
			}

			Paint p = new Paint();
			p.setTypeface( Typeface.createFromAsset(fileContext.getAssets(), "fonts/UPCDB.TTF") );
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			p.setTextSize(72);
			canvas.drawText(DTHeader, 220, 74, p);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(DEHeader, 676, 74, p);

			float BoldSize = 51;

			p.setColor(Color.BLACK);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(true);
			canvas.drawText(DPID, 220, 124, p);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			p.setTextSize(BoldSize);
			canvas.drawText(DEPID, 220, 152, p);

			p.setColor(Color.BLACK);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(true);
			canvas.drawText(DTFullName, 130, 236, p);

			p.setColor(Color.BLUE);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(false);
			canvas.drawText(DEName, 400 , 300, p);
			canvas.drawText(DELastName, 400 , 352, p);

			p.setColor(Color.BLACK);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(true);
			canvas.drawText(DTBirthDate, 440, 404, p);

			p.setColor(Color.BLUE);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(false);
			canvas.drawText(DEBirthDate, 440, 456, p);

			p.setColor(Color.BLACK);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(true);
			canvas.drawText(DFullAddress, 130, 540, p);

			float DateLabelSize = 45;

			p.setColor(Color.BLACK);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(true);
			canvas.drawText(DTIssueDate, 130, 662, p);

			p.setColor(Color.BLUE);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(false);
			canvas.drawText(DEIssueDate, 130, 742,p);


			p.setColor(Color.BLACK);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(true);
			canvas.drawText(DTExpireDate, 696, 662, p);

			p.setColor(Color.BLUE);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(false);
			canvas.drawText(DEExpireDate, 696, 742,p);


			p.setColor(Color.BLUE);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(false);
			canvas.drawText(DCreateDate, 420, 706, p);

			p.setColor(Color.BLACK);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(false);
			canvas.drawText(DWebsite, 400, 742, p);


			p.setColor(Color.BLACK);
			p.setTextSize(42);
			canvas.drawText( DFooter + app_ver, 130, 788, p);



			// End Label

			float PIDSize = 90;

			p.setColor(Color.BLACK);
			p.setTextSize(PIDSize);
			p.setFakeBoldText(true);
			// Card number grouped 1-4-5-2-rest at 90 px.
			canvas.drawText(PID.substring(0, 1) + " " + PID.substring(1, 5) + " " + PID.substring(5, 10) + " " + PID.substring(10, 12) + " " + PID.substring(12), 570
					, 148, p);

			p.setTextSize(PIDSize);
			// A Thai name wider than 800 px at 90 px is shrunk one size step at a time until it
			// fits.
			if( p.measureText( TFullName ) > 800 ) {
				float MaxTextSize = determineMaxTextSize(TFullName, 800, p);
				p.setTextSize(MaxTextSize);
			}
			canvas.drawText(TFullName, 380, 236, p);

			float ValueSize = 60;
			p.setTextSize(ValueSize);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);


			// When the last-name line is wider than 600 px at 60 px, part 7 moves up to the name
			// line. If that name line then exceeds 650 px, part 7 goes back as its first letter
			// plus ". " before part 8; an empty part 7 throws at that step.
			if( p.measureText( ELastName ) > 600 ) {
				EName = NIDStr[5] + " " + NIDStr[6] + " " + NIDStr[7];
				ELastName = NIDStr[8];

				if( p.measureText( EName ) > 650 ) {
					EName = NIDStr[5] + " " + NIDStr[6];
					ELastName = NIDStr[7].substring( 0,1) + ". " + NIDStr[8];
				}

			}
			canvas.drawText(EName, 510 , 300, p);

			canvas.drawText(ELastName, 570 , 352, p);


			p.setTextSize(ValueSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(TBirthDate, 560 , 404, p);

			p.setTextSize(ValueSize);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EBirthDate, 648 , 456, p);

			p.setTextSize(ValueSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);

			// Split the address over two lines and shrink the font until the second line fits
			float MaxTextAddrSize = 800;
			String RecDisplay="", TempString="";

			// Each pass puts parts on the first line while it stays under 680 px. The first part
			// that does not fit goes to the second line with every later part. The font then
			// shrinks by one while the second line is wider than 725 px. The first part always
			// starts the first line.
			while ( MaxTextAddrSize > 725 ) {

				String Addr[] = new String[8];

				Addr[0] = HouseNo;
				Addr[1] = Moo;
				Addr[2] = Village;
				Addr[3] = SoiAddr; //ซอย
				Addr[4] = Road;
				Addr[5] = TambonAddr; // ตำบล
				Addr[6] = AmphurAddr + " ";
				Addr[7] = CityAddr + " ";

				RecDisplay = Addr[0];
				TempString = "";

				for ( int iRec = 0 ; iRec < 8 ; iRec++ ) {

					if ( determineMaxText(RecDisplay + Addr[iRec], p) < 680 ) {
						if (iRec != 0)
							RecDisplay += Addr[iRec];
					} else {
						for ( int i = iRec ; i < 8 ; i++ ) {
							TempString += Addr[i];
						}
						break;
					}

				}

				MaxTextAddrSize = determineMaxText(TempString, p);

				if ( MaxTextAddrSize > 725 ) {
					ValueSize -= 1;
					p.setTextSize(ValueSize);
					MaxTextAddrSize = determineMaxText(TempString, p);
				}
			}

			canvas.drawText(RecDisplay, 220, 540, p);
			canvas.drawText(TempString, 130, 586, p);


			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			canvas.drawText(TIssueDate, 130, 626, p);

			p.setTextSize(BoldSize);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EIssueDate, 130, 706,p);

			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(TExpireDate, 696, 626,p);

			p.setTextSize(BoldSize);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EExpireDate, 696, 706,p);


			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(false);
			canvas.drawText(CreateDate, 436, 626, p);

			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(false);
			canvas.drawText( CreateTime + " น.", 450, 666, p);

			// With photos off, the text "Photo not set" takes the place of the photo.
			if ( !mConfigApp.getPhoto() ) {
				p.setTextSize(BoldSize);
				p.setColor( fileContext.getResources().getColor(R.color.Blue) );
				p.setFakeBoldText(false);
				canvas.drawText( "Photo not set", 1005, 420, p);
			}


			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(CardCodePID, 976, 754, p);

		}  // If AutoSave

		// Both branches end here, so even the blank template becomes mLastReadCardBmp, the image
		// that is later saved or shared.
		mImgBgview = mMainActivity.findViewById(R.id.idImgViewNID);
		mImgBgview.setImageBitmap(mutableBitmap);
		mLastReadCardBmp = mutableBitmap;

		return mutableBitmap;
	}

    /**
     * Same layout as the other overload, but drawn from the given record and photo instead of
     * mRawData and PhotoNIDBmp, with the read date and time set to now. DoShowDemoCard calls it
     * with the demo record and an asset photo. A null photo resets the display and returns null,
     * and show_flag false shows the blank template.
     */
    public Bitmap BindNID2ImageView(boolean show_flag, String mdata, Bitmap idCardBmp) {

        Canvas canvas;
        Paint paint;
        int ImgWidth = 1271;
        int ImgHeight = 802;


        Bitmap bmp = Bitmap.createScaledBitmap(bMap, ImgWidth, ImgHeight, true).copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bmp);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        paint = new Paint();
        paint.setColor(0xff424242);
        if( show_flag )
        {
            String kSplit = "#";
            String[] data = mdata.split(kSplit);
            for (int i = 0; i < data.length; i++) {
                data[i] = data[i].trim();
            }
            PID = data[0];
            TFullName = data[1]+" "+data[2]+" "+data[4];
            if(data[3].compareTo("")!=0)
                TFullName = data[1]+" "+data[2]+" "+data[3]+" "+data[4];
            EFullName = data[5]+" "+data[6]+" "+data[7]+" "+data[8];
            EName = data[5]+" "+data[6];
            ELastName = data[7]+" "+data[8];
            TBirthDate = Util.BcToThaiFormat(data[18]);
            EBirthDate = Util.BcToEngFormat(data[18]);
            String addr_pt1 = data[9].trim();
            if (addr_pt1.length() > 0){
                addr_pt1 += " ";
            }
            String addr_pt2 = data[10].trim();
            if (addr_pt2.length() > 0){
                addr_pt2 += " ";
            }
            String addr_pt3 = data[11].trim();
            if (addr_pt3.length() > 0){
                addr_pt3 += " ";
            }
            String addr_pt4 = data[12].trim();
            addr_pt4 = data[12].replace("ซอย", "ซ.");
            if (addr_pt4.length() > 0){
                addr_pt4 += " ";
            }
            String addr_pt5 = data[13].trim();
            addr_pt5 = data[13].replace("ถนน", "ถ.");
            if (addr_pt5.length() > 0){
                addr_pt5 += " ";
            }
            String addr_pt6 = data[14].trim();
            addr_pt6 = data[14].replace("ตำบล", "ต.");
            if (addr_pt6.length() > 0){
                addr_pt6 += " ";
            }
            Addr1 = addr_pt1 + addr_pt2 + addr_pt3 + addr_pt4 + addr_pt5 + addr_pt6;
            String addr_pt7 = data[15].trim();
            addr_pt7 = data[15].replace("อำเภอ", "อ.");
            String addr_pt8 = data[16].trim();
            addr_pt8 = data[16].replace("จังหวัด", "จ.");
            Addr2 = addr_pt7+" "+addr_pt8;
            FullAddress = Addr1+" "+Addr2;

            if ((data[20].contains("99999999")) || (data[20].contains("00000000"))) {
                TIssueDate = "ตลอดชีพ";
                EIssueDate = "LIFELONG";
            } else {
                TIssueDate = Util.BcToThaiFormat(data[20]);
                EIssueDate = Util.BcToEngFormat(data[20]);
            }

            if ((data[21].contains("99999999")) || (data[21].contains("00000000"))) {
                TExpireDate = "ตลอดชีพ";
                EExpireDate = "LIFELONG";
            } else {
                TExpireDate = Util.BcToThaiFormat(data[21]);
                EExpireDate = Util.BcToEngFormat(data[21]);
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            CreateDate = dateFormat.format(cal.getTime());
            // The year gets 543 added for the Thai date, so 2024 becomes 2567 before formatting.
            CreateDate = (Integer.parseInt(CreateDate.substring(0,4))+543)+CreateDate.substring(4, 8);
            CreateDate = Util.BcToThaiFormat(CreateDate);
            dateFormat = new SimpleDateFormat("HH:mm:ss");
            CreateTime = dateFormat.format(cal.getTime());
            gCreateTime = CreateDate + " " + CreateTime + " น.";
            mConfigApp.setCreateTime(gCreateTime);
            CardCodePID = data[26];
            CardCodePID = CardCodePID.substring(0, 4)+"-"+CardCodePID.substring(4, 6)+"-"+CardCodePID.substring(6);
            if (idCardBmp == null) {
                DoShowNIDCard(false);
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ((MainActivity) mMainActivity).setAge(0,0,0);
                    }
                });
                return null;
            }
            int width = idCardBmp.getWidth();
            int height = idCardBmp.getHeight();

            // Identity Picture Resize
            int ImgIDWidth  = 280;
            int ImgIDHeight  = 334;
            Bitmap pIdCardBmp = Bitmap.createScaledBitmap(idCardBmp, ImgIDWidth, ImgIDHeight, false);
            canvas.drawBitmap(pIdCardBmp, 958, 380, paint);

            float fontSize = 51;
            float addrTextSize = 60;
            Typeface Thai_Font_Type;
            Thai_Font_Type = Typeface.createFromAsset(fileContext.getAssets(),"fonts/UPCDB.TTF");
            paint.setTypeface(Thai_Font_Type);

            //head_line1 Thai
            paint.setFakeBoldText(true);
            paint.setTextSize(72);
            paint.setColor(Color.BLACK);
            canvas.drawText(DTHeader, 220, 74, paint);
            //title1 English
            paint.setFakeBoldText(false);
            paint.setTextSize(72);
            paint.setColor(Color.BLUE);
            canvas.drawText(DEHeader, 676, 74, paint);

            //head_line2 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            paint.setFakeBoldText(true);
            canvas.drawText(DPID, 220, 124, paint);
            //head_line2 Eng
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            paint.setTextSize(fontSize);
            canvas.drawText(DEPID, 220, 152, paint);

            //detial_line1 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            paint.setFakeBoldText(true);
            canvas.drawText(DTFullName, 130, 236, paint);
            //detial_line2 Eng
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            canvas.drawText(DEName, 400, 300, paint);
            canvas.drawText(DELastName, 400, 352, paint);

            //detial_line2 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            paint.setFakeBoldText(true);
            canvas.drawText(DTBirthDate, 440, 404, paint);
            //detial_line2 Eng
            paint.setColor(Color.BLUE);
            paint.setTextSize(fontSize);
            paint.setFakeBoldText(false);
            canvas.drawText(DEBirthDate, 440, 456, paint);

            //detial_line6 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            paint.setFakeBoldText(true);
            canvas.drawText(DFullAddress, 130, 540, paint);

            //detial_line7_case1 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(45);
            paint.setFakeBoldText(true);
            canvas.drawText(DTIssueDate, 130, 662, paint);

            //detial_line7_case1 Eng
            paint.setColor(Color.BLUE);
            paint.setTextSize(45);
            paint.setFakeBoldText(false);
            canvas.drawText(DEIssueDate, 130, 742, paint);

            //detial_line7_case2 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(45);
            paint.setFakeBoldText(true);
            canvas.drawText(DTExpireDate, 696, 662, paint);

            //detial_line7_case2 Eng
            paint.setColor(Color.BLUE);
            paint.setTextSize(45);
            paint.setFakeBoldText(false);
            canvas.drawText(DEExpireDate, 696, 742, paint);

            //detial_line7_case3 Thai
            paint.setColor(Color.BLUE);
            paint.setTextSize(45);
            paint.setFakeBoldText(false);
            canvas.drawText(DCreateDate, 420, 706, paint);

            //website
            paint.setColor(Color.BLACK);
            paint.setTextSize(45);
            paint.setFakeBoldText(false);
            canvas.drawText(DWebsite, 400, 742, paint);

            paint.setColor(Color.BLACK);
            paint.setTextSize(42);
            canvas.drawText(DFooter+app_ver, 130, 788, paint);

            //detial_ID_number Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(90);
            paint.setFakeBoldText(true);
            canvas.drawText(PID.substring(0, 1) + " " + PID.substring(1, 5) + " " + PID.substring(5, 10) + " " + PID.substring(10, 12) + " " + PID.substring(12), 570, 148, paint);
            //detial_line3 Thai
            paint.setTextSize(90);
            if (paint.measureText(TFullName) > 800) {
                paint.setTextSize(determineMaxTextSize(TFullName, 800, paint));
            }
            canvas.drawText(TFullName, 380, 236, paint);
            paint.setTextSize(60);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            String[] temp_FullEname = data;

            // Move words from the last name line to the name line when the last name is too wide
            if ( paint.measureText(ELastName) > 600 ) {
                EName = temp_FullEname[5]+" "+temp_FullEname[6] + " "+temp_FullEname[7];
                ELastName = temp_FullEname[8];
                if (paint.measureText(EName) > 650) {
                    EName = temp_FullEname[5]+" "+temp_FullEname[6];
                    ELastName = temp_FullEname[7].substring(0, 1)+". "+temp_FullEname[8];
                }
            }

            canvas.drawText(EName, 510, 300, paint);
            canvas.drawText(ELastName, 570, 352, paint);

            //detial_line5 Thai
            paint.setTextSize(60);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            canvas.drawText(TBirthDate, 560, 404, paint);

            //detial_line5 Eng
            paint.setTextSize(60);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            canvas.drawText(EBirthDate, 648, 456, paint);

            //detial_line6 Thai
            paint.setTextSize(60);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            String Mixword = "";
            String line3 = "";
            float cTxtwidth = 800;
            // The last two parts get a trailing space here, as the others got one when they were
            // non-empty.
            String[] temp_FullAddr = {addr_pt1, addr_pt2, addr_pt3, addr_pt4, addr_pt5, addr_pt6, addr_pt7+" ", addr_pt8+" "};
            // Split the address into two lines, shrinking the text until the second line fits
            while (cTxtwidth > 725) {
                Mixword = temp_FullAddr[0];
                line3 = "";

                for (int i = 0; i < temp_FullAddr.length; i++) {
                    float wordtotal = determineMaxText(Mixword+temp_FullAddr[i], paint);
                    if (wordtotal < 680) {
                        if (i != 0) {
                            Mixword = Mixword+temp_FullAddr[i];
                        }
                    } else {
                        line3 = "";
                        for (int j = i; j < temp_FullAddr.length ; j++) {
                            line3 += temp_FullAddr[j];
                        }
                        break;
                    }
                }

                cTxtwidth = determineMaxText(line3, paint);
                if (cTxtwidth > 725) {
                    addrTextSize -= 1;
                    paint.setTextSize(addrTextSize);
                    cTxtwidth = determineMaxText(line3, paint);
                }
            }

            //detial_line6 address lines
            canvas.drawText(Mixword, 220, 540, paint);
            canvas.drawText(line3, 130, 586, paint);

            //detial_line7_case1 Thai
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLACK);
            canvas.drawText(TIssueDate, 130, 626, paint);
            //detial_line7_case1 Eng
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            canvas.drawText(EIssueDate, 130, 706, paint);

            //detial_line7_case2 Thai
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            canvas.drawText(TExpireDate, 696, 626, paint);
            //detial_line7_case2 Eng
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            canvas.drawText(EExpireDate, 696, 706, paint);
            //detial_line7_case3 read date
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            canvas.drawText(CreateDate, 436, 626, paint);
            //detial_line7_case3 read time
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            canvas.drawText(CreateTime + " น.", 450, 666, paint);

            //detial_line7_case3_1 card code
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            canvas.drawText(CardCodePID, 976, 754, paint);

        }

        mImgBgview = mMainActivity.findViewById(R.id.idImgViewNID);
        mImgBgview.setImageBitmap(bmp);
        mLastReadCardBmp = bmp;
        return bmp;
    }

    /**
     * Width of the text in pixels at the paint's current size and typeface.
     */
    private float determineMaxText(String text, Paint paint) {
        return paint.measureText(text);
    }



    /**
     * Lowers the paint's size one step at a time, at least once, until the text fits desiredWidth,
     * and leaves the paint at that size. Width grows roughly in proportion to size, so a name 880
     * px wide at 90 fits at about 81 (880 × 81 / 90 = 792).
     */
    private float determineMaxTextSize(String text, float desiredWidth, Paint paint) {
        float textSize = paint.getTextSize();

        do {
            textSize--;
            paint.setTextSize(textSize);
        } while (paint.measureText(text) > desiredWidth);

        return textSize;
    }

    /**
     * Writes the last card image as a quality-40 JPEG and opens a share chooser for it. The file
     * is Demo_Card.jpg while readerMain is 0; otherwise it is "<name>_Card.jpg" with the name
     * chosen by getrg_NIDName, and an unknown option gives just "_Card.jpg". Nothing is shared
     * when no image exists, when the card number is "unknown", or when the file was not written.
     */
    public void DoShareNID() {
        if (mLastReadCardBmp == null) return;
        String strFilePath;
        //Preparing share intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("image/jpeg");
        if( mConfigApp.getReaderMain() == 0)  //Reader Demo
        {
            strFilePath = mConfigApp.getNIDReaderFolder() + "/"  + "Demo_Card.jpg";
        }
        else    //Reader Card READER
        {
            if (mLastReadCardBmp == null) return;
            if (mLastReadPID.contains("unknown")) return;

            String fName;
            switch (mConfigApp.getrg_NIDName()) {
                case 0:
                    fName = mLastReadPID;
                    break;
                case 1:
                    fName = mLastReadNameth;
                    break;
                case 2:
                    fName = mlastReadNameEn;
                    break;
                case 3:
                    fName = mlastReadLastNameEn;
                    break;
                case 4:
                    fName = mConfigApp.getAppName();
                    break;
                default:
                    fName = "";
                    break;
            }
            strFilePath = mConfigApp.getNIDReaderFolder() + "/"  + fName + "_Card.jpg";

        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mLastReadCardBmp.compress(Bitmap.CompressFormat.JPEG, 40, stream);
        byte[] byteArray = stream.toByteArray();
        Util.writeFile(byteArray,strFilePath);

        //Create the attachment
        File imageFileLR = new File(strFilePath);
        if(!imageFileLR.exists()) return;

        // The authority string must match a FileProvider declared in the app manifest, or
        // getUriForFile throws IllegalArgumentException.
        Uri uriLR = FileProvider.getUriForFile( fileContext,
                "rd.AThaiID.provider", imageFileLR);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uriLR);


        //Show the share chooser
        mMainActivity.startActivityForResult(Intent.createChooser(emailIntent, "ส่งรูปภาพบัตรโดยใช้:"),
                3);
    }



    /**
     * Shows the stored last-read card: the saved image scaled to the template size, unfiltered for
     * display and filtered for sharing and saving, plus the saved text turned back into a record
     * by getFormatDataSaveFile. Without the image file it shows the demo card instead. The
     * "lastcard" marker keeps the poll loop's removal handling from clearing it.
     */
    public void DoShowLastReadNID() {
        if (mLastReadCardBmp == null) return;
        String strFilePath = mConfigApp.getNIDReaderFolder() + "/"  + mConfigApp.getLastReadCardImgFileName();
        File f = new File(strFilePath);
        if (!f.exists()){
            DoShowDemoCard();
        }
        else
        {
            byte[] byteArray = Util.readFile(strFilePath);
            // A null read ends here; bytes that do not decode make createScaledBitmap throw.
            if (byteArray == null) return;
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

            mImgBgview = mMainActivity.findViewById(R.id.idImgViewNID);
            Bitmap lbmp1 = Bitmap.createScaledBitmap(bmp, bMap.getWidth(), bMap.getHeight(), false);
            Bitmap lbmp2 = Bitmap.createScaledBitmap(bmp, bMap.getWidth(), bMap.getHeight(), true);
            mImgBgview.setImageBitmap(lbmp1);
            mLastReadCardBmp = lbmp2;

            mLastReadPID = "unknown";
            mRawData = Util.ReadTextFile(mConfigApp.getNIDReaderFolder()+"/"+mConfigApp.getLastReadCardTextFileName());
            mConfigApp.setRawData(mRawData);
            // An empty text file falls back to the placeholder record.
            if(mRawData.isEmpty()) mRawData = mDefaultRawData;
            mConfigApp.setRawData(mRawData);
            String[] data = mRawData.split("#");
            // split gives an empty array only when the text consists of '#' characters alone. Any
            // other text is reformatted, and text with too few fields throws in
            // getFormatDataSaveFile.
            if (data.length > 0){
                mLastReadPID = "lastcard";
                mRawData = getFormatDataSaveFile(mRawData);
                mConfigApp.setRawData(mRawData);
            }
        }
    }

	/**
	 * Show Demo Card
	 */
	public void DoShowDemoCard() {

		// Returns until some card image exists. After that it draws the ConfigApp dummy record
		// with the LastCard.jpg asset photo, marks it as "lastcard" and computes the age on the UI
		// thread.
		if (mLastReadCardBmp == null) {
			return;
		}

		mConfigApp.setShowCard(true);

		final String data = mConfigApp.getDummy();
		mConfigApp.setRawData(data);
		BindNID2ImageView(true, data, getBitmapFromAsset(mMainActivity, "LastCard.jpg"));

		mLastReadPID = "unknown";
		mRawData = data;

		final String[] pref = data.split("#");

		if (pref.length > 0) {
			mLastReadPID = "lastcard";
		}

		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {

				long startTime = System.currentTimeMillis();
				today = Calendar.getInstance();
				today.setTimeInMillis(startTime);
				int age_yy = 0;
				int age_mm = 0;
				int age_dd = 0;
				
				// Replace unknown (00) birth month and day with defaults
				if(Integer.parseInt(pref[18].substring(0,4)) <= 2483) {
					if (pref[18].substring(4,6).compareTo("00") == 0) {
						pref[18] = pref[18].substring(0,4) + "04" + pref[18].substring(6,8);
					}
					if (pref[18].substring(6,8).compareTo("00") == 0) {
						pref[18] = pref[18].substring(0,4) + pref[18].substring(4,6) + "01";
					}
				} else {
					if (pref[18].substring(4,6).compareTo("00") == 0) {
						pref[18] = pref[18].substring(0,4) + "01" + pref[18].substring(6,8);
					}
					if (pref[18].substring(6,8).compareTo("00") == 0) {
						pref[18] = pref[18].substring(0,4) + pref[18].substring(4,6) + "01";
					}
				}

				String byear = pref[18].substring(0, 4);
				String bmonth = pref[18].substring(4, 6);
				String bday = pref[18].substring(6, 8);

				int[] Age = new int[3];

				// Invalid dates show age zero; CalculateAge is called only for dates that pass,
				// because its Calendar would roll an impossible day into the next month.
				if(CheckDate(pref[18]) == 0){
					
					Age = CalculateAge(bday, bmonth, byear, today);
				} else {
					
					Age[0] = 0;
					Age[1] = 0;
					Age[2] = 0;
				}
				age_yy = Age[0];
				age_mm = Age[1];
				age_dd = Age[2];
				
				((MainActivity) mMainActivity).setAge(age_yy, age_mm, age_dd);
			}
		});
	}


	/**
	 * Returns null when the asset is missing or does not decode.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) {
		AssetManager assetManager = context.getAssets();
		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (IOException e) {
			// ignored, returns null
		}

		return bitmap;
	}

	/**
	 * Save Last Read To File
	 */
	public void DoSaveNIDLastRead() {
		// Saves the current card image at quality 100 under the last-read image name and writes
		// getNIDDataSaveFile's line to the last-read text file; DoShowLastReadNID loads both back.
		// Exceptions, such as a null ReadTime, are printed and end the save.
		if (mLastReadCardBmp == null) {
			return;
		}

		try {
			String s_path = mConfigApp.getNIDReaderFolder() + "/" + mConfigApp.getLastReadCardImgFileName();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			mLastReadCardBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] buffer = bos.toByteArray();
			Util.writeFile(buffer, s_path);
			bos.close();

			s_path = mConfigApp.getNIDReaderFolder() + "/" + mConfigApp.getLastReadCardTextFileName();
			Util.WriteTextFiles(s_path, getNIDDataSaveFile(s_path), true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current image as Demo.jpgx at quality 40; a write result of 1 opens dialogFull.
	 */
	public void DoSaveDemoFile() {

		try {
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			String s_path2 = mConfigApp.getSaveDataFolder() + "/Demo.jpgx";
			bos2.close();

			bos2 = new ByteArrayOutputStream();
			mLastReadCardBmp.compress(Bitmap.CompressFormat.JPEG, 40, bos2);
			if (Util.writeFile(bos2.toByteArray(), s_path2) == 1) {
				dialogFull();
				bos2.close();
			} else {
				bos2.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the last read in this order: card image, photo, data text, CSV row, raw text. A write
	 * that returns 1 shows dialogFull and skips the remaining steps; the result of the CSV append
	 * is not checked. Nothing is saved without an image or when the card number contains
	 * "unknown". Custom naming uses only the name chosen by getrg_NIDName. Otherwise
	 * Util.genTimeName(ReadTime) is added after the name, and in the card image name after
	 * "_Card".
	 */
	public void DoSaveNIDFile(boolean card,
			boolean pic,
			boolean txt,
			boolean customeFileName,
			boolean raw,
			boolean csv) {

		ConfigApp obj = ConfigApp.getConfigApp();

		if (mLastReadCardBmp == null) {
			return;
		}

		try {

			if (mLastReadPID.contains("unknown")) {
				return;
			}

			String fileName = "";
			String custName = "";
			String nameFile = "";
			// Example with option 0, custom naming and number "1234567890121": the files are
			// "1234567890121_Card.jpg", "1234567890121.jpg" and "1234567890121_Data.txt".
			if (customeFileName) {
				// CUSTOM FILE NAME
				switch (obj.getrg_NIDName()) {
				case 1:
					nameFile = mLastReadNameth;
					break;
				case 2:
					nameFile = mlastReadNameEn;
					break;
				case 3:
					nameFile = mlastReadLastNameEn;
					break;
				case 4:
					nameFile = mConfigApp.getAppName();
					break;
				case 0:
					nameFile = mLastReadPID;
					break;

				default:
					break;
				}
				fileName = nameFile;
			} else {
				// DEFAULT FILE NAME
				custName = Util.genTimeName(ReadTime);

				// an unknown naming option leaves the file name empty
				switch (obj.getrg_NIDName()) {
				case 1:
					nameFile = mLastReadNameth;
					fileName = nameFile + custName;
					break;
				case 2:
					nameFile = mlastReadNameEn;
					fileName = nameFile + custName;
					break;
				case 3:
					nameFile = mlastReadLastNameEn;
					fileName = nameFile + custName;
					break;
				case 4:
					nameFile = mConfigApp.getAppName();
					fileName = nameFile + custName;
					break;
				case 0:
					nameFile = mLastReadPID;
					fileName = nameFile + custName;
					break;
				default:
					break;
				}
			}

			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			if (card) {

				String path = "";

				if (customeFileName) {
					path = mConfigApp.getSaveDataFolder() + "/" + fileName + "_Card.jpg";
				} else {
					switch (obj.getrg_NIDName()) {
					case 1:
						nameFile = mLastReadNameth;
						break;
					case 2:
						nameFile = mlastReadNameEn;
						break;
					case 3:
						nameFile = mlastReadLastNameEn;
						break;
					case 4:
						nameFile = mConfigApp.getAppName();
						break;
					case 0:
						nameFile = mLastReadPID;
						break;
					default:
						break;
					}
					path = mConfigApp.getSaveDataFolder() + "/" + nameFile + "_Card" + custName + ".jpg";
				}
				bos2 = new ByteArrayOutputStream();
				// The image is drawn over white, so transparent areas come out white in the JPEG.
				Bitmap bmOverlay = Bitmap.createBitmap(mLastReadCardBmp.getWidth(), mLastReadCardBmp.getHeight(), mLastReadCardBmp.getConfig());
				bmOverlay.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(bmOverlay);
				canvas.drawBitmap(mLastReadCardBmp, 0, 0, null);
				bmOverlay.compress(Bitmap.CompressFormat.JPEG, 40, bos2);

				// Write Image File
				if (Util.writeFile(bos2.toByteArray(), path) == 1) {
					dialogFull();
					bos2.close();
					return;
				} else {
					bos2.close();
				}
			}

			// Save Image
			if (pic && mConfigApp.getPhoto()) {
				if (!mConfigApp.getMinimize()) {
					bos2 = new ByteArrayOutputStream();
					// bPic holds the card's photo bytes as read and is saved without re-encoding;
					// getNIDDataSaveFile's photo link points at this same name.
					byte[] buff = bPic;
					String path = mConfigApp.getSaveDataFolder() + "/" + fileName + ".jpg";

					// Write Image File
					if (Util.writeFile(buff, path) == 1) {
						dialogFull();
						bos2.close();
						return;
					} else {
						bos2.close();
					}
				}

			}

			if (txt) {
				// This path also feeds getNIDDataSaveFile, which derives the photo name by
				// dropping the nine characters of "_Data.txt".
				String s_path = mConfigApp.getSaveDataFolder() + "/" + fileName + "_Data" + ".txt";
				if (Util.WriteTextFiles(s_path, getNIDDataSaveFile(s_path), true) == 1) {
					dialogFull();
					bos2.close();
					return;
				}
			}

			// The CSV row is appended when CSV saving is on, whatever the txt flag is.
			String s_path = mConfigApp.getSaveDataFolder() + "/" + fileName + "_Data" + ".txt";
			String DataCSV = getNIDDataSaveCSV(s_path);
			if (csv)
				Util.appendLog(mConfigApp.getHeadCSV(), DataCSV, mConfigApp);

			if (raw) {
				String str;
				// Ten empty extra values for Util.DataText.
				String[] sList = new String[] { "", "", "", "", "", "", "", "", "", "" };
				if (customeFileName) {
					str = mConfigApp.getSaveDataFolder() + "/" + fileName + ".txt";
				} else {
					str = mConfigApp.getSaveDataFolder() + "/" + nameFile + custName + ".txt";
				}
				
				String data = mRawData;
				if (Util.WriteTextFiles(str, Util.DataText(data, sList), true) == 1) {
					dialogFull();
					bos2.close();
					return;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the app-private configs.txt with data; write errors are ignored.
	 */
	private void writeToFile(String data) {

		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileContext.getApplicationContext().openFileOutput("configs.txt", Context.MODE_PRIVATE));

			outputStreamWriter.write(data);
			outputStreamWriter.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads configs.txt and joins its lines without separators; returns an empty string when the
	 * file is missing or unreadable.
	 */
	private String readFromFile() {

		String ret = "";
		try {
			InputStream inputStream = fileContext.getApplicationContext().openFileInput("configs.txt");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				return stringBuilder.toString();
			}
		} catch (IOException e) {
		}
		return ret;
	}

	/**
	 * Age as {years, months, days} from a Buddhist-era birth date, given as strings, to today. The
	 * count starts from the day before the birth day, as in getAge. With today 2024-03-14 and
	 * birth 15 March 2543 the result is {24, 0, 0}; with today 2024-03-20 it is {24, 0, 6}. The
	 * date must pass CheckDate first.
	 */
	public int[] CalculateAge(String inputDay, String inputMonth, String inputYear, Calendar today) {

		int byear;
		int bday = Integer.parseInt(inputDay);
		int bmonth = Integer.parseInt(inputMonth) - 1;

		// Buddhist Era year to Gregorian year
		if ((Integer.parseInt(inputYear) < 2483) && (Integer.parseInt(inputMonth) < 04)) {
			// Example: year "2480" with month "02" takes this branch and gives 2480-542 = 1938;
			// year "2543" takes the other branch and gives 2000.
			byear = Integer.parseInt(inputYear) - 542;
		} else {
			byear = Integer.parseInt(inputYear) - 543;
		}

		Calendar birth = Calendar.getInstance();
		birth.set(Calendar.YEAR, byear);
		birth.set(Calendar.MONTH, bmonth);
		birth.set(Calendar.DATE, bday);
		int age_yy = 0;
		int age_mm = 0;
		int age_dd = 0;
		int year1 = today.get(Calendar.YEAR);
		int year2 = byear;
		age_yy = year1 - year2;
		int month1 = today.get(Calendar.MONTH) + 1;
		int month2 = birth.get(Calendar.MONTH) + 1;
		age_mm = month1 - month2;
		if (age_mm < 0) {
			age_yy = age_yy - 1;
			
			month1 = month1 + 12;
			
			age_mm = month1 - month2;
			
			// Trace for today 2024-03-10 and birth 20 May 2000: years 24, months 3-5 = -2, so
			// years become 23 and months 15-5 = 10; day 10 is before 19, which lowers the months
			// to 9.
			if (today.get(Calendar.DATE) < birth.get(Calendar.DATE) - 1) {
				age_mm = age_mm - 1;
			}
		} else if (age_mm == 0 && today.get(Calendar.DATE) < birth.get(Calendar.DATE) - 1) {
			age_yy = age_yy - 1;
			age_mm = age_mm + 11;
			
		} else if (today.get(Calendar.DATE) < birth.get(Calendar.DATE) - 1) {
			age_mm = age_mm - 1;
		}
		int date1 = (today.get(Calendar.DATE));	
		int date2 = (birth.get(Calendar.DATE) - 1);
		if (date1 > date2) {
			age_dd = today.get(Calendar.DATE) - birth.get(Calendar.DATE);
		} else if (today.get(Calendar.DATE) < birth.get(Calendar.DATE) - 1) {
			// Continuing that trace, day 10 plus the days after the 20th in the previous month
			// (February 2024 has 29) gives 9+10 = 19, and then 20 after the final +1, so the
			// result is {23, 9, 20}. This branch moves the passed Calendar back one month, and the
			// caller sees that change.
			age_dd = today.get(Calendar.DATE);
			today.add(Calendar.MONTH, -1);
			if (today.getActualMaximum(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DATE)) {
				age_dd = age_dd - 1;
			} else {
				age_dd = (today.getActualMaximum(Calendar.DAY_OF_MONTH) - birth.get(Calendar.DATE)) + age_dd;
			}
		} else {
			// Today is exactly the day before the birth day, so the day count ends at zero after
			// the +1, and 12 months roll into a year.
			age_dd = -1;
			if (age_mm == 12) {
				age_yy = age_yy + 1;
				age_mm = 0;
			}
		}

		age_dd = age_dd + 1;
		
		// A day count equal to the length of today's month becomes one more whole month.
		if (age_dd == today.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			age_mm = age_mm + 1;
			if (age_mm == 12) {
				age_yy = age_yy + 1;
				age_mm = 0;
			}
			age_dd = 0;
		}

		int[] Age = new int[3];
		Age[0] = age_yy;
		Age[1] = age_mm;
		Age[2] = age_dd;
		return Age;
	}
	
	/**
	 * Starts a read task directly, without the attach, connect and same-card checks of the poll
	 * loop.
	 */
	public void test() {

		// Thread
		mReadNIDProgressBarHandler.post(new Runnable() {
			public void run() {
				new performBackgroundTask().execute();
			}
		});
	}

	/**
	 * Non-cancelable storage warning shown after a write returns 1; DoSaveNIDFile reaches it on
	 * the main thread through onPostExecute.
	 */
	public void dialogFull() {
		// Dialog

		final AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity).create();
		alertDialog.setTitle(mConfigApp.getAppName() + " : " + "หน่วยความจำเต็ม");
		alertDialog.setMessage("โปรดตรวจสอบพื้นที่หน่วยความจำ");
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.setButton("ตกลง", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	public void setstopRead(boolean stopRead) {
		if (stopRead) {
			Log.d("Main", "stopRead = true");
		} else {
			Log.d("Main", "stopRead = false");
		}
		this.stopRead = stopRead;
	}

	/**
	 * Caches typefaces by asset path under a lock on the cache. A failed load returns null and is
	 * not cached, so the next call tries again.
	 */
	public static class Typefaces {
		private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

		public static Typeface get(Context c, String assetPath) {
			synchronized (cache) {
				if (!cache.containsKey(assetPath)) {
					try {
						Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
						cache.put(assetPath, t);

					} catch (Exception e) {
						return null;
					}
				}
				return cache.get(assetPath);

			}
		}
	}

	/**
	 * One read of the connected card. onPreExecute stamps ReadTime and builds the progress dialog.
	 * doInBackground reads the card text, applies the alert rules to build stringError, reads the
	 * extra data and the photo, and assembles mRawData. onPostExecute counts the read, shows
	 * alerts, draws and saves the card, and releases Reading and m_bDrawingNID. An AsyncTask
	 * executes only once, so each read creates a new instance.
	 */
	public class performBackgroundTask extends AsyncTask<Void, Integer, Boolean> {

		Exception error;
		int mProgress;
		/**
		 * Alert lines of this read, joined with newlines; the failure paths replace it with the
		 * Thai "cannot read card" text.
		 */
		String stringError = "";

		/**
		 * Step counter for the progress animation; it hides the outer count field.
		 */
		int count = 0;
		
		@Override
		protected void onPreExecute() {

			bgThread = true;
			SimpleDateFormat dateBOGFormat = new SimpleDateFormat("yyyyMMdd");
			Calendar cal = Calendar.getInstance();
			ReadTime = cal.getTime();

			// The read date becomes Buddhist-era before formatting: 20240315 gives 2567 and then
			// "25670315".
			CreateDate = dateBOGFormat.format(ReadTime);
			int YearBE = Integer.parseInt(CreateDate.substring(0, 4)) + 543;
			CreateDate = YearBE + CreateDate.substring(4, 8);

			CreateDate = Util.BcToThaiFormat(CreateDate);
			SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm:ss");
			CreateTime = TimeFormat.format(ReadTime);


			mReadNIDProgressBar = new ProgressDialog(mMainActivity);
			mReadNIDProgressBar.setCancelable(false);
			mReadNIDProgressBar.setCanceledOnTouchOutside(false);
			mReadNIDProgressBar.setMessage("กำลังอ่านข้อมูลบัตร ...");
			mReadNIDProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mReadNIDProgressBar.setProgress(0);
			mReadNIDProgressBar.setMax(100);

		}

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // The dialog is shown through runOnUiThread because this method runs on a worker
                // thread.
                mMainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mReadNIDProgressBar.show();
                    }
                });

                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                mMainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((MainActivity) mMainActivity).setAddMoreInvisible();

                        if(((MainActivity) mMainActivity).addMoreDialog!=null)
                            if (((MainActivity) mMainActivity).addMoreDialog.isShowing()) {
                                ((MainActivity) mMainActivity).addMoreDialog.dismiss();
                                ((MainActivity) mMainActivity).dialogShown = false;
                            }
                    }
                });

                if(mConfigApp.getSound()){
                    final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 20);
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }

                publishProgress(0);

                textStartTime = System.currentTimeMillis();
                // '#'-separated card text, trimmed below; fields up to index 21 are read directly,
                // so shorter text throws and fails the read.
                String strNIDIssuer = mNID.getAllData();
                textEndTime = System.currentTimeMillis();

                publishProgress(10);

                String strNIDcardFeatureTmp = strNIDIssuer.replace("#", "#");
                String strFeature[] = strNIDcardFeatureTmp.split("#");

                for (int i = 0; i < strFeature.length; i++) {
                    strFeature[i] = strFeature[i].trim();
                }

                // An all-zero expiry is stored as "99999999".
                if (strFeature[21].compareTo("00000000") == 0)
                    strFeature[21] = "99999999";

                long currentTime = System.currentTimeMillis();
                today = Calendar.getInstance();
                today.setTimeInMillis(currentTime);

                /*for test*/
                String testAge = mConfigApp.gettestAge();
                String testnow = mConfigApp.gettestnow();
                String testExpire = mConfigApp.gettestExpire();

                // When both test values are set, testAge replaces the birth date and testnow, a
                // Buddhist-era yyyyMMdd date, replaces today: "25670315" gives 15 March 2024.
                // testExpire replaces the expiry.
                if (testAge != null && testnow != null) {
                    if (!testAge.equals("") && !testnow.equals("")) {
                        strFeature[18] = testAge;

                        String t1 = testnow.substring(0, 4);
                        String t2 = testnow.substring(4, 6);
                        String t3 = testnow.substring(6, 8);

                        int year1 = Integer.parseInt(t1);
                        int month1 = Integer.parseInt(t2);
                        int day1 = Integer.parseInt(t3);

                        today.set(Calendar.YEAR, year1 - 543);
                        today.set(Calendar.MONTH, month1 - 1);
                        today.set(Calendar.DAY_OF_MONTH, day1);
                    }
                }

                if (testExpire != null) {
                    if (!testExpire.equals("")) {
                        strFeature[21] = testExpire;
                    }
                }
                /*end for test*/

                //kiem tra ngay sinh de xem co bi loi hay ko
                tDate = formatter2.format(ReadTime);

                // birth keeps the date exactly as read; the record and the date-format alert
                // report it, while the age uses the defaulted copy.
                String birth = strFeature[18];
                int year1 = Integer.parseInt(strFeature[18].substring(0, 4));
                // Unknown month or day ("00") get defaults: the month becomes 04 up to year 2483
                // and 01 after it, and the day becomes 01. "25330000" becomes "25330101".
                if (year1 <= 2483) {
                    if (strFeature[18].substring(4, 6).compareTo("00") == 0)
                        strFeature[18] = strFeature[18].substring(0, 4) + "04" + strFeature[18].substring(6, 8);
                    if (strFeature[18].substring(6, 8).compareTo("00") == 0)
                        strFeature[18] = strFeature[18].substring(0, 4) + strFeature[18].substring(4, 6) + "01";
                } else {
                    if (strFeature[18].substring(4, 6).compareTo("00") == 0)
                        strFeature[18] = strFeature[18].substring(0, 4) + "01" + strFeature[18].substring(6, 8);
                    if (strFeature[18].substring(6, 8).compareTo("00") == 0)
                        strFeature[18] = strFeature[18].substring(0, 4) + strFeature[18].substring(4, 6) + "01";
                }

                String epdate = strFeature[18];

                String expdate = strFeature[21];

                if (CheckDate(strFeature[18]) == 0) {
                    // The age uses the defaulted date; an invalid date gives zeros.
                    age = CalculateAge(strFeature[18].substring(6, 8), strFeature[18].substring(4, 6), strFeature[18].substring(0, 4), today);
                } else {
                    age[0] = 0;
                    age[1] = 0;
                    age[2] = 0;
                }
                String ID = null;

                // Rebuilds the card text with field 18 set back to the date as read, so the saved
                // record keeps the card's original birth value.
                for (int i = 0; i < strFeature.length; i++) {
                    if (i == 0)
                        ID = strFeature[i];
                    else if (i == 18)
                        ID += "#" + birth;
                    else
                        ID += "#" + strFeature[i];
                }

                ConfigApp configApp = ConfigApp.getConfigApp();

                // File-name parts joined with '_', including the middle part only when present.
                // Fields "A", "", "B" at 6, 7 and 8 give "A_B" for the English name and "B_A" for
                // the last-name-first form.
                mLastReadNameth = strFeature[2] + "_" + strFeature[4];
                if (strFeature[3].compareTo("") != 0)
                    mLastReadNameth = strFeature[2] + "_" + strFeature[3] + "_" + strFeature[4];

                mlastReadNameEn = strFeature[6] + "_" + strFeature[8];
                if (strFeature[7].compareTo("") != 0)
                    mlastReadNameEn = strFeature[6] + "_" + strFeature[7] + "_" + strFeature[8];

                mlastReadLastNameEn = strFeature[8] + "_" + strFeature[6];
                if (strFeature[7].compareTo("") != 0)
                    mlastReadLastNameEn = strFeature[8] + "_" + strFeature[6] + "_" + strFeature[7];

                // Alert rules run only when all alerts are enabled and the read is not minimized;
                // otherwise stringError is cleared and no alert is shown.
                if (configApp.getAlarmall() == true && mConfigApp.getMinimize() == false) {

                    // The birth-date and age rules run only when the birth date passes CheckDate.
                    if (CheckDate(strFeature[18]) == 1 || CheckDate(strFeature[18]) == 2 ||
                            CheckDate(epdate) != 0) {
                    }
                    else {
                        if (CheckDate(strFeature[18]) == 3) {
                            strFeature[18] = strFeature[18].substring(0, 4) + "01" + strFeature[18].substring(6, 8);
                        }
                        if (CheckDate(strFeature[18]) == 4) {
                            strFeature[18] = strFeature[18].substring(0, 4) + strFeature[18].substring(4, 6) + "01";
                        }
                        if (CheckDate(strFeature[18]) == 5) {
                            strFeature[18] = strFeature[18].substring(0, 4) + strFeature[18].substring(4, 6) + "30";
                        }
                        if (CheckDate(strFeature[18]) == 6) {
                            strFeature[18] = strFeature[18].substring(0, 4) + strFeature[18].substring(4, 6) + "29";
                        }
                        if (CheckDate(strFeature[18]) == 7) {
                            strFeature[18] = strFeature[18].substring(0, 4) + strFeature[18].substring(4, 6) + "28";
                        }

                        // They also run only for a birth date that is not after today.
                        if (OverDate(strFeature[18], tDate)) {
                            // Age rules compare whole years with a configured N. "Under N" means
                            // years < N. "Not over N" means years < N, or exactly N years with no
                            // months or days. "Equal" means years == N, and "from N" means years
                            // >= N. "Over N" means years > N, or N years plus any months or days.
                            // Example: with N = 18, an age of {17, 11, 30} raises the under-18
                            // line.
                            if (configApp.getAlertAge1() && configApp.getlessAge().compareTo("") != 0) {
                                if (age[0] < Integer.parseInt(configApp.getlessAge())) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* อายุไม่ถึง " + configApp.getlessAge() + " ปี";
                                }
                            }
                            if (configApp.getAlertAge2() && configApp.getelessAge().compareTo("") != 0) {
                                if (age[0] < Integer.parseInt(configApp.getelessAge())) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* อายุไม่เกิน " + configApp.getelessAge() + " ปี";
                                } else if (age[0] == Integer.parseInt(configApp.getelessAge()) && age[1] == 0 && age[2] == 0) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* อายุไม่เกิน " + configApp.getelessAge() + " ปีบริบูรณ์";
                                }
                            }
                            if (configApp.getAlertAge3() && configApp.getequalAge().compareTo("") != 0) {
                                if (age[0] == Integer.parseInt(configApp.getequalAge())) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* อายุเท่ากับ " + configApp.getequalAge() + " ปี";
                                }
                            }
                            if (configApp.getAlertAge4() && configApp.getmoreAge().compareTo("") != 0) {
                                if (age[0] >= Integer.parseInt(configApp.getmoreAge())) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* อายุตั้งแต่ " + configApp.getmoreAge() + " ปีขึ้นไป";
                                }
                            }
                            if (configApp.getAlertAge5() && configApp.getemoreAge().compareTo("") != 0) {
                                if (age[0] > Integer.parseInt(configApp.getemoreAge())) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* อายุเกินกว่า " + configApp.getemoreAge() + " ปี";
                                } else if (age[0] == Integer.parseInt(configApp.getemoreAge()) && (age[1] != 0 || age[2] != 0)) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* อายุเกินกว่า " + configApp.getemoreAge() + " ปีบริบูรณ์";
                                }
                            }

                            // Birth-date rules convert the birth date to Christian-era yyyyMMdd
                            // and compare it with a configured Buddhist-era "d/M/yyyy" date,
                            // padded and converted to dd/MM/yyyy. The sign of the difference picks
                            // the rule: below 0 born before, at most 0 not after, 0 on the date,
                            // at least 0 from it, above 0 after it. Example: "1/1/2533" becomes
                            // "01/01/1990", and birth "25321231" becomes "19891231", which gives a
                            // negative difference.
                            if (configApp.getAlert1()) {
                                String yearbirth = String.valueOf(Integer.parseInt(strFeature[18].substring(0, 4)) - 543) + strFeature[18].substring(4, strFeature[18].length());
                                String[] before = configApp.getbeforeDate().split("/");

                                int before_year = Integer.parseInt(before[2]) - 543;

                                if (before[0].length() != 2)
                                    before[0] = "0" + before[0];
                                if (before[1].length() != 2)
                                    before[1] = "0" + before[1];

                                String beforeDate = before[0] + "/" + before[1] + "/" + before_year;

                                long diff1 = CalculatorDate(yearbirth, beforeDate);
                                if (diff1 < 0) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* เกิดก่อนวันที่ " + ChangeMonth(configApp.getbeforeDate());
                                }
                            }

                            if (configApp.getAlert2()) {
                                String yearbirth = String.valueOf(Integer.parseInt(strFeature[18].substring(0, 4)) - 543) + strFeature[18].substring(4, strFeature[18].length());
                                String[] before = configApp.getebeforeDate().split("/");

                                int before_year = Integer.parseInt(before[2]) - 543;

                                if (before[0].length() != 2)
                                    before[0] = "0" + before[0];
                                if (before[1].length() != 2)
                                    before[1] = "0" + before[1];

                                String beforeDate = before[0] + "/" + before[1] + "/" + before_year;

                                long diff1 = CalculatorDate(yearbirth, beforeDate);
                                if (diff1 <= 0) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* เกิดไม่เกินวันที่ " + ChangeMonth(configApp.getebeforeDate());
                                }
                            }

                            if (configApp.getAlert3()) {
                                String yearbirth = String.valueOf(Integer.parseInt(strFeature[18].substring(0, 4)) - 543) + strFeature[18].substring(4, strFeature[18].length());
                                String[] before = configApp.getequal().split("/");

                                int before_year = Integer.parseInt(before[2]) - 543;

                                if (before[0].length() != 2)
                                    before[0] = "0" + before[0];
                                if (before[1].length() != 2)
                                    before[1] = "0" + before[1];

                                String beforeDate = before[0] + "/" + before[1] + "/" + before_year;

                                long diff1 = CalculatorDate(yearbirth, beforeDate);
                                if (diff1 == 0) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* เกิดวันที่ " + ChangeMonth(configApp.getequal());
                                }
                            }

                            if (configApp.getAlert4()) {
                                String yearbirth = String.valueOf(Integer.parseInt(strFeature[18].substring(0, 4)) - 543) + strFeature[18].substring(4, strFeature[18].length());
                                String[] before = configApp.geteafter().split("/");

                                int before_year = Integer.parseInt(before[2]) - 543;

                                if (before[0].length() != 2)
                                    before[0] = "0" + before[0];
                                if (before[1].length() != 2)
                                    before[1] = "0" + before[1];

                                String beforeDate = before[0] + "/" + before[1] + "/" + before_year;

                                long diff1 = CalculatorDate(yearbirth, beforeDate);
                                if (diff1 >= 0) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* เกิดตั้งแต่วันที่ " + ChangeMonth(configApp.geteafter());
                                }
                            }

                            if (configApp.getAlert5()) {
                                String yearbirth = String.valueOf(Integer.parseInt(strFeature[18].substring(0, 4)) - 543) + strFeature[18].substring(4, strFeature[18].length());
                                String[] before = configApp.getafter().split("/");

                                int before_year = Integer.parseInt(before[2]) - 543;

                                if (before[0].length() != 2)
                                    before[0] = "0" + before[0];
                                if (before[1].length() != 2)
                                    before[1] = "0" + before[1];

                                String beforeDate = before[0] + "/" + before[1] + "/" + before_year;

                                long diff1 = CalculatorDate(yearbirth, beforeDate);
                                if (diff1 > 0) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* เกิดหลังวันที่ " + ChangeMonth(configApp.getafter());
                                }
                            }
                        }
                    }
                    // Expiry rules run unless the expiry has the wrong length or a non-digit year.
                    if (CheckDate(expdate) == 1 || CheckDate(expdate) == 2) {
                    }
                    else {
                        if (CheckDate(expdate) == 3) {
                            strFeature[18] = expdate.substring(0, 4) + "01" + expdate.substring(6, 8);
                        }
                        if (CheckDate(expdate) == 4) {
                            strFeature[18] = strFeature[18].substring(0, 4) + expdate.substring(4, 6) + "01";
                        }
                        if (CheckDate(expdate) == 5) {
                            strFeature[18] = expdate.substring(0, 4) + expdate.substring(4, 6) + "30";
                        }
                        if (CheckDate(expdate) == 6) {
                            strFeature[18] = strFeature[18].substring(0, 4) + expdate.substring(4, 6) + "29";
                        }
                        if (CheckDate(expdate) == 7) {
                            strFeature[18] = strFeature[18].substring(0, 4) + expdate.substring(4, 6) + "28";
                        }

                        // Expiry alert for a valid, non-lifelong expiry on or before today. The
                        // day after expiry is built as "d/MM/yyyy", and a day past month end rolls
                        // over under lenient parsing. Dividing the difference by minus one day
                        // gives the days from today to that day, and zero or less means expired.
                        // Example: expiry "25670315" with today 20240320 gives 16/03/2024 and -4,
                        // so the card is reported as expired.
                        if (OverDate(expdate, tDate)) {
                            if (expdate.compareTo("99999999") != 0 && expdate.compareTo("00000000") != 0)
                            {
                                if (CheckDate(expdate) == 0) {
                                    if (configApp.getAlert6()) {
                                        int yearexp = Integer.parseInt(expdate.substring(0, 4)) - 543;//พศ
                                        String expTest = String.valueOf(Integer.parseInt(expdate.substring(6, expdate.length())) + 1) + "/" + expdate.substring(4, 6) + "/" + String.valueOf(yearexp);
                                        long diffday = CalculatorDate(tDate, expTest);
                                        diffday /= (-24 * 60 * 60 * 1000);
                                        if (diffday <= 0) {
                                            if (stringError.compareTo("") != 0)
                                                stringError += "\n";
                                            stringError += "* บัตรหมดอายุ";
                                        }
                                    }
                                }
                            }
                        }
                        // Days-left alert with the same arithmetic: expiry "25670415" gives
                        // 16/04/2024, which is 27 days after 20240320, so a configured limit of 30
                        // raises it.
                        if (configApp.getAlert7()) {
                            if (CheckDate(expdate) == 0) {
                                if (configApp.getbexpire().compareTo("") != 0) {
                                    int yearexp = Integer.parseInt(expdate.substring(0, 4)) - 543;//พศ
                                    String expTest = String.valueOf(Integer.parseInt(expdate.substring(6, expdate.length())) + 1) + "/" + expdate.substring(4, 6) + "/" + String.valueOf(yearexp);
                                    long diffday = CalculatorDate(tDate, expTest);
                                    diffday /= (-24 * 60 * 60 * 1000);
                                    if (diffday <= Integer.parseInt(configApp.getbexpire())) {
                                        if (stringError.compareTo("") != 0)
                                            stringError += "\n";
                                        stringError += "* อายุบัตรเหลือไม่ถึง " + configApp.getbexpire() + " วัน";
                                    }
                                }
                            }
                        }
                    }
                    // Card-data rule: a failed check digit and each empty required field (Thai and
                    // English first and last names, province, issuer, sex, issue date, expiry) add
                    // a line.
                    if (configApp.getAlert8()) {
                        if (CheckID(strFeature[0]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - เลขประจำตัว";
                        }
                        if (Checknull(strFeature[2]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - ชื่อ ไทย";
                        }
                        if (Checknull(strFeature[4]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - นามสกุล ไทย";
                        }
                        if (Checknull(strFeature[6]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - ชื่อ อังกฤษ";
                        }
                        if (Checknull(strFeature[8]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - นามสกุล อังกฤษ";
                        }
                        if (Checknull(strFeature[16]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - จังหวัด";
                        }
                        if (Checknull(strFeature[19]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - หน่วยงานที่ออกบัตร";
                        }
                        if (Checknull(strFeature[17]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - เพศ";
                        }
                        if (Checknull(strFeature[20]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - วันที่ออกบัตร";
                        }
                        if (Checknull(strFeature[21]) == false) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - วันบัตรหมดอายุ";
                        }
                    }
                    // Date-format rule: any CheckDate failure of the defaulted birth date reports
                    // the birth date as read; an expiry failure is reported unless the card is
                    // lifelong, and any issue-date failure is reported.
                    if (configApp.getAlert9()) {
                        int test1 = CheckDate(epdate);
                        int test2 = CheckDate(expdate);
                        int test3 = CheckDate(strFeature[20]);
                        if (test1 == 1) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* วันเกิดผิดปกติ " + birth;
                        }
                        if (test1 == 2) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* วันเกิดผิดปกติ " + birth;
                        }
                        if (test1 == 3) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* วันเกิดผิดปกติ " + birth;
                        }
                        if (test1 == 4) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* วันเกิดผิดปกติ " + birth;
                        }
                        if (test1 == 5) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* วันเกิดผิดปกติ " + birth;
                        }
                        if (test1 == 6) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* วันเกิดผิดปกติ " + birth;
                        }
                        if (test1 == 7) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* วันเกิดผิดปกติ " + birth;
                        }
                        if (expdate.compareTo("99999999") != 0 && expdate.compareTo("00000000") != 0) {
                            if (test2 == 1) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* วันบัตรหมดอายุผิดปกติ " + expdate;
                            }
                            if (test2 == 2) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* วันบัตรหมดอายุผิดปกติ " + expdate;
                            }
                            if (test2 == 3) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* วันบัตรหมดอายุผิดปกติ " + expdate;
                            }
                            if (test2 == 4) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* วันบัตรหมดอายุผิดปกติ " + expdate;
                            }
                            if (test2 == 5) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* วันบัตรหมดอายุผิดปกติ " + expdate;
                            }
                            if (test2 == 6) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* วันบัตรหมดอายุผิดปกติ " + expdate;
                            }
                            if (test2 == 7) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* วันบัตรหมดอายุผิดปกติ " + expdate;
                            }
                        }
                        if (test3 != 0) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* วันออกบัตรผิดปกติ " + strFeature[20];
                        }
                    }
                    if (configApp.getAlert10()) {
                        if (configApp.getAddressIN() != null) {
                            // Each entry of the ", "-separated list that contains the province
                            // name, with its Thai prefixes removed, adds a line, so several
                            // matching entries give several lines. An empty province matches every
                            // entry.
                            String[] addressIN = configApp.getAddressIN().split(", ");
                            if (addressIN != null) {
                                for (int i = 0; i < addressIN.length; i++) {
                                    if (addressIN[i].contains(strFeature[16].replace("จังหวัด", "").replace("จ.", ""))) {
                                        if (stringError.compareTo("") != 0)
                                            stringError += "\n";
                                        stringError += "* ภูมิลำเนาอยู่ในจังหวัด " + strFeature[16].replace("จังหวัด", "").replace("จ.", "");
                                    }
                                }
                            }
                        }
                    }
                    // This alert is raised only when no entry contains the province; the local
                    // count hides the field.
                    if (configApp.getAlert11()) {
                        if (configApp.getAddressOUT() != null) {
                            int count = 0;
                            String[] addressOUT = configApp.getAddressOUT().split(", ");
                            if (addressOUT != null) {
                                for (int i = 0; i < addressOUT.length; i++) {
                                    if (!addressOUT[i].contains(strFeature[16].replace("จังหวัด", "").replace("จ.", ""))) {
                                        count++;
                                    }
                                }
                                if (count == addressOUT.length) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* ภูมิลำเนาอยู่นอกจังหวัด " + configApp.getAddressOUT();
                                }
                            }
                        }
                    }
                    // Compares the first digit of the card number with each entry.
                    if (configApp.getAlert12()) {
                        if (configApp.getFirst_PID() != null) {
                            String[] firstpid = configApp.getFirst_PID().split(", ");
                            if (firstpid != null) {
                                for (int i = 0; i < firstpid.length; i++) {
                                    if (firstpid[i].compareTo(strFeature[0].substring(0, 1)) == 0) {
                                        if (stringError.compareTo("") != 0)
                                            stringError += "\n";
                                        stringError += "* เลขประจำตัวขึ้นต้นด้วย " + firstpid[i];
                                    }
                                }
                            }
                        }
                    }
                    // The configured Thai male word maps to 1 and anything else to 2; a
                    // non-numeric sex field throws and fails the whole read.
                    if (configApp.getAlert13()) {
                        if (configApp.getSex() != null) {
                            int chk = (configApp.getSex().compareTo("ชาย") == 0) ? 1 : 2;
                            if (chk == Integer.parseInt(strFeature[17])) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* เพศ" + configApp.getSex();
                            }

                        }
                    }
                    // Duplicate rule: finds a saved file whose name starts with "Text_" plus the
                    // card number and ends in ".txt", keeping the last one in listing order. It is
                    // reported when that file was modified on the same calendar day as the read.
                    if (configApp.getAlert14()) {
                        File myFile = null;
                        String pathFolder = mConfigApp.getSaveDataFolder();
                        File currentPathFolder = new File(pathFolder);

                        File[] contentOfPathFolder = currentPathFolder.listFiles();

                        if (contentOfPathFolder != null) {
                            for (int i = 0; i < contentOfPathFolder.length; i++) {
                                if (contentOfPathFolder[i].isFile()) // check if this is a file
                                {
                                    String tmpFileName = contentOfPathFolder[i].getName();
                                    String search_string = "Text_" + strFeature[0];


                                    if (tmpFileName.startsWith(search_string) == true &&
                                            tmpFileName.endsWith(".txt")) {


                                        myFile = new File(mConfigApp.getSaveDataFolder() + "/" + tmpFileName);
                                    }

                                }
                            }
                        }

                        if (myFile != null) {
                            if (myFile.exists())
                            {
                                Calendar.getInstance();
                                SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", new Locale("th", "th"));

                                if (sdf2.format(new Date(myFile.lastModified())).compareTo(sdf2.format(ReadTime)) == 0)
                                {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* บันทึกข้อมูลซ้ำวันเดียวกัน";
                                }
                            }
                        }

                    }
                    // Lifelong rule, applied to the expiry after any test override.
                    if (configApp.getLivelong()) {
                        if (expdate.compareTo("99999999") == 0 || expdate.compareTo("00000000") == 0) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* บัตรตลอดชีพ";
                        }
                    }
                }
                else
                    stringError = "";

                extraTextStartTime = System.currentTimeMillis();
                // Extra data is required: null fails the read with the Thai "cannot read card"
                // text, which onPostExecute then shows as a toast.
                String strNIDExtraData = mNID.getNIDExtraDataRD();
                extraTextEndTime = System.currentTimeMillis();

                if(strNIDExtraData == null){
                    stringError = "อ่านบัตรไม่ได้";
                    return false;
                }

                String strNIDExtraDataTmp = strNIDExtraData.replace("#", "#");

                publishProgress(20);

                Thread.sleep(500);
                // The extra-data fields follow the card-text fields after one more '#'.
                mRawData = ID + "#" + strNIDExtraDataTmp;
                mConfigApp.setRawData(mRawData);

                publishProgress(30);

                // The photo is read only when photos are on and the read is not minimized; null
                // bytes make the stream constructor throw, which fails the read.
                if(mConfigApp.getPhoto() == true && mConfigApp.getMinimize() == false) {
                    photoStartTime = System.currentTimeMillis();
                    bPic = mNID.getOwnerCardPhoto();
                    photoEndTime = System.currentTimeMillis();

                    ByteArrayInputStream pPic = new ByteArrayInputStream(bPic);

                    publishProgress(80);

                    Thread.sleep(500);
                    // decodeStream returns null for bytes it cannot decode, and the card image
                    // then resets instead of being drawn.
                    PhotoNIDBmp = BitmapFactory.decodeStream(pPic);

                    if (configApp.getAlert8()) {
                        if (PhotoNIDBmp == null) {
                            if (stringError.compareTo("") != 0)
                                stringError += "\n";
                            stringError += "* ข้อมูลในบัตรมีปัญหา - รูปถ่าย";
                        }
                    }
                }
                else{
                    PhotoNIDBmp = null;
                }

                mMainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        int year = age[0];
                        int month = age[1];
                        int day = age[2];
                        ((MainActivity) mMainActivity).setAge(year,month,day);
                    }
                });

                // The card is disconnected here only after a successful read.
                mNID.DisconnectNID();

                publishProgress(100);

                return true;
            }
            catch(Exception e)
            {
                // Any exception, including one from short card text or a bad number, fails the
                // read and resets the timer.
                error = e;
                stringError = "อ่านบัตรไม่ได้";

                mMainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((MainActivity) mMainActivity).setTimer(0);
                    }
                });
                return false;
            }
        }

        /**
         * Sets the bar, then starts a helper task on the thread pool. While the progress stays at
         * 30, the helper adds one step every 200 ms, so two seconds into the photo read the bar
         * shows 40. Any other progress value, including 504 from the failure path, ends the
         * helper.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            mReadNIDProgressBar.setProgress(progress[0]);
            mProgress = progress[0];

            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {

                    int startProgress = mProgress;
                    count=0;
                    // Step the bar forward while the read stays at 30 %
                    while (mProgress == 30 &&  mProgress < 100 && mProgress != 504) {
                        try {
                            Thread.sleep(200);
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mReadNIDProgressBar.setProgress(mProgress+count);
                                }
                            });
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void changeMessage(String message) {
            mReadNIDProgressBar.setMessage(message);
        }

        /**
         * Runs on the main thread; Reading is released first, and the poll loop resumes once
         * m_bDrawingNID is also cleared at the end.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            
            Reading = false;

            if (result) {
                mReadNIDProgressBar.dismiss();                

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The read counter in read.cnt goes up by one, wraps from 999999 to 1, and
                        // is shown with six digits: 41 becomes "000042".
                        int i = Integer.parseInt(Util.ReadTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt") ) + 1;

                        if (i > 999999) {
                            i = 1;
                        }
                        Util.WriteTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt", String.valueOf(i));

                        MainActivity tmpMainActivity = (MainActivity) mMainActivity;
                        tmpMainActivity.tReadCount.setText(String.format("%06d",i));

                    ((MainActivity)mMainActivity).setAddMoreVisible();
                    mConfigApp.setExtraData(null);
                    }
                });                

                // Alerts are kept in Alert for the saved text and CSV row and are shown in a
                // dialog. Its button starts AddMore when auto add is on and the total is not "0";
                // without alerts, AddMore starts at once under the same condition.
                if (stringError.compareTo("") != 0) {
                    Alert = stringError;
                    alertDialog = new AlertDialog.Builder(mMainActivity).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + " : แจ้งเตือน");
                    alertDialog.setMessage(stringError);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("ตกลง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mConfigApp.getAutoAddMore() && mConfigApp.getTotalAdd().compareTo("0") != 0) {
                                ((MainActivity)mMainActivity).AddMore();
                            }
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    if (mConfigApp.getSound()) {// sound
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    toneG.startTone(93, 500);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }  // sound
                    stringError = "";
                } else {
                    Alert="";
                    if (mConfigApp.getSound()) {// sound
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        new Thread(new Runnable() {
                            public void run() {
                                toneG.startTone(93, 125);
                            }
                        }).start();
                    }
                    if (mConfigApp.getAutoAddMore() && mConfigApp.getTotalAdd().compareTo("0") != 0) {
                        ((MainActivity)mMainActivity).AddMore();
                    }
                }
                // Draws the card from mRawData and saves it with the auto-save options; readerMain
                // 1 then enables the display timeout when the card is removed.
                DoShowNIDCard(true);
                mConfigApp.setReaderMain(1);
            } else {
                // Progress 504 ends the helper progress animation.
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        publishProgress(504);
                    }
                });

                // After an exception the text is shown once and then cleared, so the next block
                // does not repeat it. A failure without an exception, such as missing extra data,
                // is shown by the next block.
                if (error != null) {
                    Toast.makeText(fileContext, stringError, Toast.LENGTH_SHORT).show();
                    if (mConfigApp.getSound()) {// sound
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    toneG.startTone(32);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }  // sound
                    stringError = "";
                }

                if (stringError.compareTo("") != 0) {
                    Toast.makeText(fileContext, stringError, Toast.LENGTH_SHORT).show();
                    if (mConfigApp.getSound()) {// sound
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    toneG.startTone(32);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }  // sound
                    stringError = "";
                }
                // After a failure the same card counts as new on the next poll, and the view goes
                // back to the blank template.
                mLastReadPID="error";
                mReadNIDProgressBar.dismiss();
                DoShowNIDCard(false);

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)mMainActivity).setAge(0,0,0);
                    }
                });
            }
            // Both outcomes release the flags; the timer shows the time from the start of the text
            // read until now.
            bgThread = false;
            m_bDrawingNID=false;
            EndTime = System.currentTimeMillis();
                long totalTime = EndTime - textStartTime;
                ((MainActivity)mMainActivity).setTimer(totalTime);
        }

    }
}

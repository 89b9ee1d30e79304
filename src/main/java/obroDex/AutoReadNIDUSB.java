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

/**
 * Holds the last read card data and converts the raw '#'-separated record into save-file lines.
 */
@SuppressWarnings("deprecation")
public class AutoReadNIDUSB implements Runnable {
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbManager mUsbManager;
	private PendingIntent mPermissionIntent;
	private String ReaderName;
	private static final int Shared = 0x00000003;
	public String app_ver;
	public ConfigApp mConfigApp;
	/**
	 * These card objects are static, so every instance shares them.
	 */
	private static bt_RDJavaCard mCard_BT = new bt_RDJavaCard();
	private static usb_RDJavaCard mCard_USB = new usb_RDJavaCard();
	private Bitmap mLastReadCardBmp;
	private static enginNIDCard mNID = new enginNIDCard();
	private static AutoReadNIDUSB mthis;
	private static usb_RDJavaCard mCard = new usb_RDJavaCard();
	/**
	 * Returns mCard, a separate object from mCard_USB.
	 */
	public static RDJavaCard getRDJavaCard() {
		return mCard;
	}
	public static Thread mDLYThread = null;
	public static DLY_Retry mDLYNID = null;
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMdd");
	private final SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
	private String mDefaultRawData=	"unknown"+"########## ########## ##########";
	private String gCreateTime = "ไม่มีข้อมูล";


	private Handler mReadNIDProgressBarHandler = new Handler();
	public ProgressDialog mReadNIDProgressBar;
	public ArrayList<BluetoothDevice> arrayForBlueToothDevice = new ArrayList<BluetoothDevice>();
	public BluetoothAdapter mBlueToothAdapter = null;
	private Activity mMainActivity;
	public Handler handler = new Handler();
	public String mLastReadPID="unknown";
	public  String mLastReadNameth="unknown";
	public  String mlastReadNameEn="unknown";
	public  String mlastReadLastNameEn="unknown";
	public boolean m_bDrawingNID=false;

	public  boolean flag = false;

	public boolean bDialog = true;
	public int  count = 0;

	public long powerOnStartTime = 0;
	public long powerOnEndTime = 0;
	public long textStartTime = 0;
	public long textEndTime = 0;
	public long extraTextStartTime = 0;
	public long extraTextEndTime = 0;
	public long photoStartTime = 0;
	public long photoEndTime = 0;
	public long EndTime = 0;


	public int age[] = new int[3];
	
	public String mRawData = mDefaultRawData;

	public Bitmap PhotoNIDBmp;
	String PID;
	String CardCodePID; 
	String TFullName;
	String EFullName;
	String ELastName;
	String EName;
	String FullAddress;
	String Addr1;
	String Addr2;
	String TBrithDate;
	String EBrithDate; 
	String TIssueDate ;
	String EIssueDate ;
	String TExpireDate;
	String EExpireDate; 
	String CreateDate; 
	String CreateTime;
	byte[] bPic;
	public AlertDialog alertDialog;
	public TouchImageView mImgBgview;
	Date ReadTime;
	public String tDate;
	public String Alert;
	public Calendar today;
	public boolean stopRead = false;
	public boolean bgThread = false;
	private Runnable uiRunnable;

	String DTHeader = "ข้อมูลประจำตัวประชาชน";
	String DEHeader = "Thai National ID Card Data";
	String DPID = "เลขประจำตัวประชาชน";
	String DEPID = "Identification Number";
	String DTFullName = "ชื่อตัวและชื่อสกุล";
	String DEName = "Name";
	String DELastName = "Last name";
	String DTBirthDate = "เกิดวันที่";
	String DEBirthDate = "Date of Birth";
	String DFullAdress = "ที่อยู่";
	String DTIssueDate = "วันออกบัตร";
	String DEIssueDate = "Date of Issue";
	String DTExpireDate = "วันบัตรหมดอายุ";
	String DEExpireDate = "Date of Expiry";
	String DFooter = "ไม่ใช่บัตรประจำตัวประชาชน สร้างภาพบัตรโดย AThaiID ";
	String DCreateDate = "วันเวลาที่อ่านบัตร";
	String DWebsite = "www.vendor.example";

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
	boolean Reading = false;
	boolean onceDeAttach = true;
	UsbDevice remember = null;

	public String resourceBG;
	public Bitmap bMap;
	public Context fileContext;

	public AutoReadNIDUSB(Activity MainActivity,Context myContext) {
		fileContext = myContext;
		mConfigApp = ConfigApp.getConfigApp();
		// decodeFile returns null when the stored path is missing or unreadable, which triggers
		// the template copy.
		bMap = BitmapFactory.decodeFile(resourceBG = readFromFile());
		if(bMap == null){
			// No usable background yet: copy the default template from the assets
			ConfigApp.createDirIfNotExists(mConfigApp.mNIDReader+"/Template");
			File filePhoto = new File(mConfigApp.getTemplete());
			AssetManager assetManager = myContext.getAssets();
			try {
				InputStream is = assetManager.open("bg/"+"nid_2b_rl_bb_rc.png");
				byte[] buffer = new byte[1024];
				int readByte;
				FileOutputStream out = new FileOutputStream(filePhoto);
				// read returns -1 at end of stream. A zero-length read writes nothing and loops
				// on.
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
			// The template path is recorded even when the copy failed.
			writeToFile(mConfigApp.getTemplete());
			bMap = BitmapFactory.decodeFile(resourceBG = readFromFile());
		}

		mMainActivity = MainActivity;
		mUsbManager = (UsbManager) mMainActivity.getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(mMainActivity, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filterDeviceAttach = new IntentFilter();
		filterDeviceAttach.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filterDeviceAttach.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// A static reference, replaced by each new instance.
		mthis = this;
		mConfigApp.setCreateTime(gCreateTime);
		try {
			String version = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0).versionName;

			app_ver = version;
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		mConfigApp = ConfigApp.getConfigApp();
		// Starts with the card hidden and the age at zero. setAge must run on the UI thread.
		DoShowNIDCard(false);
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				((MainActivity)mMainActivity).setAge(0,0,0);
			}
		});
	}



	public String getFormatDataSaveFile(String rawData){
		// split drops trailing empty fields, so rawData must keep something non-empty up to index
		// 26, or an ArrayIndexOutOfBoundsException follows.
		String[] Data = rawData.split("#");
		String CardCodePID = Data[5];
		String TFullName = Data[6];
		String TYearBorn = Data[7];
		String TMounthBorn = Data[8];
		String TDayBorn = Data[9];
		String EFullName = Data[10];
		String EMounthBorn = Data[11];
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
		
		// Only an exact match with this value becomes "1". Anything else, the empty string
		// included, becomes "2".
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
		// January to March gets one more year. For example, "1930-02-15" gives 2473, and month 02
		// lifts it to "24740215". "1990-05-01" gives "25330501". Each of Data[23], [25] and [26]
		// needs at least ten characters, or substring throws.
		if(iTemp1 < 2484 && Integer.parseInt(Temp1) < 4){
			iTemp1 = iTemp1 + 1; 
		}
		Data[23] = iTemp1+""+Temp1+""+Temp2;
		
		iTemp1 = Integer.parseInt(Data[25].substring(0, 4)) + 543;
		 Temp1 = Data[25].substring(5, 7);
		 Temp2 = Data[25].substring(8, 10);
		if(iTemp1 < 2484 && Integer.parseInt(Temp1) < 4){
			iTemp1 = iTemp1 + 1; 
		}
		Data[25] = iTemp1+""+Temp1+""+Temp2;

		iTemp1 = Integer.parseInt(Data[26].substring(0, 4)) + 543;
		Temp1 = Data[26].substring(5, 7);
		Temp2 = Data[26].substring(8, 10);
		if(iTemp1 < 2484 && Integer.parseInt(Temp1) < 4){
			iTemp1 = iTemp1 + 1; 
		}
		Data[26] = iTemp1+""+Temp1+""+Temp2;
		
		// Field order here is the layout of the saved record. Data[23], [25] and [26] are already
		// in Buddhist-era "yyyyMMdd" form.
		return CardCodePID+"#"+TFullName+"#"+TYearBorn+"#"+TMounthBorn+"#"+TDayBorn+"#"+
		EFullName+"#"+EMounthBorn+"#"+EDayBorn+"#"+EYearBorn+"#"+TFName+"#"+
		EFName+"#"+Item16+"#"+Item17+"#"+Item18+"#"+Item19+"#"+
		TIssueDate+"#"+TExpireDate+"#"+TSex+"#"+Data[23]+"#"+Item24+"#"+
		Data[25]+"#"+Data[26]+"#####";
	}
	
	public String getNIDDataSaveFile(String photoPath){
		String[] Data 	= mRawData.split("#");
		// ReadTime must be set before this call, or formatting fails.
		String Date 	= formatter.format(ReadTime);
		String Time 	= formatterTime.format(ReadTime);
		String ReadCnt	= Util.ReadTextFile(mConfigApp.getNIDReaderFolder()+"/read.cnt");
		String[] splitAlt;
		String Alt="";
		if(Alert!=null && !Alert.equals("")){
			splitAlt = Alert.split("\\n+");
			for(int i=0;i<splitAlt.length;i++){
				if(i==0){
					// The first alert line loses its first two characters. Each later line has its
					// first "*" turned into ";". Lines are joined with nothing between them, and
					// "\\n+" skips blank lines.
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

		// Expire only inserts dashes with no era change. Data[26] needs at least six characters.
		String tExpire 	= Data[26];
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
		String Tombon 	= Data[12];
		String Amphoe 	= Data[13];
		String Province = Data[14];
		String Postcode = Data[15];
		String CID2 	= Data[16];
		String Gender 	= Data[17];
		// Anything other than "1" is shown as the second value.
		if(Gender.compareTo("1") == 0){
			Gender = "ชาย";
		}else{
			Gender = "หญิง";
		}

		// Dates are "yyyyMMdd" (Buddhist era), turned into "yyyy-MM-dd" (Christian era);
		// unknown month or day ("00"/"99") gets a default value
		String tIssueBorn 	= Data[18];
		// The year must be all digits, or parseInt throws. An unknown month becomes "04" for years
		// up to 2483, so the January–March rule below never fires for it. For example, "25330000"
		// gives "1990-01-01".
		String BornYear = tIssueBorn.substring(0, 4);
		String BornMonth = tIssueBorn.substring(4, 6);
		String BornDay = tIssueBorn.substring(6, 8);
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
		// Subtract 543, and add one back for years up to 2483 with a month below 4. For example,
		// "25330501" gives "1990-05-01".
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
		// The photo link stays empty when auto-save or photo is off, when minimized, or when
		// rg_NIDName is 4.
		if((!mConfigApp.getAutoSavePhoto()) || (!mConfigApp.getPhoto() || mConfigApp.getMinimize()==true || mConfigApp.getrg_NIDName() == 4)){
			photoPath = "";
		}else{
			// Swaps the last nine characters for ".jpg". A 20-character path keeps its first 11
			// characters. A path shorter than nine characters throws.
			photoPath = photoPath.substring(0,photoPath.length()-9)+".jpg";
			String[] temp1 = photoPath.split("/");
			String temp2 = temp1[temp1.length-1];
			if(mConfigApp.getrg_csv() == 0){
				// Quotes are doubled, the CSV way of writing a quote inside a quoted field, so the
				// cell reads as a spreadsheet HYPERLINK formula.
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
					// Only one trailing separator is removed, so exactly one is added back below.
					if(tDirPath.endsWith("\\") || tDirPath.endsWith("/")){
						tDirPath = tDirPath.substring(0, tDirPath.length()-1);
					}
					// Use the separator that appears last in the configured path
					int i = tDirPath.lastIndexOf("/");
					int j = tDirPath.lastIndexOf("\\");
					String a = "/";
					// When only one kind of separator appears, that kind is used. With neither,
					// "/" is kept.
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
					Photolink = "=hyperlink(\"\""+mConfigApp.AppName+"_Data\\"+temp2+"\"\",\"\"ดูรูปถ่าย\"\")";
				}
			} 
		}

		String product_name = mConfigApp.getAppName() + " " + app_ver;
		String product_model = mConfigApp.getModel();
		String product_des = mConfigApp.getDescription();
		String temp3	 	= Photolink;
		String product_sn 	= mConfigApp.getExtra3();
		
		
		// The field order is the output file layout. The trailing '#' run pads the empty columns.
		return Date+"#"+Time+"#"+ReadCnt+"#"+tCID+"#"+tIssuer+"#"+Expire+"#"+
		TFullname+"#"+EFullname+"#"+TFirstname+"#"+EFirstname+"#"+
		TLastname+"#"+ELastname+"#"+PID+"#"+CID+"#"+THAddress+"#"+
		Address+"#"+Soi+"#"+Village+"#"+Tombon+"#"+Amphoe+"#"+
		Province+"#"+Postcode+"#"+CID2+"#"+Gender+"#"+
		IssueBorn+"#"+Item19+"#"+IssueDate+"#"+ExpireDate+"#"+photoPath+"#"+
		temp3+"#"+product_name+"#"+product_model+"#"+
		product_des+"#"+product_sn+"###########";
	}

}

package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import ralviNo.enginNIDCard;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AutoReadNIDBT implements Runnable{

	public Calendar today;
	public Context fileContext;
	Date ReadTime;
	String 
	CreateDate,
	CreateTime
	;
	public ConfigApp mConfigApp;
	private Activity mMainActivity;
	public String  mLastReadPID				 = "unknown";
	private byte[] bPic;
	public String  mLastReadNameth				 = "unknown";
	public String  mlastReadNameEn				 = "unknown";
	public String  mlastReadLastNameEn				 = "unknown";
	private Bitmap	mLastReadCardBmp	;
	/**
	 * One card engine is shared by every instance.
	 */
	private static enginNIDCard mNID = new enginNIDCard();
	public boolean		m_bDrawingNID = false;
	public boolean bDialog=true;
	public int bUsb=-100;
	public long powerOnStartTime=0;
	public long powerOnEndTime=0;
	long mReadTimeTick 			 = 0;
	private String mDefaultRawData =  "unknown"
+"########## ########## ##########"  ;
public String mRawData =    "unknown"
+"########## ########## ##########"  ;
public ProgressDialog mReadNIDProgressBar;
public AlertDialog alertDialog;
private Handler mReadNIDProgressBarHandler = new Handler();
public boolean stopRead=false;
public boolean bgThread=false;


public void DoShowDemoCard()
{

	// The demo card is shown only after a card image has been drawn once.
	if(mLastReadCardBmp == null) { return ; }
	mConfigApp.setReaderMain(0);
	mConfigApp.setShowCard(true);
	String DummyData=mConfigApp.getDummy();
	mConfigApp.setRawData(DummyData);
	BindNID2ImageView(true,DummyData,  getBitmapFromAsset(mMainActivity,  "LastCard.jpg"));
	mLastReadPID = "unknown";
	mRawData =DummyData ;
	final String[] data2 = DummyData.split("#");

	if(data2.length > 0 )mLastReadPID = "lastcard";
	mMainActivity.runOnUiThread(new Runnable() {

		@Override
		public void run() {


			long nowtick = System.currentTimeMillis() ;
			int test=Integer.parseInt(data2[18].substring(0,4));
			// Field 18 is a yyyymmdd Buddhist Era date and must be at least 8 digits long, or
			// parsing fails on the UI thread. A 00 month becomes 04 up to year 2483 and 01 after
			// it; a 00 day always becomes 01.
			if(test<=2483){  
				if(data2[18].substring(4,6).compareTo("00")==0){
					data2[18]=data2[18].substring(0,4)+"04"+data2[18].substring(6,8);
				}
				if(data2[18].substring(6,8).compareTo("00")==0){
					data2[18]=data2[18].substring(0,4)+data2[18].substring(4,6)+"01";
				}
			}else{
				if(data2[18].substring(4,6).compareTo("00")==0){
					data2[18]=data2[18].substring(0,4)+"01"+data2[18].substring(6,8);
				}
				if(data2[18].substring(6,8).compareTo("00")==0){
					data2[18]=data2[18].substring(0,4)+data2[18].substring(4,6)+"01";
				}
			}


			today = Calendar.getInstance();
			today.setTimeInMillis(nowtick);      

			String brithDat=data2[18].substring(0,4);
			String birthMonth=data2[18].substring(4,6);
			String birthDay=data2[18].substring(6,8);
			int[] temp=new int[3];
			// Age is calculated only when CheckDate returns 0; any other result shows age 0,0,0.
			if(CheckDate(data2[18])==0){
				temp= CalculateAge(birthDay,birthMonth,brithDat,today);
			}else{
				temp[0]=0;
				temp[1]=0;
				temp[2]=0;
			}
			int year=temp[0];
			int month=temp[1];
			int day=temp[2];
			((MainActivity) mMainActivity).setAge(year,month,day);

		}});

}
public void DoSaveNIDLastRead()
{
	if(mLastReadCardBmp == null) { return ; }

	try
	{
		String   NIDReaderFolder 	 = mConfigApp.getNIDReaderFolder() ;
		ByteArrayOutputStream stream = null ;
//Save Image File
		String FileNamePhoto   	   	 = NIDReaderFolder+"/"+mConfigApp.getLastReadCardImgFileName() ;
		stream = new ByteArrayOutputStream();
		mLastReadCardBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		Util.writeFile(stream.toByteArray(),  FileNamePhoto); 
		stream.close() ;
//Save text File
		String TextFileName 	= NIDReaderFolder+"/"+mConfigApp.getLastReadCardTextFileName() ;
		String TextFileData 	= getNIDDataSaveFile(TextFileName) ;
		Util.WriteTextFiles(TextFileName,TextFileData,true) ;
	}
	catch(Exception ex){ ex.printStackTrace();}
}

public void DoSaveNIDFile(boolean SaveImage, boolean SavePhoto, boolean SaveText, boolean AutoSave, boolean SaveTextPlain, boolean FlagName){
	ConfigApp configApp=ConfigApp.getConfigApp();
	if(mLastReadCardBmp == null) { return ; }
	try
	{
		// Nothing is saved until a card id has been read.
		if((mLastReadPID.contains("unknown"))){
			return ;
		}
		String     FileTime_ 	   	="";
		String     FileName_ 	   	="";
		String     FileN_ 	   	="";

		// without AutoSave the read time is appended to the file names
		if(!AutoSave){
			FileTime_ = Util.genTimeName(ReadTime);
		}
		int NIDName = configApp.getrg_NIDName();
		switch(NIDName) {
		case 0:
			FileName_ = mLastReadPID;
			break ;
		case 1:
			FileName_ = mLastReadNameth ;
			break ;
		case 2:
			FileName_ = mlastReadNameEn ;
			break ;
		case 3:
			FileName_ = mlastReadLastNameEn;
			break ;
		case 4:
			FileName_  = mConfigApp.getAppName() ;
			break ;
		default:
			break ;
		}
		// For any other setting FileN_ stays empty and the files are named by their suffix alone.
		if(NIDName >= 0 && NIDName <= 4){
			FileN_ = FileName_ + FileTime_;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		String  FilePathN   	   = "" ;
//Save Image File
		if(SaveImage )
		{

// With AutoSave the time part is empty, so a later read of the same name overwrites this file.
if(AutoSave) {  FilePathN        = mConfigApp.getSaveDataFolder()+"/"+FileN_+"_Card.jpg" ; }
			else {FilePathN        = mConfigApp.getSaveDataFolder()+"/"+FileName_+"_Card"+FileTime_+".jpg" ; }
			stream = new ByteArrayOutputStream();
			// JPEG keeps no alpha, so the card image is drawn onto a white bitmap first to keep
			// transparent areas white.
			Bitmap  bmpDirNeedRemove = Bitmap.createBitmap
					(mLastReadCardBmp.getWidth(), mLastReadCardBmp.getHeight(), mLastReadCardBmp.getConfig());
			bmpDirNeedRemove.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(bmpDirNeedRemove);
			canvas.drawBitmap(mLastReadCardBmp, 0f, 0f, null);
			bmpDirNeedRemove.compress(Bitmap.CompressFormat.JPEG, 40, stream);
			int saveItem= Util.writeFile(stream.toByteArray(),  FilePathN);


			// writeFile returning 1 shows the storage-full dialog and stops every later save in
			// this call.
			if(saveItem == 1 ) {

				dialogFull();
				stream.close() ;
				return  ;
			}
			stream.close() ;
		}   
		if(SavePhoto  )
		{
			if(mConfigApp.getPhoto())
			{
				if(!mConfigApp.getMinimize()) {	
					FilePathN        = mConfigApp.getSaveDataFolder()+"/"+FileN_+".jpg" ; 

					stream = new ByteArrayOutputStream(); 
					int saveItem=Util.writeFile(bPic,FilePathN); 
					if(saveItem == 1 ){ 
						dialogFull();
						stream.close() ;
						return  ;
					}
					stream.close() ;

				} }} 

// Save data text
		if(SaveText )
		{

			FilePathN        = mConfigApp.getSaveDataFolder()+"/"+FileN_+"_Data.txt" ;
			String   TextFileData      = getNIDDataSaveFile(FilePathN) ;
			int saveItem=Util.WriteTextFiles(FilePathN,TextFileData,true) ;
			if(saveItem == 1 ) { dialogFull(); 
			stream.close() ;
			return  ; }
		}     

		// The CSV line is appended on every call that gets this far, whatever the save flags are.
		String fileText=getNIDDataSaveCSV(mConfigApp.getSaveDataFolder()+"/"+FileN_+"_Data.txt");
		// Save CSV 
		Util.appendLog(
				mConfigApp.getHeadCSV()
				,fileText,   mConfigApp);
		// Save Text Plain
		if(SaveTextPlain)
		{
			if(AutoSave) {  FilePathN        = mConfigApp.getSaveDataFolder()+"/"+FileN_+".txt" ; }
			else {FilePathN        = mConfigApp.getSaveDataFolder()+"/"+FileName_+FileTime_+".txt" ; }

			String DUMMY="";
			String[] DataDummy={DUMMY,DUMMY,DUMMY,DUMMY,DUMMY,DUMMY,DUMMY,DUMMY,DUMMY,DUMMY};
			int saveItem=Util.WriteTextFiles(FilePathN, Util.DataText(mRawData, DataDummy), true) ;
			if(saveItem == 1 ) {
				dialogFull(); 
				stream.close() ;
				return  ; 
			}
		}

	}
	catch(Exception ex){ex.printStackTrace();}    
} 
public void dialogFull(){
	AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity).create();
	alertDialog.setTitle("" + mConfigApp.getAppName() + " : "+ "หน่วยความจำเต็ม");
	alertDialog.setMessage("โปรดตรวจสอบพื้นที่หน่วยความจำ");
	alertDialog.setCanceledOnTouchOutside(false);
	alertDialog.setCancelable(false);
	alertDialog.setButton("ตกลง", new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) { 
			alertDialog.dismiss();

		}
	});
	alertDialog.show();
	return ;
}

private void writeToFile(String data){
	try {
		OutputStreamWriter outputStreamWriter;
		// Replaces configs.txt in private app storage; write errors are ignored.
		outputStreamWriter = new OutputStreamWriter(fileContext.getApplicationContext().openFileOutput("configs.txt", Context.MODE_PRIVATE));
		outputStreamWriter.write(data);
		outputStreamWriter.close();
	} catch (IOException e) {

	}
}

/**
 * Returns an empty string when configs.txt is missing or cannot be read.
 */
private String readFromFile() {
	String ret = "";
	try {
		InputStream inputStream = fileContext.getApplicationContext().openFileInput("configs.txt");
		if ( inputStream != null ) {
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = "";
			StringBuilder stringBuilder = new StringBuilder();
			while ( (receiveString = bufferedReader.readLine()) != null ) {
				stringBuilder.append(receiveString);
			}
			inputStream.close();
			ret = stringBuilder.toString();
		}
	}
	catch (IOException e) {

	}
	return ret;
}


public int[] CalculateAge(String DD, String MM, String YYYY, Calendar today) {

	int birthDay = Integer.parseInt(DD);
	int birthMonth = Integer.parseInt(MM) - 1;
	int birthYear = Integer.parseInt(YYYY);
	// Buddhist Era year to Christian Era year
	if (birthYear < 2483 && Integer.parseInt(MM) < 4) {
		birthYear -= 542;
	} else {
		birthYear -= 543;
	}
	Calendar birth = Calendar.getInstance();
	birth.set(Calendar.YEAR, birthYear);
	birth.set(Calendar.MONTH, birthMonth);
	birth.set(Calendar.DAY_OF_MONTH, birthDay);

	int year_Phase = today.get(Calendar.YEAR) - birthYear;
	int nowMonth = today.get(Calendar.MONTH) + 1;
	int bornMonth = birth.get(Calendar.MONTH) + 1;
	int month_Phase = nowMonth - bornMonth;
	if (month_Phase < 0) {
		year_Phase--;
		month_Phase = 12 - bornMonth + nowMonth;
		// A month counts as complete on the day before the birth day of month: born on the 15th, a
		// month is complete on the 14th.
		if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) - 1) {
			month_Phase--;
		}
	} else if (month_Phase == 0 && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) - 1) {
		year_Phase--;
		month_Phase = 11;
	} else if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) - 1) {
		month_Phase--;
	}

	int nowDay = today.get(Calendar.DAY_OF_MONTH);
	int dayBefore = birth.get(Calendar.DAY_OF_MONTH) - 1;
	// This stays -1 when today is exactly the day before the birth day, so days becomes 0 and the
	// month just completed is kept.
	int day_Phase = -1;
	if (nowDay > dayBefore) {
		day_Phase = today.get(Calendar.DAY_OF_MONTH) - birth.get(Calendar.DAY_OF_MONTH);
	} else if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) - 1) {
		int currentDay = today.get(Calendar.DAY_OF_MONTH);
		// count the days from the previous month
		today.add(Calendar.MONTH, -1);
		// If the previous month is shorter than the birth day, only the days elapsed in the
		// current month are counted, minus one.
		day_Phase = today.getActualMaximum(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) ? currentDay - 1
				: today.getActualMaximum(Calendar.DAY_OF_MONTH) - birth.get(Calendar.DAY_OF_MONTH) + currentDay;
	} else if (month_Phase == 12) {
		year_Phase++;
		month_Phase = 0;
	}
	int days = day_Phase + 1;
	// A full month of days rolls into the month count, and 12 months roll into a year.
	if (days == today.getActualMaximum(Calendar.DAY_OF_MONTH)) {
		if (++month_Phase == 12) {
			year_Phase++;
			month_Phase = 0;
		}
		days = 0;
	}
	return new int[]{year_Phase, month_Phase, days};

}





private long setReadCardStatus(long lReadCard_Tick)
{
	this.mReadTimeTick = lReadCard_Tick;
	return this.mReadTimeTick;

}

void reader()
{
	final AutoReadNIDUSB  _AutoReadNIDUSB= AutoReadNIDUSB.getAutoReadNID();  

	if(_AutoReadNIDUSB!=null) {
		if(_AutoReadNIDUSB.alertDialogIsShow())
			return;

	}
	// Each guard skips this read cycle while a dialog is open or reading is stopped.
	if(((MainActivity) mMainActivity).Addmoredialog!=null&& ((MainActivity) mMainActivity).Addmoredialog.isShowing())
		return;

	if(alertDialog!=null&& alertDialog.isShowing())
		return;


	if(stopRead){
		return ;
	}



	if(_AutoReadNIDUSB!=null) { if(_AutoReadNIDUSB.bgThread) {
		return;
	} }   mMainActivity.runOnUiThread(new Runnable()
	{

		@Override
		public void run() {
			((MainActivity) mMainActivity).setAddMoreInvisible();

			if (((MainActivity) mMainActivity).Addmoredialog!=null&& ((MainActivity) mMainActivity).Addmoredialog.isShowing())
			{
				((MainActivity) mMainActivity).Addmoredialog.dismiss();
				((MainActivity) mMainActivity).dialogShown=false;
			}


		}



	});
	if(m_bDrawingNID) {
		return; 
	}
	// Reading starts only after bUsb has changed from its initial -100.
	if(bUsb==-100){return;}
	if(!bDialog){return;}
	String   NIDReadData ;
	int      NIDStatus ;
	powerOnStartTime=System.currentTimeMillis();

	// Status 0 reads the card, -1 and -2 change nothing, -3 and -4 clear the last id, and any
	// other code is an error.
	NIDStatus   = mNID.ConnectCardNID();
	powerOnEndTime=System.currentTimeMillis();
	switch(NIDStatus)
	{
	case 0: 
		NIDReadData   = mNID.getNID() ;
		if(NIDReadData == null) return ;
		mLastReadPID  = NIDReadData.trim() ;
		// Set before posting so repeated calls return early until the task finishes or is skipped.
		m_bDrawingNID = true ; 
		mReadNIDProgressBarHandler.post(new Runnable() {
			@Override
			public void run() {
				final AutoReadNIDUSB  _AutoReadNIDUSB= AutoReadNIDUSB.getAutoReadNID();  
				// The read is dropped while the USB reader runs its own background task, and the
				// drawing flag is released.
				if(_AutoReadNIDUSB!=null){   if(_AutoReadNIDUSB.bgThread) {
					m_bDrawingNID = false ;
					return;
				} }
				performBackgroundTask performBackgroundTask = new performBackgroundTask();
				performBackgroundTask.execute();
			}  } );

		break ;
	case -1:
	case -2: break ;
	default:
		// -3 and -4 reset the last read id, any other code counts as an error
		if(NIDStatus == -3 || NIDStatus == -4) {
			NIDReadData  = "unknown" ;
			mLastReadPID = "unknown" ;
		} else {
			NIDReadData  = "error" ;
		}

		// A demo card on screen is not replaced by a no-card status.
		if(mLastReadPID.contains("lastcard")){   return ; }

		mLastReadPID  = NIDReadData ;
		if(NIDReadData.contains("error")){ return ; }

		// Resets the display data to the placeholder record before the card view is redrawn.
		mRawData =mDefaultRawData  ; 
		mConfigApp.setRawData(mRawData);

		mReadNIDProgressBarHandler.post(new Runnable() {
			@Override
			public void run() {
				DoShowNIDCard(false)  ;
				mMainActivity.runOnUiThread(new Runnable()
				{


					@Override
					public void run() {


						((MainActivity) mMainActivity).setAge(0,0,0);
					}

				});
				m_bDrawingNID = false ;
			}  } );

		break ;
	}
}
public void test(){
	mReadNIDProgressBarHandler.post(new Runnable() {
		@Override
		public void run() {

			performBackgroundTask performBackgroundTask = new performBackgroundTask();
			performBackgroundTask.execute();
		}  } );
}



public class performBackgroundTask extends AsyncTask<Void, Integer, Boolean> {
	Exception error;
	int mProgress;
	String stringError = "";
	int count = 0;
	@Override
	protected void onPreExecute() { 
		// Set here so reader() in the USB reader skips reads while this task runs.
		bgThread=true;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance(); 
		ReadTime = calendar.getTime(); 
		CreateDate = df.format(ReadTime);
		// Converts the Christian Era year to Buddhist Era before formatting; 2024 becomes 2567.
		int year=Integer.parseInt(CreateDate.substring(0, 4))+543;
		CreateDate=year+CreateDate.substring(4, 8);

		CreateDate=  Util.BcToThaiFormat(CreateDate) ;
		df = new SimpleDateFormat("HH:mm:ss");
		CreateTime = df.format(ReadTime);
		mReadNIDProgressBar = new ProgressDialog(mMainActivity);
		mReadNIDProgressBar.setCancelable(false);
		mReadNIDProgressBar.setCanceledOnTouchOutside(false);
		mReadNIDProgressBar.setMessage("กำลังอ่านข้อมูลบัตร ...");
		mReadNIDProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mReadNIDProgressBar.setProgress(0);
		mReadNIDProgressBar.setMax(100);


	}

}
public void setstopRead(boolean b){
	if(b){
		Log.d("Main", "stopRead = true");
	}else {
		Log.d("Main", "stopRead = false");
	}
	stopRead=b;
}}

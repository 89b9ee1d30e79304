/*
 * Reads Thai national ID cards through a bonded Bluetooth reader and turns each read into a drawn
 * card image, alerts and saved files. run() polls once a second to attach and bind the reader.
 * Card events then reach mHandler, which blanks the screen and calls reader(), and reader() starts
 * performBackgroundTask when the card answers. That task gathers the text fields, extra fields and
 * photo into mRawData, a '#'-separated record whose field indexes are shared by the renderer, the
 * alert checks and the text, CSV and plain-text writers; its onPostExecute calls
 * DoShowNIDCard(true) to draw and save. The flags m_bDrawingNID, bgThread, stopRead and bDialog,
 * together with the USB reader's state and any open dialog, keep reads from overlapping.
 */
package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import ralviNo.RDJavaCard;
import ralviNo.bt_RDJavaCard;
import ralviNo.enginNIDCard;
import ralviNo.usb_RDJavaCard;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import java.util.Set;
import ralviNo.FtBlueReadException;
import rd.AThaiID.R;

/**
 * Runnable whose run() is the Bluetooth polling loop. The three-argument constructor prepares the
 * card template, registers the instance in mthis and draws a blank card. The one-argument
 * constructor only sets the context and configuration, so the rendering methods, which need
 * mMainActivity and bMap, cannot be used on such an instance.
 */
public class AutoReadNIDBT implements Runnable {

    /**
     * Touch-gesture mode values; the field mode starts at 0, the value of NONE.
     */
    static final int DRAG = 1;
    static final int NONE = 0;
    private static final int Shared = 3;
    static final int ZOOM = 2;
    /**
     * Latest instance built by the three-argument constructor, returned by getAutoReadNID(); the
     * one-argument constructor does not change it.
     */
    private static AutoReadNIDBT mthis;//AutoReadNIDBT object

    /**
     * Static, so every instance shares one Bluetooth card object, one USB card object and one card
     * engine; DoAttachBT attaches mCard_BT and DLJWork binds mNID to it.
     */
    private static bt_RDJavaCard mCard_BT = new bt_RDJavaCard();
    private static usb_RDJavaCard mCard_USB = new usb_RDJavaCard();
    private static enginNIDCard mNID = new enginNIDCard();

    /**
     * formatter and formatterTime turn ReadTime into the date and time columns of the save rows;
     * formatter2 gives tDate, the Gregorian yyyyMMdd that OverDate and CalculatorDate compare
     * against.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMdd");
    private final SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");

    private Activity mMainActivity;

    /**
     * Substring that a bonded device's name must contain for getSelectedDevice to pick it.
     */
    private String ReaderName;
    public String app_ver;
    public Context fileContext;

    //ConfigApp
    public ConfigApp mConfigApp;
    /**
     * Template path read from the app-private configs.txt; bMap is that file decoded, and its
     * width and height set the display size of every rendered card.
     */
    public String resourceBG;
    public Bitmap bMap;


    /**
     * Selects the attach path in DoAttachDevice: UNKOWN_DEVICE also unbinds the engine when
     * attaching fails, BT_DEVICE passes the result on, and any other value gives -1.
     */
    public RDJavaCard.DEVICE mDefaultAttachDev = RDJavaCard.DEVICE.UNKOWN_DEVICE;
    public ArrayList<BluetoothDevice> arrayForBlueToothDevice = new ArrayList<BluetoothDevice>();
    public BluetoothAdapter mBlueToothAdapter = null;

    public Handler handler = new Handler();

    /**
     * Values kept from the last read and used for file names; a PID containing unknown stops
     * saving and sharing, and lastcard marks a demo or restored card that reader() keeps when an
     * error code comes back.
     */
    public String mLastReadPID = "unknown";
    public String mLastReadNameth = "unknown";
    public String mlastReadNameEn = "unknown";
    public String mlastReadLastNameEn = "unknown";
    /**
     * Photo decoded by the background task, or null when photos are off or minimized; with photos
     * on, BindNID2ImageView(boolean) treats null as a failed read.
     */
    public Bitmap PhotoNIDBmp;
    /**
     * Set when reader() accepts a card and cleared in onPostExecute, in the blank-card runnable,
     * or when the USB reader turns out to be busy; reader() returns early while it is set, so
     * reads do not overlap.
     */
    public boolean m_bDrawingNID = false;

    /**
     * Becomes true once mNID binds to the Bluetooth card; from then on DLJWork returns 1 and does
     * not bind again.
     */
    public boolean flag = false;
    /**
     * Dialog that lists the read alerts; reader() skips reading while it is showing.
     */
    public AlertDialog alertDialog;
    /**
     * reader() reads only while this is true.
     */
    public boolean bDialog = true;
    /**
     * Last alert text, one item per line, each starting with an asterisk; the save rows rebuild it
     * into one field.
     */
    public String Alert;

    /**
     * Full-size card dimensions; the renderers draw at 1271x802, and DoShowLastReadNID rescales a
     * reloaded image to these values.
     */
    public int mBitmapOutWidth = 1271;
    public int mBitmapOutHeight = 802;
    /**
     * Last result of DoAttachDevice; -100 means no attach attempt has finished yet, and reader()
     * does nothing in that state.
     */
    public int bUsb = -100;
    /**
     * Years, months and days of age from CalculateAge, shown through MainActivity.setAge and
     * tested by the age alerts.
     */
    public int age[] = new int[3];
    /**
     * Bind retries used by DLJWork; it goes up on each -2 result, and the retry path stops once it
     * reaches 2.
     */
    public int count = 0;
    /**
     * Millisecond stamps around the power-on, text and photo reads; onPostExecute reports EndTime
     * minus textStartTime.
     */
    public long powerOnStartTime = 0;
    public long powerOnEndTime = 0;
    public long textStartTime = 0;
    public long textEndTime = 0;
    public long photoStartTime = 0;
    public long photoEndTime = 0;
    public long alertStartTime = 0;
    public long alertEndTime = 0;
    public long EndTime = 0;

    /**
     * Gregorian yyyyMMdd of the read time, set in doInBackground.
     */
    public String tDate;
    /**
     * Date that ages are measured against; the background task and DoShowDemoCard set it before
     * getAge or CalculateAge reads it.
     */
    public Calendar today;

    /**
     * Zoom and drag state; mode starts at NONE.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDist = 1.0F;
    int mode = 0;

    /**
     * Text pieces for the card image, filled by the BindNID2ImageView overloads. CreateDate and
     * CreateTime come from onPreExecute or from the three-argument overload, and hold a
     * Buddhist-era date and an HH:mm:ss time.
     */
    String PID;
    String TFullName;
    String EFullName;
    String TBirthDate;
    String EBirthDate;
    String FullAddress;
    String Addr1;
    String Addr2;
    String TIssueDate;
    String EIssueDate;
    String TExpireDate;
    String EExpireDate;
    String CardCodePID;
    String CreateTime;
    String CreateDate;

    /**
     * Moment the current read started, set in onPreExecute; the save rows and the duplicate-read
     * alert format it.
     */
    Date ReadTime;
    String EName;
    String ELastName;
    /**
     * Raw photo bytes from the card, which DoSaveNIDFile writes unchanged as the .jpg photo file.
     */
    private byte[] bPic;

    /**
     * Placeholder record whose first field contains unknown, so DataText rejects it; reader()
     * restores it when a card cannot be read as an ID card.
     */
    private String mDefaultRawData = "unknown########## ########## ##########";
    /**
     * Current card record, fields split on '#': 0 the 13-digit ID, 1 to 4 Thai title and names, 5
     * to 8 English title and names, 9 to 16 address parts, 17 the sex code, 18 birth date, 19
     * issuer, 20 issue date, 21 expiry date, with all dates Buddhist-era yyyyMMdd, and 26 a code
     * that DataText needs to be at least 14 characters long.
     */
    public String mRawData = mDefaultRawData;

    /**
     * Fixed Thai and English labels that both BindNID2ImageView overloads draw at set positions.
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

    /**
     * Footer text; the app version is appended when it is drawn.
     */
    String DFooter = "ไม่ใช่บัตรประจำตัวประชาชน สร้างภาพบัตรโดย AThaiID ";
    String DCreateDate = "วันเวลาที่อ่านบัตร";

    String DWebsite = "www.vendor.example";


    /**
     * Last card-status stamp from setReadCardStatus: 0 while mHandler handles a message, then the
     * current time.
     */
    long mReadTimeTick = 0;
    /**
     * Holds the delayed blank-card redraws posted by mHandler; a new card removes them before
     * reading.
     */
    Handler handler1 = new Handler();

    private Bitmap mLastReadCardBmp;
    private String gCreateTime = "ไม่มีข้อมูล";
    /**
     * Handler bound to the thread that built this object; reader() posts the background task and
     * the blank redraw through it instead of starting them on the polling thread.
     */
    private Handler mReadNIDProgressBarHandler = new Handler();
    public ProgressDialog mReadNIDProgressBar;
    public TouchImageView mImgBgview;
    /**
     * While true, reader() returns at once; set through setstopRead.
     */
    public boolean stopRead = false;
    /**
     * True from onPreExecute to the end of onPostExecute; reader() checks the USB reader's copy of
     * this flag, so the two readers do not read at the same time.
     */
    public boolean bgThread = false;
    public static Thread mDLYThread;
    public static DLY_Retry mDLYNID;
    /**
     * Redraws the blank template and zeroes the shown age; mHandler posts it with delays when the
     * display mode keeps a card on screen after removal.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            boolean IsReadFromForce = false;
            DoShowNIDCard(IsReadFromForce);
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mMainActivity).setAge(0, 0, 0);
                }
            });

        }
    };


    //read card//////////////////////////////////////////////////////////////////////////////////////////
    private final Handler mHandler = new Handler() {
        // Handles card-status messages from mCard_BT, registered in run(). Only what 57345 is
        // handled: arg1 3 clears the card or schedules a blank one, and arg1 1 starts a read; any
        // other message only refreshes the status stamp.
        @Override
        public void handleMessage(Message msg) {
            // Zeroes the stamp while the message is handled; the last step stamps the current time
            // again.
            setReadCardStatus(0);
            switch (msg.what) {
                case 57345:

                    switch (msg.arg1) {

                        case 3:

                            // The display mode decides when a blank card replaces the shown one: 0
                            // at once with the age hidden, 1 after one minute and again after
                            // five, 2 only after five. Other values leave the card as it is.
                            switch (mConfigApp.getrg_display()) {
                                case 0:
                                    boolean IsReadFromForce = false;
                                    DoShowNIDCard(IsReadFromForce);
                                    mMainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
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
                            break;

                        // A card event: pending blank redraws are removed so they cannot wipe the
                        // new card, the screen is blanked and zeroed, and then reader() starts the
                        // read.
                        case 1:

                            handler1.removeCallbacks(run);//remove delay when insert card again
                            boolean IsReadFromForce = false;
                            DoShowNIDCard(IsReadFromForce);
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) mMainActivity).setAge(0, 0, 0);
                                }
                            });

                            reader();
                            break;

                    }
                    break;
            }
            setReadCardStatus(new Date().getTime());

        }

    };
//////////////////////////////////////////////////////////////////////////////////////////
//    end read card


    public AutoReadNIDBT(Activity mMainActivity, Context fileContext, String ReaderName)
    {

        // Context used for assets, app-private files, toasts and the card engine.
        this.fileContext = fileContext;
        this.ReaderName = ReaderName;

        mConfigApp = ConfigApp.getConfigApp();

        // Template path stored by an earlier start; an empty result or an undecodable file gives a
        // null bMap, and the bundled template is installed below.
        resourceBG = readFromFile();

        // Decoded no smaller than 1904x1200 where the image allows, using a power-of-two sample
        // size.
        bMap = decodeFile(new File(resourceBG), 1904, 1200);
        if (bMap == null) {

            // Copies the bundled template from assets to the configured template path, records
            // that path in configs.txt and decodes it, so later starts take the saved path at
            // once.
            ConfigApp.createDirIfNotExists(mConfigApp.mNIDReader + "/Template");
            String strTemplate = mConfigApp.getTemplate();

            AssetManager assetManager = fileContext.getAssets();
            InputStream fileFromIs = null;
            try {
                fileFromIs = assetManager.open("bg/nid_2b_rl_bb_rc.png");
                File fileToSave = new File(strTemplate);

                byte[] buffer = new byte[1024];
                FileOutputStream fout = new FileOutputStream(fileToSave);
                int len = 0;

                // Copies in 1 KB blocks until read returns -1.
                while ((len = fileFromIs.read(buffer, 0, 1024)) >= 0) {
                    fout.write(buffer, 0, len);
                }
                fout.flush();
                fout.close();
                fileFromIs.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stores the template path even when the copy failed, so the next start tries that
            // path first.
            writeToFile(mConfigApp.getTemplate());

            resourceBG = readFromFile();

            bMap = decodeFile(new File(resourceBG), 1904, 1200);
        }

        // mMainActivity has to be set before DoShowNIDCard below, which finds the image view
        // through it and posts to the UI thread with it.
        this.mMainActivity = mMainActivity;
        mthis = this;

        // The shown read time starts as the no-data text until a card is read.
        mConfigApp.setCreateTime(gCreateTime);

        /// get app version
        PackageInfo pInfo = null;
        // app_ver is drawn in the footer and written to the save rows; it stays null if the
        // package lookup fails.
        try {
            pInfo = this.mMainActivity.getPackageManager().getPackageInfo(this.mMainActivity.getPackageName(), 0);
            app_ver = pInfo.versionName;


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Starts with the blank template on screen and a zero age.
        boolean IsReadFromForce = false;
        DoShowNIDCard(IsReadFromForce);
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mMainActivity).setAge(0, 0, 0);
            }
        });
    }

    /**
     * Lighter constructor: no activity, no template and no registration in mthis.
     */
    public AutoReadNIDBT(Context fileContext)
    {

        this.fileContext = fileContext;

        mConfigApp = ConfigApp.getConfigApp();

    }

    public boolean alertDialogIsShow() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return true;
        }
        return false;
    }

    public static AutoReadNIDBT getAutoReadNID() {
        return mthis;
    }

    /**
     * Prefers the USB card when a device is attached to it, then the Bluetooth card; null when
     * neither has one.
     */
    public static RDJavaCard getRDJavaCard() {
        if (mCard_USB.GetAttachDevice() != null) {
            return mCard_USB;
        } else if (mCard_BT.GetAttachDevice() != null) {
            return mCard_BT;
        }
        return null;
    }

    /**
     * Makes two passes over the file: the first reads only the bounds, the second decodes with the
     * sample size found. Returns null when the file is missing; an image BitmapFactory cannot read
     * also comes back as null.
     */
    public static Bitmap decodeFile(File f, int WIDTH, int HIGHT) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            //Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // For a 3808x2400 file and a 1904x1200 target, 3808/1/2 = 1904 and 2400/1/2 = 1200
            // both meet the target, so scale becomes 2; 3808/2/2 = 952 does not, so the loop stops
            // and the image decodes at 1904x1200.
            while (o.outWidth / scale / 2 >= WIDTH && o.outHeight / scale / 2 >= HIGHT)
                scale *= 2;

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Null when the asset cannot be opened or decoded.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * Returns the current record string as it is kept in mRawData.
     */
    public String getNIDData() {
        return mRawData;
    }

    /**
     * Converts a record that holds the card data in fields 5 to 26, with the sex as a word at 22
     * and Gregorian yyyy-MM-dd dates at 23, 25 and 26, into the mRawData layout, with sex code 1
     * or 2 and Buddhist-era yyyyMMdd dates. Input with fewer than 27 fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getFormatDataSaveFile(String strNID) {

        String rawdata_temp[] = strNID.split("#");
        String NIDCode = rawdata_temp[5];
        String ThaiTitleName = rawdata_temp[6];
        String Thaily = rawdata_temp[7];
        String ThaiMidlyName = rawdata_temp[8];
        String ThaiLyName = rawdata_temp[9];
        String EngTitleName = rawdata_temp[10];
        String EngLyName = rawdata_temp[11];
        String EngMidlyName = rawdata_temp[12];
        String EngLyName2 = rawdata_temp[13];
        String ThaiAddryNo = rawdata_temp[14];
        String ThaiAddrNo = rawdata_temp[15];
        String ThaiAddrMoo = rawdata_temp[16];
        String ThaiAddrlyName = rawdata_temp[17];
        String ThaiAddrSoi = rawdata_temp[18];
        String ThaiAddrRoad = rawdata_temp[19];
        String ThaiAddrTumbon = rawdata_temp[20];
        String ThaiAddrSTumbon = rawdata_temp[21];
        String ThaiSex = rawdata_temp[22];
        String Sex;
        // Only the exact word that getNIDDataSaveFile writes for code 1 maps to 1; any other text,
        // empty included, becomes 2.
        if (ThaiSex.compareTo("ชาย") == 0) {
            Sex = "1";
        } else {
            Sex = "2";
        }
        // Fixed positions expect yyyy-MM-dd; a shorter field throws
        // StringIndexOutOfBoundsException, and a non-digit year or month throws
        // NumberFormatException.
        String DOBY = rawdata_temp[23].substring(0, 4);
        String DOBM = rawdata_temp[23].substring(5, 7);
        String DOBD = rawdata_temp[23].substring(8, 10);
        int BD = Integer.parseInt(DOBY) + 543;
        String Birthdate;
        // Dates before Buddhist year 2484 with a month below 4 are one year less, as those months
        // closed the Buddhist year before 1941 (the reverse in getNIDDataSaveFile). For example,
        // "1935-02-10" gives 1935 + 543 = 2478, and month 02 < 4, so the result is "24770210".
        // "1950-02-10" gives 24930210, with no change.
        if (BD < 2484 && Integer.parseInt(DOBM) < 4) {
            Birthdate = String.valueOf(BD - 1) + DOBM + DOBD;
        }else {
            Birthdate = String.valueOf(BD) + DOBM + DOBD;
        }
        // Field 24, the issuer, is copied unchanged.
        String ISSUE = rawdata_temp[24];
        // The issue date follows the birth-date rule: 2015-06-01 gives 2015 + 543 = 2558, and
        // month 06 is not below 4, so the result is 25580601.
        String ISUY = rawdata_temp[25].substring(0, 4);
        String ISUM = rawdata_temp[25].substring(5, 7);
        String ISUD = rawdata_temp[25].substring(8, 10);
        int ISU = Integer.parseInt(ISUY) + 543;
        String Issuedate;
        if (ISU < 2484 && Integer.parseInt(ISUM) < 4) {
            Issuedate = String.valueOf(ISU - 1) + ISUM + ISUD;
        }else{
            Issuedate = String.valueOf(ISU) + ISUM + ISUD;
        }
        // The expiry date follows the same rule.
        String EXPY = rawdata_temp[26].substring(0, 4);
        String EXPM = rawdata_temp[26].substring(5, 7);
        String EXPD = rawdata_temp[26].substring(8, 10);
        int EXP = Integer.parseInt(EXPY) + 543;
        String Expiredate;
        if (EXP < 2484 && Integer.parseInt(EXPM) < 4) {
            Expiredate = String.valueOf(EXP - 1) + EXPM + EXPD;

        }else {
            Expiredate = String.valueOf(EXP) + EXPM + EXPD;
        }

        // Fields 0 to 21 of the mRawData layout, then five more separators.
        return NIDCode + "#" + ThaiTitleName + "#" + Thaily + "#" + ThaiMidlyName + "#" + ThaiLyName + "#" + EngTitleName + "#" + EngLyName + "#" +
                EngMidlyName + "#" + EngLyName2 + "#" + ThaiAddryNo + "#" + ThaiAddrNo + "#" + ThaiAddrMoo + "#" + ThaiAddrlyName + "#" + ThaiAddrSoi + "#" + ThaiAddrRoad +
                "#" + ThaiAddrTumbon + "#" + ThaiAddrSTumbon + "#" + Sex + "#" + Birthdate + "#" + ISSUE + "#" + Issuedate + "#" + Expiredate + "#" + "####";
    }

	/**
	 * Builds one '#' row for the text data file: read date and time, the counter from read.cnt, a
	 * fixed check label, the alert text, the formatted field 26, fields 0 to 16 of mRawData, the
	 * gender word, birth date, issuer, issue and expiry dates in Gregorian form, two photo cells,
	 * version, model, description, Extra3 and trailing separators. sub_file is the path of the
	 * data file being written; the photo path is derived from it.
	 */
	public String getNIDDataSaveFile(String sub_file){
		String rawdata = "";
		String[] subStr;
		// Needs mRawData with at least 27 fields and a ReadTime set by onPreExecute.
		subStr = mRawData.split("#");
		String today = formatter.format(ReadTime);
		String time = formatterTime.format(ReadTime);
		String readcount = Util.ReadTextFile(mConfigApp.getNIDReaderFolder()
				+ "/read.cnt");
		String alert = "";
		// Alert becomes one field: the first line loses its first two characters, each later line
		// has its first asterisk turned into a semicolon, and the lines are joined. For "* Age"
		// and "* Expired" on two lines the result is "Age; Expired"; runs of blank lines count as
		// one break.
		if (Alert != null && !Alert.equals("")) {
			String[] sub_warning = Alert.split("\\n+");
			for (int i = 0; i < sub_warning.length; i++) {
				if (i == 0) {
					sub_warning[i] = sub_warning[i].substring(2,
							sub_warning[i].length());
				} else {
					sub_warning[i] = sub_warning[i].replaceFirst("\\*", ";");

				}
			}
			alert = "";
			for (int i = 0; i < sub_warning.length; i++) {
				alert += sub_warning[i];
			}
		} else {
			alert = "";
		}

		rawdata = today + "#" + time + "#" + readcount + "#"
				+ "ตรวจบัตร#" + alert + "#";
		{
			// Field 26 split as yyyy-MM-rest: 12345678901234 becomes 1234-56-78901234.
			rawdata += subStr[26].substring(0, 4) + "-"
					+ subStr[26].substring(4, 6) + "-"
					+ subStr[26].substring(6);
			rawdata += "#" + subStr[0];
			rawdata += "#" + subStr[1];
			rawdata += "#" + subStr[2];
			rawdata += "#" + subStr[3];
			rawdata += "#" + subStr[4];
			rawdata += "#" + subStr[5];
			rawdata += "#" + subStr[6];

			rawdata += "#" + subStr[7];
			rawdata += "#" + subStr[8];
			// The house-number field gets a fixed Thai prefix.
			rawdata += "#" + "เลขที่ " + subStr[9];
			rawdata += "#" + subStr[10];
			rawdata += "#" + subStr[11];
			rawdata += "#" + subStr[12];
			rawdata += "#" + subStr[13];
			rawdata += "#" + subStr[14];
			rawdata += "#" + subStr[15];
			rawdata += "#" + subStr[16];

			// Code 1 gives the first word; any other code gives the second.
			String gender = "";
			if (subStr[17].compareTo("1") == 0) {
				gender = "ชาย";
			} else {
				gender = "หญิง";
			}

			// Buddhist-era yyyyMMdd to Gregorian yyyy-MM-dd; unknown month/day get defaults
			String yyyy = subStr[18].substring(0, 4);
			String MM = subStr[18].substring(4, 6);
			String dd = subStr[18].substring(6, 8);
			// Unknown parts of a Buddhist-era date are filled before conversion: month 00 or 99
			// becomes 04 up to year 2483 and 01 after it, and day 00 or 99 becomes 01.
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			// Buddhist year minus 543, plus one when the year is 2483 or earlier and the month is
			// below 4, which reverses getFormatDataSaveFile. 24800210 gives 1938-02-10, 25300215
			// gives 1987-02-15, and 24830000 gives 1940-04-01.
			int thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) <= 2483) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}

			rawdata += "#" + gender;
			rawdata += "#" + thai_yyyy + "-" + MM + "-" + dd;

			rawdata += "#" + subStr[19];
			// Issue date, field 20, with the same defaults and shift; for whole years, < 2484 is
			// the same test as <= 2483.
			yyyy = subStr[20].substring(0, 4);
			MM = subStr[20].substring(4, 6);
			dd = subStr[20].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) < 2484) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}
			rawdata += "#" + thai_yyyy + "-" + MM + "-" + dd;

			// Expiry date, field 21, with the same rule: an all-nine lifelong date becomes
			// 9456-01-01, and an all-zero one becomes -543-04-01.
			yyyy = subStr[21].substring(0, 4);
			MM = subStr[21].substring(4, 6);
			dd = subStr[21].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) < 2484) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}
			rawdata += "#" + thai_yyyy + "-" + MM + "-" + dd;
			// The photo cells are filled only when photos are auto-saved, read and not minimized,
			// and file naming is not mode 4; otherwise both cells are empty.
			if (mConfigApp.getAutoSavePhoto() && mConfigApp.getPhoto()
					&& !mConfigApp.getMinimize()
					&& mConfigApp.getrg_NIDName() != 4) {
				// Drops the 9-character _Data.txt suffix and adds .jpg, giving the photo path that
				// DoSaveNIDFile writes: folder/X_Data.txt becomes folder/X.jpg. A path shorter
				// than 9 characters throws.
				sub_file = sub_file.substring(0, sub_file.length() - 9)
						+ ".jpg";
				String photo_name = "";
				String slash = "/";

				// File name after the last forward slash, used in the spreadsheet links.
				String[] sub_file2 = sub_file.split(slash);
				photo_name = sub_file2[sub_file2.length - 1];
				// ==============Photo
				if (mConfigApp.getrg_csv() == 0) {
					rawdata += "#" + sub_file;
					rawdata += "#" + "=hyperlink(\"\"" + sub_file + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else if (mConfigApp.getrg_csv() == 1) {
					photo_name = "D:\\AThaiID_CSV\\" + mConfigApp.AppName
							+ "_Data\\" + photo_name;
					rawdata += "#" + sub_file;
					rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else if (mConfigApp.getrg_csv() == 2) {
					photo_name = "C:\\Documents and Settings\\All Users\\ThaiID"
							+ "\\" + mConfigApp.AppName + "_Data\\" + photo_name;
					rawdata += "#" + sub_file;
					rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else if (mConfigApp.getrg_csv() == 3) {
					photo_name = "C:\\Users\\Public\\ThaiID" + "\\"
							+ mConfigApp.AppName + "_Data\\" + photo_name;
					rawdata += "#" + sub_file;
					rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else if (mConfigApp.getrg_csv() == 4) {
					// Custom folder: one trailing slash is removed, and the separator follows
					// whichever slash kind appears last. For C:\data/out\ the trim gives
					// C:\data/out; the last '/' is at index 7 and the last '\' at 2, so '/' joins
					// the parts. An empty setting links relative to AppName_Data.
					String path_csv = mConfigApp.getPath_csv();
					if (path_csv.compareTo("") != 0) {
						if (path_csv.endsWith("\\")
								|| path_csv.endsWith("/")) {
							path_csv = path_csv.substring(0,
									path_csv.length() - 1);
						}
						int slash1 = path_csv.lastIndexOf("/");
						int slash2 = path_csv.lastIndexOf("\\");
						if (slash1 >= 0 && slash2 >= 0) {
							if (slash1 <= slash2) {
								slash = "\\";
							} else {
								slash = "/";
							}
						} else if (slash2 >= 0) {
							slash = "\\";
						} else {
							slash = "/";
						}
						photo_name = path_csv + slash + mConfigApp.AppName + "_Data"
								+ slash + photo_name;

						rawdata += "#" + sub_file;
						rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
					} else {
						photo_name = mConfigApp.AppName + "_Data" + "\\"
								+ photo_name;
						rawdata += "#" + sub_file;
						rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
					}

				} else {
					rawdata += "#" + sub_file;
					rawdata += "#";
				}
			} else {
				rawdata += "#";
				rawdata += "#";
			}
			// Version is the app name and app_ver; a null app_ver prints as null.
			String version = mConfigApp.getAppName() + " " + app_ver;
			rawdata += "#" + version;
			rawdata += "#" + mConfigApp.getModel();
			rawdata += "#" + mConfigApp.getDescription();
			rawdata += "#" + mConfigApp.getExtra3();
			// Eleven empty trailing fields.
			rawdata += "###########";
		}

		return rawdata;

	}
	/**
	 * Writes the same columns as getNIDDataSaveFile, each value in double quotes and separated by
	 * commas, and returns them after a leading CRLF so that each call adds one line to the CSV
	 * log.
	 */
	public String getNIDDataSaveCSV(String sub_file) {
		String csv = "";
		String rawdata = "";
		String[] subStr;
		// Same preconditions as getNIDDataSaveFile: mRawData with at least 27 fields, and ReadTime
		// set.
		subStr = mRawData.split("#");
		String today = formatter.format(ReadTime);
		String time = formatterTime.format(ReadTime);
		String readcount = Util.ReadTextFile(mConfigApp.getNIDReaderFolder()
				+ "/read.cnt");
		String alert = "";
		if (Alert != null && !Alert.equals("")) {
			String[] sub_warning = Alert.split("\\n+");
			for (int i = 0; i < sub_warning.length; i++) {
				if (i == 0) {
					sub_warning[i] = sub_warning[i].substring(2,
							sub_warning[i].length());
				} else {
					sub_warning[i] = sub_warning[i].replaceFirst("\\*", ";");

				}
			}
			alert = "";
			for (int i = 0; i < sub_warning.length; i++) {
				alert += sub_warning[i];
			}
		} else {
			alert = "";
		}

		rawdata = "\"" + today + "\"" + ",\"" + time + "\"" + ",\""+ readcount + "\"" + ","
				+ "\"ตรวจบัตร\"" + ",\"" + alert + "\"" + ",";
		{
			rawdata += "\"" + subStr[26].substring(0, 4) + "-"
					+ subStr[26].substring(4, 6) + "-"
					+ subStr[26].substring(6) + "\"";
			// Excel mode keeps the first field as text with ="..."
			rawdata += "," + (mConfigApp.getExcel_Comp() ? "=" : "") + "\"" + subStr[0] + "\"";
			rawdata += "," + "\"" + subStr[1] + "\"";
			rawdata += "," + "\"" + subStr[2] + "\"";
			rawdata += "," + "\"" + subStr[3] + "\"";
			rawdata += "," + "\"" + subStr[4] + "\"";
			rawdata += "," + "\"" + subStr[5] + "\"";
			rawdata += "," + "\"" + subStr[6] + "\"";

			rawdata += "," + "\"" + subStr[7] + "\"";
			rawdata += "," + "\"" + subStr[8] + "\"";
			rawdata += "," + "\"" + "เลขที่ " + subStr[9] + "\"";
			rawdata += "," + "\"" + subStr[10] + "\"";
			rawdata += "," + "\"" + subStr[11] + "\"";
			rawdata += "," + "\"" + subStr[12] + "\"";
			rawdata += "," + "\"" + subStr[13] + "\"";
			rawdata += "," + "\"" + subStr[14] + "\"";
			rawdata += "," + "\"" + subStr[15] + "\"";
			rawdata += "," + "\"" + subStr[16] + "\"";

			String gender = "";
			if (subStr[17].compareTo("1") == 0) {
				gender = "ชาย";
			} else {
				gender = "หญิง";
			}

			// Buddhist-era yyyyMMdd to Gregorian yyyy-MM-dd; unknown month/day get defaults
			String yyyy = subStr[18].substring(0, 4);
			String MM = subStr[18].substring(4, 6);
			String dd = subStr[18].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			int thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) <= 2483) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}

			rawdata += "," + "\"" + gender + "\"";
			rawdata += ",\"" + thai_yyyy + "-" + MM + "-" + dd + "\"";

			rawdata += ",\"" + subStr[19] + "\"";
			yyyy = subStr[20].substring(0, 4);
			MM = subStr[20].substring(4, 6);
			dd = subStr[20].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) < 2484) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}
			rawdata += ",\"" + thai_yyyy + "-" + MM + "-" + dd+ "\"";

			yyyy = subStr[21].substring(0, 4);
			MM = subStr[21].substring(4, 6);
			dd = subStr[21].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) < 2484) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}
			rawdata += ",\"" + thai_yyyy + "-" + MM + "-" + dd+ "\"";
			String photo_name;
			if (mConfigApp.getAutoSavePhoto() && mConfigApp.getPhoto()
					&& !mConfigApp.getMinimize()
					&& mConfigApp.getrg_NIDName() != 4) {
				// The photo path is derived from the _Data.txt path, as in getNIDDataSaveFile.
				sub_file = sub_file.substring(0, sub_file.length() - 9)
						+ ".jpg";
				photo_name = "";
				String slash = "/";

				String[] sub_file2 = sub_file.split(slash);
				photo_name = sub_file2[sub_file2.length - 1];
				// ==============Photo
				if (mConfigApp.getrg_csv() == 0) {
					photo_name=sub_file;
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "=hyperlink(\"\"" + photo_name+ "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
				} else if (mConfigApp.getrg_csv() == 1) {
					photo_name = "D:\\AThaiID_CSV\\" + mConfigApp.AppName
							+ "_Data\\" + photo_name;
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
				} else if (mConfigApp.getrg_csv() == 2) {
					photo_name = "C:\\Documents and Settings\\All Users\\ThaiID"
							+ "\\" + mConfigApp.AppName + "_Data\\" + photo_name;
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
				} else if (mConfigApp.getrg_csv() == 3) {
					photo_name = "C:\\Users\\Public\\ThaiID" + "\\"
							+ mConfigApp.AppName + "_Data\\" + photo_name;
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
				} else if (mConfigApp.getrg_csv() == 4) {
					String path_csv = mConfigApp.getPath_csv();
					if (path_csv.compareTo("") != 0) {
						if (path_csv.endsWith("\\")
								|| path_csv.endsWith("/")) {
							path_csv = path_csv.substring(0,
									path_csv.length() - 1);
						}
						int slash1 = path_csv.lastIndexOf("/");
						int slash2 = path_csv.lastIndexOf("\\");
						if (slash1 >= 0 && slash2 >= 0) {
							if (slash1 <= slash2) {
								slash = "\\";
							} else {
								slash = "/";
							}
						} else if (slash2 >= 0) {
							slash = "\\";
						} else {
							slash = "/";
						}
						photo_name = path_csv + slash + mConfigApp.AppName + "_Data"
								+ slash + photo_name;

						rawdata += ",\"" + sub_file + "\"";
						rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
					} else {
						photo_name = mConfigApp.AppName + "_Data" + "\\"
								+ photo_name;
						rawdata += ",\"" + sub_file + "\"";
						rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
					}

				} else {
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "\"";
				}
			} else {
				photo_name="";
				rawdata += ",\"" + "\"";
				rawdata += ",\"" + "\"";
			}
			String version = mConfigApp.getAppName() + " " + app_ver;
			String Model = mConfigApp.getModel();
			String Description = mConfigApp.getDescription();
			String Barcode = mConfigApp.getExtra3();

			// Excel mode appends a tab character, byte 9, to a non-empty model and description.
			// Java always supports UTF-8, so csv is set on this path.
			if(mConfigApp.getExcel_Comp()){
				byte[] b = new byte[] { 9 };
				String bString;
				try {
					bString = new String(b, "UTF-8");
					rawdata += ",\"" + version + "\"";
					if(Model.compareTo("")!=0){
						Model+=bString;
					}
					rawdata += ",\"" + Model + "\"";
					if(Description.compareTo("")!=0){
						Description+=bString;
					}
					rawdata += ",\"" + Description + "\"";
					rawdata += ",\"" + Barcode + "\"";
					rawdata += "," + "\"" + "\"";
					// The leading CRLF starts a new line when the result is appended to the log.
					csv="\r\n"+rawdata;
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}else{
				rawdata += ",\"" + version + "\"";
				rawdata += "," + "\"" + Model + "\"";
				rawdata += ","  + "\"" + Description + "\"";
				rawdata += ","  + "\"" + Barcode + "\"";
				rawdata += ","  + "\"" + "\"";
				csv="\r\n"+rawdata;
			}

		}
		return csv;

	}

    /**
     * Builds a label : value text block from mRawData, 26 lines, each ending in CRLF. Returns an
     * error text instead when field 0 is blank or contains unknown, as in the default record.
     */
    private String DataText() {
        String rawTextList[] = {
                "เลขประจำตัวประชาชน", "ชื่อตัวและชื่อสกุล", "Name", "ที่อยู่",
                "เกิดวันที่", "วันออกบัตร", "วันบัตรหมดอายุ", "เพศ", "หน่วยงานที่ออกบัตร", "วันเวลาที่อ่านบัตร/เก็บข้อมูล",
                "โปรแกรม", "ชื่อเครื่อง/จุดตรวจ/สาขา", "อายุ", "เลขหมายคำขอบัตรประจำตัวประชาชน", "ชนิดเอกสาร", "หมายเหตุ", "บันทึก 1", "บันทึก 2", "บันทึก 3", "บันทึก 4", "บันทึก 5", "บันทึก 6", "บันทึก 7", "บันทึก 8", "บันทึก 9", "บันทึก 10",
        };
        // Defaults: the no-data text for the first 15 values, and empty text for values 15 to 25.
        String retTextList[] = {"ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "", "", "", "", "", "", "", "", "", "", ""};
        String temp[] = mRawData.split("#");
        int n;
        for (n = 0; n < temp.length; n++)
            temp[n] = temp[n].trim();

        // Checked after trimming; a record with fewer fields than the indexes read below throws
        // ArrayIndexOutOfBoundsException.
        if(temp[0].compareTo("") == 0) return "บันทึกข้อมูลผิดพลาด";
        if (temp[0].contains("unknown") || (temp[0].compareTo("") == 0))
            return "บันทึกข้อมูลผิดพลาด";

        String idCardNo = temp[0];

        // ID grouped 1-4-5-2-1: 1234567890121 becomes 1 2345 67890 12 1; the output line removes
        // the spaces again.
        retTextList[0] = idCardNo.substring(0, 1) + " "
                + idCardNo.substring(1, 5) + " " + idCardNo.substring(5, 10)
                + " " + idCardNo.substring(10, 12) + " "
                + idCardNo.substring(12);

        // Each name or address value joins the non-empty fields of its range with a space before
        // each one except the first index of the range: Thai 1 to 4, English 5 to 8, address 9 to
        // 16.
        retTextList[1] = "";
        for (int i = 1; i < 5; i++) {
            if (temp[i].length() > 0) {
                if (i != 1) {
                    retTextList[1] = retTextList[1] + " " + temp[i];
                } else {
                    retTextList[1] = retTextList[1] + temp[i];
                }
            }
        }
        retTextList[2] = "";
        for (int i = 5; i < 9; i++) {
            if (temp[i].length() > 0) {
                if (i != 5) {
                    retTextList[2] = retTextList[2] + " " + temp[i];
                } else {
                    retTextList[2] = retTextList[2] + temp[i];
                }
            }
        }
        // Dashes are removed so that yyyyMMdd and yyyy-MM-dd dates both reach BcToThaiFormat in
        // the same form.
        temp[18] = temp[18].replace("-", "");
        retTextList[4] = Util.BcToThaiFormat(temp[18]);

        retTextList[3] = "";
        for (int i = 9; i < 17; i++) {
            if (temp[i].length() > 0) {
                if (i != 9) {
                    retTextList[3] = retTextList[3] + " " + temp[i];
                } else {
                    retTextList[3] = retTextList[3] + temp[i];
                }
            }
        }
        temp[20] = temp[20].replace("-", "");

        // all-zero or all-nine dates mean the card never expires
        if (!temp[20].contains("00000000") && !temp[20].contains("99999999"))
            retTextList[5] = Util.BcToThaiFormat(temp[20]);
        else
            retTextList[5] = "ตลอดชีพ";

        temp[21] = temp[21].replace("-", "");

        if (!temp[21].contains("00000000") && !temp[21].contains("99999999"))
            retTextList[6] = Util.BcToThaiFormat(temp[21]);
        else
            retTextList[6] = "ตลอดชีพ";

        // Sex code 1 or 2 picks a word, and any other number picks the unknown word; a non-number
        // throws NumberFormatException.
        Integer gender = Integer.parseInt(temp[17]);
        if (gender == 1) {
            retTextList[7] = "ชาย";
        } else if (gender == 2) {
            retTextList[7] = "หญิง";
        } else {
            retTextList[7] = "ไม่ทราบ";
        }

        // The issuer is filled only when split kept at least 22 fields.
        if (temp.length >= 22)
            retTextList[8] = temp[19];

        // Read time, app name and version, model, Extra3 and description come from the
        // configuration; field 26 comes from the record.
        retTextList[9] = mConfigApp.getCreateTime();
            retTextList[10] = mConfigApp.getAppName() + " " + mConfigApp.getAppver();
            retTextList[11] = mConfigApp.getModel();
        // substring(6, 14) needs field 26 to have at least 14 characters.
        retTextList[13] = temp[26].substring(0,4) + "-" + temp[26].substring(4,6) + "-" + temp[26].substring(6,14) ;
        retTextList[14] = mConfigApp.getExtra3();
        retTextList[15] = mConfigApp.getDescription();

        String ret = "";
        // Entry 0 prints the ID without spaces; entry 12 takes the age text from a fresh ConfigApp
        // lookup, with the no-data text when it is null or empty.
        for (int n2 = 0; n2 < 26; n2++) {
            ret += rawTextList[n2];
            if (n2 == 0)
                ret += " : " + retTextList[n2].replace(" ", "") + "\r\n";
            else if (n2 == 12) {
                mConfigApp = ConfigApp.getConfigApp();
                if ((mConfigApp.getAge() != null) && (!mConfigApp.getAge().equals("")))
                    ret += " : " + mConfigApp.getAge() + "\r\n";
                else
                    ret += " : ไม่มีข้อมูล" + "\r\n";
            } else
                ret += " : " + retTextList[n2] + "\r\n";
        }
        return ret;
    }

    /**
     * Polling loop for the Bluetooth reader. Each second it calls DoAttachDevice. A result of 0
     * comes only from the pass on which mNID binds, so the card-status handler is registered and
     * one read is tried once per bind; later reads arrive through mHandler.
     */
    @Override
    public void run() {
        try {
            m_bDrawingNID = false;

            // Polls once a second, as the USB thread does. Only a FtBlueReadException ends the
            // loop, and any other exception leaves run() uncaught.
            while (true) {
                // -2 means no matching bonded device, -1 a failed attach or a retry, 1 already
                // bound or a bind given up, and 0 a new bind.
                bUsb = DoAttachDevice();

                if (bUsb == 0) {
                    mCard_BT.registerCardStatusMonitoring(mHandler);
                    reader();
                    long nowtime = (new Date()).getTime();
                    setReadCardStatus(nowtime);
                }
                // An interrupt is only logged; the loop goes on.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (FtBlueReadException e) {

            e.printStackTrace();
        }
    }

    /**
     * Tries one read and stamps the status; returns true whether or not a card was read.
     */
    public boolean Detect() throws FtBlueReadException {
        reader();
        long nowtime = (new Date()).getTime();
        setReadCardStatus(nowtime);
        return true;
    }

    /**
     * Turns d/m/y text into the day, a Thai month abbreviation and the year: 5/3/2567 becomes 5
     * มี.ค. 2567. A month outside 1 to 12 gives null, null or empty input is returned as it is,
     * and a missing part or a non-number throws.
     */
    public String ChangeMonth(String day) {
        if ((day != null) && (day.compareTo("") != 0)) {
            String Date[] = day.split("/");
            int mon = Integer.parseInt(Date[1]);
            String ret;
            switch (mon) {
                case 1:
                    ret = Date[0] + " ม.ค. " + Date[2];
                    break;
                case 2:
                    ret = Date[0] + " ก.พ. " + Date[2];
                    break;
                case 3:
                    ret = Date[0] + " มี.ค. " + Date[2];
                    break;
                case 4:
                    ret = Date[0] + " เม.ย. " + Date[2];
                    break;
                case 5:
                    ret = Date[0] + " พ.ค. " + Date[2];
                    break;
                case 6:
                    ret = Date[0] + " มิ.ย. " + Date[2];
                    break;
                case 7:
                    ret = Date[0] + " ก.ค. " + Date[2];
                    break;
                case 8:
                    ret = Date[0] + " ส.ค. " + Date[2];
                    break;
                case 9:
                    ret = Date[0] + " ก.ย. " + Date[2];
                    break;
                case 10:
                    ret = Date[0] + " ต.ค. " + Date[2];
                    break;
                case 11:
                    ret = Date[0] + " พ.ย. " + Date[2];
                    break;
                case 12:
                    ret = Date[0] + " ธ.ค. " + Date[2];
                    break;
                default:
                    ret = null;
                    break;
            }

            return ret;
        } else
            return day;
    }

    /**
     * Whole years of age on the date held in today, which must be set first. One day is taken off
     * the birth date, so the count goes up on the day before the birthday: for a birth on
     * 2000-03-10, on 2024-03-09 the shifted date is 2000-03-09, day 9 is not below 9, so the age
     * is 24. _month is 1-based; a negative age throws IllegalArgumentException.
     */
    public double getAge(int _year, int _month, int _day) {

        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d;

        y = today.get(Calendar.YEAR);
        m = today.get(Calendar.MONTH) + 1;
        d = today.get(Calendar.DAY_OF_MONTH);

        cal.set(_year, _month - 1, _day);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        float age = y - cal.get(Calendar.YEAR);
        if (m < cal.get(Calendar.MONTH) + 1
                || (m == cal.get(Calendar.MONTH) + 1 && d < cal
                .get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        if (age < 0) {
            throw new IllegalArgumentException("Age < 0");
        }
        return age;

    }

    /**
     * Milliseconds from the second date to the first: the first is yyyyMMdd and the second
     * dd/MM/yyyy, both parsed at midnight in the default time zone. 19900101 against 02/01/1990
     * gives -86400000. Parsing is lenient, so 32/03/2024 is read as 01/04/2024. A parse failure is
     * logged and gives 0, the same value as two equal dates.
     */
    public long CalculatorDate(String BcToThaiFormat, String ThaiToBcFormat) {

        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyyMMdd");
        java.text.SimpleDateFormat formatterF2 = new java.text.SimpleDateFormat(
                "dd/MM/yyyy");
        long diff = 0;
        try {
            Date DateB = formatter.parse(BcToThaiFormat);
            Date DateF = formatterF2.parse(ThaiToBcFormat);

            diff = DateB.getTime() - DateF.getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return diff;

    }

    /**
     * Checks a Buddhist-era yyyyMMdd date and returns the first problem found: 1 wrong length, 2
     * year not four digits, 3 month not 01 to 12, 4 day not 01 to 31, 5 day 31 in April, June,
     * September or November, 6 February past 29 in a leap year, 7 February past 28 otherwise, and
     * 0 for a valid date. A month or day of 00 or 99 fails as 3 or 4.
     */
    public int CheckDate(String DATE) {
        if (DATE.length() != 8) {
            return 1;

        }
        String PatternDateAD_year = DATE.substring(0, 4);
        String PatternDateAD_month = DATE.substring(4, 6);
        String PatternDateAD_day = DATE.substring(6, 8);


        if (!PatternDateAD_year.matches("[0-9][0-9][0-9][0-9]")) {
            return 2;
        }

        if (!PatternDateAD_month.
                matches("0[1-9]|1[0-2]")) {
            return 3;
        }

        if (!PatternDateAD_day.
                matches("0[1-9]|1[0-9]|2[0-9]|3[0-1]")) {
            return 4;

        }

        // the year is in the Buddhist era, so 543 is taken off for the leap-year test
        if (((PatternDateAD_month.compareTo("04") == 0 || PatternDateAD_month.compareTo("06") == 0
                || PatternDateAD_month.compareTo("09") == 0 || PatternDateAD_month.compareTo("11") == 0)
                && (Integer.parseInt(PatternDateAD_day) > 30))) {
            return 5;
        } else {
            // A leap year is any Gregorian year divisible by 4: 25670230 gives 2567 - 543 = 2024,
            // which divides by 4, and day 30 > 29, so the result is 6.
            if ((PatternDateAD_month.compareTo("02") == 0) && (((Integer.parseInt(PatternDateAD_year) - 543) % 4 == 0))) {
                if ((Integer.parseInt(PatternDateAD_day) > 29)) {
                    return 6;
                }

            } else if (PatternDateAD_month.
                    compareTo("02") == 0 && (((Integer.parseInt(PatternDateAD_year) - 543) % 4 != 0))) {

                if ((Integer.parseInt(PatternDateAD_day) > 28)) {
                    return 7;
                }
            }
        }

        return 0;
    }

    /**
     * True when the Buddhist-era date, moved to its Gregorian year, is on or before NOW, whose
     * first 8 characters are Gregorian yyyyMMdd. 25300215 becomes the number 19870215, which is
     * not above 20240101, so the result is true. The year and the month-day part are joined as
     * text, then parsed.
     */
    public boolean OverDate(String DATEBE, String NOW) {
        int nowDate;
        int adYear;
        int adDate;
        nowDate = Integer.parseInt(NOW.substring(0, 8));
        adYear = Integer.parseInt(DATEBE.substring(0, 4));
        adYear = adYear - 543;
        adDate = Integer.parseInt(adYear + DATEBE.substring(4, 8));
        if (adDate > nowDate) {
            return false;
        } else {
            return true;
        }
    }

    // checks the 13-digit ID and its mod-11 check digit
    public boolean CheckID(String idcard) {
        int Value = 0;
        int tempValue2;
        // Length and all-digit checks come first, so the digit parsing below cannot fail.
        if (idcard.length() != 13) {
            return false;
        }
        if (!idcard.matches("[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]")) {
            return false;
        }
        // Weights the first 12 digits from 13 down to 2 and expects the last digit to equal (11 -
        // sum mod 11) mod 10. For 123456789012 the sum is 352, 352 mod 11 is 0, and 11 mod 10 is
        // 1, so 1234567890121 passes.
        int i = 0;
        while (i < 12) {
            tempValue2 = (int) (Float.parseFloat(idcard.substring(i, i + 1)) * (13 - i));
            Value += tempValue2;
            i++;

        }
        return ((Value = ((11 - (Value % 11)) % 10)) == Integer.parseInt(idcard.substring(12, 13)));
    }

    /**
     * True for any non-empty text; whitespace counts as content, and null throws.
     */
    public boolean Checknull(String value) {
        if (value.compareTo("") != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds arrayForBlueToothDevice from the bonded devices whose non-null name contains
     * ReaderName, and returns the last one added, or null when none match; the order is the set's
     * iteration order.
     */
    BluetoothDevice getSelectedDevice() {
        arrayForBlueToothDevice.clear();
        BluetoothDevice tmp = null;
        // Needs Bluetooth hardware, because getDefaultAdapter returns null without it.
        mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = mBlueToothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice deivce : bondedDevices) {
                String DeviceName = deivce.getName();
                if (DeviceName == null) {
                    continue;
                }
                if (-1 == DeviceName.indexOf(ReaderName)) {
                    continue;
                }
                arrayForBlueToothDevice.add(deivce);
            }
        }
        if (arrayForBlueToothDevice.size() > 0) {
            tmp = arrayForBlueToothDevice.get(arrayForBlueToothDevice.size() - 1);
        }
        return tmp;
    }

    /**
     * Attaches the selected reader to mCard_BT and binds it: -2 when there is no matching device,
     * -1 when attaching fails, otherwise the DLJWork result. If the attached device has the same
     * address, the code goes straight to DLJWork; a different device first unbinds the engine and
     * detaches the old one.
     */
    private int DoAttachBT() {
        int ReturnValue;
        BluetoothDevice Device = getSelectedDevice();
        if (null == Device) {
            return -2;
        }
        BluetoothDevice device = mCard_BT.GetAttachDevice();
        if (null != device) {
            if (device.getAddress().contentEquals(Device.getAddress())
                    ) {
                return DLJWork();
            }
            mNID.BindReader(fileContext, null);
            mCard_BT.DeattachDevice();
        }
        if (!mCard_BT.AttachDevice(Device)) {
            return -1;
        }
        // Short pause between attaching and binding.
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ReturnValue = DLJWork();
        return ReturnValue;
    }

	/**
	 * Binds mNID to the Bluetooth card until one bind succeeds. Returns 0 on the bind that
	 * succeeds, after the status is set on the UI thread; -1 after a -2 result while fewer than
	 * two retries are used; and 1 when already bound, after any other failure code, or once the
	 * retries are spent. With repeated -2: the first call sets count to 1, waits and returns -1;
	 * the second sets count to 2, waits, shows the dialog and returns -1; the third skips the
	 * block and returns 1.
	 */
	public int DLJWork() {
	
		int ret = -2;
		
		if (flag == false) {
			
			ret = mNID.BindReader(fileContext, mCard_BT);
			
			if (ret == 0) {				
				
				mMainActivity.runOnUiThread(new Runnable() {
					public void run() {
						((MainActivity) mMainActivity).setStatusConnect();
					}
				});
				flag = true;
				return 0;
				
			} else {
				if (ret == -2) {
					
					if (count < 2) {
						Log.i("athai", "Retry");
						count++;
						// Calls the retry delay object's run() on the calling thread instead of
						// starting a thread.
						mDLYNID = new DLY_Retry(mMainActivity);
						mDLYNID.run();
						
						if (count >= 2) {
							
							// On the second -2 the unregistered-reader dialog is shown through
							// BlockingOnUIRunnable; its OK button sets demo status and shows the
							// demo card.
							new BlockingOnUIRunnable(mMainActivity, new BlockingOnUIRunnableListener() {
								public void onRunOnUIThread() {								
									AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity).create();
									alertDialog.setTitle(mConfigApp.getAppName() + " : พบข้อผิดพลาด");
									alertDialog.setMessage("เครื่องอ่านบลูทูธนี้ ("+ mConfigApp.getReaderName() + ") ยังไม่ได้ลงทะเบียน\nโปรดติดต่อบริษัท ตัวอย่าง");
									alertDialog.setCanceledOnTouchOutside(false);
									alertDialog.setCancelable(false);
									alertDialog.setButton("ตกลง",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													
													mMainActivity.runOnUiThread(new Runnable() {
														public void run() {
															((MainActivity) mMainActivity).setStatusDemo();
														}
													});
													DoShowDemoCard();
													alertDialog.dismiss();
												}
											});
									alertDialog.show();
								}
							}
							).startOnUiAndWait();

						}
						return -1;
					}
				}
			}
		}
		return 1;
	}
	
	/**
	 * Attach step for the polling loop. With UNKOWN_DEVICE, any result other than 0 or 1 unbinds
	 * the engine before it is returned; with BT_DEVICE the result is passed on; any other device
	 * kind gives -1 without trying.
	 */
	int DoAttachDevice() throws FtBlueReadException {
		int isBT = -1;
		if (mDefaultAttachDev == RDJavaCard.DEVICE.UNKOWN_DEVICE) {
			isBT = DoAttachBT();
			if (isBT == 0) {
				return 0;
			} else if (isBT == 1) {
				return 1;
			} else {
				mNID.BindReader(fileContext, null);
				return isBT;
			}
			
		} else if (mDefaultAttachDev == RDJavaCard.DEVICE.BT_DEVICE) {
			isBT = DoAttachBT();
			return isBT;
		}
		return -1;
	}
	
	/**
	 * Shows the card for the current record when isRead is true, or the blank template. A null
	 * image, which with isRead means photos are on but none was decoded, gives a toast, an
	 * optional tone and ShowCard false. A drawn read card is saved according to the auto-save
	 * settings and marked as shown; the blank path sets ShowCard false and ReaderMain 3, and
	 * zeroes the timer.
	 */
	void DoShowNIDCard(boolean isRead) {
		Bitmap PhotoBmp = null;
		
		PhotoBmp = BindNID2ImageView(isRead);
		
		if (null == PhotoBmp) {
			Toast.makeText(fileContext, "อ่านบัตรไม่ได้",Toast.LENGTH_SHORT).show();
			
			// A new ToneGenerator is made for each failure, and the tone plays on its own thread,
			// so this method does not wait for it.
			if (mConfigApp.getSound()) {
				final ToneGenerator toneG = new ToneGenerator(
						AudioManager.STREAM_ALARM, 100);
				new Thread(new Runnable() {
					public void run() {
						try {
							toneG.startTone(ToneGenerator.TONE_SUP_CONFIRM);
							Thread.sleep(300); // wait 300ms.
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}	
			mConfigApp.setShowCard(false);
	
		} else {
			
			// Saving reads mLastReadCardBmp, which BindNID2ImageView has just replaced with this
			// card.
			if (isRead) {
				DoSaveNIDFile(mConfigApp.getAutoSaveCard(),mConfigApp.getAutoSavePhoto(),mConfigApp.getAutoSaveText(),mConfigApp.getAutoSaveLastOnly(),mConfigApp.getAutoSaveData(),mConfigApp.getAutoSaveCSV());
				
				mConfigApp.setShowCard(true);
			} else {
				mConfigApp.setShowCard(false);
				mConfigApp.setReaderMain(3);	
				mMainActivity.runOnUiThread(new Runnable() {
					public void run() {
						((MainActivity) mMainActivity).setTimer(0);
					}
				});
			}
		}
	}
	
	/**
	 * Draws the card image: the template is scaled to 1271x802 and made mutable, then, when isRead
	 * is true, each field of mRawData is drawn at a fixed position. A display copy scaled back to
	 * bMap's size is set on the image view, and the full-size image is kept in mLastReadCardBmp
	 * for saving and sharing. It touches views, so it must run on the UI thread.
	 */
	Bitmap BindNID2ImageView(boolean isRead) {
		Bitmap templateBmp = null;
		Bitmap newBmp = null;
		Canvas canvas = null;
		Bitmap FImgBmp = null;
		Bitmap PhotoBmp = null;

		String CardDataRaw = null;
		String[] strR = null;

		templateBmp = bMap;
		newBmp = Bitmap.createScaledBitmap(templateBmp, 1271, 802, true);
		newBmp = newBmp.copy(Bitmap.Config.ARGB_8888, true);
		
		canvas = new Canvas(newBmp);
		canvas.drawARGB(0, 0, 0, 0);
		Paint paint = new Paint();
		// 0xFF424242 as a signed int, the same gray the other overload uses; this paint only draws
		// the photo.
		paint.setColor(-12434878);
		float maxTextWidth = 0;
		if (isRead) {
			
			CardDataRaw = mRawData;
			strR = CardDataRaw.split("#");

			for (int i = 0; i < strR.length; ++i) {
				strR[i] = strR[i].trim();
			}

			PID = strR[0];
			// The middle name, field 3, is part of the Thai name only when present.
			TFullName = strR[1] + " " + strR[2] + " " + strR[4];
			
			if (strR[3].compareTo("") != 0) {
				TFullName = strR[1] + " " + strR[2] + " " + strR[3] + " " + strR[4];
			}
			
			// EName and ELastName start as title plus first name and middle plus last name; the
			// width check below can rearrange them.
			EFullName = strR[5] + " " + strR[6] + " " + strR[7] + " "+ strR[8];
			EName = strR[5] + " " + strR[6];
			ELastName = strR[7] + " " + strR[8];

			TBirthDate = Util.BcToThaiFormat(strR[18]);

			EBirthDate = Util.BcToEngFormat(strR[18]);

			// Each address part gets a trailing space when it is non-empty, so empty parts add
			// nothing to the joined line.
			String Addr11 = strR[9].trim();
			if (Addr11.length() > 0) {
				Addr11 = Addr11 + " ";
			} else {
				Addr11 = "";
			}
			
			String Addr12 = strR[10].trim();
			if (Addr12.length() > 0) {
				Addr12 = Addr12 + " ";
			} else {
				Addr12 = "";
			}
			
			String Addr13 = strR[11].trim();
			if (Addr13.length() > 0) {
				Addr13 = Addr13 + " ";
			} else {
				Addr13 = "";
			}
			
			// strR was trimmed above, so replacing on strR[12] gives the same text as on the
			// trimmed copy; here and in the next parts the long Thai words are replaced by their
			// abbreviations.
			String Addr14 = strR[12].trim();
			Addr14 = strR[12].replace("ซอย", "ซ.");
			if (Addr14.length() > 0) {
				Addr14 = Addr14 + " ";
			} else {
				Addr14 = "";
			}

			String Addr15 = strR[13].trim();
			Addr15 = strR[13].replace("ถนน", "ถ.");
			if (Addr15.length() > 0) {
				Addr15 = Addr15 + " ";
			} else {
				Addr15 = "";
			}

			String Addr16 = strR[14].trim();

			Addr16 = strR[14].replace("ตำบล", "ต.");
			if (Addr16.length() > 0) {
				Addr16 = Addr16 + " ";
			} else {
				Addr16 = "";
			}

			// Addr1 holds the street-level parts; Addr2 holds district and province, joined by a
			// space.
			Addr1 = Addr11 + Addr12 + Addr13 + Addr14 + Addr15 + Addr16;
			String Addr17 = strR[15].replace("อำเภอ", "อ.");
			String Addr18 = strR[16].replace("จังหวัด", "จ.");
			Addr2 = Addr17 + " " + Addr18;

			FullAddress = Addr1 + " " + Addr2;

			
			// An all-nine or all-zero run anywhere in the field prints as lifelong in both
			// languages.
			if (strR[20].contains("99999999") || strR[20].contains("00000000")) {
				TIssueDate = "ตลอดชีพ";
				EIssueDate = "LIFELONG";
			} else {
				TIssueDate = Util.BcToThaiFormat(strR[20]);
				EIssueDate = Util.BcToEngFormat(strR[20]);
			}
			

			if (strR[21].contains("99999999") || strR[21].contains("00000000")) {
				TExpireDate = "ตลอดชีพ";
				EExpireDate = "LIFELONG";
			} else {
				TExpireDate = Util.BcToThaiFormat(strR[21]);
				EExpireDate = Util.BcToEngFormat(strR[21]);
			}

			// CreateDate and CreateTime were set by onPreExecute of the read that produced
			// mRawData.
			gCreateTime = CreateDate + " " + CreateTime + " น.";
			mConfigApp.setCreateTime(gCreateTime);

			// Field 26 is shown as yyyy-MM-rest; fewer than 6 characters throws.
			CardCodePID = strR[26];
			CardCodePID = CardCodePID.substring(0, 4) + "-"
					+ CardCodePID.substring(4, 6) + "-"
					+ CardCodePID.substring(6);

			// With photos on and not minimized, a missing photo blanks the screen and returns
			// null, so DoShowNIDCard reports the read as failed; otherwise the photo is stretched
			// to 280x334 at (958, 380).
			if (mConfigApp.getPhoto()) {
				if (!mConfigApp.getMinimize()) {
					PhotoBmp =  PhotoNIDBmp;

					if (null == PhotoBmp) {
						DoShowNIDCard(false);
						mMainActivity.runOnUiThread(new Runnable() {
							public void run() {
								((MainActivity) mMainActivity).setAge(0, 0, 0);
							}
						});
						return null;
					} else {
						PhotoBmp = Bitmap.createScaledBitmap(PhotoBmp, 280, 334,
								false);
						canvas.drawBitmap(PhotoBmp, 958f, 380f, paint);
					}						
				}		
			}

			Paint p = new Paint();
			// The font is loaded from assets on each render.
			Typeface font = Typeface.createFromAsset(fileContext.getAssets(), "fonts/UPCDB.TTF");
		     
		    p.setTypeface(font);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			p.setTextSize(72);
			// Labels go at fixed pixel positions on the 1271x802 canvas; size, color and bold are
			// set again before each draw because the same Paint is reused.
			canvas.drawText(DTHeader, 220, 74, p); 
			
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(DEHeader, 676, 74, p);

			p.setColor(Color.BLACK);
			p.setTextSize(51);
			p.setFakeBoldText(true);
			canvas.drawText(DPID, 220,124, p);

			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			p.setTextSize(51);
			canvas.drawText(DEPID, 220, 152, p);

			p.setColor(Color.BLACK);
			p.setTextSize(51);
			p.setFakeBoldText(true);
			canvas.drawText(DTFullName, 130, 236, p);

			p.setColor(Color.BLUE);
			p.setTextSize(51);
			p.setFakeBoldText(false);
			canvas.drawText(DEName, 400, 300, p);
			canvas.drawText(DELastName, 400, 352, p);

			p.setColor(Color.BLACK);
			p.setTextSize(51);
			p.setFakeBoldText(true);
			canvas.drawText(DTBirthDate, 440, 404, p);

			p.setColor(Color.BLUE);
			p.setTextSize(51);
			p.setFakeBoldText(false);
			canvas.drawText(DEBirthDate, 440, 456, p);

			p.setColor(Color.BLACK);
			p.setTextSize(51);
			p.setFakeBoldText(true);
			canvas.drawText(DFullAddress, 130, 540, p);
			
			p.setColor(Color.BLACK);
			p.setTextSize(45);
			p.setFakeBoldText(true);
			canvas.drawText(DTIssueDate, 130, 662, p);

			p.setColor(Color.BLUE);
			p.setTextSize(45);
			p.setFakeBoldText(false);
			canvas.drawText(DEIssueDate, 130, 742, p);

			p.setColor(Color.BLACK);
			p.setTextSize(45);
			p.setFakeBoldText(true);
			canvas.drawText(DTExpireDate, 696, 662, p);

			p.setColor(Color.BLUE);
			p.setTextSize(45);
			p.setFakeBoldText(false);
			canvas.drawText(DEExpireDate, 696,742, p);

			p.setColor(Color.BLUE);
			p.setTextSize(45);
			p.setFakeBoldText(false);
			canvas.drawText(DCreateDate, 420, 706, p);
			
			p.setColor(Color.BLACK);
			p.setTextSize(45);
			p.setFakeBoldText(false);
			canvas.drawText(DWebsite, 400, 742, p);

			p.setColor(Color.BLACK);
			p.setTextSize(42);
			canvas.drawText(DFooter+app_ver, 130, 788, p);

			p.setColor(Color.BLACK);
			p.setTextSize(90);
			p.setFakeBoldText(true);
			// ID grouped 1-4-5-2-1 at 90px, for example 1 2345 67890 12 1.
			canvas.drawText(PID.substring(0,1) + " " + PID.substring(1, 5) + " "
					+ PID.substring(5, 10) + " " + PID.substring(10,12) + " " + PID.substring(12),
					570, 148, p);

			// The Thai name starts at 90px and, when it is wider than 800px, is drawn at the first
			// smaller whole size that fits.
			p.setTextSize(90);
			maxTextWidth = 800;
			if (p.measureText(TFullName) > maxTextWidth) {
				float txtsz = determineMaxTextSize(TFullName, maxTextWidth,
						p);
				p.setTextSize(txtsz);
			}
			canvas.drawText(TFullName, 380, 236, p);

			// At 60px, if middle and last names exceed 600px, the middle name moves to the first
			// line; if that line then exceeds 650px, the first line goes back to title and first
			// name and the middle name shrinks to an initial, as in A. Smith.
			p.setTextSize(60);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			// EFullName ถ้ามีความยาวเกิน หาร 2  
			 
			if (p.measureText(ELastName) > 600) {
				EName = strR[5] + " " + strR[6] + " " + strR[7];
				ELastName = strR[8];
				
				if (p.measureText(EName) > 650) {
					EName = strR[5] + " " + strR[6];
					ELastName = strR[7].substring(0, 1) + ". " + strR[8];				
				}
			} 
			
			canvas.drawText(EName, 510, 300, p);
			canvas.drawText(ELastName, 570, 352, p);

			p.setTextSize(60);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(TBirthDate, 560, 404, p);

			p.setTextSize(60);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EBirthDate, 648, 456, p);

			String ab1 = "";
			String ab2 = "";
			p.setTextSize(60);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			// Address wrap: txtwidth starts at 800, so the loop runs at least once. Each pass
			// fills line one in order while it stays under 680px (725 - 45) and puts the rest on
			// line two; if line two is over 725px the size drops by 1px. When the remeasure then
			// fits, the loop ends and keeps the split made at the earlier size: 760px at 60
			// shrinking to 720px at 59 draws both lines at 59.
			float txtsize = 60f;
			float txtwidth = maxTextWidth;
			float chkWidth = 725;

			// Split the address over two lines, shrinking the text until the second line fits
			while (txtwidth > chkWidth) {
				String[] ab = { Addr11, Addr12, Addr13, Addr14, Addr15, Addr16,
						Addr17 + " ", Addr18 + " " };

				ab1 = ab[0];
				ab2 = "";
				String t = "";
				// For i = 0 only the first part is tested, and line one already holds it.
				for (int i = 0; i < ab.length; i++) {
					t = ab1 + (ab[i]);
					float w = determineMaxText(t, p);
					if (w < chkWidth - 45) {
						if (i != 0)
							ab1 = ab1 + (ab[i]);
					} else {
						for (; i < ab.length; i++) {
							ab2 = ab2 + (ab[i]);
						}
						break;
					}
				}

				txtwidth = determineMaxText(ab2, p);
				if (txtwidth > chkWidth) {
					txtsize -= 1;
					p.setTextSize(txtsize);
					txtwidth = determineMaxText(ab2, p);
				}
			}

			canvas.drawText(ab1, 220, 540, p);
			canvas.drawText(ab2, 130, 586, p);
			
			p.setTextSize(51);
			p.setColor(Color.BLACK);
			canvas.drawText(TIssueDate, 130, 626, p);

			p.setTextSize(51);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EIssueDate, 130, 706, p);

			p.setTextSize(51);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(TExpireDate, 696, 626, p);

			p.setTextSize(51);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EExpireDate, 696, 706, p);

			p.setTextSize(51);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(false);
			canvas.drawText(CreateDate, 436, 626, p);

			p.setTextSize(51);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(false);
			canvas.drawText(CreateTime + " น.", 450, 666, p);
			
			String strPhoto = "Photo not set";
			// With photos off, the photo slot shows a note instead.
			if (!mConfigApp.getPhoto()) {		
				p.setTextSize(51);
				p.setColor(fileContext.getResources().getColor(R.color.Blue));
				p.setFakeBoldText(false);
				canvas.drawText(strPhoto, 1005, 420, p);
			}

			p.setTextSize(51);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(CardCodePID, 976, 754, p);
		}
		
		// The view is looked up on each call.
		mImgBgview = mMainActivity.findViewById(R.id.idImgViewNID);

		// Display copy at template size; mLastReadCardBmp keeps the 1271x802 image.
		FImgBmp = Bitmap.createScaledBitmap(newBmp, bMap.getWidth(), bMap.getHeight(), false);
		mImgBgview.setImageBitmap(FImgBmp);
		mLastReadCardBmp = newBmp;

		return FImgBmp;
	}	

    /**
     * Same layout from a given record and photo, used for the demo card. The read time is stamped
     * as now with a Buddhist-era year, because no read task ran. A null picture shows the blank
     * card and returns null; DrawText false renders only the blank template.
     */
    Bitmap BindNID2ImageView(boolean DrawText, String rawdata, Bitmap picture) {

        Bitmap bitmap2 = Bitmap.createScaledBitmap(bMap, 1271, 802, true);
        // create a mutable mBitmap cardBmp
        Bitmap cardBmp = bitmap2.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(cardBmp);
        canvas.drawARGB(0, 0, 0, 0);
        Paint paint = new Paint();
        paint.setColor(0xFF424242);

        if (DrawText) {
            String[] temp;
            String delimiter = "#";
            temp = rawdata.split(delimiter);
            for (int i = 0; i < temp.length; i++)
                temp[i] = temp[i].trim();

            PID = temp[0];
            TFullName = temp[1] + " " + temp[2] + " " + temp[4];
            if (temp[3].compareTo("") != 0)
                TFullName = temp[1] + " " + temp[2] + " " + temp[3] + " " + temp[4];

            EFullName = temp[5] + " " + temp[6] + " " + temp[7] + " " + temp[8];

            EName = temp[5] + " " + temp[6];
            ELastName = temp[7] + " " + temp[8];

            TBirthDate = Util.BcToThaiFormat(temp[18]);
            EBirthDate = Util.BcToEngFormat(temp[18]);

            String Temp = temp[9].trim();
            if (Temp.length() > 0) Temp = Temp + " ";

            String tempHome2 = temp[10].trim();
            if (tempHome2.length() > 0) tempHome2 = tempHome2 + " ";

            String tempHome3 = temp[11].trim();
            if (tempHome3.length() > 0) tempHome3 = tempHome3 + " ";

            temp[12] = temp[12].trim();
            String tempHome4 = temp[12].replace("ซอย", "ซ.");
            if (tempHome4.length() > 0) tempHome4 = tempHome4 + " ";

            temp[13] = temp[13].trim();
            String tempHome5 = temp[13].replace("ถนน", "ถ.");
            if (tempHome5.length() > 0) tempHome5 = tempHome5 + " ";

            temp[14] = temp[14].trim();
            String tempHome6 = temp[14].replace("ตำบล", "ต.");
            if (tempHome6.length() > 0) tempHome6 = tempHome6 + " ";
            Addr1 = Temp + tempHome2 + tempHome3 + tempHome4 + tempHome5 + tempHome6;

            String tempHome7 = temp[15].replace("อำเภอ", "อ.");

            String tempHome8 = temp[16].replace("จังหวัด", "จ.");
            Addr2 = tempHome7 + " " + tempHome8;
            FullAddress = Addr1 + " " + Addr2;

            if (temp[20].contains("99999999") || temp[20].contains("00000000")) {
                TIssueDate = "ตลอดชีพ";
                EIssueDate = "LIFELONG";
            } else {
                TIssueDate = Util.BcToThaiFormat(temp[20]);
                EIssueDate = Util.BcToEngFormat(temp[20]);
            }

            if (temp[21].contains("99999999") || temp[21].contains("00000000")) {
                TExpireDate = "ตลอดชีพ";
                EExpireDate = "LIFELONG";
            } else {
                TExpireDate = Util.BcToThaiFormat(temp[21]);
                EExpireDate = Util.BcToEngFormat(temp[21]);
            }

            // Today's Gregorian yyyyMMdd gets 543 added to its year: 20240309 becomes 25670309
            // before BcToThaiFormat.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            CreateDate = dateFormat.format(cal.getTime());
            CreateDate = (Integer.parseInt(CreateDate.substring(0, 4)) + 543) +
                    CreateDate.substring(4, 8);
            CreateDate = Util.BcToThaiFormat(CreateDate);

            SimpleDateFormat time_date = new SimpleDateFormat("HH:mm:ss");
            CreateTime = time_date.format(cal.getTime());

            gCreateTime = CreateDate + " " + CreateTime + " น.";
            mConfigApp.setCreateTime(gCreateTime);

            CardCodePID = temp[26];
            CardCodePID = CardCodePID.substring(0, 4) + "-" + CardCodePID.substring(4, 6) + "-" +
                    CardCodePID.substring(6);

            // -----------------------------------------------------------------------------------------
            if (picture == null) {
                DoShowNIDCard(false);
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) mMainActivity).setAge(0, 0, 0);
                    }
                });
                return null;
            }
            int width = picture.getWidth();
            int height = picture.getHeight();
            int newWidth = 280;
            int newHeight = 334;
            float xPos = 958f;
            float yPos = 380f;
            // The photo is stretched to the same 280x334 slot at (958, 380) as in the read
            // overload.
            Bitmap bitMap2 = Bitmap.createScaledBitmap(picture, newWidth, newHeight, false);

            canvas.drawBitmap(bitMap2, xPos, yPos, paint);
            // -----------------------------------------------------------------------------------------
            Paint myPaint = new Paint();
            Typeface type = Typeface.createFromAsset(fileContext.getAssets(), "fonts/UPCDB.TTF");
            myPaint.setTypeface(type);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(true);
            myPaint.setTextSize(72);
            canvas.drawText(DTHeader, 220f, 74, myPaint);

            myPaint.setColor(Color.BLUE);
            myPaint.setFakeBoldText(false);
            canvas.drawText(DEHeader, 676f, 74, myPaint);

            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(51);
            myPaint.setFakeBoldText(true);
            canvas.drawText(DPID, 220f, 124, myPaint);

            myPaint.setColor(Color.BLUE);
            myPaint.setFakeBoldText(false);
            myPaint.setTextSize(51);
            canvas.drawText(DEPID, 220f, 152, myPaint);

            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(51);
            myPaint.setFakeBoldText(true);
            canvas.drawText(DTFullName, 130f, 236, myPaint);

            myPaint.setColor(Color.BLUE);
            myPaint.setTextSize(51);
            myPaint.setFakeBoldText(false);
            canvas.drawText(DEName, 400f, 300, myPaint);
            canvas.drawText(DELastName, 400f, 352, myPaint);

            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(51);
            myPaint.setFakeBoldText(true);
            canvas.drawText(DTBirthDate, 440f, 404, myPaint);

            myPaint.setColor(Color.BLUE);
            myPaint.setTextSize(51);
            myPaint.setFakeBoldText(false);
            canvas.drawText(DEBirthDate, 440f, 456, myPaint);

            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(51);
            myPaint.setFakeBoldText(true);
            canvas.drawText(DFullAddress, 130f, 540, myPaint);

            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(45);
            myPaint.setFakeBoldText(true);
            canvas.drawText(DTIssueDate, 130f, 662, myPaint);

            myPaint.setColor(Color.BLUE);
            myPaint.setTextSize(45);
            myPaint.setFakeBoldText(false);
            canvas.drawText(DEIssueDate, 130f, 742, myPaint);

            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(45);
            myPaint.setFakeBoldText(true);
            canvas.drawText(DTExpireDate, 696f, 662, myPaint);

            myPaint.setColor(Color.BLUE);
            myPaint.setTextSize(45);
            myPaint.setFakeBoldText(false);
            canvas.drawText(DEExpireDate, 696f, 742, myPaint);

            myPaint.setColor(Color.BLUE);
            myPaint.setTextSize(45);
            myPaint.setFakeBoldText(false);
            canvas.drawText(DCreateDate, 420f, 706, myPaint);

            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(45);
            myPaint.setFakeBoldText(false);
            canvas.drawText(DWebsite, 400f, 742, myPaint);

            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(42);
            canvas.drawText(DFooter + app_ver, 130f, 788, myPaint);

            // -----------------------------------------------------------------------------------------
            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(90);
            myPaint.setFakeBoldText(true);
            String Title = PID.substring(0, 1) + " " + PID.substring(1, 5) + " " +
                    PID.substring(5, 10) + " " +
                    PID.substring(10, 12) + " " + PID.substring(12);
            canvas.drawText(Title, 570f, 148, myPaint);

            myPaint.setTextSize(90);
            // Same Thai-name shrink as the other overload, with 800px as the limit.
            if (myPaint.measureText(TFullName) > 800.0f) {
                myPaint.setTextSize(determineMaxTextSize(TFullName, 800.0f, myPaint));
            }
            canvas.drawText(TFullName, 380f, 236, myPaint);

            myPaint.setTextSize(60);
            myPaint.setColor(Color.BLUE);
            myPaint.setFakeBoldText(false);
            // Same English-name split as the other overload, at 600px and 650px.
            if (myPaint.measureText(ELastName) > 600.0f) {
                EName = temp[5] + " " + temp[6] + " " + temp[7];
                ELastName = temp[8];
                if (myPaint.measureText(EName) > 650.0f) {
                    EName = temp[5] + " " + temp[6];
                    ELastName = temp[7].substring(0, 1) + ". " + temp[8];
                }
            }
            canvas.drawText(EName, 510f, 300, myPaint);
            canvas.drawText(ELastName, 570f, 352, myPaint);

            myPaint.setTextSize(60);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(true);
            canvas.drawText(TBirthDate, 560f, 404, myPaint);

            myPaint.setTextSize(60);
            myPaint.setColor(Color.BLUE);
            myPaint.setFakeBoldText(false);
            canvas.drawText(EBirthDate, 648f, 456, myPaint);

            myPaint.setTextSize(60);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(true);

            // Split the address into two lines, shrinking the text until the second line fits
            String tAddr1 = "";
            String tAddr2 = "";
            float cWidth = 800.0f;
            // Same two-line address wrap as the other overload: the first-line limit is 680px, and
            // cWidth starts at 800 so the loop is entered.
            while (cWidth > 725.0f) {
                String[] tempAddress;
                tempAddress = new String[8];
                tempAddress[0] = Temp;
                tempAddress[1] = tempHome2;
                tempAddress[2] = tempHome3;
                tempAddress[3] = tempHome4;
                tempAddress[4] = tempHome5;
                tempAddress[5] = tempHome6;
                tempAddress[6] = tempHome7 + " ";
                tempAddress[7] = tempHome8 + " ";

                tAddr1 = tempAddress[0];
                tAddr2 = "";
                for (int i = 0; i < 8; i++) {
                    if (determineMaxText(tAddr1 + tempAddress[i], myPaint) < 680.0f) {
                        if (i == 0) continue;
                        tAddr1 = tAddr1 + tempAddress[i];
                    } else {
                        tAddr2 = "";
                        for (int j = i; j < 8; j++)
                            tAddr2 = tAddr2 + tempAddress[j];
                        break;
                    }
                }
                cWidth = determineMaxText(tAddr2, myPaint);
                if (cWidth > 725.0f) {
                    myPaint.setTextSize(myPaint.getTextSize() -1.0f);
                    cWidth = determineMaxText(tAddr2, myPaint);
                }
            }
            canvas.drawText(tAddr1, 220f, 540, myPaint);
            canvas.drawText(tAddr2, 130f, 586, myPaint);

            myPaint.setTextSize(51);
            myPaint.setColor(Color.BLACK);
            canvas.drawText(TIssueDate, 130f, 626, myPaint);

            myPaint.setTextSize(51);
            myPaint.setColor(Color.BLUE);
            myPaint.setFakeBoldText(false);
            canvas.drawText(EIssueDate, 130f, 706, myPaint);

            myPaint.setTextSize(51);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(true);
            canvas.drawText(TExpireDate, 696f, 626, myPaint);

            myPaint.setTextSize(51);
            myPaint.setColor(Color.BLUE);
            myPaint.setFakeBoldText(false);
            canvas.drawText(EExpireDate, 696f, 706, myPaint);

            myPaint.setTextSize(51);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(false);
            canvas.drawText(CreateDate, 436f, 626, myPaint);

            myPaint.setTextSize(51);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(false);
            canvas.drawText(CreateTime + " น.", 450f, 666, myPaint);

            // Draw the ID card Serial Number
            myPaint.setTextSize(51);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(true);
            canvas.drawText(CardCodePID, 976f, 754, myPaint);

        }
        // -----------------------------------------------------------

        mImgBgview = mMainActivity.findViewById(R.id.idImgViewNID);

        // Scale Up or Down Set Display size
        Bitmap newbitMap = Bitmap.createScaledBitmap(cardBmp, bMap.getWidth(),
                bMap.getHeight(), false);
        mImgBgview.setImageBitmap(newbitMap);

        // Keep mBitmap for save to file
        mLastReadCardBmp = cardBmp;
        return newbitMap;
    }

    /**
     * Width of str in pixels at the paint's current text size.
     */
    private float determineMaxText(final String str, Paint paint) {
        return paint.measureText(str);
    }

    // Shrink the text size of the paint object until the width of the text fits the given width.
    private float determineMaxTextSize(String str, float desiredWidth, Paint paint) {
        // Lowers the size by 1 before the first measurement, so the result is always at least 1
        // below the starting size, and leaves the paint set to it: text that measures 830px at 90
        // and 795px at 89 returns 89.
        float curSize = paint.getTextSize(); float delta = 1.0f;
        do {
            curSize -= delta;
            paint.setTextSize(curSize);
        } while (paint.measureText(str) > desiredWidth);
        return curSize;
    }

    // Share the current scanned card
    public void DoShareNID() {
        // Shares the full-size image of the shown card as a JPEG through a content URI and a
        // chooser; nothing happens when no card has been drawn.
        if (mLastReadCardBmp == null) return;

        String FullFilePath = "";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        // DoShowDemoCard sets ReaderMain 0, so the demo image is shared under a fixed name;
        // otherwise a card whose PID contains unknown is not shared.
        if (mConfigApp.getReaderMain() == 0)
            FullFilePath = mConfigApp.getNIDReaderFolder() + "/Demo_Card.jpg";
        else {
            if (mLastReadCardBmp == null) return;
            if (mLastReadPID.contains("unknown")) return;

            String FullFileName = mLastReadPID;
            // File name picked by rg_NIDName as in DoSaveNIDFile: 0 the ID, 1 the Thai names, 2
            // the English names first-name first, 3 surname first, 4 the app name; other values
            // give an empty name.
            switch (mConfigApp.getrg_NIDName()) {
                case 4:		FullFileName = mConfigApp.getAppName();
                    break;
                case 3:     FullFileName = mlastReadLastNameEn;
                    break;
                case 2:     FullFileName = mlastReadNameEn;
                    break;
                case 1: 	FullFileName = mLastReadNameth;
                    break;
                case 0:  	FullFileName = mLastReadPID;
                    break;
                default:    FullFileName = "";
                    break;
            }
            FullFilePath = mConfigApp.getNIDReaderFolder() + "/" + FullFileName + "_Card.jpg";
        }

        // Written at quality 40 to the reader folder, replacing a file of the same name, before
        // the URI is made.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mLastReadCardBmp.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        Util.writeFile(bytes.toByteArray(), FullFilePath);

        // Set the URI, File name must unique
        File imageFile = new File(FullFilePath);
        if (!imageFile.exists()) return;

        // The authority must match a FileProvider that the app declares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(fileContext, "rd.AThaiID.provider", imageFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Launch sharing dialog for image
        mMainActivity.startActivityForResult(Intent.createChooser(
                shareIntent, "ส่งรูปภาพบัตรโดยใช้:"), 3);
    }

    public void DoShowLastReadNID() {
        // Works only after some card has been drawn in this session. Reloads the last saved image,
        // and shows the demo card when that file is missing.
        if (mLastReadCardBmp == null) return;

        String FileName = mConfigApp.getNIDReaderFolder() + "/" +
                mConfigApp.getLastReadCardImgFileName();
        File sdImageFile = new File(FileName);
        if (!sdImageFile.exists()) {
            DoShowDemoCard();
        } else {
            byte[] bitmapArray = Util.readFile(FileName);
            if (bitmapArray == null) return;

            Bitmap BufferBitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);

            mImgBgview = mMainActivity.findViewById(R.id.idImgViewNID);
            Bitmap newbitMap = Bitmap.createScaledBitmap(BufferBitmap, bMap.getWidth(),
                    bMap.getHeight(), false);
            // Keeps a 1271x802 copy for saving and sharing, while the view gets a copy at template
            // size.
            BufferBitmap = Bitmap.createScaledBitmap(BufferBitmap, mBitmapOutWidth, mBitmapOutHeight,
                    true);
            mImgBgview.setImageBitmap(newbitMap);
            mLastReadCardBmp = BufferBitmap;

            mLastReadPID = "unknown";
            // The saved text goes to ConfigApp, an empty file falls back to the default record,
            // and the record is then reshaped by getFormatDataSaveFile, which reads its fields 5
            // to 26.
            mRawData = Util.ReadTextFile(mConfigApp.getNIDReaderFolder() + "/" +
                    mConfigApp.getLastReadCardTextFileName());
            mConfigApp.setRawData(mRawData);
            if (mRawData.isEmpty())
                mRawData = mDefaultRawData;

            mConfigApp.setRawData(mRawData);
            String[] temp = mRawData.split("#");
            int RawLength = temp.length;
            if (RawLength > 0) {
                mLastReadPID = "lastcard";
                mRawData = getFormatDataSaveFile(mRawData);
                mConfigApp.setRawData(mRawData);
            }
        }
    }

/**
 * Shows the demo record from the configuration with the bundled LastCard.jpg photo and sets the
 * reader state to demo (0) and the card as shown; then, on the UI thread, it fills a missing birth
 * month or day in field 18 and shows the age. Returns at once when no card has been drawn yet.
 */
public void DoShowDemoCard()
{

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
			// A missing month 00 becomes 04 up to year 2483 and 01 after it, and a missing day 00
			// becomes 01: 24830000 becomes 24830401.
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


			// today is reset here because CalculateAge measures against it.
			today = Calendar.getInstance();
			today.setTimeInMillis(nowtick);      

			String birthYear=data2[18].substring(0,4);
			String birthMonth=data2[18].substring(4,6);
			String birthDay=data2[18].substring(6,8);
			int[] temp=new int[3];
			// A date that is still invalid after filling shows age 0, 0, 0.
			if(CheckDate(data2[18])==0){
				temp= CalculateAge(birthDay,birthMonth,birthYear,today);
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
/**
 * Writes the shown card as a quality-100 JPEG and its data row to the fixed last-read files that
 * DoShowLastReadNID reloads; errors are only logged.
 */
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
		// The data row derives a photo path from this file name only when photo auto-save is on.
		String TextFileData 	= getNIDDataSaveFile(TextFileName) ;
		Util.WriteTextFiles(TextFileName,TextFileData,true) ;
	}
	catch(Exception ex){ ex.printStackTrace();}
}

/**
 * Saves the current read in up to five forms, in this order: card image, card photo, data text,
 * CSV log line and plain text. SaveImage, SavePhoto and SaveText switch their files on, AutoSave
 * drops the time suffix so names repeat for the same person, SaveTextPlain adds the labelled text,
 * and FlagName adds the CSV line. The first write that reports 1 shows the storage-full dialog and
 * stops; any exception is logged and ends the save.
 */
public void DoSaveNIDFile(boolean SaveImage, boolean SavePhoto, boolean SaveText, boolean AutoSave, boolean SaveTextPlain, boolean FlagName){
	ConfigApp configApp=ConfigApp.getConfigApp();
	if(mLastReadCardBmp == null) { return ; }
	try
	{
		// Nothing is saved for the placeholder or for a cleared read.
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
		// Base name picked by rg_NIDName as in DoShareNID; values outside 0 to 4 leave FileN_
		// empty, so the files are named by their suffix alone.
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
		if(NIDName >= 0 && NIDName <= 4){
			FileN_ = FileName_ + FileTime_;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		String  FilePathN   	   = "" ;
//Save Image File
		if(SaveImage )
		{

// With AutoSave the name is X_Card.jpg; without it the time goes after _Card, as in
// X_Card<time>.jpg, while the other files put the time before their suffix.
if(AutoSave) {  FilePathN        = mConfigApp.getSaveDataFolder()+"/"+FileN_+"_Card.jpg" ; }
			else {FilePathN        = mConfigApp.getSaveDataFolder()+"/"+FileName_+"_Card"+FileTime_+".jpg" ; }
			stream = new ByteArrayOutputStream();
			// The card is drawn on a white bitmap of the same size first, so transparent pixels
			// become white in the JPEG, which has no alpha.
			Bitmap  bmpDirNeedRemove = Bitmap.createBitmap
					(mLastReadCardBmp.getWidth(), mLastReadCardBmp.getHeight(), mLastReadCardBmp.getConfig());
			bmpDirNeedRemove.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(bmpDirNeedRemove);
			canvas.drawBitmap(mLastReadCardBmp, 0f, 0f, null);
			bmpDirNeedRemove.compress(Bitmap.CompressFormat.JPEG, 40, stream);
			// A result of 1 from Util.writeFile is treated as full storage.
			int saveItem= Util.writeFile(stream.toByteArray(),  FilePathN);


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
					// The photo bytes are written as read from the card, not re-encoded.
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
			// getNIDDataSaveFile turns this _Data.txt path into the .jpg photo path for its photo
			// columns, so the two names must keep the same base.
			String   TextFileData      = getNIDDataSaveFile(FilePathN) ;
			int saveItem=Util.WriteTextFiles(FilePathN,TextFileData,true) ;
			if(saveItem == 1 ) { dialogFull(); 
			stream.close() ;
			return  ; }
		}     

		// The CSV line is appended when CSV saving (the last flag) is on.
		String fileText=getNIDDataSaveCSV(mConfigApp.getSaveDataFolder()+"/"+FileN_+"_Data.txt");
		// Save CSV 
		if (FlagName)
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
			// Util.DataText formats the record with ten empty note values.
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
/**
 * Non-cancellable storage-full dialog with one OK button; each call builds a new dialog.
 */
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

/**
 * Overwrites the app-private configs.txt with data; write errors are ignored.
 */
private void writeToFile(String data){
	try {
		OutputStreamWriter outputStreamWriter;
		outputStreamWriter = new OutputStreamWriter(fileContext.getApplicationContext().openFileOutput("configs.txt", Context.MODE_PRIVATE));
		outputStreamWriter.write(data);
		outputStreamWriter.close();
	} catch (IOException e) {

	}
}

/**
 * Reads configs.txt with its lines joined and no line breaks kept; a missing file or a read error
 * gives an empty string.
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


/**
 * Age as {years, months, days} from a Buddhist-era birth date given as text parts, measured
 * against the Calendar passed in. The count moves forward on the day before each monthly date: for
 * a birth on 2000-03-10, on 2024-03-09 the result is {24, 0, 0} and on 2024-03-20 it is {24, 0,
 * 11}. In one branch the passed Calendar is moved back one month and is left that way.
 */
public int[] CalculateAge(String DD, String MM, String YYYY, Calendar today) {

	int birthDay = Integer.parseInt(DD);
	int birthMonth = Integer.parseInt(MM) - 1;
	int birthYear = Integer.parseInt(YYYY);
	// Buddhist Era year to Christian Era year
	if (birthYear < 2483 && Integer.parseInt(MM) < 4) {
		// Before 2483 a month below 4 subtracts 542 instead of 543: 24800210 gives 1938.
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
	// Months are counted 1-based on both sides, and a negative difference borrows a year: born in
	// October, in March this gives 12 - 10 + 3 = 5 months, or one fewer when today is still before
	// the day before the birth day.
	int month_Phase = nowMonth - bornMonth;
	if (month_Phase < 0) {
		year_Phase--;
		month_Phase = 12 - bornMonth + nowMonth;
		if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) - 1) {
			month_Phase--;
		}
	} else if (month_Phase == 0 && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) - 1) {
		// Same month but before the day before the birth day: the year is not complete, so 11
		// months.
		year_Phase--;
		month_Phase = 11;
	} else if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) - 1) {
		month_Phase--;
	}

	// Days: after the day before the birth day they are counted from the birth day; earlier in the
	// month they are counted from the birth day in the previous month.
	int nowDay = today.get(Calendar.DAY_OF_MONTH);
	int dayBefore = birth.get(Calendar.DAY_OF_MONTH) - 1;
	int day_Phase = -1;
	if (nowDay > dayBefore) {
		day_Phase = today.get(Calendar.DAY_OF_MONTH) - birth.get(Calendar.DAY_OF_MONTH);
	} else if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) - 1) {
		int currentDay = today.get(Calendar.DAY_OF_MONTH);
		// count the days from the previous month
		today.add(Calendar.MONTH, -1);
		// When the previous month is shorter than the birth day, the days are the current day
		// minus one.
		day_Phase = today.getActualMaximum(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH) ? currentDay - 1
				: today.getActualMaximum(Calendar.DAY_OF_MONTH) - birth.get(Calendar.DAY_OF_MONTH) + currentDay;
	} else if (month_Phase == 12) {
		year_Phase++;
		month_Phase = 0;
	}
	int days = day_Phase + 1;
	// A day count equal to this month's length turns into one more month, and 12 months turn into
	// a year.
	if (days == today.getActualMaximum(Calendar.DAY_OF_MONTH)) {
		if (++month_Phase == 12) {
			year_Phase++;
			month_Phase = 0;
		}
		days = 0;
	}
	return new int[]{year_Phase, month_Phase, days};

}





/**
 * Stores and returns the status stamp.
 */
private long setReadCardStatus(long lReadCard_Tick)
{
	this.mReadTimeTick = lReadCard_Tick;
	return this.mReadTimeTick;

}

/**
 * Starts one read if nothing blocks it. It returns early while the USB reader shows its alert or
 * runs a read, while the add-more dialog or this alert is showing, while stopRead is set, while a
 * read is drawing, before the first attach result, or when bDialog is false. ConnectCardNID then
 * decides: 0 starts performBackgroundTask, -1 and -2 do nothing, -3 and -4 blank the card and
 * reset the record, and other codes only mark an error.
 */
void reader()
{
	final AutoReadNIDUSB  autoReadUSB= AutoReadNIDUSB.getAutoReadNID();  

	if(autoReadUSB!=null) {
		if(autoReadUSB.alertDialogIsShow())
			return;

	}
	if(((MainActivity) mMainActivity).addMoreDialog!=null&& ((MainActivity) mMainActivity).addMoreDialog.isShowing())
		return;

	if(alertDialog!=null&& alertDialog.isShowing())
		return;


	if(stopRead){
		return ;
	}



	// The add-more button is hidden and its dialog dismissed on the UI thread before the later
	// checks, even when those checks stop the read.
	if(autoReadUSB!=null) { if(autoReadUSB.bgThread) {
		return;
	} }   mMainActivity.runOnUiThread(new Runnable()
	{

		@Override
		public void run() {
			((MainActivity) mMainActivity).setAddMoreInvisible();

			if (((MainActivity) mMainActivity).addMoreDialog!=null&& ((MainActivity) mMainActivity).addMoreDialog.isShowing())
			{
				((MainActivity) mMainActivity).addMoreDialog.dismiss();
				((MainActivity) mMainActivity).dialogShown=false;
			}


		}



	});
	if(m_bDrawingNID) {
		return; 
	}
	if(bUsb==-100){return;}
	if(!bDialog){return;}
	String   NIDReadData ;
	int      NIDStatus ;
	// The power-on stamps bracket ConnectCardNID.
	powerOnStartTime=System.currentTimeMillis();

	NIDStatus   = mNID.ConnectCardNID();
	powerOnEndTime=System.currentTimeMillis();
	switch(NIDStatus)
	{
	case 0: 
		NIDReadData   = mNID.getNID() ;
		if(NIDReadData == null) return ;
		// The trimmed ID read from the card; a null read ends here without marking the card as
		// drawing.
		mLastReadPID  = NIDReadData.trim() ;
		m_bDrawingNID = true ; 
		// Checks the USB reader's flag again when it runs, and clears m_bDrawingNID instead of
		// starting when that reader is busy.
		mReadNIDProgressBarHandler.post(new Runnable() {
			@Override
			public void run() {
				final AutoReadNIDUSB  autoReadUSB= AutoReadNIDUSB.getAutoReadNID();  
				if(autoReadUSB!=null){   if(autoReadUSB.bgThread) {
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

		// A demo card's id stays against an error code; -3 and -4 (a card that is not a readable
		// ID card, drawn blank on insertion) have just reset it.
		if(mLastReadPID.contains("lastcard")){   return ; }

		mLastReadPID  = NIDReadData ;
		if(NIDReadData.contains("error")){ return ; }

		// Default record and blank card for a card that answers -3 or -4.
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
/**
 * Starts the background read directly, without the checks in reader() and without setting
 * m_bDrawingNID.
 */
public void test(){
	mReadNIDProgressBarHandler.post(new Runnable() {
		@Override
		public void run() {

			performBackgroundTask performBackgroundTask = new performBackgroundTask();
			performBackgroundTask.execute();
		}  } );
}

/**
 * Logs the new value and sets stopRead.
 */
public void setstopRead(boolean b){
	if(b){
		Log.d("Main", "stopRead = true");
	}else {
		Log.d("Main", "stopRead = false");
	}
	stopRead=b;
}

    /**
     * Cache of typefaces by asset path, locked on the map itself; a failed load returns null and
     * is not cached, so later calls try again.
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
 * Reads one card off the UI thread. onPreExecute stamps ReadTime, the Buddhist-era CreateDate and
 * CreateTime, and builds the progress dialog. doInBackground reads the text, runs the alert checks
 * into stringError, reads the extra data and photo, and sets mRawData. onPostExecute raises the
 * read counter, shows the alerts, draws and saves the card, and clears bgThread and m_bDrawingNID.
 */
public class performBackgroundTask extends AsyncTask<Void, Integer, Boolean> {
	Exception error;
	int mProgress;
	String stringError = "";
	/**
	 * Offset added to the shown progress while the read waits at 30%.
	 */
	int count = 0;
	@Override
	protected void onPreExecute() { 
		// Marks a read as running until onPostExecute clears it.
		bgThread=true;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance(); 
		ReadTime = calendar.getTime(); 
		// yyyyMMdd with 543 added to the year: 20240309 becomes 25670309, then BcToThaiFormat
		// formats it.
		CreateDate = df.format(ReadTime);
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

			@Override
			protected Boolean doInBackground(final Void... params) {
				try{
					// The progress dialog is shown from here through the UI thread, so it appears
					// while the read is already going on.
					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mReadNIDProgressBar.show();
							
						}});
					
					if(mConfigApp.getSound())
					{
							final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);	
							Thread thread = new Thread(new Runnable(){
								@Override
								public void run(){
									try{
										toneG.startTone(93, 20);
										Thread.sleep( 300);
									}catch(InterruptedException e1){
										e1.printStackTrace();
									}	
								}
							});
							thread.start();
					}
					publishProgress(0);
					textStartTime = System.currentTimeMillis();	
					// Card text record; a null result throws at once, and the catch marks the read
					// as failed.
					String nidTextData = mNID.getAllData();
					textEndTime = System.currentTimeMillis();
					publishProgress(10);
					String dataText = nidTextData.replace("#", "#");
					//ลำดับข้อมูล: 0 เลขประจำตัว, 2-4 ชื่อไทย, 6-8 ชื่ออังกฤษ, 16 จังหวัด, 17 เพศ, 18 วันเกิด, 19 หน่วยงานที่ออกบัตร, 20 วันออกบัตร, 21 วันหมดอายุ
					String[] arrayData = dataText.split("#");	
					
					// Fields are trimmed; the record needs at least 22 fields, or the read fails
					// through the catch.
					for(int i=0;i<arrayData.length;i++)
					{
						arrayData[i] = arrayData[i].trim();
					}
					// An all-zero expiry is stored as all-nine, so the later checks treat both
					// lifelong forms alike.
					if(arrayData[21].compareTo("00000000")==0){
						arrayData[21]="99999999";
					}
					
						long currentDateTime = System.currentTimeMillis();
						today = Calendar.getInstance();
						today.setTimeInMillis(currentDateTime);
						
						//----------test-----
						String testAge = mConfigApp.gettestAge();
						String testNow = mConfigApp.gettestnow();
						String testExpire = mConfigApp.gettestExpire();
						// Test settings from the configuration: testAge replaces the birth date,
						// testNow (Buddhist-era yyyyMMdd) moves today for the age only, and
						// testExpire replaces the expiry. tDate still comes from ReadTime, so the
						// date alerts use the real day.
						if(testAge!=null&&testNow!=null&&!testAge.equals("")&&!testNow.equals("")){
							arrayData[18]=testAge;
							String year= testNow.substring(0, 4);
							String month= testNow.substring(4, 6);
							String day= testNow.substring(6, 8);
							int yearn=Integer.parseInt(year);
							int monthn=Integer.parseInt(month);
							int dayn=Integer.parseInt(day);
							today.set(Calendar.YEAR, yearn-543);
							today.set(Calendar.MONTH, monthn-1);
							today.set(Calendar.DATE, dayn);
							
						}
						if(testExpire!=null&&!testExpire.equals("")){
							arrayData[21]=testExpire;
						}
						
						//-----end test
						
						tDate = formatter2.format(ReadTime);						
						// bDay keeps the birth date as read, and the stored record gets it; the
						// filled copy in arrayData[18] is used for the age and the checks.
						String bDay = arrayData[18];
						// A missing month 00 becomes 04 up to year 2483 and 01 after it, and a
						// missing day 00 becomes 01, as in DoShowDemoCard.
						if(Integer.parseInt(arrayData[18].substring(0, 4))<=2483){
							if (arrayData[18].substring(4,6).compareTo("00")==0){
								arrayData[18]=arrayData[18].substring(0,4)+"04"+arrayData[18].substring(6,8);
							}
							if (arrayData[18].substring(6,8).compareTo("00")==0){
								arrayData[18]=arrayData[18].substring(0,4)+arrayData[18].substring(4,6)+"01";
							}
						}else{
							if (arrayData[18].substring(4,6).compareTo("00")==0){
								arrayData[18]=arrayData[18].substring(0,4)+"01"+arrayData[18].substring(6,8);
							}
							if (arrayData[18].substring(6,8).compareTo("00")==0){
								arrayData[18]=arrayData[18].substring(0,4)+arrayData[18].substring(4,6)+"01";
							}
						}
						String bDay2 = arrayData[18];
						String eDay = arrayData[21];
						
						// Age only for a valid date; otherwise 0, 0, 0.
						if(CheckDate(arrayData[18])==0){
							age = CalculateAge(arrayData[18].substring(6,8),arrayData[18].substring(4,6),arrayData[18].substring(0,4),today);
						} else {
							age[0] = age[1] = age[2] = 0;
						}
						
						// Rebuilds the record from the trimmed fields, with the original birth
						// date in place 18.
						String PID_TH = null;
						for(int i=0;i<arrayData.length;i++)
						{
							if(i==0)
								PID_TH = arrayData[i];	
							else if(i==18)
								PID_TH +="#"+ bDay;
							else
								PID_TH +="#"+ arrayData[i];
						}

						// Name keys for file naming: Thai first_[middle_]last, English
						// first_[middle_]last, and English last_first[_middle].
						ConfigApp configapp = ConfigApp.getConfigApp();
						//ทำการเก็บค่าชื่อ สกุล ปัจจุบันไว้
						mLastReadNameth = arrayData[2] +"_"+ arrayData[4];
						if(arrayData[3].compareTo("")!=0)
							mLastReadNameth = arrayData[2] +"_"+ arrayData[3] +"_"+ arrayData[4]; 
						
						mlastReadNameEn = arrayData[6] +"_"+ arrayData[8];
						if(arrayData[7].compareTo("")!=0)
							mlastReadNameEn = arrayData[6] +"_"+ arrayData[7] +"_"+ arrayData[8];

						mlastReadLastNameEn = arrayData[8] +"_"+ arrayData[6];
						if(arrayData[7].compareTo("")!=0)
							mlastReadLastNameEn = arrayData[8] +"_"+ arrayData[6] +"_"+ arrayData[7];
						
						//ถ้า Alarm All On
						if(configapp.getAlarmall() && !mConfigApp.getMinimize())
						{
							//ตรวจสอบวัน เดือน ปี ว่าถูกต้องหรือไม่ ถ้าไม่ทำการแก้ไข 
							if(CheckDate(arrayData[18])!=1 && CheckDate(arrayData[18])!=2 && CheckDate(bDay2)==0)
							{
								//สถานะ 3 ให้เดือนเป็น 01
								if(CheckDate(arrayData[18])==3)
									arrayData[18] = arrayData[18].substring(0,4) +"01"+ arrayData[18].substring(6,8);
								//สถานะ 4 ให้วันเป็น 01
								if(CheckDate(arrayData[18])==4)
									arrayData[18] = arrayData[18].substring(0,4) +arrayData[18].substring(4,6)+"01";
								//เดือน 4,6,9,11 วัน 30
								if(CheckDate(arrayData[18])==5)
									arrayData[18] = arrayData[18].substring(0,4) + arrayData[18].substring(4,6)+"30";
								//เดือน 2 ปีอธิกวัน วัน 29
								if(CheckDate(arrayData[18])==6)
									arrayData[18] = arrayData[18].substring(0,4) + arrayData[18].substring(4,6)+"29";
								//เดือน 2 ปีไม่อธิกวัน วัน 28
								if(CheckDate(arrayData[18])==7)
									arrayData[18] = arrayData[18].substring(0,4) +  arrayData[18].substring(4,6)+"28";
								
								// Age and birth-date alerts run only when the birth date is on or
								// before the read day in Gregorian terms. Each alert adds an
								// asterisk line, with a newline first unless stringError is still
								// empty.
								if(OverDate(arrayData[18], tDate)){
									//ตรวจสอบอายุต่ำกว่าที่กำหนด
									if(configapp.getAlertAge1() && configapp.getlessAge().compareTo("")!=0){
										// lessAge flags when the whole years are below the
										// setting.
										if(age[0] < Integer.parseInt(configapp.getlessAge())){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* อายุไม่ถึง "+ configapp.getlessAge() +" ปี";
										}
									}
									//ตรวจสอบอายุน้อยกว่าที่กำหนด
									if(configapp.getAlertAge2() && configapp.getelessAge().compareTo("")!=0){
										// elessAge flags below the setting, or equal to it with
										// zero months and days, the exact birthday: with a setting
										// of 18, an age of 18, 0, 0 is flagged and 18, 0, 1 is
										// not.
										if((age[0] < Integer.parseInt(configapp.getelessAge()))){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* อายุไม่เกิน "+ configapp.getelessAge() +" ปี";
										} else if(age[0] == Integer.parseInt(configapp.getelessAge())){
											if (age[1] ==0 && age[2]==0){
												if(stringError.compareTo("")!=0)
													stringError += "\n";
												stringError += "* อายุไม่เกิน "+ configapp.getelessAge() +" ปีบริบูรณ์";	
											}
										}
									}
									//ตรวจสอบอายุเท่ากับ
									if(configapp.getAlertAge3() && configapp.getequalAge().compareTo("")!=0){
										// equalAge flags an exact match of the whole years.
										if(age[0] == Integer.parseInt(configapp.getequalAge())){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* อายุเท่ากับ "+ configapp.getequalAge() +" ปี";
										}
									}
									//ตรวจสอบอายุเกินกำหนด
									if(configapp.getAlertAge4() && configapp.getmoreAge().compareTo("")!=0){
										// moreAge flags at or above the setting.
										if(age[0] >= Integer.parseInt(configapp.getmoreAge())){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* อายุตั้งแต่ "+ configapp.getmoreAge() +" ปีขึ้นไป";
										}
									}
									//ตรวจสอบอายุมากกว่าที่กำหนด
									if(configapp.getAlertAge5() && configapp.getemoreAge().compareTo("")!=0){
										// emoreAge flags above the setting, or equal to it with
										// any months or days past it.
										if(age[0] > Integer.parseInt(configapp.getemoreAge())){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* อายุเกินกว่า "+ configapp.getemoreAge() +" ปี";
										} else if(age[0] == Integer.parseInt(configapp.getemoreAge())){
											if (age[1] !=0 || age[2]!=0){
												if(stringError.compareTo("")!=0)
													stringError += "\n";
												stringError += "* อายุเกินกว่า "+ configapp.getemoreAge() +" ปีบริบูรณ์";
											}
										}
									}
									//** ตรวจสอบ วันที่ 1 **
									if(configapp.getAlert1()){
										//แปลคริสต์ศักราช
										String bd = (Integer.parseInt(arrayData[18].substring(0,4)) - 543) + arrayData[18].substring(4,arrayData[18].length());
										// The configured date d/m/Buddhist-year becomes
										// dd/MM/Gregorian: 5/3/2550 gives 05/03/2007; the birth
										// date also loses 543 from its year. A negative difference
										// means born before that date. The next four alerts use
										// the same conversion and test, in order, on or before,
										// equal, on or after, and after.
										String[] ed = configapp.getbeforeDate().split("/");
										int year = ((Integer.parseInt(ed[2]) - 543));
										if(ed[0].length()!=2)
											ed[0]= "0" + ed[0];
										if(ed[1].length()!=2)
											ed[1]= "0" + ed[1];
										String day = ed[0];
										String month = ed[1];
										String ed1 = day +"/"+ month +"/"+ year;
										long dif3 = CalculatorDate(bd, ed1);	 
										//วันเกิดก่อนวันที่
										if(dif3<0)
										{	
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* เกิดก่อนวันที่ "+ ChangeMonth(configapp.getbeforeDate());
										}
									}
									//** ตรวจสอบ วันที่ 2 **
									if(configapp.getAlert2()){
										//แปลคริสต์ศักราช
										String bd = (Integer.parseInt(arrayData[18].substring(0,4)) - 543) + arrayData[18].substring(4,arrayData[18].length());
										// On or before: a zero or negative difference.
										String[] ed = configapp.getebeforeDate().split("/");
										int year = ((Integer.parseInt(ed[2]) - 543));
										if(ed[0].length()!=2)
											ed[0]= "0" + ed[0];
										if(ed[1].length()!=2)
											ed[1]= "0" + ed[1];
										String day = ed[0];
										String month = ed[1];
										String ed1 = day +"/"+ month +"/"+ year;
										long dif3 = CalculatorDate(bd, ed1);
										//วันเกิดไม่เกินวันที่
										if(dif3<=0)
										{	
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* เกิดไม่เกินวันที่ "+ ChangeMonth(configapp.getebeforeDate());
										}
									}
									//** ตรวจสอบ วันที่ 3 **
									if(configapp.getAlert3()){
										//แปลคริสต์ศักราช
										String bd = (Integer.parseInt(arrayData[18].substring(0,4)) - 543) + arrayData[18].substring(4,arrayData[18].length());
										// Equal: zero difference, with both dates parsed at
										// midnight.
										String[] ed = configapp.getequal().split("/");
										int year = ((Integer.parseInt(ed[2]) - 543));
										if(ed[0].length()!=2)
											ed[0]= "0" + ed[0];
										if(ed[1].length()!=2)
											ed[1]= "0" + ed[1];
										String day = ed[0];
										String month = ed[1];
										String ed1 = day +"/"+ month +"/"+ year;
										long dif3 = CalculatorDate(bd, ed1);
										//วันเกิดเท่ากับ
										if(dif3==0)
										{	
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* เกิดวันที่ "+ ChangeMonth(configapp.getequal());
										}
									}
									//** ตรวจสอบ วันที่ 4 **
									if(configapp.getAlert4()){
										//แปลคริสต์ศักราช
										String bd = (Integer.parseInt(arrayData[18].substring(0,4)) - 543) + arrayData[18].substring(4,arrayData[18].length());
										// On or after: zero or a positive difference.
										String[] ed = configapp.geteafter().split("/");
										int year = ((Integer.parseInt(ed[2]) - 543));
										if(ed[0].length()!=2)
											ed[0]= "0" + ed[0];
										if(ed[1].length()!=2)
											ed[1]= "0" + ed[1];
										String day = ed[0];
										String month = ed[1];
										String ed1 = day +"/"+ month +"/"+ year;
										long dif3 = CalculatorDate(bd, ed1);
										//วันเกิดตั้งแต่วันที่
										if(dif3>=0)
										{	
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* เกิดตั้งแต่วันที่ "+ ChangeMonth(configapp.geteafter());
										}
									}
									//** ตรวจสอบ วันที่ 5 **
									if(configapp.getAlert5()){
										//แปลคริสต์ศักราช
										String bd = (Integer.parseInt(arrayData[18].substring(0,4)) - 543) + arrayData[18].substring(4,arrayData[18].length());
										// After: a positive difference.
										String[] ed = configapp.getafter().split("/");
										int year = ((Integer.parseInt(ed[2]) - 543));
										if(ed[0].length()!=2)
											ed[0]= "0" + ed[0];
										if(ed[1].length()!=2)
											ed[1]= "0" + ed[1];
										String day = ed[0];
										String month = ed[1];
										String ed1 = day +"/"+ month +"/"+ year;
										long dif3 = CalculatorDate(bd, ed1);
										//วันเกิดหลังวันที่
										if(dif3>0)
										{	
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* เกิดหลังวันที่ "+ ChangeMonth(configapp.getafter());
										}
									}								
								}
							}
							//** ตรวจสอบ วันหมดอายุบัตร **
							//ตรวจสอบวัน เดือน ปี ว่าถูกต้องหรือไม่ ถ้าไม่ทำการแก้ไข 
							if(CheckDate(arrayData[21])!=1 && CheckDate(arrayData[21])!=2)
							{
								//สถานะ 3 ให้เดือนเป็น 01
								if(CheckDate(arrayData[21])==3)
									arrayData[18] = arrayData[21].substring(0,4) + "01" + arrayData[21].substring(6,8);
								//สถานะ 4 ให้วันเป็น 01
								if(CheckDate(arrayData[21])==4)
									arrayData[18] = arrayData[18].substring(0,4) + arrayData[21].substring(4,6)+"01";
								//เดือน 4,6,9,11 วัน 30
								if(CheckDate(arrayData[21])==5)
									arrayData[18] = arrayData[21].substring(0,4) + arrayData[21].substring(4,6)+"30";
								//เดือน 2 ปีอธิกวัน วัน 29
								if(CheckDate(arrayData[21])==6)
									arrayData[18] = arrayData[18].substring(0,4) + arrayData[21].substring(4,6)+"29";
								//เดือน 2 ปีไม่อธิกวัน วัน 28
								if(CheckDate(arrayData[21])==7)
									arrayData[18] = arrayData[18].substring(0,4) + arrayData[21].substring(4,6)+"28";
									
								// The expiry alert needs the expiry to be on or before the read
								// day; lifelong values are skipped, and the expiry as read must be
								// valid.
								if(OverDate(arrayData[21],tDate)){
									//ตรวจสอบวันหมดอายุ (ยกเว้นบัตรตลอดชีพ)
									if(arrayData[21].compareTo("99999999")!=0 && arrayData[21].compareTo("00000000")!=0){
										if(CheckDate(eDay)==0){
											if(configapp.getAlert6()){
												String thisEn = tDate;//ปี ค.ศ. ตอนนี้
												//แปลเป็น ค.ศ.
												String eyear = arrayData[21].substring(0,4);
												int yearex = Integer.parseInt(eyear);
												int until = yearex - 543;
												int NextD=1;
												// One day is added to the expiry, and the count of
												// days from today to it is taken: with expiry
												// 2024-03-09, on 2024-03-09 the count is 1 and the
												// card is still valid, on 2024-03-10 it is 0 and the
												// card is flagged. Day 31 plus one is parsed
												// leniently, so 32/03 means 01/04.
												String beforeEndDate = (Integer.parseInt(arrayData[21].substring(6,arrayData[21].length()))+NextD) + "/" + arrayData[21].substring(4,6) + "/" + String.valueOf(until);													
												long diff1 = CalculatorDate(thisEn, beforeEndDate);
												//ถ้านับจากวันนี้ไป 1 วัน จะถึงวันหมดอายุ
												if((diff1/(-86400000))<=0)
												{	
													if(stringError.compareTo("")!=0)
														stringError += "\n";
													stringError += "* บัตรหมดอายุ";
												}
											}
										}  
									}
								}
							
								//** ตรวจสอบจำนวนวันก่อนบัตรหมดอายุ **
								if(configapp.getAlert7()){
									//ถ้าเป็น วันชนิด วันพุทธ
									if(CheckDate(eDay)==0){
										//ถ้ามีบันทึกวัน จำนวนวัน ไว้
										if(configapp.getbexpire().compareTo("")!=0){
											// Days left until the day after expiry, compared with
											// bexpire: with expiry 2024-03-09, on 2024-03-01 the
											// count is 9, flagged when bexpire is 9 or more.
											// Lifelong expiries fail CheckDate and are skipped.
											String thisEn = tDate;//ปี ค.ศ. ตอนนี้
											//แปลเป็น ค.ศ. จากนั้นบวกเพิ่มอีก 1 วัน
											String eyear = eDay.substring(0,4);
											int yearex = Integer.parseInt(eyear);
											int until = yearex - 543;
											int NextD=1;
											String beforeEndDate = (Integer.parseInt(eDay.substring(6,eDay.length())) + NextD) + "/" + eDay.substring(4,6) + "/" + String.valueOf(until);
											long diff1 = CalculatorDate(thisEn, beforeEndDate);
											//นับจากวันนี้ไป จนถึงวันหมดอายุ น้อยกว่าหรือเท่ากับ ..
											if((diff1/(-86400000))<=Integer.parseInt(configapp.getbexpire()))
											{	
												if(stringError.compareTo("")!=0)
													stringError += "\n";
												stringError += "* อายุบัตรเหลือไม่ถึง "+configapp.getbexpire()+" วัน";
											}	
										}	 
									}
								}
							}
						//ข้อมูลในบัตรมีปัญหา
						if(configapp.getAlert8()){
							// Card-data alerts: a bad ID check digit, then each required field
							// that is empty, one line per problem.
							if(!CheckID(arrayData[0]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - เลขประจำตัว";
							}
							if(!Checknull(arrayData[2]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - ชื่อ ไทย";
							}
							if(!Checknull(arrayData[4]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - นามสกุล ไทย";
							}
							if(!Checknull(arrayData[6]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - ชื่อ อังกฤษ";
							}
							if(!Checknull(arrayData[8]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - นามสกุล อังกฤษ";
							}
							if(!Checknull(arrayData[16]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - จังหวัด";
							}
							if(!Checknull(arrayData[19]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - หน่วยงานที่ออกบัตร";
							}
							if(!Checknull(arrayData[17]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - เพศ";
							}
							if(!Checknull(arrayData[20]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - วันที่ออกบัตร";
							}
							if(!Checknull(eDay))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - วันบัตรหมดอายุ";
							}
						}
						//ตรวจสอบ วันเกิด วันหมดอายุ วันออกบัตร ว่าผิดปกติ
						if(configapp.getAlert9()){							 
							// Date-format alerts: any non-zero CheckDate code on the filled birth
							// date shows the birth date as read; expiry codes are checked except
							// for lifelong values; the issue date is flagged on any non-zero code.
							int Bd = CheckDate(bDay2);
							int Ed = CheckDate(eDay);
							int Id = CheckDate(arrayData[20]);
							if(Bd==1)
							{	
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันเกิดผิดปกติ "+bDay;
							}
			
							if(Bd==2)
							{	
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันเกิดผิดปกติ "+bDay;
							}
			
							if(Bd==3)
							{	
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันเกิดผิดปกติ "+bDay;
							}
			
							if(Bd==4)
							{	
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันเกิดผิดปกติ "+bDay;
							}
			
							if(Bd==5)
							{	
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันเกิดผิดปกติ "+bDay;
							}
			
							if(Bd==6)
							{	
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันเกิดผิดปกติ "+bDay;
							}
			
							if(Bd==7)
							{	
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันเกิดผิดปกติ "+bDay;
							}
			
							//ยกเว้นบัตรตลอดชีพ
							if(arrayData[21].compareTo("99999999")!=0&&arrayData[21].compareTo("00000000")!=0) {
								if(Ed==1)
								{	
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* วันบัตรหมดอายุผิดปกติ "+eDay;
								}
			
								if(Ed==2)
								{	
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* วันบัตรหมดอายุผิดปกติ "+eDay;
								}
			
								if(Ed==3)
								{	
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* วันบัตรหมดอายุผิดปกติ "+eDay;
								}
			
								if(Ed==4)
								{	
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* วันบัตรหมดอายุผิดปกติ "+eDay;
								}
			
								if(Ed==5)
								{	
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* วันบัตรหมดอายุผิดปกติ "+eDay;
								}
			
								if(Ed==6)
								{	
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* วันบัตรหมดอายุผิดปกติ "+eDay;
								}
			
								if(Ed==7)
								{	
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* วันบัตรหมดอายุผิดปกติ "+eDay;
								}
			
							}
			
							if(Id!=0){
			
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันออกบัตรผิดปกติ "+arrayData[20];
							}
						}
						//ตรวจสอบ ที่อยู่
						if(configapp.getAlert10() && configapp.getAddressIN()!=null)
						{
							// The province, field 16 with its prefix words removed, is searched
							// for inside each ', '-separated entry; each entry that contains it
							// adds a line, so a province listed twice gives two lines.
							String[] searchIN = configapp.getAddressIN().split(", ");
							if(searchIN!=null){
								for(int i=0;i<searchIN.length;i++){
									if(searchIN[i].contains(arrayData[16].replace("จังหวัด", "").replace("จ.",""))){
										if(stringError.compareTo("")!=0)
											stringError += "\n";
										stringError += "* ภูมิลำเนาอยู่ในจังหวัด "+ arrayData[16].replace("จังหวัด", "").replace("จ.","");
									}
								}
							}
						}
						
						if(configapp.getAlert11() && configapp.getAddressOUT()!=null)
						{
							// Outside-area alert: flagged when no entry contains the province.
							String[] searchOUT = configapp.getAddressOUT().split(", ");
							if(searchOUT!=null){
								int nOut = 0;
								for(int i=0;i<searchOUT.length;i++){
									if(!searchOUT[i].contains(arrayData[16].replace("จังหวัด", "").replace("จ.",""))){
										nOut = nOut+1;
									}
								}
								if(nOut==searchOUT.length){
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* ภูมิลำเนาอยู่นอกจังหวัด "+configapp.getAddressOUT();
								}
							}
						}
						
						if(configapp.getAlert12() && configapp.getFirst_PID()!=null){
			
							// ID prefix alert: each listed digit equal to the ID's first character
							// adds a line.
							String[] fpid = configapp.getFirst_PID().split(", ");
							if(fpid!=null){
								for(int i=0;i<fpid.length;i++){
									if(fpid[i].compareTo(arrayData[0].substring(0, 1))==0){
										if(stringError.compareTo("")!=0)
											stringError += "\n";
										stringError += "* เลขประจำตัวขึ้นต้นด้วย "+ fpid[i];
									}
								}
							}
						}
						
						if(configapp.getAlert13() && configapp.getSex()!=null){
							// The configured word for male maps to 1 and anything else to 2; the
							// alert fires when that code equals the card's sex code.
							int sex=0;
							if(configapp.getSex().compareTo("ชาย")==0)
								sex=1;
							else
								sex=2;
							if(sex==Integer.parseInt(arrayData[17]))
							{
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* เพศ"+configapp.getSex();
							}
						}
						
						//** กรณี อ่านบัตรซ้ำ **
						if(configapp.getAlert14())
						{
							// Duplicate-read alert: searches the save folder for files named
							// Text_<ID>...txt and flags the read when the last one found was
							// modified on the same day as ReadTime, comparing dd/MM/yyyy text in a
							// Thai locale.
							File getTxt = null;
							//ดึงข้อมูลโฟลเดอร์เก็บบัตรออกมา
							String path = mConfigApp.getSaveDataFolder();
							File directory = new File(path);
							File[] files = directory.listFiles();
							for (int i = 0; i < files.length; i++)
							   {
							      if (files[i].isFile())
							      {
							          String strFileTxt = files[i].getName();
							          if (strFileTxt.startsWith("Text" + "_" + arrayData[0]) && strFileTxt.endsWith(".txt")) 
							          {
							        	  getTxt = new File(mConfigApp.getSaveDataFolder()+"/"+strFileTxt);
							          }
							      }
							   }
							//ถ้ามีไฟล์ ให้เช็ควันที่
							if(getTxt!=null)
							{
								if(getTxt.exists())
								{									
									Calendar.getInstance();
									SimpleDateFormat fm = new SimpleDateFormat("dd/MM/yyyy", new Locale("th", "th"));
									String withTime=fm.format(new Date(getTxt.lastModified()));
									//กรณีบันทึกซ้ำ เฉพาะวันที่เดียวกัน
									String a=fm.format(ReadTime);
									int dateCompare = withTime.compareTo(a);
										if(dateCompare==0){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* บันทึกข้อมูลซ้ำวันเดียวกัน";
										}
								}
							}

						}
						//** กรณีบัตรไม่มีวันหมดอายุ **
						if(configapp.getLivelong() && (arrayData[21].compareTo("99999999")==0||arrayData[21].compareTo("00000000")==0))
							
						{							
							if(stringError.compareTo("")!=0)
								stringError += "\n";
							stringError += "* บัตรตลอดชีพ";
						}
					}else{
						// With alarms off or minimized, no alert text is kept.
						stringError = "";
					}
					//================================================================================================================================================================
					//Get extra
					String extraNIDData = mNID.getNIDExtraDataRD();
					// The extra data is required; null fails the read with the cannot-read
					// message.
					if(extraNIDData == null){
						stringError = "อ่านบัตรไม่ได้";
						return false;
					}
					extraNIDData = extraNIDData.replace("#", "#");
					publishProgress(20);
					Thread.sleep(500);
					
					//Merge data Text With extra
					mRawData = PID_TH+"#"+extraNIDData;		
					// The merged record is shared with the configuration before the photo is read.
					mConfigApp.setRawData(mRawData);					
					publishProgress(30);
					
					//================================================================================================================================================================
					//Get Photo
					if(mConfigApp.getPhoto() && !mConfigApp.getMinimize()){
						// The photo bytes decode into PhotoNIDBmp; a null decode adds an alert
						// only when card-data alerts are on, and the drawing step then reports the
						// read as failed.
						photoStartTime = System.currentTimeMillis();
						bPic = mNID.getOwnerCardPhoto();
						photoEndTime = System.currentTimeMillis();
						
						ByteArrayInputStream in = new ByteArrayInputStream(bPic);
						publishProgress(80);
						Thread.sleep(500);
						PhotoNIDBmp = BitmapFactory.decodeStream(in);
						if(configapp.getAlert8()){
							if(PhotoNIDBmp==null){
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* ข้อมูลในบัตรมีปัญหา - รูปถ่าย";
							}
						}
					}else{
						// With photos off or minimized there is no photo, and the card is drawn
						// without one.
						PhotoNIDBmp = null;
					}
					//================================================================================================================================================================
					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int year = age[0];
		    				int month = age[1];
		    				int day = age[2];
		    				((MainActivity)mMainActivity).setAge(year, month, day);
						}
					});
					mNID.DisconnectNID();
					publishProgress(100);
					return true;
				}catch(Exception ex){
					// Any exception fails the read; error records it for onPostExecute.
					error = ex;
					stringError = "อ่านบัตรไม่ได้";
					return false;
				}
			}

        /**
         * Sets the bar and starts a helper on the thread pool that, while the stage stays at 30,
         * adds one step every 400 ms to the shown value. It stops once a later update sets another
         * value, including 504 on failure, which the bar clamps to its maximum of 100.
         */
        @Override
        protected void onProgressUpdate(Integer... value) {
            mReadNIDProgressBar.setProgress(value[0]);
            mProgress = value[0];
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final int pro = mProgress;
                    count = 0;
                    // Creep the progress bar forward while the read stays at the 30% stage
                    while (mProgress == 30 && mProgress < 100 && mProgress != 504) {
                        try {
                            Thread.sleep(400);
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mReadNIDProgressBar.setProgress(mProgress + count);
                                }
                            });
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

        public void changeMessage(String nMsg) {
            mReadNIDProgressBar.setMessage(nMsg);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success: the counter in read.cnt goes up by one, wrapping from 999999 to 1, and is
            // shown as six digits.
            if (result) {
                mReadNIDProgressBar.dismiss();
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int i = Integer.parseInt(Util.ReadTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt")) + 1;
                        if (i > 999999)
                            i = 1;
                        Util.WriteTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt", String.valueOf(i));
                        MainActivity act = (MainActivity)mMainActivity;
                        act.tReadCount.setText(String.format("%06d", i));
                        ((MainActivity) mMainActivity).setAddMoreVisible();
                        mConfigApp.setExtraData(null);
                    }
                });
                // Alert takes the alert text before DoShowNIDCard saves the files, so the save
                // rows include it; with no alerts it is reset to empty so an old alert is not
                // saved again.
                if (stringError.compareTo("") != 0) {
                    Alert = stringError;
                    alertDialog = new AlertDialog.Builder(mMainActivity).create();
                    // Set Dialog Title
                    alertDialog.setTitle(mConfigApp.getAppName()  + " : แจ้งเตือน");

                    // Set Dialog Message
                    alertDialog.setMessage(stringError);

                    // Set Cancelable false for when the user clicks on the outside the Dialog Box then it will remain show
                    alertDialog.setCanceledOnTouchOutside(false);

                    // Set OK Button
                    alertDialog.setButton( "ตกลง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mConfigApp.getAutoAddMore() && mConfigApp.getTotalAdd().compareTo("0")!= 0)
                                ((MainActivity) mMainActivity).AddMore();
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    if (mConfigApp.getSound()) {
                        final ToneGenerator toneG = new ToneGenerator(4, 100);
                        Thread play = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    toneG.startTone(93, 500);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        play.start();
                    }
                    stringError = "";
                } else {
                    Alert = "";
                    if (mConfigApp.getSound()) {
                        final ToneGenerator toneG = new ToneGenerator(4, 100);
                        Thread play = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                toneG.startTone(93, 125);
                            }
                        });
                        play.start();
                    }
                    // Add-more runs at once when there are no alerts; with alerts it waits for the
                    // dialog's OK.
                    if (mConfigApp.getAutoAddMore() && mConfigApp.getTotalAdd().compareTo("0")!= 0)
                        ((MainActivity) mMainActivity).AddMore();
                }
                // Draws and saves the card, then sets the reader state to read (2).
                DoShowNIDCard(true);
                mConfigApp.setReaderMain(2);
            } else {
                // 504 ends the progress creep.
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        publishProgress(504);
                    }
                });

                // An exception shows its message here and clears it, so the toast below shows only
                // for a failure without an exception, such as missing extra data.
                if (error != null) {
                    Toast.makeText(fileContext, stringError, Toast.LENGTH_SHORT).show();

                    if (mConfigApp.getSound()) {
                        final ToneGenerator toneG = new ToneGenerator(4, 100);
                        Thread play = new Thread(new Runnable() {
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
                        play.start();
                    }

                    stringError = "";
                }

                if (stringError.compareTo("") != 0) {
                    Toast.makeText(fileContext, stringError, Toast.LENGTH_SHORT).show();
                    if (mConfigApp.getSound()) {
                        final ToneGenerator toneG = new ToneGenerator(4, 100);
                        Thread play = new Thread(new Runnable() {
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
                        play.start();
                    }
                    stringError = "";
                }
                // The read is marked as an error, and the blank card is shown.
                mLastReadPID = "error";
                mReadNIDProgressBar.dismiss();
                DoShowNIDCard(false);

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) mMainActivity).setAge(0,0,0);
                    }
                });
            }
            // Both flags are cleared on every outcome, so reader() can start the next read.
            bgThread = false;
            m_bDrawingNID = false;
            EndTime =  System.currentTimeMillis();
            // The timer shows the time from the start of the text read to now.
            long time = EndTime - textStartTime;
            ((MainActivity) mMainActivity).setTimer(time);
        }

}
}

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

public class AutoReadNIDBT implements Runnable {

    static final int DRAG = 1;
    static final int NONE = 0;
    private static final int Shared = 3;
    static final int ZOOM = 2;
    private static AutoReadNIDBT mthis;//AutoReadNIDBT object

    /**
     * These readers are static, so all instances share them.
     */
    private static bt_RDJavaCard mCard_BT = new bt_RDJavaCard();
    private static usb_RDJavaCard mCard_USB = new usb_RDJavaCard();
    private static enginNIDCard mNID = new enginNIDCard();

    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMdd");
    private final SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");

    private Activity mMainActivity;

    private String ReaderName;
    public String app_ver;
    public Context fileContext;

    //ConfigApp
    public ConfigApp mConfigApp;
    public String resourceBG;
    public Bitmap bMap;


    public RDJavaCard.DEVICE mDefaultAttachDev = RDJavaCard.DEVICE.UNKOWN_DEVICE;
    public ArrayList<BluetoothDevice> arrayForBlueToothDevice = new ArrayList<BluetoothDevice>();
    public BluetoothAdapter mBlueToothAdapter = null;

    public Handler handler = new Handler();

    public String mLastReadPID = "unknown";
    public String mLastReadNameth = "unknown";
    public String mlastReadNameEn = "unknown";
    public String mlastReadLastNameEn = "unknown";
    public Bitmap PhotoNIDBmp;
    public boolean m_bDrawingNID = false;

    public boolean flag = false;
    public AlertDialog alertDialog;
    public boolean bDialog = true;
    public String Alert;

    public int mBitmapOutWidth = 1271;
    public int mBitmapOutHight = 802;
    public int bUsb = -100;
    public int age[] = new int[3];
    public int count = 0;
    public long powerOnStartTime = 0;
    public long powerOnEndTime = 0;
    public long textStartTime = 0;
    public long textEndTime = 0;
    public long photoStartTime = 0;
    public long photoEndTime = 0;
    public long alertStartTime = 0;
    public long alertEndTime = 0;
    public long EndTime = 0;

    public String tDate;
    public Calendar today;

    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDist = 1.0F;
    int mode = 0;

    String PID;
    String TFullName;
    String EFullName;
    String TBrithDate;
    String EBrithDate;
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

    Date ReadTime;

    private String mDefaultRawData = "unknown########## ########## ##########";
    public String mRawData = mDefaultRawData;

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


    long mReadTimeTick = 0;
    Handler handler1 = new Handler();

    private Bitmap mLastReadCardBmp;
    private String gCreateTime = "ไม่มีข้อมูล";
    private Handler mReadNIDProgressBarHandler = new Handler();
    public ProgressDialog mReadNIDProgressBar;
    public TouchImageView mImgBgview;
    public boolean stopRead = false;
    public boolean bgThread = false;
    public static Thread mDLYThread;
    public static DLY_Retry mDLYNID;
    /**
     * Shared by both handlers. Posting it again queues another run; removeCallbacks cancels all
     * queued copies.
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
        @Override
        public void handleMessage(Message msg) {
            // The status is 0 while the message is handled, then set to the finish time. The
            // finish time is stored even for message codes no case matches.
            setReadCardStatus(0);
            switch (msg.what) {
                case 57345:

                    switch (msg.arg1) {

                        case 3:

                            // Mode 0 resets at once, mode 1 resets after 60 s and again after 300
                            // s, and mode 2 resets after 300 s. Any other value schedules nothing.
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

                        case 1:

                            // This drops every pending post of run on handler1, including both the
                            // 60 s and the 300 s posts from display mode 1. Without it, a delayed
                            // reset could clear the newly read card.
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

        this.fileContext = fileContext;
        this.ReaderName = ReaderName;

        mConfigApp = ConfigApp.getConfigApp();

        resourceBG = readFromFile();

        bMap = decodeFile(new File(resourceBG), 1904, 1200);
        // If the stored background cannot be decoded, the bundled asset is copied to the template
        // path. The path is saved and then reloaded. A failed copy is only logged, so bMap can
        // still be null afterwards.
        if (bMap == null) {

            ConfigApp.createDirIfNotExists(mConfigApp.mNIDReader + "/Template");
            String strtemplete = mConfigApp.getTemplete();

            AssetManager assetManager = fileContext.getAssets();
            InputStream fileFromIs = null;
            try {
                fileFromIs = assetManager.open("bg/nid_2b_rl_bb_rc.png");
                File fileToSave = new File(strtemplete);

                byte[] buffer = new byte[1024];
                FileOutputStream fout = new FileOutputStream(fileToSave);
                int len = 0;

                // read returns -1 only at the end of the stream, so a 0-length read just writes
                // nothing and the loop continues.
                while ((len = fileFromIs.read(buffer, 0, 1024)) >= 0) {
                    fout.write(buffer, 0, len);
                }
                fout.flush();
                fout.close();
                fileFromIs.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            writeToFile(mConfigApp.getTemplete());

            resourceBG = readFromFile();

            bMap = decodeFile(new File(resourceBG), 1904, 1200);
        }

        this.mMainActivity = mMainActivity;
        // getAutoReadNID returns null until a constructor reaches this point. The latest instance
        // replaces any earlier one.
        mthis = this;

        mConfigApp.setCreateTime(gCreateTime);

        /// get app version
        PackageInfo pInfo = null;
        try {
            pInfo = this.mMainActivity.getPackageManager().getPackageInfo(this.mMainActivity.getPackageName(), 0);
            // app_ver stays null if the package lookup fails.
            app_ver = pInfo.versionName;


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean IsReadFromForce = false;
        DoShowNIDCard(IsReadFromForce);
        // mMainActivity must be a MainActivity, or the cast throws ClassCastException on the UI
        // thread.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mMainActivity).setAge(0, 0, 0);
            }
        });
    }

    /**
     * Sets only fileContext and mConfigApp. mMainActivity, mthis, resourceBG and bMap are left
     * unset by this constructor.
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
     * USB is checked first, so it wins when both readers are attached. Returns null when neither
     * is attached.
     */
    public static RDJavaCard getRDJavaCard() {
        if (mCard_USB.GetAttachDevice() != null) {
            return mCard_USB;
        } else if (mCard_BT.GetAttachDevice() != null) {
            return mCard_BT;
        }
        return null;
    }

    public static Bitmap decodeFile(File f, int WIDTH, int HIGHT) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            //Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Scale doubles only while halving keeps both sides at or above the target. For
            // example, a 3808x2400 file with a 1904x1200 target gives scale 2 and decodes to
            // 1904x1200. If the size cannot be read, scale stays 1.
            while (o.outWidth / scale / 2 >= WIDTH && o.outHeight / scale / 2 >= HIGHT)
                scale *= 2;

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        // Returns null when the file is missing. A file that is present but not decodable also
        // gives null from decodeStream.
        return null;
    }

    /**
     * Returns null if the asset cannot be opened. The stream is passed straight to decodeStream.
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

    public String getNIDData() {
        return mRawData;
    }

    public String getFormatDataSaveFile(String strNID) {

        // At least 27 fields are needed, or the index reads throw. String.split drops trailing
        // empty strings, so empty fields at the end of strNID also count as missing.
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
        // Only an exact "ชาย" maps to "1". Any other value, including an empty field, maps to "2".
        if (ThaiSex.compareTo("ชาย") == 0) {
            Sex = "1";
        } else {
            Sex = "2";
        }
        // Each date field must be at least 10 characters, with the year at 0-3, the month at 5-6
        // and the day at 8-9. A shorter field throws StringIndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException.
        String DOBY = rawdata_temp[23].substring(0, 4);
        String DOBM = rawdata_temp[23].substring(5, 7);
        String DOBD = rawdata_temp[23].substring(8, 10);
        int BD = Integer.parseInt(DOBY) + 543;
        String Birthdate;
        // Dates before Buddhist year 2484 with a month below 4 get one more year. For example,
        // "1935-02-10" gives 1935 + 543 = 2478, and month 02 < 4, so the result is "24790210".
        // "1950-02-10" gives 24930210, with no extra year.
        if (BD < 2484 && Integer.parseInt(DOBM) < 4) {
            Birthdate = String.valueOf(BD + 1) + DOBM + DOBD;
        }else {
            Birthdate = String.valueOf(BD) + DOBM + DOBD;
        }
        // The field between the birth date and the issue date is copied unchanged. Only fields 23,
        // 25 and 26 are converted.
        String ISSUE = rawdata_temp[24];
        String ISUY = rawdata_temp[25].substring(0, 4);
        String ISUM = rawdata_temp[25].substring(5, 7);
        String ISUD = rawdata_temp[25].substring(8, 10);
        int ISU = Integer.parseInt(ISUY) + 543;
        String Issuedate;
        if (ISU < 2484 && Integer.parseInt(ISUM) < 4) {
            Issuedate = String.valueOf(ISU + 1) + ISUM + ISUD;
        }else{
            Issuedate = String.valueOf(ISU) + ISUM + ISUD;
        }
        String EXPY = rawdata_temp[26].substring(0, 4);
        String EXPM = rawdata_temp[26].substring(5, 7);
        String EXPD = rawdata_temp[26].substring(8, 10);
        int EXP = Integer.parseInt(EXPY) + 543;
        String Expiredate;
        if (EXP < 2484 && Integer.parseInt(EXPM) < 4) {
            Expiredate = String.valueOf(EXP + 1) + EXPM + EXPD;

        }else {
            Expiredate = String.valueOf(EXP) + EXPM + EXPD;
        }

        // The result keeps the input order but starts from field 5. It ends with four extra "#"
        // separators, so it always has trailing empty fields.
        return NIDCode + "#" + ThaiTitleName + "#" + Thaily + "#" + ThaiMidlyName + "#" + ThaiLyName + "#" + EngTitleName + "#" + EngLyName + "#" +
                EngMidlyName + "#" + EngLyName2 + "#" + ThaiAddryNo + "#" + ThaiAddrNo + "#" + ThaiAddrMoo + "#" + ThaiAddrlyName + "#" + ThaiAddrSoi + "#" + ThaiAddrRoad +
                "#" + ThaiAddrTumbon + "#" + ThaiAddrSTumbon + "#" + Sex + "#" + Birthdate + "#" + ISSUE + "#" + Issuedate + "#" + Expiredate + "#" + "####";
    }
}

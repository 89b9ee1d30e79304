package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import ralviNo.enginNIDCard;
import ralviNo.usb_RDJavaCard;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Polls the USB smart card reader in the background and reads Thai national ID cards.
public class AutoReadNIDUSB implements Runnable  {
    /**
     * Set nowhere in this file, so getAutoReadNID() returns null until another part of the program
     * assigns it.
     */
    private static AutoReadNIDUSB mthis;
    /**
     * Static, so every instance shares one card engine and one USB card binding.
     */
    private static enginNIDCard mNID = new enginNIDCard();
    private static usb_RDJavaCard mCard = new usb_RDJavaCard();
    public static DLY_Retry mDLYNID = null;
    public AlertDialog alertDialog;
    private Activity mMainActivity;
    /**
     * Placeholder written to the config as raw data whenever a card is detected but its data
     * cannot be read.
     */
    private String mDefaultRawData = "unknown########## ########## ##########";
    private Handler mReadNIDProgressBarHandler = new Handler();
    /**
     * Holds a card number or the markers "unknown", "error" or "lastcard". It is always tested
     * with contains(), so a marker anywhere in the string counts.
     */
    public String mLastReadPID = "unknown";
    public boolean m_bDrawingNID = false;
    public Context fileContext;
    public boolean flag = false;
    public ConfigApp mConfigApp;
    public boolean bDialog = true;
    public int count = 0;
    public long powerOnStartTime = 0L;
    public long powerOnEndTime   = 0L;
    public String mRawData = mDefaultRawData;
    private UsbManager mUsbManager;

    public Calendar today;

    public boolean alertDialogIsShow()
    {
        if (alertDialog != null)
            return alertDialog.isShowing();
        return false;
    }

    public static AutoReadNIDUSB getAutoReadNID() {
        return mthis;
    }
    Handler handler1 = new Handler();
    public boolean stopRead = false;
    public boolean bgThread = false;

    /**
     * Endless polling loop, one pass per second. An interrupt only clears Reading and the loop
     * goes on.
     */
    @Override
    public void run() {
        m_bDrawingNID = false;

        AutoReadNIDBT mThreadRead = AutoReadNIDBT.getAutoReadNID();
        // last reported card state, kept between polls so that a state is reported only once
        String PID = "error";

        while (true) {
            try {
                // wait while a dialog is open, reading is stopped or the Bluetooth reader is busy
                while (mThreadRead != null && mThreadRead.alertDialogIsShow()
                        || ((MainActivity) mMainActivity).Addmoredialog != null && ((MainActivity) mMainActivity).Addmoredialog.isShowing()
                        || alertDialog != null && alertDialog.isShowing()
                        || stopRead || mThreadRead != null && mThreadRead.bgThread) {
                }
                Thread.sleep(1000L);
                // Reading keeps this loop and Detect() from starting a read at the same time.
                // Every branch that does not hand off to the background task must clear it.
                if (!Reading) {
                    Reading = true;
                    if (m_bDrawingNID) {
                        Reading = false;
                    } else {
                        int isAttach = DoAttachUSB();
                        // DoAttachUSB() gives 0 or 1 for a usable reader. Any other code (-1 no
                        // permission, -2 no reader) is shown as disconnected.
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
                            // With bDialog off, the reader counts as connected but no card is
                            // read.
                            if (bDialog) {
                                int ec;
                                // Measures how long ConnectCardNID() takes, from start to end.
                                powerOnStartTime = System.currentTimeMillis();
                                ec = mNID.ConnectCardNID();
                                powerOnEndTime = System.currentTimeMillis();
                                if (ec != 0) {
                                    boolean report = true;
                                    switch (ec) {
                                        case -2:
                                        // Codes -1 and -2 map to the "error" state and -3 and -4
                                        // to "unknown". Any other non-zero code reports the
                                        // previous PID again.
                                        case -1: {
                                            // Display handling applies only when getReaderMain()
                                            // is 1. Mode 0 clears the card at once. Mode 1 queues
                                            // delayed posts at 1 and 5 minutes, mode 2 one at 5
                                            // minutes.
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
                                            if (PID.contains("error")) {
                                                report = false;
                                            } else {
                                                PID = "error";
                                            }
                                            break;
                                        }
                                        case -3:
                                        case -4: {
                                            if (PID.contains("unknown")) {
                                                report = false;
                                            } else {
                                                mLastReadPID = "unknown";
                                                PID = "unknown";
                                            }
                                            break;
                                        }
                                    }
                                    // While mLastReadPID holds "lastcard", card removal and
                                    // unreadable cards do not overwrite it or clear the screen.
                                    if (report && !mLastReadPID.contains("lastcard")) {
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
                                    PID = mNID.getNID();
                                    if (PID != null) {
                                        PID = PID.trim();
                                        // Same card still inserted: disconnect and skip the
                                        // redraw. This uses contains(), so an empty number after
                                        // trim() also counts as already read.
                                        if (mLastReadPID.contains(PID)) {
                                            mNID.DisconnectNID();
                                            Reading = false;
                                        } else {
                                            mLastReadPID = PID;
                                            m_bDrawingNID = true;
                                            // A new card cancels the delayed display posts queued
                                            // for modes 1 and 2.
                                            handler1.removeCallbacks(run);
                                            ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    DoShowNIDCard(false);
                                                    ((MainActivity) mMainActivity).setAge(0, 0, 0);
                                                }
                                            });
                                            mReadNIDProgressBarHandler.post(new Runnable() {
                                                public void run() {
                                                    // If the Bluetooth reader is busy, the background
                                                    // read is not started.
                                                    AutoReadNIDBT mThreadRead = AutoReadNIDBT.getAutoReadNID();
                                                    if (mThreadRead != null && mThreadRead.bgThread)
                                                        return;
                                                    new performBackgroundTask().execute();
                                                }
                                            });
                                        }
                                    } else {
                                        Reading = false;
                                    }
                                }
                            } else {
                                Reading = false;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                Reading = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Single read attempt outside the polling loop. Returns true when a card read was handed to
     * the background task, and also when a read was already in progress. Returns false otherwise.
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
                // Unlike run(), only attach code 0 goes on to read the card.
                if (isAttach == 0) {
                    int ec = mNID.ConnectCardNID();
                    if (ec != 0)
                        switch (ec) {
                            case -2:
                            case -1: {
                                Reading = false;
                                return false;
                            }
                            // Codes other than -1 to -4 end as "error" and return false without
                            // touching the display.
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
                        m_bDrawingNID = true;
                        mReadNIDProgressBarHandler.post(new Runnable() {
                            public void run() {
                                new performBackgroundTask().execute();
                            }
                        });
                        return true;
                    }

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
     * Expects "day/month/year". For example "05/01/2560" becomes "05 ม.ค. 2560". Null or empty
     * input comes back unchanged. A month outside 1-12 returns null. A non-numeric month or fewer
     * than three parts throws.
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
     * Whole years of age, measured against the today field, which must be set first. Throws
     * IllegalArgumentException when the result is negative.
     */
    public  double getAge(int year, int month, int day) {
        GregorianCalendar cal = new GregorianCalendar();
        int y2 = today.get(Calendar.YEAR);
        int m2 = today.get(Calendar.MONTH) + 1; // Months start at 0
        int d2 = today.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month - 1, day);
        // The birth date is moved back one day before comparing, so the age goes up on the day
        // before the birthday. Born 2000-03-15: on 2020-03-14 the result is 20, on 2020-03-13 it
        // is 19.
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
     * Milliseconds from the ddmmyyyy date to the yyyymmdd date, using the default time zone. For
     * example "20200102" and "01/01/2020" give 86400000. A parse failure also returns 0, the same
     * as equal dates.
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
     * Checks a yyyyMMdd string with the year in the Buddhist era. Returns 0 when valid, or error
     * codes 1-7 as noted. Null input throws.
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
     * True when the expiry date is on or before Ydate's first eight characters. Ydate is read as a
     * Gregorian yyyyMMdd date.
     */
    public boolean OverDate(String Exdate, String Ydate)
    {
        String Ed = Ydate.toString().substring(0,8);

        // int minus 543 plus a String concatenates. For example "25630815" becomes "2020" +
        // "0815", then 20200815.
        int FullExdate = Integer.parseInt(Integer.parseInt(Exdate.toString().substring(0,4))-543
                +Exdate.substring(4,8));
        if (FullExdate <=Integer.parseInt(Ed))
            return true;
        return false;
    }

    /**
     * Takes exactly 13 digits. The first 12 are weighted 13 down to 2, and the check digit is (11
     * - sum % 11) % 10. For example "1000000000009": sum 13, 13 % 11 = 2, 11 - 2 = 9.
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
                // The float product is cast back to int by the compound assignment.
                Count += Float.parseFloat(IONo.substring(i, (i + 1))) * (13 - i);
            }

            return  ((11 - Count %11) % 10) == Integer.parseInt(IONo.substring(12, 13));
        }
    }

    /**
     * True for non-empty text. Null throws.
     */
    public boolean Checknull(String Word)
    {
        return Word.compareTo("") != 0;
    }

    /**
     * Returns the last smart-card-class device found, in the device list's iteration order, or
     * null. Devices whose first interface cannot be read are skipped.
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

    boolean Reading = false;
    boolean onceDeAttach = true;
    UsbDevice remember = null;
    /**
     * Returns -2 when no reader is present, which also re-arms a full attach. Returns 0 without
     * re-binding while onceDeAttach is false, and -1 without permission. Otherwise it returns the
     * BindReader() result, with -2 turned into -1 after the failure dialog.
     */
    int DoAttachUSB(){
        UsbDevice mDevice = getLastAttachDevice();
        if(mDevice == null){
            onceDeAttach = true;
            return -2;
        }else
        if(!onceDeAttach) return 0;
        if(!mUsbManager.hasPermission(mDevice)) return -1;
        // Detach first so the shared card object never holds two devices.
        mCard.DeattachDevice();
        mCard.AttachDevice(mUsbManager, mDevice);
        int ec;
        ec = mNID.BindReader(fileContext, mCard);
        if(ec == -2){
            for(int i=0;i<2;i++){
                // Bind retries, up to two after a delay, happen only for a device other than the
                // remembered one. A remembered device returns -2 at once, so the failure dialog
                // appears once per device.
                if (remember == null || !remember.equals(mDevice)){
                    mDLYNID = new DLY_Retry(mMainActivity);
                    mDLYNID.run();
                    ec = mNID.BindReader(fileContext, mCard);
                    if(ec == 0) {
                        return ec;
                    }
                }else{
                    return ec;
                }
            }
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
                            DoShowDemoCard();
                            dialog.dismiss();
                        }
                    });

                    alertDialog.setPositiveButton("ลองใหม่อีกครั้ง", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            ((Activity) mMainActivity).runOnUiThread(new Runnable() {
                                public void run() {
                                   // The process exits right after starting the discovery screen.
                                   Intent mIntent = new Intent(fileContext, ReaderDiscovery.class);
                                   ((Activity) mMainActivity).startActivity(mIntent);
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
            // Remembered only after the dialog, so the next poll on the same device skips the
            // retries.
            remember = mDevice;
            ec = -1;
        }
        return ec;
    }


    /**
     * Returns 1 without binding when flag is set. count persists across calls: the first two -2
     * results each wait, then return -1, and the second also shows the dialog. Later -2 results
     * return -2 straight away.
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

}

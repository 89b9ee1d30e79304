package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import ralviNo.enginNIDCard;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Holds the card-reading fields and the background task that reads the card, checks the data
// against the saved settings and builds the alert text.
public class AutoReadNIDUSB implements Runnable
{
    /**
     * The card engine is static, so every instance shares it. The success path ends each read with
     * DisconnectNID.
     */
    private static enginNIDCard mNID = new enginNIDCard();
    public Bitmap PhotoNIDBmp;
    /**
     * Raw photo bytes from the card. They are decoded into PhotoNIDBmp only when photos are
     * enabled and the app is not minimized.
     */
    byte[] bPic;
    /**
     * ReadTime must be set before the task runs. tDate and the same-day duplicate check both come
     * from it, not from today.
     */
    Date ReadTime;
    public Calendar today;
    public String tDate;
    /**
     * Gives the yyyyMMdd form that tDate is compared in.
     */
    private final SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMdd");
    public ProgressDialog mReadNIDProgressBar;
    public String mLastReadNameth = "unknown";
    public String mlastReadNameEn = "unknown";
    public String mlastReadLastNameEn = "unknown";
    /**
     * Start and end pairs in epoch milliseconds around the three card calls (text, extra text,
     * photo). Subtract a pair to get that call's duration.
     */
    public long textStartTime = 0;
    public long textEndTime = 0;
    public long extraTextStartTime = 0;
    public long extraTextEndTime = 0;
    public long photoStartTime = 0;
    public long photoEndTime = 0;
    /**
     * Age as [years, months, days]. All three stay 0 when the birth date does not check as 0.
     */
    public int age[] = new int[3];
    public String mRawData = mDefaultRawData;

    public ConfigApp mConfigApp;
    private Activity mMainActivity;
    public AlertDialog alertDialog;


    /**
     * Reads the card off the UI thread and builds the alert text in stringError. It returns false
     * on any failure, and stringError then holds only the read-failure message.
     */
    public class performBackgroundTask extends AsyncTask<Void, Integer, Boolean>
    {
        Exception error;
        /**
         * Alert lines are joined with "\n". Each append first checks for an empty string, so the
         * text never starts with a blank line.
         */
        String stringError = "";

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // doInBackground runs off the UI thread, so dialog and view work is posted through
                // runOnUiThread.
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

                        if(((MainActivity) mMainActivity).Addmoredialog!=null)
                            if (((MainActivity) mMainActivity).Addmoredialog.isShowing()) {
                                ((MainActivity) mMainActivity).Addmoredialog.dismiss();
                                ((MainActivity) mMainActivity).dialogShown = false;
                            }
                    }
                });

                // The tone plays on its own thread, so its 300 ms sleep does not delay the card
                // read below.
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

                // Progress goes 0, 10, 20, 30, 80 (only when the photo is read), then 100.
                publishProgress(0);

                textStartTime = System.currentTimeMillis();
                // The text fields come as one "#"-separated string. The indexes used below are 0
                // ID, 2 to 4 Thai name parts, 6 to 8 English name parts, 16 province, 17 sex, 18
                // birth, 19 issuer, 20 issue date and 21 expiry. At least 22 fields are needed,
                // and fewer ends in the catch branch.
                String strNIDIssuer = mNID.getAllData();
                textEndTime = System.currentTimeMillis();

                publishProgress(10);

                String strNIDcardFeatureTmp = strNIDIssuer.replace("#", "#");
                String strFeature[] = strNIDcardFeatureTmp.split("#");

                // Each field is trimmed so padding does not upset the empty checks on the
                // middle-name fields or the exact "00000000" comparisons.
                for (int i = 0; i < strFeature.length; i++) {
                    strFeature[i] = strFeature[i].trim();
                }

                // "00000000" and "99999999" both mark a card with no expiry. Because of this step,
                // ID and the raw data carry "99999999" for such cards.
                if (strFeature[21].compareTo("00000000") == 0)
                    strFeature[21] = "99999999";

                // today is used only for the age calculation. The date alerts compare against
                // tDate instead.
                long currentTime = System.currentTimeMillis();
                today = Calendar.getInstance();
                today.setTimeInMillis(currentTime);

                /*for test*/
                String testAge = mConfigApp.gettestAge();
                String testnow = mConfigApp.gettestnow();
                String testExpire = mConfigApp.gettestExpire();

                // Test overrides. Birth is replaced only when both testAge and testnow are
                // non-empty. testnow must be yyyyMMdd with at least 8 characters, or substring
                // throws and the read fails.
                if (testAge != null && testnow != null) {
                    if (!testAge.equals("") && !testnow.equals("")) {
                        strFeature[18] = testAge;

                        String t1 = testnow.substring(0, 4);
                        String t2 = testnow.substring(4, 6);
                        String t3 = testnow.substring(6, 8);

                        int year1 = Integer.parseInt(t1);
                        int month1 = Integer.parseInt(t2);
                        int day1 = Integer.parseInt(t3);

                        // Card years run 543 above the Gregorian years Calendar expects. For
                        // example, "25670315" sets today to 15 March 2024.
                        today.set(Calendar.YEAR, year1 - 543);
                        today.set(Calendar.MONTH, month1 - 1);
                        today.set(Calendar.DAY_OF_MONTH, day1);
                    }
                }

                // This runs after the "00000000" normalisation, so a test expiry of "00000000" is
                // kept as it is.
                if (testExpire != null) {
                    if (!testExpire.equals("")) {
                        strFeature[21] = testExpire;
                    }
                }
                /*end for test*/

                //kiem tra ngay sinh de xem co bi loi hay ko
                tDate = formatter2.format(ReadTime);

                // birth keeps the unpatched value for the raw data and the alert text. Field 18 is
                // patched below.
                String birth = strFeature[18];
                // Up to year 2483 a month of "00" becomes "04", and after it "01". A day of "00"
                // always becomes "01". For example, "24800000" becomes "24800401" and "25300000"
                // becomes "25300101".
                int year1 = Integer.parseInt(strFeature[18].substring(0, 4));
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

                // epdate is the patched birth date. The date-format alert checks this value, not
                // the raw birth.
                String epdate = strFeature[18];

                // expdate is taken after the sentinel normalisation and the test override.
                String expdate = strFeature[21];

                // CheckDate takes a yyyyMMdd string. Only a result of 0 is treated as usable for
                // age and alerts.
                if (CheckDate(strFeature[18]) == 0) {
                    age = CalculateAge(strFeature[18].substring(6, 8), strFeature[18].substring(4, 6), strFeature[18].substring(0, 4), today);
                } else {
                    age[0] = 0;
                    age[1] = 0;
                    age[2] = 0;
                }
                // ID rebuilds the "#" record with the raw birth in place of field 18. Every other
                // field carries its trimmed and overridden value.
                String ID = null;

                for (int i = 0; i < strFeature.length; i++) {
                    if (i == 0)
                        ID = strFeature[i];
                    else if (i == 18)
                        ID += "#" + birth;
                    else
                        ID += "#" + strFeature[i];
                }

                ConfigApp configApp = ConfigApp.getConfigApp();

                // Display names join their parts with "_". The middle part (field 3 or 7) is
                // included only when it is non-empty.
                mLastReadNameth = strFeature[2] + "_" + strFeature[4];
                if (strFeature[3].compareTo("") != 0)
                    mLastReadNameth = strFeature[2] + "_" + strFeature[3] + "_" + strFeature[4];

                mlastReadNameEn = strFeature[6] + "_" + strFeature[8];
                if (strFeature[7].compareTo("") != 0)
                    mlastReadNameEn = strFeature[6] + "_" + strFeature[7] + "_" + strFeature[8];

                // Last name first: last_first, or last_first_middle.
                mlastReadLastNameEn = strFeature[8] + "_" + strFeature[6];
                if (strFeature[7].compareTo("") != 0)
                    mlastReadLastNameEn = strFeature[8] + "_" + strFeature[6] + "_" + strFeature[7];

                // When alarms are off or the app is minimized, all alerts are skipped and
                // stringError is cleared.
                if (configApp.getAlarmall() == true && mConfigApp.getMinimize() == false) {

                    // The birth-date alerts below run only when the patched birth date checks as
                    // 0.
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

                        // Age and birth-date rules. Each rule that matches adds one line.
                        if (OverDate(strFeature[18], tDate)) {
                            // Config numbers are parsed on every read. A non-numeric value throws
                            // and the whole read fails.
                            if (configApp.getAlertAge1() && configApp.getlessAge().compareTo("") != 0) {
                                if (age[0] < Integer.parseInt(configApp.getlessAge())) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* อายุไม่ถึง " + configApp.getlessAge() + " ปี";
                                }
                            }
                            // Fires below the limit, or at exactly the limit with 0 months and 0
                            // days left over, which is the birthday itself.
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
                            // Fires above the limit, or at exactly the limit in years with any
                            // months or days beyond it.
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

                            // yearbirth converts the card year and keeps MMdd, e.g. "25300115"
                            // becomes "19870115". The config date is d/M/yyyy in card years and
                            // becomes dd/MM/yyyy Gregorian, e.g. "5/3/2530" becomes "05/03/1987".
                            if (configApp.getAlert1()) {
                                String yearbirth = String.valueOf(Integer.parseInt(strFeature[18].substring(0, 4)) - 543) + strFeature[18].substring(4, strFeature[18].length());
                                String[] before = configApp.getbeforeDate().split("/");

                                int before_year = Integer.parseInt(before[2]) - 543;

                                if (before[0].length() != 2)
                                    before[0] = "0" + before[0];
                                if (before[1].length() != 2)
                                    before[1] = "0" + before[1];

                                String beforeDate = before[0] + "/" + before[1] + "/" + before_year;

                                // CalculatorDate takes a yyyyMMdd date first and a dd/MM/yyyy date
                                // second. The five birth-date rules differ only in how they test
                                // its sign: < 0, <= 0, == 0, >= 0 and > 0.
                                long diff1 = CalculatorDate(yearbirth, beforeDate);
                                if (diff1 < 0) {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    // The message shows the config date as entered, passed through
                                    // ChangeMonth.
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

                        // The expiry alert skips lifelong cards and dates that do not check as 0.
                        if (OverDate(expdate, tDate)) {
                            if (expdate.compareTo("99999999") != 0 && expdate.compareTo("00000000") != 0)
                            {
                                if (CheckDate(expdate) == 0) {
                                    if (configApp.getAlert6()) {
                                        int yearexp = Integer.parseInt(expdate.substring(0, 4)) - 543;//พศ
                                        // expTest is the day after expiry as d/MM/yyyy Gregorian,
                                        // with the day not zero-padded. For example, "25700305"
                                        // becomes "6/03/2027".
                                        String expTest = String.valueOf(Integer.parseInt(expdate.substring(6, expdate.length())) + 1) + "/" + expdate.substring(4, 6) + "/" + String.valueOf(yearexp);
                                        long diffday = CalculatorDate(tDate, expTest);
                                        // Turns the millisecond difference into whole days and
                                        // flips its sign. Integer division truncates toward zero,
                                        // and -86,400,000 fits in an int.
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
                        // This rule is not gated by OverDate or the lifelong test. It depends only
                        // on CheckDate returning 0.
                        if (configApp.getAlert7()) {
                            if (CheckDate(expdate) == 0) {
                                if (configApp.getbexpire().compareTo("") != 0) {
                                    int yearexp = Integer.parseInt(expdate.substring(0, 4)) - 543;//พศ
                                    String expTest = String.valueOf(Integer.parseInt(expdate.substring(6, expdate.length())) + 1) + "/" + expdate.substring(4, 6) + "/" + String.valueOf(yearexp);
                                    long diffday = CalculatorDate(tDate, expTest);
                                    diffday /= (-24 * 60 * 60 * 1000);
                                    // Fires when the days left are at or below the configured
                                    // count, which is parsed from config on every read.
                                    if (diffday <= Integer.parseInt(configApp.getbexpire())) {
                                        if (stringError.compareTo("") != 0)
                                            stringError += "\n";
                                        stringError += "* อายุบัตรเหลือไม่ถึง " + configApp.getbexpire() + " วัน";
                                    }
                                }
                            }
                        }
                    }
                    // Each failing field adds its own line. At this point field 21 holds
                    // "99999999" for lifelong cards.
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
                    if (configApp.getAlert9()) {
                        int test1 = CheckDate(epdate);
                        int test2 = CheckDate(expdate);
                        int test3 = CheckDate(strFeature[20]);
                        // Results 1 through 7 all give the same message with the raw birth value.
                        // Only 0 passes.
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
                        // The lifelong sentinels are exempt from the expiry format check. The
                        // issue date (field 20) fails on any non-zero result.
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
                            // The config list must be separated by exactly ", ". The card's
                            // province is matched after both province prefixes are stripped, and
                            // each entry containing it adds a line.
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
                    if (configApp.getAlert11()) {
                        if (configApp.getAddressOUT() != null) {
                            // The message fires only when no configured entry contains the card's
                            // province.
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
                    if (configApp.getAlert12()) {
                        if (configApp.getFirst_PID() != null) {
                            String[] firstpid = configApp.getFirst_PID().split(", ");
                            if (firstpid != null) {
                                for (int i = 0; i < firstpid.length; i++) {
                                    // Only the first digit of the ID is compared, so a configured
                                    // entry must be a single character to match.
                                    if (firstpid[i].compareTo(strFeature[0].substring(0, 1)) == 0) {
                                        if (stringError.compareTo("") != 0)
                                            stringError += "\n";
                                        stringError += "* เลขประจำตัวขึ้นต้นด้วย " + firstpid[i];
                                    }
                                }
                            }
                        }
                    }
                    if (configApp.getAlert13()) {
                        if (configApp.getSex() != null) {
                            // Any setting other than "ชาย" maps to 2. Field 17 must be numeric, or
                            // parseInt throws and the read fails.
                            int chk = (configApp.getSex().compareTo("ชาย") == 0) ? 1 : 2;
                            if (chk == Integer.parseInt(strFeature[17])) {
                                if (stringError.compareTo("") != 0)
                                    stringError += "\n";
                                stringError += "* เพศ" + configApp.getSex();
                            }

                        }
                    }
                    if (configApp.getAlert14()) {
                        // Looks for saved files named "Text_<ID>...txt". When several match, the
                        // last one in listFiles order wins, and that order is not specified.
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

                                // Compares calendar days as dd/MM/yyyy in the Thai locale, so two
                                // saves on the same day match whatever their times.
                                if (sdf2.format(new Date(myFile.lastModified())).compareTo(sdf2.format(ReadTime)) == 0)
                                {
                                    if (stringError.compareTo("") != 0)
                                        stringError += "\n";
                                    stringError += "* บันทึกข้อมูลซ้ำวันเดียวกัน";
                                }
                            }
                        }

                    }
                    // Both sentinels are checked because a test expiry can get past the earlier
                    // normalisation.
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
                // The extra data is read even when alerts are off. A null result discards any
                // alert text and returns before the photo and disconnect steps.
                String strNIDExtraData = mNID.getNIDExtraDataRD();
                extraTextEndTime = System.currentTimeMillis();

                if(strNIDExtraData == null){
                    stringError = "อ่านบัตรไม่ได้";
                    return false;
                }

                String strNIDExtraDataTmp = strNIDExtraData.replace("#", "#");

                publishProgress(20);

                Thread.sleep(500);
                // Raw data is the rebuilt record followed by the extra fields, all "#"-separated.
                // It is stored in the config before the photo step.
                mRawData = ID + "#" + strNIDExtraDataTmp;
                mConfigApp.setRawData(mRawData);

                publishProgress(30);

                // A null photo array makes the ByteArrayInputStream constructor throw, which ends
                // in the catch branch.
                if(mConfigApp.getPhoto() == true && mConfigApp.getMinimize() == false) {
                    photoStartTime = System.currentTimeMillis();
                    bPic = mNID.getOwnerCardPhoto();
                    photoEndTime = System.currentTimeMillis();

                    ByteArrayInputStream pPic = new ByteArrayInputStream(bPic);

                    publishProgress(80);

                    Thread.sleep(500);
                    // decodeStream returns null for bytes it cannot decode. The check below turns
                    // that into an alert when Alert8 is on.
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
                    // Cleared so a previous card's photo does not carry over.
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

                mNID.DisconnectNID();

                publishProgress(100);

                return true;
            }
            catch(Exception e)
            {
                // Any exception lands here, including parse errors from config or card fields and
                // too few fields. The alert text collected so far is replaced by the read-failure
                // message, and the timer is reset to 0.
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
    }
}

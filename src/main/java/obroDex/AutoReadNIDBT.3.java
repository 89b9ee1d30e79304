package obroDex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import ralviNo.FtBlueReadException;
import ralviNo.bt_RDJavaCard;
import ralviNo.enginNIDCard;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

public class AutoReadNIDBT implements Runnable {

    private String ReaderName;

    /**
     * Static, so every instance shares one card connection and one engine.
     */
    private static bt_RDJavaCard mCard_BT = new bt_RDJavaCard();

    private static enginNIDCard mNID = new enginNIDCard();

    public Calendar today;

    public ArrayList<BluetoothDevice> arrayForBlueToothDevice = new ArrayList<BluetoothDevice>();
    public BluetoothAdapter  mBlueToothAdapter = null;
    public boolean m_bDrawingNID = false;
    public int bUsb = -100;

    /**
     * DataText rejects this placeholder because its first field contains "unknown".
     */
    public String mRawData = "unknown########## ########## ##########";

    public Context fileContext;

    public ConfigApp mConfigApp;

    private String DataText() {
        String rawTextList[] = {
                "เลขประจำตัวประชาชน", "ชื่อตัวและชื่อสกุล", "Name", "ที่อยู่",
                "เกิดวันที่", "วันออกบัตร", "วันบัตรหมดอายุ", "เพศ", "หน่วยงานที่ออกบัตร", "วันเวลาที่อ่านบัตร/เก็บข้อมูล",
                "โปรแกรม", "ชื่อเครื่อง/จุดตรวจ/สาขา", "อายุ", "เลขหมายคำขอบัตรประจำตัวประชาชน", "ชนิดเอกสาร", "หมายเหตุ", "บันทึก 1", "บันทึก 2", "บันทึก 3", "บันทึก 4", "บันทึก 5", "บันทึก 6", "บันทึก 7", "บันทึก 8", "บันทึก 9", "บันทึก 10",
        };
        String retTextList[] = {"ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "", "", "", "", "", "", "", "", "", "", ""};
        // Field layout is 0 ID, 1-4 Thai name, 5-8 English name, 9-16 address, 17 gender, 18 birth
        // date, 19 issuer, 20 issue date, 21 expiry date and 26 request number. Fewer than 27
        // fields throws ArrayIndexOutOfBoundsException, and split drops trailing empty fields.
        String temp[] = mRawData.split("#");
        int n;
        for (n = 0; n < temp.length; n++)
            temp[n] = temp[n].trim();

        if(temp[0].compareTo("") == 0) return "บันทึกข้อมูลผิดพลาด";
        if (temp[0].contains("unknown") || (temp[0].compareTo("") == 0))
            return "บันทึกข้อมูลผิดพลาด";

        String idCordNo = temp[0];

        // Groups the ID as 1-4-5-2-1, so 1101700203450 becomes "1 1017 00203 45 0". An ID shorter
        // than 12 characters throws.
        retTextList[0] = idCordNo.substring(0, 1) + " "
                + idCordNo.substring(1, 5) + " " + idCordNo.substring(5, 10)
                + " " + idCordNo.substring(10, 12) + " "
                + idCordNo.substring(12);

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
        // Dashes are removed so the date is passed as plain digits: 2530-01-15 becomes 25300115.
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

        // A non-numeric gender field throws NumberFormatException.
        Integer gender = Integer.parseInt(temp[17]);
        if (gender == 1) {
            retTextList[7] = "ชาย";
        } else if (gender == 2) {
            retTextList[7] = "หญิง";
        } else {
            retTextList[7] = "ไม่ทราบ";
        }

        if (temp.length >= 22)
            retTextList[8] = temp[19];

        retTextList[9] = mConfigApp.getCreateTime();
            retTextList[10] = mConfigApp.getAppName() + " " + mConfigApp.getAppver();
            retTextList[11] = mConfigApp.getModel();
        // Needs at least 14 characters: 12345678901234 becomes 1234-56-78901234.
        retTextList[13] = temp[26].substring(0,4) + "-" + temp[26].substring(4,6) + "-" + temp[26].substring(6,14) ;
        retTextList[14] = mConfigApp.getExtra3();
        retTextList[15] = mConfigApp.getDescription();

        String ret = "";
        for (int n2 = 0; n2 < 26; n2++) {
            ret += rawTextList[n2];
            if (n2 == 0)
                ret += " : " + retTextList[n2].replace(" ", "") + "\r\n";
            else if (n2 == 12) {
                // Age comes from a freshly fetched ConfigApp, which also replaces the mConfigApp
                // field.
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

    @Override
    public void run() {
        try {
            m_bDrawingNID = false;

            // Polls forever. Only a FtBlueReadException ends the loop, and any other exception
            // leaves run() uncaught.
            while (true) {
                bUsb = DoAttachDevice();

                if (bUsb == 0) {
                    mCard_BT.registerCardStatusMonitoring(mHandler);
                    reader();
                    long nowtime = (new Date()).getTime();
                    setReadCardStatus(nowtime);
                }
            }
        } catch (FtBlueReadException e) {

            e.printStackTrace();
        }
    }

    public boolean Detect() throws FtBlueReadException {
        reader();
        long nowtime = (new Date()).getTime();
        setReadCardStatus(nowtime);
        return true;
    }

    /**
     * Expects d/m/y, so 05/03/2560 becomes "05 มี.ค. 2560". Null or empty input comes back
     * unchanged, a month outside 1 to 12 gives null, and fewer than three parts throws.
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
     * Reads the today field, which must be set before calling; a birth date after today throws
     * IllegalArgumentException.
     */
    public double getAge(int _year, int _month, int _day) {

        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d;

        y = today.get(Calendar.YEAR);
        m = today.get(Calendar.MONTH) + 1;
        d = today.get(Calendar.DAY_OF_MONTH);

        cal.set(_year, _month - 1, _day);
        // The birth date is moved back one day before comparing, so the age goes up on the day
        // before the anniversary: born 2000-03-10, on 2020-03-09 this returns 20.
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
     * Returns the first date minus the second in milliseconds, the first as yyyyMMdd and the
     * second as dd/MM/yyyy. If either fails to parse, 0 is returned.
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
     * Returns 0 for a valid Buddhist-era yyyyMMdd date. Otherwise it returns the first failing
     * test: 1 length, 2 year, 3 month, 4 day, 5 day 31 in a 30-day month, 6 and 7 February too
     * long.
     */
    public int CheckDate(String DATE) {
        if (DATE.length() != 8) {
            return 1;

        }
        String PaternDateAD_year = DATE.substring(0, 4);
        String PaternDateAD_month = DATE.substring(4, 6);
        String PaternDateAD_day = DATE.substring(6, 8);


        if (!PaternDateAD_year.matches("[0-9][0-9][0-9][0-9]")) {
            return 2;
        }

        if (!PaternDateAD_month.
                matches("0[1-9]|1[0-2]")) {
            return 3;
        }

        if (!PaternDateAD_day.
                matches("0[1-9]|1[0-9]|2[0-9]|3[0-1]")) {
            return 4;

        }

        // the year is in the Buddhist era, so 543 is taken off for the leap-year test
        if (((PaternDateAD_month.compareTo("04") == 0 || PaternDateAD_month.compareTo("06") == 0
                || PaternDateAD_month.compareTo("09") == 0 || PaternDateAD_month.compareTo("11") == 0)
                && (Integer.parseInt(PaternDateAD_day) > 30))) {
            return 5;
        } else {
            // Only divisibility by 4 is tested: 2563 minus 543 is 2020, so 29 February 2563
            // passes.
            if ((PaternDateAD_month.compareTo("02") == 0) && (((Integer.parseInt(PaternDateAD_year) - 543) % 4 == 0))) {
                if ((Integer.parseInt(PaternDateAD_day) > 29)) {
                    return 6;
                }

            } else if (PaternDateAD_month.
                    compareTo("02") == 0 && (((Integer.parseInt(PaternDateAD_year) - 543) % 4 != 0))) {

                if ((Integer.parseInt(PaternDateAD_day) > 28)) {
                    return 7;
                }
            }
        }

        return 0;
    }

    /**
     * True when DATEBE is on or before NOW; NOW must start with an AD yyyyMMdd date.
     */
    public boolean OverDate(String DATEBE, String NOW) {
        int YEAR;
        int MOUNTH;
        int DAY;
        YEAR = Integer.parseInt(NOW.toString().substring(0, 8));
        MOUNTH = Integer.parseInt(DATEBE.toString().substring(0, 4));
        MOUNTH = MOUNTH - 543;
        // The Buddhist-era year is turned into AD and both dates are compared as yyyyMMdd
        // integers. 25670115 becomes 20240115, which is on or before a NOW starting 20240201, so
        // the result is true.
        DAY = Integer.parseInt(MOUNTH + DATEBE.substring(4, 8));
        if (DAY > YEAR) {
            return false;
        } else {
            return true;
        }
    }

    // checks the 13-digit ID and its mod-11 check digit
    public boolean CheckID(String idcard) {
        int Value = 0;
        int tempValue2;
        if (idcard.length() != 13) {
            return false;
        }
        if (!idcard.matches("[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]")) {
            return false;
        }
        int i = 0;
        while (i < 12) {
            tempValue2 = (int) (Float.parseFloat(idcard.substring(i, i + 1)) * (13 - i));
            Value += tempValue2;
            i++;

        }
        // Weights run from 13 down to 2 over the first 12 digits. For 110170020345 the sum is 144
        // and 144 mod 11 is 1, so (11 - 1) mod 10 gives 0 as the 13th digit.
        return ((Value = ((11 - (Value % 11)) % 10)) == Integer.parseInt(idcard.substring(12, 13)));
    }

    /**
     * True for a non-empty string; null throws NullPointerException.
     */
    public boolean Checknull(String value) {
        if (value.compareTo("") != 0) {
            return true;
        } else {
            return false;
        }
    }

    BluetoothDevice getSelectedDevice() {
        arrayForBlueToothDevice.clear();
        BluetoothDevice tmp = null;
        mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Keeps only paired devices whose name contains ReaderName; unnamed devices are skipped.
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
            // Bonded-device set order is unspecified, so with several matching readers the pick
            // among them is arbitrary.
            tmp = arrayForBlueToothDevice.get(arrayForBlueToothDevice.size() - 1);
        }
        return tmp;
    }

    /**
     * Returns -2 when no paired reader matches and -1 when attaching fails.
     */
    private int DoAttachBT() {
        int ReturnValue;
        BluetoothDevice Device = getSelectedDevice();
        if (null == Device) {
            return -2;
        }
        BluetoothDevice device = mCard_BT.GetAttachDevice();
        // If the same reader is already attached, the link is reused. A different one is unbound
        // from the engine and detached before the new one is attached.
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
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ReturnValue = DLJWork();
        return ReturnValue;
    }


}

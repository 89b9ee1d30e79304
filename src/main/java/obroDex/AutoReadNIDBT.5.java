package obroDex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.core.content.FileProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import rd.AThaiID.R;

/**
 * Renders Thai ID card data onto the card template bMap, shows the result in the idImgViewNID
 * view, and shares or reloads the last card image.
 */
public class AutoReadNIDBT implements Runnable {

    private Activity mMainActivity;
    public ConfigApp mConfigApp;
    public Context fileContext;
    public Bitmap bMap;
    public TouchImageView mImgBgview;
    public String app_ver;

    /**
     * Matches the 1271 x 802 canvas used in BindNID2ImageView, so a reloaded card has the same
     * size as a freshly drawn one.
     */
    public int mBitmapOutWidth = 1271;
    public int mBitmapOutHight = 802;
    /**
     * The "unknown" value means no card has been read yet. DoShareNID refuses to name a file while
     * mLastReadPID still contains it.
     */
    public String mLastReadPID = "unknown";
    public String mLastReadNameth = "unknown";
    public String mlastReadNameEn = "unknown";
    public String mlastReadLastNameEn = "unknown";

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

    String DCreateDate = "วันเวลาที่อ่านบัตร";
    String DWebsite = "www.cardvendor.example";

    private String mDefaultRawData = "unknown########## ########## ##########";
    public String mRawData = "unknown########## ########## ##########";

    private String gCreateTime = "ไม่มีข้อมูล";
    private Bitmap mLastReadCardBmp;
    String PID, TFullName, EFullName, EName, ELastName, TBrithDate, EBrithDate, FullAddress;
    String Addr1, Addr2, TIssueDate, EIssueDate, TExpireDate, EExpireDate, CreateDate, CreateTime,
            CardCodePID;

    /**
     * Draws on a 1271 x 802 copy of the template, keeps that full-size copy for saving, and
     * returns a copy scaled back to bMap's size for display. Returns null when DrawText is set and
     * picture is null.
     */
    Bitmap BindNID2ImageView(boolean DrawText, String rawdata, Bitmap picture) {

        // Every drawing coordinate below assumes 1271 x 802, whatever size bMap has. The copy
        // makes the bitmap mutable, because a Canvas needs that.
        Bitmap bitmap2 = Bitmap.createScaledBitmap(bMap, 1271, 802, true);
        // create a mutable mBitmap cardBmp
        Bitmap cardBmp = bitmap2.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(cardBmp);
        // A fully transparent colour drawn with default blending leaves the template pixels
        // unchanged.
        canvas.drawARGB(0, 0, 0, 0);
        Paint paint = new Paint();
        paint.setColor(0xFF424242);

        if (DrawText) {
            String[] temp;
            String delimiter = "#";
            // rawdata must yield at least 27 '#' fields, since indexes up to 26 are read. split
            // drops trailing empty fields, so empty fields at the end shorten the array.
            temp = rawdata.split(delimiter);
            for (int i = 0; i < temp.length; i++)
                temp[i] = temp[i].trim();

            PID = temp[0];
            // The optional field 3 is left out when empty, so the name has no double space.
            TFullName = temp[1] + " " + temp[2] + " " + temp[4];
            if (temp[3].compareTo("") != 0)
                TFullName = temp[1] + " " + temp[2] + " " + temp[3] + " " + temp[4];

            EFullName = temp[5] + " " + temp[6] + " " + temp[7] + " " + temp[8];

            EName = temp[5] + " " + temp[6];
            ELastName = temp[7] + " " + temp[8];

            TBrithDate = Util.BcToThaiFormat(temp[18]);
            EBrithDate = Util.BcToEngFormat(temp[18]);

            // Each address part gets a trailing space only when it is non-empty, so missing parts
            // add nothing.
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

            // A date field containing all nines or all zeros is shown as lifelong instead of being
            // parsed as a date.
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

            // Both the date and the time come from the same Calendar instant, in the default time
            // zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            CreateDate = dateFormat.format(cal.getTime());
            // Adds 543 to the four-digit year and keeps MMdd, so the text passed to BcToThaiFormat
            // is a Buddhist Era date.
            CreateDate = (Integer.parseInt(CreateDate.substring(0, 4)) + 543) +
                    CreateDate.substring(4, 8);
            CreateDate = Util.BcToThaiFormat(CreateDate);

            SimpleDateFormat time_date = new SimpleDateFormat("HH:mm:ss");
            CreateTime = time_date.format(cal.getTime());

            gCreateTime = CreateDate + " " + CreateTime + " น.";
            mConfigApp.setCreateTime(gCreateTime);

            // Needs at least 6 characters, e.g. "1234567890" becomes "1234-56-7890".
            CardCodePID = temp[26];
            CardCodePID = CardCodePID.substring(0, 4) + "-" + CardCodePID.substring(4, 6) + "-" +
                    CardCodePID.substring(6);

            // -----------------------------------------------------------------------------------------
            if (picture == null) {
                // With no photo, nothing is drawn. setAge is posted to the UI thread because this
                // method may run from the Runnable.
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
            // The photo is forced to 280 x 334. At (958, 380) it ends at x 1238 and y 714, inside
            // the 1271 x 802 canvas.
            Bitmap bitMap2 = Bitmap.createScaledBitmap(picture, newWidth, newHeight, false);

            canvas.drawBitmap(bitMap2, xPos, yPos, paint);
            // -----------------------------------------------------------------------------------------
            Paint myPaint = new Paint();
            Typeface type = Typeface.createFromAsset(fileContext.getAssets(), "fonts/UPCDB.TTF");
            myPaint.setTypeface(type);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(true);
            myPaint.setTextSize(72);
            // Coordinates are in the 1271 x 802 canvas, and y is the text baseline.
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
            canvas.drawText(DFullAdress, 130f, 540, myPaint);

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
            // PID needs at least 12 characters and is grouped 1-4-5-2-rest, e.g. "1234567890123"
            // becomes "1 2345 67890 12 3".
            String Title = PID.substring(0, 1) + " " + PID.substring(1, 5) + " " +
                    PID.substring(5, 10) + " " +
                    PID.substring(10, 12) + " " + PID.substring(12);
            canvas.drawText(Title, 570f, 148, myPaint);

            myPaint.setTextSize(90);
            // Shrinks from 90 in steps of 1 until the Thai name fits in 800 pixels.
            if (myPaint.measureText(TFullName) > 800.0f) {
                myPaint.setTextSize(determineMaxTextSize(TFullName, 800.0f, myPaint));
            }
            canvas.drawText(TFullName, 380f, 236, myPaint);

            myPaint.setTextSize(60);
            myPaint.setColor(Color.BLUE);
            myPaint.setFakeBoldText(false);
            // If the surname line is too wide at size 60, field 7 moves up to the first line. If
            // that line then exceeds 650, only field 7's initial stays before the surname. This
            // path requires field 7 to be non-empty.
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
            canvas.drawText(TBrithDate, 560f, 404, myPaint);

            myPaint.setTextSize(60);
            myPaint.setColor(Color.BLUE);
            myPaint.setFakeBoldText(false);
            canvas.drawText(EBrithDate, 648f, 456, myPaint);

            myPaint.setTextSize(60);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(true);

            // Split the address into two lines, shrinking the text until the second line fits
            String tAddr1 = "";
            String tAddr2 = "";
            float cWidth = 800.0f;
            while (cWidth > 725.0f) {
                String[] tempAddress;
                tempAddress = new String[8];
                tempAddress[0] = Temp;
                tempAddress[1] = tempHome2;
                tempAddress[2] = tempHome3;
                tempAddress[3] = tempHome4;
                tempAddress[4] = tempHome5;
                tempAddress[5] = tempHome6;
                // The district and province parts always get a trailing space, even when empty.
                tempAddress[6] = tempHome7 + " ";
                tempAddress[7] = tempHome8 + " ";

                tAddr1 = tempAddress[0];
                tAddr2 = "";
                for (int i = 0; i < 8; i++) {
                    if (determineMaxText(tAddr1 + tempAddress[i], myPaint) < 680.0f) {
                        // Part 0 already starts the line and is not added twice.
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
            // Uses the same suffix as gCreateTime.
            canvas.drawText(CreateTime + " น.", 450f, 666, myPaint);

            // Draw the ID card Serial Number
            myPaint.setTextSize(51);
            myPaint.setColor(Color.BLACK);
            myPaint.setFakeBoldText(true);
            canvas.drawText(CardCodePID, 976f, 754, myPaint);

        }
        // -----------------------------------------------------------

        mImgBgview = (TouchImageView) mMainActivity.findViewById(R.id.idImgViewNID);

        // Scale Up or Down Set Display size
        Bitmap newbitMap = Bitmap.createScaledBitmap(cardBmp, bMap.getWidth(),
                bMap.getHeight(), false);
        mImgBgview.setImageBitmap(newbitMap);

        // Keep mBitmap for save to file
        mLastReadCardBmp = cardBmp;
        return newbitMap;
    }

    /**
     * Returns only the rendered width of str at the paint's current text size.
     */
    private float determineMaxText(final String str, Paint paint) {
        return paint.measureText(str);
    }

    // Shrink the text size of the paint object until the width of the text fits the given width.
    private float determineMaxTextSize(String str, float desiredWidth, Paint paint) {
        float curSize = paint.getTextSize(); float delta = 1.0f;
        do {
            curSize -= delta;
            paint.setTextSize(curSize);
        } while (paint.measureText(str) > desiredWidth);
        return curSize;
    }

    // Share the current scanned card
    public void DoShareNID() {
        if (mLastReadCardBmp == null) return;

        String FullFilePath = "";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        // When getReaderMain() is 0, a fixed demo file name is used, whatever card was read.
        if (mConfigApp.getReaderMain() == 0)
            FullFilePath = mConfigApp.getNIDReaderFolder() + "/Demo_Card.jpg";
        else {
            if (mLastReadCardBmp == null) return;
            if (mLastReadPID.contains("unknown")) return;

            String FullFileName = mLastReadPID;
            // The file name follows the naming setting: 0 is the PID, 1 the Thai name, 2 the
            // English name, 3 the English last name, 4 the app name. Any other value gives a bare
            // "_Card.jpg".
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

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes at JPEG quality 40 and overwrites any earlier file at the same path.
        mLastReadCardBmp.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        Util.writeFile(bytes.toByteArray(), FullFilePath);

        // Set the URI, File name must unique
        File imageFile = new File(FullFilePath);
        // The card is shared only if the write left a file behind.
        if (!imageFile.exists()) return;

        // The authority string must match the FileProvider authority declared for the app, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(fileContext, "rd.AThaiID.provider", imageFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Launch sharing dialog for image
        mMainActivity.startActivityForResult(Intent.createChooser(
                shareIntent, "ส่งรูปภาพบัตรโดยใช้:"), 3);
    }

    /**
     * Reloads the last saved card image and its raw text. Falls back to the demo card when no
     * image file exists.
     */
    public void DoShowLastReadNID() {
        if (mLastReadCardBmp == null) return;

        String FileName = mConfigApp.getNIDReaderFolder() + "/" +
                mConfigApp.getLastReadCardImgFileName();
        File sdImageFile = new File(FileName);
        if (!sdImageFile.exists()) {
            DoShowDemoCard();
        } else {
            byte[] bitmapArray = Util.readFile(FileName);
            // A failed read leaves the current display and mLastReadCardBmp as they were.
            if (bitmapArray == null) return;

            Bitmap BufferBitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);

            mImgBgview = (TouchImageView) mMainActivity.findViewById(R.id.idImgViewNID);
            Bitmap newbitMap = Bitmap.createScaledBitmap(BufferBitmap, bMap.getWidth(),
                    bMap.getHeight(), false);
            // The stored copy is rescaled to 1271 x 802, matching the size BindNID2ImageView
            // keeps, while the display copy matches bMap.
            BufferBitmap = Bitmap.createScaledBitmap(BufferBitmap, mBitmapOutWidth, mBitmapOutHight,
                    true);
            mImgBgview.setImageBitmap(newbitMap);
            mLastReadCardBmp = BufferBitmap;

            mLastReadPID = "unknown";
            mRawData = Util.ReadTextFile(mConfigApp.getNIDReaderFolder() + "/" +
                    mConfigApp.getLastReadCardTextFileName());
            mConfigApp.setRawData(mRawData);
            // An empty text file is replaced by the placeholder so later splitting still finds
            // fields.
            if (mRawData.isEmpty())
                mRawData = mDefaultRawData;

            mConfigApp.setRawData(mRawData);
            String[] temp = mRawData.split("#");
            int RawLength = temp.length;
            // split returns no elements when the text holds only '#' characters. Otherwise
            // "lastcard" replaces "unknown", which lets DoShareNID build a file name.
            if (RawLength > 0) {
                mLastReadPID = "lastcard";
                mRawData = getFormatDataSaveFile(mRawData);
                mConfigApp.setRawData(mRawData);
            }
        }
    }

}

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
 * Draws the card data read from a Thai national ID card onto a fixed card template bitmap, shows
 * it in the view idImgViewNID, and keeps the last drawn image so it can be shared or restored.
 */
public class AutoReadNIDUSB implements Runnable {

    private Activity mMainActivity;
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
    String DWebsite = "www.vendor.example";
    String EFullName, EName, ELastName, TFullName, PID, TBrithDate, EBrithDate, FullAddress, Addr1, Addr2, TIssueDate, EIssueDate, TExpireDate, EExpireDate;
    String CreateDate, CreateTime, CardCodePID;
    public ConfigApp mConfigApp;
    public TouchImageView mImgBgview;
    /**
     * The text "unknown" marks that no card has been read yet, and DoShareNID refuses to share
     * while the marker is present.
     */
    public String mLastReadPID = "unknown";
    public String mLastReadNameth = "unknown";
    public String mlastReadNameEn = "unknown";
    public String mlastReadLastNameEn = "unknown";
    private Bitmap mLastReadCardBmp;
    public Bitmap bMap;
    public String app_ver;
    private String gCreateTime = "ไม่มีข้อมูล";
    private String mDefaultRawData = "unknown########## ########## ##########";
    public String mRawData = mDefaultRawData;
    public Context fileContext;

    /**
     * mdata holds '#'-separated fields: 0 is the ID number, 1-4 the Thai name, 5-8 the English
     * name, 9-16 the address, 18 the birth date, 20 and 21 the issue and expiry dates, and 26 the
     * card code. bMap must be set before the call. When show_flag is false, only the blank
     * template is shown. When idCardBmp is null, the method returns null and draws nothing.
     */
    public Bitmap BindNID2ImageView(boolean show_flag, String mdata, Bitmap idCardBmp) {

        Canvas canvas;
        Paint paint;
        // Every drawing coordinate below is a pixel position in this 1271x802 template.
        int ImgWidth = 1271;
        int ImgHeight = 802;


        // Canvas can only draw on a mutable bitmap, so the scaled template is copied as mutable
        // ARGB_8888.
        Bitmap bmp = Bitmap.createScaledBitmap(bMap, ImgWidth, ImgHeight, true).copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bmp);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        paint = new Paint();
        paint.setColor(0xff424242);
        if( show_flag )
        {
            String kSplit = "#";
            // String.split drops trailing empty fields, so field 26 must be non-empty or the index
            // reads further down run past the end of the array.
            String[] data = mdata.split(kSplit);
            for (int i = 0; i < data.length; i++) {
                data[i] = data[i].trim();
            }
            PID = data[0];
            TFullName = data[1]+" "+data[2]+" "+data[4];
            // The extra Thai name part is inserted only when present, which avoids a double space.
            if(data[3].compareTo("")!=0)
                TFullName = data[1]+" "+data[2]+" "+data[3]+" "+data[4];
            EFullName = data[5]+" "+data[6]+" "+data[7]+" "+data[8];
            EName = data[5]+" "+data[6];
            ELastName = data[7]+" "+data[8];
            TBrithDate = Util.BcToThaiFormat(data[18]);
            EBrithDate = Util.BcToEngFormat(data[18]);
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
            // The long Thai prefixes are shortened to their abbreviations to save width on the
            // card.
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

            // A date of all 9s or all 0s marks a card with no expiry, shown as lifelong.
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
            // Date and time both come from the same Calendar, so they describe the same instant.
            CreateDate = dateFormat.format(cal.getTime());
            // Adds 543 to the year so the read date has the same year form as the card's date
            // fields. For example, year 2000 becomes 2543.
            CreateDate = (Integer.parseInt(CreateDate.substring(0,4))+543)+CreateDate.substring(4, 8);
            CreateDate = Util.BcToThaiFormat(CreateDate);
            dateFormat = new SimpleDateFormat("HH:mm:ss");
            CreateTime = dateFormat.format(cal.getTime());
            gCreateTime = CreateDate + " " + CreateTime + " น.";
            mConfigApp.setCreateTime(gCreateTime);
            CardCodePID = data[26];
            // The card code needs at least 6 characters and is grouped 4-2-rest, so "1234567890"
            // becomes "1234-56-7890".
            CardCodePID = CardCodePID.substring(0, 4)+"-"+CardCodePID.substring(4, 6)+"-"+CardCodePID.substring(6);
            // Without a photo, the card view is hidden and the age is cleared. setAge touches
            // views, so it is posted to the UI thread. The create time has already been stored by
            // this point.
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
            // The photo is stretched to 280x334 without filtering and drawn in the photo box at
            // (958, 380).
            Bitmap pIdCardBmp = Bitmap.createScaledBitmap(idCardBmp, ImgIDWidth, ImgIDHeight, false);
            canvas.drawBitmap(pIdCardBmp, 958, 380, paint);

            float cummulatedPixels = 51;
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
            paint.setTextSize(cummulatedPixels);
            paint.setFakeBoldText(true);
            canvas.drawText(DPID, 220, 124, paint);
            //head_line2 Eng
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            paint.setTextSize(cummulatedPixels);
            canvas.drawText(DEPID, 220, 152, paint);

            //detial_line1 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(cummulatedPixels);
            paint.setFakeBoldText(true);
            canvas.drawText(DTFullName, 130, 236, paint);
            //detial_line2 Eng
            paint.setTextSize(cummulatedPixels);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            canvas.drawText(DEName, 400, 300, paint);
            canvas.drawText(DELastName, 400, 352, paint);

            //detial_line2 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(cummulatedPixels);
            paint.setFakeBoldText(true);
            canvas.drawText(DTBirthDate, 440, 404, paint);
            //detial_line2 Eng
            paint.setColor(Color.BLUE);
            paint.setTextSize(cummulatedPixels);
            paint.setFakeBoldText(false);
            canvas.drawText(DEBirthDate, 440, 456, paint);

            //detial_line6 Thai
            paint.setColor(Color.BLACK);
            paint.setTextSize(cummulatedPixels);
            paint.setFakeBoldText(true);
            canvas.drawText(DFullAdress, 130, 540, paint);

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
            // PID must have at least 13 characters and is grouped 1-4-5-2-rest, so "1234567890123"
            // becomes "1 2345 67890 12 3".
            canvas.drawText(PID.substring(0, 1) + " " + PID.substring(1, 5) + " " + PID.substring(5, 10) + " " + PID.substring(10, 12) + " " + PID.substring(12), 570, 148, paint);
            //detial_line3 Thai
            paint.setTextSize(90);
            // The Thai name may be at most 800 px wide. The text size shrinks one point at a time
            // from 90 until the name fits.
            if (paint.measureText(TFullName) > 800) {
                paint.setTextSize(determineMaxTextSize(TFullName, 800, paint));
            }
            canvas.drawText(TFullName, 380, 236, paint);
            // The size is reset because it may have been shrunk for the Thai name.
            paint.setTextSize(60);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            // This refers to the same trimmed array as data; it is not a copy.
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
            canvas.drawText(TBrithDate, 560, 404, paint);

            //detial_line5 Eng
            paint.setTextSize(60);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            canvas.drawText(EBrithDate, 648, 456, paint);

            //detial_line6 Thai
            paint.setTextSize(60);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            String Mixword = "";
            String line3 = "";
            float cTxtwidth = 800;
            // Parts 1-6 already end with a space when non-empty. Parts 7 and 8 get their trailing
            // space here.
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
            paint.setTextSize(cummulatedPixels);
            paint.setColor(Color.BLACK);
            canvas.drawText(TIssueDate, 130, 626, paint);
            //detial_line7_case1 Eng
            paint.setTextSize(cummulatedPixels);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            canvas.drawText(EIssueDate, 130, 706, paint);

            //detial_line7_case2 Thai
            paint.setTextSize(cummulatedPixels);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            canvas.drawText(TExpireDate, 696, 626, paint);
            //detial_line7_case2 Eng
            paint.setTextSize(cummulatedPixels);
            paint.setColor(Color.BLUE);
            paint.setFakeBoldText(false);
            canvas.drawText(EExpireDate, 696, 706, paint);
            //detial_line7_case3 read date
            paint.setTextSize(cummulatedPixels);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            canvas.drawText(CreateDate, 436, 626, paint);
            //detial_line7_case3 read time
            paint.setTextSize(cummulatedPixels);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            canvas.drawText(CreateTime + " น.", 450, 666, paint);

            //detial_line7_case3_1 card code
            paint.setTextSize(cummulatedPixels);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            canvas.drawText(CardCodePID, 976, 754, paint);

        }

        // The drawn bitmap becomes the last read card image, which DoShareNID and
        // DoShowLastReadNID use.
        mImgBgview = (TouchImageView) mMainActivity.findViewById(R.id.idImgViewNID);
        mImgBgview.setImageBitmap(bmp);
        mLastReadCardBmp = bmp;
        return bmp;
    }

    /**
     * Measures the width at the paint's current text size.
     */
    private float determineMaxText(String text, Paint paint) {
        return paint.measureText(text);
    }



    /**
     * Shrinks the paint's text size at least once and then until the text fits desiredWidth. The
     * paint is left at the returned size. With a non-negative width, the loop stops at size 0 at
     * the latest.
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
     * Writes the last card image as JPEG at quality 40 and offers it through a share chooser. In
     * demo mode the file name is fixed. Otherwise the name comes from the rg_NIDName setting
     * (0-4), and any other value gives "_Card.jpg".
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
        // If the file could not be written, nothing is shared.
        if(!imageFileLR.exists()) return;

        // The authority must match the FileProvider declared by the app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uriLR = FileProvider.getUriForFile( fileContext,
                "rd.AThaiID.provider", imageFileLR);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uriLR);


        //Show the share chooser
        mMainActivity.startActivityForResult(Intent.createChooser(emailIntent, "ส่งรูปภาพบัตรโดยใช้:"),
                3);
    }



    /**
     * Restores the saved last card image and its raw text, but only when a card bitmap already
     * exists in memory. If the image file is missing, the demo card is shown instead.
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
            if (byteArray == null) return;
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

            mImgBgview = (TouchImageView) mMainActivity.findViewById(R.id.idImgViewNID);
            // The unfiltered scale is only displayed. The filtered scale is kept as the image for
            // sharing.
            Bitmap lbmp1 = Bitmap.createScaledBitmap(bmp, bMap.getWidth(), bMap.getHeight(), false);
            Bitmap lbmp2 = Bitmap.createScaledBitmap(bmp, bMap.getWidth(), bMap.getHeight(), true);
            mImgBgview.setImageBitmap(lbmp1);
            mLastReadCardBmp = lbmp2;

            mLastReadPID = "unknown";
            mRawData = Util.ReadTextFile(mConfigApp.getNIDReaderFolder()+"/"+mConfigApp.getLastReadCardTextFileName());
            mConfigApp.setRawData(mRawData);
            // An empty text file is replaced by the placeholder record, so the split below still
            // finds '#'-separated fields.
            if(mRawData.isEmpty()) mRawData = mDefaultRawData;
            mConfigApp.setRawData(mRawData);
            String[] data = mRawData.split("#");
            if (data.length > 0){
                // Replacing "unknown" with this marker lets DoShareNID share the restored image.
                mLastReadPID = "lastcard";
                mRawData = getFormatDataSaveFile(mRawData);
                mConfigApp.setRawData(mRawData);
            }
        }
    }
}

package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.widget.Toast;

import ralviNo.FtBlueReadException;
import ralviNo.RDJavaCard;
import ralviNo.bt_RDJavaCard;
import ralviNo.enginNIDCard;

import rd.AThaiID.R;

/**
 * Binds the Bluetooth card reader and draws the card fields onto the template bitmap bMap for
 * display; results go back to MainActivity on the UI thread.
 */
public class AutoReadNIDBT implements Runnable {
	public AlertDialog alertDialog;
	private static enginNIDCard mNID = new enginNIDCard();
	public int count = 0;
	public boolean flag = false;
	private static bt_RDJavaCard mCard_BT = new bt_RDJavaCard();
	public RDJavaCard.DEVICE mDefaultAttachDev = RDJavaCard.DEVICE.UNKOWN_DEVICE;
	String PID;
	String TFullName;
	String EFullName;
	String ELastName;
	String EName;
	String TBrithDate;
	String EBrithDate;
	String TIssueDate;
	String EIssueDate;
	String TExpireDate;
	String EExpireDate;
	String CreateDate;
	String CreateTime;
	String CardCodePID;
	String FullAddress;
	String Addr1;
	String Addr2;
	public TouchImageView mImgBgview;
	public Bitmap PhotoNIDBmp;
	public Bitmap bMap;
	public ConfigApp mConfigApp;
	public Context fileContext;
	public String app_ver;
	String DTHeader="ข้อมูลประจำตัวประชาชน";
	String DEHeader="Thai National ID Card Data";
	String DPID="เลขประจำตัวประชาชน";
	String DEPID="Identification Number";
	String DTFullName="ชื่อตัวและชื่อสกุล";
	String DEName="Name";
	String DELastName="Last name";
	String DTBirthDate="เกิดวันที่";
	String DEBirthDate="Date of Birth";
	String DFullAdress="ที่อยู่";
	String DTIssueDate="วันออกบัตร";
	String DEIssueDate="Date of Issue";
	String DTExpireDate="วันบัตรหมดอายุ";
	String DEExpireDate="Date of Expiry";
	String DCreateDate="วันเวลาที่อ่านบัตร";
	String DWebsite="www.idcard-vendor.example";
	public String mRawData="unknown########## ########## ##########";
	private String gCreateTime = "ไม่มีข้อมูล";
	public static DLY_Retry mDLYNID;
	private Bitmap mLastReadCardBmp;
	private Activity mMainActivity;
	
	/**
	 * Returns 0 when the reader binds, -1 after a failed bind with code -2 while retries remain,
	 * and 1 otherwise, including every call once flag is true.
	 */
	public int DLJWork() {
	
		int ret = -2;
		
		// flag is set only on a successful bind, so later calls skip BindReader and return 1.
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
					
					// At most two retries; after the second failed one the unregistered-reader
					// dialog is shown and demo mode starts when it is dismissed.
					if (count < 2) {
						Log.i("athai", "Retry");
						count++;
						mDLYNID = new DLY_Retry(mMainActivity);
						mDLYNID.run();
						
						if (count >= 2) {
							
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
	 * For an unknown device the reader is bound with no card object if the Bluetooth attach
	 * returns anything but 0 or 1; any other device type gives -1.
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
	
	void DoShowNIDCard(boolean isRead) {
		Bitmap PhotoBmp = null;
		
		PhotoBmp = BindNID2ImageView(isRead);
		
		// A null bitmap means the card could not be drawn, so the reader shows a toast, plays an
		// optional short tone and does not mark the card as shown.
		if (null == PhotoBmp) {
			Toast.makeText(fileContext, "อ่านบัตรไม่ได้",Toast.LENGTH_SHORT).show();
			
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
	 * Draws on a 1271x802 working copy so that all coordinates below are fixed; the result is
	 * scaled back to the size of bMap for the view. mLastReadCardBmp keeps the full-size copy.
	 */
	Bitmap BindNID2ImageView(boolean isRead) {
		Bitmap nirdBtmap = null;
		Bitmap newBmt = null;
		Canvas canvas = null;
		Bitmap FImgBmp = null;
		Bitmap PhotoBmp = null;

		String CardDataRaw = null;
		String[] strR = null;

		nirdBtmap = bMap;
		newBmt = Bitmap.createScaledBitmap(nirdBtmap, 1271, 802, true);
		newBmt = newBmt.copy(Bitmap.Config.ARGB_8888, true);
		
		canvas = new Canvas(newBmt);
		canvas.drawARGB(0, 0, 0, 0);
		Paint paint = new Paint();
		paint.setColor(-12434878);
		float maxTextWidth = 0;
		if (isRead) {
			
			CardDataRaw = mRawData;
			// mRawData is '#'-separated and must give at least 27 fields, because index 26 is read
			// below.
			strR = CardDataRaw.split("#");

			for (int i = 0; i < strR.length; ++i) {
				strR[i] = strR[i].trim();
			}

			PID = strR[0];
			TFullName = strR[1] + " " + strR[2] + " " + strR[4];
			
			// Field 3 is placed between fields 2 and 4 only when it is non-empty, which avoids a
			// double space.
			if (strR[3].compareTo("") != 0) {
				TFullName = strR[1] + " " + strR[2] + " " + strR[3] + " " + strR[4];
			}
			
			EFullName = strR[5] + " " + strR[6] + " " + strR[7] + " "+ strR[8];
			EName = strR[5] + " " + strR[6];
			ELastName = strR[7] + " " + strR[8];

			TBrithDate = Util.BcToThaiFormat(strR[18]);

			EBrithDate = Util.BcToEngFormat(strR[18]);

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

			Addr1 = Addr11 + Addr12 + Addr13 + Addr14 + Addr15 + Addr16;
			String Addr17 = strR[15].replace("อำเภอ", "อ.");
			String Addr18 = strR[16].replace("จังหวัด", "จ.");
			Addr2 = Addr17 + " " + Addr18;

			FullAddress = Addr1 + " " + Addr2;

			
			// A date field with all nines or all zeros is shown as lifelong, not converted.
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

			gCreateTime = CreateDate + " " + CreateTime + " น.";
			mConfigApp.setCreateTime(gCreateTime);

			CardCodePID = strR[26];
			// Groups the code 4-2-rest, e.g. "1234567890" becomes "1234-56-7890"; it needs at
			// least 6 characters.
			CardCodePID = CardCodePID.substring(0, 4) + "-"
					+ CardCodePID.substring(4, 6) + "-"
					+ CardCodePID.substring(6);

			if (mConfigApp.getPhoto()) {
				if (!mConfigApp.getMinimize()) {
					PhotoBmp =  PhotoNIDBmp;

					// With photos enabled and no photo read, the blank template is drawn and null
					// is returned, so the caller reports a failed read.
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
			Typeface font = Typeface.createFromAsset(fileContext.getAssets(), "fonts/UPCDB.TTF");
		     
		    p.setTypeface(font);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			p.setTextSize(72);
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
			canvas.drawText(DFullAdress, 130, 540, p);
			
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
			// Groups the 13 digits 1-4-5-2-1, e.g. "1234567890123" becomes "1 2345 67890 12 3".
			canvas.drawText(PID.substring(0,1) + " " + PID.substring(1, 5) + " "
					+ PID.substring(5, 10) + " " + PID.substring(10,12) + " " + PID.substring(12),
					570, 148, p);

			p.setTextSize(90);
			maxTextWidth = 800;
			// The Thai name starts at size 90 and shrinks only if it is wider than 800 pixels.
			if (p.measureText(TFullName) > maxTextWidth) {
				float txtsz = determineMaxTextSize(TFullName, maxTextWidth,
						p);
				p.setTextSize(txtsz);
			}
			canvas.drawText(TFullName, 380, 236, p);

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
			canvas.drawText(TBrithDate, 560, 404, p);

			p.setTextSize(60);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EBrithDate, 648, 456, p);

			String ab1 = "";
			String ab2 = "";
			p.setTextSize(60);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			float txtsize = 60f;
			// Starts at 800, which is above chkWidth, so the loop runs at least once.
			float txtwidth = maxTextWidth;
			float chkWidth = 725;

			// Split the address over two lines, shrinking the text until the second line fits
			while (txtwidth > chkWidth) {
				String[] ab = { Addr11, Addr12, Addr13, Addr14, Addr15, Addr16,
						Addr17 + " ", Addr18 + " " };

				ab1 = ab[0];
				ab2 = "";
				String t = "";
				// The first piece always stays on line one. Later pieces join it while it stays
				// under 680 pixels (725 - 45); the first piece that does not fit and all pieces
				// after it go to line two.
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
				// When line two is still wider than 725, the text shrinks by 1 and the split is
				// recomputed at the new size.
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
			
			String str_phto = "Photo not set";
			if (!mConfigApp.getPhoto()) {		
				p.setTextSize(51);
				p.setColor(fileContext.getResources().getColor(R.color.Blue));
				p.setFakeBoldText(false);
				canvas.drawText(str_phto, 1005, 420, p);
			}

			p.setTextSize(51);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(CardCodePID, 976, 754, p);
		}
		
		mImgBgview = (TouchImageView) mMainActivity.findViewById(R.id.idImgViewNID);

		// Scales back to the size of the source template so the view always gets a bitmap the size
		// of bMap.
		FImgBmp = Bitmap.createScaledBitmap(newBmt, (int) bMap.getWidth(), (int) bMap.getHeight(), false);
		mImgBgview.setImageBitmap(FImgBmp);
		mLastReadCardBmp = newBmt;

		return FImgBmp;
	}	

}

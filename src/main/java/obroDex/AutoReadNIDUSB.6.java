package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class AutoReadNIDUSB implements Runnable {



	public ProgressDialog mReadNIDProgressBar;

	// Thread
	private Handler mReadNIDProgressBarHandler = new Handler();
	private Bitmap mLastReadCardBmp;

	public String mLastReadPID = "unknown";
	public String mLastReadNameth = "unknown";
	public String mlastReadNameEn = "unknown";
	public String mlastReadLastNameEn = "unknown";

	public String mRawData = mDefaultRawData;

	public Calendar today;
	public boolean stopRead = false;
	Date ReadTime;
	String CreateDate;
	String CreateTime;
	public boolean bgThread = false;
	byte[] bPic;

	/**
	 * Show Demo Card
	 */
	public void DoShowDemoCard() {

		if (mLastReadCardBmp == null) {
			return;
		}

		mConfigApp.setShowCard(true);

		final String data = mConfigApp.getDummy();
		mConfigApp.setRawData(data);
		BindNID2ImageView(true, data, getBitmapFromAsset(mMainActivity, "LastCard.jpg"));

		mLastReadPID = "unknown";
		mRawData = data;

		final String[] pref = data.split("#");

		// split always returns at least one element, so this branch always runs.
		if (pref.length > 0) {
			mLastReadPID = "lastcard";
		}

		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {

				long startTime = System.currentTimeMillis();
				today = Calendar.getInstance();
				today.setTimeInMillis(startTime);
				int age_yy = 0;
				int age_mm = 0;
				int age_dd = 0;
				
				// Replace unknown (00) birth month and day with defaults
				if(Integer.parseInt(pref[18].substring(0,4)) <= 2483) {
					if (pref[18].substring(4,6).compareTo("00") == 0) {
						pref[18] = pref[18].substring(0,4) + "04" + pref[18].substring(6,8);
					}
					if (pref[18].substring(6,8).compareTo("00") == 0) {
						pref[18] = pref[18].substring(0,4) + pref[18].substring(4,6) + "01";
					}
				} else {
					if (pref[18].substring(4,6).compareTo("00") == 0) {
						pref[18] = pref[18].substring(0,4) + "01" + pref[18].substring(6,8);
					}
					if (pref[18].substring(6,8).compareTo("00") == 0) {
						pref[18] = pref[18].substring(0,4) + pref[18].substring(4,6) + "01";
					}
				}

				String byear = pref[18].substring(0, 4);
				String bmonth = pref[18].substring(4, 6);
				String bday = pref[18].substring(6, 8);

				int[] Age = new int[3];

				// Any non-zero CheckDate result reports age 0/0/0 instead of calculating.
				if(CheckDate(pref[18]) == 0){
					
					Age = CalculateAge(bday, bmonth, byear, today);
				} else {
					
					Age[0] = 0;
					Age[1] = 0;
					Age[2] = 0;
				}
				age_yy = Age[0];
				age_mm = Age[1];
				age_dd = Age[2];
				
				((MainActivity) mMainActivity).setAge(age_yy, age_mm, age_dd);
			}
		});
	}


	/**
	 * Returns null when the asset cannot be opened.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) {
		AssetManager assetManager = context.getAssets();
		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (IOException e) {
			// ignored, returns null
		}

		return bitmap;
	}

	/**
	 * Save Last Read To File
	 */
	public void DoSaveNIDLastRead() {
		if (mLastReadCardBmp == null) {
			return;
		}

		try {
			String s_path = mConfigApp.getNIDReaderFolder() + "/" + mConfigApp.getLastReadCardImgFileName();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 100 here, while the saved card and demo images use 40.
			mLastReadCardBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] buffer = bos.toByteArray();
			Util.writeFile(buffer, s_path);
			bos.close();

			s_path = mConfigApp.getNIDReaderFolder() + "/" + mConfigApp.getLastReadCardTextFileName();
			Util.WriteTextFiles(s_path, getNIDDataSaveFile(s_path), true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void DoSaveDemoFile() {

		try {
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			String s_path2 = mConfigApp.getSaveDataFolder() + "/Demo.jpgx";
			bos2.close();

			bos2 = new ByteArrayOutputStream();
			// Result 1 is handled as storage full, the same as in DoSaveNIDFile.
			mLastReadCardBmp.compress(Bitmap.CompressFormat.JPEG, 40, bos2);
			if (Util.writeFile(bos2.toByteArray(), s_path2) == 1) {
				dialogFull();
				bos2.close();
			} else {
				bos2.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void DoSaveNIDFile(boolean card,
			boolean pic,
			boolean txt,
			boolean customeFileName,
			boolean raw,
			boolean csv) {

		ConfigApp obj = ConfigApp.getConfigApp();

		if (mLastReadCardBmp == null) {
			return;
		}

		try {

			// Nothing is saved until a real read has replaced the "unknown" PID.
			if (mLastReadPID.contains("unknown")) {
				return;
			}

			String fileName = "";
			String custName = "";
			String nameFile = "";
			if (customeFileName) {
				// CUSTOM FILE NAME
				switch (obj.getrg_NIDName()) {
				case 1:
					nameFile = mLastReadNameth;
					break;
				case 2:
					nameFile = mlastReadNameEn;
					break;
				case 3:
					nameFile = mlastReadLastNameEn;
					break;
				case 4:
					nameFile = mConfigApp.getAppName();
					break;
				case 0:
					nameFile = mLastReadPID;
					break;

				default:
					break;
				}
				fileName = nameFile;
			} else {
				// DEFAULT FILE NAME
				custName = Util.genTimeName(ReadTime);

				// an unknown naming option leaves the file name empty
				switch (obj.getrg_NIDName()) {
				case 1:
					nameFile = mLastReadNameth;
					fileName = nameFile + custName;
					break;
				case 2:
					nameFile = mlastReadNameEn;
					fileName = nameFile + custName;
					break;
				case 3:
					nameFile = mlastReadLastNameEn;
					fileName = nameFile + custName;
					break;
				case 4:
					nameFile = mConfigApp.getAppName();
					fileName = nameFile + custName;
					break;
				case 0:
					nameFile = mLastReadPID;
					fileName = nameFile + custName;
					break;
				default:
					break;
				}
			}

			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			if (card) {

				String path = "";

				if (customeFileName) {
					path = mConfigApp.getSaveDataFolder() + "/" + fileName + "_Card.jpg";
				} else {
					switch (obj.getrg_NIDName()) {
					case 1:
						nameFile = mLastReadNameth;
						break;
					case 2:
						nameFile = mlastReadNameEn;
						break;
					case 3:
						nameFile = mlastReadLastNameEn;
						break;
					case 4:
						nameFile = mConfigApp.getAppName();
						break;
					case 0:
						nameFile = mLastReadPID;
						break;
					default:
						break;
					}
					path = mConfigApp.getSaveDataFolder() + "/" + nameFile + "_Card" + custName + ".jpg";
				}
				bos2 = new ByteArrayOutputStream();
				Bitmap bmOverlay = Bitmap.createBitmap(mLastReadCardBmp.getWidth(), mLastReadCardBmp.getHeight(), mLastReadCardBmp.getConfig());
				// JPEG has no alpha. Filling with white first makes transparent card pixels come
				// out white rather than black.
				bmOverlay.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(bmOverlay);
				canvas.drawBitmap(mLastReadCardBmp, 0, 0, null);
				bmOverlay.compress(Bitmap.CompressFormat.JPEG, 40, bos2);

				// Write Image File
				if (Util.writeFile(bos2.toByteArray(), path) == 1) {
					dialogFull();
					bos2.close();
					return;
				} else {
					bos2.close();
				}
			}

			// Save Image
			if (pic && mConfigApp.getPhoto()) {
				if (!mConfigApp.getMinimize()) {
					bos2 = new ByteArrayOutputStream();
					byte[] buff = bPic;
					String path = mConfigApp.getSaveDataFolder() + "/" + fileName + ".jpg";

					// Write Image File
					if (Util.writeFile(buff, path) == 1) {
						dialogFull();
						bos2.close();
						return;
					} else {
						bos2.close();
					}
				}

			}

			if (txt) {
				String s_path = mConfigApp.getSaveDataFolder() + "/" + fileName + "_Data" + ".txt";
				if (Util.WriteTextFiles(s_path, getNIDDataSaveFile(s_path), true) == 1) {
					dialogFull();
					bos2.close();
					return;
				}
			}

			// The CSV row is appended on every save that gets this far, whatever the txt flag is.
			String s_path = mConfigApp.getSaveDataFolder() + "/" + fileName + "_Data" + ".txt";
			String DataCSV = getNIDDataSaveCSV(s_path);
			Util.appendLog(mConfigApp.getHeadCSV(), DataCSV, mConfigApp);

			if (raw) {
				String str;
				String[] sList = new String[] { "", "", "", "", "", "", "", "", "", "" };
				if (customeFileName) {
					str = mConfigApp.getSaveDataFolder() + "/" + fileName + ".txt";
				} else {
					// Without a custom name, the raw file uses the name plus the time suffix,
					// matching the card image name.
					str = mConfigApp.getSaveDataFolder() + "/" + nameFile + custName + ".txt";
				}
				
				String data = mRawData;
				if (Util.WriteTextFiles(str, Util.DataText(data, sList), true) == 1) {
					dialogFull();
					bos2.close();
					return;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeToFile(String data) {

		try {
			// MODE_PRIVATE replaces any earlier configs.txt content.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileContext.getApplicationContext().openFileOutput("configs.txt", Context.MODE_PRIVATE));

			outputStreamWriter.write(data);
			outputStreamWriter.close();
		} catch (IOException e) {
		}
	}

	private String readFromFile() {

		String ret = "";
		try {
			InputStream inputStream = fileContext.getApplicationContext().openFileInput("configs.txt");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// Lines are joined with no separator. A missing file returns an empty string.
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				return stringBuilder.toString();
			}
		} catch (IOException e) {
		}
		return ret;
	}

	/**
	 * Returns {years, months, days}. Month is 1 to 12 and year is Buddhist Era. Fields must be
	 * numeric or parseInt throws. The day before the monthly anniversary already counts as a full
	 * month: born 15 Mar, on 14 Jun the result is 3 months 0 days; on 20 Jun it is 3 months 6
	 * days.
	 */
	public int[] CalculateAge(String inputDay, String inputMonth, String inputYear, Calendar today) {

		int byear;
		int bday = Integer.parseInt(inputDay);
		int bmonth = Integer.parseInt(inputMonth) - 1;

		// Buddhist Era year to Gregorian year
		if ((Integer.parseInt(inputYear) < 2483) && (Integer.parseInt(inputMonth) < 04)) {
			byear = Integer.parseInt(inputYear) - 542;
		} else {
			byear = Integer.parseInt(inputYear) - 543;
		}

		// getInstance keeps the current time of day. Only the year, month and date fields are
		// compared below.
		Calendar birth = Calendar.getInstance();
		birth.set(Calendar.YEAR, byear);
		birth.set(Calendar.MONTH, bmonth);
		birth.set(Calendar.DATE, bday);
		int age_yy = 0;
		int age_mm = 0;
		int age_dd = 0;
		int year1 = today.get(Calendar.YEAR);
		int year2 = byear;
		age_yy = year1 - year2;
		int month1 = today.get(Calendar.MONTH) + 1;
		int month2 = birth.get(Calendar.MONTH) + 1;
		age_mm = month1 - month2;
		if (age_mm < 0) {
			age_yy = age_yy - 1;
			
			month1 = month1 + 12;
			
			age_mm = month1 - month2;
			
			if (today.get(Calendar.DATE) < birth.get(Calendar.DATE) - 1) {
				age_mm = age_mm - 1;
			}
		} else if (age_mm == 0 && today.get(Calendar.DATE) < birth.get(Calendar.DATE) - 1) {
			age_yy = age_yy - 1;
			age_mm = age_mm + 11;
			
		} else if (today.get(Calendar.DATE) < birth.get(Calendar.DATE) - 1) {
			age_mm = age_mm - 1;
		}
		int date1 = (today.get(Calendar.DATE));	
		int date2 = (birth.get(Calendar.DATE) - 1);
		if (date1 > date2) {
			age_dd = today.get(Calendar.DATE) - birth.get(Calendar.DATE);
		} else if (today.get(Calendar.DATE) < birth.get(Calendar.DATE) - 1) {
			age_dd = today.get(Calendar.DATE);
			// This moves the caller's Calendar back one month. In DoShowDemoCard that is the
			// shared field today, and the check further down also reads the shifted month.
			today.add(Calendar.MONTH, -1);
			if (today.getActualMaximum(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DATE)) {
				age_dd = age_dd - 1;
			} else {
				age_dd = (today.getActualMaximum(Calendar.DAY_OF_MONTH) - birth.get(Calendar.DATE)) + age_dd;
			}
		} else {
			age_dd = -1;
			if (age_mm == 12) {
				age_yy = age_yy + 1;
				age_mm = 0;
			}
		}

		// The branches yield a zero-based day count, and this converts it to the reported value.
		// The -1 from the "day before anniversary" branch becomes 0.
		age_dd = age_dd + 1;
		
		// A day count equal to the current month's length rolls over into one more month, and 12
		// months roll over into a year.
		if (age_dd == today.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			age_mm = age_mm + 1;
			if (age_mm == 12) {
				age_yy = age_yy + 1;
				age_mm = 0;
			}
			age_dd = 0;
		}

		int[] Age = new int[3];
		Age[0] = age_yy;
		Age[1] = age_mm;
		Age[2] = age_dd;
		return Age;
	}
	
	public void test() {

		// Thread
		mReadNIDProgressBarHandler.post(new Runnable() {
			public void run() {
				new performBackgroundTask().execute();
			}
		});
	}

	public class performBackgroundTask extends AsyncTask<Void, Integer, Boolean> {

		Exception error;
		int mProgress;
		String stringError = "";

		int count = 0;
		
		@Override
		protected void onPreExecute() {

			bgThread = true;
			SimpleDateFormat dateBOGFormat = new SimpleDateFormat("yyyyMMdd");
			Calendar cal = Calendar.getInstance();
			// ReadTime also feeds the time suffix of saved file names.
			ReadTime = cal.getTime();

			CreateDate = dateBOGFormat.format(ReadTime);
			// Adds 543 to the four-digit Gregorian year and keeps MMdd, giving a Buddhist Era
			// yyyymmdd before formatting.
			int YearBE = Integer.parseInt(CreateDate.substring(0, 4)) + 543;
			CreateDate = YearBE + CreateDate.substring(4, 8);

			CreateDate = Util.BcToThaiFormat(CreateDate);
			SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm:ss");
			CreateTime = TimeFormat.format(ReadTime);


			mReadNIDProgressBar = new ProgressDialog(mMainActivity);
			mReadNIDProgressBar.setCancelable(false);
			mReadNIDProgressBar.setCanceledOnTouchOutside(false);
			mReadNIDProgressBar.setMessage("กำลังอ่านข้อมูลบัตร ...");
			mReadNIDProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mReadNIDProgressBar.setProgress(0);
			mReadNIDProgressBar.setMax(100);

		}
	}

	public void dialogFull() {
		// Dialog

		final AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity).create();
		alertDialog.setTitle(mConfigApp.getAppName() + " : " + "หน่วยความจำเต็ม");
		alertDialog.setMessage("โปรดตรวจสอบพื้นที่หน่วยความจำ");
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.setButton("ตกลง", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	private Activity mMainActivity;
	public Context fileContext;
	public ConfigApp mConfigApp;

	public void setstopRead(boolean stopRead) {
		if (stopRead) {
			Log.d("Main", "stopRead = true");
		} else {
			Log.d("Main", "stopRead = false");
		}
		this.stopRead = stopRead;
	}

	public static class Typefaces {
		private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

		public static Typeface get(Context c, String assetPath) {
			synchronized (cache) {
				// A failed load is not cached, so the next call tries again. The caller receives
				// null until one succeeds.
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
}

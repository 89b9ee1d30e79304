package obroDex;

import android.app.Activity;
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

//====================================================================================================================================================================
// Auto Read NID Smart Card
//====================================================================================================================================================================
public class AutoReadNIDBT implements Runnable{
	/**
	 * This engine is static, so every instance shares one card connection.
	 */
	private static enginNIDCard mNID = new enginNIDCard();
	private byte[] bPic;
	private final SimpleDateFormat formatter2 = new SimpleDateFormat ("yyyyMMdd");
	public Bitmap PhotoNIDBmp;
	public String mLastReadNameth = "unknown";
	public String mlastReadNameEn = "unknown";
	public String mlastReadLastNameEn = "unknown";
	public long textStartTime,textEndTime,photoStartTime,photoEndTime;
	public ProgressDialog mReadNIDProgressBar;
	public ConfigApp mConfigApp;
	public Calendar today;
	public String tDate;
	Date ReadTime;
	/**
	 * Holds years, months and days, in the order passed to setAge.
	 */
	public int[] age = new int[3];
	private Activity mMainActivity;
	public String mRawData = "unknown########## ########## ##########";

	public class performBackgroundTask extends AsyncTask<Void, Integer, Boolean> {
		String stringError="";
		Exception error;

			@Override
			protected Boolean doInBackground(final Void... params) {
				try{
					// doInBackground runs off the UI thread, so the dialog must be shown through
					// runOnUiThread.
					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mReadNIDProgressBar.show();
							
						}});
					
					if(mConfigApp.getSound())
					{
							final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);	
							// The tone and its 300 ms sleep run on their own thread so the card
							// read does not wait on them.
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
					String nidTextData = mNID.getAllData();
					textEndTime = System.currentTimeMillis();
					publishProgress(10);
					String dataText = nidTextData.replace("#", "#");
					//ลำดับข้อมูล: 0 เลขประจำตัว, 2-4 ชื่อไทย, 6-8 ชื่ออังกฤษ, 16 จังหวัด, 17 เพศ, 18 วันเกิด, 19 หน่วยงานที่ออกบัตร, 20 วันออกบัตร, 21 วันหมดอายุ
					String[] arrayData = dataText.split("#");	
					
					// Fields are trimmed first, because later checks compare against "" and fixed
					// 8-digit strings.
					for(int i=0;i<arrayData.length;i++)
					{
						arrayData[i] = arrayData[i].trim();
					}
					// The split result must hold at least 22 fields, since index 21 is read here;
					// a shorter record throws, and the outer catch turns that into a read failure.
					// An all-zero expiry is rewritten to 99999999 so lifetime cards share one
					// marker. Later checks still test both values because the test override below
					// can set either one.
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
						// The test override applies only when both values are non-empty. testNow
						// is read as yyyyMMdd in the Buddhist era and must hold at least 8
						// characters, or substring throws. For example, 25670315 gives year 2024
						// and Calendar month 2, because Calendar months start at 0.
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
						String bDay = arrayData[18];
						// Zero month or day fields in the card's birth year are filled in before
						// the age is computed. For years up to 2483, month 00 becomes 04; for
						// later years it becomes 01. Day 00 always becomes 01. For example,
						// 24800000 becomes 24800401 and 25300000 becomes 25300101.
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
						
						// The age is computed only for a birth date that CheckDate accepts (status
						// 0); otherwise years, months and days are all 0. CalculateAge takes day,
						// month and year, in that order.
						if(CheckDate(arrayData[18])==0){
							age = CalculateAge(arrayData[18].substring(6,8),arrayData[18].substring(4,6),arrayData[18].substring(0,4),today);
						} else {
							age[0] = age[1] = age[2] = 0;
						}
						
						// This rebuilds the '#'-joined record but puts back the birth date as read
						// (bDay), not the repaired one. The saved raw data therefore keeps the
						// card's own value. For example, 24800000 is stored as read, even though
						// 24800401 is used for the age.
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
								
								// Age and birth-date alerts are added only when OverDate accepts
								// the repaired birth date against today's tDate.
								if(OverDate(arrayData[18], tDate)){
									//ตรวจสอบอายุต่ำกว่าที่กำหนด
									if(configapp.getAlertAge1() && configapp.getlessAge().compareTo("")!=0){
										// Thresholds are parsed from config strings on every read.
										// A non-numeric value throws NumberFormatException, and
										// the whole read is then reported as failed.
										if(age[0] < Integer.parseInt(configapp.getlessAge())){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* อายุไม่ถึง "+ configapp.getlessAge() +" ปี";
										}
									}
									//ตรวจสอบอายุน้อยกว่าที่กำหนด
									if(configapp.getAlertAge2() && configapp.getelessAge().compareTo("")!=0){
										// "Not over N" matches an age below N, or exactly N years
										// with zero months and zero days. For example, with N =
										// 20, 20y 0m 0d matches here, but 20y 0m 1d does not.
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
										if(age[0] == Integer.parseInt(configapp.getequalAge())){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* อายุเท่ากับ "+ configapp.getequalAge() +" ปี";
										}
									}
									//ตรวจสอบอายุเกินกำหนด
									if(configapp.getAlertAge4() && configapp.getmoreAge().compareTo("")!=0){
										if(age[0] >= Integer.parseInt(configapp.getmoreAge())){
											if(stringError.compareTo("")!=0)
												stringError += "\n";
											stringError += "* อายุตั้งแต่ "+ configapp.getmoreAge() +" ปีขึ้นไป";
										}
									}
									//ตรวจสอบอายุมากกว่าที่กำหนด
									if(configapp.getAlertAge5() && configapp.getemoreAge().compareTo("")!=0){
										// "Over N" matches an age above N, or exactly N years plus
										// any months or days. This makes it the complement of the
										// exact-birthday case of the elessAge check above.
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
										// Config dates are d/m/yyyy in the Buddhist era and must
										// split into three parts. They are zero-padded and shifted
										// by 543 years. For example, 5/3/2567 becomes 05/03/2024.
										// The five date alerts differ only in which config date
										// they use and which sign of dif3 they accept.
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
												// This builds a d/MM/yyyy Gregorian date one day
												// past expiry; the day is not zero-padded. For
												// example, 25700315 gives 16/03/2027. Dividing by
												// -86400000 ms turns the difference into whole days,
												// and integer division truncates toward zero.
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
											// Uses eDay, which already includes any test override
											// of the expiry. The alert fires when the days left
											// are at or below the configured count.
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
							// The check uses the repaired birth date, but the message shows the
							// raw bDay. Every nonzero status from 1 to 7 gives the same message.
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
			
							// Any nonzero status for the issue date is reported.
							if(Id!=0){
			
								if(stringError.compareTo("")!=0)
									stringError += "\n";
								stringError += "* วันออกบัตรผิดปกติ "+arrayData[20];
							}
						}
						//ตรวจสอบ ที่อยู่
						if(configapp.getAlert10() && configapp.getAddressIN()!=null)
						{
							String[] searchIN = configapp.getAddressIN().split(", ");
							if(searchIN!=null){
								for(int i=0;i<searchIN.length;i++){
									// Entries are separated by ", ", and the province has its
									// "จังหวัด" and "จ." prefixes removed before matching. A match
									// means the entry contains the province, and each matching
									// entry adds its own line. An empty province is contained in
									// every entry.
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
							String[] searchOUT = configapp.getAddressOUT().split(", ");
							if(searchOUT!=null){
								int nOut = 0;
								for(int i=0;i<searchOUT.length;i++){
									if(!searchOUT[i].contains(arrayData[16].replace("จังหวัด", "").replace("จ.",""))){
										nOut = nOut+1;
									}
								}
								// The alert fires only when no entry contains the card's province.
								if(nOut==searchOUT.length){
									if(stringError.compareTo("")!=0)
										stringError += "\n";
									stringError += "* ภูมิลำเนาอยู่นอกจังหวัด "+configapp.getAddressOUT();
								}
							}
						}
						
						if(configapp.getAlert12() && configapp.getFirst_PID()!=null){
			
							String[] fpid = configapp.getFirst_PID().split(", ");
							if(fpid!=null){
								for(int i=0;i<fpid.length;i++){
									// Only the first character of the ID is compared. An empty ID
									// makes substring throw, and the read then fails.
									if(fpid[i].compareTo(arrayData[0].substring(0, 1))==0){
										if(stringError.compareTo("")!=0)
											stringError += "\n";
										stringError += "* เลขประจำตัวขึ้นต้นด้วย "+ fpid[i];
									}
								}
							}
						}
						
						if(configapp.getAlert13() && configapp.getSex()!=null){
							int sex=0;
							// "ชาย" maps to 1 and any other setting maps to 2. The card's sex
							// field must parse as an int, or the read fails.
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
							File getTxt = null;
							//ดึงข้อมูลโฟลเดอร์เก็บบัตรออกมา
							String path = mConfigApp.getSaveDataFolder();
							File directory = new File(path);
							// listFiles returns null when the path is not a readable directory.
							// The loop then throws, and the read is reported as failed. If several
							// files match the ID, the last one listed is the one kept.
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
									// Both dates go through the same formatter, so whichever
									// calendar the th locale selects, equal strings mean the same
									// day.
									SimpleDateFormat fm = new SimpleDateFormat("dd/MM/yyyy", new Locale("th", "th"));
									String withTime=fm.format(new Date(getTxt.lastModified()));
									//กรณีบันทึกซ้ำ เฉพาะวันที่เดียวกัน
									String a=fm.format(ReadTime);
									int dsatus = withTime.compareTo(a);
										if(dsatus==0){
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
						// With alarms off or the app minimized, no alert text is kept.
						stringError = "";
					}
					//================================================================================================================================================================
					//Get extra
					String extraNIDData = mNID.getNIDExtraDataRD();
					// A missing extra block fails the read and replaces any alerts gathered so
					// far.
					if(extraNIDData == null){
						stringError = "อ่านบัตรไม่ได้";
						return false;
					}
					extraNIDData = extraNIDData.replace("#", "#");
					publishProgress(20);
					Thread.sleep(500);
					
					//Merge data Text With extra
					mRawData = PID_TH+"#"+extraNIDData;		
					mConfigApp.setRawData(mRawData);					
					publishProgress(30);
					
					//================================================================================================================================================================
					//Get Photo
					if(mConfigApp.getPhoto() && !mConfigApp.getMinimize()){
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
					error = ex;
					stringError = "อ่านบัตรไม่ได้";
					return false;
				}
			}
}
}

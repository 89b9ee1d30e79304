package obroDex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.Toast;

import rd.AThaiID.R;

/**
 * Holds the fields of the last card read and draws them, with fixed labels, onto a card-sized
 * image shown in the main view.
 */
public class AutoReadNIDUSB implements Runnable {
	private Activity mMainActivity;
	public String app_ver;

	public Context fileContext;
	public Bitmap bMap;
	public Bitmap PhotoNIDBmp;
	public TouchImageView mImgBgview;
	public ConfigApp mConfigApp;
	String PID, TFullName, EFullName,EName,ELastName, TBrithDate, EBrithDate, Addr1,Addr2;
	String FullAddress, TIssueDate, EIssueDate, TExpireDate, EExpireDate;
	String CreateDate, CreateTime, CardCodePID;
	private String gCreateTime="ไม่มีข้อมูล";
	private Bitmap mLastReadCardBmp;

	String DTHeader="ข้อมูลประจำตัวประชาชน", DEHeader="Thai National ID Card Data",
			DPID="เลขประจำตัวประชาชน", DEPID="Identification Number",
			DTFullName="ชื่อตัวและชื่อสกุล", DEName="Name", DELastName="Last name",
			DTBirthDate="เกิดวันที่", DEBirthDate="Date of Birth",
			DFullAdress="ที่อยู่", DTIssueDate="วันออกบัตร", DEIssueDate="Date of Issue", DTExpireDate="วันบัตรหมดอายุ", DEExpireDate="Date of Expiry",
			DCreateDate="วันเวลาที่อ่านบัตร", DWebsite="www.cardvendor.example";

	public String mRawData = mDefaultRawData;


	/**
	 * Draws the card and, on failure, shows a message, plays a tone if sound is on, and clears the
	 * show-card flag.
	 */
	void DoShowNIDCard( boolean AutoSave ) {
		Bitmap NIDCard;

		NIDCard = BindNID2ImageView( AutoSave );

		if ( NIDCard == null ) {
			Toast.makeText(fileContext,"อ่านบัตรไม่ได้", Toast.LENGTH_SHORT).show();

			if(mConfigApp.getSound()){
				final ToneGenerator toneG  = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
				// Plays the tone off the calling thread so the 300 ms sleep does not block it.
				Thread thread = new Thread(new Runnable() {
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
				thread.start();
			}

			mConfigApp.setShowCard( false );

			return;
		}

		if ( AutoSave ) {

			// Saves only on an automatic read, using the auto-save settings, before marking the
			// card as shown.
			DoSaveNIDFile( mConfigApp.getAutoSaveCard(), mConfigApp.getAutoSavePhoto(), mConfigApp.getAutoSaveText(), mConfigApp.getAutoSaveLastOnly(), mConfigApp.getAutoSaveData(), mConfigApp.getAutoSaveCSV() );
			mConfigApp.setShowCard(true);

		}
		else  {
			mConfigApp.setShowCard( false );
			mConfigApp.setReaderMain( 0 );
		}
	}

	/**
	 * Without AutoSave, only the blank template is drawn. Returns the drawn bitmap, or null when a
	 * required photo is absent.
	 */
	public Bitmap BindNID2ImageView( boolean AutoSave ) {

		int w, h;
		// Every drawing coordinate below assumes this 1271x802 size. The copy is mutable because
		// Canvas can only draw into a mutable bitmap.
		Bitmap mutableBitmap = Bitmap.createScaledBitmap(bMap, 1271,  802, true).copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawARGB(0, 0, 0, 0);
		Paint paint = new Paint();
		paint.setColor(0xFF424242);

		if ( AutoSave ) {

			// Fields are read by position up to index 26, so the data needs at least 27
			// '#'-separated fields; split also drops trailing empty fields, which shortens the
			// array.
			String NIDStr[] = mRawData.split("#");

			for (int i = 0 ; i < NIDStr.length; i++) {
				NIDStr[i] = NIDStr[i].trim();
			}

			PID = NIDStr[0];
			TFullName = NIDStr[1] + " " + NIDStr[2] + " " + NIDStr[4];
			// Field 3 is inserted only when non-empty, so no double space appears.
			if( NIDStr[3].compareTo( "" ) != 0 )
				TFullName = NIDStr[1] + " " + NIDStr[2] + " " + NIDStr[3] + " " + NIDStr[4];

			EFullName = NIDStr[5] + " " + NIDStr[6] + " " + NIDStr[7] + " " + NIDStr[8];

			EName     = NIDStr[5] + " " + NIDStr[6];
			ELastName = NIDStr[7] + " " + NIDStr[8];

			TBrithDate = Util.BcToThaiFormat(NIDStr[18]);
			EBrithDate = Util.BcToEngFormat(NIDStr[18]);

			String HouseNo = NIDStr[9].trim();
			// Each non-empty address part gets a trailing space so that parts joined later stay
			// separated and empty parts add nothing.
			if( HouseNo.length() > 0 )
				HouseNo = HouseNo + " ";

			String Moo =  NIDStr[10].trim();
			if( Moo.length() > 0 )
				Moo = Moo + " ";

			String Village = NIDStr[11].trim();
			if( Village.length() > 0 )
				Village = Village + " ";

			NIDStr[12].trim();
			String SoiAddr = NIDStr[12].replace("ซอย", "ซ.");

			if( SoiAddr.length() > 0 )
				SoiAddr = SoiAddr + " ";

			NIDStr[13].trim();
			String Road = NIDStr[13].replace("ถนน", "ถ.");
			if( Road.length() > 0 )
				Road = Road + " ";

			NIDStr[14].trim();
			String TambonAddr = NIDStr[14].replace("ตำบล", "ต.");
			if( TambonAddr.length() > 0 )
				TambonAddr = TambonAddr + " ";

			Addr1 = HouseNo +  Moo + Village + SoiAddr + Road + TambonAddr;

			String AmphurAddr = NIDStr[15].replace("อำเภอ", "อ.");
			String CityAddr = NIDStr[16].replace("จังหวัด", "จ.");
			Addr2 = AmphurAddr + " " + CityAddr;

			FullAddress = Addr1 + " " + Addr2;

			// An issue or expiry field containing either digit run is shown as the lifelong label
			// instead of a converted date.
			if ( NIDStr[20].contains("99999999" )|| NIDStr[20].contains("00000000")) {
				TIssueDate = "ตลอดชีพ";
				EIssueDate = "LIFELONG";

			} else {
				TIssueDate = Util.BcToThaiFormat(NIDStr[20]);
				EIssueDate = Util.BcToEngFormat(NIDStr[20]);
			}
			if ( NIDStr[21].contains("99999999") || NIDStr[21].contains("00000000" )) {
				TExpireDate = "ตลอดชีพ";
				EExpireDate = "LIFELONG";
			} else {
				TExpireDate = Util.BcToThaiFormat(NIDStr[21]);
				EExpireDate = Util.BcToEngFormat(NIDStr[21]);
			}

			// Uses CreateDate and CreateTime as they stand when this runs and keeps the combined
			// text in the config.
			gCreateTime = CreateDate + " " + CreateTime + " น.";
			mConfigApp.setCreateTime(gCreateTime);
			CardCodePID = NIDStr[26];
			// Formats as 4-2-rest, e.g. "12345678" becomes "1234-56-78"; needs at least 6
			// characters.
			CardCodePID = CardCodePID.substring( 0, 4 ) + "-" + CardCodePID.substring( 4 , 6) + "-" + CardCodePID.substring( 6 );

			w=bMap.getWidth();
			h=bMap.getHeight();

			if ( ( mConfigApp.getPhoto() ) && ( !mConfigApp.getMinimize() ) ) {
				// With photos on and no photo read, this draws the blank template through
				// DoShowNIDCard(false), resets the age display on the UI thread, and returns null
				// so the caller reports a failed read.
				if ( PhotoNIDBmp == null ) {

					DoShowNIDCard( false );

					mMainActivity.runOnUiThread(new Runnable() {
						public void run() {
							((MainActivity)mMainActivity).setAge( 0, 0, 0 );
						}
					});

					return null;

				}
				Bitmap Photo = Bitmap.createScaledBitmap(PhotoNIDBmp, 280, 334, false);
				canvas.drawBitmap(Photo, 958.0f, 380.0f, paint);
			}

			Paint p = new Paint();
			p.setTypeface( Typeface.createFromAsset(fileContext.getAssets(), "fonts/UPCDB.TTF") );
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			p.setTextSize(72);
			canvas.drawText(DTHeader, 220, 74, p);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(DEHeader, 676, 74, p);

			float BoldSize = 51;

			p.setColor(Color.BLACK);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(true);
			canvas.drawText(DPID, 220, 124, p);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			p.setTextSize(BoldSize);
			canvas.drawText(DEPID, 220, 152, p);

			p.setColor(Color.BLACK);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(true);
			canvas.drawText(DTFullName, 130, 236, p);

			p.setColor(Color.BLUE);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(false);
			canvas.drawText(DEName, 400 , 300, p);
			canvas.drawText(DELastName, 400 , 352, p);

			p.setColor(Color.BLACK);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(true);
			canvas.drawText(DTBirthDate, 440, 404, p);

			p.setColor(Color.BLUE);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(false);
			canvas.drawText(DEBirthDate, 440, 456, p);

			p.setColor(Color.BLACK);
			p.setTextSize(BoldSize);
			p.setFakeBoldText(true);
			canvas.drawText(DFullAdress, 130, 540, p);

			float DateLabelSize = 45;

			p.setColor(Color.BLACK);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(true);
			canvas.drawText(DTIssueDate, 130, 662, p);

			p.setColor(Color.BLUE);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(false);
			canvas.drawText(DEIssueDate, 130, 742,p);


			p.setColor(Color.BLACK);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(true);
			canvas.drawText(DTExpireDate, 696, 662, p);

			p.setColor(Color.BLUE);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(false);
			canvas.drawText(DEExpireDate, 696, 742,p);


			p.setColor(Color.BLUE);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(false);
			canvas.drawText(DCreateDate, 420, 706, p);

			p.setColor(Color.BLACK);
			p.setTextSize(DateLabelSize);
			p.setFakeBoldText(false);
			canvas.drawText(DWebsite, 400, 742, p);


			p.setColor(Color.BLACK);
			p.setTextSize(42);
			canvas.drawText( DFooter + app_ver, 130, 788, p);



			// End Label

			float PIDSize = 90;

			p.setColor(Color.BLACK);
			p.setTextSize(PIDSize);
			p.setFakeBoldText(true);
			// Groups the ID as 1-4-5-2-rest, e.g. "1234567890123" becomes "1 2345 67890 12 3"; PID
			// needs at least 13 characters or substring throws.
			canvas.drawText(PID.substring(0, 1) + " " + PID.substring(1, 5) + " " + PID.substring(5, 10) + " " + PID.substring(10, 12) + " " + PID.substring(12), 570
					, 148, p);

			p.setTextSize(PIDSize);
			// Shrinks the Thai name so it fits in 800 px; shorter names keep the 90 size.
			if( p.measureText( TFullName ) > 800 ) {
				float MaxTextSize = determineMaxTextSize(TFullName, 800, p);
				p.setTextSize(MaxTextSize);
			}
			canvas.drawText(TFullName, 380, 236, p);

			float ValueSize = 60;
			p.setTextSize(ValueSize);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);


			// If the last-name line is over 600 px, field 7 moves to the name line. If that line
			// is then over 650 px, field 7 goes back as its first character followed by ". ".
			if( p.measureText( ELastName ) > 600 ) {
				EName = NIDStr[5] + " " + NIDStr[6] + " " + NIDStr[7];
				ELastName = NIDStr[8];

				if( p.measureText( EName ) > 650 ) {
					EName = NIDStr[5] + " " + NIDStr[6];
					ELastName = NIDStr[7].substring( 0,1) + ". " + NIDStr[8];
				}

			}
			canvas.drawText(EName, 510 , 300, p);

			canvas.drawText(ELastName, 570 , 352, p);


			p.setTextSize(ValueSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(TBrithDate, 560 , 404, p);

			p.setTextSize(ValueSize);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EBrithDate, 648 , 456, p);

			p.setTextSize(ValueSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);

			// Split the address over two lines and shrink the font until the second line fits
			float MaxTextAddrSize = 800;
			String RecDisplay="", TempString="";

			// Starts at 800 so the loop runs at least once. Each pass fills the first line while
			// it stays under 680 px and moves the rest to the second line. The font then shrinks
			// by 1 until the second line is at most 725 px wide. An empty second line measures 0
			// and ends the loop.
			while ( MaxTextAddrSize > 725 ) {

				String Addr[] = new String[8];

				Addr[0] = HouseNo;
				Addr[1] = Moo;
				Addr[2] = Village;
				Addr[3] = SoiAddr; //ซอย
				Addr[4] = Road;
				Addr[5] = TambonAddr; // ตำบล
				Addr[6] = AmphurAddr + " ";
				Addr[7] = CityAddr + " ";

				RecDisplay = Addr[0];
				TempString = "";

				for ( int iRec = 0 ; iRec < 8 ; iRec++ ) {

					if ( determineMaxText(RecDisplay + Addr[iRec], p) < 680 ) {
						// Addr[0] already starts RecDisplay, so it is not added a second time.
						if (iRec != 0)
							RecDisplay += Addr[iRec];
					} else {
						for ( int i = iRec ; i < 8 ; i++ ) {
							TempString += Addr[i];
						}
						break;
					}

				}

				MaxTextAddrSize = determineMaxText(TempString, p);

				if ( MaxTextAddrSize > 725 ) {
					ValueSize -= 1;
					p.setTextSize(ValueSize);
					MaxTextAddrSize = determineMaxText(TempString, p);
				}
			}

			canvas.drawText(RecDisplay, 220, 540, p);
			canvas.drawText(TempString, 130, 586, p);


			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			canvas.drawText(TIssueDate, 130, 626, p);

			p.setTextSize(BoldSize);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EIssueDate, 130, 706,p);

			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(TExpireDate, 696, 626,p);

			p.setTextSize(BoldSize);
			p.setColor(Color.BLUE);
			p.setFakeBoldText(false);
			canvas.drawText(EExpireDate, 696, 706,p);


			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(false);
			canvas.drawText(CreateDate, 436, 626, p);

			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(false);
			canvas.drawText( CreateTime + " น.", 450, 666, p);

			// Fills the photo area with a note when photos are turned off.
			if ( !mConfigApp.getPhoto() ) {
				p.setTextSize(BoldSize);
				p.setColor( fileContext.getResources().getColor(R.color.Blue) );
				p.setFakeBoldText(false);
				canvas.drawText( "Photo not set", 1005, 420, p);
			}


			p.setTextSize(BoldSize);
			p.setColor(Color.BLACK);
			p.setFakeBoldText(true);
			canvas.drawText(CardCodePID, 976, 754, p);

		}  // If AutoSave

		// The view is updated even for the blank template, and the result is kept as the last card
		// image.
		mImgBgview = (TouchImageView) mMainActivity.findViewById(R.id.idImgViewNID);
		mImgBgview.setImageBitmap(mutableBitmap);
		mLastReadCardBmp = mutableBitmap;

		return mutableBitmap;
	}




}

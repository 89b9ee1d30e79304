/*
 * Shows the last read identity card as a list of labels and values, and can share the same list as
 * plain text. On view creation, BindData splits the raw record from ConfigApp on '#' and fills the
 * mReaderItemsData slots, whose indices line up with the mReaderItems labels. The adapter reads
 * both arrays by position, except row 12, whose age is read from ConfigApp each time it is drawn.
 * The share button walks the same arrays, so the labels, the data slots and the share loop must
 * stay in step.
 */
package brimeVex;

import obroDex.AutoReadNIDBT;
import obroDex.ConfigApp;
import obroDex.HeaderSetting;
import obroDex.Util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import rd.AThaiID.R;

public class NIDCardInfoFragment extends InfoMainFragmentLayout {
	
	/**
	 * There are 26 labels, and index i names slot i of mReaderItemsData. Indices 16 to 25 are the
	 * ten note fields.
	 */
	final String[] mReaderItems = {"เลขประจำตัวประชาชน", "ชื่อตัวและชื่อสกุล", "Name", "ที่อยู่", "เกิดวันที่", "วันออกบัตร",
			"วันบัตรหมดอายุ", "เพศ", "หน่วยงานที่ออกบัตร", "วันเวลาที่อ่านบัตร/เก็บข้อมูล", "โปรแกรม", "ชื่อเครื่อง/จุดตรวจ/สาขา", "อายุ", "เลขหมายคำขอบัตรประจำตัวประชาชน", 
			"ชนิดเอกสาร", "หมายเหตุ", "บันทึก 1","บันทึก 2","บันทึก 3","บันทึก 4","บันทึก 5","บันทึก 6","บันทึก 7","บันทึก 8",
			"บันทึก 9","บันทึก 10"};
	
	/**
	 * These defaults are shown until BindData fills a slot: slots 0 to 14 start with the no-data
	 * text and slots 15 to 25 start empty. Slot 12 is never filled here, because age is read from
	 * ConfigApp.
	 */
	String[] mReaderItemsData=
		{"ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล",
		"ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล",
		"ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล","ไม่มีข้อมูล","","","","","","","","","","",""};
	
	ConfigApp mConfigApp;
	AutoReadNIDBT mAutoRead;
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
	{	
		
		mConfigApp = ConfigApp.getConfigApp();
		mAutoRead = AutoReadNIDBT.getAutoReadNID();
		String NIDData = mConfigApp.getRawData();
		// The fallback begins with "unknown", so BindData returns without touching any slot and
		// the defaults stay on screen. An empty record skips BindData altogether.
		if(NIDData == null){
			NIDData="unknown########## ########## ##########";
		}
		
		if(NIDData.length() > 0){
			BindData(NIDData);
		}
		View v = inflater.inflate(R.layout.nidinfo_cardinfo_details_container, container, false);
		ListView mainListView=v.findViewById(R.id.nidcard_details_listview);
		mainListView.setAdapter(new InfoMainAdapter(this.getActivity()));
		
		Button shareButton = v.findViewById(R.id.shared_bt);
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String info = "< ข้อมูลบัตรประจำตัวประชาชน >\n";
				for (int i = 0; i < mReaderItems.length ; i++) {
					info += mReaderItems[i];
					
					// Slot 0 holds the ID as spaced out by BindData, so the spaces are stripped
					// here and the shared text carries the plain digits. Row 12 uses the live age
					// value, as the adapter does.
					if(i != 0 ){
							if(i==12){
								if(mConfigApp.getAge() != null && !mConfigApp.getAge().equals("")){
									info += ": "+mConfigApp.getAge();	
								}else{
									info += ": ไม่มีข้อมูล";
								}	
							}else{
								info += ": "+mReaderItemsData[i];
							}
					}else{
						info += ": " + mReaderItemsData[i].replace(" ", "");
					}
					info +="\n";
				}
				
				info+="< www.cardreader.example >";
				Intent iShared = new Intent(Intent.ACTION_SEND);
				iShared.setType("text/plain");
				iShared.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				iShared.putExtra(Intent.EXTRA_TEXT, info);
				startActivity(Intent.createChooser(iShared, "ส่งข้อมูลตัวอักษรโดยใช้:"));
			}
		});
		
		return v;		
	}
	
	// Raw card data fields are separated by '#'
	void BindData(String data)
	{
		 mConfigApp = ConfigApp.getConfigApp();
		 // String.split drops trailing empty fields, and the code below reads up to index 26. The
		 // record therefore needs at least 27 fields after any trailing blanks are dropped.
		 String[] CardData = data.split("#");
		 for (int i = 0; i < CardData.length; i++) {
			 CardData[i] = CardData[i].trim();
		 }
		
		 if(CardData[0].compareTo("")==0){
			 return ;
		 }
		 String ID =CardData[0];
		 // Every slot assignment lives inside this block, so an unknown ID leaves all slots at
		 // their defaults. A 13-digit ID such as 1234567890123 becomes 1 2345 67890 12 3.
		 if (!ID.contains("unknown") && ID.compareTo("") != 0) {
				ID = ID.substring(0, 1) + " " + ID.substring(1, 5) + " " + ID.substring(5, 10) + " " + ID.substring(10, 12)
						+ " " + ID.substring(12);
				mReaderItemsData[0] =ID;
	
		// Fields 1-4 join into the Thai name, fields 5-8 into the English name and fields 9-16
		// into the address. Empty parts are skipped, and each non-empty part after the first field
		// of its range gets a leading space.
		mReaderItemsData[1] = "";
		for (int i = 1; i < 5; i++) {
			 if (CardData[i].length() > 0) {
					 if (i != 1) 
							 mReaderItemsData[1] += " " +CardData[i];
					 else
							 mReaderItemsData[1] += CardData[i];
			 }
		 }
		mReaderItemsData[2] = "";
		for (int i = 5; i < 9; i++) {
				 if (CardData[i].length() > 0) {
					 if (i != 5) 
						 mReaderItemsData[2] += " " +CardData[i];
					 else
						 mReaderItemsData[2] += CardData[i];
				 }
		 }
				// Field 18 is the birth date, and its dashes are removed before formatting.
				mReaderItemsData[4]= Util.BcToThaiFormat(CardData[18].replace("-", ""));
				mReaderItemsData[3] = "";
				for (int i = 9; i < 17; i++) {
						 if (CardData[i].length() > 0) {
							 if (i != 9) 
								 mReaderItemsData[3] += " " +CardData[i];
							 else
								 mReaderItemsData[3] += CardData[i];
						 }
				 }
				// Fields 20 and 21 are the issue and expiry dates. A date containing 00000000 or
				// 99999999 shows the lifetime text instead of a formatted date.
				CardData[20] =CardData[20].replace("-", "");
				if(!CardData[20].contains("00000000") && !CardData[20].contains("99999999")){
					mReaderItemsData[5]=Util.BcToThaiFormat(CardData[20]);
				}else{
					mReaderItemsData[5]= "ตลอดชีพ";
				}
				
				CardData[21] =CardData[21].replace("-", "");
				if(!CardData[21].contains("00000000") && !CardData[21].contains("99999999")){
					mReaderItemsData[6]=Util.BcToThaiFormat(CardData[21]);
				}else{
					mReaderItemsData[6]= "ตลอดชีพ";
				}
					
				
				// Field 17 is the gender code: 1 gives the male label, 2 the female label, and any
				// other number the unknown label.
				int gender = Integer.parseInt(CardData[17]);
				if (gender==1 ) {
					mReaderItemsData[7] = "ชาย";
				} else if(gender==2){
					mReaderItemsData[7] =  "หญิง";
				}else{
					mReaderItemsData[7] = "ไม่ทราบ";
				}
		       
				
				// The issuer in field 19 is copied only when at least 22 fields were found.
				// Otherwise slot 8 keeps its default.
				if (CardData.length >= 22)
					mReaderItemsData[8] = CardData[19];
					
				mReaderItemsData[9] = mConfigApp.getCreateTime();
				mReaderItemsData[10] = mConfigApp.getAppName() + " " + mConfigApp.getAppver();
				
				// The device serial is appended only when the platform reports one.
				if (Build.SERIAL.compareTo(Build.UNKNOWN) == 0) {
					mReaderItemsData[11] = Util.titleCase(Build.BRAND) + " " + Build.MODEL;
				} else {
					mReaderItemsData[11] = Util.titleCase(Build.BRAND) + " " + Build.MODEL + " - " + Build.SERIAL;
				}

				// Field 26 is split 4-2-8, so 12345678901234 becomes 1234-56-78901234. The field
				// needs at least 14 characters.
				mReaderItemsData[13] = CardData[26].substring(0, 4) + "-" 
				+ CardData[26].substring(4, 6) + "-"
				+ CardData[26].substring(6, 14);
				mReaderItemsData[14] = mConfigApp.getExtra3();
				mReaderItemsData[15] = mConfigApp.getDescription();
		        
				
				if(mConfigApp.getExtraData()!=null){
		        	// A limit of 10 yields at most ten parts, one for each note slot from 16 to
		        	// 25, and any further '#' stays inside the tenth part.
		        	String[] getEx=mConfigApp.getExtraData().split("#",10);
		        	String[] headname=new String[10];
		        	for (int i2 = 0; i2 <= 9; i2++) {
		        		HeaderSetting head = new HeaderSetting();
		        		headname[i2] = head.getHeader(String.valueOf(i2 + 1));
		        		if(i2< getEx.length){
		        			// A header that is blank, or still equal to its default note label,
		        			// shows the value alone, while a custom header shows as header: value.
		        			// Slots beyond the parts found keep their defaults.
		        			if(headname[i2].compareTo("")!= 0){
		        				if(headname[i2].compareTo("บันทึก " + (i2 + 1))!= 0){
		        					mReaderItemsData[i2 + 16] = headname[i2] + ": " + getEx[i2];
		        				}else{
		        					mReaderItemsData[i2 + 16] = getEx[i2];
		        				}
		        			}else{
		        				mReaderItemsData[i2 + 16] = getEx[i2];
		        			}
		        		}
		        	}
		        	
		        }else{
		        	// With no extra data, a custom header still shows as header: with an empty
		        	// value, and the other note slots are cleared.
		        	String[] headname=new String[10];
		        	for (int i2 = 0; i2 <= 9; i2++) { 
		        		HeaderSetting head = new HeaderSetting();
		        		headname[i2] = head.getHeader(String.valueOf(i2 + 1));
		        		if(headname[i2].compareTo("")!= 0){
		        			if(headname[i2].compareTo("บันทึก " + (i2 + 1))!= 0){
		        				mReaderItemsData[i2 + 16] = headname[i2] + ": ";
		        			}else{
		        				mReaderItemsData[i2 + 16] = "";
		        			}
		        		}else{
		        			mReaderItemsData[i2 + 16] = "";
		        		}
		        	}
		        }
		 }
		
	}

	private class InfoMainAdapter extends ArrayAdapter<String>{
		 
		private final Context context;
		
		public InfoMainAdapter(Context context) 
		{ 
		        super(context, R.layout.nidinfo_cardinfo_details_item, mReaderItems); 
		        this.context = context; 
		} 
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			
			// Row 12 is the age, which is taken from ConfigApp at draw time rather than from
			// mReaderItemsData.
			if (position==12) {
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		        View rowView = inflater.inflate(R.layout.nidinfo_cardinfo_details_item, parent, false); 
		        TextView textView = rowView.findViewById(R.id.nidcardInfoTopic); 
		        textView.setText(mReaderItems[position]); 
	
		        TextView textViewD = rowView.findViewById(R.id.nidcardInfoDetail); 
		        
		        mConfigApp = ConfigApp.getConfigApp();
		        
				
		        if(mConfigApp.getAge()!=null && mConfigApp.getAge().compareTo("")!=0){
		        	textViewD.setText(mConfigApp.getAge()); 
		        }else{
		        	textViewD.setText("ไม่มีข้อมูล"); 
		        }
		        
		        	
		        return rowView; 
										
			}else{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		        // convertView is not reused, so a new row is inflated on every call.
		        View rowView = inflater.inflate(R.layout.nidinfo_cardinfo_details_item, parent, false); 
		        TextView textView = rowView.findViewById(R.id.nidcardInfoTopic); 
		        textView.setText(mReaderItems[position]); 
	
		        TextView textViewD = rowView.findViewById(R.id.nidcardInfoDetail); 
		        textViewD.setText(mReaderItemsData[position]); 
	
		        return rowView; 
			}
		} 
}
	
	
	
}

/*
 * Builds a screen of system details: the Bluetooth and USB reader status, the app name and
 * version, the data folder, the DLA path and date, the device model and serial, and the Android
 * version. onCreateView loads a DLX to get its creation date and binds each reader that is present
 * through enginNIDCard. It then turns the USB reader's reported name into a display name and fills
 * mReaderItemsData to line up, index by index, with the fixed labels in mReaderItems. The list
 * adapter and the share button both read the two arrays by position. getNickname looks up a saved
 * Bluetooth name by address in an XML file and keeps two fields between calls.
 */
package brimeVex;

import obroDex.AutoReadNIDBT;
import obroDex.AutoReadNIDUSB;
import obroDex.ConfigApp;
import obroDex.Util;

import norviTo.DLX;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ralviNo.RDJavaCard;
import ralviNo.enginNIDCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import rd.AThaiID.R;

public class ReaderInfoFragment extends InfoMainFragmentLayout {

	/**
	 * Both readers come from static getters of the auto-read classes. onCreateView tests each for
	 * null, so a reader that is not set up is simply not bound.
	 */
	RDJavaCard mCardBT = AutoReadNIDBT.getRDJavaCard();
	RDJavaCard mCardUSB = AutoReadNIDUSB.getRDJavaCard();
	ConfigApp mConfigApp = ConfigApp.getConfigApp();
	/**
	 * Filled once in onCreateView, with entry i shown next to label i of mReaderItems. The adapter
	 * and the share text index both arrays together, so each branch builds exactly seven entries.
	 */
	String[] mReaderItemsData;
	enginNIDCard engine = new enginNIDCard();
	/**
	 * Formats the DLA creation date as year-month-day, appended after the DLA path.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Set from ConfigApp on every getNickname call and returned when no saved name is found.
	 */
	String ReaderName;
	
    /**
     * The order of these labels fixes the order of the rows on screen and of the lines in the
     * shared text.
     */
    final String[] mReaderItems = new String[] {
		"เครื่องอ่านบัตรบลูทูธ",
		"เครื่องอ่านบัตร USB",
		"แอปพลิเคชัน",
		"โฟลเดอร์ที่เก็บข้อมูล",
		"ข้อมูล DLA",
		"อุปกรณ์เคลื่อนที่",
		"ระบบปฏิบัติการ"
	};
	
	/**
	 * Both fields keep their value between getNickname calls. unmatchedAddresses counts address
	 * entries that did not match, and addressMatched stops the scan once an address matches.
	 */
	private int unmatchedAddresses = 0;
	private boolean addressMatched = false;
	
    @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	
    	// LoadLIC failures are only logged, so getCreateDate is still called afterwards; the null
    	// check below covers the case where no date is available.
    	DLX dlx = new DLX();
		
		try {
			
			dlx.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		
		/* DateFormat */
		Date datedlx = dlx.getCreateDate();
		// The date is stored in ConfigApp whatever its value, including null.
		mConfigApp.setCreateDLJDate(dlx.getCreateDate());
		String dlaInfo = null;

		// With no date only the path is shown; otherwise the path, two spaces and the formatted
		// date follow each other.
		if(datedlx == null){

			dlaInfo = mConfigApp.getDLJPath();
		}
		else{
	    	dlaInfo = mConfigApp.getDLJPath() + "  "
            + formatter.format(datedlx);
		}
    	
    	// -1 stays for a reader that is absent and was never bound. The checks below treat only a
    	// BindReader result of 0 as bound, so -1 and any other value lead to the not-bound text.
    	int statusbt = -1;
		int statususb = -1;
		// The stored USB name may be null; it is replaced below only when the USB reader bound.
		String usbreaderinfo = mConfigApp.getUSBName();
		
    	if(mCardBT != null && mCardUSB != null){ // BT card present, USB card present
    		
    		statusbt = engine.BindReader(getActivity(), mCardBT);
    		statususb = engine.BindReader(getActivity(), mCardUSB);
    	}
    	else if(mCardBT == null && mCardUSB != null){ // no BT card, USB card present
    		
    		statususb = engine.BindReader(getActivity(), mCardUSB);
    	}
    	else if(mCardBT != null && mCardUSB == null){ // BT card present, no USB card
    		
    		statusbt = engine.BindReader(getActivity(), mCardBT);
    	}
    	
    	// Only a bound USB reader gets a display name. The tests run in order and the first
    	// substring found wins. "SCR3500 C CONTACT READER" also contains "3500", so it must be
    	// tested before the plain 3500 case: a name with that text gives TRA3500C, while any other
    	// name containing 3500 gives TRAK2900R. A name that contains none of the patterns gives
    	// TRA-USB.
    	if(statususb == 0){
    		
    		String usb2900= "2900";
    		String usb2910= "2910";
    		String usb3310x2= "33XX V2.0";
    		String usb3500c = "SCR3500 C CONTACT READER";
    		String usb3500 = "3500";
    		
    		// The USB thread names the reader when it attaches it; before that, the bound reader
    		// gives its own name. The name is upper-cased so the patterns below match any case.
    		if (usbreaderinfo == null)
    			usbreaderinfo = mCardUSB.getReaderName();
    		usbreaderinfo = usbreaderinfo.toUpperCase();
    		
            if(usbreaderinfo.indexOf(usb2900)!=-1){
            	
        		usbreaderinfo = "TRAK2900R";
            }
            else if (usbreaderinfo.indexOf(usb2910)!=-1){
            	
            	usbreaderinfo = "TRA2910R";
            }
            else if (usbreaderinfo.indexOf(usb3310x2)!=-1){
            	
            	usbreaderinfo = "TRA3310x2";
            }
            else if (usbreaderinfo.indexOf(usb3500c)!=-1){
            	
            	usbreaderinfo = "TRA3500C";
            }
            else if (usbreaderinfo.indexOf(usb3500)!=-1){
            	
            	usbreaderinfo = "TRAK2900R";
            }
            else if(usbreaderinfo.indexOf("301")!=-1){
            	
            	usbreaderinfo = "TRA301BT-USB";
            }
            else{	
            	
            	usbreaderinfo = "TRA-USB";
            }
    	}
    	
    	//Build : Device Data
		String devicebrand = Util.titleCase(android.os.Build.BRAND);
		String deviceversion = "Android " + android.os.Build.VERSION.RELEASE;
		String deviceinfo;
		
		// When the serial reads "unknown", only brand and model are shown, for example "Brand
		// Model". Otherwise " - " and the serial are added.
		if(android.os.Build.SERIAL.compareTo("unknown") == 0){
			deviceinfo = devicebrand + " " + android.os.Build.MODEL;
		}
		else{
			deviceinfo = devicebrand + " " + android.os.Build.MODEL + " - " + android.os.Build.SERIAL;
		}
    	
    	// The four status combinations pick the first two entries. The Bluetooth row is "TRA301BT"
    	// plus the nickname only when BT bound. The USB row is the display name plus serial when
    	// USB bound. When USB did not bind, the row is the raw reader name with the parenthesised
    	// marker, or the not-found text when the reader reports exactly that text. The last five
    	// entries are the same in every branch.
    	if(statusbt == 0 && statususb == 0){
    		
        	if(mCardBT != null){
        		
                mReaderItemsData = new String[] {
                		"TRA301BT" + getNickname(mConfigApp.getCurrentdevice()),
        				usbreaderinfo + " - " + mCardUSB.getSerialNum(),
        				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
        				mConfigApp.getmNIDReaderAppFolder(),
        				dlaInfo,
        				deviceinfo,
        				deviceversion
        				};   		
        	}
        	else{
        		
        		if(mCardUSB.getReaderName().compareTo("ไม่พบเครื่องอ่าน USB") != 0){
        			
                    mReaderItemsData = new String[] {
                    		"ไม่พบเครื่องอ่านบลูทูธ",
            				usbreaderinfo + " - " + mCardUSB.getSerialNum(),
            				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
            				mConfigApp.getmNIDReaderAppFolder(),
            				dlaInfo,
            				deviceinfo,
            				deviceversion
            				};
        		}
        		else{
        			
                    mReaderItemsData = new String[] {
                    		"ไม่พบเครื่องอ่านบลูทูธ",
            				"ไม่พบเครื่องอ่าน USB",
            				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
            				mConfigApp.getmNIDReaderAppFolder(),
            				dlaInfo,
            				deviceinfo,
            				deviceversion
            				};	
        		}
        	}
    	}
    	else if(statusbt == 0 && statususb != 0){
    		
    		if(mCardBT != null){
    			
    			// The USB reader did not bind. Its reported name is compared with the not-found
    			// text to tell "no USB reader attached" from "attached but not bound".
    			if(mCardUSB.getReaderName().compareTo("ไม่พบเครื่องอ่าน USB") == 0){
    				
                    mReaderItemsData = new String[] {
                    		"TRA301BT" + getNickname(mConfigApp.getCurrentdevice()),
            				"ไม่พบเครื่องอ่าน USB",
            				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
            				mConfigApp.getmNIDReaderAppFolder(),
            				dlaInfo,
            				deviceinfo,
            				deviceversion
            				};
    			}
    			else{
    				
                    mReaderItemsData = new String[] {
                    		"TRA301BT" + getNickname(mConfigApp.getCurrentdevice()),
                    		mCardUSB.getReaderName() + " (ไม่มีใบอนุญาต)",
            				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
            				mConfigApp.getmNIDReaderAppFolder(),
            				dlaInfo,
            				deviceinfo,
            				deviceversion
            				};
    			}
    	    		
    		}
    		else{
    			
    			if(mCardUSB.getReaderName().compareTo("ไม่พบเครื่องอ่าน USB") != 0){
    				
	                mReaderItemsData = new String[] {
	                		"ไม่พบเครื่องอ่านบลูทูธ",
	        				mCardUSB.getReaderName() + " (ไม่มีใบอนุญาต)",
	        				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
	        				mConfigApp.getmNIDReaderAppFolder(),
	        				dlaInfo,
	        				deviceinfo,
	        				deviceversion
	        				};
    			}
    			else{
    				
	                mReaderItemsData = new String[] {
	                		"ไม่พบเครื่องอ่านบลูทูธ",
	        				"ไม่พบเครื่องอ่าน USB",
	        				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
	        				mConfigApp.getmNIDReaderAppFolder(),
	        				dlaInfo,
	        				deviceinfo,
	        				deviceversion
	        				};				
    			}
    		}
    	}
    	else if(statusbt != 0 && statususb == 0){
    		
        	if(mCardBT != null){	
        		
	                mReaderItemsData = new String[] {
	                		"ไม่พบเครื่องอ่านบลูทูธ",
	        				usbreaderinfo + " - " + mCardUSB.getSerialNum(),
	        				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
	        				mConfigApp.getmNIDReaderAppFolder(),
	        				dlaInfo,
	        				deviceinfo,
	        				deviceversion,
	        				};   		
        	}
        	else{
        		
        		if(mCardUSB.getReaderName().compareTo("ไม่พบเครื่องอ่าน USB") != 0){
        			
                    mReaderItemsData = new String[] {
                    		"ไม่พบเครื่องอ่านบลูทูธ",
            				usbreaderinfo + " - " + mCardUSB.getSerialNum(),
            				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
            				mConfigApp.getmNIDReaderAppFolder(),
            				dlaInfo,
            				deviceinfo,
            				deviceversion
            				};
        		}
        		else{
        			
                    mReaderItemsData = new String[] {
                    		"ไม่พบเครื่องอ่านบลูทูธ",
            				"ไม่พบเครื่องอ่าน USB",
            				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
            				mConfigApp.getmNIDReaderAppFolder(),
            				dlaInfo,
            				deviceinfo,
            				deviceversion
            				};
        		}
        	}
    	}
    	else if(statusbt != 0 && statususb != 0){
    		
        	if(mCardBT != null){	
        		
                mReaderItemsData = new String[] {
                		"ไม่พบเครื่องอ่านบลูทูธ",
        				mCardUSB.getReaderName() + " (ไม่มีใบอนุญาต)",
        				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
        				mConfigApp.getmNIDReaderAppFolder(),
        				dlaInfo,
        				deviceinfo,
        				deviceversion
        				};   		
        	}
        	else{
        		
        		if(mCardUSB != null){
        			
            		if(mCardUSB.getReaderName().compareTo("ไม่พบเครื่องอ่าน USB") != 0){
            			
                        mReaderItemsData = new String[] {
                        		"ไม่พบเครื่องอ่านบลูทูธ",
                				mCardUSB.getReaderName() + " (ไม่มีใบอนุญาต)",
                				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
                				mConfigApp.getmNIDReaderAppFolder(),
                				dlaInfo,
                				deviceinfo,
                				deviceversion
                				};
            		}
            		else{
            			
                        mReaderItemsData = new String[] {
                        		"ไม่พบเครื่องอ่านบลูทูธ",
                				"ไม่พบเครื่องอ่าน USB",
                				mConfigApp.getAppName() + " " + mConfigApp.getAppver(),
                				mConfigApp.getmNIDReaderAppFolder(),
                				dlaInfo,
                				deviceinfo,
                				deviceversion
                				};
            		}
        		}
        	}
    	}
        
        // The container layout holds the list and the share button; each row is inflated
        // separately by the adapter.
        View layoutinfo = inflater.inflate(R.layout.nidinfo_readerinfo_details_container,container,false); 
        
        // setListAdapter
        InfoMainAdapter adaptermain = new InfoMainAdapter(getActivity());
        ListView listView = layoutinfo.findViewById(R.id.readerinfo_details_listview);
        listView.setAdapter(adaptermain);
        
        // OnClickListener
        Button btshare = layoutinfo.findViewById(R.id.sharedreader_bt);
        btshare.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	
            	// The text is a header line, then one "label: value" line per row, then a closing
            	// line. The loop runs over the label count, so it relies on mReaderItemsData
            	// having at least seven entries; for example, the last line reads the OS label
            	// followed by ": Android" and the release.
            	String data = "";
            	
            	data += "< ข้อมูลระบบของแอปพลิเคชัน AThaiID >";
            	data += "\n";
            	
            	for (int i = 0; i < mReaderItems.length; i++) {
					
            		data += mReaderItems[i];
            		data +=  ": " + mReaderItemsData[i];
            		data += "\n";
				}
            	
            
            	data += "< www.vendor.example >";
            	
                // The text is sent as a plain-text ACTION_SEND through a chooser, so the user
                // picks the receiving app each time.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                
                share.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(Intent.createChooser(share, "ส่งข้อมูลตัวอักษรโดยใช้:"));
            }
        });

        return layoutinfo;
    }
    
    /**
     * Shows each row as a topic and a detail, both taken from the fragment's arrays by position.
     */
    private class InfoMainAdapter extends ArrayAdapter<String>{
    	
    	private final Context context;
    	
    	public InfoMainAdapter(Context context){
    		
    		// The layout id passed to the superclass is used only by ArrayAdapter's own getView,
    		// which is overridden below, so the rows come from the item layout instead.
    		super(context,R.layout.nidinfo_readerinfo_details_container,mReaderItems);
    		
    		this.context = context;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent){
    		
    		// A fresh row is inflated on every call and convertView is ignored, which is
    		// acceptable here because the list has only seven rows.
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View rowView = inflater.inflate(R.layout.nidinfo_readerinfo_details_item, parent, false);
    		
    		TextView topic = rowView.findViewById(R.id.readerInfoTopic);
    		TextView item = rowView.findViewById(R.id.readerInfoDetail);
    		
    		topic.setText(mReaderItems[position]);
    		item.setText(mReaderItemsData[position]);
			
			return rowView;
    	}
    	
    }
    
	// Looks up the name stored for a Bluetooth address in SetNameBluetooth.xml
	public String getNickname(String addr_mac){
		
		// The method takes the first "item" element, walks it and its following siblings, and
		// looks for an "address" child whose text equals addr_mac exactly. It returns " - " plus
		// the sibling "name" text, so the row reads "TRA301BT - name". If no name is found, or if
		// any parse or IO error occurs, it returns ReaderName. That value is appended directly
		// after "TRA301BT" with no separator.
		try {
			
			ReaderName = mConfigApp.getReaderName();
		
			File filef = new File(mConfigApp.getNIDReaderFolder() + "/" + "SetNameBluetooth.xml");
			
			FileInputStream fis = new FileInputStream(filef);
			
		    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    final DocumentBuilder builder = factory.newDocumentBuilder();
		    final Document document = builder.parse(fis);
		    // getElementsByTagName returns elements in document order. With no "item" element,
		    // item(0) is null, the loop is skipped and ReaderName is returned.
		    final Node rootElement = document.getElementsByTagName("item").item(0);
		    Node node = rootElement;
		    
		    while (node != null && !addressMatched) {
		    	
		        final NodeList childNodes = node.getChildNodes(); // children of the item
		        
		        for (int j = 0; j < childNodes.getLength() && !addressMatched; j++) { // look for the address node
		        	
		            final Node data = childNodes.item(j);
		                
	            	if("address".equals(data.getNodeName())){
	            		
	            		// The address must match exactly, including case. A null address (no current
	            		// device) matches none.
	            		if(data.getTextContent().equals(addr_mac)){
	            			
	            			// Setting addressMatched ends both loops even if no "name" child follows. In
	            			// that case the method falls through to the fallback.
	            			addressMatched = true;
	            			// Worked case: if the items hold addresses A and then B and B is
	            			// requested, A raises unmatchedAddresses to 1, then B matches and
	            			// resets it to 0.
	            			unmatchedAddresses = 0;
	                		
	                		// The name is searched among all children of the matched item, so it
	                		// may come before or after the address.
	                		for (int i = 0; i < childNodes.getLength(); i++) { // look for the name node
	                			
	                            final Node namedata = childNodes.item(i);
	                            
	                        	if("name".equals(namedata.getNodeName())){
	                        		
	                        		// addressMatched is reset before every return so that the next call
	                        		// scans again.
	                        		addressMatched = false;
	                          		  
	                        		return " - " + namedata.getTextContent();
	                        	}
	                		}
	                		
	            		}
	            		else{
	            			
	            			// This count is never reset when no address matches, so it can keep
	            			// growing across calls. It only chooses between two returns that give
	            			// the same ReaderName.
	            			unmatchedAddresses++;
	            		}		
	            	}
		        }
		        // Siblings can include whitespace text nodes between items. Their child lists are
		        // empty, so the loop passes over them.
		        node = node.getNextSibling(); // next item
		    }
		    
			// Both this return and the one after the catch blocks give ReaderName and clear
			// addressMatched first, so the next call starts a fresh scan.
			if(unmatchedAddresses > 0){
				
				addressMatched = false;
	    		  
				return ReaderName;
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached after an exception, or when the file has no address entries at all.
		addressMatched = false;
		
		return ReaderName;
	}
}

/*
 * Lists paired Bluetooth readers and lets the user attach a nickname to each one, kept in
 * SetNameBluetooth.xml inside the reader folder given by ConfigApp. onCreate builds two parallel
 * lists of names and addresses. It puts the current reader in its own panel and the others into
 * twenty fixed rows, and fills each edit field from getNickname. Tapping a field opens an edit
 * dialog whose Ok button calls CheckXML and then writeToXML; each of these parses the file,
 * changes the DOM and writes the whole file back. CheckXML and getNickname share the
 * addressMatched and unmatchedAddresses fields: getNickname clears addressMatched on every return,
 * and CheckXML clears it after its scan.
 */
package dalmeRia;

import obroDex.ConfigApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import rd.AThaiID.R;

public class Rename extends Activity {

	/**
	 * Parallel to listDevice: index i in both lists is the same paired device, and onCreate maps
	 * it to row i.
	 */
	private ArrayList<String> listPairName = new ArrayList<String>();
	private ArrayList<String> listDevice = new ArrayList<String>();

	TextView currentDevice;
	EditText currentDevice_et;
	/**
	 * Scan state shared by CheckXML and getNickname rather than held in locals, so addressMatched
	 * has to be false when either method starts a scan.
	 */
	private int unmatchedAddresses = 0;
	private boolean addressMatched = false;
	/**
	 * Twenty fixed rows from the layout; devices past index 19 get no row.
	 */
	TextView rename_txt [] = new TextView[20];
	EditText rename_et [] =  new EditText[20];
	TextView OtherDevice;
	LinearLayout Current_Layout;
	Button button_Rename;
	ListView pairedListView;
	ConfigApp mConfigApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.rename_list);

		// Source of the app name, the current device address, the Bluetooth flag and the folder
		// that holds SetNameBluetooth.xml.
		mConfigApp = ConfigApp.getConfigApp();  

		setTitle(mConfigApp.getAppName()+ " - ตั้งชื่อเครื่องอ่านบลูทูธ");

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		// The first pass adds only the current reader, so when it is paired it sits at index 0
		// ahead of the others. A device whose name is not known yet is left out.
		for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext();) {
			BluetoothDevice item = it.next();        				        	
			if(        		
				 item.getName() != null &&
				 (	item.getName().length() == 16)&&
				 (item.getName().length() > 4)&&	
				 (item.getAddress().compareTo(mConfigApp.getCurrentdevice()) == 0)
					){
				listPairName.add(item.getName());
				listDevice.add(item.getAddress());	
			}
		}

		// The second pass adds the other paired devices whose 16-character names start with "FT",
		// skipping the current address so that it is not listed twice.
		for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext();) {

			// Stops adding once the list holds more than 20; the row loop below reads at most the
			// first 20.
			if(listDevice.size() >20)break;

			BluetoothDevice item = it.next();        


			if(        		
				 item.getName() != null &&
				 (	item.getName().length() == 16)&& 
				 (item.getName().length() > 4)&&
				 (item.getAddress().compareTo(mConfigApp.getCurrentdevice()) != 0)&&
				 (item.getName().substring(0, 2).compareTo("FT") == 0)
					){
				listPairName.add(item.getName());
				listDevice.add(item.getAddress());	
			}
		}

		currentDevice = findViewById(R.id.CurrentDevice_txt);
		currentDevice_et = findViewById(R.id.CurrentDevice_et);
		Current_Layout = findViewById(R.id.Current_layout);
		OtherDevice = findViewById(R.id.OrtherDevice);

		rename_txt[0] = findViewById(R.id.rename_txt1); 
		rename_txt[1] = findViewById(R.id.rename_txt2); 
		rename_txt[2] = findViewById(R.id.rename_txt3); 
		rename_txt[3] = findViewById(R.id.rename_txt4); 
		rename_txt[4] = findViewById(R.id.rename_txt5); 
		rename_txt[5] = findViewById(R.id.rename_txt6); 
		rename_txt[6] = findViewById(R.id.rename_txt7); 
		rename_txt[7] = findViewById(R.id.rename_txt8); 
		rename_txt[8] = findViewById(R.id.rename_txt9); 
		rename_txt[9] = findViewById(R.id.rename_txt10); 
		rename_txt[10] = findViewById(R.id.rename_txt11); 
		rename_txt[11] = findViewById(R.id.rename_txt12); 
		rename_txt[12] = findViewById(R.id.rename_txt13); 
		rename_txt[13] = findViewById(R.id.rename_txt14); 
		rename_txt[14] = findViewById(R.id.rename_txt15); 
		rename_txt[15] = findViewById(R.id.rename_txt16); 
		rename_txt[16] = findViewById(R.id.rename_txt17); 
		rename_txt[17] = findViewById(R.id.rename_txt18); 
		rename_txt[18] = findViewById(R.id.rename_txt19); 
		rename_txt[19] = findViewById(R.id.rename_txt20); 

		rename_et[0] = findViewById(R.id.rename_et1); 
		rename_et[1] = findViewById(R.id.rename_et2); 
		rename_et[2] = findViewById(R.id.rename_et3); 
		rename_et[3] = findViewById(R.id.rename_et4); 
		rename_et[4] = findViewById(R.id.rename_et5); 
		rename_et[5] = findViewById(R.id.rename_et6); 
		rename_et[6] = findViewById(R.id.rename_et7); 
		rename_et[7] = findViewById(R.id.rename_et8); 
		rename_et[8] = findViewById(R.id.rename_et9); 
		rename_et[9] = findViewById(R.id.rename_et10); 
		rename_et[10] = findViewById(R.id.rename_et11); 
		rename_et[11] = findViewById(R.id.rename_et12); 
		rename_et[12] = findViewById(R.id.rename_et13); 
		rename_et[13] = findViewById(R.id.rename_et14); 
		rename_et[14] = findViewById(R.id.rename_et15); 
		rename_et[15] = findViewById(R.id.rename_et16); 
		rename_et[16] = findViewById(R.id.rename_et17); 
		rename_et[17] = findViewById(R.id.rename_et18); 
		rename_et[18] = findViewById(R.id.rename_et19); 
		rename_et[19] = findViewById(R.id.rename_et20); 

		// Set to 1 when the current reader was found and moved into the separate panel instead of
		// a row.
		int currentShown = 0;
		int readerCount = listDevice.size();
		for(int i = 0;i<readerCount && i<20;i++){		                       


			final int number = i;			
			final String address = listDevice.get(i);
			final String Name = listPairName.get(i);


			// The current reader gets the top panel only while getBluetooth() is true; otherwise
			// it is shown as an ordinary row, and its own row is hidden here.
			if(  (mConfigApp.getBluetooth() == true) && ( address.compareTo(mConfigApp.getCurrentdevice()) == 0 )  )
			{
				currentShown = 1;
				rename_txt[i].setVisibility(View.GONE);
				rename_et[i].setVisibility(View.GONE);

				currentDevice.setText(listPairName.get(i));

				String tmp = "";

				String nickname = getNickname(listDevice.get(i));

				// Stored nicknames are the 16-character paired name, a "-" and the typed text, so
				// the text starts at index 17: a 16-character name followed by "-Desk" is 21
				// characters long and gives "Desk". A bare 16-character name gives an empty field.
				if(nickname.length()>17){					
					tmp = nickname.substring(17);
//					ตัดเอาเฉพาะชื่อ
				}

				currentDevice_et.setText(tmp);

				// Tapping the field opens a single-line dialog prefilled with the text currently
				// shown.
				currentDevice_et.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						AlertDialog.Builder alert = new AlertDialog.Builder(arg0.getContext());
						alert.setTitle("แก้ไขชื่อ");
						alert.setCancelable(false);

						final EditText input = new EditText(arg0.getContext());
						input.setText(currentDevice_et.getText().toString());

						input.setSingleLine();
						alert.setView(input);

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								// CheckXML runs first so that an item for this address exists,
								// added with the bare paired name if needed, before writeToXML
								// looks it up by its address attribute and sets the final name.
								CheckXML(address, Name);

								// Empty input stores only the paired name, which getNickname later
								// turns back into an empty field, because the name is not longer
								// than 17 characters.
								if(input.getText().toString().compareTo("") == 0){
									writeToXML(address, Name);
								}else{
									writeToXML(address, Name+"-"+input.getText().toString());
								}

								// The field shows only the typed text, the same value that the
								// substring(17) step would read back from the file.
								currentDevice_et.setText(input.getText().toString()) ;
								dialog.dismiss();
								dialogShown = false;
							}
						});

						alert.setNegativeButton("ยกเลิก",
								new DialogInterface.OnClickListener()
								{public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									dialogShown = false;
								}
								});
						// The check runs after the dialog is built: dialogShown is shared by every
						// row and the panel, so a second tap does nothing while a dialog is open.
						// setCancelable(false) leaves the two buttons as the only way to clear the
						// flag.
						if(dialogShown)
							return;

						dialogShown = true;

						alert.show();
					}
				});
			}else{

				rename_txt[i].setText(listPairName.get(i));

				String tmp = "";

				String nickname = getNickname(listDevice.get(i));

				if(nickname.length()>17){					
					tmp = nickname.substring(17);
//					ตัดเอาเฉพาะชื่อ
				}
				rename_et[i].setText(tmp);

				// The same edit flow as the current-reader panel; number is captured as final so
				// that the listeners reach this row's field.
				rename_et[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AlertDialog.Builder alert = new AlertDialog.Builder(arg0.getContext());
						alert.setCancelable(false);
						alert.setTitle("แก้ไขชื่อ");

						final EditText input = new EditText(arg0.getContext());

						input.setText(rename_et[number].getText().toString());

						input.setSingleLine();
						
						alert.setView(input);

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								CheckXML(address, Name);

								if(input.getText().toString().compareTo("") == 0){
									writeToXML(address, Name);
								}else{
									writeToXML(address, Name+"-"+input.getText().toString());
								}

								rename_et[number].setText(input.getText().toString()) ;
								dialog.dismiss();
								dialogShown = false;
							}
						});

						alert.setNegativeButton("ยกเลิก",
								new DialogInterface.OnClickListener()
								{public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									dialogShown = false;
								}
								});

						if(dialogShown)
							return;

						dialogShown = true;

						alert.show();
					}
				});
			}

		}

		// The current-reader panel is visible only when that reader was among the listed devices.
		if(currentShown == 0)
		{
			Current_Layout.setVisibility(View.GONE);
		}
		if(currentShown == 1)
		{
			Current_Layout.setVisibility(View.VISIBLE);
		}

		// Hides the rows that have no device, e.g. with 3 devices rows 3 through 19 are hidden.
		if(readerCount < 20){
			for(int i = readerCount;i<20;i++){
				rename_txt[i].setVisibility(View.GONE);
				rename_et[i].setVisibility(View.GONE);
			}
		}

		// readerCount now counts only the readers in rows: 1 device that is the current one gives
		// 0, so the other-devices heading is hidden; with no devices at all the heading is kept
		// and its text is replaced by a fixed message.
		if(currentShown ==1 )readerCount -= 1;


		if(readerCount == 0 && currentShown == 1){
			OtherDevice.setVisibility(View.GONE);
		}else if(readerCount == 0 && currentShown == 0){
			OtherDevice.setText("ไม่พบเครื่องอ่าน");
		}
	}


	private void filter(EditText editText) {
		editText.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {

				if (source instanceof SpannableStringBuilder) {
					SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
					for (int i = end - 1; i >= start; i--) {
						char currentChar = source.charAt(i);
						if (!Character.isLetterOrDigit(currentChar)
								&& !Character.isSpaceChar(currentChar)&&!Character.toString(currentChar).equals("_")) { // here I allow space
							sourceAsSpannableBuilder.delete(i, i + 1);
						}
					}
					return source;
				} else {
					StringBuilder filteredStringBuilder = new StringBuilder();

					for (int i = start; i < end; i++) {

						char currentChar = source.charAt(i);


						if (Character.isLetterOrDigit(currentChar)||Character.isSpaceChar(currentChar)||Character.toString(currentChar).equals("_")){// here I allow space
							filteredStringBuilder.append(currentChar);
						}
					}		
					return filteredStringBuilder.toString();
				}

			}
		} });


	}

	/**
	 * Sets the <name> text of every <item> whose address attribute equals addr, then saves the
	 * file; when nothing matches, the file is still rewritten unchanged.
	 */
	private void writeToXML(String addr, String name) {

		FileInputStream fis = null;	
		try {

			fis = new FileInputStream(mConfigApp.getNIDReaderFolder()+"/SetNameBluetooth.xml");		
			DocumentBuilder dBuilder =DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = dBuilder.parse(fis); 

			// The walk starts at the first item and goes through its siblings rather than the
			// NodeList, so whitespace text between items is visited as well.
			NodeList list = document.getElementsByTagName("item");
			Node node = list.item(0);
			while(node != null)
			{
				NamedNodeMap Attributes = node.getAttributes();
				// Non-element siblings such as whitespace text have no attribute map and are
				// skipped here.
				if(Attributes != null)
				{
					String item_address = Attributes.getNamedItem("address").getNodeValue();
					if(item_address.compareTo(addr) == 0){
						NodeList childNodes = node.getChildNodes();
						for (int j = 0; j < childNodes.getLength(); j++) {
							Node cNode = childNodes.item(j);
							if ("name".equals(cNode.getNodeName())) {
								cNode.setTextContent(name);
							}
						}
					}
				}
				node = node.getNextSibling();
			}

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();

			// The whole DOM is serialized back over the same file it was read from.
			transformer.transform(new DOMSource(document), new StreamResult(new File(mConfigApp.getNIDReaderFolder()+"/SetNameBluetooth.xml")));			
		} catch (Exception e) {
			e.printStackTrace();
		} 


	}

	/**
	 * The parameter order is (name, address), the reverse of the other methods. It appends to the
	 * first <bluetooth> element an <item> with an address attribute and both <address> and <name>
	 * children, so that CheckXML, which matches on the child, and writeToXML, which matches on the
	 * attribute, can both find it.
	 */
	private void addToXML(String name,String address) {

		FileInputStream fis = null;

		try {

			fis = new FileInputStream(mConfigApp.getNIDReaderFolder()+"/SetNameBluetooth.xml");		
			DocumentBuilder dBuilder =DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = dBuilder.parse(fis);	

			Node nodeFruits = document.getElementsByTagName("bluetooth").item(0);
			Element localElement1 = document.createElement("item");

			localElement1.setAttribute("address", address);

			Element localElement2 = document.createElement("address");
			localElement2.appendChild(document.createTextNode(address));

			Element NameN = document.createElement("name");
			NameN.appendChild(document.createTextNode(name));

			nodeFruits.appendChild(localElement1);
			localElement1.appendChild(localElement2);
			localElement1.appendChild(NameN);

			TransformerFactory tf = TransformerFactory
					.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(new DOMSource(document),
					new StreamResult(new File(mConfigApp.getNIDReaderFolder()+"/SetNameBluetooth.xml")));

		} catch (Exception e) {
			e.printStackTrace();
		} 


	}

	/**
	 * Matches items by the text of their <address> child. If a match has a different name, the
	 * name is replaced and the file saved. If no match is found, a new item is added.
	 */
	private void CheckXML(String addr,String name) {

		// Unlike writeToXML, matching here uses the <address> child text.
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(mConfigApp.getNIDReaderFolder()+"/SetNameBluetooth.xml");		
			DocumentBuilder dBuilder =DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = dBuilder.parse(fis); 

			NodeList list = document.getElementsByTagName("item");
			Node node = list.item(0);

			// The scan ends at the first item whose address matches.
			while(node != null && addressMatched== false)
			{
				NodeList childNodes = node.getChildNodes();
				for (int j = 0; j < childNodes.getLength() && addressMatched== false ; j++) {
					Node cNode = childNodes.item(j);
					if ("address".equals(cNode.getNodeName())) {
						if(cNode.getTextContent().compareTo(addr) == 0)
						{
							addressMatched = true;
							unmatchedAddresses = 0;
							for (int z = 0; z < childNodes.getLength(); z++) {                           
								Node cNode2 = childNodes.item(z);
								if ("name".equals(cNode2.getNodeName())) {
									// The file is written only when the stored name differs from
									// name, so calling this with an unchanged name leaves the file
									// as it is.
									if(cNode2.getTextContent().compareTo(name) != 0){
										cNode2.setTextContent(name);
										TransformerFactory tf = TransformerFactory.newInstance();
										Transformer transformer = tf.newTransformer();
										transformer.transform(new DOMSource(document),
												new StreamResult(new File(mConfigApp.getNIDReaderFolder()+"/SetNameBluetooth.xml")));
									}
								}
							}

						}else{
							unmatchedAddresses ++;
						}
					}
				}

				node = node.getNextSibling();
			}

			// No item matched, or the file has none yet: the address gets a new item.
			if(addressMatched == false){
				addToXML(name,addr);
			}
			// Reset so that the next CheckXML or getNickname call starts a fresh scan.
			addressMatched = false;	

		}  catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the full <name> text of the first item whose <address> child equals addr, or "" when
	 * there is no such item or the file cannot be read or parsed. onCreate calls it once per row,
	 * and each call parses the file again.
	 */
	private String getNickname(String addr) {

		FileInputStream fis = null;
		try {

			fis = new FileInputStream(mConfigApp.getNIDReaderFolder()+"/SetNameBluetooth.xml");		
			DocumentBuilder dBuilder =DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = dBuilder.parse(fis); 

			NodeList list = document.getElementsByTagName("item");
			Node node = list.item(0);

			while(node != null && addressMatched== false)
			{	
				NodeList childNodes = node.getChildNodes();
				for (int j = 0; j < childNodes.getLength() && addressMatched== false ; j++) {
					Node cNode = childNodes.item(j);
					if ("address".equals(cNode.getNodeName())) {
						if(cNode.getTextContent().compareTo(addr) == 0)
						{
							addressMatched = true;
							unmatchedAddresses = 0;
							for (int z = 0; z < childNodes.getLength(); z++) {                           
								Node cNode2 = childNodes.item(z);
								if ("name".equals(cNode2.getNodeName())) {
									// addressMatched is shared with CheckXML, so it is cleared before every
									// return.
									addressMatched = false;
									return cNode2.getTextContent();
								}
							}
						}else{
							unmatchedAddresses ++;
						}
					}
				}
				node = node.getNextSibling();
			}

			// Both this branch and the fall-through below return "" with addressMatched cleared;
			// unmatchedAddresses only records how many address children were compared without a
			// match.
			if(unmatchedAddresses > 0){
				addressMatched = false;
				return ""; 
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		addressMatched = false;
		return "";

	}

	/**
	 * Shared by every edit field and the current-reader panel, so only one rename dialog is open
	 * at a time; it is cleared by Ok and by cancel.
	 */
	boolean dialogShown = false;


}

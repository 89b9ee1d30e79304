package obroDex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import rd.AThaiID.R;

/**
 * The ten note headers, kept in SetHeader.xml as items addressed "1" to "10" (the structure
 * MainActivity.createHeaderXML seeds). The screen edits them; getHeader reads one and needs no
 * Context, so other classes call it on an instance made with new.
 */
public class HeaderSetting extends Activity {

	public static String[] defaultHeader = { "บันทึก 1", "บันทึก 2", "บันทึก 3", "บันทึก 4",
			"บันทึก 5", "บันทึก 6", "บันทึก 7", "บันทึก 8", "บันทึก 9", "บันทึก 10" };

	private static final int[] HEADER_ET = { R.id.header_et1, R.id.header_et2, R.id.header_et3,
			R.id.header_et4, R.id.header_et5, R.id.header_et6, R.id.header_et7, R.id.header_et8,
			R.id.header_et9, R.id.header_et10 };

	EditText header_et[] = new EditText[10];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.header_setting);
		for (int i = 0; i < 10; i++) {
			header_et[i] = findViewById(HEADER_ET[i]);
			header_et[i].setText(getHeader(String.valueOf(i + 1)));
		}
		Button button_save = findViewById(R.id.header_save);
		button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeToXML();
				finish();
			}
		});
	}

	private static File headerFile() {
		return new File(ConfigApp.getConfigApp().getNIDReaderFolder() + "/SetHeader.xml");
	}

	/** The name of the item whose address is key; "" when the file or the item is missing. */
	public String getHeader(String key) {
		try (FileInputStream fis = new FileInputStream(headerFile())) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
			NodeList list = document.getElementsByTagName("item");
			for (int i = 0; i < list.getLength(); i++) {
				Element item = (Element) list.item(i);
				if (key.equals(item.getAttribute("address"))) {
					NodeList names = item.getElementsByTagName("name");
					return names.getLength() > 0 ? names.item(0).getTextContent() : "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** Rewrites SetHeader.xml with the ten headers as they stand on the screen. */
	private void writeToXML() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element header = document.createElement("header");
			document.appendChild(header);
			for (int i = 0; i < 10; i++) {
				Element item = document.createElement("item");
				item.setAttribute("address", String.valueOf(i + 1));
				Element address = document.createElement("address");
				address.setTextContent(String.valueOf(i + 1));
				Element name = document.createElement("name");
				name.setTextContent(header_et[i].getText().toString());
				item.appendChild(address);
				item.appendChild(name);
				header.appendChild(item);
			}
			TransformerFactory.newInstance().newTransformer()
					.transform(new DOMSource(document), new StreamResult(headerFile()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

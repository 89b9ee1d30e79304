package obroDex;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoReadNIDUSB implements Runnable {

	public String Alert;
	Date ReadTime;
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
	public String mRawData = mDefaultRawData;
	public ConfigApp mConfigApp;
	public String app_ver;

	public String getNIDDataSaveCSV(String p_NIDFile) {
		String nid_true;
		// String.split drops trailing empty fields, so a record with empty tail fields can have
		// fewer than 27 entries and nid_data[26] throws. Fields are not trimmed here, unlike in
		// DataText.
		String[] nid_data = mRawData.split("#");

		// Read date and time
		String issue_date = "";
		String issue_time = "";

		issue_date = formatter.format(ReadTime);
		issue_time = formatterTime.format(ReadTime);

		String Count = Util.ReadTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt");
		// Alert
		String alertText;
		if (Alert != null && !Alert.equals("")) {
			String[] lines = Alert.split("\\n+");
			for (int i = 0; i < lines.length; i++) {
				// The first alert line must be at least two characters long, since its first two
				// characters are dropped. Blank lines vanish because the split is on runs of
				// newlines, and the lines are joined with no separator.
				if (i == 0)
					lines[i] = lines[i].substring(2, lines[i].length());
				else
					lines[i] = lines[i].replaceFirst("\\*", ";");
			}
			alertText = "";
			for (int i = 0; i < lines.length; i++)
				alertText += lines[i];
		} else
			alertText = "";

		// Field 26, split as 4-2-rest

		String issueFormat = "";
		{
			String issue = nid_data[26];
			// Field 26 must have at least 6 characters, or substring throws.
			issue = issue.substring(0, 4) + "-" + issue.substring(4, 6) + "-" + issue.substring(6);
			issueFormat = issue;
		}
		String issuer = nid_data[0];
		String n1 = nid_data[1];
		String n2 = nid_data[2];
		String n3 = nid_data[3];
		String n4 = nid_data[4];
		String n5 = nid_data[5];
		String n6 = nid_data[6];
		String n7 = nid_data[7];
		String n8 = nid_data[8];
		String n9 = "เลขที่ " + nid_data[9];
		String n10 = nid_data[10];
		String n11 = nid_data[11];
		String n12 = nid_data[12];
		String n13 = nid_data[13];
		String n14 = nid_data[14];
		String n15 = nid_data[15];
		String n16 = nid_data[16];
		String sex;
		nid_true = nid_data[17];
		// Any value other than "1", including "2" or garbage, gives the female text.
		sex = ((nid_true.compareTo("1") == 0) ? "ชาย" : "หญิง");
		String issue_d = nid_data[18].substring(0, 4);
		String issue_m = nid_data[18].substring(4, 6);
		String issue_y = nid_data[18].substring(6, 8);
		// Month "00" or "99" means unknown. It becomes 04 for years up to 2483, so the extra year
		// is not added, and 01 for later years. Day "00" or "99" becomes 01.
		if (issue_m.compareTo("00") == 0 || issue_m.compareTo("99") == 0) {
			int temp_issue_m = Integer.parseInt(issue_d);
			if (temp_issue_m <= 2483)
				issue_m = "04";
			else
				issue_m = "01";
		}
		if (issue_y.compareTo("99") == 0 || issue_y.compareTo("00") == 0)
			issue_y = "01";
		int temp = Integer.parseInt(issue_d) - 543;
		// The first four digits are a Buddhist Era year. Subtracting 543 gives the Gregorian year,
		// and for years up to 2483 the months January to March get one more year. For example,
		// 24800215 becomes 1938-02-15, while 25000215 becomes 1957-02-15.
		String tmp_date_to_send = String.valueOf((Integer.parseInt(issue_d) > 2483) ? temp : (Integer.parseInt(issue_m) < 4) ? temp + 1 : temp);
		tmp_date_to_send = tmp_date_to_send + "-" + issue_m + "-" + issue_y;
		issue_d = tmp_date_to_send;
		String issue_place = nid_data[19];
		String expire_date_d = nid_data[20].substring(0, 4);
		String expire_date_m = nid_data[20].substring(4, 6);
		String expire_date_y = nid_data[20].substring(6, 8);
		if (expire_date_m.compareTo("00") == 0 || expire_date_m.compareTo("99") == 0) {
			int temp_expire_date_m = Integer.parseInt(expire_date_d);
			if (temp_expire_date_m <= 2483)
				expire_date_m = "04";
			else
				expire_date_m = "01";
		}
		if (expire_date_y.compareTo("99") == 0 || expire_date_y.compareTo("00") == 0)
			expire_date_y = "01";
		int temp_expire_date = Integer.parseInt(expire_date_d) - 543;
		// This follows the same rule as the issue date, with "< 2484" standing for "<= 2483".
		tmp_date_to_send = String.valueOf((Integer.parseInt(expire_date_d) < 2484) ? ((Integer.parseInt(expire_date_m) < 4) ? temp_expire_date + 1 : temp_expire_date) : temp_expire_date);
		tmp_date_to_send = tmp_date_to_send + "-" + expire_date_m + "-" + expire_date_y;
		expire_date_d = tmp_date_to_send;

		String bday_d = nid_data[21].substring(0, 4);
		String bday_m = nid_data[21].substring(4, 6);
		String bday_y = nid_data[21].substring(6, 8);

		if (bday_m.compareTo("00") == 0 || bday_m.compareTo("99") == 0) {
			int temp_bday_m = Integer.parseInt(bday_d);
			if (temp_bday_m <= 2483)
				bday_m = "04";
			else
				bday_m = "01";
		}
		if (bday_y.compareTo("99") == 0 || bday_y.compareTo("00") == 0)
			bday_y = "01";

		int temp_bday = Integer.parseInt(bday_d) - 543;

		// This follows the same rule as the issue date. The field must hold at least 8 digits, or
		// substring throws.
		tmp_date_to_send = String.valueOf((Integer.parseInt(bday_d) < 2484) ? ((Integer.parseInt(bday_m) < 4) ? temp_bday + 1 : temp_bday) : temp_bday);
		tmp_date_to_send = tmp_date_to_send + "-" + bday_m + "-" + bday_y;
		bday_d = tmp_date_to_send;

		String image = "";

		String link = "";
		if (mConfigApp.getAutoSavePhoto() && mConfigApp.getPhoto() && !mConfigApp.getMinimize()
				&& mConfigApp.getrg_NIDName() != 4) {
			// Photo path: the last 9 characters of the file name are replaced by ".jpg"
			String fileName = p_NIDFile.substring(0, p_NIDFile.length() - 9) + ".jpg";
			String image_str[] = (fileName.split("/"));
			String imageName = fileName.split("/")[image_str.length - 1];
			image = fileName;

			if (mConfigApp.getrg_csv() == 0) {
				// The doubled quotes escape the quotes inside a quoted CSV field, so the cell
				// holds a spreadsheet hyperlink formula.
				link = "=hyperlink(\"\"" + fileName + "\"\",\"\"ดูรูปถ่าย\"\")";
			} else if (mConfigApp.getrg_csv() == 1) {
				link = "=hyperlink(\"\"D:\\AThaiID_CSV\\" + mConfigApp.AppName + "_Data" + "\\" + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
			} else if (mConfigApp.getrg_csv() == 2) {
				link = "=hyperlink(\"\"C:\\Documents and Settings\\All Users\\ThaiID\\" + mConfigApp.AppName + "_Data" + "\\" + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
			} else if (mConfigApp.getrg_csv() == 3) {
				link = "=hyperlink(\"\"C:\\Users\\Public\\ThaiID\\" + mConfigApp.AppName + "_Data" + "\\" + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
			} else if (mConfigApp.getrg_csv() == 4) {
				String rawURLFolder = mConfigApp.getPath_csv();
				if (rawURLFolder.compareTo("") == 0) {
					link = "=hyperlink(\"\"" + mConfigApp.AppName + "_Data" + "\\" + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else {
					if (rawURLFolder.endsWith("\\") || rawURLFolder.endsWith("/"))
						rawURLFolder = rawURLFolder.substring(0, rawURLFolder.length() - 1);
					int a = rawURLFolder.lastIndexOf("/");
					int b = rawURLFolder.lastIndexOf("\\");
					// Use the separator that appears last in the folder path
					String xslash = (a < 0 || b < 0) ? (b < 0 ? "/" : "\\") : (a > b ? "/" : "\\");
					link = "=hyperlink(\"\"" + rawURLFolder + xslash + mConfigApp.AppName + "_Data" + xslash + imageName + "\"\",\"\"ดูรูปถ่าย\"\")";
				}
			}
		}
		String appName = mConfigApp.getAppName() + " " + app_ver;
		String model = mConfigApp.getModel();
		String description = mConfigApp.getDescription();
		String extra_3 = mConfigApp.getExtra3();

		String outstr = "";
		if (mConfigApp.getExcel_Comp()) {
			// Tab character appended to non-empty model and description
			byte[] array = new byte[] { 9 };
			try {
				String t = new String(array, "UTF-8");
				// Writing the issuer as ="..." makes a spreadsheet keep it as text. If the
				// encoding lookup fails, outstr stays "".
				outstr = "\r\n\"" + issue_date + "\",\"" + issue_time + "\",\"" + Count + "\",\"ตรวจบัตร\",\"" + alertText + "\",\"" + issueFormat + "\",=\"" + issuer
						+ "\",\"" + n1 + "\",\"" + n2 + "\",\"" + n3 + "\",\"" + n4 + "\",\"" + n5 + "\",\"" + n6 + "\",\"" + n7
						+ "\",\"" + n8 + "\",\"" + n9 + "\",\"" + n10 + "\",\"" + n11 + "\",\"" + n12
						+ "\",\"" + n13 + "\",\"" + n14 + "\",\"" + n15 + "\",\"" + n16 + "\",\"" + sex
						+ "\",\"" + issue_d + "\",\"" + issue_place + "\",\"" + expire_date_d + "\",\"" + bday_d + "\",\"" + image
						+ "\",\"" + link + "\",\"" + appName + "\",\"" + ((model.compareTo("") != 0) ? (model + t) : model)
						+ "\",\"" + ((description.compareTo("") != 0) ? (description + t) : description)
						+ "\",\"" + extra_3 + "\",\"\"";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// Each row starts with \r\n so it can be appended after earlier content. Both branches
			// end with an empty last column.
			outstr = "\r\n\"" + issue_date + "\",\"" + issue_time + "\",\"" + Count + "\",\"ตรวจบัตร\",\"" + alertText + "\",\"" + issueFormat + "\",\"" + issuer + "\",\""
					+ n1 + "\",\"" + n2 + "\",\"" + n3 + "\",\"" + n4 + "\",\"" + n5 + "\",\""
					+ n6 + "\",\"" + n7 + "\",\"" + n8 + "\",\"" + n9 + "\",\"" + n10 + "\",\""
					+ n11 + "\",\"" + n12 + "\",\"" + n13 + "\",\"" + n14 + "\",\"" + n15 + "\",\""
					+ n16 + "\",\"" + sex + "\",\"" + issue_d + "\",\"" + issue_place + "\",\"" + expire_date_d + "\",\""
					+ bday_d + "\",\"" + image + "\",\"" + link + "\",\"" + appName + "\",\"" + model + "\",\"" + description
					+ "\",\"" + extra_3 + "\",\"\"";
		}
		return outstr;
	}

	/**
	 * Builds "label : value" lines from the parallel type and data arrays, which share indexes.
	 */
	private String DataText() {
		String dataText = "";
		String[] type;
		type = new String[26];

		type[0] = "เลขประจำตัวประชาชน";
		type[1] = "ชื่อตัวและชื่อสกุล";
		type[2] = "Name";
		type[3] = "ที่อยู่";
		type[4] = "เกิดวันที่";
		type[5] = "วันออกบัตร";
		type[6] = "วันบัตรหมดอายุ";
		type[7] = "เพศ";
		type[8] = "หน่วยงานที่ออกบัตร";
		type[9] = "วันเวลาที่อ่านบัตร/เก็บข้อมูล";
		type[10] = "โปรแกรม";
		type[11] = "ชื่อเครื่อง/จุดตรวจ/สาขา";
		type[12] = "อายุ";
		type[13] = "เลขหมายคำขอบัตรประจำตัวประชาชน";
		type[14] = "ชนิดเอกสาร";
		type[15] = "หมายเหตุ";
		type[16] = "บันทึก 1";
		type[17] = "บันทึก 2";
		type[18] = "บันทึก 3";
		type[19] = "บันทึก 4";
		type[20] = "บันทึก 5";
		type[21] = "บันทึก 6";
		type[22] = "บันทึก 7";
		type[23] = "บันทึก 8";
		type[24] = "บันทึก 9";
		type[25] = "บันทึก 10";

		String[] data;

		data = new String[type.length];
		data[0] = "ไม่มีข้อมูล";
		data[1] = "ไม่มีข้อมูล";
		data[2] = "ไม่มีข้อมูล";
		data[3] = "ไม่มีข้อมูล";
		data[4] = "ไม่มีข้อมูล";
		data[5] = "ไม่มีข้อมูล";
		data[6] = "ไม่มีข้อมูล";
		data[7] = "ไม่มีข้อมูล";
		data[8] = "ไม่มีข้อมูล";
		data[9] = "ไม่มีข้อมูล";
		data[10] = "ไม่มีข้อมูล";
		data[11] = "ไม่มีข้อมูล";
		data[12] = "ไม่มีข้อมูล";
		data[13] = "ไม่มีข้อมูล";
		data[14] = "ไม่มีข้อมูล";

		data[15] = "";
		data[16] = "";
		data[17] = "";
		data[18] = "";
		data[19] = "";
		data[20] = "";
		data[21] = "";
		data[22] = "";
		data[23] = "";
		data[24] = "";
		data[25] = "";

		String[] nid_data = mRawData.split("#");

		for (int i = 0; i < nid_data.length; i++) {
			nid_data[i] = nid_data[i].trim();
		}

		// After trimming, an empty or "unknown" card field returns the error text instead of the
		// summary.
		if (nid_data[0].compareTo("") == 0)
			return "บันทึกข้อมูลผิดพลาด";
		else {
			String card = nid_data[0];
			if (card.contains("unknown") || card.compareTo("") == 0)
				return "บันทึกข้อมูลผิดพลาด";

			// The card field must have at least 13 characters. For example, "1234567890123"
			// becomes "1 2345 67890 12 3", though these spaces are stripped again on output.
			data[0] = card.substring(0, 1) + " " +
					card.substring(1, 5) + " " +
					card.substring(5, 10) + " " +
					card.substring(10, 12) + " " +
					card.substring(12);

			// Thai name
			data[1] = "";
			for (int i = 1; i <= 4; i++) {
				if ((nid_data[i].length() > 0)) {
					if (i != 1)
						data[1] += " " + nid_data[i];
					else
						data[1] += nid_data[i];
				}
			}

			// English name
			data[2] = "";
			for (int i = 5; i <= 8; i++) {
				if ((nid_data[i].length() > 0)) {
					if (i != 5)
						data[2] += " " + nid_data[i];
					else
						data[2] += nid_data[i];
				}
			}

			// DoB
			data[4] = Util.BcToThaiFormat(nid_data[18].replace("-", ""));

			// Address
			data[3] = "";
			for (int i = 9; i <= 16; i++) {
				if ((nid_data[i].length() > 0)) {
					if (i != 9)
						data[3] += " " + nid_data[i];
					else
						data[3] += nid_data[i];
				}
			}

			nid_data[20] = nid_data[20].replace("-", "");
			// All zeros or all nines anywhere in the field yields the lifelong text.
			if (nid_data[20].contains("00000000") || nid_data[20].contains("99999999")) {
				data[5] = "ตลอดชีพ";
			} else {
				data[5] = Util.BcToThaiFormat(nid_data[20]);
			}

			nid_data[21] = nid_data[21].replace("-", "");
			if (nid_data[21].contains("00000000") || nid_data[21].contains("99999999")) {
				data[6] = "ตลอดชีพ";
			} else {
				data[6] = Util.BcToThaiFormat(nid_data[21]);
			}

			// A non-numeric sex field throws NumberFormatException here.
			Integer nid_true = Integer.parseInt(nid_data[17]);
			if (nid_true == 1)
				data[7] = "ชาย";
			else if (nid_true == 2)
				data[7] = "หญิง";
			else
				data[7] = "ไม่ทราบ";

			
			 if(nid_data.length >= 22) 
			 data[8] = nid_data[19];
			 
			data[9] = mConfigApp.getCreateTime();
			data[10] = mConfigApp.getAppName() + " " + mConfigApp.getAppver();
			data[11] = mConfigApp.getModel();

			data[13] = nid_data[26];

			data[14] = mConfigApp.getExtra3();

			data[15] = mConfigApp.getDescription();

			// data[12] is never set. Index 12 always takes its value from the config age instead.
			for (int i = 0; i < type.length; i++) {
				dataText += type[i];

				if (i == 0)
					dataText += " : " + data[i].replace(" ", "");
				else if (i == 12) {
					// This replaces the instance's mConfigApp, so later calls on this object use
					// the object returned here.
					mConfigApp = ConfigApp.getConfigApp();
					if (mConfigApp.getAge() != null && !mConfigApp.getAge().equals(""))
						dataText += " : " + mConfigApp.getAge();
					else
						dataText += " : ไม่มีข้อมูล";
				} else
					dataText += " : " + data[i];

				dataText += "\r\n";
			}
		}
		return dataText;
	}

}

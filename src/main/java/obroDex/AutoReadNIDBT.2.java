package obroDex;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats one card read held in mRawData as a '#'-separated record or as a quoted CSV row. Both
 * methods expect the same field layout, and ReadTime and mConfigApp must be set before either is
 * called.
 */
public class AutoReadNIDBT implements Runnable {
	public String Alert;
	Date ReadTime;
	private final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd");
	private final SimpleDateFormat formatterTime = new SimpleDateFormat(
			"HH:mm:ss");
	public String mRawData = "unknown########## ########## ##########";
	public ConfigApp mConfigApp;
	public String app_ver;
	/**
	 * mRawData must split into at least 27 fields. String.split drops trailing empty fields, so a
	 * record ending in empty fields throws ArrayIndexOutOfBoundsException at subStr[26].
	 */
	public String getNIDDataSaveFile(String sub_file){
		String rawdata = "";
		String[] subStr;
		subStr = mRawData.split("#");
		String today = formatter.format(ReadTime);
		String time = formatterTime.format(ReadTime);
		String readcount = Util.ReadTextFile(mConfigApp.getNIDReaderFolder()
				+ "/read.cnt");
		String alert = "";
		if (Alert != null && !Alert.equals("")) {
			// Runs of newlines count as one break. The first line loses its first two characters
			// and throws if it is shorter than two. Each later line has its first '*' turned into
			// ';', and the lines are joined with nothing between them.
			String[] sub_warning = Alert.split("\\n+");
			for (int i = 0; i < sub_warning.length; i++) {
				if (i == 0) {
					sub_warning[i] = sub_warning[i].substring(2,
							sub_warning[i].length());
				} else {
					sub_warning[i] = sub_warning[i].replaceFirst("\\*", ";");

				}
			}
			alert = "";
			for (int i = 0; i < sub_warning.length; i++) {
				alert += sub_warning[i];
			}
		} else {
			alert = "";
		}

		rawdata = today + "#" + time + "#" + readcount + "#"
				+ "ตรวจบัตร#" + alert + "#";
		{
			rawdata += subStr[26].substring(0, 4) + "-"
					+ subStr[26].substring(4, 6) + "-"
					+ subStr[26].substring(6);
			rawdata += "#" + subStr[0];
			rawdata += "#" + subStr[1];
			rawdata += "#" + subStr[2];
			rawdata += "#" + subStr[3];
			rawdata += "#" + subStr[4];
			rawdata += "#" + subStr[5];
			rawdata += "#" + subStr[6];

			rawdata += "#" + subStr[7];
			rawdata += "#" + subStr[8];
			rawdata += "#" + "เลขที่ " + subStr[9];
			rawdata += "#" + subStr[10];
			rawdata += "#" + subStr[11];
			rawdata += "#" + subStr[12];
			rawdata += "#" + subStr[13];
			rawdata += "#" + subStr[14];
			rawdata += "#" + subStr[15];
			rawdata += "#" + subStr[16];

			String gender = "";
			// Only the exact value "1" gets the first label. Any other value, an empty one
			// included, gets the second.
			if (subStr[17].compareTo("1") == 0) {
				gender = "ชาย";
			} else {
				gender = "หญิง";
			}

			// Buddhist-era yyyyMMdd to Gregorian yyyy-MM-dd; unknown month/day get defaults
			String yyyy = subStr[18].substring(0, 4);
			String MM = subStr[18].substring(4, 6);
			String dd = subStr[18].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			// Years up to 2483 with a month before 04 gain one extra year. Year 2480, month 02
			// gives 2480 - 543 + 1 = 1938, while year 2500, month 03 gives 1957. A month of 00 or
			// 99 in those years is set to 04, so it takes no extra year.
			int thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) <= 2483) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}

			rawdata += "#" + gender;
			rawdata += "#" + thai_yyyy + "-" + MM + "-" + dd;

			rawdata += "#" + subStr[19];
			yyyy = subStr[20].substring(0, 4);
			MM = subStr[20].substring(4, 6);
			dd = subStr[20].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			// < 2484 is the same test as the <= 2483 used for the first date field.
			if (Integer.parseInt(yyyy) < 2484) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}
			rawdata += "#" + thai_yyyy + "-" + MM + "-" + dd;

			yyyy = subStr[21].substring(0, 4);
			MM = subStr[21].substring(4, 6);
			dd = subStr[21].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) < 2484) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}
			rawdata += "#" + thai_yyyy + "-" + MM + "-" + dd;
			if (mConfigApp.getAutoSavePhoto() && mConfigApp.getPhoto()
					&& !mConfigApp.getMinimize()
					&& mConfigApp.getrg_NIDName() != 4) {
				// Replaces the last 9 characters with ".jpg", so "out/card_data.txt" becomes
				// "out/card.jpg". Throws if sub_file is shorter than 9 characters.
				sub_file = sub_file.substring(0, sub_file.length() - 9)
						+ ".jpg";
				String photo_name = "";
				String slash = "/";

				// Only '/' is treated as a separator here, so a path with only backslashes is kept
				// whole as the name.
				String[] sub_file2 = sub_file.split(slash);
				photo_name = sub_file2[sub_file2.length - 1];
				// ==============Photo
				if (mConfigApp.getrg_csv() == 0) {
					rawdata += "#" + sub_file;
					// Quotes are doubled so that a CSV reader unescapes them to
					// =hyperlink("path","label"). The '#' record carries the same doubled form.
					rawdata += "#" + "=hyperlink(\"\"" + sub_file + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else if (mConfigApp.getrg_csv() == 1) {
					photo_name = "D:\\AThaiID_CSV\\" + mConfigApp.AppName
							+ "_Data\\" + photo_name;
					rawdata += "#" + sub_file;
					rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else if (mConfigApp.getrg_csv() == 2) {
					photo_name = "C:\\Documents and Settings\\All Users\\ThaiID"
							+ "\\" + mConfigApp.AppName + "_Data\\" + photo_name;
					rawdata += "#" + sub_file;
					rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else if (mConfigApp.getrg_csv() == 3) {
					photo_name = "C:\\Users\\Public\\ThaiID" + "\\"
							+ mConfigApp.AppName + "_Data\\" + photo_name;
					rawdata += "#" + sub_file;
					rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
				} else if (mConfigApp.getrg_csv() == 4) {
					String path_csv = mConfigApp.getPath_csv();
					if (path_csv.compareTo("") != 0) {
						// One trailing separator is trimmed so that the joined path does not
						// repeat it.
						if (path_csv.endsWith("\\")
								|| path_csv.endsWith("/")) {
							path_csv = path_csv.substring(0,
									path_csv.length() - 1);
						}
						// Uses whichever separator occurs last in path_csv, and '/' when there is
						// none. For example, "D:\out/x" gives "/" and "D:/out\x" gives "\".
						int slash1 = path_csv.lastIndexOf("/");
						int slash2 = path_csv.lastIndexOf("\\");
						if (slash1 >= 0 && slash2 >= 0) {
							if (slash1 <= slash2) {
								slash = "\\";
							} else {
								slash = "/";
							}
						} else if (slash2 >= 0) {
							slash = "\\";
						} else {
							slash = "/";
						}
						photo_name = path_csv + slash + mConfigApp.AppName + "_Data"
								+ slash + photo_name;

						rawdata += "#" + sub_file;
						rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
					} else {
						photo_name = mConfigApp.AppName + "_Data" + "\\"
								+ photo_name;
						rawdata += "#" + sub_file;
						rawdata += "#" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")";
					}

				} else {
					// Every branch, including the no-photo case, emits exactly two fields so that
					// the later columns keep their positions.
					rawdata += "#" + sub_file;
					rawdata += "#";
				}
			} else {
				rawdata += "#";
				rawdata += "#";
			}
			String version = mConfigApp.getAppName() + " " + app_ver;
			rawdata += "#" + version;
			rawdata += "#" + mConfigApp.getModel();
			rawdata += "#" + mConfigApp.getDescription();
			rawdata += "#" + mConfigApp.getExtra3();
			// Pads the record with eleven empty trailing fields.
			rawdata += "###########";
		}

		return rawdata;

	}
	public String getNIDDataSaveCSV(String sub_file) {
		String csv = "";
		String rawdata = "";
		String[] subStr;
		subStr = mRawData.split("#");
		String today = formatter.format(ReadTime);
		String time = formatterTime.format(ReadTime);
		String readcount = Util.ReadTextFile(mConfigApp.getNIDReaderFolder()
				+ "/read.cnt");
		String alert = "";
		if (Alert != null && !Alert.equals("")) {
			String[] sub_warning = Alert.split("\\n+");
			for (int i = 0; i < sub_warning.length; i++) {
				if (i == 0) {
					sub_warning[i] = sub_warning[i].substring(2,
							sub_warning[i].length());
				} else {
					sub_warning[i] = sub_warning[i].replaceFirst("\\*", ";");

				}
			}
			alert = "";
			for (int i = 0; i < sub_warning.length; i++) {
				alert += sub_warning[i];
			}
		} else {
			alert = "";
		}

		rawdata = "\"" + today + "\"" + ",\"" + time + "\"" + ",\""+ readcount + "\"" + ","
				+ "\"ตรวจบัตร\"" + ",\"" + alert + "\"" + ",";
		{
			rawdata += "\"" + subStr[26].substring(0, 4) + "-"
					+ subStr[26].substring(4, 6) + "-"
					+ subStr[26].substring(6) + "\"";
			// Excel mode keeps the first field as text with ="..."
			rawdata += "," + (mConfigApp.getExcel_Comp() ? "=" : "") + "\"" + subStr[0] + "\"";
			rawdata += "," + "\"" + subStr[1] + "\"";
			rawdata += "," + "\"" + subStr[2] + "\"";
			rawdata += "," + "\"" + subStr[3] + "\"";
			rawdata += "," + "\"" + subStr[4] + "\"";
			rawdata += "," + "\"" + subStr[5] + "\"";
			rawdata += "," + "\"" + subStr[6] + "\"";

			rawdata += "," + "\"" + subStr[7] + "\"";
			rawdata += "," + "\"" + subStr[8] + "\"";
			rawdata += "," + "\"" + "เลขที่ " + subStr[9] + "\"";
			rawdata += "," + "\"" + subStr[10] + "\"";
			rawdata += "," + "\"" + subStr[11] + "\"";
			rawdata += "," + "\"" + subStr[12] + "\"";
			rawdata += "," + "\"" + subStr[13] + "\"";
			rawdata += "," + "\"" + subStr[14] + "\"";
			rawdata += "," + "\"" + subStr[15] + "\"";
			rawdata += "," + "\"" + subStr[16] + "\"";

			String gender = "";
			if (subStr[17].compareTo("1") == 0) {
				gender = "ชาย";
			} else {
				gender = "หญิง";
			}

			// Buddhist-era yyyyMMdd to Gregorian yyyy-MM-dd; unknown month/day get defaults
			String yyyy = subStr[18].substring(0, 4);
			String MM = subStr[18].substring(4, 6);
			String dd = subStr[18].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			int thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) <= 2483) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}

			rawdata += "," + "\"" + gender + "\"";
			rawdata += ",\"" + thai_yyyy + "-" + MM + "-" + dd + "\"";

			rawdata += ",\"" + subStr[19] + "\"";
			yyyy = subStr[20].substring(0, 4);
			MM = subStr[20].substring(4, 6);
			dd = subStr[20].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) < 2484) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}
			rawdata += ",\"" + thai_yyyy + "-" + MM + "-" + dd+ "\"";

			yyyy = subStr[21].substring(0, 4);
			MM = subStr[21].substring(4, 6);
			dd = subStr[21].substring(6, 8);
			if (MM.compareTo("00") == 0 || MM.compareTo("99") == 0) {
				if (Integer.parseInt(yyyy) <= 2483) {
					MM = "04";
				} else {
					MM = "01";
				}
			}
			if (dd.compareTo("99") == 0 || dd.compareTo("00") == 0) {
				dd = "01";
			}
			thai_yyyy = Integer.parseInt(yyyy);
			thai_yyyy -= 543;
			if (Integer.parseInt(yyyy) < 2484) {
				if (Integer.parseInt(MM) < 4) {
					thai_yyyy += 1;
				}
			}
			rawdata += ",\"" + thai_yyyy + "-" + MM + "-" + dd+ "\"";
			String photo_name;
			if (mConfigApp.getAutoSavePhoto() && mConfigApp.getPhoto()
					&& !mConfigApp.getMinimize()
					&& mConfigApp.getrg_NIDName() != 4) {
				// Same 9-character trim as in the '#' record. It throws on a sub_file shorter than
				// 9 characters.
				sub_file = sub_file.substring(0, sub_file.length() - 9)
						+ ".jpg";
				photo_name = "";
				String slash = "/";

				String[] sub_file2 = sub_file.split(slash);
				photo_name = sub_file2[sub_file2.length - 1];
				// ==============Photo
				if (mConfigApp.getrg_csv() == 0) {
					// In this mode the link points at the full saved path rather than at the bare
					// file name.
					photo_name=sub_file;
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "=hyperlink(\"\"" + photo_name+ "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
				} else if (mConfigApp.getrg_csv() == 1) {
					photo_name = "D:\\AThaiID_CSV\\" + mConfigApp.AppName
							+ "_Data\\" + photo_name;
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
				} else if (mConfigApp.getrg_csv() == 2) {
					photo_name = "C:\\Documents and Settings\\All Users\\ThaiID"
							+ "\\" + mConfigApp.AppName + "_Data\\" + photo_name;
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
				} else if (mConfigApp.getrg_csv() == 3) {
					photo_name = "C:\\Users\\Public\\ThaiID" + "\\"
							+ mConfigApp.AppName + "_Data\\" + photo_name;
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
				} else if (mConfigApp.getrg_csv() == 4) {
					String path_csv = mConfigApp.getPath_csv();
					if (path_csv.compareTo("") != 0) {
						if (path_csv.endsWith("\\")
								|| path_csv.endsWith("/")) {
							path_csv = path_csv.substring(0,
									path_csv.length() - 1);
						}
						int slash1 = path_csv.lastIndexOf("/");
						int slash2 = path_csv.lastIndexOf("\\");
						if (slash1 >= 0 && slash2 >= 0) {
							if (slash1 <= slash2) {
								slash = "\\";
							} else {
								slash = "/";
							}
						} else if (slash2 >= 0) {
							slash = "\\";
						} else {
							slash = "/";
						}
						photo_name = path_csv + slash + mConfigApp.AppName + "_Data"
								+ slash + photo_name;

						rawdata += ",\"" + sub_file + "\"";
						rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
					} else {
						photo_name = mConfigApp.AppName + "_Data" + "\\"
								+ photo_name;
						rawdata += ",\"" + sub_file + "\"";
						rawdata += ",\"" + "=hyperlink(\"\"" + photo_name + "\"\",\"\"ดูรูปถ่าย\"\")" + "\"";
					}

				} else {
					rawdata += ",\"" + sub_file + "\"";
					rawdata += ",\"" + "\"";
				}
			} else {
				photo_name="";
				rawdata += ",\"" + "\"";
				rawdata += ",\"" + "\"";
			}
			String version = mConfigApp.getAppName() + " " + app_ver;
			String Model = mConfigApp.getModel();
			String Description = mConfigApp.getDescription();
			String Barcode = mConfigApp.getExtra3();

			if(mConfigApp.getExcel_Comp()){
				// Byte 9 decodes to a tab character, which is appended only to a non-empty Model
				// or Description.
				byte[] b = new byte[] { 9 };
				String bString;
				try {
					// UTF-8 is always supported by the Java platform, so the catch path is not
					// taken in practice. If it were, csv would stay empty and the method would
					// return no row.
					bString = new String(b, "UTF-8");
					rawdata += ",\"" + version + "\"";
					if(Model.compareTo("")!=0){
						Model+=bString;
					}
					rawdata += ",\"" + Model + "\"";
					if(Description.compareTo("")!=0){
						Description+=bString;
					}
					rawdata += ",\"" + Description + "\"";
					rawdata += ",\"" + Barcode + "\"";
					rawdata += "," + "\"" + "\"";
					// The row starts with CRLF rather than ending with it, so each call's output
					// begins a new line after the previous content.
					csv="\r\n"+rawdata;
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}else{
				rawdata += ",\"" + version + "\"";
				rawdata += "," + "\"" + Model + "\"";
				rawdata += ","  + "\"" + Description + "\"";
				rawdata += ","  + "\"" + Barcode + "\"";
				rawdata += ","  + "\"" + "\"";
				csv="\r\n"+rawdata;
			}

		}
		return csv;

	}
}

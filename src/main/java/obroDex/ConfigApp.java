/*
 * Holds the app's settings in one lazily built object and builds file paths under the external
 * storage folders. Persisted settings live in the inner Config object. RefreshConfig loads it from
 * NIDReader.cfg as JSON through Gson, first adding any keys the file lacks from the built-in
 * default JSON, and saveConfig writes it back. The other fields, such as reader name, test values
 * and raw card text, live only in memory, because saveConfig serializes mConfig alone.
 * getConfigApp runs folder setup, load, save and reload in that order, and every getter or setter
 * that goes through mConfig needs that load to have produced a Config.
 */
package obroDex;

import android.os.Environment;

import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class ConfigApp {

    /**
     * Absolute folder paths, each set by initConfig from the external storage root plus a relative
     * path. They stay null until initConfig has run, and getTemplate, getHelp, getDLJPath and the
     * config file name all start from mNIDReaderFolder.
     */
    String mNIDReaderFolder;
    String mNIDReaderAppFolder;
    String mNIDSaveDataFolder;
    /**
     * Persisted settings, replaced by each successful RefreshConfig and serialized by saveConfig.
     * The field stays null until a refresh succeeds, and the Config-backed getters and setters
     * throw NullPointerException while it is null.
     */
    Config mConfig;

    /**
     * These fields and the flags below are memory-only: saveConfig writes mConfig alone, so they
     * start at their Java defaults or initializers each time the object is built and change only
     * through their setters.
     */
    String ReaderName;
    String USBName;
    String Age;
    String testAge,testExpire,testNow;
    String CreateTime;
    String Appver;

    boolean ShowCard;
    boolean Minimize;
    boolean Last_set_GetPhoto;

    Date CreateDLJDate;


    boolean bluetooth = false;
    boolean USB = false;
    int ReaderMain = 0;


    /**
     * Sample record returned by getDummy: one string whose fields are split by '#', with Thai and
     * English name parts, address parts and several digit fields. The '#' separators mark the
     * field boundaries, so each value's position in the string matters.
     */
    String DummyData = "1234567890123#นาย#ตัวอย่าง#นามรอง#สาธิตสกุล"+
            "#Mr.#Sample#MiddleName#Satitsakul#1/11#หมู่ที่ 1#ตรอกปฐม#ซอยสุขุมวิท 1#ถนนสุขุมวิท#แขวงคลองเตยเหนือ#เขตพระโขนง#กรุงเทพมหานคร"+
            "#1#25080330#ท้องถิ่นเขตพระโขนง/กรุงเทพมหานคร#25501231#25560329#001#12345678912/12312345#1234567891234#01#"+
            "12345678901234";

    /**
     * Same '#'-separated layout as DummyData, with different values in some fields.
     */
    String TestData = "1234567890121#นาย#กรุงเทพมหานคร#อมรรัตนโกสินทร์#มหินทรายุธยา"+
            "#Mr.#Sample#MiddleName#Satitsakul#1/11#หมู่ที่ 1#ตรอกปฐม#ซอยสุขุมวิท 1#ถนนสุขุมวิท#แขวงคลองเตยเหนือ#เขตพระโขนง#นนทบุรี"+
            "#1#25490619#ท้องถิ่นเขตพระโขนง/กรุงเทพมหานคร#25501231#25571231#001#12345678912/12312345#1234567891234#01#"+
            "12345678912345";



    /**
     * mNIDReader and mNIDSaveData are built from this value in their initializers, which Java runs
     * in text order, so it has to stay declared above them.
     */
    public String AppName = "AThaiID";
    /**
     * Relative to the external storage root. The leading slash is needed because initConfig appends
     * these to the storage path as plain strings.
     */
    String mNIDReader = "/" + AppName + "/System";
    /**
     * Relative save-data folder. initConfig turns it into mNIDSaveDataFolder and creates it.
     */
    String mNIDSaveData = "/" + AppName + "/AThaiID_Data" ;
    String URL = "https://docs.google.com/uc?export=download&id=YOUR_FILE_ID";
    /**
     * Starts with a slash, like Help and Template, because getDLJPath, getHelp and getTemplate
     * join these names to mNIDReaderFolder by plain concatenation. For a storage root R,
     * getDLJPath gives R/AThaiID/System/rdnidlib.dla.
     */
    String DLJName = "/rdnidlib.dla";
    String TailDLJ = ",MA";
    String Help = "/AThaiIDManual.pdf";

    /**
     * Lies in a Template subfolder of the System folder; nothing in this class creates that
     * subfolder.
     */
    String Template = "/Template/nid_2b_rl_bb_rc.pngx";

    /**
     * Header row for the CSV output: every column name is wrapped in double quotes, names are
     * separated by commas, and no line ending is included.
     */
    String HeadCSV = "\"วันที่บันทึก\",\"เวลาบันทึก\",\"ลำดับที่\",\"วัตถุประสงค์\",\"คำเตือน\",\"เลขหมายคำขอ\",\"เลขประจำตัวประชาชน\",\"คำนำหน้าชื่อ\",\"ชื่อ\",\"ชื่อรอง\",\"นามสกุล\"," +
                    "\"Title\",\"Name\",\"Middle Name\",\"Surname\"," +
                    "\"เลขที่\",\"หมู่ที่\",\"ตรอก\",\"ซอย\",\"ถนน\",\"ตำบล/แขวง\",\"อำเภอ/เขต\",\"จังหวัด\",\"เพศ\",\"วันเกิด\",\"หน่วยงานที่ออกบัตร\"," +
                    "\"วันออกบัตร\",\"วันบัตรหมดอายุ\",\"ชื่อแฟ้มรูปถ่าย\",\"Link รูปถ่าย\",\"ชื่อโปรแกรม\",\"ชื่อเครื่อง/จุดตรวจ/สาขา\",\"หมายเหตุ\",\"ชนิดเอกสาร\",\"เลขที่เอกสาร\"," +
                    "\"บันทึก 1\",\"บันทึก 2\",\"บันทึก 3\",\"บันทึก 4\",\"บันทึก 5\",\"บันทึก 6\",\"บันทึก 7\",\"บันทึก 8\",\"บันทึก 9\",\"บันทึก 10\"";


    /**
     * Private, so getConfigApp is the only way to obtain an instance; all setup is left to
     * getConfigApp.
     */
    private ConfigApp() {}

    /**
     * Lazily builds the single instance. Folders must exist before the config file is read or
     * written, so initConfig runs first. The first refresh loads the file or the defaults and fills
     * in missing keys. The save writes that merged result back, and the second refresh reloads
     * what was just written. Later calls return the same object without touching the file.
     */
    public static ConfigApp getConfigApp()
    {
        if (_this == null)
        {
            _this = new ConfigApp();
            _this.initConfig();
            _this.RefreshConfig();

            // If the first refresh threw and left mConfig null, Gson writes the text null here.
            // The second refresh then finds "null" in the file and loads the defaults instead, so
            // mConfig ends non-null as long as that pass succeeds.
            _this.saveConfig();

            _this.RefreshConfig();
        }
        return _this;
    }

    /**
     * The single instance, set on the first getConfigApp call and never cleared in this class.
     */
    static ConfigApp _this;

    /**
     * Resolves path against the external storage root and creates any missing parent folders with
     * mkdirs. Returns true when something already exists at that path (a plain file counts too) or
     * mkdirs succeeds, and false only when mkdirs fails.
     */
    static boolean createDirIfNotExists(String path) {
        boolean ret = true;

        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Must run before RefreshConfig and saveConfig, because both build the config file path from
     * mNIDReaderFolder. Only the System and data folders are requested; mNIDReaderAppFolder is
     * their common parent, so mkdirs creates it along the way.
     */
    private void initConfig()
    {
        // The File from getExternalStorageDirectory becomes its path text through string
        // concatenation, so a root R gives R/AThaiID/System.
        mNIDReaderFolder =  Environment.getExternalStorageDirectory() + mNIDReader;
        createDirIfNotExists(mNIDReader);

        mNIDReaderAppFolder  = Environment.getExternalStorageDirectory() + "/" + AppName;

        mNIDSaveDataFolder =  Environment.getExternalStorageDirectory() + mNIDSaveData;
        createDirIfNotExists(mNIDSaveData);
    }

    public String getAppName() {
        return AppName;
    }

    public String getURLDLJ() {
        return URL;
    }

    public String getTemplate() {
        return mNIDReaderFolder + Template;
    }

    public String getHelp() {
        return mNIDReaderFolder + Help;
    }

    public String getDLJPath() {
        return mNIDReaderFolder + DLJName;
    }

    public String getTailDLJ() {
        return TailDLJ;
    }

    public String getHeadCSV() {
        return HeadCSV;
    }

    public String getDummy() {
        return DummyData;
    }

    public String getTestData() {
        return TestData;
    }

    public String getNIDReaderFolder() {
        return mNIDReaderFolder;
    }

    public String getSaveDataFolder() {
        return mNIDSaveDataFolder;
    }

    public String getmNIDReaderAppFolder() { return mNIDReaderAppFolder; }

    /**
     * The setters and getters from here down to getCreateTime, and the ShowCard to ReaderMain
     * pairs after them, touch only memory-only fields and pass values through unchanged, with no
     * checks.
     */
    public void setReaderName(String readername) {
        ReaderName =  readername;
    }
    public String getReaderName() { return ReaderName; }

    public void setUSBName(String USBname) {
        USBName =  USBname;
    }
    public String getUSBName() { return USBName; }

    public void setCreateDLJDate(Date newDate) {
        CreateDLJDate = newDate;
    }
    public Date getCreateDLJDate() { return CreateDLJDate; }

    public void settestAge(String testA) {
        testAge = testA;
    }
    public String gettestAge() { return testAge; }

    public void settestExpire(String testE) {
        testExpire = testE;
    }
    public String gettestExpire() { return testExpire; }

    public void settestnow(String testN) {
        testNow = testN;
    }
    public String gettestnow() { return testNow; }

    public void setAge(String age) {
        Age = age;
    }

    /**
     * RawData and ExtraData are memory-only as well; each set replaces the previous value.
     */
    String RawData;
    public String getRawData() { return RawData;}

    public void setRawData(String rawData){
        RawData = rawData;
    }

    String ExtraData;
    public String getExtraData() { return ExtraData;}

    public void setExtraData(String extraData){
        ExtraData = extraData;
    }

    public String getAge() { return Age;}

    public void setAppver(String appv) {
        Appver =  appv;
    }
    public String getAppver() { return Appver; }

    public void setCreateTime(String createTime) {
        CreateTime =  createTime;
    }
    public String getCreateTime() { return CreateTime; }

    public void setShowCard(boolean value) {
        ShowCard =  value;
    }
    public boolean  getShowCard() { return ShowCard; }

    public void setMinimize(boolean value) {
        Minimize =  value;
    }
    public boolean  getMinimize() { return Minimize; }

    public void setBluetooth(boolean value) {
        bluetooth =  value;
    }
    public boolean  getBluetooth() { return bluetooth; }

    public void setUSB(boolean value) {
        USB =  value;
    }
    public boolean  getUSB() { return USB; }

    public void setReaderMain(int value) {
        ReaderMain =  value;
    }
    public int  getReaderMain() { return ReaderMain; }

    /**
     * Persisted settings. Gson maps JSON keys to these field names, and RefreshConfig looks fields
     * up by key with getField, which sees only public fields. So every field must stay public and
     * keep exactly the name of its key in mDefaultconfig. The initializers match the values in the
     * default JSON.
     */
    private class Config {
        public boolean AutoSaveCard = true;
        public boolean AutoSaveData = true;
        public boolean AutoSaveCSV = true;
        public boolean AutoSaveText = true;
        public boolean AutoSavePhoto = true;
        public boolean AutoSaveLastOnly = true;


        public boolean ONBluetooth = true;
        public boolean OffBluetooth = false;
        public boolean Photo = true;
        public boolean Sound = true;

        public boolean AlertAge1 = false;
        public boolean AlertAge2 = false;
        public boolean AlertAge3 = false;
        public boolean AlertAge4 = false;
        public boolean AlertAge5 = false;

        public boolean Alert1 = false;
        public boolean Alert2 = false;
        public boolean Alert3 = false;
        public boolean Alert4 = false;
        public boolean Alert5 = false;
        public boolean Alert6 = false;
        public boolean Alert7 = false;
        public boolean Alert8 = false;
        public boolean Alert9 = false;
        public boolean Alert10 = false; // In Address
        public boolean Alert11 = false; //Out Address
        public boolean Alert12 = false;
        public boolean Alert13 = false;
        public boolean Alert14 = false;
        public boolean Alarmall = false;

        public boolean Excel_Comp = true;

        public  boolean Livelong = false;
        public boolean AutoAddMore = false;
        public boolean fixAge = false;
        public boolean fixExpire = false;

        public  String lessAge = "";
        public  String elessAge = "";
        public  String equalAge = "";
        public String moreAge = "";
        public String emoreAge = "";
        public String beforeDate = "";
        public String ebeforeDate = "";
        public String equal = "";
        public String eafter = "";
        public String bexpire = "";
        public String after = "";
        public String AddressIN = "";
        public String AddressOUT = "";
        public String First_PID = "";
        public String Sex = "";
        public String Path_csv = "";

        /**
         * Upper-case NULL does not trip RefreshConfig's case-sensitive check for the text null, so
         * these values survive a reload.
         */
        public String RegisterCode = "NULL";
        public String RegisterDescription = "NULL";

        public String Model = "";
        public String CustomModel = "";
        public String Description = "";
        public String Extra3 = "บัตรประจำตัวประชาชน";
        /**
         * A String that holds a digit. The default JSON writes 4 without quotes, and Gson reads a
         * JSON number into a String field as its text, so both forms load as "4".
         */
        public String totalAdd = "4";
        public String Currentdevice = "NULL";
        public String sAge = "";
        public String sExpire = "";


        /**
         * Plain ints stored and returned as is. RefreshConfig's int fill-ins use the same numbers
         * as these initializers: 0, 3, 1, 2, 2 and 0.
         */
        public int rg_bt = 0;
        public int rg_display = 3;
        public int rg_csv = 1;
        public int rg_NIDName = 2;
        public int rg_connectType = 2;
        public int rg_Checkpoint = 0;
    }

    /**
     * Built-in default JSON, which also serves as the list of expected keys. RefreshConfig pulls
     * key names from it with regexes, so each entry must stay in the form "key":value, with
     * entries separated by commas. A key added here needs a public Config field of the same name;
     * otherwise getField throws whenever a saved file lacks that key, and the whole refresh is
     * abandoned.
     */
    String mDefaultconfig = "{  \"AutoSaveCard\":true, \"AutoSaveData\":true, \"AutoSaveCSV\":true," +
                                " \"AutoSaveText\":true, \"AutoSavePhoto\":true, \"AutoSaveLastOnly\":true," +
                                " \"ONBluetooth\":true, \"OffBluetooth\":false, \"Photo\":true, \"Sound\":true," +
                                " \"AlertAge1\":false, \"lessAge\":\"\", " +
                                "\"AlertAge2\":false, \"elessAge\":\"\", " +
                                "\"AlertAge3\":false, \"equalAge\":\"\", " +
                                "\"AlertAge4\":false, \"moreAge\":\"\", " +
                                "\"AlertAge5\":false, \"emoreAge\":\"\", " +
                                "\"Alert1\":false, \"beforeDate\":\"\", " +
                                "\"Alert2\":false, \"ebeforeDate\":\"\", " +
                                "\"Alert3\":false, \"equal\":\"\", " +
                                "\"Alert4\":false, \"eafter\":\"\", " +
                                "\"Alert5\":false, \"after\":\"\", " +
                                "\"Alert6\":false, " +
                                "\"Alert7\":false, \"bexpire\":\"\", " +
                                "\"Alert8\":false, " +
                                "\"Alert9\":false, " +
                                "\"Alert10\":false, \"AddressIN\":\"\", " +
                                "\"Alert11\":false, \"AddressOUT\":\"\", " +
                                "\"Alert12\":false, \"First_PID\":\"\", " +
                                "\"Alert13\":false, \"Sex\":\"\", " +
                                "\"Alert14\":false, " +
                                "\"Alarmall\":false, \"Path_csv\":\"\", " +
                                "\"RegisterCode\":\"NULL\", " +
                                "\"RegisterDescription\":\"NULL\", " +
                                "\"Currentdevice\":\"NULL\", " +
                                "\"Model\":\"\", " +
                                "\"CustomModel\":\"\", " +
                                "\"Description\":\"\", " +
                                "\"Extra3\":\"บัตรประจำตัวประชาชน\", " +
                                "\"totalAdd\":4, " +
                                "\"Excel_Comp\":true, " +
                                "\"rg_bt\":0, " +
                                "\"rg_display\":3, " +
                                "\"rg_csv\":1, " +
                                "\"rg_connectType\":2, " +
                                "\"Livelong\":false, " +
                                "\"AutoAddMore\":false, " +
                                "\"rg_Checkpoint\":0, " +
                                "\"fixAge\":false, " +
                                "\"sAge\":\"\", " +
                                "\"fixExpire\":false, " +
                                "\"sExpire\":\"\"," +
                                " \"rg_NIDName\":2" +
                                " }";

    /**
     * Reads the config file, falls back to the defaults, appends any missing keys, then parses the
     * text into a new Config with Gson. Every exception is caught and printed, leaving mConfig as
     * it was (null on the very first call).
     */
    public void RefreshConfig()
    {
        // Joins the folder and the bare file name with "/", giving R/AThaiID/System/NIDReader.cfg
        // for a storage root R.
        String filename = getNIDReaderFolder() + "/" + getConfigFileName();
        try
        {
            String output = Util.ReadTextFile(filename);
            // Whole-text check. An empty file, or the text null that saveConfig writes for a null
            // mConfig, switches to the defaults. contains is case-sensitive and matches anywhere,
            // so a saved value holding lower-case null also replaces every saved setting with the
            // defaults.
            if((output.isEmpty() == true) || (output.contains("null")==true))
            {
                output = mDefaultconfig;
            }

            // reduce both configs to their sorted key names
            String goodconfig = output.replace("{","");
            goodconfig = goodconfig.replace("}","");
            // The first regex replaces each ":value," with ",", taking a quoted value or anything
            // up to the next comma. The last pair has no trailing comma, so the second regex drops
            // its value. For { "A":true, "B":"x" }: removing the braces gives  "A":true, "B":"x" ;
            // the regexes give  "A", "B"; removing quotes and spaces gives A,B; the split gives
            // [A, B].
            goodconfig = goodconfig.replaceAll(":((\".*?\")|(.*?)),", ",");
            goodconfig = goodconfig.replaceAll(":.*","");
            goodconfig = goodconfig.replace("\"","");
            goodconfig = goodconfig.replace(" ","");
            // Key names of the loaded text, whether that is the file or the defaults.
            String[] configs = goodconfig.split(",");

            goodconfig = mDefaultconfig.replace("{","");
            goodconfig = goodconfig.replace("}","");
            goodconfig = goodconfig.replaceAll(":((\".*?\")|(.*?)),", ",");
            goodconfig = goodconfig.replaceAll(":.*","");
            goodconfig = goodconfig.replace("\"","");
            goodconfig = goodconfig.replace(" ","");
            // Key names of mDefaultconfig, produced by the same steps as above.
            String[] defconfigs = goodconfig.split(",");

            Arrays.sort(configs);
            Arrays.sort(defconfigs);
            // One slot more than the defaults can ever fill, so a null always follows the last
            // collected key and stops the while loop below. When no key is collected, the loop
            // stops at once.
            String[] missing = new String[defconfigs.length + 1];
            int countmiss = 0;

            // append keys missing from the saved config with their default values
            if(configs.length != defconfigs.length)
            {
                // Only the key counts are compared. Equal counts skip the merge entirely. More
                // saved keys than defaults discards the saved text for the defaults, and missing
                // stays empty. Fewer saved keys collects every default key that is absent from the
                // saved set: a file lacking fixAge and sExpire yields missing = [fixAge, sExpire],
                // in sorted order.
                if(defconfigs.length > configs.length)
                {
                    for (String newline : defconfigs) {
                        boolean Similar = false;
                        for (String match : configs) {
                            if (match.compareTo(newline) == 0)
                                Similar = true;
                        }

                        if (Similar == false) {
                            missing[countmiss] = newline;
                            countmiss++;
                        }
                    }
                }
                else
                {
                    output = mDefaultconfig;
                }

                int i = 0;
                // Walks the collected keys until the null slot. The type of the Config field with
                // that name picks which default text is appended. getField throws for a name with
                // no public Config field, which ends the refresh through the catch below.
                while(missing[i] !=null)
                {
                    if(Config.class.getField(missing[i]).getType().equals(boolean.class) )
                    {
                        // Strips every closing brace and re-adds one after the new pair, so the
                        // text ends in " }" again after each step. For example, { "A":true } with
                        // Sound missing becomes { "A":true , "Sound":true }.
                        String goodoutput = output.replace("}","");
                        switch(missing[i])
                        {
                            case "Excel_Comp" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "Livelong" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "AutoAddMore" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alarmall" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "AutoSaveCard" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "AutoSaveLastOnly" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "AutoSaveData" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "AutoSavePhoto" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "AutoSaveText" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "AutoSaveCSV" : goodoutput += ", \"" + missing[i] + "\":true }"; break;

                            case "ONBluetooth" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "OffBluetooth" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Photo" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "Sound" : goodoutput += ", \"" + missing[i] + "\":true }"; break;
                            case "AlertAge1" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "AlertAge2" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "AlertAge3" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "AlertAge4" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "AlertAge5" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert1" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert2" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert3" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert4" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert5" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert6" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert7" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert8" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert9" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert10" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert11" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert12" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert13" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            case "Alert14" : goodoutput += ", \"" + missing[i] + "\":false }"; break;
                            // Boolean keys with no case here, fixAge and fixExpire, are not added
                            // to the text. In the example above, fixAge stays absent while sExpire
                            // is appended.
                            default: goodoutput = output; break;
                        }
                        output = goodoutput;
                    }
                    else if(Config.class.getField(missing[i]).getType().equals(String.class))
                    {
                        String goodoutput = output.replace("}","");
                        switch(missing[i])
                        {
                            case "RegisterDescription" : goodoutput += ", \"" + missing[i] + "\":\"NULL\" }"; break;
                            case "Currentdevice" : goodoutput += ", \"" + missing[i] + "\":\"NULL\" }"; break;
                            case "RegisterCode" : goodoutput += ", \"" + missing[i] + "\":\"NULL\" }"; break;
                            case "Model" : goodoutput += ", \"" + missing[i] + "\":\"\" }"; break;
                            case "Description" : goodoutput += ", \"" + missing[i] + "\":\"\" }"; break;
                            case "Extra3" : goodoutput += ", \"" + missing[i] + "\":บัตรประจำตัวประชาชน }"; break;

                            // Appended as a bare number, matching mDefaultconfig; Gson reads it
                            // into the String field as "4".
                            case "totalAdd" : goodoutput += ", \"" + missing[i] + "\":4 }"; break;

                            // Any other String key, such as sExpire or Path_csv, gets an empty
                            // string, which matches its value in mDefaultconfig.
                            default: goodoutput += ", \"" + missing[i] + "\":\"\" }"; break;
                        }
                        output = goodoutput;
                    }
                    else if(Config.class.getField(missing[i]).getType().equals(int.class))
                    {
                        String goodoutput = output.replace("}","");
                        switch(missing[i])
                        {
                            case "rg_bt" : goodoutput += ", \"" + missing[i] + "\":0 }"; break;
                            case "rg_display" : goodoutput += ", \"" + missing[i] + "\":3 }"; break;
                            case "rg_csv" : goodoutput += ", \"" + missing[i] + "\":1 }"; break;
                            case "rg_NIDName" : goodoutput += ", \"" + missing[i] + "\":2 }"; break;
                            case "rg_connectType" : goodoutput += ", \"" + missing[i] + "\":2 }"; break;
                            case "rg_Checkpoint" : goodoutput += ", \"" + missing[i] + "\":0 }"; break;
                            // Each int field of Config has a case above, so for keys taken from
                            // mDefaultconfig this branch keeps the text unchanged only in theory.
                            default: goodoutput = output; break;
                        }
                        output = goodoutput;
                    }
                    i++;
                }
            }
            // Parses the merged text into a fresh Config. mConfig is replaced only when parsing
            // succeeds, and Gson ignores keys that have no Config field.
            mConfig = new Gson().fromJson(output, Config.class);
        }
        catch (Exception e)
        {
            // Any failure lands here, whether from the file read, a missing field or bad JSON;
            // mConfig keeps its previous object.
            e.printStackTrace();
        }
    }




    /**
     * Serializes only mConfig. Returns true when the write completes and false when serialization
     * or the write throws. Gson leaves out null fields by default, so a String setter given null
     * drops that key from the file; the next RefreshConfig then counts one key fewer and appends
     * it with its default.
     */
    public boolean saveConfig() {
        String filename = getNIDReaderFolder() + "/" + getConfigFileName();
        try {
            Util.WriteTextFile(filename, new Gson().toJson(this.mConfig));
            return true;
        } catch (Exception e) { }
        return false;
    }

    /**
     * From here on, getters and setters read and write mConfig fields directly. They throw
     * NullPointerException while mConfig is null, and their changes stay in memory until
     * saveConfig.
     */
    public boolean getAutoSaveData() {
        return mConfig.AutoSaveData;
    }

    public void setAutoSaveData(boolean b) {
        mConfig.AutoSaveData = b;
    }

    public boolean getAutoSaveCSV() {
        return mConfig.AutoSaveCSV;
    }

    public void setAutoSaveCSV(boolean b) {
        mConfig.AutoSaveCSV = b;
    }

    public boolean getAutoSaveText() {
        return mConfig.AutoSaveText;
    }

    public void setAutoSaveText(boolean b) {
        mConfig.AutoSaveText = b;
    }
    public boolean getAutoSavePhoto() {
        return mConfig.AutoSavePhoto;
    }

    public void setAutoSavePhoto(boolean b) {
        mConfig.AutoSavePhoto = b;
    }

    public boolean getAutoSaveCard() {
        return mConfig.AutoSaveCard;
    }

    public void setAutoSaveCard(boolean b) {
        mConfig.AutoSaveCard = b;
    }

    public boolean getAutoSaveLastOnly() {
        return mConfig.AutoSaveLastOnly;
    }

    public void setAutoSaveLastOnly(boolean b) {
        mConfig.AutoSaveLastOnly = b;
    }

    public boolean getONBluetooth() {
        return mConfig.ONBluetooth;
    }

    public void setONBluetooth(boolean b) {
        mConfig.ONBluetooth = b;
    }

    public boolean getOffBluetooth() {
        return mConfig.OffBluetooth;
    }

    public void setOffBluetooth(boolean b) {
        mConfig.OffBluetooth = b;
    }

    public boolean getPhoto() {
        return mConfig.Photo;
    }

    public void setPhoto(boolean b) {
        mConfig.Photo = b;
    }

    public boolean getSound() {
        return mConfig.Sound;
    }

    public void setSound(boolean b) {
        mConfig.Sound = b;
    }

    public String getlessAge() { return mConfig.lessAge; }

    public void setlessAge(String s) { mConfig.lessAge = s; }

    public String getelessAge() {return mConfig.elessAge; }

    public void setelessAge(String s) { mConfig.elessAge = s; }

    public String getequalAge() { return mConfig.equalAge; }

    public void setequalAge(String s) { mConfig.equalAge = s; }

    public String getmoreAge() { return mConfig.moreAge; }

    public void setmoreAge(String s) { mConfig.moreAge = s; }

    public String getemoreAge() { return mConfig.emoreAge; }

    public void setemoreAge(String s) { mConfig.emoreAge = s; }

    public String getbeforeDate() { return mConfig.beforeDate; }

    public void setbeforeDate(String s) { mConfig.beforeDate = s; }

    public String getebeforeDate() { return mConfig.ebeforeDate; }

    public void setebeforeDate(String s) { mConfig.ebeforeDate = s; }

    public String getequal() { return mConfig.equal; }

    public void setequal(String s) { mConfig.equal = s; }

    public String geteafter() { return mConfig.eafter; }

    public void seteafter(String s) { mConfig.eafter = s; }

    public String getafter() { return mConfig.after; }

    public void setafter(String s) { mConfig.after = s; }

    public String getbexpire() { return mConfig.bexpire; }

    public void setbexpire(String s) { mConfig.bexpire = s; }

    public String getAddressIN() { return mConfig.AddressIN; }

    public void setAddressIN(String s) { mConfig.AddressIN = s; }

    public String getAddressOUT() { return mConfig.AddressOUT; }

    public void setAddressOUT(String s) { mConfig.AddressOUT = s; }

    public String getFirst_PID() { return mConfig.First_PID; }

    public void setFirst_PID(String s) { mConfig.First_PID = s; }

    public String getSex() { return mConfig.Sex; }

    public void setSex(String s) { mConfig.Sex = s; }

    public String getPath_csv() { return mConfig.Path_csv; }

    public void setPath_csv(String s) { mConfig.Path_csv = s; }

    public boolean getAlertAge1() {return  mConfig.AlertAge1; };

    public void setAlertAge1(boolean b) { mConfig.AlertAge1 = b; }

    public boolean getAlertAge2() {return  mConfig.AlertAge2; };

    public void setAlertAge2(boolean b) { mConfig.AlertAge2 = b; }

    public boolean getAlertAge3() {return  mConfig.AlertAge3; };

    public void setAlertAge3(boolean b) { mConfig.AlertAge3 = b; }

    public boolean getAlertAge4() {return  mConfig.AlertAge4; };

    public void setAlertAge4(boolean b) { mConfig.AlertAge4 = b; }

    public boolean getAlertAge5() {return  mConfig.AlertAge5; };

    public void setAlertAge5(boolean b) { mConfig.AlertAge5 = b; }

    public boolean getAlert1() {return  mConfig.Alert1; };

    public void setAlert1(boolean b) { mConfig.Alert1 = b; }

    public boolean getAlert2() {return  mConfig.Alert2; };

    public void setAlert2(boolean b) { mConfig.Alert2 = b; }

    public boolean getAlert3() {return  mConfig.Alert3; };

    public void setAlert3(boolean b) { mConfig.Alert3 = b; }

    public boolean getAlert4() {return  mConfig.Alert4; };

    public void setAlert4(boolean b) { mConfig.Alert4 = b; }

    public boolean getAlert5() {return  mConfig.Alert5; };

    public void setAlert5(boolean b) { mConfig.Alert5 = b; }

    public boolean getAlert6() {return  mConfig.Alert6; };

    public void setAlert6(boolean b) { mConfig.Alert6 = b; }

    public boolean getAlert7() {return  mConfig.Alert7; };

    public void setAlert7(boolean b) { mConfig.Alert7 = b; }
    public boolean getAlert8() {return  mConfig.Alert8; };

    public void setAlert8(boolean b) { mConfig.Alert8 = b; }
    public boolean getAlert9() {return  mConfig.Alert9; };

    public void setAlert9(boolean b) { mConfig.Alert9 = b; }
    public boolean getAlert10() {return  mConfig.Alert10; };

    public void setAlert10(boolean b) { mConfig.Alert10 = b; }
    public boolean getAlert11() {return  mConfig.Alert11; };

    public void setAlert11(boolean b) { mConfig.Alert11 = b; }
    public boolean getAlert12() {return  mConfig.Alert12; };

    public void setAlert12(boolean b) { mConfig.Alert12 = b; }
    public boolean getAlert13() {return  mConfig.Alert13; };

    public void setAlert13(boolean b) { mConfig.Alert13 = b; }

    public boolean getAlert14() {return  mConfig.Alert14; };

    public void setAlert14(boolean b) { mConfig.Alert14 = b; }



    public int getrg_csv() {return  mConfig.rg_csv; };

    public void setrg_csv(int b) {   mConfig.rg_csv = b;   }

    public int getrg_NIDName() {return  mConfig.rg_NIDName; };

    public void setrg_NIDName(int b) {   mConfig.rg_NIDName = b;   }

    public int getrg_bt() {return  mConfig.rg_bt; };

    public void setrg_bt(int b) {   mConfig.rg_bt = b;   }

    public int getrg_connectType() {return  mConfig.rg_connectType; };

    public void setrg_connectType(int b) {   mConfig.rg_connectType = b;   }

    public int getrg_display() {return  mConfig.rg_display; };

    public void setrg_display(int b) {   mConfig.rg_display = b;   }

    public int getrg_Checkpoint() {return  mConfig.rg_Checkpoint; };

    public void setrg_Checkpoint(int b) {   mConfig.rg_Checkpoint = b;   }

    public boolean getLivelong() {return  mConfig.Livelong; };

    public void setLivelong(boolean b) { mConfig.Livelong= b;  }

    public boolean getAutoAddMore() {return  mConfig.AutoAddMore; };

    public void setAutoAddMore(boolean b) { mConfig.AutoAddMore= b;  }

    public boolean getFixAge() {return  mConfig.fixAge; };

    public void setFixAge(boolean b) { mConfig.fixAge= b;  }

    public String getsAge() {return  mConfig.sAge; };

    /**
     * Only a value of exactly 8 characters is kept. Anything else, such as "" or "2549", clears
     * sAge and also switches fixAge off, so after this call a value of any other length always
     * comes with fixAge false. Passing null throws at length().
     */
    public void setsAge(String b) {
        mConfig.sAge= b;
        if( mConfig.sAge.length() != 8)
        {
            mConfig.sAge = "";
            mConfig.fixAge = false;
        }
    }

    public  boolean getFixExpire() {return  mConfig.fixExpire; };

    public void setFixExpire(boolean b) { mConfig.fixExpire= b;  }

    public String getsExpire() {return  mConfig.sExpire; };

    /**
     * Same rule as setsAge: any length other than 8 clears sExpire and switches fixExpire off.
     */
    public void setsExpire(String b) {
        mConfig.sExpire= b;
        if( mConfig.sExpire.length() != 8)
        {
            mConfig.sExpire = "";
            mConfig.fixExpire = false;
        }
    }

    public boolean getAlarmall() {return  mConfig.Alarmall; };

    public void setAlarmall(boolean b) { mConfig.Alarmall = b;  }

    /**
     * A bare file name with no slash; RefreshConfig and saveConfig add "/" between it and
     * mNIDReaderFolder.
     */
    public String getConfigFileName() {
        return "NIDReader.cfg";
    }

    /**
     * These names carry no folder or slash, so whatever uses them has to supply the folder.
     */
    public String getLastPersonalImgFileName() {
        return "LastReadPersonal.jpgx";
    }
    public String getLastReadCardImgFileName() {
        return "LastReadCard.jpgx";
    }
    public String getLastReadCardTextFileName() {
        return "LastReadText.txt";
    }

    /**
     * This class has no setter for these two values, so they change only through the loaded config
     * file.
     */
    public String getRegisterCode() {return mConfig.RegisterCode; };
    public String getRegisterDesc() {return mConfig.RegisterDescription; };

    public void setCurrentdevice(String b) { mConfig.Currentdevice = b;  }
    public String getCurrentdevice() {return  mConfig.Currentdevice; };

    public void setModel(String b) { mConfig.Model = b;  }
    public String getModel() {return  mConfig.Model; };

    public void setCustomModel(String b) { mConfig.CustomModel = b;  }
    public String getCustomModel() {return  mConfig.CustomModel; };

    public void setDescription(String b) { mConfig.Description = b;  }
    public String getDescription() {return  mConfig.Description; };

    public void setExtra3(String b) { mConfig.Extra3 = b;  }
    public String getExtra3() {return  mConfig.Extra3; };

    /**
     * Stored as text and passed through with no check, unlike the length rule in setsAge and
     * setsExpire.
     */
    public void setTotalAdd(String b) { mConfig.totalAdd = b;  }
    public String getTotalAdd() {return  mConfig.totalAdd; };

    public void setExcel_Comp(boolean b) { mConfig.Excel_Comp = b;  }
    public boolean getExcel_Comp() {return  mConfig.Excel_Comp; };
}

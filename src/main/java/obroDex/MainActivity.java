/*
 * Runs the main screen of a card-reading app and ties the reader workers, the stored configuration
 * and the saved files together. onCreate registers a Bluetooth receiver, refreshes the shared
 * ConfigApp singleton, copies bundled assets and seeds default files, wires the screen's buttons,
 * and then either opens the Agreement screen on a first run or builds the Bluetooth and USB reader
 * workers and their threads. The workers receive this activity in their constructors, its public
 * setters for status, age, timer and the add-more button change the screen, and onPause and
 * onResume flip the workers' stop flag. Card data moves through ConfigApp as a '#'-separated raw
 * string that AddMore splits to name files and attach notes, while the share menu exports the
 * card, the CSV or a zip of the save folder. When the file at the DLJ path is missing, a
 * background task downloads it with up to five attempts.
 */
package obroDex;

import brimeVex.InfoMainActivity;

import norviTo.DLX;

import dalmeRia.SettingMainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ralviNo.RDJavaCard;
import ralviNo.enginNIDCard;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import rd.AThaiID.R;

public class MainActivity extends Activity {

    /**
     * Shared "Loading..." dialog handed to Util.readAndInsert and Util.zip by the share dialog's
     * export buttons. It is built once in onCreate, and touches outside it do not close it.
     */
    public ProgressDialog progressBar;
    /**
     * Points at the configured DLJ path. onCreate checks whether this file exists and starts a
     * download, or asks for a network, when it does not.
     */
    public File dly;
    /**
     * Save-data folder, assigned in onCreate from ConfigApp's save-data path.
     */
    File folder;
    /**
     * Dialog id passed to showDialog and dismissDialog by DownloadFileAsync and matched in
     * onCreateDialog, which builds the progress dialog for it.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0; // Progress Dialog
    /**
     * Copy of Build.SERIAL taken in onCreate; the same value decides whether the model string
     * stored in ConfigApp carries a serial.
     */
    public String serial;
    /**
     * Open flag shared by setFixAge, AddMore and about. Their close buttons set it back to false,
     * and AddMore reads it to dismiss a previous add-more dialog before building a new one.
     */
    public boolean dialogShown = false;// dialog Show flag
    /**
     * Static, so the worker threads outlive this activity instance. The setup code in onCreate and
     * onActivityResult builds new workers only while this is still null, and it is assigned even
     * on paths that never start it, which is enough to block a second setup in the same process.
     */
    static Thread mReadNIDThread;
    /**
     * Bluetooth reading worker. It is also used to show demo cards, to share the current card and
     * to hide the shown card when back is pressed.
     */
    static AutoReadNIDBT mAutoReadNID;
    /**
     * USB reading thread. It is created at most once, and only when the connect type is 1 or 2.
     */
    static Thread mReadNIDThread_usb;
    /**
     * USB reading worker. It stays null when the connect type is 0, which messageDialog checks
     * before choosing a worker to share through.
     */
    static AutoReadNIDUSB mAutoReadNID_usb;
    private Button bt_AddMore;
    /**
     * Download progress dialog built in onCreateDialog and advanced by
     * DownloadFileAsync.onProgressUpdate; it must exist before the first progress update arrives.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Reader name from the launching intent's "ReaderName" extra. A name containing "demo" or
     * "USB" skips starting the Bluetooth thread, and getNickname returns this value when no
     * nickname matches.
     */
    private String ReaderName;
    /**
     * Request code for the Agreement screen started on a first run; its result decides whether
     * readers are set up or the process ends.
     */
    private static final int FIRSTTIME = 1;
    /**
     * Request code whose result carries a "RESULT" extra that becomes part of the stored nickname
     * for the current Bluetooth device.
     */
    private static final int REQUEST_SETUP = 2;
    /**
     * Request code whose result deletes the *_card.jpg files from the reader folder.
     */
    private static final int Shared = 3;
    /**
     * Activity-private preferences; the only key used here is "firstTime".
     */
    private SharedPreferences mPreferences;
    /**
     * Static, so code outside this instance can set the read counter text; onCreate fills it with
     * the stored count padded to six digits.
     */
    public static TextView tReadCount;
    /**
     * Count of address elements that did not match across getNickname searches; it is set back to
     * 0 when an address matches.
     */
    private int unmatchedAddresses = 0;
    /**
     * Search flag that ends getNickname's loops once an address matches; getNickname clears it
     * before each return so the next search starts fresh.
     */
    private boolean addressMatched = false;
    public Dialog addMoreDialog;
    public Dialog setAgedialog;
    private TextView tStatus;

    private TextView tAgeYearStatus;
    private TextView tAgeMonthStatus;
    private TextView tAgeDayStatus;
    private TextView tReadTime;
    /**
     * Same view as tReadCount, since both are looked up from R.id.tReadcnt.
     */
    private TextView tReadcnt;
    private ImageView bluetooth_iv;
    private ImageView usb_iv;
    private ImageView lastcard;
    private Button bt_minimize;
    private Button bt_lastcard;
    /**
     * Shared configuration singleton; the reader dialogs, the add-more saving, the exports and the
     * about dialog all read paths and flags from it.
     */
    public ConfigApp mConfigApp;
    /**
     * Source of the ten user-defined note headers, looked up by the keys "1" to "10"; empty
     * results fall back to HeaderSetting.defaultHeader.
     */
    HeaderSetting headerSetting = new HeaderSetting();
    /**
     * Formats the DLX creation date as year-month-day, as shown in the about dialog.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd");

    /**
     * A disconnect from the configured reader, or the Bluetooth adapter turning off, switches the
     * screen to its disconnected state. Connect and disconnect-request broadcasts are registered
     * too; they reach this method but match neither branch.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // An exact comparison with "demo", so while in demo mode a disconnect changes
                // nothing; otherwise the disconnected device's name must equal the stored reader
                // name.
                if (ReaderName.compareTo("demo") != 0) {
                    if (mConfigApp.getReaderName().compareTo(device.getName()) == 0) {
                        setStatusDisConnect();
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // -1 is the fallback when the extra is absent. Only STATE_OFF is acted on, so the
                // turning-off and turning-on states leave the status as it is.
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        setStatusDisConnect();
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nidreader_main);
        // Built once here and reused by both export actions in messageDialog.
        progressBar = new ProgressDialog(this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.setMessage("Loading...");
        // Four filters, one action each, are registered for the same mReceiver.
        IntentFilter filterConnect = new IntentFilter(
                BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterDisconnectRequest = new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filterDisconnect = new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filterTurnOff = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filterConnect);
        registerReceiver(mReceiver, filterDisconnectRequest);
        registerReceiver(mReceiver, filterDisconnect);
        registerReceiver(mReceiver, filterTurnOff);

        // Takes the singleton and saves and refreshes it before the version name is written into
        // it below.
        mConfigApp = ConfigApp.getConfigApp();
        mConfigApp.saveConfig();
        mConfigApp.RefreshConfig();

        try {
            // The version name comes from the package manager and is saved into the config; a
            // lookup failure only prints the trace and leaves the earlier value.
            mConfigApp.setAppver(getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName);
            mConfigApp.saveConfig();
            mConfigApp.RefreshConfig();

        } catch (NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // The bundled help PDF is copied to the config's help path on every start, so the copy
        // matches the bundled one; about() opens this file from the Help button.
        String outputFile = mConfigApp.getHelp();
        InputStream in;
        AssetManager assetManager = getAssets();
        try {

            in = assetManager.open("AThaiIDManual.pdf");

            File outFile = new File(outputFile);

            byte[] buff = new byte[1024];
            int len;
            FileOutputStream o = new FileOutputStream(outFile);
            // read returns -1 only at the end of the stream, so chunks of up to 1024 bytes are
            // copied until then. Any I/O error skips the rest of the copy and is printed.
            while ((len = in.read(buff, 0, buff.length)) >= 0)
                o.write(buff, 0, len);
            o.flush();
            o.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The default nickname and header files are written only when missing, so changes kept in
        // them survive restarts.
        if (!new File(mConfigApp.getNIDReaderFolder()
                + "/SetNameBluetooth.xml").exists()) {
            createBTNameXML();
        }
        if (!new File(mConfigApp.getNIDReaderFolder() + "/SetHeader.xml")
                .exists()) {
            createHeaderXML();
        }
        // configs.txt in private storage receives the template path when it is empty or
        // unreadable, since readFromFile returns "" in both cases.
        if (readFromFile().length() == 0) {
            writeToFile(mConfigApp.getTemplate());
        }
        // Build.SERIAL reports "unknown" when no serial is available, and the model string then
        // leaves the serial out. Otherwise the result looks like "Brand Model - SERIAL", with the
        // brand passed through Util.titleCase.
        if (Build.SERIAL.compareTo("unknown") == 0) {
            mConfigApp.setModel(Util.titleCase(Build.BRAND) + " "
                    + Build.MODEL);
        } else {
            mConfigApp.setModel(Util.titleCase(Build.BRAND) + " "
                    + Build.MODEL + " - " + Build.SERIAL);
        }
        // A null description becomes "" so later reads of it get text.
        if (mConfigApp.getDescription() == null) {
            mConfigApp.setDescription("");
        }
        // The read counter file starts at "0" when absent, which keeps the parse below from seeing
        // a missing file.
        if (!new File(mConfigApp.getNIDReaderFolder() + "/read.cnt").exists()) {
            Util.WriteTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt",
                    "0");
        }

        tReadTime = findViewById(R.id.tReadTime);
        tReadCount = findViewById(R.id.tReadcnt);
        String cnt = Util.ReadTextFile(mConfigApp.getNIDReaderFolder()
                + "/read.cnt");
        // An empty counter file counts as 0, and parseInt needs the text to be plain digits.
        // Example: a stored "42" is shown as "000042".
        cnt = cnt.compareTo("") != 0 ? cnt : "0";
        int count = Integer.parseInt(cnt);

        tReadCount.setText(String.format("%06d", count));

        serial = Build.SERIAL;


        // getExtras() is dereferenced directly, so this activity has to be started with an intent
        // that carries the "ReaderName" extra.
        ReaderName = getIntent().getExtras().getString("ReaderName");

        // Checked further down to decide whether the DLJ file has to be downloaded.
        dly = new File(mConfigApp.getDLJPath());

        bluetooth_iv = findViewById(R.id.bluetooth_iv);
        // Tapping the Bluetooth icon reloads the DLX data to refresh the stored creation date,
        // binds the USB reader when there is one, works out a label for it and shows a dialog that
        // lists the connected readers according to ConfigApp's flags.
        bluetooth_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int readUSB;
                DLX dlj = new DLX();
                try {
                    // Load failures are printed and ignored, so the creation date stored below may
                    // be null.
                    dlj.LoadLIC(mConfigApp.getDLJPath(),
                            mConfigApp.getTailDLJ());

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
                Date date = dlj.getCreateDate();
                mConfigApp.setCreateDLJDate(dlj.getCreateDate());
                if (date == null) {
                    mConfigApp.getDLJPath();
                } else {
                    mConfigApp.getDLJPath();
                    formatter.format(date);
                }

                enginNIDCard card = new enginNIDCard();
                // Both references come from the same static getter, so they are either both null
                // or the same reader object.
                RDJavaCard reader_usb = AutoReadNIDUSB.getRDJavaCard();
                RDJavaCard rdJavaCard = AutoReadNIDUSB.getRDJavaCard();

                // readUSB keeps BindReader's return value for the USB reader, or -1 when there is
                // none; only a return of 0 leads to the label mapping below.
                if (rdJavaCard != null && reader_usb != null) {
                    card.BindReader(MainActivity.this, rdJavaCard);
                    readUSB = card.BindReader(MainActivity.this, reader_usb);
                } else if (rdJavaCard == null && reader_usb != null) {
                    readUSB = card.BindReader(MainActivity.this, reader_usb);
                } else if (rdJavaCard != null && reader_usb == null) {
                    card.BindReader(MainActivity.this, rdJavaCard);
                    readUSB = -1;
                } else {
                    readUSB = -1;
                }

                // Without a successful bind the configured USB name is shown exactly as stored.
                String nameUSB = mConfigApp.getUSBName();
                if (readUSB == 0) {
                    // Upper-casing makes the substring tests case-insensitive. The order matters:
                    // a name containing "2900" is handled first, and the longer contact-reader
                    // text is tested before the bare "3500" it contains, which would otherwise
                    // give it the "3500" label. A name matching none of the tests gets the generic
                    // USB label.
                    nameUSB = nameUSB.toUpperCase();
                    if (nameUSB.indexOf("2900") == -1) {
                        if (nameUSB.indexOf("2910") != -1) {
                            nameUSB = "TRA2910R";
                        } else if (nameUSB.indexOf("33XX V2.0") != -1) {
                            nameUSB = "TRA3310x2";
                        } else if (nameUSB
                                .indexOf("SCR3500 C CONTACT READER") != -1) {
                            nameUSB = "TRA3500C";
                        } else if (nameUSB.indexOf("3500") != -1) {
                            nameUSB = "TRAK2900R";
                        } else if (nameUSB.indexOf("301") != -1) {
                            nameUSB = "TRA301BT-USB";
                        } else {
                            nameUSB = "TRA-USB";
                        }
                    } else {
                        nameUSB = "TRAK2900R";
                    }
                }

                // These flags are set by setStatusConnect, setStatusDisConnect, setUSBConnect and
                // setUSBDisConnect, so the dialog reflects the last reported connection state
                // rather than the bind result above.
                boolean bluetooth = mConfigApp.getBluetooth();
                boolean usb = mConfigApp.getUSB();
                if (bluetooth && usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            view.getContext()).create();
                    // With both readers connected the message names the Bluetooth reader by its
                    // nickname from SetNameBluetooth.xml and the USB reader by its label and
                    // serial number.
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่านบลูทูธ\n"
                            + "TRA301BT - "
                            + getNickname(mConfigApp.getCurrentdevice())
                            + "\n\nเชื่อมต่ออยู่กับเครื่องอ่าน USB\n"
                            + nameUSB + " - " + reader_usb.getSerialNum());
                    alertDialog.setCanceledOnTouchOutside(false);
                    // The first button opens ReaderDiscovery and then ends the whole process with
                    // System.exit(0); the second only closes this dialog.
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(getContext(),
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    // requestWindowFeature has to run before show() creates the dialog's content;
                    // the window is placed at the top centre of the screen.
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else if (bluetooth && !usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            view.getContext()).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่านบลูทูธ\n"
                            + "TRA301BT - "
                            + getNickname(mConfigApp.getCurrentdevice()));
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(getContext(),
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else if (!bluetooth && usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            view.getContext()).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่าน USB\n"
                            + nameUSB + " - " + reader_usb.getSerialNum());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(getContext(),
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            view.getContext()).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("ไม่มีการเชื่อมต่อกับเครื่องอ่าน");
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(getContext(),
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                }
            }
        });
        bt_AddMore = findViewById(R.id.bt_addMore);
        bt_AddMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The add-more dialog opens only when the configured note count is not "0".
                if (mConfigApp.getTotalAdd().compareTo("0") != 0) {
                    AddMore();
                }

            }

        });
        tReadcnt = findViewById(R.id.tReadcnt);
        usb_iv = findViewById(R.id.usb_iv);
        // Same flow as the Bluetooth icon's handler, so both icons show the same reader dialog.
        usb_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int readUSB;
                DLX dlj = new DLX();
                try {
                    dlj.LoadLIC(mConfigApp.getDLJPath(),
                            mConfigApp.getTailDLJ());

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
                Date date = dlj.getCreateDate();
                mConfigApp.setCreateDLJDate(dlj.getCreateDate());
                if (date == null) {
                    mConfigApp.getDLJPath();
                } else {
                    mConfigApp.getDLJPath();
                    formatter.format(date);
                }

                enginNIDCard card = new enginNIDCard();
                RDJavaCard reader_usb = AutoReadNIDUSB.getRDJavaCard();
                RDJavaCard rdJavaCard = AutoReadNIDUSB.getRDJavaCard();

                if (rdJavaCard != null && reader_usb != null) {
                    card.BindReader(MainActivity.this, rdJavaCard);
                    readUSB = card.BindReader(MainActivity.this, reader_usb);
                } else if (rdJavaCard == null && reader_usb != null) {
                    readUSB = card.BindReader(MainActivity.this, reader_usb);
                } else if (rdJavaCard != null && reader_usb == null) {
                    card.BindReader(MainActivity.this, rdJavaCard);
                    readUSB = -1;
                } else {
                    readUSB = -1;
                }

                String nameUSB = mConfigApp.getUSBName();
                if (readUSB == 0) {
                    nameUSB = nameUSB.toUpperCase();
                    if (nameUSB.indexOf("2900") == -1) {
                        if (nameUSB.indexOf("2910") != -1) {
                            nameUSB = "TRA2910R";
                        } else if (nameUSB.indexOf("33XX V2.0") != -1) {
                            nameUSB = "TRA3310x2";
                        } else if (nameUSB
                                .indexOf("SCR3500 C CONTACT READER") != -1) {
                            nameUSB = "TRA3500C";
                        } else if (nameUSB.indexOf("3500") != -1) {
                            nameUSB = "TRAK2900R";
                        } else if (nameUSB.indexOf("301") != -1) {
                            nameUSB = "TRA301BT-USB";
                        } else {
                            nameUSB = "TRA-USB";
                        }
                    } else {
                        nameUSB = "TRAK2900R";
                    }
                }

                boolean bluetooth = mConfigApp.getBluetooth();
                boolean usb = mConfigApp.getUSB();
                if (bluetooth && usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            view.getContext()).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่านบลูทูธ\n"
                            + "TRA301BT - "
                            + getNickname(mConfigApp.getCurrentdevice())
                            + "\n\nเชื่อมต่ออยู่กับเครื่องอ่าน USB\n"
                            + nameUSB + " - " + reader_usb.getSerialNum());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(getContext(),
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else if (bluetooth && !usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            view.getContext()).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่านบลูทูธ\n"
                            + "TRA301BT - "
                            + getNickname(mConfigApp.getCurrentdevice()));
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(getContext(),
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else if (!bluetooth && usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            view.getContext()).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่าน USB\n"
                            + nameUSB + " - " + reader_usb.getSerialNum());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(getContext(),
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            view.getContext()).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("ไม่มีการเชื่อมต่อกับเครื่องอ่าน");
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(getContext(),
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                }
            }
        });
        // The last-card image opens AndroidCustomGallery.
        lastcard = findViewById(R.id.lastcard);
        lastcard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        AndroidCustomGallery.class);
                startActivity(intent);
            }
        });

        // Connect type 0 shows only the Bluetooth icon, 1 only the USB icon, and any other value
        // both icons.
        if (mConfigApp.getrg_connectType() == 0) {
            usb_iv.setVisibility(View.GONE);
            bluetooth_iv.setVisibility(View.VISIBLE);
        } else if (mConfigApp.getrg_connectType() == 1) {
            usb_iv.setVisibility(View.VISIBLE);
            bluetooth_iv.setVisibility(View.GONE);
        } else {
            usb_iv.setVisibility(View.VISIBLE);
            bluetooth_iv.setVisibility(View.VISIBLE);
        }
        Button bt_menu = findViewById(R.id.menu_bt);
        // Goes through this class's openOptionsMenu override, which adjusts the screen size on
        // very large screens.
        bt_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openOptionsMenu();
            }
        });

        tStatus = findViewById(R.id.tStatus);
        tAgeYearStatus = findViewById(R.id.tAgeYearStatus);
        // Each of the three age views opens the same dialog with the full age text joined from all
        // three views; the dialog closes itself after 4000 ms unless closed earlier.
        tAgeYearStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        view.getContext()).create();
                alertDialog.setTitle(mConfigApp.getAppName() + ": อายุ");
                alertDialog.setMessage(tAgeYearStatus.getText().toString()
                        + tAgeMonthStatus.getText().toString()
                        + tAgeDayStatus.getText().toString());
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setButton("ปิด",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int arg1) {
                                alertDialog.dismiss();
                            }
                        });

                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                        | Gravity.CENTER_HORIZONTAL;
                alertDialog.show();
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                };

                // Removing the runnable on dismiss keeps a manual close from leaving the timed
                // dismiss pending on the handler.
                alertDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(runnable);
                    }
                });

                // Schedules the automatic close 4 s after the dialog appears.
                handler.postDelayed(runnable, 4000);
            }
        });

        TextView AppN = findViewById(R.id.AppN);
        AppN.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                about();
            }
        });
        tAgeMonthStatus = findViewById(R.id.tAgeMonthStatus);
        // Same dialog and timed close as the year view.
        tAgeMonthStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        view.getContext()).create();
                alertDialog.setTitle(mConfigApp.getAppName() + ": อายุ");
                alertDialog.setMessage(tAgeYearStatus.getText().toString()
                        + tAgeMonthStatus.getText().toString()
                        + tAgeDayStatus.getText().toString());
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setButton("ปิด",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int arg1) {
                                alertDialog.dismiss();
                            }
                        });

                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                        | Gravity.CENTER_HORIZONTAL;
                alertDialog.show();
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                };
                alertDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(runnable);
                    }
                });
                handler.postDelayed(runnable, 4000);
            }
        });
        tAgeDayStatus = findViewById(R.id.tAgeDayStatus);
        // Same dialog and timed close as the year view.
        tAgeDayStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        view.getContext()).create();
                alertDialog.setTitle(mConfigApp.getAppName() + ": อายุ");
                alertDialog.setMessage(tAgeYearStatus.getText().toString()
                        + tAgeMonthStatus.getText().toString()
                        + tAgeDayStatus.getText().toString());
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setButton("ปิด",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int arg1) {
                                alertDialog.dismiss();
                            }
                        });

                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                        | Gravity.CENTER_HORIZONTAL;
                alertDialog.show();
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                };
                alertDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(runnable);
                    }
                });
                handler.postDelayed(runnable, 4000);
            }
        });

        // The reader name is written to ConfigApp only when it does not contain "demo", so a demo
        // start keeps the previously stored reader name.
        if (!ReaderName.contains("demo")) {
            mConfigApp.setReaderName(ReaderName);
        }

        // A missing DLJ file is downloaded at once when a network is available; otherwise a dialog
        // that cannot be cancelled or touched away asks for a connection.
        if (!dly.exists()) {
            if (isOnline()) {
                startDownload();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // The empty positive listener only makes the button exist; after show() its click
                // handler is replaced by CustomListener, so a tap without a network keeps the
                // dialog open.
                alert.setPositiveButton("ตกลง",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {

                            }
                        });
                alert.setNegativeButton("ยกเลิก",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog alert1 = alert.create();
                alert1.setTitle(mConfigApp.getAppName()
                        + ": การเชื่อมต่อล้มเหลว");
                alert1.setMessage("กรุณาเชื่อมต่ออินเทอร์เน็ต\nเพื่ออัปเดตข้อมูลเครื่องอ่าน");
                alert1.setCanceledOnTouchOutside(false);
                alert1.setCancelable(false);
                alert1.show();
                // Keeps the dialog open on the positive button until the download can start
                class CustomListener implements View.OnClickListener {
                    private final AlertDialog dialog;
                    public CustomListener(AlertDialog dialog) {
                        this.dialog = dialog;
                    }

                    @Override
                    public void onClick(View v) {
                        // Relaxes the main thread's StrictMode policy to allow all operations
                        // before the connection check and the download start.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                .permitAll().build();
                        StrictMode.setThreadPolicy(policy);

                        if (isOnline()) {

                            // The download starts only if the network is still there, and the
                            // dialog closes in this branch either way.
                            if (isOnline()) {
                                startDownload();
                            }
                            dialog.dismiss();
                        } else {
                            // Without a network the dialog stays open and its message changes to a
                            // retry prompt.
                            dialog.setMessage("ลองใหม่อีกครั้ง\nกรุณาเชื่อมต่ออินเทอร์เน็ต\nเพื่ออัปเดตข้อมูลเครื่องอ่าน");
                        }
                    }
                }
                // getButton returns the button only once the dialog has been shown, so this
                // override has to follow show().
                Button theButton = alert1.getButton(DialogInterface.BUTTON_POSITIVE);
                theButton.setOnClickListener(new CustomListener(alert1));
            }
        }

        folder = new File(mConfigApp.getSaveDataFolder());
        // Makes sure the Template folder exists before the template image is copied into it.
        ConfigApp.createDirIfNotExists(mConfigApp.mNIDReader + "/" + "Template");
        outputFile = mConfigApp.getTemplate();

        // Same chunked copy as the help PDF: the bundled background image is written to the
        // template path, replacing any earlier copy on each start.
        try {

            in = assetManager.open("bg/nid_2b_rl_bb_rc.png");
            File outFile = new File(outputFile);

            byte[] buff = new byte[1024];
            int len;
            FileOutputStream o = new FileOutputStream(outFile);
            while ((len = in.read(buff, 0, buff.length)) >= 0)
                o.write(buff, 0, len);
            o.flush();
            o.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ---------First

        mPreferences = getPreferences(Context.MODE_PRIVATE);

        // A first run opens Agreement for a result and leaves reader setup to onActivityResult;
        // later runs set up the readers here.
        final boolean isFirstTime = mPreferences.getBoolean("firstTime", true);
        if (isFirstTime) {
            Intent intent = new Intent(this, Agreement.class);
            intent.putExtra("Activity", "First");
            startActivityForResult(intent, FIRSTTIME);
        } else {
            // Setup runs while the static thread is still null. The Bluetooth thread is started
            // only for a reader name containing neither "demo" nor "USB". Connect type 1 or 2 also
            // starts the USB worker, sets the status to "Demo" and shows its demo card. Example:
            // name "demo" with connect type 0 leaves the Bluetooth thread unstarted and shows the
            // demo card through the Bluetooth worker.
            if (mReadNIDThread == null) {
                mAutoReadNID = new AutoReadNIDBT(this, getContext(), ReaderName);
                mReadNIDThread = new Thread(mAutoReadNID);
                if (ReaderName.contains("demo")) {
                    if ((mConfigApp.getrg_connectType() == 1)
                            || (mConfigApp.getrg_connectType() == 2)) {
                        if (mReadNIDThread_usb == null) {
                            mAutoReadNID_usb = new AutoReadNIDUSB(this,
                                    getContext());

                            mReadNIDThread_usb = new Thread(mAutoReadNID_usb);
                            mReadNIDThread_usb.start();
                            tStatus.setText("Demo");
                            mAutoReadNID_usb.DoShowDemoCard();
                        }
                    } else {
                        tStatus.setText("Demo");
                        mAutoReadNID.DoShowDemoCard();
                    }
                } else if (ReaderName.contains("USB")) {
                    if ((mConfigApp.getrg_connectType() == 1)
                            || (mConfigApp.getrg_connectType() == 2)) {
                        if (mReadNIDThread_usb == null) {
                            mAutoReadNID_usb = new AutoReadNIDUSB(this,
                                    getContext());

                            mReadNIDThread_usb = new Thread(mAutoReadNID_usb);
                            mReadNIDThread_usb.start();
                            tStatus.setText("Demo");
                            mAutoReadNID_usb.DoShowDemoCard();
                        }
                    } else {
                        tStatus.setText("Demo");
                        mAutoReadNID.DoShowDemoCard();
                    }
                } else {
                    // Only here is the Bluetooth thread started, followed by the USB worker when
                    // the connect type asks for it.
                    mReadNIDThread.start();

                    if ((mConfigApp.getrg_connectType() == 1)
                            || (mConfigApp.getrg_connectType() == 2)) {
                        if (mReadNIDThread_usb == null) {
                            mAutoReadNID_usb = new AutoReadNIDUSB(this,
                                    getContext());

                            mReadNIDThread_usb = new Thread(mAutoReadNID_usb);
                            mReadNIDThread_usb.start();
                            tStatus.setText("Demo");
                            mAutoReadNID_usb.DoShowDemoCard();
                        }
                    }
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Main", "OnResume");

        // Clearing each worker's stop flag lets reading resume once this screen is in front again;
        // a null worker is skipped.
        if (mAutoReadNID_usb != null) {
            mAutoReadNID_usb.setstopRead(false);
        }
        if (mAutoReadNID != null) {
            mAutoReadNID.setstopRead(false);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Main", "OnPause");
        // Sets each worker's stop flag while the screen is not in front; the threads are left
        // running.
        if (mAutoReadNID_usb != null) {
            mAutoReadNID_usb.setstopRead(true);
        }
        if (mAutoReadNID != null) {
            mAutoReadNID.setstopRead(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case FIRSTTIME:
                // Agreement accepted: "firstTime" is stored as false with apply(), which writes in
                // the background, and the same reader setup as in onCreate runs.
                if (resultCode == RESULT_OK) {
                    SharedPreferences.Editor edit = mPreferences.edit();
                    edit.putBoolean("firstTime", false);
                    edit.apply();

                    if (mReadNIDThread == null) {
                        mAutoReadNID = new AutoReadNIDBT(this, getContext(),
                                ReaderName);
                        mReadNIDThread = new Thread(mAutoReadNID);
                        if (ReaderName.contains("demo")) {
                            if ((mConfigApp.getrg_connectType() == 1)
                                    || (mConfigApp.getrg_connectType() == 2)) {
                                if (mReadNIDThread_usb == null) {
                                    mAutoReadNID_usb = new AutoReadNIDUSB(this,
                                            getContext());

                                    mReadNIDThread_usb = new Thread(
                                            mAutoReadNID_usb);
                                    mReadNIDThread_usb.start();
                                    tStatus.setText("Demo");
                                    mAutoReadNID_usb.DoShowDemoCard();
                                }
                            } else {
                                tStatus.setText("Demo");
                                mAutoReadNID.DoShowDemoCard();
                            }
                        } else if (ReaderName.contains("USB")) {
                            if ((mConfigApp.getrg_connectType() == 1)
                                    || (mConfigApp.getrg_connectType() == 2)) {
                                if (mReadNIDThread_usb == null) {
                                    mAutoReadNID_usb = new AutoReadNIDUSB(this,
                                            getContext());

                                    mReadNIDThread_usb = new Thread(
                                            mAutoReadNID_usb);
                                    mReadNIDThread_usb.start();
                                    tStatus.setText("Demo");
                                    mAutoReadNID_usb.DoShowDemoCard();
                                }
                            } else {
                                tStatus.setText("Demo");
                                mAutoReadNID.DoShowDemoCard();
                            }
                        } else {

                            mReadNIDThread.start();
                            if ((mConfigApp.getrg_connectType() == 1)
                                    || (mConfigApp.getrg_connectType() == 2)) {
                                if (mReadNIDThread_usb == null) {
                                    mAutoReadNID_usb = new AutoReadNIDUSB(this,
                                            getContext());

                                    mReadNIDThread_usb = new Thread(
                                            mAutoReadNID_usb);
                                    mReadNIDThread_usb.start();
                                    tStatus.setText("Demo");
                                    mAutoReadNID_usb.DoShowDemoCard();
                                }
                            }
                        }
                    }
                }
                // Not an else-branch of the OK test, so each result code is tested on its own and
                // a code other than OK or CANCELED does nothing. A declined Agreement turns
                // Bluetooth off when that option is set, then ends the activity and the process.
                if (resultCode == RESULT_CANCELED) {
                    if (mConfigApp.getOffBluetooth() == true) {
                        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                                .getDefaultAdapter();
                        if (mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.disable();
                        }
                    }
                    finish();
                    System.exit(0);
                }
                break;
            case REQUEST_SETUP:
                if (resultCode == Activity.RESULT_OK) {
                    // The setup result's "RESULT" extra is joined to the reader name, e.g. "Reader
                    // - 123", and that text replaces the nickname of the current device in
                    // SetNameBluetooth.xml.
                    String ser = data.getExtras().getString("RESULT");
                    writeToXML(ReaderName + " - " + ser);
                }
                break;
            case Shared:
                // Deletes every file in the reader folder whose name ends with "_card.jpg",
                // compared in lower case so "X_CARD.JPG" matches too; a missing folder leaves
                // files null and nothing is deleted.
                File exportDir = new File(
                        mConfigApp.getNIDReaderFolder());
                File[] files = null;
                if (exportDir.isDirectory()) {

                    FilenameFilter filter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith("_card.jpg");
                        }
                    };

                    files = exportDir.listFiles(filter);
                }
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                // The toast appears even when no file was deleted.
                Toast.makeText(this, "Delete", Toast.LENGTH_SHORT).show();
                break;
        }
    }


    // Creating Setting Age dialog
    public void setFixAge() {
        // Builds the fixed age and expiry dialog from the setfixage layout; any exception while
        // doing so is printed and swallowed.
        try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout alertView = (LinearLayout) inflater.inflate(
                    R.layout.setfixage, null, false);
            setAgedialog = new Dialog(this, R.style.AboutDialog);
            setAgedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setAgedialog.setContentView(alertView);
            final CheckBox ckb_Age = alertView.findViewById(R.id.ckb_Age);
            final EditText et_Age = alertView.findViewById(R.id.et_Age);
            // One 8-character length filter serves both the age and the expiry field.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(8);
            et_Age.setFilters(FilterArray);
            et_Age.setSelection(et_Age.length(), et_Age.length());
            // Each checkbox starts from the stored flag and its field is enabled only while it is
            // checked; the listener keeps that in step on later changes.
            ckb_Age.setChecked(mConfigApp.getFixAge());
            if (!ckb_Age.isChecked()) {
                et_Age.setEnabled(false);
            }
            et_Age.setText(mConfigApp.getsAge());
            ckb_Age.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        et_Age.setEnabled(true);
                    } else {
                        et_Age.setEnabled(false);
                    }
                }

            });

            final CheckBox ckb_Expire = alertView
                    .findViewById(R.id.ckb_Expire);
            final EditText et_Expire = alertView
                    .findViewById(R.id.et_Expire);
            et_Expire.setFilters(FilterArray);
            et_Expire.setSelection(et_Expire.length(), et_Expire.length());
            ckb_Expire.setChecked(mConfigApp.getFixExpire());
            if (!ckb_Expire.isChecked()) {
                et_Expire.setEnabled(false);
            }
            et_Expire.setText(mConfigApp.getsExpire());
            ckb_Expire.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        et_Expire.setEnabled(true);
                    } else {
                        et_Expire.setEnabled(false);
                    }
                }

            });

            Button savebt = alertView.findViewById(R.id.saveAge);
            savebt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Only an entry of exactly 8 characters is saved with its checkbox state. Any
                    // other length, e.g. 7 characters, clears the checkbox and the field and saves
                    // the flag as false with an empty value.
                    if (et_Age.getText().toString().length() == 8) {
                        mConfigApp.setFixAge(ckb_Age.isChecked());
                        mConfigApp.setsAge(et_Age.getText().toString());
                        mConfigApp.saveConfig();
                        mConfigApp.RefreshConfig();
                    } else {
                        ckb_Age.setChecked(false);
                        et_Age.setEnabled(false);
                        et_Age.setText("");
                        mConfigApp.setFixAge(ckb_Age.isChecked());
                        mConfigApp.setsAge(et_Age.getText().toString());
                        mConfigApp.saveConfig();
                        mConfigApp.RefreshConfig();
                    }
                    // The expiry field follows the same 8-character rule as the age field,
                    // independently of it.
                    if (et_Expire.getText().toString().length() == 8) {
                        mConfigApp.setFixExpire(ckb_Expire.isChecked());
                        mConfigApp.setsExpire(et_Expire.getText().toString());
                        mConfigApp.saveConfig();
                        mConfigApp.RefreshConfig();

                    } else {
                        ckb_Expire.setChecked(false);
                        et_Expire.setEnabled(false);
                        et_Expire.setText("");
                        mConfigApp.setFixExpire(ckb_Expire.isChecked());
                        mConfigApp.setsExpire(et_Expire.getText().toString());
                        mConfigApp.saveConfig();
                        mConfigApp.RefreshConfig();
                    }

                    // Saving closes the dialog and clears the open flag.
                    setAgedialog.dismiss();
                    dialogShown = false;
                }
            });

            Button cancelbt = setAgedialog.findViewById(R.id.cancelAge);
            cancelbt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    setAgedialog.dismiss();
                    dialogShown = false;
                }
            });


            // show() runs before the flag is checked, so an earlier open flag does not keep this
            // dialog from appearing; the flag is only set when it was clear.
            setAgedialog.show();
            if (dialogShown) {
                return;

            }
            dialogShown = true;

            setAgedialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the dialog for up to ten notes attached to the last read card. Saving appends the
     * notes to the CSV log, writes them into fields 35 to 44 of the card's _Data.txt, stores them
     * as extra data in ConfigApp and, when enabled, writes a formatted text file; the add-more
     * button is then hidden. Any exception while building the dialog is printed and swallowed.
     */
    public void AddMore() {
        try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout alertView = (LinearLayout) inflater.inflate(R.layout.add_more, null,
                    false);
            // A still-open add-more dialog is dismissed before a new one is built, so only one
            // instance is tracked in addMoreDialog.
            if (dialogShown) {
                if (addMoreDialog != null) {
                    if (addMoreDialog.isShowing()) {
                        addMoreDialog.dismiss();
                        dialogShown = false;
                    }
                }
            }
            // Not cancelable, so back does not close it; only the save and cancel buttons do.
            addMoreDialog = new Dialog(this, R.style.AboutDialog);
            addMoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            addMoreDialog.setCancelable(false);
            addMoreDialog.setContentView(alertView);

            TextView tv_Addmore = alertView
                    .findViewById(R.id.tv_hAddmore);
            // The raw card data is '#'-separated and fields 2 and 4 form the name in the heading,
            // so a raw string with fewer than five fields throws and the outer catch leaves no
            // dialog.
            String dataRaw = mConfigApp.getRawData();
            String[] data = dataRaw.split("#");
            String FName = data[2] + " " + data[4];
            String datah = "บันทึกสำหรับ " + FName;
            tv_Addmore.setText(datah);

            TextView tmore1 = alertView.findViewById(R.id.tmore1);
            TextView tmore2 = alertView.findViewById(R.id.tmore2);
            TextView tmore3 = alertView.findViewById(R.id.tmore3);
            TextView tmore4 = alertView.findViewById(R.id.tmore4);
            TextView tmore5 = alertView.findViewById(R.id.tmore5);
            TextView tmore6 = alertView.findViewById(R.id.tmore6);
            TextView tmore7 = alertView.findViewById(R.id.tmore7);
            TextView tmore8 = alertView.findViewById(R.id.tmore8);
            TextView tmore9 = alertView.findViewById(R.id.tmore9);
            TextView tmore10 = alertView.findViewById(R.id.tmore10);

            // Each empty header falls back to the entry of HeaderSetting.defaultHeader at the same
            // index, which therefore needs at least ten entries.
            String sHeader[] = new String[10];
            sHeader[0] = headerSetting.getHeader("1");
            sHeader[1] = headerSetting.getHeader("2");
            sHeader[2] = headerSetting.getHeader("3");
            sHeader[3] = headerSetting.getHeader("4");
            sHeader[4] = headerSetting.getHeader("5");
            sHeader[5] = headerSetting.getHeader("6");
            sHeader[6] = headerSetting.getHeader("7");
            sHeader[7] = headerSetting.getHeader("8");
            sHeader[8] = headerSetting.getHeader("9");
            sHeader[9] = headerSetting.getHeader("10");
            sHeader[0] = sHeader[0].compareTo("") != 0 ? sHeader[0]
                    : HeaderSetting.defaultHeader[0];
            sHeader[1] = sHeader[1].compareTo("") != 0 ? sHeader[1]
                    : HeaderSetting.defaultHeader[1];
            sHeader[2] = sHeader[2].compareTo("") != 0 ? sHeader[2]
                    : HeaderSetting.defaultHeader[2];
            sHeader[3] = sHeader[3].compareTo("") != 0 ? sHeader[3]
                    : HeaderSetting.defaultHeader[3];
            sHeader[4] = sHeader[4].compareTo("") != 0 ? sHeader[4]
                    : HeaderSetting.defaultHeader[4];
            sHeader[5] = sHeader[5].compareTo("") != 0 ? sHeader[5]
                    : HeaderSetting.defaultHeader[5];
            sHeader[6] = sHeader[6].compareTo("") != 0 ? sHeader[6]
                    : HeaderSetting.defaultHeader[6];
            sHeader[7] = sHeader[7].compareTo("") != 0 ? sHeader[7]
                    : HeaderSetting.defaultHeader[7];
            sHeader[8] = sHeader[8].compareTo("") != 0 ? sHeader[8]
                    : HeaderSetting.defaultHeader[8];
            sHeader[9] = sHeader[9].compareTo("") != 0 ? sHeader[9]
                    : HeaderSetting.defaultHeader[9];

            tmore1.setText(sHeader[0]);
            tmore2.setText(sHeader[1]);
            tmore3.setText(sHeader[2]);
            tmore4.setText(sHeader[3]);
            tmore5.setText(sHeader[4]);
            tmore6.setText(sHeader[5]);
            tmore7.setText(sHeader[6]);
            tmore8.setText(sHeader[7]);
            tmore9.setText(sHeader[8]);
            tmore10.setText(sHeader[9]);

            final LinearLayout lo_Add1 = alertView
                    .findViewById(R.id.lo_Addmore1);
            final LinearLayout lo_Add2 = alertView
                    .findViewById(R.id.lo_Addmore2);
            final LinearLayout lo_Add3 = alertView
                    .findViewById(R.id.lo_Addmore3);
            final LinearLayout lo_Add4 = alertView
                    .findViewById(R.id.lo_Addmore4);
            final LinearLayout lo_Add5 = alertView
                    .findViewById(R.id.lo_Addmore5);
            final LinearLayout lo_Add6 = alertView
                    .findViewById(R.id.lo_Addmore6);
            final LinearLayout lo_Add7 = alertView
                    .findViewById(R.id.lo_Addmore7);
            final LinearLayout lo_Add8 = alertView
                    .findViewById(R.id.lo_Addmore8);
            final LinearLayout lo_Add9 = alertView
                    .findViewById(R.id.lo_Addmore9);
            final LinearLayout lo_Add10 = alertView
                    .findViewById(R.id.lo_Addmore10);

            final EditText emore1 = alertView
                    .findViewById(R.id.emore1);
            final EditText emore2 = alertView
                    .findViewById(R.id.emore2);
            final EditText emore3 = alertView
                    .findViewById(R.id.emore3);
            final EditText emore4 = alertView
                    .findViewById(R.id.emore4);
            final EditText emore5 = alertView
                    .findViewById(R.id.emore5);
            final EditText emore6 = alertView
                    .findViewById(R.id.emore6);
            final EditText emore7 = alertView
                    .findViewById(R.id.emore7);
            final EditText emore8 = alertView
                    .findViewById(R.id.emore8);
            final EditText emore9 = alertView
                    .findViewById(R.id.emore9);
            final EditText emore10 = alertView
                    .findViewById(R.id.emore10);

            // A count of 1 to 10 shows that many note rows from the top; any other number leaves
            // the rows as the layout defines them, and non-numeric text throws into the outer
            // catch.
            int i = Integer.parseInt(mConfigApp.getTotalAdd());
            switch (i) {
                case 1:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.GONE);
                    lo_Add3.setVisibility(View.GONE);
                    lo_Add4.setVisibility(View.GONE);
                    lo_Add5.setVisibility(View.GONE);
                    lo_Add6.setVisibility(View.GONE);
                    lo_Add7.setVisibility(View.GONE);
                    lo_Add8.setVisibility(View.GONE);
                    lo_Add9.setVisibility(View.GONE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 2:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.GONE);
                    lo_Add4.setVisibility(View.GONE);
                    lo_Add5.setVisibility(View.GONE);
                    lo_Add6.setVisibility(View.GONE);
                    lo_Add7.setVisibility(View.GONE);
                    lo_Add8.setVisibility(View.GONE);
                    lo_Add9.setVisibility(View.GONE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 3:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.VISIBLE);
                    lo_Add4.setVisibility(View.GONE);
                    lo_Add5.setVisibility(View.GONE);
                    lo_Add6.setVisibility(View.GONE);
                    lo_Add7.setVisibility(View.GONE);
                    lo_Add8.setVisibility(View.GONE);
                    lo_Add9.setVisibility(View.GONE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 4:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.VISIBLE);
                    lo_Add4.setVisibility(View.VISIBLE);
                    lo_Add5.setVisibility(View.GONE);
                    lo_Add6.setVisibility(View.GONE);
                    lo_Add7.setVisibility(View.GONE);
                    lo_Add8.setVisibility(View.GONE);
                    lo_Add9.setVisibility(View.GONE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 5:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.VISIBLE);
                    lo_Add4.setVisibility(View.VISIBLE);
                    lo_Add5.setVisibility(View.VISIBLE);
                    lo_Add6.setVisibility(View.GONE);
                    lo_Add7.setVisibility(View.GONE);
                    lo_Add8.setVisibility(View.GONE);
                    lo_Add9.setVisibility(View.GONE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 6:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.VISIBLE);
                    lo_Add4.setVisibility(View.VISIBLE);
                    lo_Add5.setVisibility(View.VISIBLE);
                    lo_Add6.setVisibility(View.VISIBLE);
                    lo_Add7.setVisibility(View.GONE);
                    lo_Add8.setVisibility(View.GONE);
                    lo_Add9.setVisibility(View.GONE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 7:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.VISIBLE);
                    lo_Add4.setVisibility(View.VISIBLE);
                    lo_Add5.setVisibility(View.VISIBLE);
                    lo_Add6.setVisibility(View.VISIBLE);
                    lo_Add7.setVisibility(View.VISIBLE);
                    lo_Add8.setVisibility(View.GONE);
                    lo_Add9.setVisibility(View.GONE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 8:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.VISIBLE);
                    lo_Add4.setVisibility(View.VISIBLE);
                    lo_Add5.setVisibility(View.VISIBLE);
                    lo_Add6.setVisibility(View.VISIBLE);
                    lo_Add7.setVisibility(View.VISIBLE);
                    lo_Add8.setVisibility(View.VISIBLE);
                    lo_Add9.setVisibility(View.GONE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 9:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.VISIBLE);
                    lo_Add4.setVisibility(View.VISIBLE);
                    lo_Add5.setVisibility(View.VISIBLE);
                    lo_Add6.setVisibility(View.VISIBLE);
                    lo_Add7.setVisibility(View.VISIBLE);
                    lo_Add8.setVisibility(View.VISIBLE);
                    lo_Add9.setVisibility(View.VISIBLE);
                    lo_Add10.setVisibility(View.GONE);
                    break;
                case 10:
                    lo_Add1.setVisibility(View.VISIBLE);
                    lo_Add2.setVisibility(View.VISIBLE);
                    lo_Add3.setVisibility(View.VISIBLE);
                    lo_Add4.setVisibility(View.VISIBLE);
                    lo_Add5.setVisibility(View.VISIBLE);
                    lo_Add6.setVisibility(View.VISIBLE);
                    lo_Add7.setVisibility(View.VISIBLE);
                    lo_Add8.setVisibility(View.VISIBLE);
                    lo_Add9.setVisibility(View.VISIBLE);
                    lo_Add10.setVisibility(View.VISIBLE);
                    break;
            }
            Button savebt = alertView.findViewById(R.id.savemore);
            savebt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // When all ten fields are empty the dialog just closes and nothing is written
                    // anywhere.
                    String dmore1 = emore1.getText().toString();
                    if (dmore1.compareTo("") == 0
                            && emore2.getText().toString().compareTo("") == 0
                            && emore3.getText().toString().compareTo("") == 0
                            && emore4.getText().toString().compareTo("") == 0
                            && emore5.getText().toString().compareTo("") == 0
                            && emore6.getText().toString().compareTo("") == 0
                            && emore7.getText().toString().compareTo("") == 0
                            && emore8.getText().toString().compareTo("") == 0
                            && emore9.getText().toString().compareTo("") == 0
                            && emore10.getText().toString().compareTo("") == 0) {
                        addMoreDialog.dismiss();
                        dialogShown = false;
                    } else {

                        // In Excel-compatible mode a tab, built from byte 9, is appended to each
                        // non-empty note before writing. Example: notes "a#b" and "" become
                        // ,"a*b<tab>","" at the start of the appended text.
                        if (mConfigApp.getExcel_Comp()) {
                            byte[] b = {(byte) 9};
                            String gaps;
                            try {
                                gaps = new String(b, "UTF-8");
                                String f1 = emore1.getText().toString();
                                String f2 = emore2.getText().toString();
                                String f3 = emore3.getText().toString();
                                String f4 = emore4.getText().toString();
                                String f5 = emore5.getText().toString();
                                String f6 = emore6.getText().toString();
                                String f7 = emore7.getText().toString();
                                String f8 = emore8.getText().toString();
                                String f9 = emore9.getText().toString();
                                String f10 = emore10.getText().toString();
                                f1 = f1.compareTo("") != 0 ? f1 + gaps : f1;
                                f2 = f2.compareTo("") != 0 ? f2 + gaps : f2;
                                f3 = f3.compareTo("") != 0 ? f3 + gaps : f3;
                                f4 = f4.compareTo("") != 0 ? f4 + gaps : f4;
                                f5 = f5.compareTo("") != 0 ? f5 + gaps : f5;
                                f6 = f6.compareTo("") != 0 ? f6 + gaps : f6;
                                f7 = f7.compareTo("") != 0 ? f7 + gaps : f7;
                                f8 = f8.compareTo("") != 0 ? f8 + gaps : f8;
                                f9 = f9.compareTo("") != 0 ? f9 + gaps : f9;
                                f10 = f10.compareTo("") != 0 ? f10 + gaps : f10;

                                // The row text starts with a comma and quotes each note, with '#'
                                // turned into '*' so a note cannot add fields to the '#'-separated
                                // data written below; Util.appendLog receives it with the CSV
                                // header.
                                Util.appendLog(mConfigApp.getHeadCSV(),
                                        ",\""
                                                + f1.replace("#",
                                                "*")

                                                + "\",\""
                                                + f2.replace(
                                                "#", "*")
                                                + "\",\""
                                                + f3.replace(
                                                "#", "*")
                                                + "\",\""
                                                + f4.replace(
                                                "#", "*")
                                                + "\",\""
                                                + f5.replace(
                                                "#", "*")
                                                + "\",\""
                                                + f6.replace(
                                                "#", "*")
                                                + "\",\""
                                                + f7.replace(
                                                "#", "*")
                                                + "\",\""
                                                + f8.replace(
                                                "#", "*")
                                                + "\",\""
                                                + f9.replace(
                                                "#", "*")
                                                + "\",\""
                                                + f10
                                                .replace("#",
                                                        "*")
                                                + "\"",
                                        mConfigApp);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        } else {

                            // Plain mode writes the same quoted row without the added tabs.
                            Util.appendLog(mConfigApp.getHeadCSV(),
                                    ",\""
                                            + emore1.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore2.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore3.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore4.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore5.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore6.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore7.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore8.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore9.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\",\""
                                            + emore10.getText()
                                            .toString()
                                            .replace("#", "*")
                                            + "\"",
                                    mConfigApp);

                        }

                        // The ten notes joined by '#' become ConfigApp's extra data; it always has
                        // ten fields, empty ones included.
                        String dataExl = emore1.getText().toString()
                                .replace("#", "*")
                                + "#"
                                + emore2.getText().toString().replace("#", "*")
                                + "#"
                                + emore3.getText().toString().replace("#", "*")
                                + "#"
                                + emore4.getText().toString().replace("#", "*")
                                + "#"
                                + emore5.getText().toString().replace("#", "*")
                                + "#"
                                + emore6.getText().toString().replace("#", "*")
                                + "#"
                                + emore7.getText().toString().replace("#", "*")
                                + "#"
                                + emore8.getText().toString().replace("#", "*")
                                + "#"
                                + emore9.getText().toString().replace("#", "*")
                                + "#"
                                + emore10.getText().toString()
                                .replace("#", "*");
                        mConfigApp.setExtraData(dataExl);
                        // Indices 0, 2 to 4 and 6 to 8 give the ID and the Thai and English name
                        // parts used for the file name. Parts are joined with '_' and a non-empty
                        // middle name is put in: first "A", middle "B", last "C" give thName
                        // "A_B_C" and enLastFirstName "C_A_B".
                        String dataRaw = mConfigApp.getRawData();
                        String[] dataL = dataRaw.split("#");
                        String pid = dataL[0];
                        String thFirstName = dataL[2];
                        String thLastName = dataL[4];
                        String thMiddleName = dataL[3];
                        String enFirstName = dataL[6];
                        String enLastName = dataL[8];
                        String enMiddleName = dataL[7];
                        String thName = thFirstName + "_" + thLastName;
                        thName = thMiddleName.compareTo("") != 0 ? thFirstName + "_"
                                + thMiddleName + "_" + thLastName : thName;
                        String enName = enFirstName + "_" + enLastName;
                        enName = enMiddleName.compareTo("") != 0 ? enFirstName
                                + "_" + enMiddleName + "_" + enLastName
                                : enName;
                        String enLastFirstName = enLastName + "_" + enFirstName;
                        enLastFirstName = enMiddleName.compareTo("") != 0 ? enLastName
                                + "_" + enFirstName + "_" + enMiddleName
                                : enLastFirstName;

                        String fname = "";
                        String timeName = "";

                        // In save-last-only mode the base name has no time part, so the same card
                        // always maps to the same file name; otherwise Util.genTimeName adds the
                        // current time. Setting 0 uses the ID, 1 the Thai name, 2 the English
                        // name, 3 last-then-first and 4 the app name; any other value leaves fname
                        // empty.
                        if (mConfigApp.getAutoSaveLastOnly()) {

                            int nidName = mConfigApp.getrg_NIDName();
                            switch (nidName) {
                                case 0:
                                    fname = pid;
                                    break;
                                case 1:
                                    fname = thName;
                                    break;
                                case 2:
                                    fname = enName;
                                    break;
                                case 3:
                                    fname = enLastFirstName;
                                    break;
                                case 4:
                                    fname = mConfigApp.getAppName();
                            }
                        } else {
                            timeName = Util.genTimeName(new Date());
                            int nidName = mConfigApp.getrg_NIDName();
                            switch (nidName) {
                                case 0:
                                    fname = pid + timeName;
                                    break;
                                case 1:
                                    fname = thName + timeName;
                                    break;
                                case 2:
                                    fname = enName + timeName;
                                    break;
                                case 3:
                                    fname = enLastFirstName + timeName;
                                    break;
                                case 4:
                                    fname = mConfigApp.getAppName() + timeName;
                            }
                        }

                        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                        String str = "";


                        // Counts the parts while rejoining so the last one gets no trailing '#'.
                        int cnt = 0;
                        // Reads the card's existing _Data.txt under the same base name, so saved
                        // card fields are kept and only the note fields change.
                        str = Util.ReadTextFile(
                                mConfigApp.getSaveDataFolder()
                                        + "/"
                                        + fname
                                        + "_Data.txt");

                        // Splitting with a limit of 45 yields at most 45 parts, and the last part
                        // keeps any further '#' characters. Indices 35 to 44 are then overwritten
                        // with the ten notes. The 44 separators appended make a missing or short
                        // _Data.txt give 45 parts too; any surplus lands in part 44, which the
                        // last note replaces.
                        String[] data = (str + "############################################").split("#", 45);
                        data[35] = emore1.getText().toString()
                                .replace("#", "*");
                        data[36] = emore2.getText().toString()
                                .replace("#", "*");
                        data[37] = emore3.getText().toString()
                                .replace("#", "*");
                        data[38] = emore4.getText().toString()
                                .replace("#", "*");
                        data[39] = emore5.getText().toString()
                                .replace("#", "*");
                        data[40] = emore6.getText().toString()
                                .replace("#", "*");
                        data[41] = emore7.getText().toString()
                                .replace("#", "*");
                        data[42] = emore8.getText().toString()
                                .replace("#", "*");
                        data[43] = emore9.getText().toString()
                                .replace("#", "*");
                        data[44] = emore10.getText().toString()
                                .replace("#", "*");
                        String dData = "";

                        // Rejoins the parts with '#' between them; 45 parts give 44 separators,
                        // the same shape the split expects on the next save.
                        for (String aData : data) {
                            if (cnt != data.length - 1) {
                                dData = dData + aData + "#";
                            } else {
                                dData = dData + aData;
                            }
                            cnt++;
                        }
                        // The rebuilt _Data.txt is written only when text auto-save is on; the CSV
                        // row and the extra data above are written regardless.
                        if (mConfigApp.getAutoSaveText()) {
                            Util.WriteTextFiles(
                                    mConfigApp.getSaveDataFolder()
                                            + "/"
                                            + fname
                                            + "_Data.txt", dData,
                                    false);
                        }
                        // Util.DataText formats the raw card data with the ten notes; in last-only
                        // mode the result goes to fname.txt.
                        if (mConfigApp.getAutoSaveData()) {
                            String outPutText = Util
                                    .DataText(
                                            mConfigApp.getRawData(),
                                            new String[]{
                                                    emore1.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore2.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore3.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore4.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore5.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore6.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore7.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore8.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore9.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*"),
                                                    emore10.getText()
                                                            .toString()
                                                            .replace(
                                                                    "#",
                                                                    "*")});

                            if (mConfigApp.getAutoSaveLastOnly()) {
                                Util.WriteTextFiles(
                                        mConfigApp.getSaveDataFolder()
                                                + "/" + fname + ".txt",
                                        outPutText, true);
                            } else {
                                // This recomputes the same base name as fname above and reuses the
                                // same timeName. That way the .txt output pairs with the _Data.txt
                                // file written for this save.
                                String baseName = "";
                                switch (mConfigApp
                                        .getrg_NIDName()) {
                                    case 0:
                                        baseName = pid;
                                        break;
                                    case 1:
                                        baseName = thName;
                                        break;
                                    case 2:
                                        baseName = enName;
                                        break;
                                    case 3:
                                        baseName = enLastFirstName;
                                        break;
                                    case 4:
                                        baseName = mConfigApp.getAppName();
                                }
                                Util.WriteTextFiles(
                                        mConfigApp.getSaveDataFolder()
                                                + "/" + baseName + timeName + ".txt",
                                        outPutText, true);
                            }
                        }

                        // Closing clears the open flag and hides the add-more button until
                        // setAddMoreVisible shows it again.
                        addMoreDialog.dismiss();
                        dialogShown = false;
                        setAddMoreInvisible();
                    }
                }
            });
            Button cancelbt = addMoreDialog
                    .findViewById(R.id.cancelmore);
            cancelbt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // Cancel closes without writing anything and clears the open flag.
                    addMoreDialog.dismiss();
                    dialogShown = false;
                }
            });
            // As in setFixAge, show() runs before the flag check, and the flag is only set when it
            // was clear.
            addMoreDialog.show();
            if (dialogShown) {
                return;

            }
            dialogShown = true;

            addMoreDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites SetNameBluetooth.xml so the item whose address attribute equals the current device
     * gets str as its name text. Items are found by attribute here, while getNickname matches the
     * address child element; createBTNameXML writes both with the same value. Errors are printed
     * and the file is left as it was.
     */
    private void writeToXML(String str) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(mConfigApp.getNIDReaderFolder()
                    + "/SetNameBluetooth.xml");
            Document doc;
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            doc = dBuilder.parse(fis);
            // Starts at the first item and walks its siblings; whitespace text nodes between items
            // have no attributes, so the null check passes over them.
            Node node = doc.getElementsByTagName("item").item(0);

            while (node != null) {
                NamedNodeMap nnm = node.getAttributes();
                if (nnm != null) {
                    Node n = nnm.getNamedItem("address");
                    if (n.getNodeValue().compareTo(
                            mConfigApp.getCurrentdevice()) == 0) {
                        NodeList nodeList = node.getChildNodes();
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node tempNode = nodeList.item(i);
                            if ("name".equals(tempNode.getNodeName())) {
                                tempNode.setTextContent(str);
                            }
                        }
                    }
                }
                node = node.getNextSibling();
            }
            // The whole document is serialized back over the same file, replacing its content.
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(
                    mConfigApp.getNIDReaderFolder()
                            + "/SetNameBluetooth.xml"));
            transformer.transform(source, result);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates SetNameBluetooth.xml holding one placeholder item that carries its address both as
     * an attribute and as a child element, plus a name element. Every failure here is ignored
     * without a trace.
     */
    private void createBTNameXML() {
        File xmlFile = new File(
                mConfigApp.getNIDReaderFolder()
                        + "/SetNameBluetooth.xml");
        try {
            xmlFile.createNewFile();
        } catch (IOException e1) {

        }
        FileOutputStream f = null;
        try {
            f = new FileOutputStream(xmlFile);
        } catch (FileNotFoundException e1) {

        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(f, "UTF-8");
            // Declares the document standalone and turns on indented output through the XmlPull
            // indent feature.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output",
                    true);
            serializer.startTag(null, "bluetooth");

            serializer.startTag(null, "item");
            serializer.attribute(null, "address", "ExampleVendor");
            serializer.startTag(null, "address");
            serializer.text("ExampleVendor");
            serializer.endTag(null, "address");
            serializer.startTag(null, "name");
            serializer.text("ExampleVendor");
            serializer.endTag(null, "name");
            serializer.endTag(null, "item");
            serializer.endTag(null, "bluetooth");
            serializer.endDocument();

            serializer.flush();

            if (f != null) {
                f.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Writes SetHeader.xml with ten items addressed "1" to "10", each named with the default
     * header at the same position; failures are ignored.
     */
    private void createHeaderXML() {
        File xmlFile = new File(
                mConfigApp.getNIDReaderFolder() + "/SetHeader.xml");
        try {
            xmlFile.createNewFile();
        } catch (IOException e1) {

        }
        FileOutputStream f = null;
        try {
            f = new FileOutputStream(xmlFile);
        } catch (FileNotFoundException e1) {

        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(f, "UTF-8");
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output",
                    true);
            serializer.startTag(null, "header");
            String[] defaultHeader = HeaderSetting.defaultHeader;
            // Exactly ten items, matching the ten note rows and the keys HeaderSetting is asked
            // for.
            for (int i = 0; i < 10; i++) {
                serializer.startTag(null, "item");
                serializer.attribute(null, "address", String.valueOf(i + 1));
                serializer.startTag(null, "address");
                serializer.text(String.valueOf(i + 1));
                serializer.endTag(null, "address");
                serializer.startTag(null, "name");
                serializer.text(defaultHeader[i]);
                serializer.endTag(null, "name");
                serializer.endTag(null, "item");
            }
            serializer.endTag(null, "header");
            serializer.endDocument();

            serializer.flush();

            if (f != null) {
                f.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the name text of the first item whose address child equals the given address. With
     * no match, or on a parse or I/O failure, it returns ReaderName. addressMatched is reset to
     * false before every return so the next call starts a fresh search.
     */
    public String getNickname(String address) {
        FileInputStream fis;
        Document doc;
        try {
            fis = new FileInputStream(mConfigApp.getNIDReaderFolder()
                    + "/SetNameBluetooth.xml");
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            doc = dBuilder.parse(fis);
            Node node = doc.getElementsByTagName("item").item(0);
            // Walks the first item and its siblings; text nodes between items have no children, so
            // they only move the loop on.
            while (node != null && addressMatched == false) {
                NodeList nodeList = node.getChildNodes();
                for (int i = 0; i < nodeList.getLength() && addressMatched == false; i++) {
                    Node tempNode = nodeList.item(i);
                    if ("address".equals(tempNode.getNodeName())) {
                        if (tempNode.getTextContent().compareTo(address) == 0) {
                            addressMatched = true;
                            unmatchedAddresses = 0;
                            // The name is read from the same item's children. An item with a
                            // matching address but no name element leaves addressMatched true,
                            // ends both loops and falls through to the ReaderName fallback below.
                            for (int a = 0; a < nodeList.getLength(); a++) {
                                Node node1 = nodeList.item(a);
                                if ("name".equals(node1.getNodeName())) {
                                    addressMatched = false;
                                    return node1.getTextContent();
                                }
                            }
                        } else {
                            unmatchedAddresses++;
                        }
                    }
                }
                node = node.getNextSibling();
            }
            if (unmatchedAddresses > 0) {
                addressMatched = false;
                return ReaderName;
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        addressMatched = false;
        return ReaderName;
    }

    // Start downloading data
    private void startDownload() {
        // The URL and the destination path reach doInBackground as aurl[0] and aurl[1].
        String urldlj = mConfigApp.getURLDLJ();
        String dlj = mConfigApp.getDLJPath();
        new DownloadFileAsync().execute(urldlj, dlj);
    }

    // Displaying downloading data progress dialog
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        // Managed dialog: showDialog(DIALOG_DOWNLOAD_PROGRESS) in onPreExecute lands here and
        // builds a horizontal, non-cancelable progress dialog; any other id gives no dialog.
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading file..");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    // --------------------------GUI update, function for showing state
    //
    // Visible status
    public void setStatusVisible() {
        tStatus.setVisibility(View.VISIBLE);
    }

    // Status Invisible
    public void setStatusInvisible() {
        tStatus.setVisibility(View.INVISIBLE);
    }

    // status connect
    public void setStatusConnect() {
        // Sets the Bluetooth flag read by the reader dialogs and switches the icon to the
        // connected image.
        mConfigApp.setBluetooth(true);
        tStatus.setText("Connected");
        bluetooth_iv.setImageDrawable(getResources().getDrawable(
                R.drawable.bluetooth2));
    }

    // status Disconnect
    public void setStatusDisConnect() {
        // Also called by mReceiver when the configured reader disconnects or the adapter turns
        // off.
        mConfigApp.setBluetooth(false);
        tStatus.setText("DisConnect");
        bluetooth_iv.setImageDrawable(getResources().getDrawable(
                R.drawable.bluetooth1));
    }

    // USB connect
    public void setUSBConnect() {
        // Sets the USB flag read by the reader dialogs and switches the USB icon to its connected
        // image.
        mConfigApp.setUSB(true);
        usb_iv.setImageDrawable(getResources().getDrawable(
                R.drawable.usb2));
    }

    // USB Disconnect
    public void setUSBDisConnect() {
        // Clears the USB flag, so the reader dialogs no longer list the USB reader.
        mConfigApp.setUSB(false);
        usb_iv.setImageDrawable(getResources().getDrawable(
                R.drawable.usb1));
    }
    // Status demo
    public void setStatusDemo() {
        tStatus.setText("Demo Mode");
    }

    // Display age
    public void setAge(int year, int month, int day) {
        String sYear = "";
        String sMonth = "";
        String sDay = "";

        // The branches pick which parts appear. Years and months with 0 days: years, months and a
        // "full" suffix. Years only: years and a "complete" suffix. Months only: the month text
        // goes into the year view. All zero: "-". Example: (0, 5, 3) matches no special branch and
        // shows "0 ปี 5 เดือน 3 วัน ".
        if (year != 0 && month != 0 && day == 0) {
            sYear = year + " ปี ";
            sMonth = month + " เดือน";
            sDay = "เต็ม ";
        } else if (year != 0 && month == 0 && day == 0) {
            sYear = year + " ปี";
            sDay = "บริบูรณ์ ";
        } else if (year != 0 && month == 0 && day != 0) {
            sYear = year + " ปี ";
            sDay = day + " วัน ";
        } else if (year == 0 && month != 0 && day == 0) {
            sYear = month + " เดือน";
            sDay = "เต็ม";
        } else if (year == 0 && month == 0 && day != 0) {
            sYear = day + " วัน ";
            sDay = "";
        } else if (year == 0 && month == 0 && day == 0) {
            sYear = "-";
            sDay = "";
        } else {
            sYear = year + " ปี ";
            sMonth = month + " เดือน ";
            sDay = day + " วัน ";
        }

        tAgeYearStatus.setVisibility(View.VISIBLE);
        tAgeMonthStatus.setVisibility(View.VISIBLE);
        tAgeDayStatus.setVisibility(View.VISIBLE);
        tAgeYearStatus.setText(sYear);
        tAgeMonthStatus.setText(sMonth);
        tAgeDayStatus.setText(sDay);
        // The joined text is stored in ConfigApp, where DataText reads it for the age line.
        String age = sYear + sMonth + sDay;
        mConfigApp.setAge(age);
    }

    public void setAgeInvi() {
        tAgeYearStatus.setVisibility(View.INVISIBLE);
        tAgeMonthStatus.setVisibility(View.INVISIBLE);
        tAgeDayStatus.setVisibility(View.INVISIBLE);

    }

    // Show allTimer
    public void setAllTimer(long time) {
        // Appends to the current text: with "1.2 s" shown and a time of 2345 ms the view reads
        // "1.2 s, 2.3 s". %.1f rounds to one decimal and uses the default locale's separator.
        String second = String.format("%.1f", time / 1000.0);
        tReadTime.setText(tReadTime.getText() + ", " + second + " s");
    }

    // Show Timer
    public void setTimer(long time) {
        String second = String.format("%.1f", time / 1000.0);
        // Replaces the text; a time of 0 gives "0.0 s", which the back key uses to reset the view.
        tReadTime.setText(second + " s");

    }

    // Show Add More Button
    public void setAddMoreVisible() {
        // Shown only when the configured note count is not "0", the same test the button's click
        // handler applies.
        if (mConfigApp.getTotalAdd().compareTo("0") != 0) {
            bt_AddMore.setVisibility(View.VISIBLE);
        }
    }

    // Set AddMore Invisible
    public void setAddMoreInvisible() {
        bt_AddMore.setVisibility(View.INVISIBLE);
    }

    // --------Get ContextMain
    private Context getContext() {
        // The reader workers receive both this activity and this application context.
        return getApplicationContext();
    }

    // Create Menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.nid_reader_main, menu);
        return true;
    }

    // On extra-large screens, open the menu as on a large screen
    @Override
    public void openOptionsMenu() {
        // screenLayout of the shared Configuration is overwritten whole, not only its size bits,
        // for the duration of the super call and restored from the saved value right after.
        final Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            final int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }

    }

    // Selection Menu
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // menu_exit opens the gallery rather than leaving; menu_lastcard shows the reader dialog
        // without the USB model labels used by the icons.
        switch (item.getItemId()) {
            case R.id.menu_about:
                about();
                return true;
            case R.id.menu_exit:
                Intent intent = new Intent(getApplicationContext(),
                        AndroidCustomGallery.class);
                startActivity(intent);
                return true;
            case R.id.menu_info:
                startActivity(new Intent(this, InfoMainActivity.class));
                return true;
            case R.id.menu_share:
                messageDialog("แบ่งปันและส่งออก", this);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingMainActivity.class));
                return true;
            case R.id.menu_lastcard:
                boolean bluetooth = mConfigApp.getBluetooth();
                boolean usb = mConfigApp.getUSB();
                // Same static getter as the icons; the USB branches read this reader's serial
                // number.
                RDJavaCard reader = AutoReadNIDUSB.getRDJavaCard();
                if (bluetooth && usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            this).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่านบลูทูธ\n"
                            + getNickname(mConfigApp.getCurrentdevice())
                            + "\n\nเชื่อมต่ออยู่กับเครื่องอ่าน USB\n"
                            + reader.getSerialNum());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(
                                            MainActivity.this,
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else if (bluetooth && !usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            this).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่านบลูทูธ\n"
                            + getNickname(mConfigApp.getCurrentdevice()));
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(
                                            MainActivity.this,
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else if (!bluetooth && usb) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            this).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("เชื่อมต่ออยู่กับเครื่องอ่าน USB\n"
                            + reader.getSerialNum());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(
                                            MainActivity.this,
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            this).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + ": เครื่องอ่าน");
                    alertDialog.setMessage("ไม่มีการเชื่อมต่อกับเครื่องอ่าน");
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("หาเครื่องอ่านอีกครั้ง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(
                                            MainActivity.this,
                                            ReaderDiscovery.class);

                                    startActivity(intent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.setButton2("ปิด",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().getAttributes().gravity = Gravity.TOP
                            | Gravity.CENTER_HORIZONTAL;
                    alertDialog.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the share dialog with three actions: share the current card through a reader worker,
     * export the CSV, or zip the save folder. Each action closes the dialog when done.
     */
    public void messageDialog(String title, Context context) {
        final Dialog myDialog = new Dialog(context);
        myDialog.setContentView(R.layout.shared_gallery);
        myDialog.setTitle(title);
        myDialog.setCancelable(true);
        Button noBtn = myDialog.findViewById(R.id.Shared_This);
        noBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reader-main value 0 (demo card) shares through the USB reader when there is
                // one (connect type Bluetooth only has none) and otherwise through the Bluetooth
                // reader, 1 through the USB reader and 2 through the Bluetooth reader. Any other
                // value means there is no card to share.
                if (mConfigApp.getReaderMain() == 0) {
                    if (mAutoReadNID_usb != null)
                        mAutoReadNID_usb.DoShareNID();
                    else
                        mAutoReadNID.DoShareNID();
                } else if (mConfigApp.getReaderMain() == 1) {
                    mAutoReadNID_usb.DoShareNID();
                } else if (mConfigApp.getReaderMain() == 2) {
                    mAutoReadNID.DoShareNID();
                } else {
                    Toast.makeText(v.getContext(), "ไม่มีข้อมูลบัตร ไม่สามารถแชร์ได้", Toast.LENGTH_LONG).show();
                }
                myDialog.dismiss();
            }
        });

        Button yesBtn = myDialog.findViewById(R.id.Shared_CSV);
        yesBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CSV export runs when either the CSV in the app folder or System/AThaiID.cso
                // exists; with neither, a non-cancelable alert says there is no CSV file.
                try {
                    File nFile = new File(
                            Environment.getExternalStorageDirectory() + "/"
                                    + mConfigApp.getAppName() + "/AThaiID.csv");
                    File nFile2 = new File(
                            Environment.getExternalStorageDirectory() + "/"
                                    + mConfigApp.AppName + "/System/AThaiID.cso");
                    if (nFile.isFile() == false && nFile2.isFile() == false) {
                        final AlertDialog nalertDialog = new AlertDialog.Builder(
                                v.getContext()).create();
                        nalertDialog.setTitle(mConfigApp.getAppName() + ": ไม่สามารถส่งออกได้");
                        nalertDialog
                                .setMessage("ไม่สามารถส่งออกได้ เนื่องจากไม่มีไฟล์ CSV");
                        nalertDialog.setCanceledOnTouchOutside(false);
                        nalertDialog.setCancelable(false);
                        nalertDialog.setButton("ตกลง",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        nalertDialog.show();

                    } else {
                        Util.readAndInsert(mConfigApp, v.getContext(), progressBar);
                    }
                } catch (UnsupportedEncodingException | FileNotFoundException e) {
                    e.printStackTrace();

                }
                myDialog.dismiss();

            }
        });

        Button btnAll = myDialog.findViewById(R.id.Shared_All);
        btnAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamp names the archive AThaiID_AllData_<yyyy-MM-dd_HH.mm.ss>.zip in the
                // external cache folder.
                String Time = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss")
                        .format(new Date());
                File nFile = new File(Environment.getExternalStorageDirectory()
                        + "/" + mConfigApp.getAppName() + "/AThaiID.csv");
                // Without the CSV only the save folder's direct entries are zipped. The two loops
                // count the entries and copy them into a new array; an empty folder, or one that
                // cannot be listed, shows a "no file" alert instead.
                if (nFile.isFile() == false) {
                    File file = new File(mConfigApp.getSaveDataFolder());
                    File[] files = file.listFiles();
                    if (files != null) {
                        File[] newFile = null;
                        int cnt = 0;
                        for (File f : files) {
                            cnt++;
                        }

                        newFile = new File[cnt];
                        cnt = 0;
                        for (File f : files) {
                            newFile[cnt] = f;
                            cnt++;
                        }

                        if (cnt != 0) {

                            new Util.zip(progressBar, newFile,
                                    getExternalCacheDir() + "/" + "AThaiID_AllData_"
                                            + Time + ".zip", Time, v.getContext())
                                    .execute();

                        } else {
                            final AlertDialog nalertDialog = new AlertDialog.Builder(
                                    v.getContext()).create();
                            nalertDialog.setTitle(mConfigApp.getAppName()
                                    + ": ไม่สามารถส่งออกได้");
                            nalertDialog
                                    .setMessage("ไม่สามารถส่งออกได้ เนื่องจากไม่มีไฟล์");
                            nalertDialog.setCanceledOnTouchOutside(false);
                            nalertDialog.setCancelable(false);
                            nalertDialog.setButton("ตกลง",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            dialog.dismiss();

                                        }
                                    });

                            nalertDialog.show();
                        }
                    } else {
                        final AlertDialog nalertDialog = new AlertDialog.Builder(
                                v.getContext()).create();
                        nalertDialog.setTitle(mConfigApp.getAppName() + ": ไม่สามารถส่งออกได้");
                        nalertDialog.setMessage("ไม่สามารถส่งออกได้ เนื่องจากไม่มีไฟล์");
                        nalertDialog.setCanceledOnTouchOutside(false);
                        nalertDialog.setCancelable(false);
                        nalertDialog.setButton("ตกลง",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        dialog.dismiss();

                                    }
                                });

                        nalertDialog.show();
                        return;
                    }
                } else {
                    // With the CSV present the array is one slot longer and the CSV goes last.
                    // Example: three saved files give four entries, and a folder that cannot be
                    // listed gives the CSV alone.
                    File file = new File(mConfigApp.getSaveDataFolder());
                    File[] files = file.listFiles();
                    File[] newFile = null;
                    int cnt = 0;
                    if (files != null) {
                        for (File f : files) {
                            cnt++;
                        }
                        newFile = new File[cnt + 1];
                        cnt = 0;
                        for (File f : files) {
                            newFile[cnt] = f;
                            cnt++;
                        }
                        newFile[cnt] = new File(
                                Environment.getExternalStorageDirectory() + "/"
                                        + mConfigApp.getAppName() + "/AThaiID.csv");
                    } else {
                        newFile = new File[1];
                        newFile[0] = new File(
                                Environment.getExternalStorageDirectory() + "/"
                                        + mConfigApp.getAppName() + "/AThaiID.csv");
                    }
                    new Util.zip(progressBar, newFile, getExternalCacheDir()
                            + "/" + "AThaiID_AllData_" + Time + ".zip", Time,
                            v.getContext()).execute();
                }
                myDialog.dismiss();
            }
        });
        myDialog.show();

    }

    // -------------------------------About------------------------------------------------------------
    // event about Button
    public void about() {
        // Builds the about dialog with the app version, a web link, a Help button, the data and
        // DLJ paths and an agreement button.
        try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final TableLayout alertView = (TableLayout) inflater.inflate(
                    R.layout.nidreader_main_about, null, false);
            String Version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            final Dialog dialog = new Dialog(this, R.style.AboutDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(alertView);
            TextView tvVersion = alertView
                    .findViewById(R.id.versionName);
            tvVersion.setText(Version);
            // Link to Website
            TextView textView = alertView.findViewById(R.id.weblink);
            // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes it
            // respond to taps.
            textView.setText(Html
                    .fromHtml("<a href=\"http://www.vendor.example\">www.vendor.example</a> "));
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // Open Help
            Button nHelp = alertView.findViewById(R.id.Help);
            nHelp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The help PDF copied in onCreate is handed to a viewer through the
                    // FileProvider authority packageName + ".provider" with a read grant. Without
                    // a PDF viewer a long toast (duration 1) appears; a missing file does nothing.
                    File file = new File(mConfigApp.getHelp());
                    if (file.exists()) {
                        Uri path = FileProvider.getUriForFile(
                                MainActivity.this, getPackageName() + ".provider",
                                file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(v.getContext(),

                                    "No Application available to view pdf", 1)
                                    .show();
                        }
                    }
                }
            });

            TextView tvPathData = alertView.findViewById(R.id.SavePathDataTv);
            TextView tvPathDLJ = alertView.findViewById(R.id.PathDLJtv);
            tvPathData.setText(mConfigApp.getmNIDReaderAppFolder());
            // A LoadLIC failure jumps to the catch blocks below before the dialog is shown, so no
            // about dialog appears in that case.
            DLX dlj = new DLX();
            dlj.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ());
            Date date = dlj.getCreateDate();
            mConfigApp.setCreateDLJDate(dlj.getCreateDate());
            // Without a creation date only the path is shown; otherwise the year-month-day date
            // follows it.
            if (date == null) {
                tvPathDLJ.setText("DLA Info: " + "<" + mConfigApp.getDLJPath() + ">");
            } else {
                tvPathDLJ.setText("DLA Info: " + "<" + mConfigApp.getDLJPath() + ">  "
                        + formatter.format(date));
            }

            Button btn = dialog.findViewById(R.id.btn_ok_main_about);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialogShown = false;
                }
            });

            Button Agreementbt = dialog.findViewById(R.id.Agreementbt);
            Agreementbt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(),
                            Agreement.class);
                    intent.putExtra("Activity", "About");
                    startActivity(intent);
                    // Opening the agreement clears the flag while the about dialog itself stays
                    // open.
                    dialogShown = false;
                }
            });

            // As in the other dialogs, show() runs before the flag check.
            dialog.show();
            if (dialogShown) {
                return;

            }
            dialogShown = true;

            dialog.show();
        } catch (NameNotFoundException e) {

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    }

    // ----------------------------------------- Text save Application-----------------------------------
    private void writeToFile(String conf) {
        // Replaces configs.txt in private storage with conf; write errors are ignored.
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    openFileOutput("configs.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(conf);
            outputStreamWriter.close();
        } catch (IOException e) {

        }
    }

    /**
     * Returns the file's lines joined without line breaks, or "" when the file is missing or
     * unreadable.
     */
    private String readFromFile() {

        String ret = "";

        try {
            InputStream inputStream = openFileInput("configs.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        inputStream);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (IOException e) {
        }

        return ret;
    }

    // Back key
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is always consumed. With a card on screen it hides the card through the Bluetooth
        // worker, hides the age and shows "0.0 s"; otherwise it opens the exit dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mConfigApp.getShowCard()) {
                mAutoReadNID.DoShowNIDCard(false);
                setAgeInvi();
                setTimer(0);

                return true;
            } else {
                Exit();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Exit
    public void Exit() {
        // Shows the exit confirmation dialog; any exception while building it is printed.
        try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final TableLayout alertView = (TableLayout) inflater.inflate(
                    R.layout.nidreader_main_exit, null, false);
            final Dialog dialog = new Dialog(this, R.style.AboutDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(alertView);
            TextView tvVersion = alertView
                    .findViewById(R.id.tvTitleExit);
            tvVersion.setText(mConfigApp.getAppName()
                    + ": ปิดโปรแกรม");
            Button btn = dialog.findViewById(R.id.exit);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bluetooth is turned off on exit only when the off-Bluetooth option is set
                    // and the adapter is on.
                    if (mConfigApp.getOffBluetooth() == true) {
                        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                                .getDefaultAdapter();
                        if (mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.disable();
                        }
                    }
                    System.exit(0);
                    MainActivity.this.finish();

                }
            });

            final Button btncancel = dialog
                    .findViewById(R.id.cancelexit);
            btncancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // cancel() only closes the dialog.
                    dialog.cancel();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // check network connection
    public boolean isOnline() {
        // True while a network is connected or connecting; it does not test whether a server can
        // be reached.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    // Formatting data
    private String DataText(String dataRaw) {
        // One label per output line; dataRaw1 holds the value for the label at the same index,
        // with no-data defaults for the first sixteen and empty values for the ten notes.
        String[] str = {"เลขประจำตัวประชาชน", "ชื่อตัวและชื่อสกุล", "Name", "ที่อยู่",
                "เกิดวันที่", "วันออกบัตร", "วันบัตรหมดอายุ", "เพศ",
                "หน่วยงานที่ออกบัตร", "วันเวลาที่อ่านบัตร/เก็บข้อมูล", "โปรแกรม",
                "ชื่อเครื่อง/จุดตรวจ/สาขา", "อายุ", "เลขหมายคำขอบัตรประจำตัวประชาชน",
                "ชนิดเอกสาร", "หมายเหตุ", "บันทึก 1", "บันทึก 2", "บันทึก 3", "บันทึก 4",
                "บันทึก 5", "บันทึก 6", "บันทึก 7", "บันทึก 8", "บันทึก 9", "บันทึก 10"};
        String[] dataRaw1 = {"ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล",
                "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล",
                "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล",
                "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล", "ไม่มีข้อมูล",
                "", "", "", "", "", "", "", "", "", ""};
        // Fields 5, 33 and 32 are copied out before the shift below overwrites them.
        String[] s = dataRaw.split("#");

        dataRaw1[13] = s[5];
        dataRaw1[14] = s[33];
        dataRaw1[15] = s[32];
        // Shifts every field six places to the left, trimmed, then blanks the last six slots.
        // After the loop s[0] feeds the first label, s[1] to s[4] and s[5] to s[8] feed the two
        // name lines and s[9] to s[16] the address. Example: a 40-field input keeps shifted fields
        // in 0 to 33 and empties 34 to 39.
        for (int i = 6; i < s.length; i++) {
            s[i - 6] = s[i].trim();
            if (i == s.length - 1) {
                s[i] = "";
                s[i - 1] = "";
                s[i - 2] = "";
                s[i - 3] = "";
                s[i - 4] = "";
                s[i - 5] = "";
            }
        }
        String result = "";
        // An empty first field, or one containing "unknown", returns an error text instead of the
        // report.
        if (s[0].compareTo("") == 0) {
            return "บันทึกข้อมูลผิดพลาด";
        } else {
            String check = s[0];
            if (check.contains("unknown") || check.compareTo("") == 0) {
                return "บันทึกข้อมูลผิดพลาด";
            } else {
                // Groups the first field as 1-4-5-2-rest characters, e.g. "1234567890123" becomes
                // "1 2345 67890 12 3"; at least 12 characters are needed. The spaces are removed
                // again when the report is assembled.
                dataRaw1[0] = check.substring(0, 1) + " "
                        + check.substring(1, 5) + " "
                        + check.substring(5, 10) + " "
                        + check.substring(10, 12) + " " + check.substring(12);
                dataRaw1[1] = "";
                // Non-empty parts are joined with single spaces and no leading space.
                for (int i = 1; i < 5; i++) {
                    if (s[i].length() > 0) {
                        if (i != 1) {
                            dataRaw1[1] += " " + s[i];
                        } else {
                            dataRaw1[1] += s[i];
                        }
                    }
                }
                dataRaw1[2] = "";
                for (int i = 5; i < 9; i++) {
                    if (s[i].length() > 0) {
                        if (i != 5) {
                            dataRaw1[2] += " " + s[i];
                        } else {
                            dataRaw1[2] += s[i];
                        }
                    }
                }
                // The birth date from s[18], with dashes removed, is converted by
                // Util.BcToThaiFormat.
                dataRaw1[4] = Util.BcToThaiFormat(s[18].replace("-", ""));

                dataRaw1[3] = "";
                for (int i = 9; i < 17; i++) {
                    if (s[i].length() > 0) {
                        if (i != 9) {
                            dataRaw1[3] += " " + s[i];
                        } else {
                            dataRaw1[3] += s[i];
                        }
                    }
                }
                // An issue or expiry date containing eight zeros or eight nines is shown as the
                // lifelong text instead of a date.
                s[20] = s[20].replace("-", "");
                if (s[20].contains("00000000") || s[20].contains("99999999")) {
                    dataRaw1[5] = "ตลอดชีพ";
                } else {
                    dataRaw1[5] = Util.BcToThaiFormat(s[20]);
                }
                s[21] = s[21].replace("-", "");
                if (s[21].contains("00000000") || s[21].contains("99999999")) {
                    dataRaw1[6] = "ตลอดชีพ";
                } else {
                    dataRaw1[6] = Util.BcToThaiFormat(s[21]);
                }
                dataRaw1[7] = s[17];

                // Field 19 fills the issuer line only when the array holds at least 22 fields.
                if (s.length >= 22) {
                    dataRaw1[8] = s[19];
                }
                dataRaw1[9] = mConfigApp.getCreateTime();
                dataRaw1[10] = mConfigApp.getAppName() + " "
                        + mConfigApp.getAppver();
                dataRaw1[11] = mConfigApp.getModel();
                String[] sHeader = new String[10];
                // Notes come from s[29] to s[38], each guarded by the array length. A header that
                // is empty or starts with "บันทึก " leaves the note bare; any other header is put
                // in front, e.g. header "Phone" and note "0812" give "Phone: 0812".
                for (int i = 1; i <= 10; i++) {
                    sHeader[i - 1] = headerSetting.getHeader(String.valueOf(i));
                    if ((i + 28) < s.length) {
                        if (sHeader[i - 1].compareTo("") != 0) {
                            if (sHeader[i - 1].startsWith("บันทึก ")) {
                                dataRaw1[i + 15] = s[i + 28];
                            } else {
                                dataRaw1[i + 15] = sHeader[i - 1] + ": "
                                        + s[i + 28];
                            }
                        } else {
                            dataRaw1[i + 15] = s[i + 28];
                        }
                    }
                }

                // Each line is label, ": ", value and CRLF; the age line (index 12) takes
                // ConfigApp's stored age text from setAge, or the no-data text when it is empty.
                for (int i = 0; i < str.length; i++) {
                    result = result + str[i];
                    if (i == 0) {
                        dataRaw1[i] = dataRaw1[i].replace(" ", "");
                        result = result + ": " + dataRaw1[i];
                    } else if (i == 12) {// อายุ
                        mConfigApp = ConfigApp.getConfigApp();
                        if (mConfigApp.getAge() != null
                                && !mConfigApp.getAge().equals("")) {
                            result = result + ": " + mConfigApp.getAge();
                        } else {
                            result = result + ": ไม่มีข้อมูล";
                        }
                    } else {
                        result = result + ": " + dataRaw1[i];
                    }
                    result = result + "\r\n";
                }
            }
        }
        return result;
    }

    /**
     * Downloads aurl[0] to the path aurl[1] on a background thread while the progress dialog is
     * shown; five failed attempts lead to an alert that ends the app.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        /**
         * error is read in onPostExecute; attempts counts failed tries and is set to 6 on success.
         */
        boolean error = false;
        int attempts = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the managed dialog that onCreateDialog builds, before doInBackground starts.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        /**
         * One attempt. Success sets attempts to 6, so the retry loop stops and the == 5 test stays
         * false; any exception adds one failure.
         */
        private void Download(final String... aurl) {
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // might be -1: server did not report the length
                int lenghtOfFile = conexion.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(
                        conexion.getInputStream());
                // The output file is opened fresh on each attempt, so bytes from a failed attempt
                // are discarded.
                OutputStream output = new FileOutputStream(aurl[1]);

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                // Percentages use the running total: 512 of 2048 bytes gives (512 * 100) / 2048 =
                // 25, sent as the string "25".
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                attempts = 6;
            } catch (Exception e) {
                attempts++;
            }
        }

        @Override
        protected String doInBackground(final String... aurl) {
            try {
                // Loops while fewer than five failures are counted; it ends after a success
                // (attempts 6) or the fifth failure (attempts 5).
                while (attempts < 5)
                    Download(aurl);
                if (attempts == 5) {
                    error = true;
                }
            } catch (Exception e) {
                error = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final String... progress) {
            // Runs on the UI thread with the percentage string from publishProgress.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(final String progress) {
            // The alert closes only through its button, which turns Bluetooth off when that option
            // is set and then ends the process.
            if (error) {
                final AlertDialog nalertDialog = new AlertDialog.Builder(
                        MainActivity.this).create();
                nalertDialog.setTitle(mConfigApp.getAppName()
                        + ": เครื่องแม่ข่ายไม่ตอบสนอง");
                nalertDialog
                        .setMessage("ไม่สามารถตรวจสอบสิทธิ์ในการใช้งานได้ โปรดลองอีกครั้งในภายหลัง");
                nalertDialog.setCanceledOnTouchOutside(false);
                nalertDialog.setCancelable(false);
                nalertDialog.setButton("ตกลง",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                nalertDialog.dismiss();
                                if (mConfigApp.getOffBluetooth() == true) {
                                    final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                                            .getDefaultAdapter();
                                    if (mBluetoothAdapter.isEnabled()) {
                                        mBluetoothAdapter.disable();
                                    }
                                }
                                System.exit(0);
                            }
                        });
                nalertDialog.show();
            }

            // The progress dialog is dismissed on success and on failure alike.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
    }
}

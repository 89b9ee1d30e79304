/*
 * Guides the user to a Bluetooth card reader and then hands off to MainActivity with the chosen
 * reader's name in the intent extras. onCreate reads the connect type from ConfigApp. Type 1 goes
 * straight to init. Other types first request fine location and, on API 29 and later, may ask Play
 * services to turn location on. init either jumps to MainActivity as "USB" or makes sure Bluetooth
 * is on, after which ShowOnCreate builds the list screen, registers mReceiver and starts
 * discovery. The receiver fills a device list and a parallel label list, may auto-select a reader,
 * and on finish rescans or shows help. A tap or an auto-select runs selectBluetoothDevice, which
 * saves the address, records the nickname in SetNameBluetooth.xml and starts MainActivity. The XML
 * helpers share the unmatchedAddresses and addressMatched fields, so their order of use matters.
 */
package obroDex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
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
import org.xmlpull.v1.XmlSerializer;

import rd.AThaiID.R;

/**
 * Several fields are reset or replaced by more than one path: ShowOnCreate, the buttons, the
 * receiver and selectBluetoothDevice. Any of these paths can leave the activity by starting
 * MainActivity and finishing.
 */
public class ReaderDiscovery extends AppCompatActivity {
    private static final String TAG = "Device List";
    private static final boolean D = true;
    /**
     * Assigned in ShowOnCreate and again in selectBluetoothDevice, and stays null before
     * ShowOnCreate runs. For that reason onDestroy checks it for null, while the button and
     * receiver handlers use it without a check.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Holds the display labels shown in the list. A label is either a stored nickname, a device
     * name, a device name with the unpaired suffix, or one of the two help texts. The click
     * listener and the discovery-finished handler read these labels back as strings.
     */
    private ListNameAdapter mPairedDevicesArrayAdapter;
    /**
     * Holds the BluetoothDevice objects seen in the current scan, both bonded and unbonded. The
     * receiver uses it to skip duplicate names, and the click listener uses it to map a tapped
     * label back to an address. doDiscovery, the scan button and a location change clear it.
     */
    private ArrayList<BluetoothDevice> mPairedDevicesArrayAdapter2 = new ArrayList();
    /**
     * Scratch list filled by selectBluetoothDevice with the bonded devices whose names contain the
     * tapped base name. It is cleared at the start of each call.
     */
    ArrayList<BluetoothDevice> arrayForBlueToothDevice = new ArrayList();
    /**
     * Used as the Context for the AlertDialogs built inside the receiver, where this refers to the
     * receiver and not the activity.
     */
    Context ct = this;
    private Button scanButton;
    private Button skipButton;
    ListView pairedListView;
    private ProgressBar progressBar;
    /**
     * The process-wide config object. Connect type 1 skips Bluetooth and location. Types 0 and 2
     * go through discovery, and type 2 also offers USB on the skip button. getrg_bt decides
     * whether a found bonded reader is selected automatically.
     */
    ConfigApp mConfigApp;
    /**
     * The header text above the list. doDiscovery and the discovery-finished handler rewrite it to
     * show whether a search is running or what it found.
     */
    private TextView headlist;
    /**
     * Scratch state shared by the XML lookups. unmatchedAddresses counts non-matching address
     * entries and addressMatched marks that a match was found.
     */
    private int unmatchedAddresses = 0;
    private boolean addressMatched = false;
    /**
     * Set when the never-ask dialog sends the user to the app details settings screen. It stops
     * that screen from being launched twice, and it tells onResume to restart this activity so
     * that onCreate asks for the permission again.
     */
    private boolean flagSetting = false;
    /**
     * Request code for the location resolution started on the first pass. RESULT_OK on it
     * continues with init, as shown in onActivityResult.
     */
    final int REQUEST_CHECK_SETTINGS = 2;
    /**
     * Request code used when the location check comes from the scan button or a provider change.
     * RESULT_OK on it starts doDiscovery directly, because the list screen already exists.
     */
    final int REQUEST_CHECK_SETTINGS2 = 3;



    /**
     * Added as a list row when unpaired readers were found, or when a type 2 scan finds nothing
     * twice. It starts with the same first line that the click listener tests, so tapping the row
     * does nothing.
     */
    String Help1 = "โปรดตรวจสอบ"
            + "\n- กดปุ่มเปิดของเครื่องอ่านบลูทูธ"
            + "\n- สังเกตว่าไฟสีน้ำเงินกระพริบ"
            + "\n- ได้สั่ง จับคู่ (Pair) เครื่องอ่านกับโทรศัพท์ไว้แล้วหรือยัง (Settings>Bluetooth>Scan)"
            + "\n- แตะปุ่ม  ค้นหาอีกครั้ง"
            + "\n- หรือ แตะปุ่ม ใช้เครื่องอ่าน USB เพื่อใช้งานกับเครื่องอ่าน USB";
    /**
     * Added as a list row only when a scan for a connect type other than 2 finds nothing twice.
     * Like Help1, it starts with the line the click listener ignores.
     */
    String Help2 = "โปรดตรวจสอบ"
            + "\n- กดปุ่มเปิดของเครื่องอ่านบลูทูธ"
            + "\n- สังเกตว่าไฟสีน้ำเงินกระพริบ"
            + "\n- ได้สั่ง จับคู่ (Pair) เครื่องอ่านกับโทรศัพท์ไว้แล้วหรือยัง (Settings>Bluetooth>Scan)"
            + "\n- แตะปุ่ม  ค้นหาอีกครั้ง"
            + "\n- หรือ แตะปุ่ม เข้าโปรแกรม เพื่อยกเลิกการค้นหาเครื่องอ่านบลูทูธ";


    /**
     * Turns a tapped row into a reader selection. Rows carrying the unpaired suffix and help rows
     * are ignored. Any other label is matched against the scanned devices to find an address and
     * passed to selectBluetoothDevice.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // The row layout is expected to be a LinearLayout whose second child is the TextView
            // holding the label.
            String str = ((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString();
            // Unpaired readers cannot be chosen from the list. The suffix tested here must match
            // the one the receiver appends.
            if(str.endsWith(" - ยังไม่จับคู่")){
                return;
            }
            // Help text rows start with this line. They fall into the empty branch, so tapping one
            // has no effect.
            if(str.startsWith("โปรดตรวจสอบ"))
            {

            }
            else {
                // The tapped label is also kept in the public info field.
                info = ((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString();
                // Splits on '-' into at most 16 parts. all[0], trimmed, is the text before the
                // first dash, for example "FT01" from "FT01 - Desk".
                String[] all = info.split("-", 16);
                all[0] = all[0].trim();
                String address = "";


                // The first list holds the BluetoothDevice objects and the display list holds
                // their labels. This loop looks up the tapped label in the first list by exact
                // name, or by a label that starts with a name holding '-' itself, followed by the
                // nickname. If several names match, the last one's address wins. If none match,
                // address stays "".
                for (int i = 0; i < mPairedDevicesArrayAdapter2.size(); i++) {
                    // Names here are not null, because the receiver only adds devices that have a
                    // name.
                    String name = mPairedDevicesArrayAdapter2.get(i).getName();
                    // Example: for device name "FT-01" and label "FT-01 - Desk", all[0] is "FT",
                    // so the exact test fails. The test with " -" after the name succeeds, and for
                    // the label "FT-01" alone the test with "-" appended succeeds.
                    if (name.compareTo(all[0]) == 0 || (info + "-").startsWith(name + "-")
                            || info.startsWith(name + " -")) {
                        address = mPairedDevicesArrayAdapter2.get(i).getAddress();


                    }


                }

                // The address may still be "" when no scanned device matched the label.
                selectBluetoothDevice(info, address);

            }

        }
    };


    /**
     * Counts consecutive discovery rounds that ended with an empty list. The discovery-finished
     * handler uses it to decide between an automatic rescan and the not-found dialog.
     */
    int scanRepeats = 0;


    /**
     * Saves and then reloads the config before reading the connect type. Every type except 1
     * requests fine location with request code 0, and the flow continues in
     * onRequestPermissionsResult. Type 1 goes straight to init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfigApp = ConfigApp.getConfigApp();
        mConfigApp.saveConfig();
        mConfigApp.RefreshConfig();
        if(mConfigApp.getrg_connectType() != 1) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        else{
            init();
        }

    }

    /**
     * On API 29 and later, asks the settings client whether high-accuracy location is satisfied.
     * When it needs resolution, the system dialog is shown and its result comes back through
     * onActivityResult with code 2, or code 3 when buttonRetry is true. Below API 29, init is
     * called directly, whatever buttonRetry is.
     */
    private void displayLocationSettingsRequest(final Context context, final boolean buttonRetry) {

        if(Build.VERSION.SDK_INT >= 29)
        {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The 10000 ms and 5000 ms intervals only shape the request that is checked. No
            // location updates are requested here.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            // Asks the system dialog to show without the option of never being asked again.
            builder.setAlwaysShow(true);

            Task<LocationSettingsResponse> resultTask = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
            resultTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                    } catch (ApiException exception) {
                        // Only RESOLUTION_REQUIRED is handled. Any other status code leaves the
                        // flow waiting, with no further call.
                        switch (exception.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // false comes from the first pass and the retry dialog, which
                                    // lead to init when location is turned on. true comes from the
                                    // scan button and provider changes, which lead to doDiscovery.
                                    if(buttonRetry == false) {
                                        resolvable.startResolutionForResult(ReaderDiscovery.this, REQUEST_CHECK_SETTINGS);
                                    }
                                    else{
                                        resolvable.startResolutionForResult(ReaderDiscovery.this, REQUEST_CHECK_SETTINGS2);
                                    }
                                } catch (IntentSender.SendIntentException e) {
                                } catch (ClassCastException e) {
                                }
                                break;
                        }
                    }
                }
            });
        }
        else{
            init();
        }
    }

    /**
     * On SDK levels below 13, shows an install-problem dialog. A tap on its button exits the
     * process, while a long press dismisses it and continues to enableBT. On newer levels, any
     * connect type other than 0 or 2 goes to MainActivity as "USB", and types 0 and 2 continue to
     * enableBT.
     */
    private void init(){
        if (Build.VERSION.SDK_INT < 13) {
            TableLayout tl;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            tl = (TableLayout) inflater.inflate(R.layout.nidreader_check_version,
                    null, false);
            final Dialog dialog;
            dialog = new Dialog(this, R.style.AboutDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(tl);
            TextView top = tl.findViewById(R.id.headerCheckVersion);
            // The header is the app name from config followed by a fixed Thai suffix.
            top.setText(mConfigApp.getAppName()+" : ปัญหาการติดตั้ง");


            Button ok_button = dialog.findViewById(R.id.checkversion);

            ok_button
                    .setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            System.exit(0);
                            finish();
                        }
                    });

            ok_button
                    .setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            dialog.dismiss();
                            enableBT();
                            // Returning false lets the normal click handling run as well after the
                            // long press.
                            return false;
                        }
                    });
            dialog.show();
        }
        else{

            if(mConfigApp.getrg_connectType() != 0  && mConfigApp.getrg_connectType() != 2){
                Intent intent = new Intent(this, MainActivity.class);
                // SINGLE_TOP reuses an existing MainActivity at the top of the stack instead of
                // creating another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("ReaderName", "USB");
                startActivity(intent);
                finish();
            }
            else{
                enableBT();
            }
        }
    }

    /**
     * When Bluetooth is off, starts the system enable request with request code 1.
     * onActivityResult calls ShowOnCreate for that code whatever the user chose, and ShowOnCreate
     * checks the adapter state again.
     */
    public void enableBT(){
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (!bt.isEnabled()) {
            // This action string is the value of BluetoothAdapter.ACTION_REQUEST_ENABLE.
            Intent enableBtIntent =  new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(enableBtIntent, 1);
        }
        else{
            ShowOnCreate();
        }
    }

    /**
     * Dispatches the three request codes started by this activity. For codes 2 and 3, result codes
     * other than RESULT_OK and RESULT_CANCELED are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Runs whether or not the user turned Bluetooth on. ShowOnCreate goes to
                // MainActivity if the adapter is still off.
                ShowOnCreate();
                break;
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        init();
                        break;
                    case Activity.RESULT_CANCELED:
                        // A refused location prompt on either code leads to the same retry dialog.
                        // Its retry path then uses code 2.
                        displayLocationRetry();
                        break;
                }
                break;
            case REQUEST_CHECK_SETTINGS2:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        doDiscovery();
                        break;
                    case Activity.RESULT_CANCELED:
                        displayLocationRetry();
                        break;
                }
                break;
        }
    }


    /**
     * Handles request code 0 from onCreate. If the permission is granted, a GPS provider that is
     * off leads to the location prompt and one that is on leads to init. If it is denied, the
     * never-ask dialog or MainActivity follows, depending on whether a rationale should be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            for (String per : permissions)
                if (per.compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            displayLocationSettingsRequest(ReaderDiscovery.this, false);
                        } else {
                            init();
                        }
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // After a denial, false here means the system will not show the request
                        // again, so the user can only grant the permission in the app's settings
                        // screen.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            displayNeverAskAgainDialog();
                        } else {
                            gotomain();
                        }
                    }

                }
        }

    }

    /**
     * The dialog cannot be cancelled, so the user must choose between opening the app's settings
     * and leaving for MainActivity without Bluetooth.
     */
    private void displayNeverAskAgainDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("เพื่อใช้งานเครื่องอ่านแบบบลูทูธ กรุณาแตะที่ปุ่ม ตั้งค่าอนุญาต แล้วทำตามนี้"
                + "\nการอนุญาต > ตำแหน่ง > เปิด"
                + "\n(Permissions > Location > On)");

        builder.setCancelable(false);
        builder.setPositiveButton(
                "ตั้งค่าอนุญาต",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds a package: URI for this app, so the details screen opens on its
                        // own entry.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Launches the settings screen only once until onResume clears the flag.
                        if(flagSetting == false) {
                            flagSetting = true;
                            startActivity(intent);

                        }
                    }
                });
        builder.setNegativeButton("ไม่ใช่งานบลูทูธ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gotomain();
                    }
                });
        builder.show();
    }


    /**
     * The positive button gives up and goes to MainActivity. The negative button runs the location
     * check again with buttonRetry false, so a later RESULT_OK arrives as code 2 and runs init.
     */
    private void displayLocationRetry() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("หากไม่เปิดใช้งานบริการตำแหน่ง (Google's location service) จะใช้งานเครื่องอ่านแบบบลูทูธไม่ได้");
        builder.setCancelable(false);
        builder.setPositiveButton("ตกลง",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gotomain();
                    }
                });
        builder.setNegativeButton("ลองใหม่",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        displayLocationSettingsRequest(ReaderDiscovery.this, false);

                    }
                });
        builder.show();
    }

    /**
     * Builds the reader list screen. It creates the data folders and the nickname XML file when
     * they are missing, wires the three buttons, and registers mReceiver for found devices,
     * discovery end and location provider changes. It then starts discovery, or goes to
     * MainActivity if Bluetooth is off.
     */
    public void ShowOnCreate() {


        setContentView(R.layout.nidreader_listreader);


        File file;
        file = new File(mConfigApp.getSaveDataFolder());
        if (!file.exists())
            file.mkdirs();
        file = new File(mConfigApp.getNIDReaderFolder());
        if (!file.exists())
            file.mkdirs();
        // The same path is opened by createXML, addToXML, CheckXML, setName and getNickname.
        String fName = mConfigApp.getNIDReaderFolder() + "/SetNameBluetooth.xml";
        File file2 = new File(fName);
        // Seeding the file here ensures the XML helpers have a document with a bluetooth root to
        // parse.
        if (file2.exists() == false) {

            createXML();
        }


        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

        progressBar = findViewById(R.id.progressBar10);
        headlist = findViewById(R.id.headlist);

        Button gotoMainButton = findViewById(R.id.gotomain);
        // Stops scanning and leaves for MainActivity. mReceiver is set to null after
        // unregistering, so the other exit paths that test it do not unregister it a second time.
        gotoMainButton.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View view) {
                try {
                    if (mReceiver != null) {

                        unregisterReceiver(mReceiver);
                    }
                    mReceiver = null;
                    mBtAdapter.cancelDiscovery();
                    Intent intent = new Intent(view.getContext(),
                            MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Connect types 1 and 2 are sent as "USB", and all other types as "demo".
                    // gotomain uses the same rule.
                    if( mConfigApp.getrg_connectType() != 1 &&  mConfigApp.getrg_connectType() != 2) {
                        intent.putExtra("ReaderName", "demo");
                    }
                    else{
                        intent.putExtra("ReaderName", "USB");
                    }

                    startActivity(intent);

                    finish();
                } catch (Exception e) {

                }
            }
        });


        // A new adapter is created on each call, which drops any labels from an earlier screen.
        mPairedDevicesArrayAdapter = new ListNameAdapter(this, R.layout.device_name);
        pairedListView = findViewById(R.id.nidreader_listreader);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver instance is registered under three separate filters. One
        // unregisterReceiver call removes all three.
        this.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);
        filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        this.registerReceiver(mReceiver, filter);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        scanButton = findViewById(R.id.button_scan);
        // Clears both lists before scanning. If the GPS provider is off, the location prompt runs
        // with buttonRetry true, and a RESULT_OK on it starts doDiscovery.
        scanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                mPairedDevicesArrayAdapter2.clear();
                mPairedDevicesArrayAdapter.clear();

                final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    displayLocationSettingsRequest(ReaderDiscovery.this, true);
                } else {
                    doDiscovery();
                }
            }
        });


        skipButton = findViewById(R.id.button_skip);
        // The label depends on the connect type. Types other than 0 and 2 keep the label from the
        // layout. doDiscovery sets the same labels again.
        if(mConfigApp.getrg_connectType() == 2)
        {
            skipButton.setText("ข้ามไปใช้งานเครื่องอ่าน USB แทน");
        }
        else if(mConfigApp.getrg_connectType() == 0) {
            skipButton.setText("ยกเลิกการค้นหาเครื่องอ่านบลูทูธ แล้วเข้าโปรแกรม");
        }
        // Performs the same exit as the go-to-main button, but uses gotomain for the intent.
        skipButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mReceiver != null)
                    unregisterReceiver(mReceiver);


                mReceiver = null;
                mBtAdapter.cancelDiscovery();
                gotomain();


            }
        });

        // Checked again here because the user may have declined the enable request sent from
        // enableBT.
        if (bt.isEnabled()) {
            doDiscovery();
        } else {
            gotomain();
        }
    }

    /**
     * Discovery runs on the adapter, outside this activity, so it is cancelled before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (mBtAdapter != null)
            mBtAdapter.cancelDiscovery();
        super.onDestroy();
    }

    /**
     * When the user returns from the app settings screen, this activity is started again and the
     * current one finished. onCreate then re-checks the permission, and the flag is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(flagSetting == true){
            Intent intent = new Intent(this, ReaderDiscovery.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            flagSetting = false;
        }
    } // end onResume

    /**
     * Back turns Bluetooth off if the config asks for it, then ends the process. No other key is
     * handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mConfigApp.getOffBluetooth()) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter.isEnabled()) {
                    btAdapter.disable();
                }
            }
            System.exit(0);
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * The label of the last tapped row, written by the click listener.
     */
    public String info;

    /**
     * Leaves for MainActivity. Connect types 1 and 2 send "USB" as ReaderName, and any other type
     * sends "demo".
     */
    private void gotomain() {


        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (mConfigApp.getrg_connectType() != 1 &&  mConfigApp.getrg_connectType() != 2) {
            intent.putExtra("ReaderName", "demo");

        } else {
            intent.putExtra("ReaderName", "USB");
        }

        startActivity(intent);

        finish();
    }

    /**
     * str is a list label or, when called from the receiver, a nickname or a device name. address
     * is the reader to use. Bonded devices whose names contain the text before the first dash are
     * collected. If none match, bonding with the remote device at address is requested. The
     * address is then saved as the current device, the nickname file is updated, and MainActivity
     * starts.
     */
    private void selectBluetoothDevice(String str, String address) {
        // Stops the scan before MainActivity takes over the adapter.
        mBtAdapter.cancelDiscovery();

        arrayForBlueToothDevice.clear();

        // For "FT01 - Desk", all[0] is "FT01". That value is sent as ReaderName, and the full
        // label is sent as ReaderNameandNick.
        String[] all = str.split("-", 16);
        all[0] = all[0].trim();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();


        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                // Bonded devices can report a null name, and those are skipped.
                if (deviceName == null) {
                    continue;
                }
                if (deviceName.indexOf(all[0]) != -1)
                    arrayForBlueToothDevice.add(device);
            }
        }

        BluetoothDevice device = null;
        // When several bonded names contain the text, the last one in the set's iteration order is
        // kept.
        if (arrayForBlueToothDevice.size() > 0)
            device = arrayForBlueToothDevice.get(arrayForBlueToothDevice.size() - 1);

        if (device == null) {
            BluetoothDevice BtDevice = mBtAdapter.getRemoteDevice(address);
            pairDevice(BtDevice);
        }

        // Saved and then reloaded, so the config reflects the new current device before
        // MainActivity reads it.
        mConfigApp.setCurrentdevice(address);
        mConfigApp.saveConfig();
        mConfigApp.RefreshConfig();

        // Stops scan broadcasts from reaching this activity while it finishes.
        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
        }
        // Records or updates the label stored for this address in SetNameBluetooth.xml.
        CheckXML(address, str);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ReaderName", all[0]);
        intent.putExtra("ReaderNameandNick", str);
        startActivity(intent);
        finish();

    }

    /**
     * Looks up the no-argument createBond method by reflection and invokes it on the device. Any
     * exception is swallowed, so the caller goes on whether or not bonding starts.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond",
                    (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /**
     * Starts a fresh round. It clears both lists, shows the progress bar, sets the skip label for
     * the connect type, hides the scan button, sets the searching header, and restarts discovery.
     * Results arrive in mReceiver.
     */
    private void doDiscovery() {

        mPairedDevicesArrayAdapter.clear();
        mPairedDevicesArrayAdapter2.clear();

        setProgressBarIndeterminateVisibility(true);
        progressBar.setVisibility(View.VISIBLE);
        if(mConfigApp.getrg_connectType() == 2)
        {
            skipButton.setText("ข้ามไปใช้งานเครื่องอ่าน USB แทน");
        }
        else if(mConfigApp.getrg_connectType() == 0) {
            skipButton.setText("ยกเลิกการค้นหาเครื่องอ่านบลูทูธ แล้วเข้าโปรแกรม");
        }
        scanButton.setVisibility(View.GONE);
        headlist.setText("ค้นหาเครื่องอ่านบัตรบลูทูธ");

        // A running discovery is cancelled first, so that the results come from this round.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();
    }


    /**
     * Handles three broadcasts. A found bonded reader whose name contains "FT" gets a label and
     * may be selected automatically. A found unbonded reader with "FT" is listed with the unpaired
     * suffix. Discovery end updates the header and buttons and handles an empty list. A location
     * provider change restarts an active scan.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent

                BluetoothDevice Device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


                // Bonded devices are rejected when the name is null, the literal "null", or lacks
                // "FT". For example, "FT01" passes and "Phone" returns here.
                if (Device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (Device.getName() == null || (Device.getName()!= null
                            && Device.getName().compareTo("null") == 0) || (Device.getName()!= null
                            && Device.getName().indexOf("FT") == -1)){
                        return;
                    }
                    // Deduplicates by name, so two readers with the same name appear once.
                    for (int ii = 0; ii < mPairedDevicesArrayAdapter2.size(); ii++)
                        if (mPairedDevicesArrayAdapter2.get(ii).getName().compareTo(Device.getName()) == 0)
                            return;


                    // setName appends the nickname, or the device name, to the display list. The
                    // device object is stored next.
                    setName(Device);

                    mPairedDevicesArrayAdapter2.add(Device);

                    int getrg_bt = mConfigApp.getrg_bt();
                    // getNickname returns "" when no item matches this address. The Bluetooth name
                    // is used instead.
                    String all = getNickname(Device.getAddress());
                    String name = all;
                    if(name.compareTo("") == 0){
                        name = Device.getName();
                    }
                    // With getrg_bt 1, the first accepted bonded reader is selected at once. With
                    // 0, it is selected only when no reader is stored yet, or when it is the
                    // stored one. Any other value only lists it.
                    if(getrg_bt == 0){
                        if(mConfigApp.getCurrentdevice() == null){
                            // selectBluetoothDevice already stores this address. The two lines
                            // after it store the same address again.
                            selectBluetoothDevice(name, Device.getAddress());
                            mConfigApp.setCurrentdevice(Device.getAddress());
                            mConfigApp.saveConfig();
                        }
                        else if(mConfigApp.getCurrentdevice().compareTo("NULL")== 0){
                            mConfigApp.setCurrentdevice(Device.getAddress());
                            mConfigApp.saveConfig();
                            mConfigApp.RefreshConfig();
                            selectBluetoothDevice(name, Device.getAddress());
                        }
                        else if(mConfigApp.getCurrentdevice().compareTo(Device.getAddress())==0){
                            selectBluetoothDevice(name, Device.getAddress());
                        }
                    }
                    else if(getrg_bt == 1){
                        selectBluetoothDevice(name, Device.getAddress());
                    }


                } else if (Device.getBondState() == BluetoothDevice.BOND_NONE) {
                    // Unbonded readers are listed only when the name is usable and contains "FT".
                    // Anything else returns.
                    if (Device.getName() != null && Device.getName().compareTo("null") != 0 && (Device.getName()!= null
                            && Device.getName().indexOf("FT") != -1)){
                        for (int ii = 0; ii < mPairedDevicesArrayAdapter2.size(); ii++)
                            if (mPairedDevicesArrayAdapter2.get(ii).getName().compareTo(Device.getName()) == 0)
                                return;

                        mPairedDevicesArrayAdapter2.add(Device);

                        // The click listener and the discovery-finished handler match this same
                        // suffix text, so all three must stay identical.
                        mPairedDevicesArrayAdapter.add(Device.getName() + " - ยังไม่จับคู่");

                    }
                    else{
                        return;
                    }
                }
            }
            // When discovery is finished, update the list header and buttons
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The two branches below differ only in the skip label, the header text and which
                // help text is added to an empty list. The branch with Help1 is for connect type
                // 2.
                headlist.setText("กรุณาเลือกเครื่องอ่านบลูทูธ");
                if(mConfigApp.getrg_connectType()!= 2) {
                    setProgressBarIndeterminateVisibility(false);
                    progressBar.setVisibility(View.INVISIBLE);


                    skipButton.setText("เข้าโปรแกรม");
                    scanButton.setVisibility(View.VISIBLE);

                    // An empty first scan triggers exactly one automatic rescan. scanRepeats goes from
                    // 0 to 1. If the second scan is also empty, scanRepeats reaches 2, the help entry
                    // is added and the counter returns to 0 for the next round.
                    if (mPairedDevicesArrayAdapter.getCount() == 0) {
                        if (scanRepeats == 0) {
                            // doDiscovery clears the lists and starts a new round. The increment
                            // just after it marks that this rescan has been used.
                            doDiscovery();
                        }
                        scanRepeats++;
                        if (scanRepeats > 1) {

                            mPairedDevicesArrayAdapter.add(Help2);
                            headlist.setText("ไม่พบเครื่องอ่านบลูทูธ");
                            AlertDialog alertDialog = new AlertDialog.Builder(ct).create();
                            alertDialog.setTitle(mConfigApp.getAppName()+" : ไม่พบเครื่องอ่านบลูทูธ");

                            // Setting Dialog Message
                            alertDialog.setMessage("ต้องการค้นหาใหม่หรือไม่");
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.setCancelable(false);
                            // "OK" dismisses the dialog and scans again. The other button
                            // unregisters the receiver, stops discovery and goes to MainActivity
                            // as "demo", whatever the connect type.
                            alertDialog.setButton("ตกลง",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            doDiscovery();
                                        }
                                    });
                            alertDialog.setButton2("ข้าม",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mReceiver != null)
                                                unregisterReceiver(mReceiver);
                                            mReceiver = null;
                                            mBtAdapter.cancelDiscovery();

                                            Intent intent = new Intent(ct,
                                                    MainActivity.class);

                                            intent.putExtra("ReaderName", "demo");


                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                            alertDialog.show();
                            scanRepeats = 0;

                        }
                    } else {
                        // Counts rows with the unpaired suffix. For example, labels "Desk" and
                        // "FT02 - <suffix>" give 1, so Help1 is appended to tell the user to pair.
                        int unpairedCount = 0;
                        for (int i = 0; i < mPairedDevicesArrayAdapter.getCount(); i++) {
                            String k = mPairedDevicesArrayAdapter.getItem(i).toString();
                            if (k.endsWith(" - ยังไม่จับคู่")) {
                                unpairedCount++;
                            }

                        }
                        if (unpairedCount != 0) {
                            mPairedDevicesArrayAdapter.add(Help1);
                        }
                    }
                }
                else{
                    setProgressBarIndeterminateVisibility(false);
                    progressBar.setVisibility(View.INVISIBLE);


                    // Type 2 labels the skip button as the USB choice, in line with the text in
                    // Help1.
                    skipButton.setText("ใช้เครื่องอ่าน USB");
                    scanButton.setVisibility(View.VISIBLE);

                    if (mPairedDevicesArrayAdapter.getCount() == 0) {
                        if (scanRepeats == 0) {
                            doDiscovery();
                        }
                        scanRepeats++;
                        if (scanRepeats > 1) {

                            mPairedDevicesArrayAdapter.add(Help1);
                            headlist.setText("ไม่พบเครื่องอ่าน");
                            AlertDialog alertDialog = new AlertDialog.Builder(ct).create();
                            alertDialog.setTitle(mConfigApp.getAppName()+" : ไม่พบเครื่องอ่านบลูทูธ");

                            // Setting Dialog Message
                            alertDialog.setMessage("ต้องการค้นหาใหม่หรือไม่");
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.setCancelable(false);
                            alertDialog.setButton("ตกลง",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            doDiscovery();
                                        }
                                    });
                            alertDialog.setButton2("ข้าม",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mReceiver != null)
                                                unregisterReceiver(mReceiver);
                                            mReceiver = null;
                                            mBtAdapter.cancelDiscovery();


                                            Intent intent = new Intent(ct,
                                                    MainActivity.class);

                                            // Sends "demo" here too, even though this branch runs
                                            // only for connect type 2.
                                            intent.putExtra("ReaderName", "demo");


                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                            alertDialog.show();
                            scanRepeats = 0;

                        }
                    } else {
                        int unpairedCount = 0;
                        for (int i = 0; i < mPairedDevicesArrayAdapter.getCount(); i++) {
                            String k = mPairedDevicesArrayAdapter.getItem(i).toString();
                            if (k.endsWith(" - ยังไม่จับคู่")) {
                                unpairedCount++;
                            }

                        }
                        if (unpairedCount != 0) {
                            mPairedDevicesArrayAdapter.add(Help1);
                        }
                    }
                }
            }
            else if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                    mPairedDevicesArrayAdapter2.clear();
                    mPairedDevicesArrayAdapter.clear();
                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        displayLocationSettingsRequest(ReaderDiscovery.this, true);
                    } else {
                        doDiscovery();
                    }

                }
            }
        }
    };

    /**
     * Parses the nickname file and appends one item under the first bluetooth element. The new
     * item has an address attribute plus address and name children, for example item address
     * "AA:BB" with address "AA:BB" and name "Desk". The whole document is then written back to the
     * same path. Any exception is printed and leaves the file as it was.
     */
    private void addToXML(String nickname, String address) {

        Document doc = null;
        try {

            FileInputStream fis = new FileInputStream(mConfigApp.getNIDReaderFolder()
                    + "/SetNameBluetooth.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            doc = dBuilder.parse(fis);
            // createXML writes bluetooth as the document element, so item(0) is the root.
            Node root = doc.getElementsByTagName("bluetooth").item(0);

            Element item = doc.createElement("item");
            item.setAttribute("address", address);

            Element addressE = doc.createElement("address");
            addressE.appendChild(doc.createTextNode(address));

            Element nameE = doc.createElement("name");
            nameE.appendChild(doc.createTextNode(nickname));

            // Appending after the existing items means later walks from the first item reach the
            // new one through getNextSibling.
            root.appendChild(item);
            item.appendChild(addressE);
            item.appendChild(nameE);

            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            Result output = new StreamResult(new File(mConfigApp.getNIDReaderFolder()
                    + "/SetNameBluetooth.xml"));
            Source input = new DOMSource(doc);

            transformer.transform(input, output);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the items from the first one through their siblings, comparing each address child with
     * address. On a match, the name child is replaced with nickname when it differs, and the file
     * is saved. When the walk ends with unmatchedAddresses above 0, addToXML adds a new item.
     */
    private void CheckXML(String address, String nickname) {
        try {

            FileInputStream fis = new FileInputStream(mConfigApp.getNIDReaderFolder()
                    + "/SetNameBluetooth.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fis);
            // Whitespace text nodes between items are also siblings. Their child lists are empty,
            // so the inner loop skips them.
            Node o = doc.getElementsByTagName("item").item(0);
            // unmatchedAddresses counts address elements that did not match. addressMatched marks a
            // match and stops both loops. These two fields are shared with setName and getNickname.
            // Those two methods set addressMatched back to false before they return, but this
            // method does not.
            while (o != null && addressMatched == false) {
                NodeList listtasks = o.getChildNodes();
                for (int i = 0; i < listtasks.getLength() && addressMatched == false; i++) {
                    Node task = listtasks.item(i);

                    if ("address".equals(task.getNodeName())) {
                        if (task.getTextContent().compareTo(address) == 0) {
                            addressMatched = true;
                            // The reset means any mismatches counted before the match do not
                            // trigger addToXML. For example, with items for seed and B, CheckXML
                            // for B counts 1 and then resets to 0, while CheckXML for C ends at 2
                            // and adds an item.
                            unmatchedAddresses = 0;
                            for (int j = 0; j < listtasks.getLength(); j++) {
                                Node Subtask = listtasks.item(j);
                                if ("name".equals(Subtask.getNodeName())) {

                                    // The file is written only when the stored name actually
                                    // changes.
                                    if (Subtask.getTextContent().compareTo(nickname) != 0) {
                                        Subtask.setTextContent(nickname);

                                        Transformer transformer = TransformerFactory
                                                .newInstance().newTransformer();
                                        Result output = new StreamResult(new File(
                                                mConfigApp.getNIDReaderFolder() + "/SetNameBluetooth.xml"));
                                        Source input = new DOMSource(doc);

                                        transformer.transform(input, output);
                                    }
                                }
                            }
                        } else {
                            unmatchedAddresses = unmatchedAddresses + 1;
                        }
                    }
                }
                o = o.getNextSibling();
            }

            if (unmatchedAddresses > 0) {

                addToXML(nickname, address);

            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException g) {
            g.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (TransformerException f) {
            f.printStackTrace();
        }
    }


    /**
     * Adds one list label for mDevice. It walks the items comparing the address attribute with the
     * device address. On a match it adds the item's name text, and otherwise it adds the device
     * name once after the walk. With no item elements, the counter stays 0 and no label is added.
     */
    private void setName(BluetoothDevice mDevice) {

        try {

            FileInputStream fis = new FileInputStream(mConfigApp.getNIDReaderFolder()
                    + "/SetNameBluetooth.xml");
            Document doc = null;
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            doc = dBuilder.parse(fis);
            // normalize merges adjacent text nodes, so getValue reads the whole name as a single
            // first child.
            doc.getDocumentElement().normalize();

            Node item = doc.getElementsByTagName("item").item(0);

            while (item != null && addressMatched == false) {
                // Text nodes between items are skipped before the cast to Element.
                if (item.getNodeName().compareTo("#text") != 0) {

                    Element eElement = (Element) item;

                    NamedNodeMap o = item.getAttributes();
                    if (o != null) {
                        Node addressAttr = o.getNamedItem("address");
                        if (addressAttr.getNodeValue().compareTo(
                                mDevice.getAddress()) == 0) {
                            addressMatched = true;
                            // Resetting here stops the fallback below from adding the device name
                            // as a second label.
                            unmatchedAddresses = 0;

                            // An empty name element has no child node. getValue then throws, and
                            // the catch below leaves the device without a label.
                            String nickname = getValue("name", eElement);

                            mPairedDevicesArrayAdapter.add(nickname);
                        } else {
                            unmatchedAddresses = unmatchedAddresses + 1;
                        }
                    }
                }
                item = item.getNextSibling();
            }

            if (unmatchedAddresses > 0) {

                mPairedDevicesArrayAdapter.add(mDevice.getName());
                // Both shared fields are cleared, so the next lookup starts from zero.
                unmatchedAddresses = 0;

            }
            addressMatched = false;

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns the name text of the first item whose address child equals address. It returns ""
     * when none matches, when the matching item has no name child, or when parsing fails.
     * addressMatched is set back to false on each of these returning paths.
     */
    private String getNickname(String address){
        try {

            FileInputStream fis = new FileInputStream(mConfigApp.getNIDReaderFolder()
                    + "/SetNameBluetooth.xml");
            Document doc = null;
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            doc = dBuilder.parse(fis);
            Node o = doc.getElementsByTagName("item").item(0);
            while (o != null && addressMatched == false) {
                    NodeList listtasks = o.getChildNodes();
                    for (int i = 0; i < listtasks.getLength() && addressMatched == false; i++) {
                        Node task = listtasks.item(i);

                        if ("address".equals(task.getNodeName())) {
                            if (task.getTextContent().compareTo(address) == 0) {
                                addressMatched = true;
                                unmatchedAddresses = 0;
                                for (int j = 0; j < listtasks.getLength(); j++) {
                                    Node Subtask = listtasks.item(j);
                                    if ("name".equals(Subtask.getNodeName())) {
                                        // Cleared before returning, because the walk conditions in
                                        // CheckXML, setName and this method stop as soon as the
                                        // flag is true.
                                        addressMatched = false;
                                        return Subtask.getTextContent();

                                    }
                                }
                            } else {
                                unmatchedAddresses = unmatchedAddresses + 1;
                            }
                        }
                    }
                    o = o.getNextSibling();
            }

            // unmatchedAddresses keeps its count on this path. Only a later match resets it.
            if (unmatchedAddresses > 0) {
                addressMatched = false;
                return "";
            }


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException g) {
            g.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        addressMatched = false;
        return "";
    }

    /**
     * Returns the value of the first child of the first descendant element named tag. For a name
     * element holding "Desk", it returns "Desk".
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0)
                .getChildNodes();
        Node node = (Node) nodes.item(0);

        return node.getNodeValue();
    }

    /**
     * Writes a new nickname file with a bluetooth root holding one item. The item's address
     * attribute, address text and name text all use the same default string. Errors while creating
     * or writing are ignored.
     */
    private void createXML() {

        // The seed item means any other address counts at least one mismatch in setName and
        // CheckXML, and that count is what adds the device name label or a new item.
        String defaultEntry = "ExampleCo";
        File file = new File(mConfigApp.getNIDReaderFolder()
                + "/SetNameBluetooth.xml");

        try {
            file.createNewFile();
        } catch (IOException e) {
        }

        FileOutputStream fop = null;

        try {
            fop = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {

        }

        XmlSerializer serializer = Xml.newSerializer();

        try {
            serializer.setOutput(fop, "UTF-8");
            // With standalone true, the declaration carries standalone="yes", and the encoding
            // comes from setOutput.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output",
                    true);
            // The root must be named bluetooth, because addToXML looks it up by that name.
            serializer.startTag(null, "bluetooth");

            serializer.startTag(null, "item");
            serializer.attribute(null, "address", defaultEntry);

            serializer.startTag(null, "address");
            serializer.text(defaultEntry);
            serializer.endTag(null, "address");

            serializer.startTag(null, "name");
            serializer.text(defaultEntry);
            serializer.endTag(null, "name");

            serializer.endTag(null, "item");

            serializer.endTag(null, "bluetooth");

            serializer.endDocument();
            serializer.flush();
            // Closing the stream ends the write. A failed open leaves fop null, and setOutput then
            // fails inside this try.
            if (fop != null) {
                fop.close();
            }
        } catch (Exception e) {

        }
    }


}

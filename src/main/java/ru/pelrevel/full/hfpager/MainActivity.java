package ru.pelrevel.full.hfpager;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mapswithme.maps.api.MapsWithMeApi;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class MainActivity extends Activity implements TxDialogFragment.OnMsgEnteredListener,
                                                      DeleteFolderAlertDialogFragment.OnKeyListener,
                                                      ListAlertDialogFragment.OnItemClickListener
{

                                     static public String LOGTAG = "hfpagerMainActivity";
                           final static public String APP_PREFERENCES = "hfpager_settings";
                           final static public String HFP_PREFERENCES = "hfp_ext_set";
                           final static public String EXTID_PREFERENCES = "extid_settings";
                           final static public String INIT_PREFERENCES = "init_ext_set";

                          final static public String APP_PREFERENCES_TOSTR = "tostr";
                          final static public String APP_PREFERENCES_MSGSTR = "msgstr";
                    final static public String APP_PREFERENCES_KEEP_SCREEN = "keep_screen";
                         final static public String APP_PREFERENCES_AVOLUME = "a_volume";

                                        static public int hfpTxFreq = 2100;
                                        static public int hfpRxFreq = 2100;
                                       static public int hfpWfWidth = 432;
                                           static public int hfpFec = 1;
                                         static public int hfpSpeed = 2;
                                         static public int hfpShift = 2;

                                         static public int iResendTillCfm = 0;
                                             static public int iReqCfm = 0;
                                          static public int iAddGps = 0;
                                      static public String[] strMessages = { " ", " " };

                                     static public int iDupViaGates = 0;  //no dublicating via gates by default


                                     static public File fOutputDir = null;
                                       static public File fWorkDir = null;
                                     static public File fToSendDir = null;

                                 static private int fromInt = 0;
                              static private final String DecodeTableString = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ/!#$%&()*+-.:<=>[]@{|}~;,\u0000\u0000";
                         ArrayList<Item> items = null;

                                 static private TGps64 Gps64;
                                 static public boolean devIdExists;

                                  static public String PACKAGE_ID;
                                  static public String DATA_SOCKET;
                               static public String DATA_TX_SOCKET;
                               static public String RX_INFO_SOCKET;
                                 static public String RX_WF_SOCKET;
                               static public String GPS_IN_SOCKET;
                              static public String GPS_IN_SOCKET1;
                                 static public String REMOTE_SOCKET1;
      final static public String REMOTE_SOCKET_BEACON_NOW_CMD = "ru.pelrevel.hfpager.cmd.beacon.now";
       final static public String REMOTE_SOCKET_TUNE_RX_CMD = "ru.pelrevel.hfpager.cmd.tune.rx";
      final static public String REMOTE_SOCKET_ABORT_TX_CMD = "ru.pelrevel.hfpager.cmd.txabort";
              final static public String REMOTE_SOCKET_EXIT_CMD = "ru.pelrevel.hfpager.cmd.exit";


        static public boolean needAccountChooser = true;
        static public boolean NeedRebootNow = false;



                static public final int RX_LAMP_GRAY = 0;
                static public final int RX_LAMP_BUSY = 1;
                static public final int RX_LAMP_YELLOW = 2;
                static public final int RX_LAMP_GREEN = 3;
                static public final int RX_LAMP_RED = 4;
                static public final int RX_LAMP_GREEN_AT_GRAY = 5;
                static public final int WATER_FALL_PALETTE_LEN = 256;
    static public final byte RX_FLAG_HEADER_MSG = (byte) 0x01;
    static public final byte RX_FLAG_HEADER_BEACON = (byte) 0x02;
    static public final byte RX_FLAG_HEADER_ACK = (byte) 0x03;
    static public final byte RX_FLAG_BODY_BEACON = (byte) 0x04;
    static public final byte RX_FLAG_BODY_MSG_GOOD = (byte) 0x05;
    static public final byte RX_FLAG_BODY_MSG_BAD = (byte) 0x06;




        private TextView tvRxProgress;
        private TextView tvTxProgress;
                   private int[] iPalette = null;
                   private int[] waterFallPixels = null;


        private volatile boolean AskLoopFlag = false;
    private volatile boolean LoopRunningFlag = false;

         private ImageView ivWaterFall = null;
         private ImageView ivLamps = null;
         private ImageView ivTxLamps = null;
         private ImageView ivSyncLamps = null;
               private Bitmap imBitmap = null;
         private int waterFallWidth = -1;
         private int waterFallHeight = -1;
               private byte[] RxState = new byte[256];
               private byte[] TxState = new byte[256];
               private byte[] AfcState = new byte[8];
               private int LampState = -1;
               private int TxLampState = -1;
               private int DcdState = -1;
               private int soundVol = -1;
               private long lPrevMinutes = 0;

static               private int iVolumeControl = AudioManager.STREAM_MUSIC;


               private int msgDirCounter = 0;


              private String toStr = "";
              private String msgStr = "";
           private ListAdapter adapter = null;
                private boolean FileListEnabled = true;
    private BeaconHistoryAdapter adapter_bh = null;



              private Button enterMsgButton = null;
           final Handler myHandler = new Handler();
     static    private SharedPreferences spSettings;
     static    private SharedPreferences spSettingsExt;
          LocalSocket ls_data = null;
          LocalSocket ls_info = null;
          LocalSocket ls_wf = null;
         ListView mList = null;

              private RxInputLoop RxLoop = null;



    public MainActivity() {

    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreate ... ");
        setContentView(R.layout.activity_main);

        PACKAGE_ID = BuildConfig.APPLICATION_ID;
        DATA_SOCKET = PACKAGE_ID + ".rx.data";
        RX_INFO_SOCKET = PACKAGE_ID + ".rx.info";
        DATA_TX_SOCKET = PACKAGE_ID + ".tx.data";
        RX_WF_SOCKET = PACKAGE_ID + ".rx.wf";
        GPS_IN_SOCKET = PACKAGE_ID + ".gps.in";
        GPS_IN_SOCKET1 = "@" + GPS_IN_SOCKET;
        REMOTE_SOCKET1 = "@" + PACKAGE_ID + ".rx.in";


        String str_aid = "x";
        try
        {
            str_aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch ( Exception e )
        {
            Log.e(LOGTAG, "ANDROID_ID exception: " + e.toString());
        }
        if ( str_aid == null ) str_aid = "x";
        if ( str_aid.length() > 5 )
        {
            devIdExists = true;
        }
        else
        {
            devIdExists = false;
        }






        spSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        spSettingsExt = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);


        NeedRebootNow = false;
        int res_perms = checkAndSetPermissions();
        Log.i(LOGTAG, "checkAndSetPermissions: " + res_perms);
        if ( res_perms != 0 )
        {
            NeedRebootNow = true;
            return;
        }

        AskLoopFlag = false;
        RxLoop = null;
        LoopRunningFlag = false;

        WaterFallPaletteInit();


        ivWaterFall = (ImageView) findViewById(R.id.iviewWaterFall);
        Display display = getWindowManager().getDefaultDisplay();
        int disp_width = display.getWidth();
        Log.i(LOGTAG, "Display width: " + disp_width);


        ivLamps = (ImageView) findViewById(R.id.iviewLamps);
        ivTxLamps = (ImageView) findViewById(R.id.iviewTxLamps);
        ivSyncLamps = (ImageView) findViewById(R.id.iviewSync);


        tvRxProgress = (TextView) findViewById(R.id.tvRxProgressWindow);
        tvTxProgress = (TextView) findViewById(R.id.tvTxProgressWindow);


        toStr = spSettings.getString(APP_PREFERENCES_TOSTR, "");
        msgStr = spSettings.getString(APP_PREFERENCES_MSGSTR, "");

        iReqCfm = spSettings.getInt("req_cfm", 0);
        iResendTillCfm = spSettings.getInt("resend_till", 0);
        iDupViaGates = spSettings.getInt("dup_via_gates", 0);
        iAddGps = spSettings.getInt("add_gps", 0);
        int iKeepScreenForFullVersion = spSettings.getInt(APP_PREFERENCES_KEEP_SCREEN, 0);
        if ( iKeepScreenForFullVersion != 0 ) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

//=====================================================================================================================

            int iSpeed = spSettingsExt.getInt("i_speed2", 1) & 0x03;
            int iTxFreq = spSettingsExt.getInt("i_txfreq", 12);
            int iRxFreq100 = spSettingsExt.getInt("i_rxfreq100", 13);
            int iRxFreq10 = spSettingsExt.getInt("i_rxfreq10", 0);
            int iRxFreq1 = spSettingsExt.getInt("i_rxfreq1", 0);
            int iCh_counter = spSettingsExt.getInt("ch_counter", 1);
            int iWfWidth = spSettingsExt.getInt("wf_width", 432);
            int iBeaconPeriod = spSettingsExt.getInt("i_bea_period", 0);
            int iUseLsb = spSettingsExt.getInt("use_lsb", 0);
            int iRx1Enab = spSettingsExt.getInt("enable_rx1", 1);
            int iRx4Enab = spSettingsExt.getInt("enable_rx4", 1);
            int iRx16Enab = spSettingsExt.getInt("enable_rx16", 1);
            int iRx32Enab = spSettingsExt.getInt("enable_rx32", 1);
            int iBeaconIcall = spSettingsExt.getInt("bea_icall", 0);


            spSettingsExt.getInt("i_smsgate", 0);
            spSettingsExt.getInt("i_sms_from_gate", 0);
            String str_smsphone = spSettingsExt.getString("sms_phone", "");


            int iCheckRegData = HfpUtils.checkRegData(LOGTAG, MainActivity.this);
            if ( iCheckRegData > 0 )
            {
                fromInt = iCheckRegData;
            }
            else
            {
                NeedRebootNow = true;
                startActivity(new Intent(getBaseContext(), RegActivity.class));
                return;
            }


            checkAppSignature(this);


            SharedPreferences.Editor editor0 = spSettingsExt.edit();
            editor0.putInt("i_smsgate", 0);
            editor0.putInt("i_sms_from_gate", 0);
            editor0.commit();


            int iCheckGpsPerms = checkGpsPermissions();
        if ( iCheckGpsPerms != 0 ) {
            SharedPreferences.Editor editor = spSettings.edit();
            editor.putInt("use_gps", 0);
            editor.commit();
        }


        if (!GpsService.isRunning) {

            SharedPreferences.Editor editor = spSettingsExt.edit();

            editor.putInt("my_icall", fromInt);
            editor.putInt("bea_icall", iBeaconIcall);
            editor.putInt("i_speed2", iSpeed);
            editor.putInt("i_txfreq", iTxFreq);
            editor.putInt("i_rxfreq100", iRxFreq100);
                editor.putInt("i_rxfreq10", iRxFreq10);
                editor.putInt("i_rxfreq1", iRxFreq1);
            editor.putInt("wf_width", iWfWidth);
            editor.putInt("i_bea_period", iBeaconPeriod);
            editor.putInt("use_lsb", iUseLsb);
                editor.putInt("i_smsgate", 0);
                editor.putInt("i_sms_from_gate", 0);
                editor.putString("sms_phone", str_smsphone);
            editor.putInt("enable_rx1", iRx1Enab);
            editor.putInt("enable_rx4", iRx4Enab);
            editor.putInt("enable_rx16", iRx16Enab);
            editor.putInt("enable_rx32", iRx32Enab);
            editor.putInt("ch_counter", iCh_counter);

            editor.commit();

                int i_integer_language  = NativeLib.atoi(getString(R.string.str_language_num).trim());
            SharedPreferences.Editor edit2 = spSettings.edit();
            edit2.putInt("language_num", i_integer_language);
            edit2.commit();


        }


        hfpWfWidth = iWfWidth;


        String strAppVersion = "-";
        try
        {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            strAppVersion = info.versionName;
            getActionBar().setTitle("HFpager V" + strAppVersion + " (" + fromInt + ")");
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }


            SharedPreferences.Editor edit1 = getSharedPreferences(INIT_PREFERENCES, MODE_PRIVATE).edit();

        File fOut = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        edit1.putString("extpath", fOut.getAbsolutePath());
        fOutputDir = new File(fOut, "HFpager");
        fOutputDir.mkdirs();
        Log.i(LOGTAG, "output folder: " + fOutputDir.getAbsolutePath());
        edit1.putString("outpath", fOutputDir.getAbsolutePath());

        fWorkDir = getFilesDir();
        fWorkDir.mkdirs();
        edit1.putString("intpath", fWorkDir.getAbsolutePath());

        fToSendDir = new File(fWorkDir, "to_send");
        fToSendDir.mkdirs();
        Log.i(LOGTAG, "to send folder: " + fToSendDir.toString());

        edit1.commit();

        Gps64 = new TGps64();


        LocalSocketAddress socketaddress = null;
        if ( ls_data == null )
        {
            try {
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                socketaddress = new LocalSocketAddress(DATA_SOCKET);
                ls_data.bind(socketaddress);
            } catch ( IOException e ) {
                ls_data = null;
            } catch (Exception e) {
                ls_data = null;
            } catch (Throwable e) {
                ls_data = null;
            } // end try
        }

        if ( ls_info == null )
        {
            try {
                ls_info = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                socketaddress = new LocalSocketAddress(RX_INFO_SOCKET);
                ls_info.bind(socketaddress);
            } catch ( IOException e ) {
                ls_info = null;
            } catch (Exception e) {
                ls_info = null;
            } catch (Throwable e) {
                ls_info = null;
            } // end try
        }

        if ( ls_wf == null )
        {
            try {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                socketaddress = new LocalSocketAddress(RX_WF_SOCKET);
                ls_wf.bind(socketaddress);
            } catch ( IOException e ) {
                ls_wf = null;
            } catch (Exception e) {
                ls_wf = null;
            } catch (Throwable e) {
                ls_wf = null;
            } // end try
        }



        enterMsgButton = (Button) findViewById(R.id.buttonSendMessage);
        enterMsgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TxDialogFragment dlg = new TxDialogFragment();
                dlg.setCancelable(false);
                dlg.SetItems(iReqCfm, iResendTillCfm, iDupViaGates, iAddGps, toStr, msgStr);
                dlg.show(MainActivity.this.getFragmentManager(), "EnteringMessageToTransmit");
            }
        });

    }

    void printBuildValues() {
        Log.i(LOGTAG, "DEBUG:  " + BuildConfig.DEBUG);

        Log.i(LOGTAG, "APPLICATION_ID:  " + BuildConfig.APPLICATION_ID);
        Log.i(LOGTAG, "BUILD_TYPE:  " + BuildConfig.BUILD_TYPE);
        Log.i(LOGTAG, "FLAVOR:  " + BuildConfig.FLAVOR);
        Log.i(LOGTAG, "VERSION_CODE:  " + BuildConfig.VERSION_CODE);
        Log.i(LOGTAG, "VERSION_NAME:  " + BuildConfig.VERSION_NAME);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem item_reg = menu.findItem(R.id.action_reg);

        MenuItem item_ext_id = menu.findItem(R.id.action_extid_settings);

        MenuItem item_buy = menu.findItem(R.id.action_buy);
        if (item_buy != null) {
            item_buy.setVisible(false);
        }

        MenuItem item_smsgate_id = menu.findItem(R.id.action_psmsgate_settings);
            if (item_smsgate_id != null) {
                item_smsgate_id.setVisible(false);
            }

        return true;
    }



// Called when Options menu item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.i(LOGTAG, "onOptionsItemSelected ...");
        int id = item.getItemId();

            if (id == R.id.action_settings) {
                startActivity(new Intent(getBaseContext(), SettingsActivity.class));
                return true;
            }

            if (id == R.id.action_reg) {
                startActivity(new Intent(getBaseContext(), RegActivity.class));
                return true;
            }

            if (id == R.id.action_buy) {
                String url1 = getString(R.string.url_buy);
                Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                startActivity(i1);
                return true;
            }

            if (id == R.id.action_about) {
                String url1 = getString(R.string.url_about);
                Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                startActivity(i1);
                return true;
            }

            if (id == R.id.action_contact_us) {
                String url1 = getString(R.string.url_contact);
                Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                startActivity(i1);
                return true;
            }


            if (id == R.id.action_beacon_settings) {
                startActivity(new Intent(getBaseContext(), BeaconSettingsActivity.class));
                return true;
            }

            if (id == R.id.action_extid_settings) {
                startActivity(new Intent(getBaseContext(), ExtIdSettingsActivity.class));
                return true;
            }

            if (id == R.id.action_extended_settings) {
                startActivity(new Intent(getBaseContext(), ExtendedSettingsActivity.class));
                return true;
            }

            if (id == R.id.action_psmsgate_settings) {
                startActivity(new Intent(getBaseContext(), PgateSetActivity.class));
                return true;
            }

            if (id == R.id.action_beacon_history) {
                if ( FileListEnabled )
                    ShowBeaconHistory(true);
                else
                {
                    FileListEnabled = true;
                    ReBuildList();
                }
                return true;
            }

            if (id == R.id.action_abort_tx) {
                NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_ABORT_TX_CMD);
                return true;
            }

            if (id == R.id.action_tune_rx) {
                NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_TUNE_RX_CMD);
                return true;
            }

            if (id == R.id.action_send_beacon) {
                NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_BEACON_NOW_CMD);
                return true;
            }

            if (id == R.id.action_exit) {
                doStopService();
                Sleep(100);
                finish();
                return true;
            }

        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause() {

        super.onPause();

        Log.i(LOGTAG, "onPause ...");

        if (!NeedRebootNow) {
            SharedPreferences.Editor e = spSettings.edit();
            e.putString(APP_PREFERENCES_TOSTR, toStr);
            e.putString(APP_PREFERENCES_MSGSTR, msgStr);

            e.putInt("req_cfm", iReqCfm);
            e.putInt("resend_till", iResendTillCfm);
            e.putInt("dup_via_gates", iDupViaGates);
            if ( iAddGps >= 0 )
                e.putInt("add_gps", iAddGps);

            e.commit();
        }


        AskLoopFlag = false;
        if ( LoopRunningFlag )
        {
            if (RxLoop != null) {
                try
                {
                    RxLoop.join(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }


        if ( ls_data != null )
        {
            try
            {
                ls_data.close();
            }
            catch (Exception e)
            {
            }

            ls_data = null;
        }

        if ( ls_info != null )
        {
            try
            {
                ls_info.close();
            }
            catch (Exception e)
            {
            }

            ls_info = null;
        }

        if ( ls_wf != null )
        {
            try
            {
                ls_wf.close();
            }
            catch (Exception e)
            {
            }

            ls_wf = null;
        }

    } //end onPause()


    @Override
    protected void onStop()
    { //App not visible ...

        super.onStop();
        Log.i(LOGTAG, "onStop ...");

        AskLoopFlag = false;
        if ( LoopRunningFlag )
        {
            if (RxLoop != null) {
                try
                {
                    RxLoop.join(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }



        if ( ls_data != null )
        {
            try
            {
                ls_data.close();
            }
            catch (Exception e)
            {
            }

            ls_data = null;
        }

        if ( ls_info != null )
        {
            try
            {
                ls_info.close();
            }
            catch (Exception e)
            {
            }

            ls_info = null;
        }

        if ( ls_wf != null )
        {
            try
            {
                ls_wf.close();
            }
            catch (Exception e)
            {
            }

            ls_wf = null;
        }

    } //end onStop()


    @Override
    protected void onNewIntent(Intent intent) { //intent received on already started Activity

        Log.i(LOGTAG, "onNewIntent");
        super.onNewIntent(intent);
        if ( intent != null ) intentHandler(intent);

    }


    void intentHandler(Intent intent)
    {
        String str_action = intent.getAction();
        if ( str_action != null )
        {
            Log.i(LOGTAG, "Intent action: " + str_action);
        }
        String str_type = intent.getType();
        if ( str_type != null )
        {
            Log.i(LOGTAG, "Intent type: " + str_type);
        }
        String str_scheme = intent.getScheme();
        if ( str_scheme != null )
        {
            Log.i(LOGTAG, "Intent scheme: " + str_scheme);
        }
        String extra_msg = intent.getStringExtra(Intent.EXTRA_TEXT);
        int extra_to = intent.getIntExtra(Intent.EXTRA_INDEX, -1);
        if ( extra_to >= 0 )
        {
            Log.i(LOGTAG, "Intent To: " + extra_to);
        }
        String extra_flags = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if ( extra_flags != null )
        {
            Log.i(LOGTAG, "Intent Flags: " + extra_flags);
        }


        if ( extra_msg == null ) return;


        if ( extra_msg.length() < 1 ) return;
        if ( extra_msg.length() > 250 ) extra_msg = extra_msg.substring(0, 250);


        if (Intent.ACTION_SEND.equals(str_action))
        {
            if ( str_type == null ) return;

            if ( str_type.startsWith("text/") )
            {
                int iLocalReqCfm = iReqCfm;
                int iLocalResendTillCfm = iResendTillCfm;

                if ( extra_flags != null )
                {
                    if ( extra_flags.startsWith("Flags:") )
                    {
                        if ( extra_flags.length() > 6 )
                        {
                            iLocalReqCfm = NativeLib.atoi(extra_flags.substring(6));
                        }
                        int i_pos_comma = extra_flags.indexOf(',');
                        if ( i_pos_comma > 5 )
                        {
                            if ( extra_flags.length() > i_pos_comma + 1 )
                            {
                                iLocalResendTillCfm = NativeLib.atoi(extra_flags.substring(i_pos_comma + 1));
                            }
                        }
                    }

                    Log.i(LOGTAG, "iReq: " + iLocalReqCfm + " iResend: " + iLocalResendTillCfm);
                }


                if ( extra_to == 99999 )
                {
                    Sleep(100);
                    finish();
                }
                else
                {
                    if ( extra_to >= 0 && extra_to <= 65535 )
                    {
                        OnMsgEntered(iLocalReqCfm, iLocalResendTillCfm, iDupViaGates, iAddGps, "" + extra_to, extra_msg);
                        Sleep(100);
                        finish();
                    }
                    else
                    {
                        TxDialogFragment dlg = new TxDialogFragment();
                        dlg.setCancelable(false);
                        dlg.SetItems(iLocalReqCfm, iLocalResendTillCfm, iDupViaGates, iAddGps, toStr, extra_msg);
                        dlg.show(MainActivity.this.getFragmentManager(), "EnteringMessageToTransmit");
                    }
                }

            }

        }



    }

    @Override
    protected void onResume() { //App starting ...

        super.onResume();

        Log.i(LOGTAG, "onResume ...");
        if ( NeedRebootNow )
        {
            if ( !isFinishing() )
            {
                onNeedRestart();
            }

            return;
        }


        int res_perms = checkAndSetPermissions();
        Log.i(LOGTAG, "checkAndSetPermissions: " + res_perms);
        if ( res_perms != 0 )
        {
            NeedRebootNow = true;
            return;
        }



        int iAudioMode = spSettings.getInt("index_audio_mode", 0) & 0x00000003;
        if ( iAudioMode > 2 ) iAudioMode = 0;
        int iAudioManagerMode = AudioManager.MODE_NORMAL;
        if ( iAudioMode == 1 ) iAudioManagerMode = AudioManager.MODE_IN_COMMUNICATION;
        else
        if ( iAudioMode == 2 ) iAudioManagerMode = AudioManager.MODE_IN_CALL;


        iVolumeControl = spSettings.getInt("index_volume_control", 0) & 0x00000001;
        if ( iVolumeControl == 1 )
            iVolumeControl = AudioManager.STREAM_VOICE_CALL;
        else
            iVolumeControl = AudioManager.STREAM_MUSIC;




        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.setMode(iAudioManagerMode);
        this.setVolumeControlStream(iVolumeControl);

        int iVolume = spSettings.getInt(APP_PREFERENCES_AVOLUME, 10);
        setVolume(iVolume);




            fromInt = spSettingsExt.getInt("my_icall", 0);


        //get params from PREFS

        toStr = spSettings.getString(APP_PREFERENCES_TOSTR, "");
        msgStr = spSettings.getString(APP_PREFERENCES_MSGSTR, "");

        iReqCfm = spSettings.getInt("req_cfm", 0);
        iResendTillCfm = spSettings.getInt("resend_till", 0);
        iDupViaGates = spSettings.getInt("dup_via_gates", 0);
        iAddGps = spSettings.getInt("add_gps", 0);




        if ( ls_data == null )
        {
            try {
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress socketaddress = new LocalSocketAddress(DATA_SOCKET);
                ls_data.bind(socketaddress);
            } catch ( IOException e ) {
                ls_data = null;
            } catch (Exception e) {
                ls_data = null;
            } catch (Throwable e) {
                ls_data = null;
            } // end try
        }

        if ( ls_info == null )
        {
            try {
                ls_info = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress socketaddress = new LocalSocketAddress(RX_INFO_SOCKET);
                ls_info.bind(socketaddress);
            } catch ( IOException e ) {
                ls_info = null;
            } catch (Exception e) {
                ls_info = null;
            } catch (Throwable e) {
                ls_info = null;
            } // end try
        }

        if ( ls_wf == null )
        {
            try {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress socketaddress = new LocalSocketAddress(RX_WF_SOCKET);
                ls_wf.bind(socketaddress);
            } catch ( IOException e ) {
                ls_wf = null;
            } catch (Exception e) {
                ls_wf = null;
            } catch (Throwable e) {
                ls_wf = null;
            } // end try
        }



        String str = Environment.getExternalStorageDirectory().toString();
        Log.i(LOGTAG, "getExternalStorageDirectory(): " + str);

        str = Environment.getDataDirectory().toString();
        Log.i(LOGTAG, "getDataDirectory(): " + str);

        str = Environment.getDownloadCacheDirectory().toString();
        Log.i(LOGTAG, "getDownloadCacheDirectory(): " + str);

        str = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
        Log.i(LOGTAG, "getExternalStoragePublicDirectory(DIRECTORY_DOCUMENTS): " + str);

        str = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        Log.i(LOGTAG, "getExternalStoragePublicDirectory(DIRECTORY_DCIM): " + str);

        str = getFilesDir().toString();
        Log.i(LOGTAG, "getFilesDir()(): " + str);


        ReBuildList();

        RefreshBeaconHistory();
        if ( !FileListEnabled ) ShowBeaconHistory(true);


        if ( !LoopRunningFlag )
        {
            Log.i(LOGTAG, "Starting new thread ...");
            RxLoop = new RxInputLoop();
            AskLoopFlag = true;
            RxLoop.start();
            for ( int si = 0; si < 10; ++si )
            {
                Log.i(LOGTAG, "Wait LoopRunningFlag firing ...");
                if ( LoopRunningFlag )
                {
                    break;
                }


                Sleep(100);
            }

        }



        if ( !GpsService.isRunning )
        {
            Intent gps_service_intent = new Intent(getBaseContext(), GpsService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                MainActivity.this.startForegroundService (gps_service_intent);
            }
            else
            {
                MainActivity.this.startService (gps_service_intent);
            }
        }


        Intent intent = getIntent();
        if ( intent != null )
        {
            intentHandler(intent);
            // handled once: a later resume does not send or show it again
            intent.removeExtra(Intent.EXTRA_TEXT);
        }

    }



    private int checkGpsPermissions() {
        int iResult = 0;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            iResult = iResult | 0x0010;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            iResult = iResult | 0x0020;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
                != PackageManager.PERMISSION_GRANTED) {
            iResult = iResult | 0x0040;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            iResult = iResult | 0x0080;
        }


        return iResult;
    }


    private int checkAndSetPermissions()
    {
        int iResult = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            iResult = iResult | 0x0800;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            iResult = iResult | 0x0001;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            iResult = iResult | 0x0002;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            iResult = iResult | 0x0004;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
            iResult = iResult | 0x0008;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
            iResult = iResult | 0x0100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)
            iResult = iResult | 0x0200;

      if ( iResult == 0 ) return 0;


            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                 Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                 Manifest.permission.RECORD_AUDIO,
                                 Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                 Manifest.permission.SYSTEM_ALERT_WINDOW,
                                 Manifest.permission.WAKE_LOCK,
                                 Manifest.permission.INTERNET,
                                 Manifest.permission.FOREGROUND_SERVICE},
                    1469709248);



        return iResult;
    }





    ///////////////////////////////////////////////////////////////////////////////////////
    //////////     READ MESSAGE FILES     /////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////



    private ArrayList<Item> readSDCard()
    {
        msgDirCounter = 0;

        ArrayList<Item> tmpList = new ArrayList<Item>();

        if ( fOutputDir == null ) return tmpList;

        File[] list = fOutputDir.listFiles( new FileFilter()
        {

            @Override
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory())
                {
                    if (pathname.getName().endsWith(".MSG")) return true;
                    if (pathname.getName().endsWith(".GPS")) return true;
                    if (pathname.getName().endsWith(".BEA")) return true;
                    if (pathname.getName().endsWith(".IWX")) return true;
                } // end if
                return false;
            } // end method accept()
        }
        );

        if (list == null) return tmpList;

        msgDirCounter = list.length;

        Arrays.sort(list);


        for (File file: list)
        {
            tmpList.add(new FileItem(file));
        }

        return tmpList;
    } // end method readSDCard()



    private int getMsgDirCount()
    {
        int iResult = 0;
        if ( fOutputDir == null ) return iResult;

        File[] list = fOutputDir.listFiles( new FileFilter()
        {

            @Override
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory())
                {
                    if (pathname.getName().endsWith(".MSG")) return true;
                    if (pathname.getName().endsWith(".GPS")) return true;
                    if (pathname.getName().endsWith(".BEA")) return true;
                    if (pathname.getName().endsWith(".IWX")) return true;
                } // end if
                return false;
            } // end method accept()
        }
        );

        if (list == null) return iResult;

        iResult = list.length;


        return iResult;

    } // end getMsgDirCount()




    @Override
    protected void onDestroy()
    { //App closing & destroing task

        super.onDestroy();

        Log.i(LOGTAG, "onDestroy ...");


        AskLoopFlag = false;
        if ( LoopRunningFlag )
        {
            if (RxLoop != null) {
                try
                {
                    RxLoop.join(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        if ( ls_data != null )
        {
            try
            {
                ls_data.close();
            }
            catch (Exception e)
            {
            }

            ls_data = null;
        }

        if ( ls_info != null )
        {
            try
            {
                ls_info.close();
            }
            catch (Exception e)
            {
            }

            ls_info = null;
        }

        if ( ls_wf != null )
        {
            try
            {
                ls_wf.close();
            }
            catch (Exception e)
            {
            }

            ls_wf = null;
        }
    } //end onDestroy()



        @Override
        public void OnDfDialogKeyPressed(int iButton, File fIn, String strTag, String strParam1, String strParam2)
        {
            if ( !FileListEnabled ) return;

            if ( iButton == 1 && strTag != null )
            {
                if ( strTag.equals("delete_folder") )
                {
                    int iSelPos = -1;
                    try
                    {
                        iSelPos =  Integer.decode(strParam1);
                    }
                    catch (Exception e)
                    {
                        iSelPos = -1;
                    }

                    DeleteFolder(fIn);
                    ReBuildList();


                    if ( iSelPos >= 0 )
                    {
                        int iTotal = adapter.getCount();
                        if ( iTotal > 3 )
                        {
                            int iNewSelPos = iTotal - 1;
                            if ( iSelPos <= iNewSelPos ) iNewSelPos = iSelPos;
                            if ( mList != null )
                            {
                                mList.smoothScrollToPosition(iNewSelPos);
                            }
                        }

                    }

                }

            }

        } //end OnDfDialogKeyPressed()



        private void DeleteFolder(File dir)
        {
            if ( dir == null ) return;
            if ( !dir.isDirectory() ) return;

            File[] list = dir.listFiles( new FileFilter()
            {

                @Override
                public boolean accept(File pathname)
                {
                    if( !pathname.isDirectory() )
                    {
                        if ( !pathname.canRead() ) return false;
                        else
                            return true;
                    }

                    return false;
                } // end method accept()
            }
            );
            if ( list != null )
            {
                for ( File file : list )
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                    }
                } //end for

            } //end list null-obstacle
            try
            {
                dir.delete();
            }
            catch (Exception e)
            {
            }

        }



    @Override
    public void OnMsgEntered(int iReq, int iResend, int iUnDup, int iAddGps2, String strTo, String strMsg)
    {
        iReqCfm = iReq;
        iResendTillCfm = iResend;
        iDupViaGates = iUnDup;
        if ( iAddGps2 >= 0 )
            iAddGps = iAddGps2;

        fromInt = spSettingsExt.getInt("my_icall", 0);

        if ( strTo.length() > 10 )
            toStr = strTo.substring(0, 10);
        else
            toStr = strTo;

        toStr = toStr.trim();
        if ( toStr.length() < 1 ) return;
        if ( strMsg.length() < 1 ) return;



        String callFrom = ExtIdGetCall(fromInt);
        String callTo = ExtIdGetCall(NativeLib.atoi(toStr));

        String strMsgFull;
        if ( strMsg.length() > 252 )
        {
            msgStr = strMsg.substring(252);
            strMsgFull = fromInt + callFrom + ">" + toStr + callTo + " :\r\n" + strMsg.substring(0, 252);
        }
        else
        {
            msgStr = "";
            strMsgFull = fromInt + callFrom + ">" + toStr + callTo + " :\r\n" + strMsg;
        }



        byte[] aMsgBytes = {0, 0};
        try
        {
            aMsgBytes = strMsgFull.getBytes("WINDOWS-1251");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        SaveFileToSend(aMsgBytes, iReq * 2 + iResend);


        Toast.makeText(getApplicationContext(), fromInt + ">" + strTo + ":\r\n" + strMsg,
            Toast.LENGTH_LONG).show();

        RefreshFileList();
    }



    @Override
    public void OnListAlertDialogClick(int iSelectedItem, String strSelectedItem, File fIn, String strTag, String strParam1, String strParam2)
    {
        if ( strTag.equals("msg_file_popup") && iSelectedItem >= 0 )
        {
            if ( strSelectedItem.equals("delete_message") || strSelectedItem.equals("delete_gps_message") )
            {
                try
                {
                    fIn.delete();
                }
                catch (Exception e)
                {
                }
                RefreshFileList();
            }
            else
            if ( strSelectedItem.equals("open_file") )
            {
                try
                {
                    if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    {
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), PACKAGE_ID + ".provider", fIn);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setDataAndType(uri, "text/plain");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if ( intent.resolveActivity(getPackageManager()) == null )
                        {
                            Log.i(LOGTAG, "No activity to open text file! ");
                        }
                        else
                        {
                            Intent intent2 = Intent.createChooser(intent, "Select application:");
                            startActivity(intent2);
                        }
                    }
                    else
                    {
                    Uri uri = Uri.fromFile(fIn);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "text/plain");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if ( intent.resolveActivity(getPackageManager()) == null )
                        {
                            Log.i(LOGTAG, "No activity to open text file! ");
                        }
                        else
                        {
                    Intent intent2 = Intent.createChooser(intent, "Select application:");
                    startActivity(intent2);
                        }
                    }
                }
                catch (Throwable e)
                {
                    Log.e(LOGTAG, " URI open error: " + e.toString());
                }

            }
            else
            if ( strSelectedItem.equals("open_in_mapsme") )
            {
                try {
                    File fDir = fIn.getParentFile();
                    if (fDir == null) return;
                    String str_dir = fDir.getName();
                    if (str_dir.length() != 14) return;
                    if (!str_dir.endsWith(".GPS")) return;
                    String str_date;

                    str_date = str_dir.substring(8, 10) + "." + str_dir.substring(5, 7) + "." + str_dir.substring(0, 4);

                    String strFileName = fIn.getName();
                    if (!strFileName.endsWith("_gps_.TXT")) return;

                    String str_time = strFileName.substring(0, 2) + ":" + strFileName.substring(2, 4) + "." + strFileName.substring(4, 6);


                    double d_lat = 0.0;
                    double d_lon = 0.0;

                    String[] aStr = strFileName.split("_");
                    if (aStr.length < 8) return;
                    d_lat = NativeLib.atod(aStr[2]);
                    d_lon = NativeLib.atod(aStr[3]);

                    String str_note = aStr[7] + "_" + str_date + "_" + str_time;

                    MapsWithMeApi.showPointOnMap(MainActivity.this, d_lat, d_lon, str_note);

                } catch (Exception e) {
                    Log.e(LOGTAG, "Open in Maps.me error! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Open in Maps.me error! ");
                }
            }
            else
            if ( strSelectedItem.equals("open_in_mapsme_x") )
            {
                try {
                    File fDir = fIn.getParentFile();
                    if (fDir == null) return;
                    String str_dir = fDir.getName();
                    if (str_dir.length() != 14) return;
                    if (!str_dir.endsWith(".MSG")) return;
                    String str_date;

                    String str_msg = getTextFromFile(fIn);

                    TGpsPosition gpsPosition = new TGpsPosition();
                    int iResult = Gps64.DecodeFirstRecord(str_msg, gpsPosition);
                    if ( iResult >= 0 )
                    {
                        String strTime;
                        SimpleDateFormat shortenedDateFormat = new SimpleDateFormat("dd'.'MM'.'yyyy'_'HH':'mm':'ss'_UTC'");
                        shortenedDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        strTime = shortenedDateFormat.format(gpsPosition.Utime * 1000L);

                        String str_note = gpsPosition.Id + "_" + strTime;

                        MapsWithMeApi.showPointOnMap(MainActivity.this, gpsPosition.Lat, gpsPosition.Lon, str_note);

                        return;
                    }

                    double[] aCoordinates = {0, 0};
                    iResult = FindCoordinatesX(str_msg, aCoordinates);
                    if ( iResult < 0 ) return;

                    str_date = str_dir.substring(8, 10) + "." + str_dir.substring(5, 7) + "." + str_dir.substring(0, 4);

                    String strFileName = fIn.getName();
                    if (!strFileName.endsWith(".TXT")) return;

                    String str_time = strFileName.substring(0, 2) + ":" + strFileName.substring(2, 4) + ":" + strFileName.substring(4, 6);


                    double d_lat = aCoordinates[0];
                    double d_lon = aCoordinates[1];

                    String[] aStr = strFileName.split("-");
                    if (aStr.length < 8) return;


                    String str_rmodeflag = "";
                    if ( iResult > 0 )
                    {
                        str_rmodeflag = "X";
                    }
                    String str_note = str_rmodeflag + NativeLib.atoi(aStr[7]) + "_" + str_date + "_" + str_time;

                    MapsWithMeApi.showPointOnMap(MainActivity.this, d_lat, d_lon, str_note);

                } catch (Exception e) {
                    Log.e(LOGTAG, "Open in Maps.me_x error! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Open in Maps.me_x error! ");
                }
            }
            else
            if ( strSelectedItem.equals("open_in_gmaps") )
            {
                try {
                    File fDir = fIn.getParentFile();
                    if (fDir == null) return;
                    String str_dir = fDir.getName();
                    if (str_dir.length() != 14) return;
                    if (!str_dir.endsWith(".GPS")) return;
                    String str_date;

                    str_date = str_dir.substring(8, 10) + "." + str_dir.substring(5, 7) + "." + str_dir.substring(0, 4);

                    String strFileName = fIn.getName();
                    if (!strFileName.endsWith("_gps_.TXT")) return;

                    String str_time = strFileName.substring(0, 2) + ":" + strFileName.substring(2, 4) + "." + strFileName.substring(4, 6);


                    double d_lat = 0.0;
                    double d_lon = 0.0;

                    String[] aStr = strFileName.split("_");
                    if (aStr.length < 8) return;
                    d_lat = NativeLib.atod(aStr[2]);
                    d_lon = NativeLib.atod(aStr[3]);

                    String str_note = aStr[7] + "_" + str_date + "_" + str_time;


                    String str_map_url_part;
                    str_map_url_part = String.format((Locale) null, "geo:%1$.5f,%2$.5f?q=%1$.5f,%2$.5f(", d_lat, d_lon);

                    Intent intent2 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(str_map_url_part + str_note + ")"));
                    intent2.setPackage("com.google.android.apps.maps");

                    if (intent2.resolveActivity(getPackageManager()) == null) return;

                    startActivity(intent2);

                } catch (Exception e) {
                    Log.e(LOGTAG, "Oen in Google maps error! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Oen in Google maps error! ");
                }
            }
            else
            if ( strSelectedItem.equals("open_in_gmaps_x") )
            {
                try {
                    File fDir = fIn.getParentFile();
                    if (fDir == null) return;
                    String str_dir = fDir.getName();
                    if (str_dir.length() != 14) return;
                    if (!str_dir.endsWith(".MSG")) return;
                    String str_date;

                    String str_msg = getTextFromFile(fIn);

                    TGpsPosition gpsPosition = new TGpsPosition();
                    int iResult = Gps64.DecodeFirstRecord(str_msg, gpsPosition);
                    if ( iResult >= 0 )
                    {
                        String strTime;
                        SimpleDateFormat shortenedDateFormat = new SimpleDateFormat("dd'.'MM'.'yyyy'_'HH':'mm':'ss'_UTC'");
                        shortenedDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        strTime = shortenedDateFormat.format(gpsPosition.Utime * 1000L);

                        String str_note = gpsPosition.Id + "_" + strTime;

                        String str_map_url_part;
                        str_map_url_part = String.format((Locale) null, "geo:%1$.5f,%2$.5f?q=%1$.5f,%2$.5f(", gpsPosition.Lat, gpsPosition.Lon);

                        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(str_map_url_part + str_note + ")"));
                        intent2.setPackage("com.google.android.apps.maps");

                        if (intent2.resolveActivity(getPackageManager()) == null) return;

                        startActivity(intent2);

                        return;
                    }

                    double[] aCoordinates = {0, 0};
                    iResult = FindCoordinatesX(str_msg, aCoordinates);
                    if ( iResult < 0 ) return;

                    str_date = str_dir.substring(8, 10) + "." + str_dir.substring(5, 7) + "." + str_dir.substring(0, 4);

                    String strFileName = fIn.getName();
                    if (!strFileName.endsWith(".TXT")) return;

                    String str_time = strFileName.substring(0, 2) + ":" + strFileName.substring(2, 4) + ":" + strFileName.substring(4, 6);


                    double d_lat = aCoordinates[0];
                    double d_lon = aCoordinates[1];

                    String[] aStr = strFileName.split("-");
                    if (aStr.length < 8) return;


                    String str_rmodeflag = "";
                    if ( iResult > 0 )
                    {
                        str_rmodeflag = "X";
                    }
                    String str_note = str_rmodeflag + NativeLib.atoi(aStr[7]) + "_" + str_date + "_" + str_time;


                    String str_map_url_part;
                    str_map_url_part = String.format((Locale) null, "geo:%1$.5f,%2$.5f?q=%1$.5f,%2$.5f(", d_lat, d_lon);

                    Intent intent2 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(str_map_url_part + str_note + ")"));
                    intent2.setPackage("com.google.android.apps.maps");

                    if (intent2.resolveActivity(getPackageManager()) == null) return;

                    startActivity(intent2);

                } catch (Exception e) {
                    Log.e(LOGTAG, "Oen in Google maps_x error! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Oen in Google maps_x error! ");
                }
            }
            else
            if ( strSelectedItem.equals("open_in_map") )
            {
                try {
                    File fDir = fIn.getParentFile();
                    if (fDir == null) return;
                    String str_dir = fDir.getName();
                    if (str_dir.length() != 14) return;
                    if (!str_dir.endsWith(".GPS")) return;
                    String str_date;

                    str_date = str_dir.substring(8, 10) + "." + str_dir.substring(5, 7) + "." + str_dir.substring(0, 4);

                    String strFileName = fIn.getName();
                    if (!strFileName.endsWith("_gps_.TXT")) return;

                    String str_time = strFileName.substring(0, 2) + ":" + strFileName.substring(2, 4) + "." + strFileName.substring(4, 6);


                    double d_lat = 0.0;
                    double d_lon = 0.0;

                    String[] aStr = strFileName.split("_");
                    if (aStr.length < 8) return;
                    d_lat = NativeLib.atod(aStr[2]);
                    d_lon = NativeLib.atod(aStr[3]);

                    String str_note = aStr[7] + "_" + str_date + "_" + str_time;


                    String str_map_url_part;
                    str_map_url_part = String.format((Locale) null, "geo:%1$.5f,%2$.5f?q=%1$.5f,%2$.5f(", d_lat, d_lon);

                    Intent intent2 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(str_map_url_part + str_note + ")"));

                    if (intent2.resolveActivity(getPackageManager()) == null) return;

                    startActivity(Intent.createChooser(intent2, getString(R.string.open_with_title)));

                } catch (Exception e) {
                    Log.e(LOGTAG, "Open at map error! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Open at map error! ");
                }

            }
            else
            if ( strSelectedItem.equals("open_in_map_x") )
            {
                try {
                    File fDir = fIn.getParentFile();
                    if (fDir == null) return;
                    String str_dir = fDir.getName();
                    if (str_dir.length() != 14) return;
                    if (!str_dir.endsWith(".MSG")) return;
                    String str_date;

                    String str_msg = getTextFromFile(fIn);

                    TGpsPosition gpsPosition = new TGpsPosition();
                    int iResult = Gps64.DecodeFirstRecord(str_msg, gpsPosition);
                    if ( iResult >= 0 )
                    {
                        String strTime;
                        SimpleDateFormat shortenedDateFormat = new SimpleDateFormat("dd'.'MM'.'yyyy'_'HH':'mm':'ss'_UTC'");
                        shortenedDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        strTime = shortenedDateFormat.format(gpsPosition.Utime * 1000L);

                        String str_note = gpsPosition.Id + "_" + strTime;

                        String str_map_url_part;
                        str_map_url_part = String.format((Locale) null, "geo:%1$.5f,%2$.5f?q=%1$.5f,%2$.5f(", gpsPosition.Lat, gpsPosition.Lon);

                        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(str_map_url_part + str_note + ")"));

                        if (intent2.resolveActivity(getPackageManager()) == null) return;

                        startActivity(Intent.createChooser(intent2, getString(R.string.open_with_title)));

                        return;
                    }

                    double[] aCoordinates = {0, 0};
                    iResult = FindCoordinatesX(str_msg, aCoordinates);
                    if ( iResult < 0 ) return;

                    str_date = str_dir.substring(8, 10) + "." + str_dir.substring(5, 7) + "." + str_dir.substring(0, 4);

                    String strFileName = fIn.getName();
                    if (!strFileName.endsWith(".TXT")) return;

                    String str_time = strFileName.substring(0, 2) + ":" + strFileName.substring(2, 4) + ":" + strFileName.substring(4, 6);


                    double d_lat = aCoordinates[0];
                    double d_lon = aCoordinates[1];

                    String[] aStr = strFileName.split("-");
                    if (aStr.length < 8) return;


                    String str_rmodeflag = "";
                    if ( iResult > 0 )
                    {
                        str_rmodeflag = "X";
                    }
                    String str_note = str_rmodeflag + NativeLib.atoi(aStr[7]) + "_" + str_date + "_" + str_time;


                    String str_map_url_part;
                    str_map_url_part = String.format((Locale) null, "geo:%1$.5f,%2$.5f?q=%1$.5f,%2$.5f(", d_lat, d_lon);

                    Intent intent2 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(str_map_url_part + str_note + ")"));

                    if (intent2.resolveActivity(getPackageManager()) == null) return;

                    startActivity(Intent.createChooser(intent2, getString(R.string.open_with_title)));

                } catch (Exception e) {
                    Log.e(LOGTAG, "Open at map_x error! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Open at map_x error! ");
                }

            }
            else
            if ( strSelectedItem.equals("share_with_gps") )
            {
                try {
                    File fDir = fIn.getParentFile();
                    if (fDir == null) return;
                    String str_dir = fDir.getName();
                    if (str_dir.length() != 14) return;
                    if (!str_dir.endsWith(".GPS")) return;
                    String str_date;

                    str_date = str_dir.substring(8, 10) + "." + str_dir.substring(5, 7) + "." + str_dir.substring(0, 4);

                    String strFileName = fIn.getName();
                    if (!strFileName.endsWith("_gps_.TXT")) return;

                    String str_time = strFileName.substring(0, 2) + ":" + strFileName.substring(2, 4) + "." + strFileName.substring(4, 6);


                    double d_lat = 0.0;
                    double d_lon = 0.0;

                    String[] aStr = strFileName.split("_");
                    if (aStr.length < 8) return;
                    d_lat = NativeLib.atod(aStr[2]);
                    d_lon = NativeLib.atod(aStr[3]);

                    String str_map_url_part;
                    str_map_url_part = String.format((Locale) null, "http://maps.google.com/?q=%1$.5f,%2$.5f ", d_lat, d_lon);


                    String strFileData = getTextFromFile(fIn);
                    String strMsg = "" + str_date + " " + str_time + "\r\n" + strFileData + "\r\n\r\n" + str_map_url_part + "\r\n";

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, strMsg);
                    sendIntent.setType("text/plain");


                    if (sendIntent.resolveActivity(getPackageManager()) == null) return;

                    startActivity(Intent.createChooser(sendIntent, getString(R.string.open_with_title)));

                } catch (Exception e) {
                    Log.e(LOGTAG, "Share with error! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Share with error! ");
                }
            }
            else
            if ( strSelectedItem.equals("share_with_text") )
            {
                try {
                    String strMsg = getTextFromFile(fIn);

                    TGpsPosition gpsPosition = new TGpsPosition();
                    int iResult = Gps64.DecodeFirstRecord(strMsg, gpsPosition);
                    if ( iResult >= 0 )
                    {
                        String strTime;
                        SimpleDateFormat shortenedDateFormat = new SimpleDateFormat("dd'.'MM'.'yyyy' 'HH':'mm':'ss' UTC'");
                        shortenedDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        strTime = shortenedDateFormat.format(gpsPosition.Utime * 1000L);

                        strMsg = strMsg + "\r\n-----\r\n";

                        strMsg = strMsg + "ID: " + gpsPosition.Id + " Time: " + strTime + "\r\n";

                        strMsg = strMsg + String.format((Locale) null, "Lat=%1$.5f  Lon=%2$.5f  Accuracy: %3$.0f m\r\n", gpsPosition.Lat, gpsPosition.Lon, gpsPosition.Accuracy);

                        strMsg = strMsg + String.format((Locale) null, "http://maps.google.com/?q=%1$.5f,%2$.5f \r\n", gpsPosition.Lat, gpsPosition.Lon);

                    }
                    else
                    {
                        double[] aCoordinates = {0, 0};
                        iResult = FindCoordinatesX(strMsg, aCoordinates);
                        if (iResult >= 0)
                        {
                            strMsg = strMsg + "\r\n-----\r\n";

                            double d_lat = aCoordinates[0];
                            double d_lon = aCoordinates[1];

                            if ( iResult > 0 )
                            strMsg = strMsg + getString(R.string.coordinates_are_old) + "\r\n";

                            strMsg = strMsg + String.format((Locale) null, "http://maps.google.com/?q=%1$.5f,%2$.5f \r\n", d_lat, d_lon);
                        }
                    }


                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, strMsg);
                    sendIntent.setType("text/plain");


                    if (sendIntent.resolveActivity(getPackageManager()) == null) return;

                    startActivity(Intent.createChooser(sendIntent, getString(R.string.open_with_title)));

                } catch (Exception e) {
                    Log.e(LOGTAG, "Share with text error! ");
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Share with text error! ");
                }
            }
            else
            if ( strSelectedItem.equals("copy_text") )
            {
                try
                {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String str_msg = getTextFromFile(fIn);
                    ClipData clip = ClipData.newPlainText("text of message", str_msg);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                }
            }
            else
            if ( strSelectedItem.equals("copy_gps_text") )
            {
                try
                {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String str_msg = getTextFromFile(fIn);
                    ClipData clip = ClipData.newPlainText("text of gps mark", str_msg);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                }
            }
            else
            if ( strSelectedItem.equals("resend_message") )
            {
                String strFileName = fIn.getName();
                if ( strFileName.endsWith(".TXT") && strFileName.length() > 36 && strFileName.charAt(30) != '~' )
                {
                    String strCall = strFileName.substring(30);
                    int iPos = strCall.indexOf('_');
                    if ( iPos >= 0 )
                    {
                        toStr = "" + NativeLib.atoi(strCall.substring(iPos + 1));
                    }
                }
                String strMsg = getTextFromFile(fIn);
                int iEndPos = strMsg.length();
                int iPos = strMsg.indexOf('\n');
                if ( iPos < 0 ) iPos = 0;
                else
                if ( iPos < iEndPos - 1 )
                {
                    strMsg = strMsg.substring(iPos + 1);
                }
                else
                    strMsg = "";

                iEndPos = strMsg.length();
                if ( strMsg.endsWith(" *OK") )
                {
                    strMsg = strMsg.substring(0, iEndPos - 4);
                }
                else
                if ( strMsg.endsWith(" *ERR") )
                {
                    strMsg = strMsg.substring(0, iEndPos - 5);
                }

                iPos = strMsg.indexOf("\r\n-*- ");
                if ( iPos >= 0 )
                    strMsg = strMsg.substring(0, iPos);




                TxDialogFragment dlg = new TxDialogFragment();
                dlg.setCancelable(false);
                dlg.SetItems(iReqCfm, iResendTillCfm, iDupViaGates, iAddGps, toStr, strMsg);
                dlg.show(MainActivity.this.getFragmentManager(), "EnteringMessageToTransmit");
            }
            else
            if ( strSelectedItem.equals("reply_message") )
            {
                String strFileName = fIn.getName();
                if ( strFileName.endsWith(".TXT") && strFileName.length() > 36 && strFileName.charAt(30) != '~' )
                {
                    toStr = "" + NativeLib.atoi(strFileName.substring(30));
                }

                TxDialogFragment dlg = new TxDialogFragment();
                dlg.setCancelable(false);
                dlg.SetItems(iReqCfm, iResendTillCfm, iDupViaGates, iAddGps, toStr, "");
                dlg.show(MainActivity.this.getFragmentManager(), "EnteringMessageToTransmit");
            }
        }
        else
            return;

    } //end OnListAlertDialogClick()



    public static String getTextFromFile(File fIn)
    {
        String strResult = "";

        if ( fIn.isDirectory() ) return strResult;
        if ( !fIn.canRead() ) return strResult;


        int iFileLen = 0;

        byte[] msg_bytes = new byte[512];

        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(fIn);
        }
        catch (Exception e )
        {
        }

        if ( inputStream == null )
        {
            return strResult;
        }

        try
        {
            iFileLen = inputStream.read(msg_bytes);
            inputStream.close();
        }
        catch (Exception e)
        {
            iFileLen = 0;
        }

        if (iFileLen < 1) return strResult;

        strResult = "????????";

        try
        {
            strResult = new String(msg_bytes, 0, iFileLen, "WINDOWS-1251");
        }
        catch ( Exception e )
        {
        }


        return strResult;
    }




    public static int getDataFromFile(File fIn, byte[] bufferin)
    {
        int iResult = 0;

        if ( fIn.isDirectory() ) return -1;
        if ( !fIn.canRead() ) return -2;


        int iFileLen = 0;


        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(fIn);
        }
        catch (Exception e )
        {
        }

        if ( inputStream == null )
        {
            return -3;
        }

        try
        {
            iFileLen = inputStream.read(bufferin);
            inputStream.close();
        }
        catch (Exception e)
        {
            iFileLen = -4;
        }

        if (iFileLen < 1) return iFileLen;


        iResult = iFileLen;

        return iResult;
    }



    private void ReBuildList()
    {
        if ( !FileListEnabled ) return;

        items = readSDCard();

        adapter = new ListAdapter(this, items);

        mList = (ListView) findViewById(R.id.listView);
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
            {
                adapter.clickOnItem(position);
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {


                Item selectedItem = adapter.clickLongOnItem(position);

                final File fSelected = selectedItem.getFile();


                if (fSelected.isDirectory()) {
                    String strFullName = fSelected.getName();
                    if (strFullName.length() != 14)
                        return true;
                    if (strFullName.endsWith(".MSG") || strFullName.endsWith(".GPS") || strFullName.endsWith(".BEA") || strFullName.endsWith(".IWX")) {

                        String strYear = strFullName.substring(0, 4);
                        String strMonth = strFullName.substring(5, 7);
                        String strDay = strFullName.substring(8, 10);
                        String strDateShort = strDay + "." + strMonth + "." + strYear;

                        String strBodyMsg = getString(R.string.delete_for_date);
                        if (strFullName.endsWith(".GPS"))
                            strBodyMsg = getString(R.string.delete_gps_for_date);
                        else
                        if (strFullName.endsWith(".BEA"))
                            strBodyMsg = getString(R.string.delete_bea_for_date);

                        strBodyMsg = strBodyMsg + " (" + strDateShort + ")?";


                        DeleteFolderAlertDialogFragment dlg_del = new DeleteFolderAlertDialogFragment();

                        Bundle args = new Bundle();
                        args.putString("message_text", strBodyMsg);
                        args.putString("yes_text", getString(R.string.yes_1));
                        args.putString("no_text", getString(R.string.no_1));

                        String strSelectedItemPos = "" + position;

                        dlg_del.setArguments(args);
                        dlg_del.SetItems(fSelected, "delete_folder", strSelectedItemPos, "");
                        dlg_del.show(MainActivity.this.getFragmentManager(), "delete_folder_alert");
                    }
                    return true;
                }
                else
                {
                    String strFileName = fSelected.getName();
                    if ( strFileName.length() > 15 && strFileName.endsWith("_gps_.TXT") )
                    {
                        ListAlertDialogFragment dlg = new ListAlertDialogFragment();
                        Bundle args = new Bundle();

                        int iPutIndex = 0;

                        int iPutCount = 6;

                        args.putString("items_count", "" + iPutCount);

                        args.putString("items_text_" + iPutIndex, getString(R.string.copy_gps_text));
                        args.putString("items_val_" + iPutIndex, "copy_gps_text");
                        ++iPutIndex;

                        args.putString("items_text_" + iPutIndex, getString(R.string.delete_gps_message));
                        args.putString("items_val_" + iPutIndex, "delete_gps_message");
                        ++iPutIndex;


                        args.putString("items_text_" + iPutIndex, getString(R.string.open_in_mapsme));
                        args.putString("items_val_" + iPutIndex, "open_in_mapsme");
                        ++iPutIndex;

                        args.putString("items_text_" + iPutIndex, getString(R.string.open_in_gmaps));
                        args.putString("items_val_" + iPutIndex, "open_in_gmaps");
                        ++iPutIndex;

                        args.putString("items_text_" + iPutIndex, getString(R.string.open_in_map));
                        args.putString("items_val_" + iPutIndex, "open_in_map");
                        ++iPutIndex;

                        args.putString("items_text_" + iPutIndex, getString(R.string.share_with));
                        args.putString("items_val_" + iPutIndex, "share_with_gps");
                        ++iPutIndex;



                        args.putString("list_title", strFileName);

                        args.putString("cancel_text", getString(R.string.cancel_1));


                        dlg.setArguments(args);
                        dlg.SetItems(fSelected, "msg_file_popup", "", "");
                        dlg.show(MainActivity.this.getFragmentManager(), "msg_file_popup");

                    }
                    else
                    if ( strFileName.length() > 15 && strFileName.endsWith(".TXT") )
                    {
                        ListAlertDialogFragment dlg = new ListAlertDialogFragment();
                        Bundle args = new Bundle();

                        String strMsg = getTextFromFile(fSelected);

                        double[] aCoordinates = {0, 0};
                        int iResult = FindCoordinatesX(strMsg, aCoordinates);

                        TGpsPosition gpsPosition = new TGpsPosition();
                        if ( iResult < 0 )
                            iResult = Gps64.DecodeFirstRecord(strMsg, gpsPosition);

                        if ( iResult < 0 )
                        {
                            int iPutIndex = 0;

                            int iPutCount = 6;

                            args.putString("items_count", "" + iPutCount);

                            args.putString("items_text_" + iPutIndex, getString(R.string.copy_text));
                            args.putString("items_val_" + iPutIndex, "copy_text");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.share_with_text));
                            args.putString("items_val_" + iPutIndex, "share_with_text");
                            ++iPutIndex;



                            args.putString("items_text_" + iPutIndex, getString(R.string.reply_message));
                            args.putString("items_val_" + iPutIndex, "reply_message");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.resend_message));
                            args.putString("items_val_" + iPutIndex, "resend_message");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.open_file));
                            args.putString("items_val_" + iPutIndex, "open_file");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.delete_message));
                            args.putString("items_val_" + iPutIndex, "delete_message");
                            ++iPutIndex;

                            args.putString("list_title", strFileName);


                            args.putString("cancel_text", getString(R.string.cancel_1));
                        }
                        else
                            {
                            int iPutIndex = 0;

                            int iPutCount = 9;

                            args.putString("items_count", "" + iPutCount);

                            args.putString("items_text_" + iPutIndex, getString(R.string.copy_text));
                            args.putString("items_val_" + iPutIndex, "copy_text");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.share_with_text));
                            args.putString("items_val_" + iPutIndex, "share_with_text");
                            ++iPutIndex;


                            args.putString("items_text_" + iPutIndex, getString(R.string.open_in_mapsme));
                            args.putString("items_val_" + iPutIndex, "open_in_mapsme_x");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.open_in_gmaps));
                            args.putString("items_val_" + iPutIndex, "open_in_gmaps_x");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.open_in_map));
                            args.putString("items_val_" + iPutIndex, "open_in_map_x");
                            ++iPutIndex;


                            args.putString("items_text_" + iPutIndex, getString(R.string.reply_message));
                            args.putString("items_val_" + iPutIndex, "reply_message");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.resend_message));
                            args.putString("items_val_" + iPutIndex, "resend_message");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.open_file));
                            args.putString("items_val_" + iPutIndex, "open_file");
                            ++iPutIndex;

                            args.putString("items_text_" + iPutIndex, getString(R.string.delete_message));
                            args.putString("items_val_" + iPutIndex, "delete_message");
                            ++iPutIndex;


                            args.putString("list_title", strFileName);


                            args.putString("cancel_text", getString(R.string.cancel_1));
                        }


                        dlg.setArguments(args);
                        dlg.SetItems(fSelected, "msg_file_popup", "", "");
                        dlg.show(MainActivity.this.getFragmentManager(), "msg_file_popup");
                    }
                }

                return true;
            }

        });

        if ( msgDirCounter > 0 )
        {
            adapter.clickOnItem(msgDirCounter - 1);
        }
    } // end method ReBuildList()







    public void setVolume( int volPercent )
    {
        int iMaxAudioVolume;


        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        this.setVolumeControlStream(iVolumeControl);
        int streamType = iVolumeControl;
        int iNewVolume = 0;
        int iCurVolume = 0;



            iMaxAudioVolume = audioManager.getStreamMaxVolume(streamType);
            Log.i(LOGTAG, "Max audio volume: " + iMaxAudioVolume);
            if ( iMaxAudioVolume == 15 )
            {
                iNewVolume = volPercent;
            }
            else
            {
                iNewVolume = volPercent * iMaxAudioVolume / 15;
            }
            audioManager.setStreamVolume(streamType, iNewVolume, 0);
            iCurVolume = audioManager.getStreamVolume(streamType);
            Log.i(LOGTAG, "New volume: " + iCurVolume);

    }



    class RxInputLoop extends Thread
        {

        public void run()
        {
            LoopRunningFlag = true;

            Log.i(LOGTAG, "Thread starting ...");


            int i_available;
            int i_read;

            byte[] aux_msg_bytes = new byte[256];
            byte[] aux_wf_bytes = new byte[4096];

            while ( AskLoopFlag )
            {


                if ( GpsService.needReboot )
                {
                    GpsService.needReboot = false;
                    myHandler.post(new Runnable() {
                        public void run() {
                            onNeedRestart();
                        }
                    });
                }


                int iDataBytesReaded = 0;
                int iInfoBytesReaded = 0;
                int iWfBytesReaded = 0;

                if ( ls_data != null )
                {
                    try
                    {
                        i_available = ls_data.getInputStream().available();
                        if ( i_available > 256 ) i_available = 256;

                        i_read = ls_data.getInputStream().read(aux_msg_bytes, 0, i_available);
                        if ( i_read > 4 && aux_msg_bytes[0] == 1 && aux_msg_bytes[1] == 94 )
                        {
                            if ( aux_msg_bytes[2] == 82  )
                            {
                                final byte[] rxPacket = Arrays.copyOf(aux_msg_bytes, i_read);

                                myHandler.post(new Runnable() {
                                    public void run() {
                                        System.arraycopy(rxPacket, 0, RxState, 0, rxPacket.length);
                                        onRxState();
                                    }
                                });
                            }
                            else
                            if ( aux_msg_bytes[2] == 84  )
                            {
                                for ( int si = 0; si < i_read; ++si )
                                    TxState[ si ] = aux_msg_bytes[si];

                                myHandler.post(new Runnable() {
                                    public void run() {
                                        onTxState();
                                    }
                                });
                            }
                            else
                            if ( aux_msg_bytes[2] == 65  )
                            {
                                if ( i_read > 7 )
                                {
                                    for ( int si = 0; si < 8; ++si )
                                        AfcState[ si ] = aux_msg_bytes[si];

                                    myHandler.post(new Runnable() {
                                        public void run() {
                                            onAfcState();
                                        }
                                    });
                                }

                            }
                            else
                            if ( aux_msg_bytes[2] == 88 && aux_msg_bytes[3] == 105 && aux_msg_bytes[4] == 116 )
                            {
                                myHandler.post(new Runnable() {
                                    public void run() {
                                        onExitCmd();
                                    }
                                });
                            }

                        }

                        iDataBytesReaded = i_read;
                    }
                    catch (Exception e)
                    {
                    }
                }



                if ( ls_info != null )
                {
                    try
                    {
                        i_available = ls_info.getInputStream().available();
                        if ( i_available > 256 ) i_available = 256;

                        i_read = ls_info.getInputStream().read(aux_msg_bytes, 0, i_available);
                        if ( i_read > 0 )
                        {
                            boolean bSaved = false;
                            boolean bBea = false;
                            for ( int si = 0; si < i_read; ++si )
                            {
                            if ( aux_msg_bytes[si] == 'S' )
                                bSaved = true;
                            if ( aux_msg_bytes[si] == 's' )
                                bSaved = true;
                            if ( aux_msg_bytes[si] == 'B' )
                                bBea = true;
                            }

                            if ( bSaved )
                                myHandler.post(new Runnable() {
                                    public void run() {
                                        onMessageSaved();
                                    }
                                });

                            if ( bBea )
                                myHandler.post(new Runnable() {
                                    public void run() {
                                        onBeaconReceived();
                                    }
                                });
                        }

                        iInfoBytesReaded = i_read;
                    }
                    catch (Exception e)
                    {
                    }

                }



                if ( ls_wf != null )
                {
                try
                {
                    i_available = ls_wf.getInputStream().available();
                    if ( i_available > 4096 ) i_available = 4096;

                    i_read = ls_wf.getInputStream().read(aux_wf_bytes, 0, i_available);
                    if ( i_read > 0 )
                    {
                        int i_len = i_read;
                        if ( i_len > 4224 ) i_len = 4224;


                        // scroll the waterfall one line down; the UI thread copies it under the same lock
                        synchronized ( waterFallPixels )
                        {
                            for ( int si = 98; si >= 0; --si )
                            {
                                int ix = si * 4224;
                                for ( int si2 = 0; si2 < 4224; ++si2 )
                                    waterFallPixels[ ix + si2 + 4224 ] = waterFallPixels[ ix + si2 ];
                            }

                            for ( int si = 0; si < i_len; ++si )
                            {
                                waterFallPixels[ si ] = iPalette[ aux_wf_bytes[si] & 0x000000FF ];
                            }
                            for ( int si = i_len; si < 4224; ++si )
                                waterFallPixels[ si ] = iPalette[ 0 ];
                        }



                        myHandler.post(new Runnable() {
                            public void run() {
                                onWfUpdated();
                            }
                        });

                    }

                    iWfBytesReaded = i_read;



                }
                catch (Exception e)
                {
                }
                }




                if ( iDataBytesReaded == 0 && iInfoBytesReaded == 0 && iWfBytesReaded == 0 )
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(LOGTAG, "sleep exception: ", e);
                        e.printStackTrace();
                    }
                }
                else
                {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e(LOGTAG, "sleep exception: ", e);
                        e.printStackTrace();
                    }
                }
            } // end while


            Log.i(LOGTAG, "Thread stopping ...");


            LoopRunningFlag = false;

        } //end run()
    } // end RxInputLoop class






    public void onWfUpdated()
    {
        int iWfViewWidth = ivWaterFall.getWidth();
        int iWfViewHeight = ivWaterFall.getHeight();


        if ( iWfViewWidth < 1 || iWfViewHeight < 1 ) return;

        if ( hfpWfWidth != iWfViewWidth )
        {
            hfpWfWidth = iWfViewWidth;
            SharedPreferences.Editor editor = spSettingsExt.edit();
            editor.putInt("wf_width", hfpWfWidth);
            editor.commit();

            Sleep(100);

            int iCounter = spSettingsExt.getInt("ch_counter", 1);
            ++iCounter;
            if ( iCounter > 10000 ) iCounter = 1;
            editor = spSettingsExt.edit();
            editor.putInt("ch_counter", iCounter);
            editor.commit();
        }


        if ( imBitmap == null || iWfViewWidth != waterFallWidth || iWfViewHeight != waterFallHeight )
        {
            waterFallWidth = iWfViewWidth;
            waterFallHeight = iWfViewHeight;
            imBitmap = Bitmap.createBitmap(iWfViewWidth, iWfViewHeight, Bitmap.Config.ARGB_8888);
        }


        try
        {
            synchronized ( waterFallPixels )
            {
                imBitmap.setPixels(waterFallPixels, 0 , 4224, 0, 0, iWfViewWidth, iWfViewHeight);
            }
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "setPixels exeption: ", e);
        }

        ivWaterFall.setImageBitmap(imBitmap);


        long currentDateInMinutes = (new Date()).getTime() / 60000;
        if ( lPrevMinutes != currentDateInMinutes )
        {
            lPrevMinutes = currentDateInMinutes;
            RefreshBeaconHistory();
            if ( !FileListEnabled ) ShowBeaconHistory(false);
        }


    }


    public void onMessageSaved()
    {
        RefreshFileList();

        Sleep(300);
    }


    public void onBeaconReceived()
    {
        RefreshBeaconHistory();
        if ( !FileListEnabled ) ShowBeaconHistory(false);

    }


    public void onRxState()
    {
        int iRcd = RxState[4];
        int iRbusy = RxState[5] & 0x000000FF;
        int iPerr = RxState[6] & 0x000000FF;
        int iFerr = RxState[7] & 0x000000FF;
        int iServ1 = RxState[8] & 0x000000FF;
        int iVolume = RxState[9] & 0x000000FF;
        int iBnum = RxState[10] & 0x000000FF;
        int iUnloaded = RxState[11] & 0x000000FF;

        iPerr |= iFerr | iServ1 | iBnum;

        if ( iRbusy != 0 )
            SetLamps(RX_LAMP_GREEN);
        else
        if ( iPerr != 0 )
            SetLamps(RX_LAMP_BUSY);
        else
            SetLamps(RX_LAMP_GRAY);

        SetDcdLamp(iRcd);
        SetVolLamp(iVolume);

        String strRxActivity = "????????";


        try
        {
            strRxActivity = new String(RxState, 16, 24, "WINDOWS-1251");
        }
        catch ( Exception e )
        {
        }

        tvRxProgress.setText(strRxActivity);

    }


    public void onAfcState()
    {
        Log.d(LOGTAG, "onAfcState ");


        byte bLsb = AfcState[4];
        byte bBmsb = AfcState[5];

        int i_m = 256 * (bBmsb & 0x000000FF) + (bLsb & 0x000000FF);

        if ( i_m < 400 ) return;
        if ( i_m > 2699 ) return;

        Toast.makeText(getApplicationContext(), getString(R.string.new_rx_freq) + ": " + i_m + " Hz",
            Toast.LENGTH_LONG).show();


        i_m -= 400;
        int i_rxfreq100 = i_m / 100;
        i_m -= i_rxfreq100 * 100;
        int i_rxfreq10 = i_m / 10;
        int i_rxfreq1 = i_m % 10;


        SharedPreferences sp = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("i_rxfreq100", i_rxfreq100);
        editor.putInt("i_rxfreq10", i_rxfreq10);
        editor.putInt("i_rxfreq1", i_rxfreq1);
        editor.commit();
        Sleep(150);
        int iCounter = sp.getInt("ch_counter", 1);
        ++iCounter;
        if ( iCounter > 10000 ) iCounter = 1;
        editor = sp.edit();
        editor.putInt("ch_counter", iCounter);
        editor.commit();

    }



    public void onNeedRestart()
    {
        Log.i(LOGTAG, "onNeedRestart");

        Toast.makeText(getApplicationContext(), getString(R.string.do_reboot_for_settings),
                Toast.LENGTH_LONG).show();
        Sleep(300);


        doStopService();
        Sleep(100);
        finish();
    } // onNeedRestart()


    public void onExitCmd()
    {
        doStopService();
        Sleep(100);
        finish();
    } // onExitCmd()

    private void doStopService() {
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
        Sleep(100);
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
        for ( int i = 0; i < 50; ++i )
        {
            if ( GpsService.threadStop ) break;

            if ( !GpsService.isRunning ) break;


            Sleep(100);
        }
        if ( GpsService.isRunning )
        {
            if ( !GpsService.threadStop )
                GpsService.threadStop = true;
        }

    }

    private void SetDcdLamp(int iLampState)
    {
        if ( iLampState == DcdState ) return;

        DcdState = -1;
        int iWidth = ivSyncLamps.getWidth();
        int iHeight = ivSyncLamps.getHeight();
        if ( iWidth < 1 || iHeight < 1 ) return;

        if ( iLampState == 0 )
            ivSyncLamps.setImageResource(R.drawable.sync_gray);
        else
            ivSyncLamps.setImageResource(R.drawable.sync_yellow);

        DcdState = iLampState;

        return;
    } // end SetDcdLamp()


    private void SetVolLamp(int iVolState)
    {
        int iVolumeNumber = iVolState & 0x0000000F;
        int[] aVolTable = {0,0,0,0,0,1,1,1,1,2,3,4,5,6,7,8};
        iVolumeNumber = aVolTable[iVolumeNumber];


        if ( iVolumeNumber == soundVol ) return;

        soundVol = iVolumeNumber;

        ProgressBar pb = (ProgressBar)findViewById(R.id.pbVolume);
        Resources res = this.getResources();
        final Rect bounds = pb.getProgressDrawable().getBounds();


        if ( iVolumeNumber > 7 )
        {
            pb.setProgressDrawable(res.getDrawable(R.drawable.greenredpb));
            pb.getProgressDrawable().setBounds(bounds);
            pb.setSecondaryProgress(7);
            pb.setProgress(6);
        }
        else
            if ( iVolumeNumber > 6 )
        {
            pb.setProgressDrawable(res.getDrawable(R.drawable.greenyellowpb));
            pb.getProgressDrawable().setBounds(bounds);
            pb.setSecondaryProgress(7);
            pb.setProgress(6);
        }
        else
        {
            pb.setProgressDrawable(res.getDrawable(R.drawable.greenyellowpb));
            pb.getProgressDrawable().setBounds(bounds);
            pb.setSecondaryProgress(iVolumeNumber);
            pb.setProgress(iVolumeNumber);
        }



        return;
    } // end SetVolLamp()





    private void SetLamps(int iLampState)
    {
        if ( iLampState == LampState ) return;

        int iWidth = ivLamps.getWidth();
        int iHeight = ivLamps.getHeight();
        if ( iWidth < 1 || iHeight < 1 ) return;

        LampState = -1;

            if ( iLampState == RX_LAMP_GRAY )
            ivLamps.setImageResource(R.drawable.lamps_rgray);
        else
                if ( iLampState == RX_LAMP_YELLOW )
            ivLamps.setImageResource(R.drawable.lamps_r_yellow);
        else
            if ( iLampState == RX_LAMP_GREEN )
            ivLamps.setImageResource(R.drawable.lamps_r2);
        else
            if ( iLampState == RX_LAMP_GREEN_AT_GRAY )
            ivLamps.setImageResource(R.drawable.lamps_r_green_at_gray);
        else
            if ( iLampState == RX_LAMP_RED )
            ivLamps.setImageResource(R.drawable.lamps_r_red);
        else
            if ( iLampState == RX_LAMP_BUSY )
            ivLamps.setImageResource(R.drawable.lamps_rb);

        LampState = iLampState;


        return;
    } // end SetLamps()


    public void onTxState()
    {
        int iTbusy = TxState[6] & 0x000000FF;
        int iTblock = TxState[7] & 0x000000FF;


        if ( iTblock != 0 )
        {
            SetTxLamps(1);
            SetVolLamp(0);
        }
        else
        if ( iTbusy == 127 )
            SetTxLamps(2);
        else
            SetTxLamps(0);





        String strTxActivity = "????????";
        try
        {
            strTxActivity = new String(TxState, 12, 24, "WINDOWS-1251");
        }
        catch ( Exception e )
        {
        }

        tvTxProgress.setText(strTxActivity);

    }


    private void SetTxLamps(int iLampState)
    {
        if ( iLampState == TxLampState ) return;

        int iWidth = ivTxLamps.getWidth();
        int iHeight = ivTxLamps.getHeight();
        if ( iWidth < 1 || iHeight < 1 ) return;

        TxLampState = -1;

        if ( iLampState == 0 )
        {
            ivTxLamps.setImageResource(R.drawable.lamps_tgray);
        }
        else
        if ( iLampState == 1 )
            ivTxLamps.setImageResource(R.drawable.lamps_t2);
        else
        if ( iLampState == 2 )
            ivTxLamps.setImageResource(R.drawable.lamps_tb);



        TxLampState = iLampState;


        return;
    } // end SetTxLamps()



    private void RefreshFileList()
    {
        if ( !FileListEnabled ) return;
        if ( adapter == null ) return;

        if ( getMsgDirCount() != msgDirCounter )
            ReBuildList();
        else
            adapter.refreshList();
    }


    private void RefreshBeaconHistory()
    {
        if ( fWorkDir == null ) return;



        ImageView[] ib = new ImageView[24];

            ib[0] = (ImageView)findViewById(R.id.iviewBeacon0);
            ib[1] = (ImageView)findViewById(R.id.iviewBeacon1);
            ib[2] = (ImageView)findViewById(R.id.iviewBeacon2);
            ib[3] = (ImageView)findViewById(R.id.iviewBeacon3);
            ib[4] = (ImageView)findViewById(R.id.iviewBeacon4);
            ib[5] = (ImageView)findViewById(R.id.iviewBeacon5);
            ib[6] = (ImageView)findViewById(R.id.iviewBeacon6);
            ib[7] = (ImageView)findViewById(R.id.iviewBeacon7);
            ib[8] = (ImageView)findViewById(R.id.iviewBeacon8);
            ib[9] = (ImageView)findViewById(R.id.iviewBeacon9);
            ib[10] = (ImageView)findViewById(R.id.iviewBeacon10);
            ib[11] = (ImageView)findViewById(R.id.iviewBeacon11);
            ib[12] = (ImageView)findViewById(R.id.iviewBeacon12);
            ib[13] = (ImageView)findViewById(R.id.iviewBeacon13);
            ib[14] = (ImageView)findViewById(R.id.iviewBeacon14);
            ib[15] = (ImageView)findViewById(R.id.iviewBeacon15);
            ib[16] = (ImageView)findViewById(R.id.iviewBeacon16);
            ib[17] = (ImageView)findViewById(R.id.iviewBeacon17);
            ib[18] = (ImageView)findViewById(R.id.iviewBeacon18);
            ib[19] = (ImageView)findViewById(R.id.iviewBeacon19);
            ib[20] = (ImageView)findViewById(R.id.iviewBeacon20);
            ib[21] = (ImageView)findViewById(R.id.iviewBeacon21);
            ib[22] = (ImageView)findViewById(R.id.iviewBeacon22);
            ib[23] = (ImageView)findViewById(R.id.iviewBeacon23);


        int iNumber = (int) (((new Date()).getTime()) / 600000);

        byte[] beacon_marks = new byte[576];
        for ( int si = 0; si < 576; ++si )
        {
            beacon_marks[si] = 0;
        }

        File f_marks = new File(fWorkDir, "beacon_marks.bin");
        getDataFromFile(f_marks, beacon_marks);

        for ( int si = 0; si < 24; ++si )
        {
            int iNumTemp = iNumber - 23 + si;
            int iNum0_143 = iNumTemp % 144;
            int iGlobalIndex = iNum0_143 * 4;
            int iHour = beacon_marks[iGlobalIndex + 0] & 0x000000FF;
            int iDeci = beacon_marks[iGlobalIndex + 1] & 0x000000FF;
            int iNum = beacon_marks[iGlobalIndex + 2] & 0x000000FF;
            int iBeaconType = beacon_marks[iGlobalIndex + 3] & 0x000000FF;
            int iIntegerNumber = iDeci << 8;

            iIntegerNumber = iIntegerNumber | iHour;
            iIntegerNumber = iIntegerNumber | (iNum << 16);

            if ( iBeaconType == 0 )
            {
                ib[si].setImageResource(R.drawable.beacon_none);
            }
            else
            if ( iIntegerNumber != iNumTemp )
            {
                ib[si].setImageResource(R.drawable.beacon_none);
            }
            else
            if ( iBeaconType == 2 )
                ib[si].setImageResource(R.drawable.beacon_green);
            else
            if ( iBeaconType == 1 )
                ib[si].setImageResource(R.drawable.beacon_yellow);
            else
                ib[si].setImageResource(R.drawable.beacon_none);
        }

        return;
    } // end RefreshBeaconHistory()



    private void ShowBeaconHistory(boolean bCheckAndNew)
    {
        if ( fWorkDir == null ) return;

        byte[] beacon_marks = new byte[576];
        for ( int si = 0; si < 576; ++si )
        {
            beacon_marks[si] = 0;
        }

        File f_marks = new File(fWorkDir, "beacon_marks.bin");
        getDataFromFile(f_marks, beacon_marks);

        int iNumber = (int) (((new Date()).getTime()) / 600000);
        byte[] aBeaconType = new byte[150];
        for ( int si = 0; si < 150; ++si )
        {
            aBeaconType[si] = 9;
        }


        iNumber -= 143;
        long lMsTime = iNumber * 600000L;
        Date dNow = new Date(lMsTime);
        SimpleDateFormat shortenedDateFormat = new SimpleDateFormat("HH:mm");
        String strTime = shortenedDateFormat.format(dNow);
        int iHour = atoi2(strTime);
        int iCurrentDecaHour = atoi2(strTime.substring(3));
        if ( iCurrentDecaHour == 0 )
        {
            --iHour;
            if ( iHour < 0 ) iHour = 23;
            iCurrentDecaHour = 6;
        }
        else
        {
            iCurrentDecaHour = iCurrentDecaHour / 10;
        }

        int[] aHoursPresent = new int[25];

        aHoursPresent[0] = iHour;
        for ( int si = 1; si < 25; ++si )
        {
            ++iHour;
            if ( iHour > 23 ) iHour = 0;

            aHoursPresent[si] = iHour;
        }

        // marks are placed after the slots already elapsed in the first hour
        int iArrayIndex = iCurrentDecaHour;
        for ( int si = 0; si < 144; ++si )
        {
            int iNumTemp = iNumber + si;
            int iNum0_143 = iNumTemp % 144;
            int iGlobalIndex = iNum0_143 * 4;
            iHour = beacon_marks[iGlobalIndex + 0] & 0x000000FF;
            int iDeci = beacon_marks[iGlobalIndex + 1] & 0x000000FF;
            int iNum = beacon_marks[iGlobalIndex + 2] & 0x000000FF;
            int iBeaconType = beacon_marks[iGlobalIndex + 3] & 0x000000FF;
            int iIntegerNumber = iDeci << 8;

            iIntegerNumber = iIntegerNumber | iHour;
            iIntegerNumber = iIntegerNumber | (iNum << 16);


            if ( iBeaconType == 0 )
            {
                aBeaconType[iArrayIndex] = 0;
            }
            else
            if ( iIntegerNumber != iNumTemp )
            {
                aBeaconType[iArrayIndex] = 0;
            }
            else
            if ( iBeaconType == 2 )
                aBeaconType[iArrayIndex] = 2;
            else
            if ( iBeaconType == 1 )
                aBeaconType[iArrayIndex] = 1;
            else
                aBeaconType[iArrayIndex] = 0;


            ++iArrayIndex;
        }



        FileListEnabled = false;

        if ( adapter_bh != null && !bCheckAndNew )
        {
            adapter_bh.RefreshList(aHoursPresent, aBeaconType);
        }
        else
        {
            adapter_bh = new BeaconHistoryAdapter(this, aHoursPresent, aBeaconType);
            mList = (ListView) findViewById(R.id.listView);
            mList.setAdapter(adapter_bh);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
                {
                }
            });
            mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {


                    return true;
                }

            });

        }


        return;
    } // end ShowBeaconHistory()



    public static int atoi2(String str)
    {
        if ( str == null ) return 0;
        if ( str.length() < 1 ) return 0;
        int iResult = 0;

        char char_code_present = str.charAt(0);
        if ( char_code_present < '0' ) return 0;
        if ( char_code_present > '9' ) return 0;
        iResult = char_code_present - '0';

        if ( str.length() < 2 ) return iResult;
        char_code_present = str.charAt(1);
        if ( char_code_present < '0' ) return iResult;
        if ( char_code_present > '9' ) return iResult;
        iResult = iResult * 10 + (char_code_present - '0');


        return iResult;
    }




    private void Sleep(int iTimeMs)
    {
        try
        {
            Thread.sleep(iTimeMs);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    } // end Sleep()






    public static void AppendStringToTextView(final TextView tv, final String strAppend)
    {
        tv.post(new Runnable() {
            public void run() {
                tv.append(strAppend);
            }
        });
    }


    public static void SetTextView(final TextView tv, final String strNew)
    {
        tv.post(new Runnable() {
            public void run() {
                tv.setText(strNew);
            }
        });
    }



    private static int SaveFileToSend(byte[] msg_bytes, int iRoute)
    {
        int iResult = 0;
        Date now = new Date();



        SimpleDateFormat format_day = new SimpleDateFormat("yyyy'-'MM'-'dd'.MSG'");
        String strDayDirName = format_day.format(now);

        File msgDayDir = new File(fOutputDir, strDayDirName);
        msgDayDir.mkdirs();

        SimpleDateFormat format_file = new SimpleDateFormat("HHmmss'-Sw-'");
        String strFileName = format_file.format(now);
        strFileName = strFileName + iRoute + "0-wait.TXT";

        File msg_file = new File(msgDayDir, strFileName);
                Log.i(LOGTAG, "Output msg_file: " + msg_file.getPath());

        FileOutputStream outputStream_msg = null;

        try
        {
            outputStream_msg = new FileOutputStream(msg_file);
        }
        catch (FileNotFoundException e)
        {
        }


        if ( outputStream_msg == null )
        {
                    Log.e(LOGTAG, "msg_to_send file open error! ");
            return 1;
        }

        iResult = 1;
        try
        {
            outputStream_msg.write(msg_bytes, 0, msg_bytes.length);
            outputStream_msg.flush();
            outputStream_msg.close();
                    Log.i(LOGTAG, "msg_to_send file saved ");
            iResult = 0;
        }
        catch (Exception e)
        {
            try { outputStream_msg.close(); } catch (Exception e2) { }
        }

        if ( iResult != 0 ) return 2;



        /////////////////  send file prepare  ///////////////

        long lTime = now.getTime();
        String strTmpFileName = "/tosendp_" + lTime + ".tmp";
        String strTxtFileName = "/tosendp_" + lTime + ".txt";

        String file_subpath = "";
        String strParent = msg_file.getParent();
        if ( strParent != null )
        {
            File fParent = new File(strParent);
            file_subpath = fParent.getName();
            file_subpath = file_subpath + "/";
        }
        file_subpath = file_subpath + msg_file.getName();


        byte[] aFilePath = {0,0};
        try {
            aFilePath = file_subpath.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }




        File tx_file = new File(fToSendDir, strTmpFileName);


        FileOutputStream outputStream_tx = null;

        try
        {
            outputStream_tx = new FileOutputStream(tx_file);
        }
        catch (FileNotFoundException e)
        {
        }


        if ( outputStream_tx == null )
        {
            Log.e(LOGTAG, "tosendp file open error! ");
            return 1;
        }




        try
        {
            outputStream_tx.write(aFilePath, 0, aFilePath.length);
            outputStream_tx.flush();
            outputStream_tx.close();
            boolean bRenameResult = tx_file.renameTo(new File(fToSendDir, strTxtFileName));
            Log.i(LOGTAG, "tosendp file saved and renamed: " + bRenameResult);
            iResult = 0;
        }
        catch (Exception e)
        {
            try { outputStream_tx.close(); } catch (Exception e2) { }
        }




        return iResult;
    }



        void WaterFallPaletteInit()
        {
            double dPallValue;
            float rgb[] = {0,0,0};


            iPalette = new int[256];
            int iPaletteIndex = 0;
            for ( iPaletteIndex = 0; iPaletteIndex < 251; ++iPaletteIndex )
            {
                dPallValue = iPaletteIndex;
                dPallValue = dPallValue / 250.0;

                rgb[0] = (float) ((0.7 - 0.90 * dPallValue) * 360.0);
                while ( rgb[0] < 0.0 )
                {
                    rgb[0] = (float) (rgb[0] + 360.0);
                }
                while ( rgb[0] > 360.0 )
                {
                    rgb[0] = (float) (rgb[0] - 360.0);
                }
                if ( rgb[0] > 359.999f ) rgb[0] = 359.999f;


                rgb[1] = (float) ( 0.30 + 0.69 * dPallValue);
                if ( rgb[1] > 1 ) rgb[1] = 1.0f;
                if ( rgb[0] < 0 ) rgb[1] = 0.0f;

                rgb[2] = (float) ( 0.35 + 0.60 * dPallValue);
                if ( rgb[2] > 1 ) rgb[2] = 1.0f;
                if ( rgb[2] < 0 ) rgb[2] = 0.0f;


                iPalette[iPaletteIndex] = Color.HSVToColor(rgb);
            }
            iPalette[iPaletteIndex++] = 0xFFFFFF00;
            iPalette[iPaletteIndex++] = 0xFF444444;
            iPalette[iPaletteIndex++] = 0xFF888888;
            iPalette[iPaletteIndex++] = 0xFFcccccc;
            iPalette[iPaletteIndex++] = 0xFFffffff;

            int bgColor = iPalette[0];
            int record_len = 422400;
            waterFallPixels = new int[record_len];
            for ( int si = 0; si < record_len; ++si )
            {
                waterFallPixels[ si ] = bgColor;
            }


            return;
        } //end WaterFallPaletteInit()




    private void CheckAndFixLib()
    {
        Log.i(LOGTAG, "CheckAndFixLib");
        try
        {
            ApplicationInfo app = getApplicationInfo();

            String dataDir = app.dataDir;
            File outDir = new File(dataDir);
            dataDir = outDir.getCanonicalPath();
            Log.i(LOGTAG, "dataDir(canonical): " + dataDir);

            String targetFullName = dataDir + "/lib/lib_hfprx_sh.so";
            File libFile = new File(targetFullName);

                if ( libFile.exists() )
                {
                    Log.i(LOGTAG, targetFullName + " exists");
                    return;
                }
                else
                {
                    String libraryDir = app.nativeLibraryDir;
                    File libDir = new File(libraryDir);
                    libraryDir = libDir.getCanonicalPath();
                    Log.i(LOGTAG, "libraryDir(canonical): " + libraryDir);




                    final String cmdBeforeLink = dataDir + "/lib";
                    final String command1 = "rm " + cmdBeforeLink;
                    final MicroShell rm_shell = new MicroShell( null, null, false, false, false, false, false, false, false);

                    new Thread() {
                        public void run() {
                            try {

                                rm_shell.Exec(command1);
                                Sleep(100);

                            } catch (Exception e) {
                                Log.e(LOGTAG, "rm exception: " + e.toString());
                            } catch (Throwable e) {
                                Log.e(LOGTAG, "rm more exception: " + e.toString());
                            }
                        }
                    }.start();


                    Sleep(300);


                    final String command2 = "ln -s " + libraryDir + " " + cmdBeforeLink;
                    final MicroShell ln_shell = new MicroShell( null, null, false, false, false, false, false, false, false);

                    new Thread() {
                        public void run() {
                            try {
                                ln_shell.Exec(command2);
                                Sleep(100);

                            } catch (Exception e) {
                                Log.e(LOGTAG, "ln -s exception: " + e.toString());
                            } catch (Throwable e) {
                                Log.e(LOGTAG, "ln -s more exception: " + e.toString());
                            }
                        }
                    }.start();


                    Sleep(200);


                }

        }
        catch ( IOException e )
        {
            Log.e(LOGTAG, "IO Exception: " + e.toString());
        }
        catch ( Exception e )
        {
            Log.e(LOGTAG, "Exception: " + e.toString());
        }

        return;
    }







    private void clearSettings()
    {

        long time= System.currentTimeMillis();
        Random rnd = new Random(time);
        int iRndRuns = (int) ((time / 1000) & 0x0000001F ) + 15;



        for ( int si1 = 0; si1 < iRndRuns; ++si1 ) rnd.nextInt();
        int iNewIcall = 65401 + ( rnd.nextInt() & 0x0000003F );
        if ( iNewIcall == fromInt )
        {
            ++iNewIcall;
            if ( iNewIcall > 65464 ) iNewIcall = 65401;
        }

        SharedPreferences sp_local = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp_local.edit();

        editor.putString("beacon_message", "#;NOCALL-12; Hello, world!");
        editor.putString("cw_id_message", "de XX0XXX");
            editor.putInt("use_cw_id", 0);

            editor.commit();


        BeaconSettingsActivity.SaveMessageBody("#;NOCALL-12; Hello, world!", "beacon_body.txt");
        BeaconSettingsActivity.SaveMessageBody("de XX0XXX", "cw_id.txt");


        SharedPreferences.Editor editor2 = spSettingsExt.edit();

        editor2.putInt("my_icall", fromInt);
        editor2.putInt("bea_icall", iNewIcall);
        editor2.putInt("i_speed2", 1);
        editor2.putInt("i_txfreq", 12);
        editor2.putInt("i_rxfreq100", 13);
        editor2.putInt("i_rxfreq10", 0);
        editor2.putInt("i_rxfreq1", 0);
        editor2.putInt("i_bea_period", 0);
        editor2.putInt("use_lsb", 0);
        editor2.putInt("i_smsgate", 0);
        editor2.putInt("i_sms_from_gate", 0);
        editor2.putString("sms_phone", "");
        editor2.putInt("enable_rx1", 1);
        editor2.putInt("enable_rx4", 1);
        editor2.putInt("enable_rx16", 1);
        editor2.putInt("enable_rx32", 1);

        editor2.putInt("ch_counter", 1);

        editor2.commit();


        return ;
    } // end clearSettings()







    private void checkAppSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();

                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(signature.toByteArray());
                String currentSignature = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP );

                if (!"F/Bn/XLBGpThSfTrRDlqrqkyNiQ=".equals(currentSignature)) {
                    if (!"F/Bn/XLBGpThSfTrRDlqrqkyNiQ=".equals(Base64.encodeToString("gdjwgdejwydtewdsajsajgdwopewpie".getBytes(), Base64.NO_WRAP))) {
                        GpsService.needReboot = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Signature exception: " + e.toString());
            GpsService.needReboot = true;
        }
    } // end checkAppSignature()






    public static int getMyId() {
        return fromInt;
    } // end getMyId()



    public static void CreateMsgFileToSend(int iReq, int iResend, int iTo, String strMsg) {
        if ( strMsg.length() < 1 ) return;

        String fullMsg = "";
        if ( strMsg.length() > 252 )
        {
            fullMsg = fromInt + ">" + iTo + "\r\n" + strMsg.substring(0, 252);
        }
        else
        {
            fullMsg = fromInt + ">" + iTo + "\r\n" + strMsg;
        }

        byte[] aMsgBytes = {0,0};
        try
        {
            aMsgBytes = fullMsg.getBytes("WINDOWS-1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SaveFileToSend(aMsgBytes, iReq * 2 + iResend);
    }




    public static int FindCoordinatesX(String str_msg, double[] aCoordinates)
    {
        int iCoordinatesPos = -100;

        int Found = -10;
        for ( int si = 0; si < str_msg.length() - 4; ++si )
        {
            if ( str_msg.charAt(si) == '=' && (str_msg.charAt(si + 1) == 'x' || str_msg.charAt(si + 1) == 'X') )
            {
                Found = GetCoordinatesX(str_msg.substring(si), aCoordinates);
                if ( Found >= 0 ) return Found;
            }
        }

        return iCoordinatesPos;
    }



    public static int GetCoordinatesX(String strCoordinates, double[] aCoordinates)
    {
        aCoordinates[0] = 0.0;
        aCoordinates[1] = 0.0;

        if ( strCoordinates.charAt(0) != '=') return -1;
        if ( strCoordinates.charAt(1) != 'x' && strCoordinates.charAt(1) != 'X' ) return -2;


        int iCommaPos = strCoordinates.indexOf(',');
        if ( iCommaPos < 3 ) return -3;
        if ( strCoordinates.length() < iCommaPos + 2 ) return -4;
        if ( strCoordinates.charAt(2) != '-' && (strCoordinates.charAt(2) < '0' || strCoordinates.charAt(2) > '9') ) return -5;
        if ( strCoordinates.charAt(iCommaPos + 1) != '-' && (strCoordinates.charAt(iCommaPos + 1) < '0' || strCoordinates.charAt(iCommaPos + 1) > '9') ) return -6;


        double dLat = NativeLib.atod(strCoordinates.substring(2), 400.0);
        if ( dLat < -90.01 ) return -7;
        if ( dLat > 90.01 ) return -8;
        double dLon = NativeLib.atod(strCoordinates.substring(iCommaPos + 1), 400.0);
        if ( dLon < -180.01 ) return -9;
        if ( dLon > 180.01 ) return -10;

        aCoordinates[0] = dLat;
        aCoordinates[1] = dLon;

        if ( strCoordinates.charAt(1) == 'X' )
            return 1;
        else
            return 0;
    } // end GetCoordinatesX()




    public static String ExtIdGetCall(int iIcall)
    {
        String strResultCallsign = "";


        byte[] aExtId = new byte[12];
        int iResult = ExtIdReadPacket(iIcall, aExtId);
        if ( iResult != 0 ) return strResultCallsign;

        String strCallsign = ExtIdUnpackCall(aExtId);
        int iSsid = aExtId[9] & 0x000000FF;
        if ( iSsid == 0 )
        strResultCallsign = "[" + strCallsign + "]";
        else
        strResultCallsign = "[" + strCallsign + "-" + Integer.toString(iSsid) + "]";


        return strResultCallsign;
    }



    public static int ExtIdReadPacket(int iIcall, byte[] packet)
    {
                String strFileName = "";

                if (iIcall < 1) return -1;
                if (iIcall > 64999) return -2;

                    strFileName = String.format((Locale) null, "id%1$05d.bin", iIcall);

                    File fDir = new File(fOutputDir, "00EXT_ID.DIR");


                    File f_xx = new File(fDir, strFileName);

                    int iBytes = getDataFromFile(f_xx, packet);
                    if (iBytes != 12) return -4;

                    iBytes = (packet[1] & 0x000000FF) + 256 * (packet[2] & 0x000000FF);
                    if (iBytes != iIcall) return -5;




                int iCrc16CCITT = 0x0000FFFF;
                for (int si = 0; si < 12; ++si)
                {
                    iCrc16CCITT = HfpUtils.crc16ccit(packet[si], iCrc16CCITT);
                }
                if ( iCrc16CCITT != 0)
                {
                    return -10;
                }


        return 0;
    } // end ExtIdReadPacket()




    public static String ExtIdUnpackCall(byte[] aCallPacket)
    {
        String strResultCall = "";

        int[] a_6_bit_bytes = new int[8];
        for ( int si = 0; si < 8; ++si )
            a_6_bit_bytes[si] = 0;

        int[] aConversionTemp = new int[6];

        for ( int si = 0; si < 6; ++si )
        {
            aConversionTemp[si] = aCallPacket[3 + si];
            aConversionTemp[si] = aConversionTemp[si] & 0x000000FF;
        }


        a_6_bit_bytes[0] = (aConversionTemp[0] & 0x000000FC) >> 2;
        a_6_bit_bytes[1] = ((aConversionTemp[0] & 0x00000003) << 4) + ((aConversionTemp[1] & 0x000000F0) >> 4);
        a_6_bit_bytes[2] = ((aConversionTemp[1] & 0x0000000F) << 2) + ((aConversionTemp[2] & 0x000000C0) >> 6);
        a_6_bit_bytes[3] = aConversionTemp[2] & 0x0000003F;

        a_6_bit_bytes[4] = (aConversionTemp[3] & 0x000000FC) >> 2;
        a_6_bit_bytes[5] = ((aConversionTemp[3] & 0x00000003) << 4) + ((aConversionTemp[4] & 0x000000F0) >> 4);
        a_6_bit_bytes[6] = ((aConversionTemp[4] & 0x0000000F) << 2) + ((aConversionTemp[5] & 0x000000C0) >> 6);
        a_6_bit_bytes[7] = aConversionTemp[5] & 0x0000003F;

        for ( int si = 0; si < 8; ++si )
        {
            int iCharNum = a_6_bit_bytes[si];
            iCharNum = iCharNum & 0x0000003F;
            if ( iCharNum == 0 ) break;
            char char_last = DecodeTableString.charAt(iCharNum);



            strResultCall = strResultCall + char_last;
        } //end for

        return strResultCall;
    } // end ExtIdUnpackCall()





}

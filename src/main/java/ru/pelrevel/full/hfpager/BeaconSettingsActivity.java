/*
 * Lets the user edit beacon settings: a numeric destination, a beacon text, a CW identification
 * text, a period chosen from a spinner, and three check boxes. onResume fills the widgets from the
 * "hfpager_settings" and "hfp_ext_set" preference files. The Apply button clamps the values,
 * writes them back, saves both texts as files through SaveMessageBody and bumps a change counter.
 * When GPS use is wanted, checkAndSetGpsPermissions may show AckGpsDialogFragment, whose answer
 * comes back through OnAckGpsKeyPressed. The useGpsWas field, loaded in onResume, lets both paths
 * tell whether the GPS choice changed before they set GpsService.needReboot.
 */
package ru.pelrevel.full.hfpager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class BeaconSettingsActivity extends Activity implements AckGpsDialogFragment.OnAckGpsListener
{
    public static final String LOGTAG="hfpagerBeaconSettings";
    private EditText beaMessage;
    private EditText cwIdMessage;
    private EditText beaCall;
    private CheckBox cbUseGps;
    private CheckBox cbUseCwId;
    private CheckBox cbResetBeaconOnTx;
    private Spinner spinBeaconPeriod;
    /**
     * GPS flag as read in onResume (0 or 1). Apply and the dialog callback compare it with the new
     * choice to decide whether to set GpsService.needReboot.
     */
    private int useGpsWas=0;
    /**
     * Largest valid spinner index for the beacon period. A stored or selected index outside 0..8
     * falls back to 0, both when saving and when loading.
     */
    private final int  BEACON_PERIOD_INDEX_MAX=8;

    @Override
    public void OnAckGpsKeyPressed(int key)
    {
        // Key 0 unchecks the GPS box and leaves the activity open, so the user can apply again.
        // Any other key requests the location permissions and closes the screen.
        if (key == 0)
        {
            cbUseGps.setChecked(false);
        }
        else
        {
            // Asks for all four location permissions in one request, including background
            // location. The activity finishes right after the call, without waiting for the user's
            // answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                    , 831399803);
            // GPS was off when this screen opened and is now being enabled, so the flag is set the
            // same way as in the Apply path.
            if (useGpsWas == 0) GpsService.needReboot=true;
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setbeacon);
        beaCall = (EditText) findViewById(R.id.etBeaconTo);
        beaMessage = (EditText) findViewById(R.id.etBeaconMessage);
        cwIdMessage = (EditText) findViewById(R.id.etCwIdMessage);
        spinBeaconPeriod = (Spinner) findViewById(R.id.spinnerBeaconPeriod);
        cbUseGps = (CheckBox) findViewById(R.id.checkBoxUseGps);
        cbUseCwId = (CheckBox) findViewById(R.id.checkBoxUseCwId);
        cbResetBeaconOnTx = (CheckBox) findViewById(R.id.cbResetBeaconOnTx);
        Button cancelButton = (Button) findViewById(R.id.setBeaconCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        Button okButton = (Button) findViewById(R.id.setBeaconApplyButton);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                int i;
                String s;
                
                // The destination is parsed with NativeLib.atoi, clamped to 0..65535 and written
                // back to the field. For example, input 70000 is saved and shown as 65535, and -5
                // becomes 0.
                i=NativeLib.atoi(beaCall.getText().toString().trim());
                if(i<0) i=0;
                if(i>65535) i=65535;
                beaCall.setText(Integer.toString(i));

                int beaICall=i;

                s=beaMessage.getText().toString().trim();
                // The beacon text is cut to 230 characters and trimmed again, because the cut can
                // leave trailing spaces. The result is written back, so the field shows exactly
                // what gets stored.
                if(s.length()>230) s=s.substring(0,230);
                s=s.trim();
                if(s.length()<1) s="";
                beaMessage.setText(s);

                String beaMsg=s;

                s=cwIdMessage.getText().toString().trim();
                // The CW ID text gets the same treatment with a 16 character limit.
                if(s.length()>16) s=s.substring(0,16);
                s=s.trim();
                if(s.length()<1) s="";
                cwIdMessage.setText(s);

                String cw_id= s;

                // The selected item id is used as the period index. Ids outside 0..8 fall back to
                // 0.
                i = (int) spinBeaconPeriod.getSelectedItemId();
                if (i<0) i=0;
                if(i>BEACON_PERIOD_INDEX_MAX) i=0;

                int use_gps;
                if (cbUseGps.isChecked()) use_gps = 1;
                else use_gps = 0;
                // Only switching GPS off sets needReboot here. Switching it on is handled after
                // the permission check below.
                if(use_gps != useGpsWas)
                {
                    if(use_gps==0) GpsService.needReboot=true;
                }
                 
                int use_cw_id;
                if (cbUseCwId.isChecked()) use_cw_id = 1;
                else use_cw_id = 0;
                
                int reset_on_tx;
                if (cbResetBeaconOnTx.isChecked()) reset_on_tx = 1;
                else reset_on_tx = 0;
                
                // Period indexes 7 and 8 force GPS on, in both the saved flag and the check box,
                // so they take the permission path below. This runs after the needReboot
                // comparison above, so that comparison sees the box as the user left it.
                if(i > 6)
                {
                    use_gps=1;
                    cbUseGps.setChecked(true);
                }

                // commit writes these four keys synchronously. The remaining keys go to the
                // separate "hfp_ext_set" file.
                SharedPreferences.Editor editor = getSharedPreferences("hfpager_settings", MODE_PRIVATE).edit();
                
                editor.putString("beacon_message", beaMsg);
                editor.putString("cw_id_message", cw_id);
                editor.putInt("use_gps",use_gps);
                editor.putInt("use_cw_id",use_cw_id);
                
                editor.commit();

                
                // Both files are written even when a text is empty, in which case the file ends up
                // empty. The return codes are not checked.
                SaveMessageBody(beaMsg, "beacon_body.txt");
                SaveMessageBody(cw_id, "cw_id.txt");


                SharedPreferences	xset;
            	xset = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);
            	
            	SharedPreferences.Editor editor1 = xset.edit();
            	editor1.putInt("bea_icall", beaICall);
            	editor1.putInt("i_bea_period", i);
            	editor1.putInt("reset_on_tx", reset_on_tx);
            	editor1.apply();
            	
            	// ch_counter is read from the same preferences object after the first apply and
            	// bumped in a second apply, after a 150 ms pause.
            	try{Thread.sleep(150);} catch (InterruptedException e) {e.printStackTrace();}
            	
            	// Change counter: a missing value counts as 1, so the first save stores 2. It
            	// wraps from 10000 back to 1.
            	int ch_counter=xset.getInt("ch_counter", 1);
            	ch_counter++;
            	if(ch_counter>10000) ch_counter=1;
            	
            	SharedPreferences.Editor editor2 = xset.edit();
            	editor2.putInt("ch_counter", ch_counter);
            	editor2.apply();

                // With GPS wanted, the activity closes here only when every permission is already
                // granted. Otherwise the dialog is showing, and OnAckGpsKeyPressed decides what
                // happens next.
                if(use_gps!=0)
                {
                    if (checkAndSetGpsPermissions()==0)
                    {
                        if (useGpsWas == 0) GpsService.needReboot = true;
                        finish();
                    }
                }
                else  finish();
            }
        });
    }

    /**
     * Returns 0 when all location permissions are held. Otherwise it returns a bit mask of the
     * missing ones (16 fine, 32 coarse, 64 extra commands, 128 background) and shows the
     * confirmation dialog. For example, a device missing only background location gets 128.
     */
    private int checkAndSetGpsPermissions()
    {

        int result=0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            result |= 16;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            result |= 32;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED)
        {
            result |= 64;
        }
        // Background location is a separate permission only from API 29 (Q) on, so older systems
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                result |= 128;
            }
        }
        if(result==0) return 0;
        Bundle bundle = new Bundle();
        AckGpsDialogFragment dialog = new AckGpsDialogFragment();

        bundle.putString("message_text", getString(R.string.need_gps_permission));
        bundle.putString("yes_text",getString(R.string.yes_1));
        bundle.putString("no_text", getString(R.string.no_1));

        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "use_gps_alert");
        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i(LOGTAG, "onPause ...");
        // The app signature is checked each time this screen is paused.
        checkAppSignature(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        String s;
        int i;
        Log.i(LOGTAG, "onResume ...");

        SharedPreferences settings = getSharedPreferences("hfpager_settings", MODE_PRIVATE);

        // These defaults apply when nothing has been saved yet.
        s = settings.getString("beacon_message", "#;NOCALL-12; Hello, world!");
        beaMessage.setText(s);
        
        s = settings.getString("cw_id_message", "de XX0XXX");
        cwIdMessage.setText(s);
        
        // Kept in useGpsWas so that Apply can detect a change of the GPS choice.
        useGpsWas = settings.getInt("use_gps", 0);
        if (useGpsWas != 0)
        {
            cbUseGps.setChecked(true);
        }
        else
        {
            cbUseGps.setChecked(false);
        }

        i = settings.getInt("use_cw_id", 0);
        if (i != 0)
        {
            cbUseCwId.setChecked(true);
        }
        else
        {
            cbUseCwId.setChecked(false);
        }
        

        SharedPreferences xset;
        xset = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);

        i = xset.getInt("bea_icall", 0);
        beaCall.setText("" + i);
        
        // Same range rule as on save: a bad stored index selects the first period.
        i = xset.getInt("i_bea_period", 0);
        if(i<0) i=0;
        if(i>BEACON_PERIOD_INDEX_MAX) i=0;
        spinBeaconPeriod.setSelection(i);

        // Reset-on-transmit defaults to on when nothing has been stored.
        i = xset.getInt("reset_on_tx", 1);
        cbResetBeaconOnTx.setChecked(i != 0);
    }


    /**
     * Encodes the text as Windows-1251 and writes it to for_beacon/fName under
     * MainActivity.fWorkDir, first into a temporary file that is then renamed to the target.
     * Returns 0 once the rename is attempted (its result is only logged), -1 with no work
     * directory, -2 if the encoding is unsupported, 1 if the temporary file cannot be opened and 2
     * on a write error.
     */
    public static int SaveMessageBody(String messageString, String fName)
    {
        int fileError;
        // Two-byte placeholder used only for an empty text. In that case nothing is written, so
        // the file stays empty.
        byte[] byteArray = new byte[2];

        if (MainActivity.fWorkDir == null) return -1;
        File f = new File(MainActivity.fWorkDir, "for_beacon");
        f.mkdirs();

        byteArray[0]=0; //стартовая инициализация массива
        byteArray[1]=0;
        
        // Convert string  to byte[  ]
        try
        {
            if(messageString.length()>0) byteArray = messageString.getBytes("WINDOWS-1251");
            fileError = 0;
        }
        catch (UnsupportedEncodingException e)
        {
            fileError = 1;
        }
        if (fileError != 0)
        {
            Log.e(LOGTAG, "Beacon message text conversion error! ");
            return -2;
        }
        
        // Every call uses the same temporary name, so any leftover temporary file is removed
        // first.
        File bodyFile = new File(f, "~~~beacon.tmp");
        try
        { bodyFile.delete(); }
        catch (Exception e)
        { }

        FileOutputStream bodyFos;
        try
        {
            bodyFos = new FileOutputStream(bodyFile);
        }
        catch (FileNotFoundException e)
        {
            bodyFos = null;
        }
        if (bodyFos == null)
        {
            Log.e(LOGTAG, "Beacon message file open error! ");
            return 1;
        }

        try
        {
        	if(messageString.length()>0) bodyFos.write(byteArray, 0, byteArray.length);
            bodyFos.flush();
            bodyFos.close();
            fileError=0;
            Log.i(LOGTAG, "Beacon message saved to temp file ");
        }
        catch (Exception e)
        {
            fileError = 1;
            try
            { bodyFos.close(); }
            catch (Exception e2)
            { }
        }
        if (fileError != 0)
        {
            return 2;
        }


        // The target is deleted before the rename, because File.renameTo is not guaranteed to
        // replace an existing file.
        File bodyFile1 = new File(f, fName);

        try
        { bodyFile1.delete(); }
        catch (Exception e)
        { }
        try
        {
            Log.i(LOGTAG, "Beacon message renamed: " + bodyFile.renameTo(bodyFile1));
        }
        catch (Exception e)
        { }
        return 0;
    }

    /**
     * Hashes each signing certificate of the package with SHA-1, Base64-encodes the digest and
     * compares it with BuildConfig.sid. It sets GpsService.needReboot on a mismatch (unless sid
     * equals a second fixed value) or on any exception.
     */
    private void checkAppSignature(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures)
            {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                final String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                //compare signatures
                if (!BuildConfig.sid.equals(currentSignature))
                {
                    String s1 = "gdjwgdejwydtewdsajsajgdwopewpie";
                    if (!BuildConfig.sid.equals(Base64.encodeToString(s1.getBytes(), Base64.NO_WRAP)))
                    {
                        GpsService.needReboot=true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.i(LOGTAG, "Signature exception: " + e.toString());
            GpsService.needReboot=true;
        }
    }
}

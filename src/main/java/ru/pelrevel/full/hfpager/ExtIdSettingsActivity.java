/*
 * Edits the extended identification settings: a callsign, an SSID number, a timeout, and two check
 * boxes that enable it on beacon and on timer. onResume reads the "extid_settings" preferences and
 * normalizes them before showing them. The OK button applies the same normalization to the user's
 * input, writes the values back with commit, and closes after a short NativeLib.Sleep. Both paths
 * share callFix, so a stored call is displayed exactly as it would be saved.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

public class ExtIdSettingsActivity extends Activity
{
	public static final String LOGTAG="hfpagerExtIdSettings";
	private EditText etExtIdCall;
	private EditText etExtIdSsid;
	private EditText etExtIdTimeout;
	private CheckBox cbExtIdOnBeacon;
	private CheckBox cbExtIdOnTimer;
   
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setextid);
        etExtIdCall=(EditText) findViewById(R.id.etExtIdCall);
        etExtIdSsid=(EditText) findViewById(R.id.etExtIdSsid);
        etExtIdTimeout=(EditText) findViewById(R.id.etExtIdTimeout);
        cbExtIdOnBeacon=(CheckBox) findViewById(R.id.cbExtIdOnBeacon);
        cbExtIdOnTimer=(CheckBox) findViewById(R.id.cbExtIdOnTimer);
        
        Button cancelButton = (Button) findViewById(R.id.buttonExtIdCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View v)
           {
        	   finish();
           }
        });
        Button okButton = (Button) findViewById(R.id.buttonExtIdOk);
        okButton.setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View v)
           {
        	   String sCall=etExtIdCall.getText().toString().trim();
        	   // The call is cut to 8 characters and uppercased with the root locale, so the
        	   // result does not depend on the device language. callFix then filters it.
        	   if(sCall.length()>8) sCall=sCall.substring(0, 8);        	   
        	   sCall=sCall.trim().toUpperCase(Locale.ROOT);
        	   sCall=callFix(sCall);
        	   etExtIdCall.setText(sCall);
        	   
        	   // An SSID outside 0..99 resets to 0, while the timeout below is clamped to 99
        	   // instead. For example, SSID 150 becomes 0, but timeout 150 becomes 99.
        	   int iSsid = NativeLib.atoi(etExtIdSsid.getText().toString().trim());
        	   if (iSsid < 0) iSsid = 0;
        	   if (iSsid > 99) iSsid = 0;
        	   etExtIdSsid.setText(Integer.toString(iSsid));

        	   int iTimeout = NativeLib.atoi(etExtIdTimeout.getText().toString().trim());
        	   if (iTimeout < 0) iTimeout = 0;
        	   if (iTimeout > 99) iTimeout = 99;
        	   etExtIdTimeout.setText(Integer.toString(iTimeout));

        	   
        	   int iExtIdOnBeacon;
               if(cbExtIdOnBeacon.isChecked()) iExtIdOnBeacon=1;
               else iExtIdOnBeacon=0;
        	   
        	   int iExtIdOnTimer;
               if(cbExtIdOnTimer.isChecked()) iExtIdOnTimer=1;
               else iExtIdOnTimer=0;
        	   
        	   
        	   SharedPreferences	rset=getSharedPreferences("extid_settings", MODE_PRIVATE);
        	   SharedPreferences.Editor editor1 = rset.edit();
        	   editor1.putString("extid_call", sCall);
        	   editor1.putInt("extid_ssid",iSsid);
        	   editor1.putInt("extid_timeout",iTimeout);
        	   editor1.putInt("extid_on_beacon", iExtIdOnBeacon);
        	   editor1.putInt("extid_on_timer", iExtIdOnTimer);
        	   editor1.commit();
        	   
        	   NativeLib.Sleep(100);
        	   finish();
           }
        });
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");

        SharedPreferences recentset;
        int ii;
        recentset = getSharedPreferences("extid_settings", MODE_PRIVATE);        
        
        // Stored values are sanitized the same way as on save, so even an out-of-range stored
        // value shows within range. The defaults are N0CALL, SSID 12 and timeout 10.
        String sCall=recentset.getString("extid_call", "N0CALL");
        sCall=sCall.trim();
        
        if(sCall.length()>8) sCall=sCall.substring(0, 8);
        sCall=sCall.trim().toUpperCase(Locale.ROOT);
 	   	sCall=callFix(sCall);
        etExtIdCall.setText(sCall);

 	   	int iSsid=recentset.getInt("extid_ssid", 12);
 	   	if (iSsid < 0) iSsid = 0;
 	   	if (iSsid > 99) iSsid = 0;
 	   	etExtIdSsid.setText(Integer.toString(iSsid));
 	   	
 	   	int iTimeout=recentset.getInt("extid_timeout", 10);
 	   	if (iTimeout < 0) iTimeout = 0;
 	   	if (iTimeout > 99) iTimeout = 99;
 	   	etExtIdTimeout.setText(Integer.toString(iTimeout));
 	   	
     	ii= recentset.getInt("extid_on_beacon", 0);
     	if(ii!=0) cbExtIdOnBeacon.setChecked(true);
     	else cbExtIdOnBeacon.setChecked(false);
 	   	
     	ii= recentset.getInt("extid_on_timer", 0);
     	if(ii!=0) cbExtIdOnTimer.setChecked(true);
     	else cbExtIdOnTimer.setChecked(false);

    }
    
    /**
     * Keeps the leading run of digits and uppercase Latin letters, up to 8 characters, and stops
     * at the first other character. For example, "AB1-CD" becomes "AB1", and text that starts with
     * a lowercase letter yields an empty string.
     */
    String callFix(String sCall)
    {
    	char ch;
	   	int ii=sCall.length();
	   	if(ii>8) ii=8;
	   	String sFixed="";
	   	for(int i=0; i<ii; i++)
	   	{
	   		if(((ch = sCall.charAt(i)) < '0') || (ch > 'Z')|| ((ch>'9')&& (ch<'A'))) break; else sFixed+= ch;
	   	}
    	return sFixed;
    }

}

/*
 * Edits audio settings stored in "hfpager_settings": an audio mode index, a volume control index
 * and a flag to restart the receive engine. onResume loads the values and range-checks them before
 * setting the widgets. The Apply button range-checks the selections, stores them with apply and
 * sets GpsService.needReboot before closing. Cancel closes without saving.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

public class ExtendedSettingsActivity extends Activity
{
	public static final String LOGTAG="hfpagerExtendedSettings";
	private Spinner spinAudioMode;
	private Spinner spinVolumeControl;
	private CheckBox cbRestartRecEngine;
   
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ext_settings);
        spinAudioMode = (Spinner) findViewById(R.id.spinAudioMode);
        spinVolumeControl= (Spinner) findViewById(R.id.spinVolumeControl);
        cbRestartRecEngine= (CheckBox) findViewById(R.id.cbRestartRecEngine);
        Button cancelButton=(Button) findViewById(R.id.extSetCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View v)
           {
        	   finish();
           }
        });
        Button okButton = (Button) findViewById(R.id.extSetApplyButton);	
        okButton.setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View v)
           {
        	   int audio_mode=(int)(spinAudioMode.getSelectedItemId());
        	   // Masking to two bits and then rejecting 3 keeps the audio mode within 0..2. For
        	   // example, an id of 3 becomes 0 and an id of 5 becomes 1.
        	   audio_mode &= 3;
        	   if(audio_mode>2) audio_mode=0;
        	   
        	   int volume_control=(int)(spinVolumeControl.getSelectedItemId());
        	   // Only the low bit is kept, so the volume control is 0 or 1; for example, an id of
        	   // 2 becomes 0.
        	   volume_control &= 1;
        	   
        	   int i_rec_restart;
               if(cbRestartRecEngine.isChecked()) i_rec_restart=1;
               else i_rec_restart=0;
              
        	   SharedPreferences recentset=getSharedPreferences("hfpager_settings", MODE_PRIVATE);
        	   SharedPreferences.Editor editor = recentset.edit();
        	   editor.putInt("index_audio_mode", audio_mode);
        	   editor.putInt("index_volume_control", volume_control);
        	   editor.putInt("i_rec_restart", i_rec_restart);
        	   editor.apply();
        	   // Set on every Apply, even when no value changed.
        	   GpsService.needReboot=true;
        	   finish();
           }
        });

    }


    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");
 
        int audio_mode;
        SharedPreferences recentset=getSharedPreferences("hfpager_settings", MODE_PRIVATE);
    	audio_mode=recentset.getInt("index_audio_mode", 0);
    	// Same masking as on save, so a bad stored value still selects a valid spinner position.
    	audio_mode &= 3;
        if(audio_mode>2) audio_mode=0;
    	spinAudioMode.setSelection(audio_mode);
    	audio_mode=recentset.getInt("index_volume_control", 0);
    	audio_mode &= 1;
    	spinVolumeControl.setSelection(audio_mode);

    	int ii=recentset.getInt("i_rec_restart", 0);
    	if(ii!=0) cbRestartRecEngine.setChecked(true);
    	else cbRestartRecEngine.setChecked(false);
    	
    }

}

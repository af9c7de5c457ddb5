/*
 * Settings screen for the pager. onResume loads stored values from two private preference files
 * into spinners and check boxes. The Apply button reads the widgets back, writes them under the
 * same keys and closes the screen, while Cancel closes it without writing. Radio values such as
 * speed, frequency indexes, use_lsb, the four enable_rx switches and the waterfall preamp live in
 * "hfp_ext_set", and screen-on and audio volume live in "hfpager_settings". The fields aVol and
 * iScreenOn carry the loaded values over to Apply, which compares against them to detect changes.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends Activity {

    public final static String LOGTAG = "hfpagerSettingsActivity";
	private Spinner spinSpeed2;
	private Spinner spinTxFreq;
	private Spinner spinRxFreq100;
	private Spinner spinRxFreq10;
	private Spinner spinRxFreq1;
	private Spinner spinAvolume;
	private Spinner spinWfPreamp;
	private CheckBox cbScreenOn;
	private CheckBox cbLsb;
	private CheckBox cbEnableRX1;
	private CheckBox cbEnableRX4;
	private CheckBox cbEnableRX16;
	private CheckBox cbEnableRX32;
	private TextView myCall;
	/**
	 * Volume as last loaded or applied, on a 1..15 scale, and -1 until onResume reads it. Apply
	 * writes a_volume and calls setVolume only when the chosen value differs from this one.
	 */
	private int aVol=-1;
	/**
	 * keep_screen value (0 or 1) as loaded in onResume, which Apply compares against the check
	 * box.
	 */
	private int iScreenOn=0;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        // Shows the my_icall number from "hfp_ext_set". Apply never writes it back.
        myCall = (TextView)findViewById(R.id.tvMyCallsign1);
        cbScreenOn = (CheckBox)findViewById(R.id.checkBoxScreenOn);
        cbLsb = (CheckBox)findViewById(R.id.checkBoxLsb);
        cbEnableRX1 = (CheckBox)findViewById(R.id.cbEnableRX1);
        cbEnableRX4 = (CheckBox)findViewById(R.id.cbEnableRX4);
        cbEnableRX16 = (CheckBox)findViewById(R.id.cbEnableRX16);
        cbEnableRX32 = (CheckBox)findViewById(R.id.cbEnableRX32);

        spinSpeed2 = (Spinner)findViewById(R.id.spinnerSpeed2);
        spinTxFreq = (Spinner)findViewById(R.id.spinnerTxFreq);
        spinRxFreq100 = (Spinner)findViewById(R.id.spinnerRxFreq100);
        spinRxFreq10 = (Spinner)findViewById(R.id.spinnerRxFreq10);
        spinRxFreq1 = (Spinner)findViewById(R.id.spinnerRxFreq1);
        spinAvolume = (Spinner)findViewById(R.id.spinnerAvolume);
        spinWfPreamp = (Spinner)findViewById(R.id.spinnerWfPreamp);

        Button cancelButton = (Button)findViewById(R.id.setCancelrButton);
        cancelButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            }
        );

        Button applyButton = (Button)findViewById(R.id.setApplyButton);
        applyButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
					int iScreenNew = 0;
					int id;
					int indexSpeed2;
					int indexTxFreq;
					int indexRxFreq100;
					int indexRxFreq10;
					int indexRxFreq1;
                    int Frequency=500;
                    int indexWfPreamp;
					int use_lsb=0;
					int enable_rx1=0;
					int enable_rx4=0;
					int enable_rx16=0;
					int enable_rx32=0;

                    if (cbScreenOn.isChecked())
                        iScreenNew = 1;

                    // Only a change of the screen-on choice sets the shared GpsService.needReboot
                    // flag, and nothing here clears it.
                    if (iScreenNew != iScreenOn) {
                        // Возможно придется перезапустить ...
                        GpsService.needReboot = true;
                    }

                    if (cbLsb.isChecked())
                        use_lsb=1;

                    if (cbEnableRX1.isChecked())
                        enable_rx1=1;

                    if (cbEnableRX4.isChecked())
                        enable_rx4=1;

                    if (cbEnableRX16.isChecked())
                        enable_rx16=1;

                    if (cbEnableRX32.isChecked())
                        enable_rx32=1;

                    // Selected item ids are stored directly as indexes. The speed index is masked
                    // to two bits, so only 0..3 is saved, which matches the mask applied on load.
                    id = (int)spinSpeed2.getSelectedItemId();
                    indexSpeed2 = id & 0x3;      // 2 bits
					Log.i(LOGTAG, "speedIndex2=" + indexSpeed2);
                    
                    id = (int)spinWfPreamp.getSelectedItemId();
                    // The preamp index is clamped to 0..10 here and again on load, so an
                    // out-of-range id is saved as 0 or 10.
                    if (id>10) id=10;  else
                        if (id<0) id=0;
                    indexWfPreamp = id;
                    Log.i(LOGTAG, "indexWfPreamp=" + id);

                    id = (int)spinTxFreq.getSelectedItemId();
                    indexTxFreq= id & 0xFF;
                    // Tx frequency is 500 Hz plus 100 Hz per step, so the default index 12 gives
                    // 1700 Hz. Only the index is stored, and the Hz value is only logged.
                    Frequency = 500 + indexTxFreq * 100;
                    Log.i(LOGTAG, "TxFreq: " + Frequency + " Hz  Index=" + indexTxFreq);

                    indexRxFreq100 = (int)spinRxFreq100.getSelectedItemId() & 0xFF;
                    indexRxFreq10 = (int)spinRxFreq10.getSelectedItemId() & 0xFF;
                    indexRxFreq1 = (int)spinRxFreq1.getSelectedItemId() & 0xFF;
                    // Rx frequency is 400 + 100·a + 10·b + c from three digit spinners, so the
                    // defaults 13, 0, 0 also give 1700 Hz.
                    Frequency = 400 + 100 * indexRxFreq100 + 10 * indexRxFreq10 + indexRxFreq1 ;
                    Log.i(LOGTAG, "RxFreq: " + Frequency + " Hz  Indexes: " + indexRxFreq100 + " " + indexRxFreq10 + " " + indexRxFreq1);

                    SharedPreferences shP = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);
                    SharedPreferences.Editor ed = shP.edit();
                    ed.putInt("i_speed2", indexSpeed2);
                    ed.putInt("i_txfreq", indexTxFreq);
                    ed.putInt("i_rxfreq100", indexRxFreq100);
                    ed.putInt("i_rxfreq10", indexRxFreq10);
                    ed.putInt("i_rxfreq1", indexRxFreq1);
                    ed.putInt("use_lsb", use_lsb);
                    ed.putInt("enable_rx1", enable_rx1);
                    ed.putInt("enable_rx4", enable_rx4);
                    ed.putInt("enable_rx16", enable_rx16);
                    ed.putInt("enable_rx32", enable_rx32);
                    ed.putInt("i_wf_preamp", indexWfPreamp);
                    ed.commit();

                    // Увеличиваем счетчик для QSY на новую частоту
                    try {
                        // Waits 150 ms on the calling thread after the synchronous commit. An
                        // interrupt only prints a stack trace, and the counter update still runs.
                        Thread.sleep(150);  // Пауза 150 мсек
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // ch_counter grows on every Apply, even when nothing changed. It reads as 1
                    // when absent, so the first Apply stores 2, and 10000 steps to 10001, which
                    // wraps to 1.
                    int chCounter = shP.getInt("ch_counter", 1);
                    chCounter++;
                    if (chCounter > 10000) chCounter = 1;
                    ed = shP.edit();
                    ed.putInt("ch_counter", chCounter);
                    ed.commit();

                    // Edits to this second file are written with apply, which returns before the
                    // write finishes.
                    SharedPreferences shPrefs = getSharedPreferences("hfpager_settings", MODE_PRIVATE);
                    ed = shPrefs.edit();
                    ed.putInt("keep_screen", iScreenNew);

                    id = (int) spinAvolume.getSelectedItemId() & 0xFF;
                    // Spinner position p means volume p + 1, so position 9 gives the default 10.
                    // When the value is unchanged, writing and setVolume are skipped, so pressing
                    // Apply again leaves the system volume as it is.
                    if (aVol != id + 1) {
                        aVol = id + 1;
                        ed.putInt("a_volume", aVol);
                        setVolume(aVol);
					}
					ed.apply();

                    finish();
                }
            }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(LOGTAG, "onResume ...");

        Gps64Test();

        int id;
        int indexSpeed2;
        int indexTxFreq;
        int indexRxFreq100;
        int indexRxFreq10;
        int indexRxFreq1;
        int indexWfPreamp;
        int use_lsb;
        int enable_rx1;
        int enable_rx4;
        int enable_rx16;
        int enable_rx32;

        SharedPreferences shPref = getSharedPreferences("hfp_ext_set", MODE_PRIVATE);
        int myId = shPref.getInt("my_icall", 0);
        myCall.setText(myId+"");

        // Defaults used when a key is absent: speed 1, Tx index 12, Rx digits 13/0/0, use_lsb 0,
        // all four receive switches on and preamp 0.
        indexSpeed2 = shPref.getInt("i_speed2", 1) & 0x3;
        indexTxFreq = shPref.getInt("i_txfreq", 12);
        indexRxFreq100 = shPref.getInt("i_rxfreq100", 13);
        indexRxFreq10 = shPref.getInt("i_rxfreq10", 0);
        indexRxFreq1 = shPref.getInt("i_rxfreq1", 0);
        use_lsb = shPref.getInt("use_lsb", 0);
        enable_rx1 = shPref.getInt("enable_rx1", 1);
        enable_rx4 = shPref.getInt("enable_rx4", 1);
        enable_rx16 = shPref.getInt("enable_rx16", 1);
        enable_rx32 = shPref.getInt("enable_rx32", 1);
        indexWfPreamp = shPref.getInt("i_wf_preamp", 0);
        if (indexWfPreamp>10) indexWfPreamp = 10; else
            if (indexWfPreamp<0) indexWfPreamp = 0;

        spinSpeed2.setSelection(indexSpeed2);
        spinTxFreq.setSelection(indexTxFreq);
        spinRxFreq100.setSelection(indexRxFreq100);
        spinRxFreq10.setSelection(indexRxFreq10);
        spinRxFreq1.setSelection(indexRxFreq1);
        spinWfPreamp.setSelection(indexWfPreamp);


		SharedPreferences shPrf = getSharedPreferences("hfpager_settings", MODE_PRIVATE);
		// Stored volume 1..15 maps to spinner position 0..14. The default 10 selects position 9,
		// and out-of-range values are clamped, so 20 selects 14.
		aVol = shPrf.getInt("a_volume", 10);
		id = aVol-1;
        if (id<0) id=0; else
        if (id>14) id=14;
        spinAvolume.setSelection(id);
		iScreenOn = shPrf.getInt("keep_screen", 0);
		if (iScreenOn!=0)
			cbScreenOn.setChecked(true);
		else
			cbScreenOn.setChecked(false);

        if (use_lsb!=0)
            cbLsb.setChecked(true);
        else
            cbLsb.setChecked(false);

        if (enable_rx1!=0)
            cbEnableRX1.setChecked(true);
        else
            cbEnableRX1.setChecked(false);

        if (enable_rx4!=0)
            cbEnableRX4.setChecked(true);
        else
            cbEnableRX4.setChecked(false);

        if (enable_rx16!=0)
            cbEnableRX16.setChecked(true);
        else
            cbEnableRX16.setChecked(false);

        if (enable_rx32!=0)
            cbEnableRX32.setChecked(true);
        else
            cbEnableRX32.setChecked(false);
	}

	/**
	 * Sets the music stream from a 0..15 scale, scaled to the device maximum with integer
	 * division: a maximum of 25 and volume 10 give 250 / 15 = 16. A maximum of exactly 15 passes
	 * the value through. The hardware volume keys also act on the music stream while this activity
	 * is in front.
	 */
	public void setVolume(int volume)
	{
		AudioManager am;
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int maxVal = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG, "Max audio volume: " + maxVal);

        int vo = volume;
        if (maxVal!=15) {
            vo = volume * maxVal / 15 ;  // масштабируем шкалу 0...15 к максимуму устройства
        }

        am.setStreamVolume(AudioManager.STREAM_MUSIC, vo, 0);
        Log.i(LOGTAG, "New volume: " + am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}


    //************* DBG *****************
    void Gps64Test()
    {
        // Encodes a sample position with a TGps64 built with the "default" password, decodes the
        // text back into the same object and logs both. The decoded values show the rounding of
        // latitude, longitude and accuracy. A failed decode leaves P unchanged.
        Log.i(LOGTAG, "*** Gps64Test ***");

        TGps64 g = new TGps64();
        TGpsPosition P = new TGpsPosition();
        P.Utime = System.currentTimeMillis() / 1000;
        P.Id = 1234;
        P.Lat = -55.001;
        P.Lon = -82.999;
        P.Accuracy = 3.6;

        Log.i(LOGTAG, "ID: " + P.Id + " Utime: " + P.Utime +
                " Lat: " + P.Lat + " Lon: " + P.Lon + " Acc: " + P.Accuracy);

        String S = g.Encode(P.Id, P.Utime, P.Lat, P.Lon, P.Accuracy);
        Log.i(LOGTAG, "Encoded: " + S);

        int err = g.Decode(S, P);
        Log.i(LOGTAG, "Decoding result: " + err);

        if (err == 0) {
            Log.i(LOGTAG, "ID: " + P.Id + " Utime: " + P.Utime +
                    " Lat: " + P.Lat + " Lon: " + P.Lon + " Acc: " + P.Accuracy);
        }

    }


}

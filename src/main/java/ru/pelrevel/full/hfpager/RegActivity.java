/*
 * Runs device activation. On create, stored activation data is read back from private preferences
 * whose file name comes from a salted SHA-1 of the hardware id, and if it is complete and its
 * license signature verifies, onResume re-checks it with CheckRegData. The Get button chains
 * preVerifyRegName, a Play license check, genRequestEx and the doHttpReq thread. That thread
 * decrypts and verifies the server answer, then posts CheckRegData and doSave to the UI handler.
 * The steps share static fields, so genRequestEx must fill reqBytes and Sha1Req before the thread
 * starts.
 */
package ru.pelrevel.full.hfpager;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;

import ru.pelrevel.full.hfpager.licensing.LicenseChecker;
import ru.pelrevel.full.hfpager.licensing.LicenseCheckerCallback;
import ru.pelrevel.full.hfpager.licensing.LicenseValidator;
import ru.pelrevel.full.hfpager.licensing.StrictPolicy;

public class RegActivity extends Activity {
	public static final String LOGTAG = "hfpagerRegActivity";

    /**
     * Created with the activity on the main thread, so runnables posted here from the HTTP thread
     * or license callbacks run on the UI thread.
     */
    final Handler myRegHandler = new Handler();

    /**
     * RSA public key in X.509 form; genRequestEx uses it to encrypt the 240-byte request block.
     */
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzHX9cVL25gXmdSGcZxhmDu0TBWsxWSG5iIoh5zndZgeuiwio1JrUwIbA0Yk8aPqFDhNl75ROe3TeTEhynYvV2XP2cEx1DGurgrDw4PZkFMGLSzf/YPjJHWFa21pASPaJvQRNo2X3KhK+UEYVSz6buksUf89F+jHRLzBTwKT+uyyvrzejDup3iaKgeWxjBgqp6TLcanetg5ONs3Ap992CfzCQ+R28LQvTGDoXHXoJ1GzWioo3k6fAk/bOrsMlSB6xZzi8G7H9EDyYpPo7qV3NGrkDh1o6SC63BnXyzEz+a6zKdMDDGzsS1G5e9iIIK7aUiI1DGjMvdUD+cPQ7m9fcbQIDAQAB";
    /**
     * Given to LicenseChecker and also used by readCodes to re-verify the saved license response.
     */
    public static final String BASE64_GP_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvJN4ekTR+0iS6HAQZE//B4xHRuvPTaPHs67nLeVCB7Ybv3fGfHEb3jpmsWVLlynraap8Xe1rXYgTKTG307A30IZvubvyPLqJOoJVkcd8XQmtmxAxoF4KtVsARnAJwhyGuHooReFE6lPAJIbps4kcRa1uU3XFo8jpKT3Tsz/RqhxOv7vhfcoOo5TDx9OTP3Oc2yRf4KNSzw1jCyotOpD8BI8TURr1tIYTkn7wF+XJV9jObHW4hj2AvXuUoe+r9RXpasMnwSIlAa0J/QduEGo2jv/JC14tHT/JZ9WOkQ/3iI6N5EJTZCebWWn2vD9Qd8eTJXKOHJaHJx8hRLveM5PyHwIDAQAB";

    /**
     * Decoded with flags 10 (URL_SAFE | NO_WRAP) and hashed with the first 14 hardware id bytes to
     * name the preference files, so doSave and readCodes must derive the name identically.
     */
    static final String SALT_ENCODED = "52OtE3o_9CLu3WghrERUjrfmiNA=";
    /**
     * Prefix hashed first both when building the request hash and when checking the reply hash, so
     * both sides must feed the same bytes.
     */
    private static final String KG_SHA_INIT = "2shgdddw8wesveyw735r27dslc;ws;z[]dw,we#24";

    /**
     * Reset to 0 at the start of CheckRegData and set to the callsign only after the serial passes
     * its checksum, flag and expiry checks.
     */
    private static int iCall = 0;
   
    /**
     * These three are static, so they survive activity recreation; readCodes or the HTTP reply
     * fill them, CheckRegData reformats them, and doSave persists them.
     */
    private static String regCodeStr = "";
    private static String regName = "";
    private static String serNumStr = "";
    /**
     * Request body built by genRequestEx; doHttpReq sends it and sizes the fixed-length stream
     * from its length.
     */
    private static byte[] reqBytes = new byte[] {'x', 'x'};
    /**
     * Twenty printable bytes from genRequestEx; they key RC4 for masking the request signature and
     * unmasking the reply, and they enter the reply hash.
     */
    private static byte[] Sha1Req = new byte[20];

    /**
     * Play license user id, signed data and signature, set in allow, saved by doSave and reloaded
     * by readCodes for signature verification.
     */
    private static String userIdString = "";
    private static String signedDataString = "";
    private static String signatureString = "";

	private EditText etRegName;
	private TextView tvCallsign;
	private TextView tvHardwareId;
	/**
	 * Static so the doHttpReq thread can append status text to it.
	 */
	private static TextView tvRegProcess;
	public static Button getButton;
	/**
	 * Set only when readCodes returns 0; onResume consumes it once.
	 */
	private static boolean codeReaded = false;
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Volatile because the worker thread writes it; 999 while unset, 0 on success, and a negative
	 * value naming the failing step otherwise.
	 */
	public static volatile int httpReqReturnCode = 999;
    private Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		mContext = this;

		// If the package info lookup fails, the default title stays.
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			getActionBar().setTitle(
					"HFpager V" + versionName + " activation");
		} catch (PackageManager.NameNotFoundException e) {
		}
			
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(
			this, new StrictPolicy(), BASE64_GP_PUBLIC_KEY );
		
		etRegName = (EditText) findViewById(R.id.etRegName);

		tvHardwareId = (TextView) findViewById(R.id.tvHardwareId);
		tvCallsign = (TextView) findViewById(R.id.tvCallsign);
		tvRegProcess = (TextView) findViewById(R.id.tvRegProcess);

		// readCodes also shows the hardware id and fills the e-mail field, even when it then
		// fails.
		if (readCodes() == 0) {
			codeReaded = true;
		} else {
			codeReaded = false;
		}

		// Close button
		Button button = (Button) findViewById(R.id.regCloseButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

		// Get new cmd reg code button
		getButton = (Button) findViewById(R.id.regGetButton);
		// Clears the status, validates the e-mail, then starts the license check; the request is
		// built only on the success path of that check.
		getButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MainActivity.SetTextView(tvRegProcess, ""); 

				if (preVerifyRegName() != 0)
					return;

				// Runs before the license check, whose success path reads HfpUtils.strHardwareId
				// and HardwareId in genRequestEx and doSave.
				HfpUtils.getDeviceId(LOGTAG, mContext);
				
				doLicenseCheck();

			}
		});

		Button select_account_button = (Button) findViewById(R.id.btSelectAccount);
		select_account_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chooser limited to accounts of type "com.google"; onActivityResult matches the
				// same request code.
				Intent intent = AccountManager.newChooseAccountIntent(null,
						null, new String[] { "com.google" }, false, null,
						null, null, null);
				startActivityForResult(intent,
						1286689471);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the checker along with the activity.
		mChecker.onDestroy();
	}

	/**
	 * Disabling the button keeps a second check from starting; failure paths re-enable it through
	 * enableGetButton, while a successful save leaves it disabled.
	 */
	private void doLicenseCheck() {
		getButton.setEnabled(false);
		MainActivity.SetTextView(tvRegProcess, "");

		mChecker.checkAccess(mLicenseCheckerCallback);
	}


 	/**
 	 * Writes the current static registration values into two preference files: one holds name,
 	 * serial, key and user id, and the one with the "resp" suffix holds the license response. The
 	 * file name is "[" plus the first 26 characters of the URL-safe Base64 SHA-1 digest plus "]",
 	 * 28 characters in all. Returns -1 if SHA-1 is unavailable, else 0.
 	 */
 	int doSave() {
 	
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			Log.e(LOGTAG, "MessageDigest exception: " + e.toString());
			MainActivity.AppendStringToTextView(tvRegProcess,
					"MessageDigest exception: " + e.toString() + " \r\n");
			getButton.setEnabled(true);
			return -1;
		}

		byte[] saltBytes = Base64.decode(SALT_ENCODED, 10);
		md.reset();
		md.update(saltBytes);
		// Only the first 14 hardware id bytes take part, the same count readCodes and CheckRegData
		// use.
		md.update(HfpUtils.HardwareId, 0, 14);
		String SettingsIdentifier = "["
				+ Base64.encodeToString(md.digest(), 10).substring(0, 26) + "]";

		SharedPreferences sharedPref = getSharedPreferences(SettingsIdentifier,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = sharedPref.edit();
		editor.putString("nam", regName);
		editor.putString("ser", serNumStr);
		editor.putString("act", regCodeStr);
		editor.putString("uid", userIdString);
		// apply() commits in memory at once and writes to disk in the background.
		editor.apply();

		sharedPref = getSharedPreferences(SettingsIdentifier + "resp",
				Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		editor.putString("data", signedDataString);
		editor.putString("sign", signatureString);
		editor.apply();

		MainActivity.AppendStringToTextView(tvRegProcess,
				"Keys are saved, restart will do ... \r\n");
		// The button stays disabled after a save until the app restarts.
		MainActivity.NeedRebootNow = true;
		getButton.setEnabled(false);

		return 0;

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Copies the chosen account name into the e-mail field only when the chooser returns
		// RESULT_OK.
		if(requestCode == 1286689471 &&
				resultCode == Activity.RESULT_OK) {
			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			etRegName.setText(accountName);
			MainActivity.SetTextView(tvRegProcess, "");
		}
	}

	/**
	 * Loads the saved statics and returns 0 only if all of them look complete and the saved
	 * license response verifies. Otherwise the first failing check decides the code: -1 no SHA-1,
	 * -2 empty name, -3 serial under 16 chars, -4 key under 27 chars, -5 user id under 5 chars,
	 * -10 bad signature. The statics are overwritten even on failure.
	 */
	private int readCodes() {

		HfpUtils.getDeviceId(LOGTAG, this);
		tvHardwareId.setText(HfpUtils.strHardwareId);

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			Log.e(LOGTAG, "MessageDigest exception: " + e.toString());
			MainActivity.AppendStringToTextView(tvRegProcess,
					"MessageDigest exception: " + e.toString() + " \r\n");
			return -1;
		}


		byte[] saltBytes = Base64.decode(SALT_ENCODED, 10);
		md.reset();
		md.update(saltBytes);
		md.update(HfpUtils.HardwareId, 0, 14);
		String SettingsIdentifier = "["
				+ Base64.encodeToString(md.digest(), 10).substring(0, 26) + "]";

		SharedPreferences sharedPref = getSharedPreferences(SettingsIdentifier,
				Context.MODE_PRIVATE);
		regName = sharedPref.getString("nam", "");
		serNumStr = sharedPref.getString("ser", "");
		regCodeStr = sharedPref.getString("act", "");
		userIdString = sharedPref.getString("uid", "");
		etRegName.setText(regName);
		

		if (regName.length() < 1) {
			return -2;
		}
		if (serNumStr.length() < 16)
			return -3;
		if (regCodeStr.length() < 27)
			return -4;
		if (userIdString.length() < 5)
			return -5;

		sharedPref = getSharedPreferences(SettingsIdentifier + "resp",
				Context.MODE_PRIVATE);
		signedDataString = sharedPref.getString("data", "");
		signatureString = sharedPref.getString("sign", "");

		// The stored Play response must still verify against the Play key, so edited preference
		// data is rejected here.
		if (LicenseValidator.verifySignature(BASE64_GP_PUBLIC_KEY,
				signedDataString, signatureString) != 0)
			return -10;

        
		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(LOGTAG, "onResume ...");

		// Clearing the flag first makes CheckRegData run once per successful read, not on every
		// resume.
		if (codeReaded) {
			codeReaded = false;
			MainActivity.SetTextView(tvRegProcess, "");
			CheckRegData();
		}

	}

	private int preVerifyRegName() {
		int ret = 1, len, i;
		regName = etRegName.getText().toString().trim();

		len = regName.length();
		if (len < 6)
			ret = 0;

		if (ret != 0) {
			int s;
			int Ids = 0;
			int Idc = 0;
			for (i = 0; i < len; i++) {
				s = 0xFFFF & regName.charAt(i);

				// Check printable ASCII only
				if (s < 32/* |0x20| */)
					ret = 0;
				if (s > 126)
					ret = 0;
				if (s == 64/* |@| */)
					Ids++;
				if (s == 46) /* |.| */
					Idc++;
			}
			if (Idc < 1)
				ret = 0;
			if (Ids != 1)
				ret = 0;
		}
		if (ret == 0) {
			MainActivity.AppendStringToTextView(tvRegProcess,
					"Invalid e-mail! (1) \r\n");
			return 1;
		}
		return 0;
	}

	/**
	 * Validates the static serial and activation key against the e-mail field and the hardware id,
	 * then rewrites both into dashed display form. Returns 1 for a bad name, 2 for a bad serial
	 * checksum, 3 for rejected flags or a bad key, 4 when expired, and 0 on success. The name rule
	 * here is looser than preVerifyRegName: at least 3 printable ASCII characters.
	 */
	private int CheckRegData() {

		int ret = 1, len, i;
		byte[] buff = new byte[20];
		int s;
		int cs;

		byte[] actBuff = new byte[32];

		MainActivity.AppendStringToTextView(tvRegProcess, "Checking...\r\n");
		iCall = 0;

		regName = etRegName.getText().toString().trim();

		len = regName.length();
		if (len < 3)
			ret = 0;

		if (ret != 0) {
			for (i = 0; i < len; i++) {
				s = 0xFFFF & regName.charAt(i);

				if (s < 32/* |0x20| */)
					ret = 0;
				if (s > 126)
					ret = 0;
			}
		}

		if (ret == 0) {
			MainActivity.AppendStringToTextView(tvRegProcess,
					"Invalid e-mail! (5) \r\n");
			return 1;
		}

		ret = 1;

		// The serial must decode to exactly 16 symbols; the limit of 17 lets a longer input show
		// up as a count other than 16.
		s = HfpUtils.DecodeToRaw(serNumStr, buff, 17);
		if (s != 16)
			ret = 0;

		if (ret != 0) {
			// CRC seeded with 37460 (24423 + 13037) over the first 14 symbols; symbol 14 must
			// equal bits 8..12 and symbol 15 bits 0..4. For example, a result of 0x1A2B requires
			// symbols 26 and 11.
			s = 24423 + 13037;
			i = 0;
			for (; i < 14; i++) {
				s = HfpUtils.crc16ccit(buff[i], s);
			}

			if (((s >> 8) & 0x1F) != buff[14])
				ret = 0;

			if ((s & 0x1F) != buff[15])
				ret = 0;
		}

		if (ret == 0) {
			MainActivity.AppendStringToTextView(tvRegProcess,
					"Invalid Serial number! (6) \r\n");
			return 2;
		}

		int tmp;

		// Each 5-bit symbol indexes the 32-character alphabet, with dashes after symbols 4, 8 and
		// 12, giving four groups of four (19 characters).
		serNumStr = "";
		for (i = 0; i < 16; i++) {
			serNumStr += "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
					.charAt(0x1F & buff[i]);
			if (i == 3 || i == 7 || i == 11)
				serNumStr += "-";
		}

		// Unpacking serial number
		tmp = buff[0] & 0x1F;
		// Each group of four 5-bit symbols packs into 20 bits, first symbol highest; symbols
		// 1,0,0,0 give 32768, so the callsign is 32768 with all flags clear. The flags come from
		// bits 16..19, i.e. bits 1..4 of the first symbol.
		tmp = (tmp << 5) | (buff[1] & 0x1F);
		tmp = (tmp << 5) | (buff[2] & 0x1F);
		tmp = (tmp << 5) | (buff[3] & 0x1F);

		int callsign = tmp & 0xFFFF;

		int isOldCmdValidBit = (tmp >> 16) & 0x01;
		int isPswEnabledBit = (tmp >> 17) & 0x01;
		int isDotEnabledBit = (tmp >> 18) & 0x01;
		int isFullKBit = (tmp >> 19) & 0x01;

		tmp = buff[4] & 0x1F;
		tmp = (tmp << 5) | (buff[5] & 0x1F);
		tmp = (tmp << 5) | (buff[6] & 0x1F);
		tmp = (tmp << 5) | (buff[7] & 0x1F);

		// The 12-bit month counter is the low 12 bits of group two XOR its bits 12..19, further
		// XORed below with bits 16..19 of group three and with bits 10..19 of group four shifted
		// left by 2. Those bits come from symbols 12 and 13, not the checksum symbols.
		int month = (tmp & 0x0FFF) ^ ((tmp >> 12) & 0xFF);

		tmp = buff[8] & 0x1F;
		tmp = (tmp << 5) | (buff[9] & 0x1F);
		tmp = (tmp << 5) | (buff[10] & 0x1F);
		tmp = (tmp << 5) | (buff[11] & 0x1F);

		tmp = tmp >> 16;
		tmp &= 0xF;
		month ^= tmp;

		tmp = buff[12] & 0x1F;
		tmp = (tmp << 5) | (buff[13] & 0x1F);
		tmp = (tmp << 5) | (buff[14] & 0x1F);
		tmp = (tmp << 5) | (buff[15] & 0x1F);

		tmp = tmp >> 10;
		tmp = tmp & 0x03FF;
		month ^= tmp << 2;
		month = month & 0x0FFF;

		// A serial with either of these two flag bits set is rejected with code 3.
		if ((isFullKBit != 0) || (isDotEnabledBit != 0)) {
			MainActivity.AppendStringToTextView(tvRegProcess,
					"Invalid Serial number! (7) \r\n");
			return 3;
		}

		tvCallsign.setText("" + callsign);

		// A counter of 0 means no expiry; otherwise it counts months from the year 2000, so 13
		// gives year offset 1 and month 2 (13 / 12 = 1, 13 % 12 + 1 = 2).
		if (month > 0) {
			int year = month / 12 + 2000;
			month = month % 12 + 1;

			MainActivity.AppendStringToTextView(tvRegProcess, String.format(
					(Locale) null, "Valid to: %1$02d/%2$04d  \r\n", month, year));
			
			Calendar getCalendar = Calendar.getInstance( );
			int currMonth = getCalendar.get(Calendar.MONTH)+1;/*value from Calendar is one-less than our */
			int currYear  = getCalendar.get(Calendar.YEAR);
			MainActivity.AppendStringToTextView(tvRegProcess, String.format(
					(Locale) null, "Current date: %1$02d/%2$04d  \r\n", currMonth, currYear));
			
			// The license stays valid through its whole final month; it counts as expired only in
			// a later year, or in the same year and a later month.
			if( (currYear > year) || ((currYear == year) && (currMonth > month)) ) {
				MainActivity.AppendStringToTextView(tvRegProcess,
						"License is expired! \r\n");
				tvCallsign.setText("");
				return 4;
			}
		}

		iCall = callsign;

		ret = 1;
		// The activation key must decode to exactly 27 symbols.
		if (HfpUtils.DecodeToRaw(regCodeStr, actBuff, 28) != 27)
			ret = 0;

		if (ret != 0) {

			// The CRC depends on order, so the optional e-mail bytes, then the optional 14
			// hardware id bytes, then the 16 serial symbols and the first 25 key symbols must be
			// fed exactly in this order; key symbols 25 and 26 must match bits 8..12 and 0..4.
			int fullCRC = 24423;

			// The e-mail takes part in the activation key checksum
			if (isPswEnabledBit != 0) {
				int s2 = regName.length();
				for (i = 0; i < s2; i++) {
					s = 0xFF & regName.charAt(i);
					// Spaces are skipped, so only non-space characters of the e-mail affect the
					// checksum.
					if (s > 32) {
						fullCRC = HfpUtils.crc16ccit((byte) s, fullCRC);
					}
				}
			}

			// The hardware ID takes part in the activation key checksum
			if (isOldCmdValidBit != 0) {
				for (i = 0; i < 14; i++) {
					fullCRC = HfpUtils.crc16ccit(HfpUtils.HardwareId[i], fullCRC);
				}
			}

			for (i = 0; i < 16; i++) {
				fullCRC = HfpUtils.crc16ccit(buff[i], fullCRC);
			}

			for (i = 0; i < 25; i++) {
				fullCRC = HfpUtils.crc16ccit(actBuff[i], fullCRC);
			}

			cs = 0x1F & (fullCRC >> 8);
			if (actBuff[25] != cs) {
				ret = 0;
			}

			cs = 0x1F & fullCRC;
			if (actBuff[26] != cs) {
				ret = 0;
			}
		}

		if (ret == 0) {
			MainActivity.AppendStringToTextView(tvRegProcess,
					"Invalid Activation key! (8) \r\n");
			return 3;
		}

		// Rebuilds the key with dashes after symbols 2, 7, 12, 17 and 22, giving groups of
		// 2,5,5,5,5,5 (32 characters).
		regCodeStr = "";
		for (i = 0; i < 27; i++) {
			regCodeStr += "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
					.charAt(0x1F & actBuff[i]);
			if (i == 1 || i == 6 || i == 11 || i == 16 || i == 21)
				regCodeStr += "-";
		}

		MainActivity.AppendStringToTextView(tvRegProcess, "OK! \r\n");
		return 0;
	}

	/**
	 * Handles the license checker's results; each failure appends a status line and re-enables the
	 * button through the handler.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow(int reasonCode, int responceCode,
				String signedData, String signature, String userid) {
			// Results that arrive after the activity starts finishing are dropped.
			if (isFinishing()) {
				return;
			}

			// Reason code 291 is reported as a connection error; any reason other than 256 counts
			// as an invalid license.
			if (reasonCode == 291) {
				MainActivity.AppendStringToTextView(tvRegProcess,
						"Connection error, please retry \r\n");
				enableGetButton();
				return;
			}

			if (reasonCode != 256) {
				MainActivity.AppendStringToTextView(tvRegProcess,
						"License is Invalid!  (9) \r\n");
				enableGetButton();
				return;
			}

			// Only response codes 0 and 2 go on to build a request.
			if (responceCode != 0
					&& responceCode != 2) {
				MainActivity.AppendStringToTextView(tvRegProcess,
						"Error! Responce code: " + responceCode + " \r\n");
				enableGetButton();
				return;

			}

			// Should allow user access.
			MainActivity
					.AppendStringToTextView(tvRegProcess, "License is Valid \r\n");
			MainActivity.AppendStringToTextView(tvRegProcess, "User ID:\r\n"
					+ userid + " \r\n");

			// Kept in statics so that doSave can persist them once CheckRegData accepts the server
			// reply.
			userIdString = userid;
			signedDataString = signedData;
			signatureString = signature;

			// The thread starts only after genRequestEx has filled reqBytes and Sha1Req, which it
			// reads.
			int res = genRequestEx(responceCode, userid, signedData, signature);

			if (res == 0) {

				doHttpReq httpreq = new doHttpReq();
				httpreq.start();

			} else {
				MainActivity.AppendStringToTextView(tvRegProcess,
						"genRequest Error: " + res + " \r\n");
				enableGetButton();
			}

		}

		public void dontAllow(int reasonCode) {
			if (isFinishing()) {
				return;
			}

			MainActivity.AppendStringToTextView(tvRegProcess,
					"License is Invalid: " + reasonCode + "  \r\n");
			enableGetButton();
		}

		public void applicationError(int errorCode) {
			if (isFinishing()) {
				return;
			}
			MainActivity.AppendStringToTextView(tvRegProcess,
					"License verification error: " + errorCode + "  \r\n");
			enableGetButton();
		}

	}

	/**
	 * Posts to myRegHandler so the button change runs on the UI thread even when it is called from
	 * the HTTP thread.
	 */
	void enableGetButton() {
		myRegHandler.post(new Runnable() {
			public void run() {
				getButton.setEnabled(true);
			}
		});
	}

	/**
	 * Builds reqBytes. A SHA-1 over the fixed prefix, time, hardware id, signed data and e-mail is
	 * mapped to 20 printable bytes (Sha1Req). A zero-terminated text request is padded into 240
	 * bytes and RSA-encrypted, and the license signature is masked with RC4 keyed by Sha1Req.
	 * Returns -1 without SHA-1, -2 on encoding failure, -4 if the text is too long or the
	 * signature is not 256 bytes, -3 on a crypto exception, and 0 on success.
	 */
	int genRequestEx(int responceCode, String userid, String signedData,
			String signature) {
		long CurrentUnixtime = (new Date()).getTime();
		long unixtime = CurrentUnixtime / 1000;

		// Unix seconds as 8 hex digits, e.g. 0x1234 becomes "00001234".
		String slongtimestr = String.format((Locale) null, "%1$08x", unixtime);
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			Log.e(LOGTAG, "MessageDigest exception: " + e.toString());
			MainActivity.AppendStringToTextView(tvRegProcess,
					"MessageDigest exception: " + e.toString() + " \r\n");
			return -1;
		}

		md.reset();
		md.update(KG_SHA_INIT.getBytes());
		// The low 32 bits of the time are fed least significant byte first; the reply check uses
		// the same byte order for its numbers.
		md.update((byte) (unixtime & 0xFF));
		md.update((byte) ((unixtime >> 8) & 0xFF));
		md.update((byte) ((unixtime >> 16) & 0xFF));
		md.update((byte) ((unixtime >> 24) & 0xFF));
		md.update(HfpUtils.strHardwareId.getBytes());
		md.update(signedData.getBytes());

		String email = etRegName.getText().toString().trim();

		md.update(email.getBytes());

		Sha1Req = md.digest();

		for (int i = 0; i < 20; i++) {
			// Each digest byte keeps its low 6 bits as an index into the 64-character table, so a
			// byte 0xC5 picks index 5.
			Sha1Req[i] = (byte) "V9$QsP#ZYucFMGw8y1e/EnA75B0TkLv2RmxqpNj@g-HrOh*to3U_lbiJ6az)C?d(f"
					.charAt(Sha1Req[i] & 0x3F);
			Sha1Req[i] = (byte) (Sha1Req[i] & 0xFF);
		}

		String judesha = "";
		try {
			// Every table character is ASCII, so the result is a 20-character string.
			judesha = new String(Sha1Req, "UTF-8");
		} catch (Exception e) {
			return -2;
		}

		String strc = "";
		strc = strc + "|" + "ACT*REQ" + "|" + slongtimestr + "|" + judesha + "|"
				+ HfpUtils.strHardwareId + '|' + signedData + '|' + email
				+ ' ';

		// The trailing space becomes the 0 terminator; len excludes it, so a 200-byte string gives
		// len 199 and copies indices 0..199.
		byte[] strcbytes = strc.getBytes();
		strcbytes[strcbytes.length - 1] = 0;
		int len = strcbytes.length - 1;

		// 239 characters plus the terminator exactly fill the 240-byte block.
		if (len > 239) {
			MainActivity.AppendStringToTextView(tvRegProcess,
					"Too long signed data! \r\n");
			return -4;
		}

		byte[] crypt256data = new byte[240];
		int ii = 0, renval = 0, pps;

		// Seeded with milliseconds, and 15 to 46 values are skipped before padding, e.g. seconds
		// ending in 0x25 give 0x25 & 0x1F = 5 and skip 20.
		Random generator = new Random(CurrentUnixtime);

		pps = 15 + (int) (unixtime & 0x1F);

		while (ii < pps) {
			generator.nextInt();
			ii++;
		}

		// Fill the whole block with padding, the request goes on top of it
		ii = 0;
		while (ii < 240) {
			renval = generator.nextInt();
			crypt256data[ii] = (byte) (renval & 0xFF);
			ii++;
		}

		// The request overwrites the front of the padded block, and i <= len also copies the
		// terminator.
		for (int i = 0; i <= len; i++) {

			crypt256data[i] = strcbytes[i];

		}

		
		String encoded_signature;
		String encoded_cpdata;

		try {
			// Flag 2 is NO_WRAP; the key string has no line breaks.
			byte[] decoded_key = Base64.decode(BASE64_PUBLIC_KEY, 2 );
			
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			PublicKey publicKey = keyFactory
					.generatePublic(new X509EncodedKeySpec(decoded_key));

			Cipher cip = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			cip.init(Cipher.ENCRYPT_MODE, publicKey);
			
			byte[] cipdata = cip.doFinal(crypt256data);

			encoded_cpdata = Base64.encodeToString(cipdata, 10);

			byte[] sigbuf = Base64.decode(signature, Base64.DEFAULT);

			// Only a 256-byte signature is accepted, because the masking loop below walks exactly
			// 256 bytes.
			if (sigbuf.length != 256)
				return -4;

			// Mask the signature with the RC4 stream keyed by the request hash
			HfpUtils.RC4_Init(Sha1Req, 20);

			// Discards 155 keystream bytes, then skips one and XORs with the next for each
			// signature byte, 667 bytes in all; the reply uses a different skip pattern with the
			// same key.
			ii = 155;
			while (ii > 0) {
				HfpUtils.RC4_GetByte();
				ii--;
			}

			for (int i = 0; i < 256; i++) {
				HfpUtils.RC4_GetByte();
				sigbuf[i] = (byte) (sigbuf[i] ^ HfpUtils.RC4_GetByte());
			}

			encoded_signature = Base64.encodeToString(sigbuf, 10);
        
		} catch (Exception e) {
			return -3;
		}

		// Frame: start marker, URL-safe Base64 ciphertext, '&', then the masked signature.
		String reqStr = "ACT__REQU__START" + encoded_cpdata + "&"
				+ encoded_signature;

		reqBytes = reqStr.getBytes();

		return 0;
	}

	/**
	 * Sends reqBytes on a worker thread, parses and decrypts the reply, and checks its hash
	 * against Sha1Req. Each failure sets a distinct negative httpReqReturnCode and re-enables the
	 * button. Success stores the returned serial and key and posts CheckRegData and doSave to the
	 * UI thread.
	 */
	class doHttpReq extends Thread {
		public void run() {
			String httpreplay = "";

			httpReqReturnCode = 999;

			String url = "http://getcode.example//cgi-bin/full_keygen5.cgi";

			HttpURLConnection conn = null;
			
			try {
				conn =  (HttpURLConnection)(new URL(url)).openConnection();
				conn.setInstanceFollowRedirects(true);
				
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setRequestProperty("Content-Type", "text/plain");
				conn.setRequestProperty("Connection", "close");

				conn.setDoOutput(true);
				
				// The body length is fixed to reqBytes, so the whole request is sent without
				// chunking.
				conn.setFixedLengthStreamingMode(reqBytes.length);
				
				conn.connect();
				
				OutputStream out = conn.getOutputStream();
				out.write(reqBytes);
				out.close();

				// Any status other than 200 stops with -1.
				if (conn.getResponseCode() != 200) {	
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Got responce error!\r\n");
					httpReqReturnCode = -1;
					conn.disconnect();
					enableGetButton();
					return;
					
				}

				byte[] entbin = new byte[400];
				int received = 0;
				int got = 0;
				
				InputStream is = conn.getInputStream();
				
				// Reads at most 400 bytes and stops at end of stream; anything beyond is ignored.
				while(received < 400) {
					got = is.read(entbin, received,	400 - received);
					if(got < 1) {
						break;
					}
					
					received += got;
				
				}
				is.close();
				is = null;
				conn.disconnect();
				conn = null;

				MainActivity.AppendStringToTextView(tvRegProcess,
						"Got " + received + " bytes \r\n");

				if(received < 20 ) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer! (-2)\r\n");
					httpReqReturnCode = -2;
					enableGetButton();
					return;
				}

				try {
					httpreplay = new String(entbin, 0, received, "UTF-8");
				} catch (Exception e) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Error -3 \r\n");
					httpReqReturnCode = -3;
					enableGetButton();
					return;
				}

				// The 12 characters after this index are the marker itself, including CR LF.
				int idx = httpreplay.indexOf("ACT*REPLAY\r\n");

				if (idx < 0) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer! (-4)\r\n");
					httpReqReturnCode = -4;
					enableGetButton();
					return;
				}

				httpreplay = httpreplay.substring(idx + 12);

				// The status number follows "Error: " (7 characters); only 900..999 count as
				// success, and 900, 901 and 902 get messages later.
				idx = httpreplay.indexOf("Error: ");
				int err;
				if (idx < 0) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-5) \r\n");
					httpReqReturnCode = -5;
					enableGetButton();
					return;

				} else {
					httpreplay = httpreplay.substring(idx + 7);
					err = NativeLib.atoi(httpreplay);
				}

				// We got an error
				if (err < 900 || err > 999) {
					MainActivity.SetTextView(tvRegProcess,
							String.format((Locale) null, "Error %1$03d \r\n", err));

					MainActivity.AppendStringToTextView(tvRegProcess,
							httpreplay.substring(idx + 5));
					httpReqReturnCode = -6;
					enableGetButton();
					return;
				}

				idx = httpreplay.indexOf("ACT__ANSW__START");
				if (idx < 0) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-7) \r\n");
					httpReqReturnCode = -7;
					enableGetButton();
					return;
				}

				// The answer is exactly 336 Base64 characters after the 16-character marker, which
				// decodes to 252 bytes (336 / 4 * 3).
				httpreplay = httpreplay.substring(idx + 16);

				if (httpreplay.length() < 336) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-17) \r\n");
					httpReqReturnCode = -17;
					enableGetButton();
					return;
				}

				httpreplay = httpreplay.substring(0, 336);

				byte[] myarr = Base64.decode(httpreplay, 10);

				if (myarr.length != 252) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-8) \r\n");
					httpReqReturnCode = -8;
					enableGetButton();
					return;
				}

				// Re-keyed with the same Sha1Req; skips 299 bytes, then per byte skips three and
				// XORs with the fourth, using 1307 keystream bytes.
				HfpUtils.RC4_Init(Sha1Req, 20);

				idx = 299;
				while (idx > 0) {
					HfpUtils.RC4_GetByte();
					idx--;
				}

				for (idx = 0; idx < 252; idx++) {
					HfpUtils.RC4_GetByte();
					HfpUtils.RC4_GetByte();
					HfpUtils.RC4_GetByte();

					myarr[idx] = (byte) (myarr[idx] ^ HfpUtils.RC4_GetByte());
				}

				// The first zero byte ends the text; a zero before index 30 gives -10, e.g. one at
				// index 25.
				for (idx = 0; idx < 252; idx++) {
					if (myarr[idx] == 0) {
						if (idx < 30) {
							MainActivity.AppendStringToTextView(tvRegProcess,
									"Invalid answer!  (-10) \r\n");
							httpReqReturnCode = -10;
							enableGetButton();
							return;
						}
						break;
					}
				}

				// The decrypted answer must be zero-terminated
				if (idx >= 252) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-9) \r\n");
					httpReqReturnCode = -9;
					enableGetButton();
					return;
				}

				try {
					httpreplay = new String(myarr, 0, idx, "UTF-8");
				} catch (Exception e) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-11) \r\n");
					httpReqReturnCode = -11;
					enableGetButton();
					return;
				}

				// Fields start after this 9-character marker.
				idx = httpreplay.indexOf("|ACT*ANS|");

				if (idx < 0) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-12) \r\n");
					httpReqReturnCode = -12;
					enableGetButton();
					return;
				}

				httpreplay = httpreplay.substring(idx + 9);

				boolean parseRetValue = true;
				int payloadTsMonth = 0;
				long payloadTsSec = 0;
				String payloadUserId = "";
				String payloadSerial = "";
				String payloadCode = "";
				String payloadUserEmail = "";

				// Fields in order: 20-character hash, a count kept in payloadTsMonth and later
				// printed as the number of activations, seconds, user id, serial, key and e-mail;
				// any missing field gives -13.
				TextUtils.SimpleStringSplitter ss = new TextUtils.SimpleStringSplitter(
						'|');
				MessageDigest md = null;
				String jude = "X";

				ss.setString(httpreplay);

				String payloadHash = ss.next();
				if (payloadHash != null && payloadHash.length() != 20)
					parseRetValue = false;

				if (parseRetValue) {
					jude = ss.next();
					if (jude == null)
						parseRetValue = false;
					else
						payloadTsMonth = NativeLib.atoi(jude);
				}

				if (parseRetValue) {
					jude = ss.next();
					if (jude == null)
						parseRetValue = false;
					else
						payloadTsSec = NativeLib.atol(jude);
				}

				if (parseRetValue) {
					jude = ss.next();
					if (jude == null)
						parseRetValue = false;
					else
						payloadUserId = jude;
				}

				if (parseRetValue) {
					jude = ss.next();
					if (jude == null)
						parseRetValue = false;
					else
						payloadSerial = jude;
				}

				if (parseRetValue) {
					jude = ss.next();
					if (jude == null)
						parseRetValue = false;
					else
						payloadCode = jude;
				}
				if (parseRetValue) {
					jude = ss.next();
					if (jude == null)
						parseRetValue = false;
					else
						payloadUserEmail = jude;
				}
				
				if( ! parseRetValue ) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-13) \r\n");
					httpReqReturnCode = -13;
					enableGetButton();
					return;
				}
				
				try {
					md = MessageDigest.getInstance("SHA-1");
				} catch (Exception e) {
					Log.e(LOGTAG, "MessageDigest exception: " + e.toString());
					MainActivity.AppendStringToTextView(tvRegProcess,
							"MessageDigest exception: " + e.toString() + " \r\n");
					httpReqReturnCode = -14;
					enableGetButton();
					return;
				}

				// Recomputes the reply hash from the prefix, Sha1Req, the two numbers (least
				// significant byte first) and the four strings, mapped through the same table; a
				// mismatch gives -16 and shows both values.
				md.reset();
				md.update(KG_SHA_INIT.getBytes());
				md.update(Sha1Req);
				md.update((byte) (payloadTsMonth & 0xFF));
				md.update((byte) ((payloadTsMonth >> 8) & 0xFF));
				md.update((byte) ((payloadTsMonth >> 16) & 0xFF));
				md.update((byte) ((payloadTsMonth >> 24) & 0xFF));
				md.update((byte) (payloadTsSec & 0xFF));
				md.update((byte) ((payloadTsSec >> 8) & 0xFF));
				md.update((byte) ((payloadTsSec >> 16) & 0xFF));
				md.update((byte) ((payloadTsSec >> 24) & 0xFF));
				md.update(payloadUserId.getBytes());
				md.update(payloadSerial.getBytes());
				md.update(payloadCode.getBytes());
				md.update(payloadUserEmail.getBytes());

				byte[] buff = md.digest();

				for (int i = 0; i < 20; i++) {
					buff[i] = (byte) "V9$QsP#ZYucFMGw8y1e/EnA75B0TkLv2RmxqpNj@g-HrOh*to3U_lbiJ6az)C?d(f"
							.charAt(buff[i] & 0x3F);
				}

				try {
					 jude = new String(buff, "UTF-8");
				} catch (Exception e) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-15) \r\n");
					httpReqReturnCode = -15;
					enableGetButton();
					return;
				}
				
				if (!jude.equals(payloadHash)) {
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Invalid answer!  (-16) \r\n");
					
					MainActivity.AppendStringToTextView(tvRegProcess,
							payloadHash + " \r\n");
					MainActivity.AppendStringToTextView(tvRegProcess,
							jude + " \r\n");

					httpReqReturnCode = -16;
					enableGetButton();
					return;
					
				}

				MainActivity.AppendStringToTextView(tvRegProcess, "OK! \r\n");

				if (err == 900)
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Got old key.\r\n");
				else if (err == 901)
					MainActivity.AppendStringToTextView(tvRegProcess,
							"First activation.\r\n");
				else if (err == 902)
					MainActivity.AppendStringToTextView(tvRegProcess,
							"Re-activation.\r\n");

				MainActivity.AppendStringToTextView(tvRegProcess,
						"Number of activations: " + payloadTsMonth + " \r\n");

				httpReqReturnCode = 0;

				// Only after the hash matches do the returned serial and key replace the statics.
				regCodeStr = payloadCode;

				serNumStr = payloadSerial;
				String regN = payloadUserEmail;
				
				
				// Posted because it touches views; CheckRegData re-validates the received data
				// against the new e-mail before doSave persists it, and any failure re-enables the
				// button.
				myRegHandler.post(new Runnable() {
					public void run() {

						etRegName.setText(regN);
						if (CheckRegData() == 0)
							doSave();
						else getButton.setEnabled(true);
					}
				});

			} catch (IOException e1) {
				// I/O failures give -30 and any other exception gives -31; the connection is
				// closed if it is still open.
				MainActivity.AppendStringToTextView(tvRegProcess,
						"Exception e1: " + e1.toString() + " \r\n");

				if(conn != null)
					conn.disconnect();
				
				httpReqReturnCode = -30;
				enableGetButton();
			} catch (Exception e2) {
				MainActivity.AppendStringToTextView(tvRegProcess,
						"Exception e2: " + e2.toString() + "  \r\n");

				if(conn != null)
					conn.disconnect();

				httpReqReturnCode = -31;
				enableGetButton();
			}

		}

	}

}

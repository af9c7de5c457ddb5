/*
 * Checks whether the device holds a valid activation and supplies its helpers. getDeviceId fills
 * the static HardwareId and strHardwareId from a SHA-1 of ANDROID_ID; checkRegData calls it first,
 * then uses HardwareId both to name the per-device preferences files and inside the activation
 * checksum. The serial and activation codes read from those files are turned into 5-bit digits by
 * DecodeToRaw and checked with chained crc16ccit sums, and the first failing step returns its own
 * negative code. The RC4 wrappers share one static TRc4 instance among all callers.
 */
package ru.pelrevel.full.hfpager;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Calendar;

import ru.pelrevel.full.hfpager.licensing.LicenseValidator;

/**
 * Общие функции активации: идентификатор устройства, CRC, коды, RC4.
 */
public class HfpUtils {

	/**
	 * Exactly 32 letters, so every index 0..31 fits the 5 bits kept by & 0x1F, and DecodeToRaw
	 * maps letters back with indexOf.
	 */
	static final String CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	/**
	 * 14 digits of 5 bits each, from the device's ANDROID_ID.
	 */
	public static byte[] HardwareId = new byte[14];
	public static String strHardwareId = "";

	private static TRc4 Rc4 = new TRc4();

	public static void getDeviceId(String tag, Context ctx)
	{
		String str_aid = null;
		try
		{
			str_aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			Log.e(tag, "ANDROID_ID exception: " + e.toString());
		}
		if (str_aid == null) str_aid = "x";

		byte[] digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-1").digest(str_aid.getBytes());
		}
		catch (Exception e)
		{
			Log.e(tag, "MessageDigest exception: " + e.toString());
			return;
		}
		String s = "";
		for (int i = 0; i < 14; i++)
		{
			// Only the low 5 bits of the first 14 digest bytes are kept, so each byte picks one
			// alphabet letter.
			HardwareId[i] = (byte) (digest[i] & 0x1F);
			s += CODE_ALPHABET.charAt(HardwareId[i]);
		}
		strHardwareId = s;
	}

	/**
	 * CRC-16/CCITT (polynomial 0x1021, high bit first) of one byte onto crc.
	 */
	public static int crc16ccit(byte b, int crc)
	{
		crc ^= (b & 0xFF) << 8;
		for (int i = 0; i < 8; i++)
		{
			if ((crc & 0x8000) != 0)
				crc = (crc << 1) ^ 0x1021;
			else
				crc <<= 1;
		}
		return crc & 0xFFFF;
	}

	/**
	 * Turns each letter of a code back into its 5-bit index, skipping the '-' between groups.
	 * Returns how many it wrote (at most max), or -1 for a character outside the code alphabet.
	 */
	public static int DecodeToRaw(String s, byte[] out, int max)
	{
		int n = 0;
		// Callers pass max one above the length they want, so an over-long code returns max and
		// fails their equality test instead of being cut short.
		for (int i = 0; i < s.length() && n < max; i++)
		{
			char c = s.charAt(i);
			if (c == '-')
				continue;
			int v = CODE_ALPHABET.indexOf(c);
			if (v < 0)
				return -1;
			out[n++] = (byte) v;
		}
		return n;
	}

	public static void RC4_Init(byte[] key, int len)
	{
		Rc4.Init(key, len);
	}

	public static byte RC4_GetByte()
	{
		return Rc4.GetByte();
	}

	private static int pack4(byte[] buff, int from)
	{
		// Packs four 5-bit digits into 20 bits, first digit highest: digits 0, 0, 24, 9 give
		// 24*32+9 = 777.
		int tmp = 0;
		for (int i = from; i < from + 4; i++)
			tmp = (tmp << 5) | (buff[i] & 0x1F);
		return tmp;
	}

	/**
	 * Checks the stored activation as RegActivity does on opening. Returns the activated callsign
	 * (> 0), or 0 / a negative code when there is no valid activation.
	 */
	public static int checkRegData(String tag, Context ctx)
	{
		// Must run first, because HardwareId is read below for the file name and the checksum.
		getDeviceId(tag, ctx);

		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (Exception e)
		{
			Log.e(tag, "MessageDigest exception: " + e.toString());
			return -1;
		}
		md.update(Base64.decode(RegActivity.SALT_ENCODED, 10));
		md.update(HardwareId, 0, 14);
		// The file name comes from a SHA-1 of the salt and HardwareId, so each device id looks in
		// its own file.
		String SettingsIdentifier = "[" + Base64.encodeToString(md.digest(), 10).substring(0, 26) + "]";

		SharedPreferences sp = ctx.getSharedPreferences(SettingsIdentifier, Context.MODE_PRIVATE);
		String regName = sp.getString("nam", "").trim();
		String serNumStr = sp.getString("ser", "");
		String regCodeStr = sp.getString("act", "");
		if (regName.length() < 3) return -2;
		if (serNumStr.length() < 16) return -3;
		if (regCodeStr.length() < 27) return -4;
		if (sp.getString("uid", "").length() < 5) return -5;

		sp = ctx.getSharedPreferences(SettingsIdentifier + "resp", Context.MODE_PRIVATE);
		if (LicenseValidator.verifySignature(RegActivity.BASE64_GP_PUBLIC_KEY,
				sp.getString("data", ""), sp.getString("sign", "")) != 0)
			return -10;

		for (int i = 0; i < regName.length(); i++)
		{
			int c = regName.charAt(i);
			if (c < 32 || c > 126) return -11;
		}

		byte[] buff = new byte[20];
		if (DecodeToRaw(serNumStr, buff, 17) != 16) return -12;
		// The serial sum starts from its own seed and covers digits 0..13; digits 14 and 15 must
		// equal the low 5 bits of its high and low bytes.
		int crc = 24423 + 13037;
		for (int i = 0; i < 14; i++)
			crc = crc16ccit(buff[i], crc);
		if (((crc >> 8) & 0x1F) != buff[14] || (crc & 0x1F) != buff[15]) return -13;

		int tmp = pack4(buff, 0);
		int callsign = tmp & 0xFFFF;
		// Bits 0..15 hold the callsign, bit 16 binds to HardwareId, bit 17 to the name; bits 18
		// and 19 must be zero.
		boolean hwBound = ((tmp >> 16) & 1) != 0;
		boolean nameBound = ((tmp >> 17) & 1) != 0;
		if (((tmp >> 18) & 3) != 0) return -14;

		tmp = pack4(buff, 4);
		// The month count is recombined by XOR from digits 4..7, the top of digit 8 and digits
		// 12..13; with the others zero, digits 0, 0, 7, 16 give 240.
		int month = (tmp & 0x0FFF) ^ ((tmp >> 12) & 0xFF);
		month ^= (pack4(buff, 8) >> 16) & 0xF;
		month ^= ((pack4(buff, 12) >> 10) & 0x03FF) << 2;
		month &= 0x0FFF;
		if (month > 0)
		{
			Calendar now = Calendar.getInstance();
			// Month 240 gives 240/12+2000 = 2020 and 240%12+1 = 1, so any later month fails; 0
			// skips the date check.
			int validYear = month / 12 + 2000;
			int validMonth = month % 12 + 1;
			int currYear = now.get(Calendar.YEAR);
			if (currYear > validYear || (currYear == validYear && now.get(Calendar.MONTH) + 1 > validMonth))
				return -15;
		}

		byte[] actBuff = new byte[32];
		if (DecodeToRaw(regCodeStr, actBuff, 28) != 27) return -16;
		int fullCRC = 24423;
		if (nameBound)
		{
			for (int i = 0; i < regName.length(); i++)
			{
				int c = 0xFF & regName.charAt(i);
				if (c > 32) fullCRC = crc16ccit((byte) c, fullCRC);
			}
		}
		if (hwBound)
		{
			for (int i = 0; i < 14; i++)
				fullCRC = crc16ccit(HardwareId[i], fullCRC);
		}
		// The activation sum covers the bound name and device id, all 16 serial digits and
		// activation digits 0..24, and its check values must be digits 25 and 26.
		for (int i = 0; i < 16; i++)
			fullCRC = crc16ccit(buff[i], fullCRC);
		for (int i = 0; i < 25; i++)
			fullCRC = crc16ccit(actBuff[i], fullCRC);
		if (actBuff[25] != (0x1F & (fullCRC >> 8)) || actBuff[26] != (0x1F & fullCRC)) return -17;

		return callsign;
	}
}

package ru.pelrevel.full.hfpager;

/**
 * Base64 with a table set by the caller: 64 digits and the pad character.
 */
public class Base64ex {

	/**
	 * Entries 0..63 are the digits and entry 64 is the pad. SetUserTable must run before encode or
	 * decode.
	 */
	private byte[] table = new byte[65];
	private int[] digits = new int[256];

	/**
	 * Takes a copy of the 65 entries: digits 0..63, then the pad.
	 */
	public void SetUserTable(byte[] userTable)
	{
		System.arraycopy(userTable, 0, table, 0, 65);
		// Every byte starts as -1, so the pad and any byte outside the 64 digits reads as "not a
		// digit".
		for (int i = 0; i < 256; i++)
			digits[i] = -1;
		for (int i = 0; i < 64; i++)
			digits[table[i] & 0xFF] = i;
	}

	/**
	 * Is b one of the 64 digits of the current table.
	 */
	public boolean IsBase64(byte b)
	{
		return digits[b & 0xFF] >= 0;
	}

	public String encode(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i += 3)
		{
			// n is the bytes left. Below 3, the missing digits become pads: 1 byte gives 2 digits
			// plus 2 pads.
			int n = data.length - i;
			int v = (data[i] & 0xFF) << 16;
			if (n > 1) v |= (data[i + 1] & 0xFF) << 8;
			if (n > 2) v |= data[i + 2] & 0xFF;
			sb.append((char) table[(v >> 18) & 0x3F]);
			sb.append((char) table[(v >> 12) & 0x3F]);
			sb.append((char) (n > 1 ? table[(v >> 6) & 0x3F] : table[64]));
			sb.append((char) (n > 2 ? table[v & 0x3F] : table[64]));
		}
		return sb.toString();
	}

	/**
	 * Decodes digits up to the first pad; any other character ends the data too.
	 */
	public byte[] decode(String s)
	{
		// This is the upper bound: 4 characters hold at most 3 bytes. When decoding stops early,
		// the array is trimmed.
		byte[] out = new byte[s.length() * 3 / 4];
		int bits = 0, acc = 0, n = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int d = (c < 256) ? digits[c] : -1;
			if (d < 0)
				break;
			// acc may shift past 32 bits, but only its low 12 bits are read, so losing the high
			// bits is harmless.
			acc = (acc << 6) | d;
			bits += 6;
			if (bits >= 8)
			{
				bits -= 8;
				// Leftover bits (fewer than 8) at the end are dropped.
				out[n++] = (byte) (acc >> bits);
			}
		}
		if (n == out.length)
			return out;
		byte[] res = new byte[n];
		System.arraycopy(out, 0, res, 0, n);
		return res;
	}
}

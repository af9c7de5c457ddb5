/*
 * Packs a station id, a time and a GPS fix into a 15-byte record. Two SHA-1-derived check bytes
 * guard it, a SHA-1 mask covers its payload, and it is written through a password-shuffled base-64
 * table between "#(" and ")". Init sets the password digest and the shuffled table that Encode and
 * Decode both use, so both sides need the same password; the constructor uses "default".
 * DecodeFirstRecord scans free text for the first "#(" that decodes.
 */
package ru.pelrevel.full.hfpager;

import android.util.Log;

import java.security.MessageDigest;

public class TGps64 {

	private static final String LOGTAG = "hfpagerGps64";
	/**
	 * Базовый алфавит Base64, безопасный для URL: [A-Za-z0-9\-_=].
	 * Перемешивается в Init().
	 */
	private final static byte[] WEBSAFE_ALPHABET = {
			(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
			(byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
			(byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
			(byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
			(byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
            (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
			(byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
			(byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o',
			(byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u',
			(byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
			(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
			(byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
			'-', '_', '=' };

	private static final String ShaInit1 = "xdscf@gdsfcdczsdTwtdMtwyfy32535e=6GZ2fdqwsfcwhfsdh99dswdsgdjasgfdgsfdwqeqtwxxz,sdwtaahhdzqd";
	private static final String ShaInit2 = "xfhtsfdwegfdyjetd25526723723sjxh==2323932sjqsa";
	private static final String ShaInit3 = "e36twqegwe309498048frfskqder3r43wdgrfelrol3r3r";

	private byte[] PwdDigest = {0, 0};// слепок пароля
	private Base64ex Base64x = null;
	private TRc4 Rc4 = null;
	/**
	 * Shuffled alphabet whose first 32 entries feed the check digest and first 16 feed the mask
	 * digest, so it must be final before any Encode or Decode.
	 */
	private byte[] X64table = new byte[65];

	/**
	 * Конструктор.
	 * 
	 */
	TGps64()
	{
		Base64x = new Base64ex();
		Rc4 = new TRc4();
		Init("default");
	}

	/**
	 * Инициализация по паролю: перемешивает таблицу Base64.
	 */
	void Init(String ssPwd)
	{
		System.arraycopy(WEBSAFE_ALPHABET, 0, X64table, 0, 65);
				
		MessageDigest myDigest;
		
		 try {
	        myDigest = MessageDigest.getInstance("SHA-1");
	     } catch (Exception ee) {
	        Log.e(LOGTAG, "MessageDigest exception: " + ee.toString());
	        return;
	     }
		
		myDigest.reset();
		myDigest.update(ShaInit1.getBytes());
		myDigest.update(ssPwd.getBytes());

		byte[] DigestPwd = myDigest.digest();
		PwdDigest = DigestPwd;  // но тут запомним слепок пароля 20 байт

		Rc4.Init(DigestPwd, 20);
		
		int N1, N2;
		// Discards the first 100 generator bytes. Then 1000 swaps with indexes masked to 0..63
		// permute the first 64 symbols, so '=' at index 64 never moves. The same password always
		// yields the same table.
		for (int f = 0; f < 100; f++)
		{
			Rc4.GetByte();
		}

		byte tmpByte;
		for (int fff = 0; fff < 1000; fff++)
		{
			N1 = Rc4.GetByte() & 0x3F;
			N2 = Rc4.GetByte() & 0x3F;
			tmpByte = X64table[N1]; // обмен
			X64table[N1] = X64table[N2];
			X64table[N2] = tmpByte;
			Base64x.SetUserTable(X64table);
		}
	}

	/**
	 * Кодирование места. Возвращает строку
	 * либо пустую при ошибке.
	 */
	String Encode(int iId, long iUtime, double GpsLat, double GpsLon, double GpsAccuracy)
	{
		MessageDigest myDigest;
		try {
			myDigest = MessageDigest.getInstance("SHA-1");
		} catch (Exception ee) {
			Log.e(LOGTAG, "MessageDigest exception: " + ee.toString());
			return "";
		}

		String res = "";

		// Layout: 0-1 are the check bytes, 2-5 hold the low 32 bits of the time, and 6-7 hold the
		// low 16 bits of the id, both least significant byte first. Bytes 8-10 hold latitude, 11
		// holds accuracy and 12-14 hold longitude. Accuracy is rounded and clamped to 0..255, so
		// 3.6 stores 4.
		byte[] RecordBytes = new byte[15];  // Это как бы рабочий буфер для хранения и обработки

		RecordBytes[6] = (byte) (iId & 0xFF);
		RecordBytes[7] = (byte) ((iId >> 8)  & 0xFF);

		RecordBytes[2] = (byte) (iUtime & 0xFF);
		RecordBytes[3] = (byte) ((iUtime >> 8)  & 0xFF);
		RecordBytes[4] = (byte) ((iUtime >> 16)  & 0xFF);
		RecordBytes[5] = (byte) ((iUtime >> 24)  & 0xFF);

		if (GpsAccuracy<0.0)
			RecordBytes[11] = 0;
		else
		if (GpsAccuracy>(255.0*2/2.0 - 0.51))
			RecordBytes[11] = -1; // читается как 255
		else
			RecordBytes[11] = (byte)(Math.floor(GpsAccuracy+0.5) + 0.1);


		// Широта: -90.... 90
		while (GpsLat>180.0) GpsLat -= 360.0;
		while (GpsLat<=-180.0) GpsLat += 360.00;
		// теперь -180 < GpsLat <= 180.0
		if (GpsLat>90.5) return "";
		// After wrapping into (-180, 180], latitudes beyond ±90.5 make Encode return an empty
		// string.
		if (GpsLat<-90.5) return "";

		// The 2.3552e7 scale keeps ±90.5 inside an int. Only the top three bytes are kept, which
		// gives steps of about 1.09e-5 degrees. Adding 0x100 when bit 7 is set rounds instead of
		// truncating: 1.0 gives 0x01676000 and stores 01 67 60.
		int ibb = (int)Math.floor(GpsLat * 2.35520e7 + 0.5);
		if ((ibb & 0x0080)!=0)
			ibb += 0x0100;

		RecordBytes[10] = (byte)((ibb >> 8)  & 0xFF);
		RecordBytes[9] = (byte)((ibb >> 16)  & 0xFF);
		RecordBytes[8] = (byte)((ibb >> 24)  & 0xFF);

		// Долгота: -180...180
		while (GpsLon>180.0) GpsLon -= 360.0;
		while (GpsLon<=-180.0) GpsLon += 360.00;
		// теперь -180 < GpsLon <= 180.0

		ibb = (int)Math.floor(GpsLon * 1.1776e7 + 0.5);
		// Longitude uses half that scale so ±180 fits, which gives steps of about 2.17e-5 degrees.
		if ((ibb & 0x0080)!=0)
			ibb += 0x0100;

		RecordBytes[14] = (byte)((ibb >> 8)  & 0xFF);
		RecordBytes[13] = (byte)((ibb >> 16)  & 0xFF);
		RecordBytes[12] = (byte)((ibb >> 24)  & 0xFF);

		// Check bytes come from a digest over ShaInit2, table entries 0..31, the full password
		// digest and plaintext bytes 2..14.
		myDigest.reset();
		myDigest.update(ShaInit2.getBytes());
		myDigest.update(X64table, 0, 32);
		myDigest.update(PwdDigest);
		myDigest.update(RecordBytes, 2, 13); // 2-14
		byte[] DigestN = myDigest.digest();

		// Контрольные байты 0 и 1
		RecordBytes[1] = DigestN[1];
		RecordBytes[0] = DigestN[5];

		// The mask depends only on constants, the password and the two check bytes, which stay
		// unmasked, so Decode can rebuild it first.
		myDigest.reset();
		myDigest.update(ShaInit3.getBytes());
		myDigest.update(X64table, 0, 16);
		myDigest.update(PwdDigest, 0, 10);
		myDigest.update(RecordBytes, 0, 2);

		DigestN = myDigest.digest();

		for (int f = 0;f < 13; f++)
		{
			RecordBytes[f + 2] ^= DigestN[f];
		}

		res = Base64x.encode(RecordBytes);

		// вот такие кавычки резервируются в сообщении для Encode/Decode
		res = "#(" + res + ")";   // "#(" не входит в Base64-часть, всего 23 символа
		return res;
	}

	/**
	 * Функция декодирования, для раскодировки сразу первой попавшейся
	 * записи. Ищет в принятом сообщении первую же удачную координату.
	 * В случае удачи, возвращает номер позиции первого вхождения кавычки,
	 * в случае неудачи -1 или другой отрицательное значение.
	 */
	int DecodeFirstRecord(String Text, TGpsPosition TGpsPos)
	{
		int i, pos;
		int errRes;

		// Decode reads only the first 23 characters of each candidate, so trailing text is
		// ignored. Returns the index of the first record that decodes, -1 for short text or -99 if
		// none decode.
		i = Text.length();
		if (i < 23)
			return -1;

		for (pos = 0; pos <= (i - 23); pos++)
		{
			if (Text.charAt(pos) != '#')
				continue;
			if (Text.charAt(pos + 1) != '(')
				continue;
			errRes = Decode(Text.substring(pos), TGpsPos);
			if (errRes == 0) {
				return pos; // номер первого вхождения кавычки
			}
		}
		return -99;
	}

	/**
	 * Декодирование. 0 в случае успеха
	 */
	int Decode(String StringMayBe, TGpsPosition TGpsPos)
	{
		// Returns 0 on success. Error codes are -999 when SHA-1 is unavailable, -1 for null, -2
		// for short input, -3/-4 for a wrong prefix, -5 for a missing ')', -6 for a foreign
		// character, -7 for the wrong length and -8/-9 for a check mismatch. TGpsPos is written
		// only after both checks pass.
		MessageDigest myDigest;
		try {
			myDigest = MessageDigest.getInstance("SHA-1");
		} catch (Exception ee) {
			Log.e(LOGTAG, "MessageDigest exception: " + ee.toString());
			return -999;
		}


		byte[] RecordBytes;
		int i;
		byte[] DigestN;

		if (StringMayBe == null)
			return -1;

		i = StringMayBe.length();
		if (i < 23)
			return -2;
		if (StringMayBe.charAt(0) != '#')
			return -3;
		if (StringMayBe.charAt(1) != '(')
			return -4;
		if (StringMayBe.charAt(22) != ')')
			return -5;
		for (i = 2; i < 22; i++)
		{
			if (!Base64x.IsBase64((byte) StringMayBe.charAt(i)))
				return -6;
		}

		RecordBytes = Base64x.decode(StringMayBe.substring(2, 22));
		if (RecordBytes.length != 15)
			return -7;

		// Reverses Encode: it unmasks bytes 2..14 first and then recomputes the check digest over
		// the result.
		myDigest.reset();
		myDigest.update(ShaInit3.getBytes());
		myDigest.update(X64table, 0, 16);
		myDigest.update(PwdDigest, 0, 10);
		myDigest.update(RecordBytes, 0, 2);
		DigestN = myDigest.digest();

		for (int f = 0; f < 13; f++)
		{
			RecordBytes[f + 2] ^= DigestN[f];
		}

		myDigest.reset();
		myDigest.update(ShaInit2.getBytes());
		myDigest.update(X64table, 0, 32);
		myDigest.update(PwdDigest);
		myDigest.update(RecordBytes, 2, 13);

		DigestN = myDigest.digest();

		if (RecordBytes[1] != DigestN[1])
			return -8;  // проверка контрольных байтов (зависят от пароля)
		if (RecordBytes[0] != DigestN[5])
			return -9;

		// Time and id come back unsigned, so an id of 1234 travels as D2 04 and returns as 1234.
		TGpsPos.Utime = RecordBytes[5] & 0xFF;
		TGpsPos.Utime <<= 8;
		TGpsPos.Utime |= RecordBytes[4] & 0xFF;
		TGpsPos.Utime <<= 8;
		TGpsPos.Utime |= RecordBytes[3] & 0xFF;
		TGpsPos.Utime <<= 8;
		TGpsPos.Utime |= RecordBytes[2] & 0xFF;
		
		TGpsPos.Id = RecordBytes[7] & 0xFF;
		TGpsPos.Id <<= 8;
		TGpsPos.Id |= RecordBytes[6] & 0xFF;

		// Accuracy
		TGpsPos.Accuracy = RecordBytes[11] & 0xFF;

		// The three bytes fill the top 24 bits, so the sign returns from bit 31: 01 67 60 gives
		// 0x01676000, which times 1/2.3552e7 is 1.0.
		int lLat = 0;
		lLat |= RecordBytes[8] & 0xFF;
		lLat = lLat<<8;
		lLat |= RecordBytes[9] & 0xFF;
		lLat = lLat<<8;
		lLat |= RecordBytes[10] & 0xFF ;
		lLat = lLat<<8;
		TGpsPos.Lat = lLat * 4.2459239130434786e-08; // 1 / 2.3552e7

		int lLon = 0;
		lLon |= RecordBytes[12] & 0xFF;
		lLon = lLon<<8;
		lLon |= RecordBytes[13] & 0xFF;
		lLon = lLon<<8;
		lLon |= RecordBytes[14] & 0xFF ;
		lLon = lLon<<8;
		TGpsPos.Lon = lLon * 8.491847826086957e-08; // 1 / 1.1776e7
	
		return 0;
	}


}

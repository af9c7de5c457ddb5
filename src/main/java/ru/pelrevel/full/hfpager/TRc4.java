/*
 * Byte generator over a 256-byte permutation and two indices. Init builds the permutation from a
 * key, and each GetByte advances the indices, swaps two entries and returns the entry at their
 * sum. The constructor keys it with "default".
 */
package ru.pelrevel.full.hfpager;

public class TRc4 {

	/**
	 * Переменные состояния
	 */
	private int RC4_I;
	private int RC4_J;
	private byte[] RC4_State = new byte[256];

	/**
	 * Конструктор.
	 * 
	 */
	public TRc4() {
		Init("default");
	}

	/**
	 * Инициализация, передаем рабочий ключ.
	 */
	public void Init(String StrKey) {
		byte[] KeyBody = StrKey.getBytes();
		Init(KeyBody, KeyBody.length);
	}

	public void Init(byte chars[], int KeyLength) {
		int i;
		byte[] keyBox = new byte[256];

		int ii = 0;
		int i2 = KeyLength;

		for (int jj = 0; jj < 256; jj++) {
			RC4_State[jj] = (byte) jj;
			keyBox[jj] = (byte) ((jj + 13) & 0xFF);
			if (i2 > 0) {
				// Each key byte plus the key length, cut to 8 bits, is XORed into jj + 13. The key
				// repeats cyclically, and a zero length leaves jj + 13 unchanged.
				keyBox[jj] = (byte) ((((int) keyBox[jj])&0xFF) ^ (((int) chars[ii])&0xFF) + KeyLength & 0xFF);
				if (--i2 == 0) {
					i2 = KeyLength;
					ii = 0;
				} else {
					++ii;
				}
			}
		}

		RC4_J = 0;
		RC4_I = 0;
		// Перемешивание состояния; RC4_I и RC4_J остаются нулевыми
		int j = 0;
		byte tmp;
		for (i = 0; i < 256; ++i) {
			j = (j + (((int) RC4_State[i])&0xFF) + (((int) keyBox[i])&0xFF))&0xFF;
			tmp = RC4_State[i];
			RC4_State[i] = RC4_State[j];
			RC4_State[j] = tmp;
		}
	}

	public byte GetByte() {
		RC4_I = (RC4_I + 1) & 0xFF;
		RC4_J = (RC4_J + RC4_State[RC4_I])&0xFF;
		byte tmp = RC4_State[RC4_I];
		RC4_State[RC4_I] = RC4_State[RC4_J];
		RC4_State[RC4_J] = tmp;

		return RC4_State[ ((int)(RC4_State[RC4_I])&0xFF) + ((int)(RC4_State[RC4_J])&0xFF) & 0xFF ];
	}

}

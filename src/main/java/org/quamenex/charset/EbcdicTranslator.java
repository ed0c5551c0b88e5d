package org.quamenex.charset;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Translates between EBCDIC code page 037 and Unicode, through the JDK's
 * "IBM037" charset.
 */
public class EbcdicTranslator
{
	private static final Charset CP037 = Charset.forName("IBM037");

	private final char[] toUnicode = new char[256];
	private final int[] toEbcdic = new int[256];

	public EbcdicTranslator()
	{
		final byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
		{
			all[i] = (byte) i;
		}
		// IBM037 is single-byte, so the 256 bytes decode to exactly 256 characters, one per code.
		new String(all, CP037).getChars(0, 256, this.toUnicode, 0);
		Arrays.fill(this.toEbcdic, -1);
		// Only characters below 256 get a reverse entry. If two codes decode to one character, the
		// higher code wins.
		for (int e = 0; e < 256; e++)
		{
			if (this.toUnicode[e] < 256)
			{
				this.toEbcdic[this.toUnicode[e]] = e;
			}
		}
	}

	/**
	 * @return The Unicode character of an EBCDIC code.
	 */
	public char ebcdicToUnicode(int ebcdic)
	{
		// The mask lets a signed byte index the table: (byte) 0xC1, which is -63, reads entry
		// 0xC1.
		return this.toUnicode[ebcdic & 0xFF];
	}

	/**
	 * @return The EBCDIC code of a character, or -1 when CP037 has none.
	 */
	public int unicodeToEbcdic(char ucs)
	{
		return ucs < 256 ? this.toEbcdic[ucs] : -1;
	}
}

package org.quamenex.ft;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * States of a file transfer, and the tables between the host transfer's
 * ASCII and EBCDIC.
 */
public final class FTConstants
{
	/**
	 * State of a file transfer.
	 */
	public enum FTState
	{
		/** No transfer. */
		NOT_RUNNING,
		/** IND$FILE sent, waiting for the host to open the file. */
		AWAIT_OPEN,
		/** The host opened the file; data flows. */
		RUNNING,
		/** The user cancelled: abort at the host's next request. */
		ABORT_WAIT,
		/** The abort was sent: waiting for the host's message. */
		ABORT_SENT
	}

	/** ASCII to EBCDIC, by ASCII code. */
	public static final int[] ASC2FT = new int[256];

	/** EBCDIC to ASCII, by EBCDIC code; the inverse of {@link #ASC2FT}. */
	public static final int[] FT2ASC = new int[256];

	static
	{
		final byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
		{
			all[i] = (byte) i;
		}
		// The ISO-8859-1 string holds U+0000 to U+00FF in order, so each encoded byte gives an
		// ASCII code's EBCDIC code by position.
		final byte[] ebcdic = new String(all, StandardCharsets.ISO_8859_1).getBytes(Charset.forName("IBM037"));
		for (int a = 0; a < 256; a++)
		{
			// Masked because getBytes returns signed bytes.
			ASC2FT[a] = ebcdic[a] & 0xFF;
		}
		// EBCDIC 0xFF (U+009F) travels as ASCII 0xFF, EBCDIC 0xDF as ASCII 0x9F
		ASC2FT[0xFF] = 0xFF;
		ASC2FT[0x9F] = 0xDF;
		// The JDK's IBM037 encodes LF as NEL (0x15); CP037 has LF at 0x25
		ASC2FT[0x0A] = 0x25;
		// This must run after the overrides above, so that FT2ASC inverts the final table.
		for (int a = 0; a < 256; a++)
		{
			FT2ASC[ASC2FT[a]] = a;
		}
	}

	private FTConstants()
	{
	}
}

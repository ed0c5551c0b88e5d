package org.quamenex.protocol;

/**
 * Codes of the 3270 data stream and the buffer address encoding.
 */
public final class DS3270Constants
{
	public static final int AID_NONE = 0x60;
	public static final int AID_ENTER = 0x7D;
	public static final int AID_CLEAR = 0x6D;
	public static final int AID_PA1 = 0x6C;
	public static final int AID_PA2 = 0x6E;
	public static final int AID_PA3 = 0x6B;

	/** AIDs of PF1 to PF24, by index 0 to 23. */
	public static final int[] AID_PF = {
		0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
		0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C };

	public static final int FA_MDT = 0x01;
	public static final int FA_PROTECT = 0x20;
	/**
	 * Two bits: TerminalWindow hides a field when both are set, and brightens it when only
	 * FA_INTENSIFIED is set.
	 */
	public static final int FA_DISPLAY = 0x0C;
	public static final int FA_INTENSIFIED = 0x08;

	public static final int ORDER_PT = 0x05;
	public static final int ORDER_GE = 0x08;
	public static final int ORDER_SBA = 0x11;
	public static final int ORDER_EUA = 0x12;
	public static final int ORDER_IC = 0x13;
	public static final int ORDER_SF = 0x1D;
	public static final int ORDER_SA = 0x28;
	public static final int ORDER_SFE = 0x29;
	public static final int ORDER_MF = 0x2C;
	public static final int ORDER_RA = 0x3C;

	public static final int WCC_RESET_MDT = 0x01;
	public static final int WCC_RESTORE = 0x02;

	/** Structured field id of DFT file transfer. */
	public static final int SF_DFT = 0xD0;

	/** The 12-bit address code of each 6-bit value. */
	private static final int[] CODE = {
		0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
		0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
		0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
		0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F };

	private DS3270Constants()
	{
	}

	/**
	 * @return Whether a field attribute marks a protected field.
	 */
	public static boolean faIsProtected(int fa)
	{
		return (fa & FA_PROTECT) != 0;
	}

	/**
	 * @return Whether a field attribute has its modified data tag set.
	 */
	public static boolean faIsModified(int fa)
	{
		return (fa & FA_MDT) != 0;
	}

	/**
	 * Encode a buffer address: 12-bit for buffers up to 4096 cells, else 14-bit.
	 *
	 * @return The two address bytes.
	 */
	public static byte[] encodeAddress(int address, int rows, int cols)
	{
		// 24 by 80 is 1920 cells, so the 12-bit form is used. Address 80 splits into the 6-bit
		// values 1 and 16 and is sent as CODE[1], CODE[16].
		if (rows * cols <= 4096)
		{
			return new byte[] {(byte) CODE[(address >> 6) & 0x3F], (byte) CODE[address & 0x3F]};
		}
		// The top two bits of the first byte stay 0, which is how decodeAddress tells this form
		// apart. Only 14 address bits are kept.
		return new byte[] {(byte) ((address >> 8) & 0x3F), (byte) address};
	}

	/**
	 * Decode a 12- or 14-bit buffer address.
	 *
	 * @return The buffer address.
	 */
	public static int decodeAddress(int b1, int b2)
	{
		// Every CODE entry has nonzero top bits, and its low six bits equal its index, so this
		// branch inverts the 12-bit encoding.
		if ((b1 & 0xC0) == 0)
		{
			return (b1 & 0x3F) << 8 | (b2 & 0xFF);
		}
		return (b1 & 0x3F) << 6 | (b2 & 0x3F);
	}
}

package org.quamenex.screen;

/**
 * One cell of the screen buffer.
 */
public class ExtendedAttribute
{
	/** The EBCDIC character code. */
	public byte ec;

	/** The field attribute byte; 0 when the cell holds none. */
	public int fa;

	/** The character shown. */
	public int ucs4;

	/**
	 * @return Whether the cell holds a field attribute.
	 */
	public boolean isFieldAttribute()
	{
		// Relies on DS3270Processor.setAttribute setting the 0xC0 bits, which makes every
		// attribute nonzero.
		return this.fa != 0;
	}
}

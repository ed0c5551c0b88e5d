package org.quamenex.screen;

import org.quamenex.protocol.DS3270Constants;

/**
 * The 3270 screen buffer: its cells and the cursor.
 */
public class ScreenBuffer
{
	private final int rows;
	private final int cols;
	private final ExtendedAttribute[] cells;
	private int cursorAddress;
	private Runnable changeListener;

	public ScreenBuffer(int rows, int cols)
	{
		this.rows = rows;
		this.cols = cols;
		// Addresses run from 0 to rows*cols-1; getCell throws outside them.
		this.cells = new ExtendedAttribute[rows * cols];
		for (int i = 0; i < this.cells.length; i++)
		{
			this.cells[i] = new ExtendedAttribute();
		}
	}

	public int getRows()
	{
		return this.rows;
	}

	public int getCols()
	{
		return this.cols;
	}

	public ExtendedAttribute getCell(int address)
	{
		return this.cells[address];
	}

	public int getCursorAddress()
	{
		return this.cursorAddress;
	}

	public void setCursorAddress(int address)
	{
		this.cursorAddress = address;
	}

	/**
	 * @return The address after the given one, wrapping at the end.
	 */
	public int incrementAddress(int address)
	{
		// On 24 by 80, 1919 gives 0.
		return (address + 1) % this.cells.length;
	}

	/**
	 * @return The address before the given one, wrapping at the start.
	 */
	public int decrementAddress(int address)
	{
		// Adding the length first keeps the left operand non-negative, since Java's % keeps the
		// sign: 0 gives 1919.
		return (address + this.cells.length - 1) % this.cells.length;
	}

	/**
	 * @return Whether the screen holds any field attribute.
	 */
	public boolean isFormatted()
	{
		return findFieldAttribute(0) >= 0;
	}

	/**
	 * @return The address of the field attribute at or before the given
	 *         address, wrapping; -1 when the screen is unformatted.
	 */
	public int findFieldAttribute(int address)
	{
		// Looks at the address itself first, then backwards. An unformatted screen costs a full
		// pass.
		for (int i = 0; i < this.cells.length; i++)
		{
			final int a = (address - i + this.cells.length) % this.cells.length;
			if (this.cells[a].isFieldAttribute())
			{
				return a;
			}
		}
		return -1;
	}

	/**
	 * @return The attribute byte of the field holding the address; 0
	 *         (unprotected) when the screen is unformatted.
	 */
	public int getFieldAttributeAt(int address)
	{
		final int a = findFieldAttribute(address);
		return a < 0 ? 0 : this.cells[a].fa;
	}

	/**
	 * Find the first position of the next unprotected field, looking at the
	 * given address itself first as a possible field attribute.
	 *
	 * @return That position, or 0 when there is none.
	 */
	public int findNextUnprotected(int address)
	{
		for (int i = 0; i < this.cells.length; i++)
		{
			final int a = (address + i) % this.cells.length;
			final int fa = this.cells[a].fa;
			if (fa != 0 && !DS3270Constants.faIsProtected(fa))
			{
				return incrementAddress(a);
			}
		}
		// Also returns 0 when the field's attribute sits in the last cell, since the position
		// after it wraps to 0.
		return 0;
	}

	/**
	 * Clear the whole buffer and put the cursor at 0.
	 */
	public void clear()
	{
		for (int i = 0; i < this.cells.length; i++)
		{
			// New cell objects: a cell fetched before clear() no longer belongs to the buffer.
			this.cells[i] = new ExtendedAttribute();
		}
		this.cursorAddress = 0;
	}

	/**
	 * Clear every unprotected field, reset its MDT and put the cursor on the
	 * first of them; an unformatted screen is cleared whole.
	 */
	public void eraseAllUnprotected()
	{
		if (!isFormatted())
		{
			clear();
			return;
		}
		int first = -1;
		// Starts from the field that wraps in from the end, so cells before the first attribute
		// take the last field's protection.
		int fa = getFieldAttributeAt(0);
		for (int a = 0; a < this.cells.length; a++)
		{
			final ExtendedAttribute cell = this.cells[a];
			if (cell.isFieldAttribute())
			{
				fa = cell.fa;
				// Protected attributes are kept as they are; unprotected ones lose their MDT.
				cell.fa &= DS3270Constants.faIsProtected(fa) ? ~0 : ~DS3270Constants.FA_MDT;
			}
			else if (!DS3270Constants.faIsProtected(fa))
			{
				cell.ec = 0;
				cell.ucs4 = 0;
				first = first < 0 ? a : first;
			}
		}
		// The cursor goes to the first erased cell, or to 0 when every unprotected field is empty.
		this.cursorAddress = Math.max(first, 0);
	}

	/**
	 * Set the listener told of every change of the screen.
	 */
	public void setChangeListener(Runnable listener)
	{
		this.changeListener = listener;
	}

	/**
	 * Tell the listener that the screen changed.
	 */
	public void markAllChanged()
	{
		if (this.changeListener != null)
		{
			this.changeListener.run();
		}
	}
}

/*
 * Applies each host record to the shared ScreenBuffer in place. 3270-DATA records run a command:
 * erase/write, write, erase all unprotected, write structured field or read modified. SSCP-LU-DATA
 * records are typed out as plain text. Writes walk their orders from the cursor address and wrap
 * through incrementAddress. DFT structured fields, and read-modified requests during a transfer,
 * go to the transfer's FTDft.
 */
package org.quamenex.protocol;

import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.ft.FTSession;
import org.quamenex.input.InputProcessor;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetFSM;

/**
 * Turns the host's records into screen contents: the 3270 data stream's
 * commands and orders, SSCP-LU text, and the structured fields of a file
 * transfer.
 */
public class DS3270Processor implements TelnetFSM.Receiver
{
	private static final Logger log = Logger.getLogger(DS3270Processor.class.getName());

	private final ScreenBuffer screen;
	private final EbcdicTranslator translator;
	private final InputProcessor input;
	private FTSession fileTransfer;

	public DS3270Processor(ScreenBuffer screen, EbcdicTranslator translator, InputProcessor input)
	{
		this.screen = screen;
		this.translator = translator;
		this.input = input;
	}

	/**
	 * Set the file transfer session that DFT structured fields go to.
	 */
	public void setFileTransfer(FTSession fileTransfer)
	{
		this.fileTransfer = fileTransfer;
	}

	/**
	 * Process one record: 3270-DATA or SSCP-LU-DATA; the screen's listener
	 * is told of every record and of the end of the connection.
	 */
	@Override
	public void receive(int dataType, byte[] data)
	{
		if (dataType == 0x00 && data.length > 0)
		{
			process3270(data);
		}
		else if (dataType == 0x07)
		{
			processSscpLu(data);
		}
		// Runs for every data type, including -1 when the connection closes, so the window
		// repaints and refreshes its OIA after each record.
		this.screen.markAllChanged();
	}

	private void process3270(byte[] data)
	{
		final int command = data[0] & 0xFF;
		// Each command is accepted under two byte values; an erase/write clears the buffer and
		// puts the cursor at 0 before its orders run.
		switch (command)
		{
		case 0xF5: case 0x05: case 0x7E: case 0x0D: // EW, EWA
			this.screen.clear();
			write(data);
			break;
		case 0xF1: case 0x01: // W
			write(data);
			break;
		case 0x6F: case 0x0F: // EAU
			this.screen.eraseAllUnprotected();
			restoreKeyboard();
			break;
		case 0xF3: case 0x11: // WSF
			writeStructuredFields(data);
			break;
		case 0xF6: case 0x06: // RM
			if (this.fileTransfer != null && this.fileTransfer.isActive())
			{
				this.fileTransfer.getDft().readModified();
			}
			else
			{
				this.input.sendAidForFT(this.input.getLastAid());
			}
			break;
		default:
			log.warning("Unsupported command 0x" + Integer.toHexString(command));
		}
	}

	private void write(byte[] data)
	{
		if (data.length < 2)
		{
			return;
		}
		final int wcc = data[1] & 0xFF;
		final int size = this.screen.getRows() * this.screen.getCols();
		// The MDT reset covers the whole buffer before any order, so fields written by this record
		// keep the MDT bit of their own attribute byte.
		if ((wcc & DS3270Constants.WCC_RESET_MDT) != 0)
		{
			for (int a = 0; a < size; a++)
			{
				this.screen.getCell(a).fa &= ~DS3270Constants.FA_MDT;
			}
		}
		// Writing starts at the cursor address, not at 0, unless an erase cleared the buffer or an
		// SBA order sets a start.
		int addr = this.screen.getCursorAddress();
		for (int i = 2; i < data.length; i++)
		{
			final int b = data[i] & 0xFF;
			switch (b)
			{
			case DS3270Constants.ORDER_SF:
				setAttribute(addr, data[++i]);
				addr = this.screen.incrementAddress(addr);
				break;
			case DS3270Constants.ORDER_SFE:
				int fa = 0;
				// A count byte is followed by type/value pairs; only a pair of type 0xC0 gives the
				// attribute, and without one it stays 0.
				for (int pairs = data[++i]; pairs > 0; pairs--, i += 2)
				{
					fa = (data[i + 1] & 0xFF) == 0xC0 ? data[i + 2] : fa;
				}
				setAttribute(addr, fa);
				addr = this.screen.incrementAddress(addr);
				break;
			case DS3270Constants.ORDER_SBA:
				// Example: bytes 0xC1 0x50 take the 12-bit path, (1 << 6) | 0x10 = 80, the first
				// cell of row 1 on 24x80.
				addr = DS3270Constants.decodeAddress(data[i + 1], data[i + 2]) % size;
				i += 2;
				break;
			case DS3270Constants.ORDER_IC:
				this.screen.setCursorAddress(addr);
				break;
			case DS3270Constants.ORDER_RA:
				final int to = DS3270Constants.decodeAddress(data[i + 1], data[i + 2]) % size;
				// Fills up to but not including the stop address; the do-while writes before
				// testing, so a stop equal to the start fills the whole buffer.
				do
				{
					setCharacter(addr, data[i + 3]);
					addr = this.screen.incrementAddress(addr);
				} while (addr != to);
				i += 3;
				break;
			case DS3270Constants.ORDER_SA:
				i += 2;
				break;
			case DS3270Constants.ORDER_PT: case DS3270Constants.ORDER_GE:
			case DS3270Constants.ORDER_EUA: case DS3270Constants.ORDER_MF:
				log.warning("Unsupported order 0x" + Integer.toHexString(b) + ": rest of the write ignored");
				i = data.length;
				break;
			default:
				setCharacter(addr, b);
				addr = this.screen.incrementAddress(addr);
			}
		}
		if ((wcc & DS3270Constants.WCC_RESTORE) != 0)
		{
			restoreKeyboard();
		}
	}

	private void setAttribute(int addr, int fa)
	{
		final ExtendedAttribute cell = this.screen.getCell(addr);
		// The two top bits keep fa non-zero, so SF 0x00 still marks an attribute cell, stored as
		// 0xC0.
		cell.fa = (fa & 0xFF) | 0xC0;
		cell.ec = 0;
		cell.ucs4 = 0;
	}

	private void setCharacter(int addr, int ec)
	{
		final ExtendedAttribute cell = this.screen.getCell(addr);
		cell.fa = 0;
		cell.ec = (byte) ec;
		cell.ucs4 = this.translator.ebcdicToUnicode(ec);
	}

	private void restoreKeyboard()
	{
		this.input.setKeyboardLocked(false);
		this.input.setLastAid(DS3270Constants.AID_NONE);
	}

	private void writeStructuredFields(byte[] data)
	{
		int p = 1;
		while (p + 3 <= data.length)
		{
			int len = (data[p] & 0xFF) << 8 | (data[p + 1] & 0xFF);
			// The two-byte length counts itself and the id, and 0 means the rest of the record.
			// Example: F3 00 05 D0 .. .. gives len 5, FTDft gets offset 1, and p ends at 6.
			len = len == 0 ? data.length - p : len;
			if ((data[p + 2] & 0xFF) == DS3270Constants.SF_DFT && this.fileTransfer != null)
			{
				this.fileTransfer.getDft().processStructuredField(data, p, len);
			}
			else
			{
				log.warning("Unsupported structured field 0x" + Integer.toHexString(data[p + 2] & 0xFF));
			}
			// At least 3, so a length of 1 or 2 still moves on.
			p += Math.max(len, 3);
		}
	}

	private void processSscpLu(byte[] data)
	{
		final int cols = this.screen.getCols();
		final int size = this.screen.getRows() * cols;
		int addr = this.screen.getCursorAddress();
		for (byte b : data)
		{
			if (b == 0x15)
			{
				// 0x15 goes to the next row's first cell, wrapping: with 80 columns, 85 becomes
				// 160 and 1900 becomes (23 + 1) * 80 % 1920 = 0.
				addr = (addr / cols + 1) * cols % size;
			}
			else
			{
				setCharacter(addr, b);
				addr = this.screen.incrementAddress(addr);
			}
		}
		this.screen.setCursorAddress(addr);
		this.input.setKeyboardLocked(false);
	}
}

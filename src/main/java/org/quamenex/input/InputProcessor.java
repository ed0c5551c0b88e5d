package org.quamenex.input;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.protocol.DS3270Constants;
import org.quamenex.screen.ExtendedAttribute;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetFSM;

/**
 * Turns keyboard actions into screen buffer changes and AID records sent to the host. It owns the
 * keyboard lock and insert-mode state; all edits refuse protected fields and set MDT on the field
 * they change.
 */
public class InputProcessor {

	private static final Logger log = Logger.getLogger(InputProcessor.class.getName());

	private final ScreenBuffer screen;
	private final EbcdicTranslator translator;
	private final TelnetFSM fsm;

	/**
	 * The AID byte of the last sent command.
	 * Default is NO AID (0x60).
	 */
	private int lastAid = DS3270Constants.AID_NONE;

	private boolean keyboardLocked;

	/** Insert mode: characters are shifted right within the field. */
	private boolean insertMode;

	/** Graphics plane, cleared when the Clear AID is sent. */
	private GraphicsPlane graphicsPlane;

	/**
	 * Set the GraphicsPlane for coordinated clear on AID send.
	 */
	public void setGraphicsPlane(GraphicsPlane graphicsPlane)
	{
		this.graphicsPlane = graphicsPlane;
	}

	/**
	 * OIA (Operator Information Area) status values.
	 */
	public enum OiaStatus
	{
		/** Disconnected / offline ("OFFLINE"). */
		NOT_CONNECTED("OFFLINE"),
		/** System locked -- waiting for host response ("X SYSTEM"). */
		X_SYSTEM("X SYSTEM"),
		/** Field protected / numeric lock ("X PROT"). */
		X_PROT("X PROT"),
		/** Ready for input ("READY"). */
		READY("READY");

		private final String label;

		OiaStatus(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return this.label;
		}
	}

	/**
	 * Get the current OIA status based on terminal state.
	 *
	 * @return The OiaStatus reflecting current connection and keyboard state.
	 */
	public OiaStatus getOiaStatus()
	{
		// Without a connection the status is NOT_CONNECTED whatever the lock state.
		if (this.fsm == null || this.fsm.getConnectionState() == null
				|| !this.fsm.getConnectionState().isConnected())
		{
			return OiaStatus.NOT_CONNECTED;
		}

		if (this.keyboardLocked)
		{
			return OiaStatus.X_SYSTEM;
		}

		return OiaStatus.READY;
	}

	/**
	 * Listener for keyboard lock state changes.
	 * These notify the UI to update the OIA lock indicator and disable/enable input.
	 */
	public interface LockStateListener
	{
		void onLockStateChanged(boolean locked);
	}

	private LockStateListener lockStateListener;

	public void setLockStateListener(LockStateListener listener)
	{
		this.lockStateListener = listener;
	}

	public InputProcessor(ScreenBuffer screen, EbcdicTranslator translator,
						  TelnetFSM fsm)
	{
		this.screen = screen;
		this.translator = translator;
		this.fsm = fsm;
	}

	public boolean isKeyboardLocked()
	{
		return this.keyboardLocked;
	}

	public void setKeyboardLocked(boolean locked)
	{
		// The listener fires only on a real change, so repeated calls with the same value are
		// silent.
		if (this.keyboardLocked != locked)
		{
			this.keyboardLocked = locked;
			if (this.lockStateListener != null)
			{
				this.lockStateListener.onLockStateChanged(locked);
			}
		}
	}

	public boolean isInsertMode()
	{
		return this.insertMode;
	}

	public void setInsertMode(boolean insert)
	{
		this.insertMode = insert;
	}

	/**
	 * Type a single character at the current cursor position.
	 * When insert mode is OFF, overwrite characters under the cursor.
	 * When ON, shift data right.
	 */
	public void typeCharacter(char ucs4)
	{
		if (this.keyboardLocked)
		{
			return;
		}

		int address = this.screen.getCursorAddress();
		final int bufferSize = this.screen.getRows() * this.screen.getCols();

		// If the cursor is on a field attribute, use the next position
		final ExtendedAttribute cell = this.screen.getCell(address);
		if (cell.isFieldAttribute())
		{
			// A field attribute cell cannot hold data, so the character goes into the first cell
			// of the field that follows it.
			address = (address + 1) % bufferSize;
		}

		// Check if cursor position is in a protected field
		final int fa = this.screen.getFieldAttributeAt(address);
		if (DS3270Constants.faIsProtected(fa & 0xFF))
		{
			return;
		}

		// Convert UCS-4 to EBCDIC
		final int ebcdic = this.translator.unicodeToEbcdic(ucs4);
		// A negative result means the character has no EBCDIC mapping and it is dropped.
		if (ebcdic < 0)
		{
			return;
		}

		// Insert mode: shift characters right within field
		if (this.insertMode)
		{
			int pos = address;
			// Finds the last position of the field, the cell just before the next field attribute.
			// The pos == address test stops the scan after one full lap when there is no
			// attribute.
			while (true)
			{
				int nextPos = this.screen.incrementAddress(pos);
				if (this.screen.getCell(nextPos).isFieldAttribute())
				{
					break;
				}
				pos = nextPos;
				if (pos == address)
				{
					break;
				}
			}
			// Check if last char in field is null
			if (this.screen.getCell(pos).ec != 0)
			{
				return; // Field is full, cannot insert
			}
			// Shift characters right from cursor to end of field
			int from = pos;
			// Moves each cell one place right, from the last field position back to the cursor.
			// The cursor cell keeps its old value until it is overwritten below. Example: cells "A
			// B null" with the cursor on A end up as "new A B".
			while (from != address)
			{
				int prev = this.screen.decrementAddress(from);
				this.screen.getCell(from).ec = this.screen.getCell(prev).ec;
				this.screen.getCell(from).ucs4 = this.screen.getCell(prev).ucs4;
				from = prev;
			}
		}

		// Overwrite is default behavior (insertMode == false):
		// just place the character at the cursor position

		// Place the character
		final ExtendedAttribute ca = this.screen.getCell(address);
		ca.ec = (byte) ebcdic;
		ca.ucs4 = ucs4;

		// Set the MDT (modified data tag) on the field
		final int mdtAddr = this.screen.findFieldAttribute(address);
		if (mdtAddr >= 0)
		{
			final ExtendedAttribute fac = this.screen.getCell(mdtAddr);
			// Setting MDT is what makes sendAid include this field in the next read, since only
			// fields reporting modified are sent.
			fac.fa |= DS3270Constants.FA_MDT;
		}

		// Advance cursor -- skip field attribute cells
		int next = (address + 1) % bufferSize;
		int start = address;
		// Skips attribute cells so the cursor lands on a data position. The next != start test
		// stops the loop after one lap.
		while (this.screen.getCell(next).isFieldAttribute() && next != start)
		{
			next = (next + 1) % bufferSize;
		}
		this.screen.setCursorAddress(next);
		this.screen.markAllChanged();
	}

	/**
	 * Send an AID key.
	 * SSCP-LU sessions send the cursor line as plain text.
	 */
	public void sendAid(final int aid)
	{
		// Clear is accepted even while locked, so a locked keyboard can always clear the screen.
		// Every other AID is dropped.
		if (this.keyboardLocked && aid != DS3270Constants.AID_CLEAR)
		{
			return;
		}

		// Save the last AID
		this.lastAid = aid;

		// Lock keyboard until host responds
		setKeyboardLocked(true);

		// Handle Clear AID specially -- locally clear screen and graphics
		if (aid == DS3270Constants.AID_CLEAR)
		{
			// Clear empties the local screen before the AID goes out, and the keyboard stays
			// locked until unlocked again.
			this.screen.clear();
			this.screen.markAllChanged();
			// Clear graphics plane locally
			if (this.graphicsPlane != null)
			{
				this.graphicsPlane.clear();
			}
			// Send Clear to host via the standard path
			sendAidResponse(new byte[] {(byte) aid});
			return;
		}

		// SSCP-LU sessions: screen "data" is unstructured text, no
		// 3270 order parsing. Send raw text line to the host.
		if (this.fsm != null
				&& this.fsm.getConnectionState() != null
				&& this.fsm.getConnectionState().isSscp())
		{
			// Collect current line text (where cursor is)
			final int cols = this.screen.getCols();
			final int curAddr = this.screen.getCursorAddress();
			// Example with 80 columns and cursor 165: lineStart is 160 and lineEnd is 240.
			final int lineStart = (curAddr / cols) * cols;
			final int lineEnd = lineStart + cols;
			// Starting below lineStart means a blank line yields no bytes, because the copy loop
			// then never runs.
			int lastNb = lineStart - 1;
			for (int a = lineEnd - 1; a >= lineStart; a--)
			{
				int e = this.screen.getCell(a).ec & 0xFF;
				if (e != 0x00 && e != 0x40)
				{
					lastNb = a;
					break;
				}
			}
			final ByteArrayOutputStream sscpOut = new ByteArrayOutputStream();
			for (int a = lineStart; a <= lastNb; a++)
			{
				int e = this.screen.getCell(a).ec & 0xFF;
				// Trailing nulls and spaces are trimmed; nulls inside the text are sent as EBCDIC
				// spaces (0x40).
				sscpOut.write(e != 0x00 ? e : 0x40);
			}
			this.fsm.sendSscpLuData(sscpOut.toByteArray());

			// Advance cursor to next line
			int nextLine = ((curAddr / cols) + 1)
					% this.screen.getRows();
			this.screen.setCursorAddress(nextLine * cols);
			this.screen.markAllChanged();

			// SSCP-LU input does not wait for a host reply: unlock again.
			this.setKeyboardLocked(false);
			return;
		}

		// PA keys: a short read, the AID alone, without cursor address or
		// field data.
		if (aid == DS3270Constants.AID_PA1
				|| aid == DS3270Constants.AID_PA2
				|| aid == DS3270Constants.AID_PA3)
		{
			sendAidResponse(new byte[] {(byte) aid});
			return;
		}

		// Other AIDs: AID, cursor address and input data
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(aid);

		// Encode cursor address
		final byte[] addrBytes = DS3270Constants.encodeAddress(
				this.screen.getCursorAddress(),
				this.screen.getRows(),
				this.screen.getCols());
		// The cursor address always takes two bytes right after the AID.
		out.write(addrBytes[0] & 0xFF);
		out.write(addrBytes[1] & 0xFF);

		// If the screen is not formatted, send the cursor line text
		// up to the last non-blank character.
		if (!this.screen.isFormatted())
		{
			// Collect text from row start to last non-blank char
			final int cols = this.screen.getCols();
			final int cursorAddr = this.screen.getCursorAddress();
			final int rowStart = (cursorAddr / cols) * cols;
			final int rowEnd = rowStart + cols;
			// Same trimming as the SSCP-LU path: an empty row sends only the AID and cursor
			// address.
			int lastNonBlank = rowStart - 1;
			for (int addr = rowEnd - 1; addr >= rowStart; addr--)
			{
				final int ec = this.screen.getCell(addr).ec & 0xFF;
				if (ec != 0x00 && ec != 0x40) // not null or space
				{
					lastNonBlank = addr;
					break;
				}
			}
			if (lastNonBlank >= rowStart)
			{
				for (int addr = rowStart; addr <= lastNonBlank; addr++)
				{
					final int ec = this.screen.getCell(addr).ec & 0xFF;
					out.write(ec != 0x00 ? ec : 0x40);
				}
			}
		}
		else
		{
			// Send every modified field: SBA to the field start,
			// followed by its content without nulls.
			// The buffer is treated as circular, so a field may wrap
			// from the last position to position 0.
			final int bufSize = this.screen.getRows() *
					this.screen.getCols();
			// Each field attribute found starts one SBA plus data group. A field whose attribute
			// sits near the end of the buffer continues at position 0.
			for (int addr = 0; addr < bufSize; addr++)
			{
				final ExtendedAttribute cell = this.screen.getCell(addr);
				if (!cell.isFieldAttribute())
				{
					continue;
				}
				final int fa = cell.fa & 0xFF;
				if (!DS3270Constants.faIsModified(fa))
				{
					continue;
				}

				// Start address (after the field attribute)
				final int fieldStart = (addr + 1) % bufSize;

				// Build the SBA address for the field start
				final byte[] fieldAddr = DS3270Constants.encodeAddress(
						fieldStart,
						this.screen.getRows(),
						this.screen.getCols());

				out.write(DS3270Constants.ORDER_SBA);
				out.write(fieldAddr[0] & 0xFF);
				out.write(fieldAddr[1] & 0xFF);

				// Write the field's content up to the next field attribute:
				// nulls are not sent
				int pos = fieldStart;
				// Nulls are skipped, so the host receives the field's characters packed together
				// with no null positions. The fieldStart test caps the scan at one lap.
				while (!this.screen.getCell(pos).isFieldAttribute())
				{
					final int ec = this.screen.getCell(pos).ec & 0xFF;
					if (ec != 0x00)
					{
						out.write(ec);
					}
					pos = (pos + 1) % bufSize;
					if (pos == fieldStart)
					{
						break;
					}
				}
			}
		}

		sendAidResponse(out.toByteArray());
	}

	/**
	 * Send AID response data via the appropriate channel.
	 * Routes through SSCP-LU if connected, otherwise TN3270.
	 */
	private void sendAidResponse(final byte[] data)
	{
		// With no fsm the data is not sent anywhere.
		if (this.fsm != null
				&& this.fsm.getConnectionState() != null
				&& this.fsm.getConnectionState().isSscp())
		{
			this.fsm.sendSscpLuData(data);
		}
		else if (this.fsm != null)
		{
			this.fsm.send3270Data(data);
		}
	}

	/**
	 * Cursor up.
	 */
	public void cursorUp()
	{
		int addr = this.screen.getCursorAddress();
		addr -= this.screen.getCols();
		// Wraps from the top row to the bottom one. Example on 24x80: address 5 becomes 5 - 80 +
		// 1920 = 1845, which is column 5 of the last row.
		if (addr < 0)
		{
			addr += this.screen.getRows() * this.screen.getCols();
		}
		this.screen.setCursorAddress(addr);
	}

	/**
	 * Cursor down.
	 */
	public void cursorDown()
	{
		int addr = this.screen.getCursorAddress();
		addr += this.screen.getCols();
		// Wraps from the bottom row to the top one, at the same column.
		if (addr >= this.screen.getRows() * this.screen.getCols())
		{
			addr -= this.screen.getRows() * this.screen.getCols();
		}
		this.screen.setCursorAddress(addr);
	}

	/**
	 * Cursor left.
	 */
	public void cursorLeft()
	{
		int addr = this.screen.getCursorAddress();
		addr = this.screen.decrementAddress(addr);
		this.screen.setCursorAddress(addr);
	}

	/**
	 * Cursor right.
	 */
	public void cursorRight()
	{
		int addr = this.screen.getCursorAddress();
		addr = this.screen.incrementAddress(addr);
		this.screen.setCursorAddress(addr);
	}

	/**
	 * Cursor home -- move to first unprotected field.
	 */
	public void cursorHome()
	{
		if (this.screen.isFormatted())
		{
			final int nextUnprot = this.screen.findNextUnprotected(0);
			this.screen.setCursorAddress(nextUnprot);
		}
		else
		{
			this.screen.setCursorAddress(0);
		}
	}

	/**
	 * Tab -- move to the next unprotected field.
	 */
	public void tab()
	{
		final int from = this.screen.getCursorAddress();
		final int nextUnprot = this.screen.findNextUnprotected(from);
		this.screen.setCursorAddress(nextUnprot);
	}

	public int getLastAid()
	{
		return this.lastAid;
	}

	public void setLastAid(final int aid)
	{
		this.lastAid = aid;
	}

	/**
	 * Set the cursor address.
	 */
	public void setCursorAddress(final int address)
	{
		this.screen.setCursorAddress(address);
	}

	/**
	 * Back tab -- move to the previous unprotected field.
	 */
	public void backTab()
	{
		int addr = this.screen.getCursorAddress();

		// Step backwards one from current position
		addr = this.screen.decrementAddress(addr);
		final int start = addr;

		do
		{
			// Move backwards one position from current position
			addr = this.screen.decrementAddress(addr);
			ExtendedAttribute cell = this.screen.getCell(addr);

			// Found field attribute
			if (cell.isFieldAttribute())
			{
				int fa = cell.fa & 0xFF;
				if (!DS3270Constants.faIsProtected(fa))
				{
					// Set cursor after the unprotected field attribute
					int dest = this.screen.incrementAddress(addr);
					this.screen.setCursorAddress(dest);
					return;
				}
			}
		} while (addr != start);
	}

	/**
	 * Erase from cursor to end of field.
	 */
	public void eraseEof()
	{
		if (!this.screen.isFormatted())
		{
			// When unformatted, erase to end of screen
			final int addr = this.screen.getCursorAddress();
			final int bufSize = this.screen.getRows() * this.screen.getCols();
			// Unformatted erase stops at the last buffer position and does not wrap to 0.
			for (int a = addr; a < bufSize; a++)
			{
				final ExtendedAttribute cell = this.screen.getCell(a);
				cell.ec = 0;
				cell.ucs4 = 0;
			}
			this.screen.markAllChanged();
			return;
		}

		final int cursorAddr = this.screen.getCursorAddress();
		final int bufSize = this.screen.getRows() * this.screen.getCols();

		// Check if in protected field
		final int fa = this.screen.getFieldAttributeAt(cursorAddr);
		if (DS3270Constants.faIsProtected(fa & 0xFF))
		{
			return;
		}

		// Erase from cursor to end of field
		int addr = cursorAddr;
		// The erase always ends at a field attribute, wrapping past the buffer end when the field
		// does.
		while (true)
		{
			ExtendedAttribute cell = this.screen.getCell(addr);
			if (cell.isFieldAttribute())
			{
				break;
			}
			cell.ec = 0;
			cell.ucs4 = 0;
			addr = this.screen.incrementAddress(addr);
		}

		// Set MDT on the field attribute
		final int mdtAddr = this.screen.findFieldAttribute(
				this.screen.getCursorAddress());
		if (mdtAddr >= 0)
		{
			ExtendedAttribute cell = this.screen.getCell(mdtAddr);
			cell.fa |= DS3270Constants.FA_MDT;
		}
		this.screen.markAllChanged();
	}

	/**
	 * Delete character at cursor, shifting remaining characters left.
	 */
	public void deleteChar()
	{
		if (!this.screen.isFormatted())
		{
			return;
		}

		final int address = this.screen.getCursorAddress();
		final int fa = this.screen.getFieldAttributeAt(address);
		// The cursor cell is also refused when it holds a field attribute, since shifting would
		// overwrite that attribute.
		if (DS3270Constants.faIsProtected(fa & 0xFF) || this.screen.getCell(address).isFieldAttribute())
		{
			return;
		}

		// Shift characters left from cursor to end of field
		int pos = address;
		// Example: field "A B C" with the cursor on A becomes "B C null". The last field position
		// is cleared after the loop.
		while (true)
		{
			final int nextPos = this.screen.incrementAddress(pos);
			final ExtendedAttribute nextCell = this.screen.getCell(nextPos);
			if (nextCell.isFieldAttribute())
			{
				break;
			}
			// Copy next cell to current
			ExtendedAttribute cell = this.screen.getCell(pos);
			cell.ec = nextCell.ec;
			cell.ucs4 = nextCell.ucs4;
			pos = nextPos;
		}
		// Clear the last position
		ExtendedAttribute lastCell = this.screen.getCell(pos);
		lastCell.ec = 0;
		lastCell.ucs4 = 0;

		// Set MDT
		final int mdtAddr = this.screen.findFieldAttribute(address);
		if (mdtAddr >= 0)
		{
			ExtendedAttribute faCell = this.screen.getCell(mdtAddr);
			faCell.fa |= DS3270Constants.FA_MDT;
		}
		this.screen.markAllChanged();
	}

	/**
	 * Backspace: move cursor left then delete.
	 */
	public void backspace()
	{
		// At address 0 nothing happens, rather than wrapping to the end of the buffer.
		if (this.screen.getCursorAddress() == 0)
		{
			return;
		}
		this.cursorLeft();
		this.deleteChar();
	}

	/**
	 * Erase all unprotected fields.
	 */
	public void eraseInput()
	{
		if (this.keyboardLocked)
		{
			return;
		}
		this.screen.eraseAllUnprotected();
		this.screen.markAllChanged();
	}

	/**
	 * Newline: move cursor to first unprotected field on next line.
	 */
	public void newline()
	{
		if (this.keyboardLocked)
		{
			return;
		}

		final int addr = this.screen.getCursorAddress();
		final int cols = this.screen.getCols();
		final int rows = this.screen.getRows();
		final int cursorRow = addr / cols;
		final int nextRow = (cursorRow + 1) % rows;
		int newAddr = nextRow * cols;

		if (this.screen.isFormatted())
		{
			// Find the next unprotected field starting from that position
			newAddr = this.screen.findNextUnprotected(newAddr == 0 ? (rows * cols - 1) : newAddr - 1);
		}
		this.screen.setCursorAddress(newAddr);
		this.screen.markAllChanged();
	}

	/**
	 * DUP key: enter the DUP character in the current unprotected field.
	 */
	public void dup()
	{
		if (this.keyboardLocked)
		{
			return;
		}

		final int address = this.screen.getCursorAddress();
		if (DS3270Constants.faIsProtected(
				this.screen.getFieldAttributeAt(address) & 0xFF))
		{
			return;
		}

		// DUP is represented by EBCDIC 0x1C (shown as *)
		ExtendedAttribute cell = this.screen.getCell(address);
		cell.ec = 0x1C;
		cell.ucs4 = '*';

		final int mdtAddr = this.screen.findFieldAttribute(address);
		if (mdtAddr >= 0)
		{
			ExtendedAttribute faCell = this.screen.getCell(mdtAddr);
			faCell.fa |= DS3270Constants.FA_MDT;
		}

		// Move to next unprotected field
		this.tab();
	}

	/**
	 * FieldMark key: enter the FM character (field mark).
	 */
	public void fieldMark()
	{
		if (this.keyboardLocked)
		{
			return;
		}

		final int address = this.screen.getCursorAddress();
		if (DS3270Constants.faIsProtected(
				this.screen.getFieldAttributeAt(address) & 0xFF))
		{
			return;
		}

		// Field Mark is represented by EBCDIC 0x1E
		ExtendedAttribute cell = this.screen.getCell(address);
		cell.ec = 0x1E;
		cell.ucs4 = ';';

		final int mdtAddr = this.screen.findFieldAttribute(address);
		if (mdtAddr >= 0)
		{
			ExtendedAttribute faCell = this.screen.getCell(mdtAddr);
			faCell.fa |= DS3270Constants.FA_MDT;
		}

		// Move to next position
		final int bufSize = this.screen.getRows() * this.screen.getCols();
		int nextPos = (address + 1) % bufSize;
		while (this.screen.getCell(nextPos).isFieldAttribute())
		{
			nextPos = (nextPos + 1) % bufSize;
		}
		this.screen.setCursorAddress(nextPos);
		this.screen.markAllChanged();
	}

	/**
	 * Send an ATTN (Attention) interrupt to the host as a Telnet
	 * IAC IP sequence, without sending any 3270 data.
	 */
	public void attn()
	{
		if (this.fsm != null
				&& this.fsm.getConnectionState() != null
				&& this.fsm.getConnectionState().isConnected())
		{
			// IAC (0xFF) + IP (0xF4)
			this.fsm.sendRecord(new byte[] {(byte) 0xFF, (byte) 0xF4});
		}
	}

	/**
	 * SysReq key: reset keyboard state.
	 */
	public void sysReq()
	{
		// No SysReq sequence is sent to the host; only the keyboard
		// state is reset.
		this.reset();
	}

	/**
	 * Reset the keyboard state.
	 */
	public void reset()
	{
		// Only keyboard lock and insert mode are reset here.
		this.setKeyboardLocked(false);
		this.insertMode = false;
	}

	/**
	 * Send an AID key for FT without keyboard lock.
	 * Temporarily unlocks the keyboard, sends the AID through the
	 * normal sendAid path (building content and cursor address),
	 * then restores the locked state.
	 */
	public void sendAidForFT(final int aid)
	{
		final boolean wasLocked = this.keyboardLocked;
		// The field is cleared directly instead of through setKeyboardLocked so the listener is
		// not told about a brief unlock. The sendAid guard then passes, and the final call
		// restores the earlier state, firing the listener only if sendAid left it different.
		this.keyboardLocked = false;
		this.sendAid(aid);
		this.setKeyboardLocked(wasLocked);
	}

	/**
	 * Emulate typing a string of text at the cursor position.
	 * Processes each character; a newline character triggers Enter
	 * and ends the input.
	 *
	 * @param text The text to type (may end with newline to auto-Enter)
	 */
	public void emulateInput(final String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);

			// Newline triggers Enter
			if (c == '\n')
			{
				this.sendAid(DS3270Constants.AID_ENTER);
				return;
			}

			// Characters are lost while the keyboard is locked, in a protected field, or when they
			// have no EBCDIC mapping.
			this.typeCharacter(c);
		}
	}

	/**
	 * Prepare the keyboard input area:
	 * - unformatted: fill entire screen with nulls, cursor at 0
	 * - formatted: move to the start of the current (or next) unprotected
	 *   field and fill it with nulls up to the next field attribute
	 *
	 * @return Number of positions cleared, -1 if the keyboard is locked,
	 *         or -3 if no unprotected field was found.
	 */
	public int kybdPrime()
	{
		if (this.keyboardLocked)
		{
			return -1;
		}

		if (!this.screen.isFormatted())
		{
			// Unformatted: fill entire screen with nulls
			final int bufSize = this.screen.getRows() * this.screen.getCols();
			this.screen.setCursorAddress(0);
			for (int i = 0; i < bufSize; i++)
			{
				ExtendedAttribute cell = this.screen.getCell(i);
				cell.ec = 0;
				cell.ucs4 = 0;
			}
			this.screen.markAllChanged();
			// Every buffer position counts as cleared in unformatted mode.
			return bufSize;
		}

		// Formatted: if on protected field, advance to next unprotected
		int cur = this.screen.getCursorAddress();
		int fa = this.screen.getFieldAttributeAt(cur) & 0xFF;

		if (DS3270Constants.faIsProtected(fa))
		{
			// Advance to next unprotected field
			cur = this.screen.findNextUnprotected(cur);
			fa = this.screen.getFieldAttributeAt(cur) & 0xFF;

			// If found field is protected -> no input field available
			if (DS3270Constants.faIsProtected(fa))
			{
				return -3;
			}
		}

		// In unprotected field -- fill to next field attribute with nulls
		final int faAddr = this.screen.findFieldAttribute(cur);

		// Move to first position after that field attribute
		cur = this.screen.incrementAddress(faAddr);
		this.screen.setCursorAddress(cur);

		// Fill with nulls until next field attribute
		ExtendedAttribute cell;
		int nulls = 0;
		int start = cur;
		while (true)
		{
			cell = this.screen.getCell(cur);
			if (cell.isFieldAttribute())
			{
				break;
			}
			cell.ec = 0;
			cell.ucs4 = 0;
			nulls++;
			cur = this.screen.incrementAddress(cur);
			// Stops after one lap when the field has no closing attribute.
			if (cur == start)
			{
				break; // Wrapped around
			}
		}

		// Set MDT on the field attribute before
		if (faAddr >= 0)
		{
			cell = this.screen.getCell(faAddr);
			cell.fa |= DS3270Constants.FA_MDT;
		}

		this.screen.markAllChanged();
		return nulls;
	}

	/**
	 * Send structured field data as a 3270 data record to the host.
	 */
	public void sendStructuredFieldData(final byte[] structuredFieldData)
	{
		this.fsm.send3270Data(structuredFieldData);
	}

	/**
	 * Get the TelnetFSM instance for direct access.
	 *
	 * @return The TelnetFSM instance.
	 */
	public TelnetFSM getTelnetFSM()
	{
		return this.fsm;
	}
}

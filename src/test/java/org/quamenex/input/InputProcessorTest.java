/*
 * Exercises InputProcessor on the form that FORM puts on screen, with a Peer host connected so
 * that AID keys produce records host.read() can check. The terminal runs its handed-over work on
 * the calling thread, so every call below has finished its screen changes when it returns. The
 * tests cover editing keys, the bytes of inbound reads, and cursor moves across the two input
 * fields at 11-19 and 91-99.
 */
package org.quamenex.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quamenex.Peer;
import org.quamenex.Terminal;
import org.quamenex.screen.ScreenBuffer;

class InputProcessorTest
{
	/**
	 * Erase/Write: protected "TITLE" at 0, unprotected fields at 11-19 and
	 * 91-99, protected from 20 and from 100 on, cursor at 11.
	 */
	static final byte[] FORM = {(byte) 0xF5, 0x03, 0x1D, 0x60, (byte) 0xE3, (byte) 0xC9, (byte) 0xE3, (byte) 0xD3, (byte) 0xC5,
		0x11, 0x40, 0x4A, 0x1D, 0x40, 0x13, 0x11, 0x40, (byte) 0xD4, 0x1D, 0x60,
		0x11, (byte) 0xC1, 0x5A, 0x1D, 0x40, 0x11, (byte) 0xC1, 0x64, 0x1D, 0x60};

	/**
	 * Runnable::run executes each task at once on the caller's thread.
	 */
	final Terminal t = new Terminal(Runnable::run);
	final ScreenBuffer screen = this.t.screen;
	final InputProcessor input = this.t.input;
	Peer host;

	@BeforeEach
	void connect() throws Exception
	{
		this.host = new Peer(this.t, 0x00);
		// The form is applied directly through the processor rather than sent over the socket; the
		// Peer only supplies a connection for outbound records.
		this.t.processor.receive(0x00, FORM);
	}

	@AfterEach
	void close() throws Exception
	{
		this.host.close();
	}

	@Test
	void typingAndEditingKeys()
	{
		this.input.emulateInput("ABC");
		assertEquals("ABC......", Peer.text(this.screen, 11, 9));
		// Three characters typed from 11 leave the cursor at 14.
		assertEquals(14, this.screen.getCursorAddress());
		// Masking with 0xC1 checks the attribute's 0xC0 bits and its MDT bit 0x01 together.
		assertEquals(0xC1, this.screen.getCell(10).fa & 0xC1, "MDT set");
		this.input.setCursorAddress(11);
		this.input.typeCharacter('X');
		this.input.setInsertMode(true);
		// X has overwritten A, so in insert mode Y goes to 12 and shifts BC to the right.
		this.input.typeCharacter('Y');
		assertEquals("XYBC.....", Peer.text(this.screen, 11, 9));
		this.input.setCursorAddress(3);
		this.input.typeCharacter('Z');
		assertEquals("TITLE", Peer.text(this.screen, 1, 5), "protected field refused");
		this.input.setCursorAddress(12);
		// Deleting at 12 removes Y and closes the gap; the cursor stays at 12, so the next
		// backspace removes X at 11.
		this.input.deleteChar();
		assertEquals("XBC......", Peer.text(this.screen, 11, 9));
		this.input.backspace();
		assertEquals("BC.......", Peer.text(this.screen, 11, 9));
		// From 11 the previous cell is the attribute at 10, so both the text and the cursor stay
		// put.
		this.input.backspace();
		assertEquals("BC.......", Peer.text(this.screen, 11, 9), "nothing deleted into the field attribute");
		this.input.setCursorAddress(12);
		// Clears from 12 to the field's end at 19, keeping B.
		this.input.eraseEof();
		assertEquals("B........", Peer.text(this.screen, 11, 9));
		this.input.setCursorAddress(91);
		// The only unprotected fields start at 11 and 91, so after the DUP at 91 the cursor wraps
		// to 11.
		this.input.dup();
		assertEquals(0x1C, this.screen.getCell(91).ec);
		assertEquals(11, this.screen.getCursorAddress(), "DUP tabs to the next field");
		this.input.setCursorAddress(92);
		this.input.fieldMark();
		assertEquals(0x1E, this.screen.getCell(92).ec);
		// Clears both input fields, including the DUP and FIELD MARK codes, and puts the cursor at
		// the first input position.
		this.input.eraseInput();
		assertEquals("........." + "........", Peer.text(this.screen, 11, 9) + Peer.text(this.screen, 91, 8));
		assertEquals(0, this.screen.getCell(90).fa & 0x01, "MDT reset");
		assertEquals(11, this.screen.getCursorAddress());
		this.input.setInsertMode(false);
		this.input.emulateInput("Q");
		this.input.setCursorAddress(5);
		// From 5, outside any input field, kybdPrime moves to the field at 11, clears the Q typed
		// there and returns the field's length, 19-11+1=9.
		assertEquals(9, this.input.kybdPrime());
		assertEquals(11, this.screen.getCursorAddress());
		assertEquals(".........", Peer.text(this.screen, 11, 9));
		this.input.setKeyboardLocked(true);
		// The same call returns -1 while the keyboard is locked.
		assertEquals(-1, this.input.kybdPrime());
	}

	@Test
	void aidKeysSend() throws Exception
	{
		this.input.emulateInput("A");
		// Skipping 12 leaves a null between A and B.
		this.input.cursorRight();
		this.input.emulateInput("B");
		this.input.sendAid(0x7D);
		// Read Modified: AID 0x7D, cursor 14 as 0x40 0x4E, SBA to 11, then AB with the null
		// dropped; the field at 91 is unmodified and left out.
		assertArrayEquals(new byte[] {0x7D, 0x40, 0x4E, 0x11, 0x40, 0x4B, (byte) 0xC1, (byte) 0xC2}, this.host.read(),
				"nulls not sent");
		assertTrue(this.input.isKeyboardLocked());
		this.input.reset();
		// Starts as true, so the later assertion shows that the listener was told false.
		final boolean[] shownLocked = {true};
		this.input.setLockStateListener(locked -> shownLocked[0] = locked);
		this.input.sendAidForFT(0x6C);
		assertArrayEquals(new byte[] {0x6C}, this.host.read(), "PA1: short read, the AID alone");
		assertFalse(shownLocked[0] || this.input.isKeyboardLocked(), "shown unlocked, as it is");
		// A lit pixel lets the test see that CLEAR wipes graphics as well as text.
		this.t.graphics.setPixel(1, 1, 0xFFFFFF);
		this.input.sendAid(0x6D);
		assertArrayEquals(new byte[] {0x6D}, this.host.read());
		assertFalse(this.screen.isFormatted());
		assertFalse(this.t.graphics.hasContent());
		this.input.reset();
		// After the CLEAR the screen is unformatted, so typing from 80 fills cells 80 and 81.
		this.input.setCursorAddress(80);
		this.input.emulateInput("HI\n");
		// 0xC1 0xD2 codes address 82, the cursor after HI, followed by the row's text.
		assertArrayEquals(new byte[] {0x7D, (byte) 0xC1, (byte) 0xD2, (byte) 0xC8, (byte) 0xC9}, this.host.read(),
				"unformatted: the cursor line");
		// ATTN goes out as Telnet IAC IP, which Peer.read returns as it is.
		this.input.attn();
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF4}, this.host.read());
	}

	@Test
	void cursorMovement()
	{
		this.input.setCursorAddress(0);
		// Moving left from 0 wraps to the last cell, 1919.
		this.input.cursorLeft();
		assertEquals(1919, this.screen.getCursorAddress());
		this.input.cursorRight();
		// Back at 0, Up wraps to the same column on the last row, 1920-80=1840.
		this.input.cursorUp();
		assertEquals(1840, this.screen.getCursorAddress());
		this.input.cursorDown();
		assertEquals(0, this.screen.getCursorAddress());
		// Home goes to the first input position, just after the attribute at 10.
		this.input.cursorHome();
		assertEquals(11, this.screen.getCursorAddress());
		this.input.tab();
		assertEquals(91, this.screen.getCursorAddress());
		this.input.tab();
		assertEquals(11, this.screen.getCursorAddress(), "Tab wraps");
		this.input.backTab();
		assertEquals(91, this.screen.getCursorAddress());
		this.input.setCursorAddress(15);
		this.input.backTab();
		assertEquals(11, this.screen.getCursorAddress(), "BackTab to the start of the field");
		// The next row starts at 80, which is protected, so the cursor goes on to the first input
		// position after it, 91.
		this.input.newline();
		assertEquals(91, this.screen.getCursorAddress());
	}
}

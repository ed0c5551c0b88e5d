/*
 * Checks the protocol layer: buffer address coding, the TN3270E exchange with a Peer, and the
 * effect of write commands, orders and SSCP-LU text. Records fed straight to processor.receive
 * need no connection, so only the negotiation test opens one.
 */
package org.quamenex.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.quamenex.Peer;
import org.quamenex.Terminal;

class ProtocolTest
{
	final Terminal t = new Terminal(Runnable::run);

	@Test
	void addressEncoding()
	{
		// 1919 = 29*64+63; on a 24x80 screen each 6-bit half is sent as a coded character, here
		// 0x5D and 0x7F.
		assertArrayEquals(new byte[] {0x5D, 0x7F}, DS3270Constants.encodeAddress(1919, 24, 80));
		assertEquals(1919, DS3270Constants.decodeAddress(0x5D, 0x7F));
		// A 62x160 screen has 9920 cells, more than 12-bit coding can reach, so 5000 goes as plain
		// 14-bit binary, 0x1388.
		assertArrayEquals(new byte[] {0x13, (byte) 0x88}, DS3270Constants.encodeAddress(5000, 62, 160));
		assertEquals(5000, DS3270Constants.decodeAddress(0x13, 0x88));
	}

	@Test
	void tn3270eNegotiation() throws Exception
	{
		try (Peer host = new Peer(this.t, 0x07))
		{
			final ByteArrayOutputStream expected = new ByteArrayOutputStream();
			// The terminal's side of the exchange: WILL TN3270E, a device-type request naming
			// IBM-3278-2-E, then a functions request listing no functions.
			expected.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x28, (byte) 0xFF, (byte) 0xFA, 0x28, 0x02, 0x07});
			expected.writeBytes("IBM-3278-2-E".getBytes(StandardCharsets.US_ASCII));
			expected.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF0, (byte) 0xFF, (byte) 0xFA, 0x28, 0x03, 0x07, (byte) 0xFF, (byte) 0xF0});
			assertArrayEquals(expected.toByteArray(), host.negotiation.toByteArray());
			// The Peer's first record had data type 0x07, so the session starts in SSCP-LU mode.
			assertTrue(this.t.fsm.getConnectionState().isSscp());
			this.t.fsm.send3270Data(new byte[] {0x7D, (byte) 0xFF});
			assertArrayEquals(new byte[] {0x7D, (byte) 0xFF}, host.read(), "IAC doubled and undone");
		}
		// Closing the Peer's socket has to end the connection on the terminal's side as well.
		Peer.await(() -> !this.t.fsm.getConnectionState().isConnected());
	}

	@Test
	void writeCommandsOrdersAndWcc()
	{
		this.t.input.setKeyboardLocked(true);
		this.t.input.setLastAid(0x7D);
		// EW, WCC restore: SF protected "A", SBA 10, SFE unprotected, IC, RA to 14 of 'B', SA, "C"
		this.t.processor.receive(0x00, new byte[] {0x05, 0x02, 0x1D, 0x20, (byte) 0xC1, 0x11, 0x40, 0x4A,
			0x29, 0x02, 0x41, (byte) 0xF1, (byte) 0xC0, 0x00, 0x13, 0x3C, 0x40, 0x4E, (byte) 0xC2, 0x28, 0x42, (byte) 0xF2, (byte) 0xC3});
		// RA from 11 to 14 fills 11-13 with B, and C lands at 14; the SFE attribute sits at 10,
		// and IC leaves the cursor at 11.
		assertEquals(".A.........BBBC", Peer.text(this.t.screen, 0, 15));
		assertTrue(this.t.screen.getCell(10).isFieldAttribute());
		assertEquals(11, this.t.screen.getCursorAddress());
		assertFalse(this.t.input.isKeyboardLocked());
		// The restore in the WCC also sets the last AID to 0x60.
		assertEquals(0x60, this.t.input.getLastAid());
		this.t.screen.getCell(10).fa |= DS3270Constants.FA_MDT;
		this.t.input.setKeyboardLocked(true);
		// W, WCC reset MDT, no restore: "D" at the cursor, PT ends the write
		this.t.processor.receive(0x00, new byte[] {(byte) 0xF1, 0x01, (byte) 0xC4, 0x05, (byte) 0xC5});
		// D replaces the B at 11, and E after PT is never written, so 15 stays null.
		assertEquals("DBBC.", Peer.text(this.t.screen, 11, 5));
		assertFalse(DS3270Constants.faIsModified(this.t.screen.getCell(10).fa));
		// Without the restore bit in its WCC, this Write leaves the keyboard locked.
		assertTrue(this.t.input.isKeyboardLocked());
		// EAU
		this.t.processor.receive(0x00, new byte[] {0x6F});
		// EAU keeps the protected A but clears the unprotected field from 11.
		assertEquals("A.....", Peer.text(this.t.screen, 1, 1) + Peer.text(this.t.screen, 11, 5));
		assertFalse(this.t.input.isKeyboardLocked());
	}

	@Test
	void sscpLuText()
	{
		this.t.input.setKeyboardLocked(true);
		this.t.screen.setCursorAddress(78);
		this.t.processor.receive(0x07, new byte[] {(byte) 0xC8, (byte) 0xC9, 0x15, (byte) 0xD6});
		assertEquals("HIO", Peer.text(this.t.screen, 78, 2) + Peer.text(this.t.screen, 160, 1));
		assertEquals(161, this.t.screen.getCursorAddress());
		assertFalse(this.t.input.isKeyboardLocked());
	}
}

/*
 * Runs whole sessions against HostStandIn, which is started as a separate JVM on a free loopback
 * port and uses the temporary directory as its host file directory, so tests can read what uploads
 * wrote there. Each test logs on through the SSCP prompt with logon(), then types into the
 * application screen or runs IND$FILE transfers through transfer(), and waits with Peer.await
 * until the host's answer reaches the screen. Host records are handled under the UI lock, and
 * every terminal call the test makes takes the same lock, so the two never interleave.
 */
package org.quamenex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quamenex.ft.FTConfig;

/**
 * Sessions with the host stand-in in stubs/, as the program joins the
 * terminal's classes.
 */
class SessionTest
{
	/** The stand-in's command input field. */
	static final int COMMAND = 2 * 80 + 14;

	/**
	 * Given to the host process as its file directory, so an upload lands here under its host file
	 * name.
	 */
	@TempDir
	static Path dir;
	static Process host;
	/** Held while the host's records are handled, as the window's event thread does. */
	static final Object UI = new Object();
	static int port;

	@BeforeAll
	static void startHost() throws Exception
	{
		// Port 0 lets the host bind any free port; the single-file source launch finds stubs/
		// relative to the working directory.
		host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/HostStandIn.java", "0", dir.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final String line = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
		// The host's first output line ends with a colon and the port it bound, so the port is
		// parsed from after the last colon.
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
	}

	@AfterAll
	static void stopHost()
	{
		host.destroy();
	}

	static Terminal logon() throws Exception
	{
		// Each runnable the terminal hands over runs while holding UI, which keeps record handling
		// on the connection's thread from overlapping the test's own calls.
		final Terminal t = new Terminal(r ->
		{
			synchronized (UI)
			{
				r.run();
			}
		});
		t.fsm.connect("127.0.0.1", port);
		// The SSCP banner is two lines, each ending in a newline, so once both are shown the
		// cursor rests at 160, the start of the third row.
		Peer.await(() -> t.screen.getCursorAddress() == 160);
		synchronized (UI)
		{
			t.input.emulateInput("logon\n");
		}
		// LOGON makes the host Erase/Write its formatted application screen, with the insert
		// cursor in the command field.
		Peer.await(() -> t.screen.isFormatted() && t.screen.getCursorAddress() == COMMAND);
		return t;
	}

	static String screen(Terminal t)
	{
		// All 24 rows of 80 cells.
		return Peer.text(t.screen, 0, 1920);
	}

	@Test
	void logonAndEnterAField() throws Exception
	{
		final Terminal t = logon();
		synchronized (UI)
		{
			// Enter locks the keyboard at once, before the host has answered.
			t.input.emulateInput("HELLO\n");
			assertTrue(t.input.isKeyboardLocked());
		}
		// The cursor at 174+5=179 is row 3, column 20; the command field starting at 174 is row 3,
		// column 15.
		Peer.await(() -> screen(t).contains("ENTER CURSOR 03,20 FIELD 03,15 'HELLO'"));
		assertFalse(t.input.isKeyboardLocked(), "unlocked by the host's Write");
	}

	/**
	 * Run a transfer and wait for the host's closing screen.
	 */
	static String transfer(Terminal t, FTConfig config, String hostFile, File local, boolean receive) throws Exception
	{
		config.setHostFile(hostFile);
		config.setReceive(receive);
		synchronized (UI)
		{
			t.fileTransfer.start(config, local);
		}
		// A result alone is not enough, because the host redraws the screen after its closing
		// message; that Erase/Write empties the command field that held IND$FILE, and waiting for
		// it keeps the next transfer from starting before the redraw.
		Peer.await(() -> t.fileTransfer.getResult() != null && !Peer.text(t.screen, COMMAND, 8).equals("IND$FILE"));
		return t.fileTransfer.getResult();
	}

	@Test
	void textSentAndReceivedBackIsEqual() throws Exception
	{
		final Terminal t = logon();
		final File sent = dir.resolve("sent.txt").toFile();
		final File back = dir.resolve("back.txt").toFile();
		Files.writeString(sent.toPath(), "first line\nsecond line\n\nlast\n");
		for (boolean remap : new boolean[] {true, false})
		{
			final FTConfig config = new FTConfig();
			config.setRemapFlag(remap);
			assertEquals("Transfer complete", transfer(t, config, "TEXT", sent, false));
			// Both remap settings leave CRLF line ends in the host file, and the download turns
			// them back into the local LF text.
			assertEquals("first line\r\nsecond line\r\n\r\nlast\r\n", Files.readString(dir.resolve("TEXT")));
			assertEquals("Transfer complete", transfer(t, config, "TEXT", back, true));
			assertEquals(Files.readString(sent.toPath()), Files.readString(back.toPath()));
		}
		final FTConfig append = new FTConfig();
		// With append set, the second upload is added to the host file, so the later download
		// holds the text twice.
		append.setAppend(true);
		transfer(t, append, "TEXT", sent, false);
		transfer(t, new FTConfig(), "TEXT", back, true);
		assertEquals(Files.readString(sent.toPath()).repeat(2), Files.readString(back.toPath()));
		Files.writeString(sent.toPath(), "caf\u00e9\n");
		transfer(t, new FTConfig(), "CAFE", sent, false);
		transfer(t, new FTConfig(), "CAFE", back, true);
		assertEquals("caf\u00e9\n", Files.readString(back.toPath()), "UTF-8, as downloads write it");
	}

	@Test
	void binarySentAndReceivedBackIsEqual() throws Exception
	{
		final Terminal t = logon();
		final byte[] data = new byte[20000];
		// A fixed seed gives the same data on every run; 20000 bytes take ten 2048-byte inserts on
		// download, the last carrying 1568 bytes.
		new Random(1).nextBytes(data);
		final File sent = dir.resolve("sent.bin").toFile();
		final File back = dir.resolve("back.bin").toFile();
		Files.write(sent.toPath(), data);
		final FTConfig config = new FTConfig();
		config.setAscii(false);
		assertEquals("Transfer complete", transfer(t, config, "BIN", sent, false));
		assertEquals("Transfer complete", transfer(t, config, "BIN", back, true));
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
		// The host shows its result after LAST INPUT on the redrawn screen.
		assertTrue(screen(t).contains("TRANS03 File transfer complete"));
	}

	@Test
	void failedAndCancelledTransfersEndAborted() throws Exception
	{
		final Terminal t = logon();
		final File local = dir.resolve("local").toFile();
		assertEquals("Transfer aborted: TRANS34 Error: host file MISSING not found",
				transfer(t, new FTConfig(), "MISSING", local, true));
		// The directory NO does not exist, so the host's write fails only after it has taken all
		// the data, and its message names just FILE.
		assertEquals("Transfer aborted: TRANS35 Error: host file FILE cannot be written",
				transfer(t, new FTConfig(), "NO/FILE", local, false), "error after the data's close");
		// At 2048 bytes per insert this needs about 1954 inserts, so the download cannot end
		// before the cancel.
		Files.write(dir.resolve("LARGE"), new byte[4_000_000]);
		final FTConfig config = new FTConfig();
		config.setHostFile("LARGE");
		config.setReceive(true);
		synchronized (UI)
		{
			// Start and cancel share one hold of UI, so no host record is handled between them.
			t.fileTransfer.start(config, local);
			t.fileTransfer.cancel();
		}
		Peer.await(() -> t.fileTransfer.getResult() != null);
		assertEquals("Transfer aborted: TRANS13 File transfer aborted by the terminal", t.fileTransfer.getResult());
	}
}

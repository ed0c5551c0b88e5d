package org.quamenex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.quamenex.screen.ScreenBuffer;

/**
 * A loopback TN3270E host for tests: negotiates with the terminal, then
 * sends records and reads what the terminal sends.
 */
public class Peer implements AutoCloseable
{
	/** What the terminal answered during the negotiation. */
	public final ByteArrayOutputStream negotiation = new ByteArrayOutputStream();
	private final Socket socket;
	private final InputStream in;

	/**
	 * Connect the terminal, negotiate TN3270E and send it a first record of
	 * the given data type (0x00 3270-DATA, 0x07 SSCP-LU-DATA).
	 */
	public Peer(Terminal terminal, int dataType) throws IOException
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			terminal.fsm.connect("127.0.0.1", server.getLocalPort());
			this.socket = server.accept();
		}
		this.socket.setSoTimeout(5000);
		this.in = this.socket.getInputStream();
		write(0xFF, 0xFD, 0x28);
		this.negotiation.write(this.in.readNBytes(3));
		write(0xFF, 0xFA, 0x28, 0x08, 0x02, 0xFF, 0xF0);
		readToSe();
		write(0xFF, 0xFA, 0x28, 0x02, 0x04);
		this.socket.getOutputStream().write("IBM-3278-2-E\u0001LU0001".getBytes(StandardCharsets.US_ASCII));
		write(0xFF, 0xF0);
		readToSe();
		write(0xFF, 0xFA, 0x28, 0x03, 0x04, 0xFF, 0xF0);
		write(dataType, 0, 0, 0, 0, 0xF1, 0x02, 0xFF, 0xEF);
		await(() -> terminal.fsm.getConnectionState().isConnected());
	}

	private void readToSe() throws IOException
	{
		int last = 0;
		for (int b = this.in.read(); !(last == 0xFF && b == 0xF0); b = this.in.read())
		{
			this.negotiation.write(b);
			last = b;
		}
		this.negotiation.write(0xF0);
	}

	/**
	 * Write bytes to the terminal as they are.
	 */
	public void write(int... bytes) throws IOException
	{
		for (int b : bytes)
		{
			this.socket.getOutputStream().write(b);
		}
	}

	/**
	 * @return The next record's data without its header, or IAC IP.
	 */
	public byte[] read() throws IOException
	{
		final ByteArrayOutputStream record = new ByteArrayOutputStream();
		for (int b = this.in.read(); b >= 0; b = this.in.read())
		{
			final int next = b == 0xFF ? this.in.read() : b;
			if (b == 0xFF && next == 0xF4)
			{
				return new byte[] {(byte) 0xFF, (byte) 0xF4};
			}
			if (b == 0xFF && next == 0xEF)
			{
				break;
			}
			record.write(next);
		}
		final byte[] r = record.toByteArray();
		return java.util.Arrays.copyOfRange(r, 5, r.length);
	}

	@Override
	public void close() throws IOException
	{
		this.socket.close();
	}

	/**
	 * Wait up to ten seconds for a condition.
	 */
	public static void await(BooleanSupplier condition)
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * @return The characters shown from an address on, a null as '.'.
	 */
	public static String text(ScreenBuffer screen, int address, int length)
	{
		final StringBuilder text = new StringBuilder();
		for (int a = address; a < address + length; a++)
		{
			final int c = screen.getCell(a).ucs4;
			text.append(c == 0 ? '.' : (char) c);
		}
		return text.toString();
	}
}

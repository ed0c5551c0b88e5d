package org.quamenex.telnet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * TN3270E client (RFC 2355): negotiates the session, reads the host's records
 * on its own thread and hands them to a {@link Receiver}, and sends records.
 */
public class TelnetFSM
{
	private static final Logger log = Logger.getLogger(TelnetFSM.class.getName());

	private static final int IAC = 0xFF;
	private static final int DONT = 0xFE;
	private static final int DO = 0xFD;
	private static final int WONT = 0xFC;
	private static final int WILL = 0xFB;
	private static final int SB = 0xFA;
	private static final int SE = 0xF0;
	private static final int EOR = 0xEF;
	private static final int TN3270E = 0x28;
	private static final int DEVICE_TYPE = 2;
	private static final int FUNCTIONS = 3;
	private static final int IS = 4;
	private static final int REQUEST = 7;
	private static final int SEND = 8;
	/**
	 * Model 2 has 24 rows of 80, the size of Terminal's ScreenBuffer.
	 */
	private static final String DEVICE = "IBM-3278-2-E";

	/** TN3270E data types of the records sent. */
	private static final int DATA_3270 = 0x00;
	private static final int DATA_SSCP_LU = 0x07;

	/**
	 * State of the connection.
	 */
	public enum ConnectionState
	{
		NOT_CONNECTED, NEGOTIATING, CONNECTED_3270, CONNECTED_SSCP_LU;

		/**
		 * @return Whether the session is up, in 3270 or SSCP-LU mode.
		 */
		public boolean isConnected()
		{
			return this == CONNECTED_3270 || this == CONNECTED_SSCP_LU;
		}

		/**
		 * @return Whether the session is in SSCP-LU mode.
		 */
		public boolean isSscp()
		{
			return this == CONNECTED_SSCP_LU;
		}
	}

	/**
	 * Takes the records received from the host.
	 */
	public interface Receiver
	{
		/**
		 * Take one record.
		 *
		 * @param dataType The TN3270E data type, or -1 when the connection closed.
		 * @param data     The record's data, without header.
		 */
		void receive(int dataType, byte[] data);
	}

	/**
	 * Volatile because the reader thread writes it and other threads read it.
	 */
	private volatile ConnectionState state = ConnectionState.NOT_CONNECTED;
	private Receiver receiver;
	/**
	 * Sends made before connect() are dropped without error.
	 */
	private OutputStream out = OutputStream.nullOutputStream();

	/**
	 * Set the receiver of the host's records.
	 */
	public void setReceiver(Receiver receiver)
	{
		this.receiver = receiver;
	}

	/**
	 * @return The state of the connection.
	 */
	public ConnectionState getConnectionState()
	{
		return this.state;
	}

	/**
	 * Connect to a host and start reading its records.
	 */
	public void connect(String host, int port) throws IOException
	{
		final Socket socket = new Socket(host, port);
		// Set before the reader starts, so that negotiation replies have a stream.
		this.out = socket.getOutputStream();
		this.state = ConnectionState.NEGOTIATING;
		final InputStream in = new BufferedInputStream(socket.getInputStream());
		final Thread reader = new Thread(() -> read(in), "tn3270e-reader");
		// A daemon thread, so an open connection does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	private void read(InputStream in)
	{
		final ByteArrayOutputStream record = new ByteArrayOutputStream();
		try (in)
		{
			for (int b = in.read(); b >= 0; b = in.read())
			{
				final int cmd = b == IAC ? in.read() : -1;
				// IAC IAC is one data byte 0xFF; any other byte is data as it is.
				if (b != IAC || cmd == IAC)
				{
					record.write(b);
				}
				else if (cmd == EOR)
				{
					// A record ends at IAC EOR, not at a read boundary.
					received(record.toByteArray());
					record.reset();
				}
				else if (cmd == DO)
				{
					final int option = in.read();
					// Only TN3270E is accepted; every other option is refused.
					sendRecord(new byte[] {(byte) IAC, (byte) (option == TN3270E ? WILL : WONT), (byte) option});
				}
				else if (cmd == WILL)
				{
					sendRecord(new byte[] {(byte) IAC, (byte) DONT, (byte) in.read()});
				}
				else if (cmd == WONT || cmd == DONT)
				{
					// Only the option byte is consumed; there is no reply.
					in.read();
				}
				else if (cmd == SB)
				{
					subnegotiation(in);
				}
			}
		}
		catch (IOException e)
		{
			log.info("Connection ended: " + e.getMessage());
		}
		// Reached on end of stream and on I/O errors alike. The receiver must be set before
		// connect(), or this line throws.
		this.state = ConnectionState.NOT_CONNECTED;
		this.receiver.receive(-1, new byte[0]);
	}

	private void subnegotiation(InputStream in) throws IOException
	{
		final ByteArrayOutputStream sb = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read())
		{
			// IAC followed by another byte writes that byte, so IAC IAC becomes one 0xFF.
			if (b == IAC && (b = in.read()) == SE)
			{
				break;
			}
			sb.write(b);
		}
		final byte[] s = sb.toByteArray();
		if (s.length < 3 || s[0] != TN3270E)
		{
			return;
		}
		// The exchange runs in three steps. The host sends SEND DEVICE-TYPE and gets a request for
		// DEVICE. The host sends DEVICE-TYPE IS and gets a request for an empty function list. The
		// host's FUNCTIONS IS ends it.
		if (s[1] == SEND && s[2] == DEVICE_TYPE)
		{
			sendTn3270e(DEVICE_TYPE, REQUEST, DEVICE);
		}
		else if (s[1] == DEVICE_TYPE && s[2] == IS)
		{
			sendTn3270e(FUNCTIONS, REQUEST, "");
		}
		else if (s[1] == FUNCTIONS && s[2] == IS)
		{
			log.info("TN3270E session negotiated");
		}
		else
		{
			log.warning("TN3270E negotiation refused: " + Arrays.toString(s));
		}
	}

	private void sendTn3270e(int code, int verb, String text)
	{
		final ByteArrayOutputStream sb = new ByteArrayOutputStream();
		sb.writeBytes(new byte[] {(byte) IAC, (byte) SB, TN3270E, (byte) code, (byte) verb});
		sb.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
		sb.writeBytes(new byte[] {(byte) IAC, (byte) SE});
		sendRecord(sb.toByteArray());
	}

	private void received(byte[] record)
	{
		// Records shorter than the 5-byte TN3270E header are dropped.
		if (record.length < 5)
		{
			return;
		}
		// Other data types are passed on without changing the state.
		if (record[0] == DATA_3270)
		{
			this.state = ConnectionState.CONNECTED_3270;
		}
		else if (record[0] == DATA_SSCP_LU)
		{
			this.state = ConnectionState.CONNECTED_SSCP_LU;
		}
		this.receiver.receive(record[0], Arrays.copyOfRange(record, 5, record.length));
	}

	/**
	 * Send data as a 3270-DATA record.
	 */
	public void send3270Data(byte[] data)
	{
		sendData(DATA_3270, data);
	}

	/**
	 * Send data as an SSCP-LU-DATA record.
	 */
	public void sendSscpLuData(byte[] data)
	{
		sendData(DATA_SSCP_LU, data);
	}

	private void sendData(int dataType, byte[] data)
	{
		final ByteArrayOutputStream record = new ByteArrayOutputStream();
		// The header is the data type, then the request flag, response flag and 2-byte sequence
		// number, all 0.
		record.writeBytes(new byte[] {(byte) dataType, 0, 0, 0, 0});
		for (byte b : data)
		{
			record.write(b);
			// Data 7D FF goes out as 00 00 00 00 00 7D FF FF FF EF.
			if (b == (byte) IAC)
			{
				record.write(IAC);
			}
		}
		record.writeBytes(new byte[] {(byte) IAC, (byte) EOR});
		sendRecord(record.toByteArray());
	}

	/**
	 * Write bytes to the host as they are.
	 */
	public synchronized void sendRecord(byte[] bytes)
	{
		// Synchronized, so replies from the reader thread and sends from other threads do not
		// interleave. A failed write is only logged.
		try
		{
			this.out.write(bytes);
			this.out.flush();
		}
		catch (IOException e)
		{
			log.warning("Send failed: " + e.getMessage());
		}
	}
}

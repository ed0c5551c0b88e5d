/*
 * HostStandIn: a stand-in for a mainframe's TN3270E server with its logon and
 * one application, so that the terminal can be tried on this machine. It is
 * not a mainframe: it negotiates TN3270E, answers in SSCP-LU mode until LOGON,
 * then shows one application screen that reports what the terminal sent, and
 * runs IND$FILE transfers over DFT on the files of one directory.
 *
 * Run: java stubs/HostStandIn.java [PORT] [HOST-FILES-DIR]   (port 3270, directory ".")
 * It listens on 127.0.0.1 only; each connection runs in its own thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class HostStandIn
{
	static final Charset EBCDIC = Charset.forName("IBM037");
	static final int IAC = 0xFF, SB = 0xFA, SE = 0xF0, WILL = 0xFB, DO = 0xFD, EOR = 0xEF, TN3270E = 0x28;
	static final int SBA = 0x11, SF = 0x1D, IC = 0x13;
	static final int[] CODE = new int[64];
	static final int[] PF = {0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
		0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C};
	/** Buffer addresses of the application's input fields. */
	static final int COMMAND = 2 * 80 + 14, NAME = 4 * 80 + 14, PASSWORD = 6 * 80 + 14;

	static File hostDir;

	public static void main(String[] args) throws IOException
	{
		final byte[] codes = " ABCDEFGHI\u00a2.<(+|&JKLMNOPQR!$*);\u00ac-/STUVWXYZ\u00a6,%_>?0123456789:#@'=\"".getBytes(EBCDIC);
		for (int i = 0; i < 64; i++)
		{
			CODE[i] = codes[i] & 0xFF;
		}
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 3270;
		hostDir = new File(args.length > 1 ? args[1] : ".");
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("HostStandIn listening on 127.0.0.1:" + server.getLocalPort());
		while (true)
		{
			final Socket socket = server.accept();
			new Thread(() -> new Session(socket).run()).start();
		}
	}

	/**
	 * One terminal's connection.
	 */
	static class Session
	{
		final Socket socket;
		InputStream in;
		OutputStream out;
		String message = "";

		Session(Socket socket)
		{
			this.socket = socket;
		}

		void run()
		{
			try (socket)
			{
				in = socket.getInputStream();
				out = socket.getOutputStream();
				if (!negotiate())
				{
					return;
				}
				sscp("QUAMENEX HOST STAND-IN\nENTER LOGON TO START THE APPLICATION\n");
				boolean application = false;
				while (true)
				{
					final byte[] item = next();
					final boolean attn = item[0] == (byte) 0xF4;
					if (!attn && (item.length < (application ? 7 : 6) || item[item.length - 1] != (byte) EOR))
					{
						continue;
					}
					final byte[] data = attn ? new byte[0] : Arrays.copyOfRange(item, 5, item.length - 1);
					if (!application)
					{
						final String line = text(data, 0, data.length).trim();
						application = !attn && line.toUpperCase().startsWith("LOGON");
						if (!application)
						{
							sscp(attn ? "ATTN RECEIVED\n" : "COMMAND NOT ACCEPTED: " + line + "\n");
							continue;
						}
					}
					else if (attn)
					{
						message = "ATTN RECEIVED";
					}
					else if ((data[0] & 0xFF) == PF[2])
					{
						return;
					}
					else
					{
						message = report(data);
						if ((data[0] & 0xFF) == 0x6D)
						{
							record(0x00, 0xF1, 0x02);
							continue;
						}
						final String command = field(data, COMMAND).trim();
						if (command.toUpperCase().startsWith("IND$FILE"))
						{
							message = transfer(command.split("\\s+"));
						}
					}
					showApplication();
				}
			}
			catch (IOException e)
			{
				System.out.println("Connection ended: " + e);
			}
		}

		/** Negotiate TN3270E as the server; false when the terminal refuses it. */
		boolean negotiate() throws IOException
		{
			send(IAC, DO, TN3270E);
			if (next()[0] != (byte) WILL)
			{
				return false;
			}
			send(IAC, SB, TN3270E, 8, 2, IAC, SE);
			final byte[] request = next();
			final ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.writeBytes(new byte[] {(byte) IAC, (byte) SB, TN3270E, 2, 4});
			reply.write(request, 4, request.length - 5);
			reply.write(1);
			reply.writeBytes("LU0001".getBytes(StandardCharsets.US_ASCII));
			reply.writeBytes(new byte[] {(byte) IAC, (byte) SE});
			out.write(reply.toByteArray());
			// The terminal's FUNCTIONS REQUEST is read and ignored.
			next();
			// FUNCTIONS IS always lists no functions, whatever was asked, so no TN3270E function
			// is in use.
			send(IAC, SB, TN3270E, 3, 4, IAC, SE);
			return true;
		}

		/**
		 * Read the next record (ending with EOR), subnegotiation (SB ... SE),
		 * option (WILL/WONT/DO/DONT and the option) or IP, IAC undoubled.
		 */
		byte[] next() throws IOException
		{
			final ByteArrayOutputStream item = new ByteArrayOutputStream();
			while (true)
			{
				int c = read();
				if (c == IAC && (c = read()) != IAC)
				{
					item.write(c);
					if (c >= WILL && c <= 0xFE)
					{
						item.write(read());
					}
					if (c != SB)
					{
						return item.toByteArray();
					}
					continue;
				}
				item.write(c);
			}
		}

		int read() throws IOException
		{
			final int c = in.read();
			if (c < 0)
			{
				throw new EOFException("closed by the terminal");
			}
			return c;
		}

		void send(int... bytes) throws IOException
		{
			for (int b : bytes)
			{
				out.write(b);
			}
		}

		/** Send a record of the given TN3270E data type. */
		void record(int type, int... data) throws IOException
		{
			final byte[] bytes = new byte[data.length];
			for (int i = 0; i < data.length; i++)
			{
				bytes[i] = (byte) data[i];
			}
			record(type, bytes);
		}

		void record(int type, byte[] data) throws IOException
		{
			final ByteArrayOutputStream rec = new ByteArrayOutputStream();
			rec.writeBytes(new byte[] {(byte) type, 0, 0, 0, 0});
			for (byte b : data)
			{
				rec.write(b);
				if (b == (byte) IAC)
				{
					rec.write(IAC);
				}
			}
			rec.writeBytes(new byte[] {(byte) IAC, (byte) EOR});
			out.write(rec.toByteArray());
		}

		void sscp(String text) throws IOException
		{
			record(0x07, text.replace('\n', '\u0085').getBytes(EBCDIC));
		}

		/** Erase/Write the application screen with the message, restoring the keyboard. */
		void showApplication() throws IOException
		{
			final ByteArrayOutputStream s = new ByteArrayOutputStream();
			s.writeBytes(new byte[] {(byte) 0xF5, 0x03});
			put(s, 0, 0x28, "QUAMENEX HOST STAND-IN: APPLICATION");
			put(s, 2 * 80, 0x20, "COMMAND ===>");
			put(s, COMMAND - 1, 0x00, "");
			put(s, COMMAND + 60, 0x20, "");
			put(s, 4 * 80, 0x20, "NAME    ===>");
			put(s, NAME - 1, 0x00, "");
			put(s, NAME + 30, 0x20, "");
			put(s, 6 * 80, 0x20, "PASSWORD ==>");
			put(s, PASSWORD - 1, 0x0C, "");
			put(s, PASSWORD + 10, 0x20, "");
			put(s, 8 * 80, 0x20, "ENTER, PF KEYS, PA KEYS AND CLEAR ARE REPORTED BELOW; PF3 LOGS OFF");
			put(s, 10 * 80, 0x28, "LAST INPUT: " + message);
			s.write(SBA);
			s.write(CODE[COMMAND >> 6]);
			s.write(CODE[COMMAND & 0x3F]);
			s.write(IC);
			record(0x00, s.toByteArray());
		}

		/** A field attribute at the address before a field, then its text. */
		void put(ByteArrayOutputStream s, int address, int attribute, String text)
		{
			s.writeBytes(new byte[] {SBA, (byte) CODE[address >> 6], (byte) CODE[address & 0x3F], SF, (byte) CODE[attribute]});
			s.writeBytes(text.getBytes(EBCDIC));
		}

		static int address(byte b1, byte b2)
		{
			return (b1 & 0xC0) == 0 ? (b1 & 0x3F) << 8 | (b2 & 0xFF) : (b1 & 0x3F) << 6 | (b2 & 0x3F);
		}

		static String position(int address)
		{
			return String.format("%02d,%02d", address / 80 + 1, address % 80 + 1);
		}

		/** EBCDIC text, with DUP shown as '*' and FIELD MARK as ';'. */
		static String text(byte[] data, int from, int to)
		{
			final StringBuilder t = new StringBuilder();
			for (int i = from; i < to; i++)
			{
				t.append(data[i] == 0x1C ? '*' : data[i] == 0x1E ? ';' : new String(data, i, 1, EBCDIC).charAt(0));
			}
			return t.toString();
		}

		/** The text of the modified field at an address in an inbound read, or "". */
		static String field(byte[] data, int address)
		{
			for (int i = 3; i + 2 < data.length; i++)
			{
				if (data[i] == SBA && address(data[i + 1], data[i + 2]) == address)
				{
					int end = i + 3;
					while (end < data.length && data[end] != SBA)
					{
						end++;
					}
					return text(data, i + 3, end);
				}
			}
			return "";
		}

		/** What the host decoded from an inbound read: AID, cursor and fields. */
		static String report(byte[] data)
		{
			final int aid = data[0] & 0xFF;
			final int pf = Arrays.stream(PF).boxed().toList().indexOf(aid);
			final String name = pf >= 0 ? "PF" + (pf + 1) : aid == 0x7D ? "ENTER" : aid == 0x6D ? "CLEAR"
					: aid == 0x6C ? "PA1" : aid == 0x6E ? "PA2" : aid == 0x6B ? "PA3" : String.format("AID %02X", aid);
			final StringBuilder r = new StringBuilder(name);
			if (data.length >= 3)
			{
				r.append(" CURSOR ").append(position(address(data[1], data[2])));
			}
			if (data.length > 3 && data[3] != SBA)
			{
				r.append(" LINE '").append(text(data, 3, data.length)).append('\'');
			}
			for (int i = 3; i + 2 < data.length; i++)
			{
				if (data[i] == SBA)
				{
					final int address = address(data[i + 1], data[i + 2]);
					final String value = field(data, address);
					r.append(" FIELD ").append(position(address))
						.append(address == PASSWORD ? " LENGTH " + value.length() : " '" + value + "'");
				}
			}
			return r.toString();
		}

		// ---- IND$FILE over DFT ----

		/** Run IND$FILE GET|PUT file [ASCII] [CRLF] [APPEND]; returns the closing message. */
		String transfer(String[] words) throws IOException
		{
			final boolean get = words.length > 2 && words[1].equalsIgnoreCase("GET");
			final File file = new File(hostDir, words.length > 2 ? words[2] : "");
			final boolean append = String.join(" ", words).toUpperCase().contains(" APPEND");
			String result;
			if (words.length < 3 || (get && !file.isFile()))
			{
				result = "TRANS34 Error: host file " + file.getName() + " not found";
			}
			else
			{
				result = get ? download(Files.readAllBytes(file.toPath())) : upload(file, append);
			}
			open("FT:MSG ");
			insert(1, result.getBytes(EBCDIC), 0, result.length());
			close();
			return result;
		}

		/** Send a file to the terminal in Data inserts, each after the last one's ack. */
		String download(byte[] content) throws IOException
		{
			open("FT:DATA");
			for (int off = 0, rec = 1; off < content.length; off += 2048, rec++)
			{
				if (isAbort(insert(rec, content, off, Math.min(2048, content.length - off))))
				{
					return "TRANS13 File transfer aborted by the terminal";
				}
			}
			close();
			return "TRANS03 File transfer complete";
		}

		/** Ask for a file with Gets until the EOF reply; one Read Modified asks for a record again. */
		String upload(File file, boolean append) throws IOException
		{
			open("FT:DATA");
			final ByteArrayOutputStream content = new ByteArrayOutputStream();
			boolean askedAgain = false;
			while (true)
			{
				sendWsf(0x00, 0x05, 0xD0, 0x46, 0x11);
				byte[] r = reply();
				if (isAbort(r))
				{
					return "TRANS13 File transfer aborted by the terminal";
				}
				if (r[5] != 0x05)
				{
					break;
				}
				if (!askedAgain)
				{
					askedAgain = true;
					record(0x00, 0xF6);
					r = reply();
				}
				content.write(r, 17, ((r[15] & 0xFF) << 8 | (r[16] & 0xFF)) - 5);
			}
			close();
			try (FileOutputStream f = new FileOutputStream(file, append))
			{
				content.writeTo(f);
			}
			catch (IOException e)
			{
				return "TRANS35 Error: host file " + file.getName() + " cannot be written";
			}
			return "TRANS03 File transfer complete";
		}

		static boolean isAbort(byte[] reply)
		{
			return reply.length > 8 && reply[5] == 0x08 && reply[8] == 0x01;
		}

		void close() throws IOException
		{
			sendWsf(0x00, 0x05, 0xD0, 0x41, 0x12);
			reply();
		}

		void open(String name) throws IOException
		{
			final ByteArrayOutputStream sf = new ByteArrayOutputStream();
			sf.writeBytes(new byte[] {(byte) 0xF3, 0x00, 0x23, (byte) 0xD0, 0x00, 0x12});
			sf.writeBytes(new byte[23]);
			sf.writeBytes(name.getBytes(EBCDIC));
			record(0x00, sf.toByteArray());
			reply();
		}

		/** Send one Data insert and return the terminal's reply. */
		byte[] insert(int rec, byte[] data, int off, int n) throws IOException
		{
			final ByteArrayOutputStream sf = new ByteArrayOutputStream();
			sf.write(0xF3);
			sf.writeBytes(new byte[] {(byte) ((n + 16) >> 8), (byte) (n + 16), (byte) 0xD0, 0x47, 0x04,
				(byte) 0xC0, (byte) 0x80, 0x63, 0x06, (byte) (rec >> 24), (byte) (rec >> 16), (byte) (rec >> 8), (byte) rec,
				0x61, (byte) ((n + 5) >> 8), (byte) (n + 5)});
			sf.write(data, off, n);
			record(0x00, sf.toByteArray());
			return reply();
		}

		void sendWsf(int... sf) throws IOException
		{
			final int[] rec = new int[sf.length + 1];
			rec[0] = 0xF3;
			System.arraycopy(sf, 0, rec, 1, sf.length);
			record(0x00, rec);
		}

		/** The next DFT reply (88 ...) from the terminal, without header. */
		byte[] reply() throws IOException
		{
			while (true)
			{
				final byte[] item = next();
				if (item.length > 6 && item[item.length - 1] == (byte) EOR && item[5] == (byte) 0x88)
				{
					return Arrays.copyOfRange(item, 5, item.length - 1);
				}
			}
		}
	}
}

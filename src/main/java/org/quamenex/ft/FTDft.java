package org.quamenex.ft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.input.InputProcessor;
import org.quamenex.protocol.DS3270Constants;

/**
 * <p>
 * IND$FILE protocol over DFT (Distributed Function Terminal).
 * </p>
 * <p>
 * This class implements the inbound/outbound file transfer using the IBM 3270
 * DFT Structured Field sequences. All outgoing data is routed through the
 * {@link InputProcessor} interface, so this class has no direct socket
 * dependency.
 * </p>
 * <p>
 * <ul>
 *     <li>Structured Field data is sent via
 *     {@link InputProcessor#sendStructuredFieldData(byte[])}</li>
 *     <li>Host Messages arrive in Insert SF and are acknowledged</li>
 * </ul>
 * </p>
 *
 */
public class FTDft
{
	/**
	 * Callback interface for FTDft -> FTSession communication.
	 */
	public interface FTDftListener
	{
		/**
		 * Called when the DFT transfer is ready to start running.
		 */
		void onDftRunning();

		/**
		 * Called when the transfer completed successfully.
		 */
		void onTransferComplete(String message);

		/**
		 * Called when the transfer was aborted by a DFT abort or user cancel.
		 */
		void onTransferAborted(String reason);

		/**
		 * Called when the transferred byte count changes.
		 */
		void onBytesTransferred(long bytes);

		/**
		 * Return the current FT state.
		 */
		FTConstants.FTState getCurrentState();

		/**
		 * Set the current FT state.
		 */
		void setState(FTConstants.FTState state);

		/**
		 * Return the transfer configuration (direction, ascii, etc).
		 */
		FTConfig getConfig();

		/**
		 * Return the local file being transferred.
		 */
		File getLocalFile();
	}

	private static final Logger log = Logger.getLogger(FTDft.class.getName());

	private static final String OPEN_MSG = "FT:MSG";
	private static final String END_TRANSFER = "TRANS03";

	// ── Dependencies ───────────────────────────────────────────────────
	private final InputProcessor input;
	private final EbcdicTranslator translator;
	private final FTDftListener listener;

	// ── State ──────────────────────────────────────────────────────────
	private long recnum = 1L;
	private boolean dftEof = false;
	private boolean messageFlag = false;
	private long bytesTransferred = 0;

	private byte[] dftSaveBuf = null;
	private int dftSaveBufLen = 0;

	// ── Streams ────────────────────────────────────────────────────────
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Whether the last byte read from the local file was a CR.
	 */
	private boolean lastCr = false;

	/**
	 * A byte read ahead from the local file, or -1.
	 */
	private int pushback = -1;

	// ── Constructor ────────────────────────────────────────────────────

	public FTDft(InputProcessor input, EbcdicTranslator translator, FTDftListener listener)
	{
		this.input = input;
		this.translator = translator;
		this.listener = listener;
	}

	// ══════════════════════════════════════════════════════════════════
	//  Public API
	// ══════════════════════════════════════════════════════════════════

	/**
	 * Initialize for a new transfer with the given streams.
	 */
	public void initTransfer(InputStream inputStream, OutputStream outputStream)
	{
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		resetState();
	}

	/**
	 * Initialize for a new transfer: opens the appropriate streams based on
	 * config.
	 *
	 * @param localFile the file being transferred
	 */
	public void initTransfer(File localFile) throws IOException
	{
		FTConfig cfg = listener.getConfig();
		// The stream for the unused direction is null; the read path treats that as end of file
		// and the write path discards data.
		resetState();

		if (cfg.isReceive())
		{
			// Host -> PC (receive)
			this.outputStream = new FileOutputStream(localFile, cfg.isAppend());
			this.inputStream = null;
		}
		else
		{
			// PC -> Host (send)
			this.inputStream = new FileInputStream(localFile);
			this.outputStream = null;
		}
	}

	private void resetState()
	{
		recnum = 1L;
		dftEof = false;
		messageFlag = false;
		bytesTransferred = 0;
		dftSaveBuf = null;
		dftSaveBufLen = 0;
		// Clearing these keeps a read-ahead byte or CR state from carrying into the next transfer.
		lastCr = false;
		pushback = -1;
	}

	/**
	 * Close streams and reset.
	 */
	public void cleanup()
	{
		try
		{
			if (inputStream != null)
			{
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null)
			{
				outputStream.close();
				outputStream = null;
			}
		}
		catch (IOException e)
		{
			log.warning("Error closing file: " + e.getMessage());
		}
		// With the saved buffer cleared, readModified sends nothing after cleanup.
		dftSaveBuf = null;
		dftSaveBufLen = 0;
	}

	// ══════════════════════════════════════════════════════════════════
	//  Structured Field dispatch
	// ══════════════════════════════════════════════════════════════════

	/**
	 * Entry point for an incoming DFT structured field.
	 * Dispatches the incoming request code to the appropriate handler.
	 *
	 * @param buf  raw data stream bytes
	 * @param base offset of the structured field in buf
	 * @param len  total length of the structured field
	 */
	public void processStructuredField(byte[] buf, int base, int len)
	{
		// This skips the 2-byte length and the SF id byte. The 2-byte request code must fit inside
		// len.
		int p = base + 3;
		if (p + 2 > base + len)
		{
			log.warning("DFT: SF too short");
			return;
		}

		int requestCode = ((buf[p] & 0xFF) << 8) | (buf[p + 1] & 0xFF);
		log.fine("DFT: request code 0x" + Integer.toHexString(requestCode));

		switch (requestCode)
		{
		case 0x0012:
			dftOpenRequest(buf, base, len);
			break;

		case 0x4112:
			dftCloseRequest();
			break;

		case 0x4511: // SetCursor
			log.fine("DFT: SetCursor (ignored)");
			break;

		case 0x4611:
			dftGetRequest();
			break;

		case 0x4704:
			// From here on, start points at the request code and len counts it plus the rest of
			// the field.
			dftDataInsert(buf, p, base + len - p);
			break;

		case 0x4711:
			dftInsertRequest(buf, p, base + len - p);
			break;

		default:
			log.warning("DFT: Unknown request code 0x" + Integer.toHexString(requestCode));
			// Unknown codes are always refused with 0x4708, whatever the code was.
			dftAbort("Unknown DFT request", 0x4704);
			break;
		}
	}

	// ══════════════════════════════════════════════════════════════════
	//  Handlers
	// ══════════════════════════════════════════════════════════════════

	/**
	 * Handle Open SF: determine MSG vs file transfer, send ACK.
	 */
	private void dftOpenRequest(byte[] buf, int start, int len)
	{
		log.fine("DFT: Open request");

		// Extract the name at offset 25 (for code 0x23) or 31 (for code 0x29)
		int requestCode = ((buf[start] & 0xFF) << 8) | (buf[start + 1] & 0xFF);

		String info = "";
		if (requestCode == 0x23 && start + 3 + 25 <= buf.length)
		{
			info = extractName(buf, start + 3 + 25, 7);
		}
		else if (requestCode == 0x29 && start + 3 + 31 <= buf.length)
		{
			info = extractName(buf, start + 3 + 31, 7);
		}

		// The name is at most 7 characters, cut at the first NUL and trimmed. If neither form
		// matches, info stays empty and the open is treated as a file transfer.
		if (OPEN_MSG.equalsIgnoreCase(info))
		{
			messageFlag = true;
			log.info("DFT: Open request for message stream");
		}
		else
		{
			messageFlag = false;
			listener.onDftRunning();
		}

		// Send open ack: 88 0005 D00009
		dftEof = false;
		// Record numbers restart at 1 for each opened stream.
		recnum = 1L;
		dftOpenAck();
	}

	private String extractName(byte[] buf, int pos, int maxLen)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < maxLen && pos + i < buf.length; i++)
		{
			int c = buf[pos + i] & 0xFF;
			if (c == 0)
				break;
			sb.append(translator.ebcdicToUnicode(c));
		}
		return sb.toString().trim();
	}

	private void dftOpenAck()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(6);
		out.write(0x88);
		out.write(0x00);
		out.write(0x05);
		out.write(DS3270Constants.SF_DFT);
		out.write(0x00);
		out.write(0x09); // Open ack reply code
		input.sendStructuredFieldData(out.toByteArray());
	}

	/**
	 * Handle Insert request SF; forwards to {@link #dftDataInsert}.
	 */
	private void dftInsertRequest(byte[] buf, int start, int len)
	{
		log.fine("DFT: Insert");
		dftDataInsert(buf, start, len);
	}

	/**
	 * Handle incoming Insert SF data.  For file transfer: extract data records
	 * (0x61 + 2-byte len + data) and write to output.  For MSG transfer
	 * (messageFlag=true): send ACK and process the message text.
	 */
	private void dftDataInsert(byte[] buf, int start, int len)
	{
		FTConfig cfg = listener.getConfig();

		// A user cancel takes effect only when the host's next Insert or Get arrives. Host
		// messages are still processed while ABORT_WAIT is set.
		if (!messageFlag) // regular file transfer
		{
			// Check user abort  (Ignored during message display on 3270)
			if (listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT)
			{
				dftAbort("Transfer cancelled by user", 0x4704);
				return;
			}
		}

		int pos = start + 2;    // skip the 2-byte request code
		int end = start + len;

		while (pos < end)
		{
			int b = buf[pos] & 0xFF;
			if (b == 0x61) // data record header
			{
				if (pos + 3 > end)
					break;
				int recLen = ((buf[pos + 1] & 0xFF) << 8) | (buf[pos + 2] & 0xFF);
				// The length field counts 5 bytes besides the data, so 0x0069 yields 100 data
				// bytes. A field below 5 leaves recLen at zero or less, and then only the 3 header
				// bytes are consumed.
				recLen -= 5;
				pos += 3;
				if (recLen > 0 && pos + recLen <= end)
				{
					if (messageFlag)
					{
						// In message mode only the first record is used. It is acknowledged here,
						// and the return skips the final ack, so the host gets exactly one ack per
						// Insert.
						dftDataAck();
						handleHostMessage(buf, pos, recLen);
						return;
					}
					else
					{
						try
						{
							writeDownloadData(buf, pos, recLen, cfg);
							bytesTransferred += recLen;
							listener.onBytesTransferred(bytesTransferred);
						}
						catch (IOException e)
						{
							dftAbort("Write error: " + e.getMessage(), 0x4704);
							return;
						}
					}
				}
				// A record that runs past the end of the field is not written, and pos jumps
				// beyond end, which ends the loop.
				if (recLen > 0) pos += recLen;
			}
			else if (pos + 1 < end)
			{
				// Skip other header fields
				int code = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
				// 0x6306 opens a 6-byte record-number field, the code plus 4 bytes as written in
				// Get replies. Every other code is skipped as 2 bytes, so the loop always
				// advances.
				if (code == 0x6306) pos += 6;
				else if (code == 0xC080) pos += 2;
				else pos += 2; // Fallback to avoid infinite loop
			}
			else pos += 1;
		}

		// Standard path (or non-messageFlag path)
		dftDataAck();
	}

	/**
	 * Host Message (MSG mode): decode the EBCDIC message text and invoke the
	 * appropriate transfer-result callback.
	 */
	private void handleHostMessage(byte[] buf, int base, int len)
	{
		// Host messages on 3270 connections are EBCDIC encoded
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			int c = buf[base + i] & 0xFF;
			if (c == 0 || c == 0x24) // 0x00 or 0x24 ends the message
				break;
			sb.append(translator.ebcdicToUnicode(c));
		}
		String msg = sb.toString().trim();
		log.info("DFT message: " + msg);

		String lower = msg.toLowerCase();
		// Completion is tested before failure, so a message holding both "complete" and "error"
		// counts as complete. In ABORT_SENT state, any message not matched as completion reports
		// an abort.
		if (msg.startsWith(END_TRANSFER)
			|| lower.contains("complete") || lower.contains("transferred")
			|| lower.contains("success"))
		{
			listener.onTransferComplete(null);
		}
		else if (listener.getCurrentState() == FTConstants.FTState.ABORT_SENT
				|| lower.contains("error") || lower.contains("failed")
				|| lower.contains("abort"))
		{
			String reason = msg.isEmpty() ? "Transfer aborted" : msg;
			listener.onTransferAborted(reason);
		}
		else
		{
			// Unrecognized message: treated as completion
			listener.onTransferComplete(null);
		}
	}

	private void writeDownloadData(byte[] buf, int start, int len, FTConfig cfg) throws IOException
	{
		// In send mode there is no output stream, so data is dropped here while the caller still
		// counts it.
		if (outputStream == null)
			return;

		if (!cfg.isAscii())
		{
			outputStream.write(buf, start, len);
			return;
		}

		for (int i = 0; i < len; i++)
		{
			int c = buf[start + i] & 0xFF;

			// CRLF handling
			if (cfg.isCrFlag() && (c == 0x0D || c == 0x1A))
			{
				// With the CR flag, both 0x0D and 0x1A are dropped, while LF bytes pass through.
				continue;
			}

			if (!cfg.isRemapFlag())
			{
				outputStream.write(c);
				continue;
			}

			// ASCII remap
			if (c >= 0x20 && (c < 0x80 || c >= 0xA0 || c == 0x9F))
			{
				// This pairs with dftAsciiRead, which turns U+009F back into 0xFF on upload.
				if (c == 0xFF)
				{
					// 0xFF maps to U+009F
					writeUtf8(outputStream, String.valueOf('\u009f'));
				}
				else
				{
					int ebcdic = FTConstants.ASC2FT[c];
					char u = translator.ebcdicToUnicode(ebcdic);
					writeUtf8(outputStream, String.valueOf(u));
				}
			}
			else
			{
				writeUtf8(outputStream, String.valueOf((char) c));
			}
		}
	}

	private void dftGetRequest()
	{
		FTConfig cfg = listener.getConfig();
		log.fine("DFT: Get");
		if (!messageFlag)
		{
			// Check user abort
			if (listener.getCurrentState() == FTConstants.FTState.ABORT_WAIT)
			{
				dftAbort("Transfer cancelled by user", 0x4611);
				return;
			}
		}

		int blksize = cfg.getDftBufferSize();
		// getDftBufferSize must exceed 27. At 27 every Get answers EOF, and below it the array
		// allocation throws.
		int maxData = blksize - 27;
		byte[] data = new byte[maxData];
		int dataLen = 0;

		try
		{
			// read may return fewer bytes than asked, so it is called until the buffer is full or
			// the file ends. Once dftEof is set, every later Get receives the EOF reply.
			while (!dftEof && dataLen < maxData)
			{
				// Without remapping or CR handling the file is copied byte for byte, even in ASCII
				// mode.
				if (cfg.isAscii() && (cfg.isRemapFlag() || cfg.isCrFlag()))
				{
					int c = dftAsciiRead(cfg);
					if (c == -1)
					{
						dftEof = true;
						break;
					}
					data[dataLen++] = (byte) c;
				}
				else
				{
					if (inputStream == null)
					{
						dftEof = true;
						break;
					}
					int r = inputStream.read(data, dataLen, maxData - dataLen);
					if (r <= 0)
					{
						dftEof = true;
						break;
					}
					dataLen += r;
				}
			}
		}
		catch (IOException e)
		{
			dftAbort("Read error: " + e.getMessage(), 0x4611);
			return;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(blksize);
		out.write(0x88);
		int lenPos = out.size();
		out.write(0x00);
		out.write(0x00);
		out.write(DS3270Constants.SF_DFT);

		if (dataLen > 0)
		{
			log.fine("DFT: > GetReply rec=" + recnum + " " + dataLen + " bytes");
			out.write(0x46); // Get reply Code byte 1
			out.write(0x05); // Get reply Code byte 2 (total 0x4605)
			out.write(0x63);

			// Record number
			out.write(0x06);
			// The record number is written as 4 bytes, big-endian, and increases only for data
			// replies.
			out.write((int) ((recnum >> 24) & 0xFF));
			out.write((int) ((recnum >> 16) & 0xFF));
			out.write((int) ((recnum >> 8) & 0xFF));
			out.write((int) (recnum & 0xFF));
			recnum++;

			out.write(0xC0);
			out.write(0x80);

			out.write(0x61); // data record header

			// The record length counts 5 bytes besides the data, the same 5 that dftDataInsert
			// subtracts on download. 100 data bytes give 0x0069.
			int recordLength = dataLen + 5;
			out.write((recordLength >> 8) & 0xFF); // length high byte
			out.write(recordLength & 0xFF); // length low byte
			out.write(data, 0, dataLen);
			bytesTransferred += dataLen;
		}
		else
		{
			log.fine("DFT: > GetReply EOF");
			// EOF reply
			out.write(0x46); // Get reply Code byte 1
			out.write(0x08); // Get reply Code byte 2 (total 0x4608)
			out.write(0x69);

			out.write(0x04);
			out.write(0x22);
			out.write(0x00);
			dftEof = true;
		}

		byte[] bytes = out.toByteArray();
		// The length field counts every byte after the leading 0x88. An EOF reply is 10 bytes (88
		// LL LL SF 46 08 69 04 22 00), so it carries 0x0009, just as the 6-byte acks carry 0x0005.
		int completeLen = bytes.length - 1;
		bytes[lenPos] = (byte) ((completeLen >> 8) & 0xFF);
		bytes[lenPos + 1] = (byte) (completeLen & 0xFF);

		// Save for retransmission
		dftSaveBuf = bytes.clone();
		dftSaveBufLen = bytes.length;

		input.sendStructuredFieldData(bytes);
		listener.onBytesTransferred(bytesTransferred);
	}

	private int dftAsciiRead(FTConfig cfg) throws IOException
	{
		if (inputStream == null)
			return -1;
		int c = pushback >= 0 ? pushback : inputStream.read();
		pushback = -1;
		if (c == -1)
			return -1;

		// Track CRLF
		if (cfg.isCrFlag() && !lastCr && c == '\n')
		{
			lastCr = true;
			pushback = c;
			int e = translator.unicodeToEbcdic('\r');
			if (e < 0)
				e = 0x0D;
			return cfg.isRemapFlag() ? FTConstants.FT2ASC[e & 0xFF] : e;
		}
		lastCr = (c == '\r');

		if (!cfg.isRemapFlag())
		{
			return c;
		}
		// Downloads write UTF-8: read a multi-byte sequence as one character
		if (c >= 0xC0)
		{
			// Lead bytes 0xC0-0xDF start 2-byte sequences, 0xE0-0xEF 3-byte and 0xF0 and up
			// 4-byte.
			final byte[] seq = new byte[c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : 2];
			seq[0] = (byte) c;
			inputStream.readNBytes(seq, 1, seq.length - 1);
			c = new String(seq, StandardCharsets.UTF_8).charAt(0);
		}

		int ebcdic;
		if (c < 0x20 || (c >= 0x80 && c < 0x9F))
		{
			ebcdic = FTConstants.ASC2FT[c & 0xFF];
		}
		else if (c == 0x9F)
		{
			// This is the reverse of the download mapping of 0xFF to U+009F.
			ebcdic = 0xFF;
		}
		else
		{
			ebcdic = translator.unicodeToEbcdic((char) c);
		}
		// Characters the translator cannot map are sent as 0x40.
		if (ebcdic < 0)
			ebcdic = 0x40;

		return FTConstants.FT2ASC[ebcdic & 0xFF];
	}

	private void dftCloseRequest()
	{
		log.fine("DFT: Close");
		ByteArrayOutputStream out = new ByteArrayOutputStream(6);
		out.write(0x88);
		out.write(0x00);
		out.write(0x05);
		out.write(DS3270Constants.SF_DFT);
		out.write(0x41); // Close reply
		out.write(0x09);
		input.sendStructuredFieldData(out.toByteArray());

		// If we were doing a normal file transfer and Host sends Close Request,
		// the data is done; the host's message that follows tells the result
		if (!messageFlag)
		{
			log.info("DFT: File data closed (" + bytesTransferred + " bytes)");
		}
	}

	private void dftDataAck()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(6);
		out.write(0x88);
		out.write(0x00);
		out.write(0x05);
		out.write(DS3270Constants.SF_DFT);
		out.write(0x47);  // 0x47 ack
		out.write(0x05);
		input.sendStructuredFieldData(out.toByteArray());
	}

	private void dftAbort(String reason, int requestCode)
	{
		log.warning("DFT: ABORT — " + reason);
		ByteArrayOutputStream out = new ByteArrayOutputStream(10);
		out.write(0x88);
		out.write(0x00);
		out.write(0x09);
		out.write(DS3270Constants.SF_DFT);
		// The reply keeps the high byte of the refused request and sets the low byte to 0x08, so
		// 0x4611 becomes 0x4608 and 0x4704 becomes 0x4708.
		out.write((requestCode >> 8) & 0xFF);
		out.write(0x08);
		out.write(0x69);
		out.write(0x04);
		out.write(0x01); // abort code
		out.write(0x00);
		input.sendStructuredFieldData(out.toByteArray());
		// The listener is told only after the abort reply has been sent.
		listener.onTransferAborted(reason);
	}

	/**
	 * Re-send the saved DFT buffer on Read Modified command.
	 */
	public void readModified()
	{
		if (dftSaveBuf != null && dftSaveBufLen > 0)
		{
			log.fine("DFT: Retransmitting saved buffer");
			input.sendStructuredFieldData(dftSaveBuf);
		}
	}

	// ── Utility ───────────────────────────────────────────────────────

	private static void writeUtf8(OutputStream out, String s) throws IOException
	{
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}
}

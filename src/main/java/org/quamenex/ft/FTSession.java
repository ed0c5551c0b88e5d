package org.quamenex.ft;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.ft.FTConstants.FTState;
import org.quamenex.input.InputProcessor;
import org.quamenex.protocol.DS3270Constants;

/**
 * One IND$FILE file transfer at a time: starts it with the host's command,
 * follows FTDft's progress and keeps the result for the window.
 */
public class FTSession implements FTDft.FTDftListener
{
	private static final Logger log = Logger.getLogger(FTSession.class.getName());

	private final InputProcessor input;
	private final FTDft dft;
	private FTConfig config = new FTConfig();
	private File localFile;
	/**
	 * Volatile, so reads from another thread see the latest value.
	 */
	private volatile FTState state = FTState.NOT_RUNNING;
	private volatile long bytes;
	private volatile String abortReason;
	private volatile String result;
	private Runnable changeListener = () -> { };

	public FTSession(InputProcessor input, EbcdicTranslator translator)
	{
		this.input = input;
		this.dft = new FTDft(input, translator, this);
	}

	public FTDft getDft()
	{
		return this.dft;
	}

	/**
	 * @return Whether a transfer is under way.
	 */
	public boolean isActive()
	{
		return this.state != FTState.NOT_RUNNING;
	}

	/**
	 * @return The bytes transferred so far.
	 */
	public long getBytes()
	{
		return this.bytes;
	}

	/**
	 * @return The last transfer's result ("complete" or "aborted" with its
	 *         reason), or null when none has ended yet.
	 */
	public String getResult()
	{
		return this.result;
	}

	/**
	 * Set the listener told of each change of the transfer.
	 */
	public void setChangeListener(Runnable listener)
	{
		this.changeListener = listener;
	}

	/**
	 * Start a transfer: open the local file, type the IND$FILE command into
	 * the host's input field and send it.
	 */
	public void start(FTConfig transferConfig, File file) throws IOException
	{
		this.config = transferConfig;
		this.localFile = file;
		this.bytes = 0;
		this.result = null;
		// If the local file cannot be opened, the exception leaves the state unchanged, but the
		// config and file are already replaced.
		this.dft.initTransfer(file);
		// Set before priming: end() does nothing while NOT_RUNNING, so a failed prime would
		// otherwise leave no result.
		this.state = FTState.AWAIT_OPEN;
		// Returns -1 for a locked keyboard and another negative value when there is no input
		// field.
		final int primed = this.input.kybdPrime();
		if (primed < 0)
		{
			end(primed == -1 ? "keyboard locked" : "no input field");
			return;
		}
		// Sending with the defaults to host file DATA gives "IND$FILE PUT DATA ASCII CRLF".
		this.input.emulateInput("IND$FILE " + (transferConfig.isReceive() ? "GET " : "PUT ")
				+ transferConfig.getHostFile() + (transferConfig.isAscii() ? " ASCII" : "")
				+ (transferConfig.isCrFlag() ? " CRLF" : "") + (transferConfig.isAppend() ? " APPEND" : ""));
		this.input.sendAidForFT(DS3270Constants.AID_ENTER);
	}

	/**
	 * Cancel the transfer: FTDft aborts at the host's next request.
	 */
	public void cancel()
	{
		// Cancelling while not running, or while already aborting, does nothing.
		if (this.state == FTState.AWAIT_OPEN || this.state == FTState.RUNNING)
		{
			this.state = FTState.ABORT_WAIT;
		}
	}

	@Override
	public void onDftRunning()
	{
		// A transfer cancelled before the host opened the file stays ABORT_WAIT.
		if (this.state == FTState.AWAIT_OPEN)
		{
			this.state = FTState.RUNNING;
		}
	}

	@Override
	public void onTransferComplete(String message)
	{
		// After an abort was sent, the host's completion ends the transfer as aborted, with the
		// reason that onTransferAborted kept.
		end(this.state == FTState.ABORT_SENT ? this.abortReason : null);
	}

	@Override
	public void onTransferAborted(String reason)
	{
		// The first abort notice after a cancel only stores its reason; the transfer ends when the
		// host completes.
		if (this.state == FTState.ABORT_WAIT)
		{
			this.state = FTState.ABORT_SENT;
			this.abortReason = reason;
			return;
		}
		end(reason);
	}

	private void end(String reason)
	{
		// A second end does nothing, so cleanup and the listener run once per transfer.
		if (this.state == FTState.NOT_RUNNING)
		{
			return;
		}
		this.dft.cleanup();
		this.state = FTState.NOT_RUNNING;
		this.result = reason == null ? "Transfer complete" : "Transfer aborted: " + reason;
		log.info(this.result + " (" + this.bytes + " bytes)");
		this.changeListener.run();
	}

	@Override
	public void onBytesTransferred(long transferred)
	{
		this.bytes = transferred;
		this.changeListener.run();
	}

	@Override
	public FTState getCurrentState()
	{
		return this.state;
	}

	@Override
	public void setState(FTState newState)
	{
		// The move is not checked: FTDft sets states directly.
		this.state = newState;
	}

	@Override
	public FTConfig getConfig()
	{
		return this.config;
	}

	@Override
	public File getLocalFile()
	{
		return this.localFile;
	}
}
